package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;

import java.io.Closeable;
import java.io.File;
import java.util.List;

/**
 * Rows record airport choices per endpoint. The newest rows come back first from
 * getPreviouslySelectedAirports.
 */
public class SelectedAirportDbAdapter implements Closeable {

  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("SelectedAirportDbAdapter");

  private static final String DATABASE_NAME = "airport_selections.db";
  private static final String DATABASE_TABLE = "airport_selections";
  private static final int DATABASE_VERSION = 2;

  private static final String TIMESTAMP = "timestamp";
  private static final String ENDPOINT = "endpoint";
  private static final String AIRPORTS = "airports";

  private DatabaseHelper dbHelper;
  private SQLiteDatabase db;

  /**
   * Endpoints from which airports were selected
   */
  public enum Endpoint {
    /**
     * These intValues are what the ENDPOINT column stores. Renumbering them would make existing
     * rows match the wrong endpoint.
     */
    ANY(0),
    ORIGIN(1),
    DESTINATION(2);

    public final int intValue;

    Endpoint(int i) {
      intValue = i;
    }
  }

  /**
   * Constructor
   *
   * @param ctx the Context within which to work
   */
  public SelectedAirportDbAdapter(Context ctx) {
    dbHelper = new DatabaseHelper(ctx);
  }

  /**
   * Open the airport selections database. If it cannot be opened, try to create
   * a new instance of the database. If it cannot be created, throw an exception
   * to signal the failure
   *
   * @return this (self reference, allowing this to be chained in an
   *     initialization call)
   * @throws android.database.SQLException if the database could be neither opened nor
   *                                       created
   */
  public SelectedAirportDbAdapter open() throws SQLException {
    if (db == null || !db.isOpen()) {
      db = dbHelper.getWritableDatabase();
    }
    return this;
  }

  /**
   * close() may be called more than once. It always clears db, so the next open() fetches a fresh
   * handle.
   */
  @Override
  public void close() {
    if (db != null && db.isOpen()) {
      db.close();
    }
    db = null;
  }

  /**
   * Builds one space-separated key: "p" when center is an airport or "c" when it is a city, then
   * center, then each airport, with a trailing space. Example: center "BOS", airport, [BOS, MHT]
   * gives "pBOS BOS MHT ". An empty list gives "pBOS " followed by one more space.
   */
  private static String airportsString(String center, boolean centerIsAirport, List<String> airports) {
    final StringBuilder s = new StringBuilder((centerIsAirport ? "p" : "c") + center + " ");
    s.append(Joiner.on(' ').join(airports)).append(' ');
    return s.toString();
  }


  /**
   * Store selected airports to the local airport selection database
   *
   * @param airports the airports selected
   * @param endpoint the kind of airports selected
   * @param center   the city code or airport code used as the center around which to display nearby airports
   * @param centerAirport whether center is an airport or city code
   */
  public void addSelectedAirports(List<String> airports, Endpoint endpoint, String center, boolean centerAirport) {
    // AIRPORTS is the primary key with REPLACE. Saving the same string again replaces the old row,
    // so endpoint and timestamp take the new values and only one row remains.
    final ContentValues initialValues = new ContentValues();
    initialValues.put(ENDPOINT, endpoint.intValue);
    initialValues.put(TIMESTAMP, System.currentTimeMillis());
    initialValues.put(AIRPORTS, airportsString(center, centerAirport, airports));
    db.insert(DATABASE_TABLE, null, initialValues);
  }

  /**
   * Return a list of the most-recently used airports
   *
   * @param endpoint the whether the airport was selected as an origin or dest
   * @param limit the maximum number of results to retrieve
   * @return the last selected list of airports
   */
  public List<String> getPreviouslySelectedAirports(Endpoint endpoint, int limit) {
    // Never throws. Any error is logged, and the rows read up to that point are returned, which
    // may be none. Results are newest first, at most limit rows.
    List<String> results = Lists.newArrayList();
    Cursor c = null;
    try {
      String query = null;
      switch (endpoint) {
        case ORIGIN:
          query = ENDPOINT + " = " + Endpoint.ORIGIN.intValue;
          break;
        case DESTINATION:
          query = ENDPOINT + " = " + Endpoint.DESTINATION.intValue;
          break;
        // A null WHERE clause lets rows from every endpoint match.
        case ANY:
          query = null;
          break;
      }
      c = db.query(DATABASE_TABLE,
                   new String[]{AIRPORTS},
                   query /* WHERE */,
                   null /* params */,
                   null /* group by */,
                   null /* having */,
                   TIMESTAMP + " DESC" /* sort by */,
                   Integer.toString(limit));

      if (c != null && c.moveToFirst()) {
        // Go through all rows and pull out the data
        while (!c.isAfterLast()) {
          results.add(c.getString(0));
          c.moveToNext();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Loading previous selections", e);
    } finally {
      // A failure while closing is only logged, so it cannot replace the result or an earlier
      // error.
      try {
        if (c != null) c.close();
      } catch (Exception e) {
        Log.w(TAG, "while closing cursor", e);
      }
    }
    return results;
  }

  /**
   * Clear the airport selections database
   */
  public void clear() {
    db.delete(DATABASE_TABLE, null, null);
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The encoded airports string is the primary key, so each distinct selection is kept once.
     */
    private static final String CREATE_SQL =
        "CREATE TABLE " + DATABASE_TABLE + " (" +
            AIRPORTS + " TEXT PRIMARY KEY ON CONFLICT REPLACE, " +
            ENDPOINT + " INTEGER, " +
            TIMESTAMP + " INTEGER" +
            ");";


    private static final String OLD_AIRPORT_SELECTIONS_DATABASE_NAME = "selected airport_data";

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);

      if (oldDbCheck) {
        File oldDb = context.getDatabasePath(OLD_AIRPORT_SELECTIONS_DATABASE_NAME);
        if (oldDb.exists()) {
          oldDb.delete();
        }

        oldDbCheck = false;
      }
    }

    /**
     * Static so that the legacy file deletion in the constructor happens once per process.
     */
    private static boolean oldDbCheck = true;

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // erase all tables
      db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
      onCreate(db);
    }
  }
}

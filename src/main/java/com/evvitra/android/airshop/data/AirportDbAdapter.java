/*
 * Stores airport rows in a dedicated SQLite database through an inner SQLiteOpenHelper. open()
 * creates the database that the replace, delete and fetch methods share, close() releases it, and
 * recreate() wipes the table. Each row holds coordinates, a size and two lists. DbUtils flattens
 * the lists to slash-delimited text on the way in, and fetchAirports returns that text as stored.
 */
package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvitra.android.airshop.Logging;

import java.util.List;

public class AirportDbAdapter {
  private static final String TAG = Logging.createTag("AirportDbAdapter");

  public static final String CODE = "code";
  public static final String DELETED = "deleted";
  public static final String CITY = "city";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String NAME = "name";
  public static final String NEARBY_AIRPORTS = "nearbyAirports";
  public static final String SIZE = "size"; 
  public static final String SEARCH_TERMS = "searchTerms";
  

  private static final String DATABASE_NAME = "airport_data";
  private static final String DATABASE_TABLE = "airports";
  private static final int DATABASE_VERSION = 1;

  /**
   * Columns in order: code (text primary key), deleted, city, latitude and longitude (float),
   * name, size (integer), then nearbyAirports and searchTerms (text). The placeholder order must
   * match the argument list below.
   */
  private static final String DATABASE_CREATE =
    String.format("create table %s (%s text primary key, %s boolean, %s text, %s" +
    		" float, %s float, %s text, %s integer, %s text, %s text)",
                  DATABASE_TABLE, 
                  CODE, DELETED, CITY, LATITUDE, LONGITUDE, NAME, SIZE, NEARBY_AIRPORTS, 
                  SEARCH_TERMS);
  
  private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS " +
      DATABASE_TABLE;
  
  private DatabaseHelper DbHelper;
  private SQLiteDatabase airportDb;

  private final Context context;

  public AirportDbAdapter(Context context) {
    this.context = context;
  }

  public void recreate() {
    open();

    airportDb.execSQL(DROP_TABLE_IF_EXISTS);
    airportDb.execSQL(DATABASE_CREATE);

    close();
  }

  /**
   * Must run before replaceAirportEntry, deleteAirport or fetchAirports, since airportDb stays
   * null until this assigns it.
   */
  public AirportDbAdapter open() throws SQLException {
    DbHelper = new DatabaseHelper(context);
    airportDb = DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    DbHelper.close();
  }

  /**
   * Writes the whole row, replacing any row with the same code, and returns its row ID or -1 on
   * error.
   */
  public long replaceAirportEntry(String code, boolean deleted, String city, float latitude, 
                                float longitude, String name, int size, List<String> nearbyAirports,
                                List<String> searchTerms) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CODE, code);
    initialValues.put(DELETED, deleted); 
    initialValues.put(CITY, city);
    initialValues.put(LATITUDE, latitude);
    initialValues.put(LONGITUDE, longitude);
    initialValues.put(NAME, name);
    initialValues.put(SIZE, size);
    // A list such as [SFO, OAK] is stored as "SFO/OAK/", and a null list becomes a NULL column.
    initialValues.put(NEARBY_AIRPORTS, DbUtils.listToString(nearbyAirports));
    initialValues.put(SEARCH_TERMS, DbUtils.listToString(searchTerms));
    return airportDb.replace(DATABASE_TABLE, null, initialValues);
  }
  
  /**
   * Soft delete: keeps the code, sets the flag, and blanks every other column to NULL or zero, so
   * only the code survives.
   */
  public void deleteAirport(String code) {
    replaceAirportEntry(code, true, null, 0, 0, null, 0, null, null);
  }

  /**
   * Returns all rows, deleted ones too, by code descending and already on the first row. The list
   * columns come back as slash-delimited text for DbUtils.stringToList.
   */
  public Cursor fetchAirports() {
    Cursor mCursor =
        airportDb.query(DATABASE_TABLE, new String[] {
          CODE, DELETED, CITY, LATITUDE, LONGITUDE, NAME, SIZE, NEARBY_AIRPORTS, 
          SEARCH_TERMS}, 
                   null,
                   null,
                   null,
                   null,
                   CODE + " DESC");
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL(DROP_TABLE_IF_EXISTS);
      onCreate(db);
    }
  }
}

package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;

import java.io.File;
import java.util.List;

/**
 * Simple database adapter for caching the most recently selected sales cities
 * database.
 */
public class SalesCityDbAdapter {

  private static final String TAG = Logging.createTag("SalesCityDbAdapter");

  private static final int MAX_RECENT = 10;

  private static final String CITY_TLA = "city_code";
  private static final String LAST_USED = "last_used";

  private static final String SALES_CITY = "sales_city";
  private static final String NAME = "sales_city.db";
  private static final String OLD_NAME = "sales_city";
  /**
   * The city code is the primary key with ON CONFLICT REPLACE. Inserting a code that is already
   * stored replaces its row and refreshes LAST_USED, so no duplicate is added.
   */
  private static final String CREATE_SQL =
      "CREATE TABLE " + SALES_CITY + "(" +
          CITY_TLA + " TEXT PRIMARY KEY ON CONFLICT REPLACE, " +
          LAST_USED + " INTEGER" +
          ");";
  /**
   * Raising VERSION makes onUpgrade drop and recreate the table, which discards every stored city.
   */
  private static final int VERSION = 4;

  private DatabaseHelper dbHelper;
  private SQLiteDatabase db;

  /**
   * Constructor - takes the context to allow the database to be opened/created
   *
   * @param ctx the Context within which to work
   */
  public SalesCityDbAdapter(Context ctx) {
    dbHelper = new DatabaseHelper(ctx);
  }

  /**
   * Open the sales city database. If it cannot be opened, try to create a new
   * instance of the database. If it cannot be created, throw an exception to
   * signal the failure
   *
   * @return this (self reference, allowing this to be chained in an
   *     initialization call)
   * @throws SQLException if the database could be neither opened nor created
   */
  public SalesCityDbAdapter open() throws SQLException {
    // Calling open() again is harmless: a new handle is fetched only when there is none or the old
    // one was closed.
    if (db == null || !db.isOpen()) {
      db = dbHelper.getWritableDatabase();
    }
    return this;
  }

  public void close() {
    if (db != null && db.isOpen()) {
      db.close();
      db = null;
    }
  }

  /**
   * Requires open() first. The current time stamp makes this code sort first in
   * getRecentSelections.
   */
  public void insertCityCode(String cityCode) {
    final ContentValues values = new ContentValues();
    values.put(CITY_TLA, cityCode);
    values.put(LAST_USED, System.currentTimeMillis());
    db.insert(SALES_CITY, null, values);
  }

  /**
   * Returns at most MAX_RECENT codes, newest first, or an empty list when nothing is stored.
   */
  public List<String> getRecentSelections() {
    Cursor cursor = db.query(
        SALES_CITY,
        new String[]{CITY_TLA},
        null /* where */,
        null /* sel args */,
        null /* group */,
        null /* having */,
        LAST_USED + " DESC" /* order by */,
        Integer.toString(MAX_RECENT) /* limit */);
    List<String> selections = Lists.newArrayListWithCapacity(cursor.getCount());
    while (cursor.moveToNext() && !cursor.isAfterLast()) {
      selections.add(cursor.getString(0));
    }
    cursor.close();
    return selections;
  }

  public void clear() {
    db.delete(SALES_CITY, null, null);
  }

  /**
   * This flag is static, so the legacy file check runs once per process rather than once per
   * adapter.
   */
  private static boolean oldDbCheck = true;

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      super(context, NAME, null, VERSION);

      // Deletes the file stored under OLD_NAME. The live database uses NAME, so it is not
      // affected.
      if (oldDbCheck) {
        File oldDb = context.getDatabasePath(OLD_NAME);
        if (oldDb.exists()) {
          oldDb.delete();
        }

        oldDbCheck = false;
      }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // erase all tables
      db.execSQL("DROP TABLE IF EXISTS " + SALES_CITY);
      onCreate(db);
    }
  }
}

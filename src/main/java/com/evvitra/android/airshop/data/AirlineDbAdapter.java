/*
 * Stores airline rows (code, deleted flag, phone text) in a dedicated SQLite database through an
 * inner SQLiteOpenHelper. open() must come first, because it sets up the database that the
 * replace, delete and fetch methods use; close() releases it. Deletes are soft: the row is
 * rewritten with the flag set instead of being removed.
 */
package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvitra.android.airshop.Logging;

public class AirlineDbAdapter {
  private static final String TAG = Logging.createTag("AirlineDbAdapter");

  public static final String CODE = "code";
  public static final String DELETED = "deleted";
  public static final String PHONE = "phone";

  private static final String DATABASE_NAME = "airline_data";
  private static final String DATABASE_TABLE = "airlines";
  private static final int DATABASE_VERSION = 4;

  /**
   * Expands to "create table airlines (code text primary key, deleted boolean, phone text)". The
   * primary key on code is what lets replace() overwrite an existing airline.
   */
  private static final String DATABASE_CREATE =
    String.format("create table %s (%s text primary key, %s boolean, %s text)",
                  DATABASE_TABLE,
                  CODE, DELETED, PHONE);

 private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS " +
     DATABASE_TABLE;
 
  private DatabaseHelper DbHelper;
  private SQLiteDatabase airlineDb;

  private final Context context;

  public AirlineDbAdapter(Context context) {
    this.context = context;
  }

  /**
   * Drops and rebuilds the table, which erases every row. It opens and closes the adapter itself,
   * so open() must be called again before any other method.
   */
  public void recreate() {
    open();

    airlineDb.execSQL(DROP_TABLE_IF_EXISTS);
    airlineDb.execSQL(DATABASE_CREATE);

    close();
  }

  public AirlineDbAdapter open() throws SQLException {
    DbHelper = new DatabaseHelper(context);
    airlineDb = DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    DbHelper.close();
  }

  /**
   * Inserts the row, or replaces the row with the same code. Returns the new row ID, or -1 if
   * SQLite reports an error.
   */
  public long replaceAirlineEntry(String code, String phone, boolean isDeleted) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CODE, code);
    initialValues.put(PHONE, phone);
    initialValues.put(DELETED, isDeleted);
    return airlineDb.replace(DATABASE_TABLE, null, initialValues);
  }

  public void deleteAirline(String code) {
    replaceAirlineEntry(code, null, true);
  }

  /**
   * Returns every row, soft-deleted ones included, ordered by code descending and already on the
   * first row. The caller owns the cursor and must close it.
   */
  public Cursor fetchAirlines() {
    Cursor mCursor =
        airlineDb.query(DATABASE_TABLE, new String[] {
          CODE, DELETED, PHONE}, 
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
      // Any version increase wipes the stored airlines and rebuilds the table empty.
      db.execSQL(DROP_TABLE_IF_EXISTS);
      onCreate(db);
    }
  }
}

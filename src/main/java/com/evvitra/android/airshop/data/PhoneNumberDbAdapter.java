/*
 * Stores phone number rows (code, deleted flag, country, region, phone text) in a dedicated SQLite
 * database through an inner SQLiteOpenHelper. open() must be called before the replace, delete and
 * fetch methods, since it creates the database they share, and close() releases it. Unlike the
 * other adapters' soft deletes, deletePhoneNumbers removes the row outright.
 */
package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvitra.android.airshop.Logging;

public class PhoneNumberDbAdapter {
  private static final String TAG = Logging.createTag("PhoneNumberDbAdapter");

  public static final String CODE = "code";
  public static final String DELETED = "deleted";
  public static final String COUNTRY = "country";
  public static final String REGION = "region";
  public static final String PHONE_TEXT = "phoneText";

  private static final String DATABASE_NAME = "phone_number_data";
  private static final String DATABASE_TABLE = "phone_number";
  private static final int DATABASE_VERSION = 1;

  // A table "phone_number" with five columns, and the first is primary.
  private static final String DATABASE_CREATE = 
      String.format("create table %s (%s text primary key, %s boolean, %s text, %s text, %s text)", 
                  DATABASE_TABLE, 
                  CODE, DELETED, COUNTRY, REGION, PHONE_TEXT);

  private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS " +
  DATABASE_TABLE;

  private DatabaseHelper DbHelper;
  private SQLiteDatabase phoneNumberDb;

  private final Context context; 

  public PhoneNumberDbAdapter(Context context) {
    this.context = context;
  }

  /**
   * Opens, drops and re-creates the table, then closes. Every phone number is lost, and the
   * adapter needs open() again before further calls.
   */
  public void recreate() {
    open();

    phoneNumberDb.execSQL(DROP_TABLE_IF_EXISTS);
    phoneNumberDb.execSQL(DATABASE_CREATE);

    close();
  }

  public PhoneNumberDbAdapter open() throws SQLException {
    DbHelper = new DatabaseHelper(context);
    phoneNumberDb = DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    DbHelper.close();
  }

  /**
   * code is the primary key, so this keeps at most one row per code and overwrites the earlier
   * one. Returns the row ID, or -1 on error.
   */
  public long replacePhoneNumberEntry(String code, boolean deleted, 
                                String country, String region, String text) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CODE, code);
    initialValues.put(DELETED, deleted); 
    initialValues.put(COUNTRY, country);
    initialValues.put(REGION, region);
    initialValues.put(PHONE_TEXT, text);
    return phoneNumberDb.replace(DATABASE_TABLE, null, initialValues);
  }

  public void deletePhoneNumbers(String code) {
    // "code = NULL" never matches a row, so there is nothing to delete.
    if (code == null) {
      return;
    }
    // The code is bound as an argument rather than spliced into the SQL. Since code is the primary
    // key, this removes at most one row, and the count returned by delete is discarded.
    phoneNumberDb.delete(DATABASE_TABLE, CODE + " = ?", new String[] {code});
  }

  /**
   * Returns every row, deleted-flagged ones included, by code descending and already on the first
   * row. The caller must close the cursor.
   */
  public Cursor fetchPhoneNumbers() {
    Cursor mCursor =
        phoneNumberDb.query(DATABASE_TABLE, new String[] {
          CODE, DELETED, COUNTRY, REGION, PHONE_TEXT},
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
      // A version increase wipes the table instead of migrating rows.
      db.execSQL(DROP_TABLE_IF_EXISTS);
      onCreate(db);
    }
  }
}

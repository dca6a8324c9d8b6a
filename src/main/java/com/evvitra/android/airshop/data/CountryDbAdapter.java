/*
 * Stores country rows (code, deleted flag, name, currency) in a dedicated SQLite database through
 * an inner SQLiteOpenHelper. open() must be called first to create the database that the replace,
 * delete and fetch methods use, and close() releases it. Deleting rewrites the row with the flag
 * set and with nulls for name and currency.
 */
package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvitra.android.airshop.Logging;

public class CountryDbAdapter {
  private static final String TAG = Logging.createTag("CountryDbAdapter");

  public static final String CODE = "code";
  public static final String DELETED = "deleted";
  public static final String NAME = "name";
  public static final String CURRENCY = "currency";

  private static final String DATABASE_NAME = "country_data";
  private static final String DATABASE_TABLE = "country";
  private static final int DATABASE_VERSION = 1;

  /**
   * Expands to "create table country (code text primary key, deleted boolean, name text, currency
   * text)".
   */
  private static final String DATABASE_CREATE =
    String.format("create table %s (%s text primary key, %s boolean, %s text, %s text)",
                  DATABASE_TABLE, 
                  CODE, DELETED, NAME, CURRENCY);

  private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS " +
  DATABASE_TABLE;

  private DatabaseHelper DbHelper;
  private SQLiteDatabase countryDb;

  private final Context context;

  public CountryDbAdapter(Context context) {
    this.context = context;
  }

  /**
   * Wipes every country by dropping and rebuilding the table. Because it closes the helper at the
   * end, open() must be called again afterwards.
   */
  public void recreate() {
    open();

    countryDb.execSQL(DROP_TABLE_IF_EXISTS);
    countryDb.execSQL(DATABASE_CREATE);

    close();
  }

  public CountryDbAdapter open() throws SQLException {
    DbHelper = new DatabaseHelper(context);
    countryDb = DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    DbHelper.close();
  }

  /**
   * The primary key on code makes replace overwrite an existing country. Returns the row ID, or -1
   * on error.
   */
  public long replaceCountryEntry(String code, boolean deleted, 
                                String name, String currency) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CODE, code);
    initialValues.put(DELETED, deleted); 
    initialValues.put(NAME, name);
    initialValues.put(CURRENCY, currency);
    return countryDb.replace(DATABASE_TABLE, null, initialValues);
  }
  
  public void deleteCountry(String code) {
    replaceCountryEntry(code, true, null, null);
  }

  /**
   * Includes soft-deleted rows, sorted by code descending, with the cursor already on the first
   * row. The caller must close it.
   */
  public Cursor fetchCountries() {
    Cursor mCursor =
        countryDb.query(DATABASE_TABLE, new String[] {
          CODE, DELETED, NAME, CURRENCY},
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
      // Version bumps drop the table, so stored countries are lost.
      db.execSQL(DROP_TABLE_IF_EXISTS);
      onCreate(db);
    }
  }
}

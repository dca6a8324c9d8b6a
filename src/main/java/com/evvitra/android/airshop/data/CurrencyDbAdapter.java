/*
 * Stores currency rows (code, deleted flag, plural text, symbol) in a dedicated SQLite database
 * through an inner SQLiteOpenHelper. Callers open() first, which creates the database shared by
 * the replace, delete and fetch methods, and close() when finished. A delete rewrites the row with
 * the flag set rather than removing it, so fetches still see the row.
 */
package com.evvitra.android.airshop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvitra.android.airshop.Logging;

public class CurrencyDbAdapter {
  private static final String TAG = Logging.createTag("CurrencyDbAdapter");

  public static final String CODE = "code";
  public static final String DELETED = "deleted";
  public static final String PLURAL = "plural";
  public static final String SYMBOL = "symbol";

  private static final String DATABASE_NAME = "currency_data";
  private static final String DATABASE_TABLE = "currency";
  private static final int DATABASE_VERSION = 1;

  /**
   * Expands to "create table currency (code text primary key, deleted boolean, plural text, symbol
   * text)".
   */
  private static final String DATABASE_CREATE = 
      String.format("create table %s (%s text primary key, %s boolean, %s text, %s text)", 
                  DATABASE_TABLE, 
                  CODE, DELETED, PLURAL, SYMBOL); 

  private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS " +
  DATABASE_TABLE;

  private DatabaseHelper DbHelper;
  private SQLiteDatabase currencyDb;

  private final Context context;

  public CurrencyDbAdapter(Context context) {
    this.context = context;
  }

  public void recreate() {
    open();

    currencyDb.execSQL(DROP_TABLE_IF_EXISTS);
    currencyDb.execSQL(DATABASE_CREATE);

    close();
  }

  /**
   * Required before replace, delete, fetch or close. Each call creates a fresh helper and opens
   * the database writable.
   */
  public CurrencyDbAdapter open() throws SQLException {
    DbHelper = new DatabaseHelper(context);
    currencyDb = DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    DbHelper.close();
  }

  /**
   * Inserts or overwrites the row keyed by code, storing the boolean as 1 or 0. Returns the row
   * ID, or -1 on error.
   */
  public long replaceCurrencyEntry(String code, boolean deleted, 
                                String plural, String symbol) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CODE, code);
    initialValues.put(DELETED, deleted); 
    initialValues.put(PLURAL, plural);
    initialValues.put(SYMBOL, symbol);
    return currencyDb.replace(DATABASE_TABLE, null, initialValues);
  }
  
  /**
   * Keeps the code but sets deleted and nulls plural and symbol.
   */
  public void deleteCurrency(String code) {
    replaceCurrencyEntry(code, true, null, null);
  }

  /**
   * Returns all rows, deleted ones included, by code descending, with the cursor on the first row.
   * moveToFirst returns false when the table is empty.
   */
  public Cursor fetchCurrencies() {
    Cursor mCursor =
        currencyDb.query(DATABASE_TABLE, new String[] {
          CODE, DELETED, PLURAL, SYMBOL},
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
      // Upgrading discards every stored currency.
      db.execSQL(DROP_TABLE_IF_EXISTS);
      onCreate(db);
    }
  }
}

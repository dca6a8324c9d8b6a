/*
 * Stores city rows in a dedicated SQLite database through an inner SQLiteOpenHelper: country and
 * region text, coordinates, a size, and two lists that DbUtils flattens to slash-delimited text.
 * open() must be called before any replace, delete or fetch, since it creates the database those
 * methods share. close() releases it and recreate() empties the table.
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

public class CityDbAdapter {
  private static final String TAG = Logging.createTag("CityDbAdapter");

  public static final String CODE = "code";
  public static final String DELETED = "deleted";
  public static final String COUNTRY = "country";
  public static final String REGION = "region";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String NAME = "name";
  public static final String NEARBY_AIRPORTS = "nearbyAirports";
  public static final String SIZE = "size"; 
  public static final String SEARCH_TERMS = "searchTerms";
  

  private static final String DATABASE_NAME = "city_data";
  private static final String DATABASE_TABLE = "cities";
  private static final int DATABASE_VERSION = 2;

  /**
   * Expands to ten columns: code text primary key, deleted boolean, country, region, latitude and
   * longitude floats, name, size integer, then nearbyAirports and searchTerms text.
   */
  private static final String DATABASE_CREATE =
    String.format("create table %s (%s text primary key, %s boolean, %s text, %s text, %s" +
    		" float, %s float, %s text, %s integer, %s text, %s text)",
                  DATABASE_TABLE, 
                  CODE, DELETED, COUNTRY, REGION, LATITUDE, LONGITUDE, NAME, SIZE, NEARBY_AIRPORTS, 
                  SEARCH_TERMS);

  private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS " +
  DATABASE_TABLE;

  private DatabaseHelper DbHelper;
  private SQLiteDatabase cityDb;

  private final Context context;

  public CityDbAdapter(Context context) {
    this.context = context;
  }

  /**
   * Opens, drops and re-creates the table, then closes, so every city row is lost and the adapter
   * must be reopened before further use.
   */
  public void recreate() {
    open();

    cityDb.execSQL(DROP_TABLE_IF_EXISTS);
    cityDb.execSQL(DATABASE_CREATE);

    close();
  }

  public CityDbAdapter open() throws SQLException {
    DbHelper = new DatabaseHelper(context);
    cityDb = DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    DbHelper.close();
  }

  /**
   * Replaces any existing row with the same code, or inserts one. The floats and the int size go
   * into numeric columns, and each list is stored as text ending in '/', so [a, b] becomes "a/b/".
   * Returns the row ID, or -1 on error.
   */
  public long replaceCityEntry(String code, boolean deleted, String country, 
                                String region, float latitude, float longitude, String name,
                                int size, List<String> nearbyAirports, List<String> searchTerms) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CODE, code);
    initialValues.put(DELETED, deleted); 
    initialValues.put(COUNTRY, country);
    initialValues.put(REGION, region);
    initialValues.put(LATITUDE, latitude);
    initialValues.put(LONGITUDE, longitude);
    initialValues.put(NAME, name);
    initialValues.put(SIZE, size);
    initialValues.put(NEARBY_AIRPORTS, DbUtils.listToString(nearbyAirports));
    initialValues.put(SEARCH_TERMS, DbUtils.listToString(searchTerms));
    return cityDb.replace(DATABASE_TABLE, null, initialValues);
  }
  
  /**
   * Soft delete: the row is rewritten with deleted true and every other field NULL or 0, so
   * fetchCities still returns it.
   */
  public void deleteCity(String code) {
    replaceCityEntry(code, true, null, null, 0, 0, null, 0, null, null);
  }

  public Cursor fetchCities() {
    Cursor mCursor =
        cityDb.query(DATABASE_TABLE, new String[] {
          CODE, DELETED, COUNTRY, REGION, LATITUDE, LONGITUDE,  
          NAME, SIZE, NEARBY_AIRPORTS, 
          SEARCH_TERMS}, 
                   null,
                   null,
                   null,
                   null,
                   CODE + " DESC");
    // moveToFirst returns false on an empty table, so check the cursor's position before reading
    // columns.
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
      // Any upgrade discards all stored cities rather than migrating them.
      db.execSQL(DROP_TABLE_IF_EXISTS);
      onCreate(db);
    }
  }
}

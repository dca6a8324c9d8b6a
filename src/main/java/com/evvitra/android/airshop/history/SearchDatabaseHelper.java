/*
 * Creates the search and itinerary tables the first time the database opens. When DATABASE_VERSION
 * is higher than the stored version, it drops both tables and builds them again. Table and column
 * names come from SearchDatabase.Tables, so this SQL and the queries that use those names stay in
 * step.
 */
package com.evvitra.android.airshop.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvitra.android.airshop.history.SearchDatabase.Tables;
import com.evvitra.android.airshop.history.SearchDatabase.Tables.Itinerary;
import com.evvitra.android.airshop.history.SearchDatabase.Tables.Search;

/**
 * Opens the database behind SearchContentProvider, with the tables that SearchDatabase names.
 * Timestamps are text in SQLite's "YYYY-MM-DD HH:MM:SS" form and prices are Money strings.
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {
  /**
   * Renaming the file makes every install start with a new, empty database.
   */
  private static final String DATABASE_NAME = "search.db";
  /**
   * Raising this runs onUpgrade on existing installs.
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * BoomboxService inserts only input_json, so created defaults to the insert time.
   */
  private static final String CREATE_SEARCH =
    String.format("create table %s (%s integer primary key autoincrement, %s text, "
                  + "%s text default current_timestamp)",
                  Tables.SEARCH,
                  Search.ID, Search.INPUT_JSON, Search.CREATED);

  /**
   * New rows start with deleted = 0 and created set to the insert time. result_proto is the one
   * blob column; the prices and dates are text.
   */
  private static final String CREATE_ITINERARY =
    String.format("create table %s (%s integer primary key autoincrement, %s text, %s blob, "
                  + "%s text, %s text, %s integer, %s text, %s text default current_timestamp, "
                  + "%s text, %s text, %s integer not null default 0)",
                  Tables.ITINERARY,
                  Itinerary.ID, Itinerary.INPUT_JSON, Itinerary.RESULT_PROTO,
                  Itinerary.CURRENT_PRICE, Itinerary.PREVIOUS_PRICE, Itinerary.AVAILABLE,
                  Itinerary.DEPARTURE, Itinerary.CREATED,
                  Itinerary.LAST_UPDATED, Itinerary.LAST_PRICE_CHANGE, Itinerary.DELETED);

  public SearchDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The two tables share no keys or constraints, so the order of these two statements does not
    // matter.
    db.execSQL(CREATE_SEARCH);
    db.execSQL(CREATE_ITINERARY);
  }

  /**
   * Upgrading drops every saved search and itinerary.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + Tables.SEARCH);
    db.execSQL("DROP TABLE IF EXISTS " + Tables.ITINERARY);
    // Rebuilding through onCreate keeps the schema in one place.
    onCreate(db);
  }
}

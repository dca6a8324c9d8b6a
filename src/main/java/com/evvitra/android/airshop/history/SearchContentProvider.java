/*
 * Serves two SQLite tables, search and itinerary, each addressed either as a whole table or by a
 * numeric _id appended to its path. The authority comes from the provider's manifest entry in
 * attachInfo, which also builds the static URIs and registers the matcher patterns, so the static
 * getters return "" or null until an instance has been attached. The database is opened lazily on
 * the first insert, query, update or delete. Writes that change rows notify observers of the
 * request URI, and each query cursor registers on its URI, so loaders re-query after changes.
 * Unmatched URIs throw from every data method, and insert accepts only the two table URIs.
 */
package com.evvitra.android.airshop.history;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.database.DatabaseUtilsCompat;

/**
 * Content provider for storing and retrieving search and itinerary data.
 */

public class SearchContentProvider extends ContentProvider {
    /**
     * Match codes use the tens digit for the table and the units digit for table (0) versus single
     * row (1).
     */
    private static final int SEARCH = 10;
    private static final int SEARCH_ID = 11;
    private static final int ITINERARY = 20;
    private static final int ITINERARY_ID = 21;

    /**
     * Static so callers can build URIs without a provider instance, and stays empty until
     * attachInfo runs.
     */
    private static String authority = "";
    private static Uri itineraryUri;
    private static Uri searchUri;
    /**
     * Filled per instance in attachInfo, and an unknown URI matches NO_MATCH.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteDatabase db;

    public SearchContentProvider() {

    }

    public static String getAuthority() {
        return authority;
    }

    public static Uri getItineraryUri() {
        return itineraryUri;
    }

    public static Uri getSearchUri() {
        return searchUri;
    }

    /**
     * Synchronized so that concurrent binder threads cannot each create a helper and open the
     * database twice.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (db == null) {
            SearchDatabaseHelper dbHelper = new SearchDatabaseHelper(getContext());
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    @Override
    public boolean onCreate() {
        // Does no work here, because opening the database is deferred to getDatabase.
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        authority = info.authority;
        itineraryUri = new Uri.Builder()
            .scheme("content").authority(authority).appendPath("itinerary")
            .build();
        searchUri = new Uri.Builder()
            .scheme("content").authority(authority).appendPath("search")
            .build();

        uriMatcher.addURI(info.authority, "search", SEARCH);
        // The # matches a numeric segment, so search/42 matches SEARCH_ID, while search/x matches
        // nothing.
        uriMatcher.addURI(info.authority, "search/#", SEARCH_ID);
        uriMatcher.addURI(info.authority, "itinerary", ITINERARY);
        uriMatcher.addURI(info.authority, "itinerary/#", ITINERARY_ID);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for any URI the matcher does not recognise.
        String result = null;
        switch (uriMatcher.match(uri)) {
        case SEARCH:
            result = SearchDatabase.SEARCH_TYPE;
            break;

        case SEARCH_ID:
            result = SearchDatabase.SEARCH_ID_TYPE;
            break;

        case ITINERARY:
            result = SearchDatabase.ITINERARY_TYPE;
            break;

        case ITINERARY_ID:
            result = SearchDatabase.ITINERARY_ID_TYPE;
            break;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = getDatabase();

        // SQLiteDatabase.insert returns -1 on failure, in which case no change is notified and
        // null is returned.
        long insertId = -1;
        switch (uriMatcher.match(uri)) {
        case SEARCH:
            insertId = db.insert(SearchDatabase.Tables.SEARCH, null, values);
            break;

        case ITINERARY:
            insertId = db.insert(SearchDatabase.Tables.ITINERARY, null, values);
            break;

        default:
            throw new UnsupportedOperationException("Unsupported URI for insert: " + uri);
        }

        if (insertId != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned URI appends the new row id, so a new itinerary row 7 becomes
            // itinerary/7.
            result = ContentUris.withAppendedId(uri, insertId);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
        case SEARCH:
            cursor = db.query(SearchDatabase.Tables.SEARCH, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);
            break;

        case SEARCH_ID: {
            // The caller's selection is ANDed with _id=? and the id is appended after the caller's
            // args, so existing ? placeholders keep their positions. For example, "deleted=0" with
            // no args on search/5 becomes "(deleted=0) AND (_id=?)" with args ["5"].
            long id = ContentUris.parseId(uri);
            cursor = db.query(SearchDatabase.Tables.SEARCH, projection,
                DatabaseUtilsCompat.concatenateWhere(selection, SearchDatabase.Tables.Search.ID + "=?"),
                DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) }),
                null /* groupBy */, null /* having */, sortOrder, null /* limit */);
            break;
        }

        case ITINERARY:
            cursor = db.query(SearchDatabase.Tables.ITINERARY, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);
            break;

        case ITINERARY_ID: {
            long id = ContentUris.parseId(uri);
            cursor = db.query(SearchDatabase.Tables.ITINERARY, projection,
                DatabaseUtilsCompat.concatenateWhere(selection, SearchDatabase.Tables.Itinerary.ID + "=?"),
                DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) }),
                null /* groupBy */, null /* having */, sortOrder, null /* limit */);
            break;
        }

        default:
            throw new UnsupportedOperationException("Unsupported URI for query: " + uri);
        }

        // Registers the cursor for changes on the queried URI, so later notifyChange calls on it
        // reach the loader.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();

        int result = 0;
        switch (uriMatcher.match(uri)) {
        case SEARCH:
            result = db.update(SearchDatabase.Tables.SEARCH, values, selection, selectionArgs);
            break;

        case SEARCH_ID: {
            long id = ContentUris.parseId(uri);
            result = db.update(SearchDatabase.Tables.SEARCH,
                values,
                DatabaseUtilsCompat.concatenateWhere(selection, SearchDatabase.Tables.Search.ID + "=?"),
                DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) }));
            break;
        }

        case ITINERARY:
            result = db.update(SearchDatabase.Tables.ITINERARY, values, selection, selectionArgs);
            break;

        case ITINERARY_ID: {
            long id = ContentUris.parseId(uri);
            result = db.update(SearchDatabase.Tables.ITINERARY,
                values,
                DatabaseUtilsCompat.concatenateWhere(selection, SearchDatabase.Tables.Itinerary.ID + "=?"),
                DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) }));
            break;
        }

        default:
            throw new UnsupportedOperationException("Unsupported URI for update: " + uri);
        }

        // Notifies only when rows actually changed, so an update that matches no rows does not
        // trigger a re-query.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();

        int result = 0;
        switch (uriMatcher.match(uri)) {
        case SEARCH:
            // Physically removes rows, unlike the list screen, which only sets the DELETED flag
            // through update.
            result = db.delete(SearchDatabase.Tables.SEARCH, selection, selectionArgs);
            break;

        case SEARCH_ID: {
            long id = ContentUris.parseId(uri);
            result = db.delete(SearchDatabase.Tables.SEARCH,
                DatabaseUtilsCompat.concatenateWhere(selection, SearchDatabase.Tables.Search.ID + "=?"),
                DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) }));
            break;
        }

        case ITINERARY:
            result = db.delete(SearchDatabase.Tables.ITINERARY, selection, selectionArgs);
            break;

        case ITINERARY_ID: {
            long id = ContentUris.parseId(uri);
            result = db.delete(SearchDatabase.Tables.ITINERARY,
                DatabaseUtilsCompat.concatenateWhere(selection, SearchDatabase.Tables.Itinerary.ID + "=?"),
                DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] { Long.toString(id) }));
            break;
        }

        default:
            throw new UnsupportedOperationException("Unsupported URI for delete: " + uri);
        }

        // Delete follows the same rule as update, notifying observers only when at least one row
        // was removed.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }
}

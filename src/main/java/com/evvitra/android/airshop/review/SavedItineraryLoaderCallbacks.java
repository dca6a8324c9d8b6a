/*
 * Loader callbacks that query one saved itinerary URI, decode its first row and report the outcome
 * to a subclass. onCreateLoader builds a CursorLoader from the "uri" argument; when the cursor
 * arrives, onLoadFinished reads the plain columns, parses result_proto as a protobuf and
 * input_json with the injected Jackson mapper, then calls onLoadSuccess with a
 * SavedItineraryLoadedEvent. Every decode error, and an empty cursor, goes to onLoadFailure
 * instead, so exactly one of the two hooks runs per delivered cursor.
 */
package com.evvitra.android.airshop.review;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.protobuf.InvalidProtocolBufferException;
import com.evvitra.android.airshop.history.SearchDatabase;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;

/**
 * LoadManager callback to reconstitute result_proto and input_json
 * columns into their native object form and fire the supplied event.
 */
public abstract class SavedItineraryLoaderCallbacks implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private ObjectMapper jsonMapper;
    private Context context;

    public SavedItineraryLoaderCallbacks(Context context, ObjectMapper mapper) {
        this.context = context;
        this.jsonMapper = mapper;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The caller's Bundle must carry the itinerary Uri under the key "uri"; the query has no
        // selection, so that Uri alone picks the row.
        Uri reviewUri = args.getParcelable("uri");
        return new CursorLoader(context, reviewUri,
                SearchDatabase.Tables.ITINERARY_DEFAULT_PROJECTION,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read; an empty cursor takes the failure branch below.
        if (cursor.moveToFirst()) {
            long saved = cursor.getLong(cursor
                    .getColumnIndex("last_updated"));
            boolean available = cursor.getInt(cursor
                    .getColumnIndex("available")) != 0;
            Money previousPrice = null;
            int previousPriceIdx = cursor
                    .getColumnIndex("previous_price");
            // The previous price is optional, so a SQL null is left as a null Money rather than
            // being parsed.
            if (!cursor.isNull(previousPriceIdx)) {
                previousPrice = Money.fromString(cursor
                        .getString(previousPriceIdx));
            }

            String inputJson = cursor.getString(cursor
                    .getColumnIndex("input_json"));
            byte[] resultProto = cursor.getBlob(cursor
                    .getColumnIndex("result_proto"));

            // DateTime(long) treats the stored value as milliseconds since the epoch.
            DateTime dateLastUpdated = new DateTime(saved);

            // InvalidProtocolBufferException extends IOException, so its catch must stay ahead of
            // the IOException catch; otherwise a bad proto would be reported as a JSON error.
            try {
                ResultPb.Result.Builder pbBuilder = ResultPb.Result
                        .newBuilder().mergeFrom(resultProto);

                Parameters parameters = jsonMapper.readValue(inputJson,
                        Parameters.class);

                // Result is built only after both decodes succeed, so a failure never yields a
                // half-filled event.
                Result repriceResult = new Result(pbBuilder);
                onLoadSuccess(new SavedItineraryLoadedEvent(parameters,
                        repriceResult, available, previousPrice,
                        dateLastUpdated));
            } catch (InvalidProtocolBufferException e) {
                onLoadFailure(e, "Error unpacking saved itinerary result_proto");
            } catch (IOException e) {
                onLoadFailure(e,
                        "Error unpacking search parameters in input_json");
            }
        } else {
            // A query matching no row is reported as a failure with NoSuchElementException, so the
            // subclass need not check for emptiness itself.
            onLoadFailure(new NoSuchElementException(),
                    "No rows returned from query");
        }
    }

    /**
     * No cursor reference is kept past onLoadFinished, so a reset has nothing to drop.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Called on success with the fully decoded row.
     */
    protected abstract void onLoadSuccess(SavedItineraryLoadedEvent event);

    /**
     * Receives the cause and a short message naming which step failed.
     */
    protected abstract void onLoadFailure(Throwable t, String msg);
}

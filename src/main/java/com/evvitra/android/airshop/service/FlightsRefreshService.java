/*
 * Refreshes the prices of saved itineraries by re-searching each one and writing the outcome back
 * through the content provider. A refresh pass runs either on a RefreshThread started by
 * startService or inside the sync adapter's onPerformSync; both paths end in
 * refreshAllSavedFlights, which queries eligible rows, builds a reprice search from each row's
 * stored parameters and result, and updates price, availability and timestamps. The thread path
 * posts FlightsRefreshStatus true before the pass and false after it, and keeps the latest start
 * id so the service stops itself once the pass ends. threadLock guards the running thread and that
 * start id.
 */
package com.evvitra.android.airshop.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.onthefly.boombox.BoomboxClient;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SearchBuilder;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseService;
import com.evvitra.android.airshop.history.SearchContentProvider;
import com.squareup.otto.Produce;

import java.io.IOException;

import javax.annotation.concurrent.GuardedBy;
import javax.inject.Inject;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Synchronizes all saved flights to refresh prices. Posts a
 * FlightsRefreshStatus to indicate sync status.
 */
public class FlightsRefreshService extends BaseService {
    private static final String TAG = Logging
            .createTag("FlightsUpdateService");
    private static final boolean DEBUG = false;

    /**
     * Action from startService(Intent) to refresh all saved flights.
     */
    public static final String ACTION_REFRESH = "com.google.android.apps.onthefly.ACTION_REFRESH";

    /**
     * Timestamp format written to the itinerary table.
     */
    private static final DateTimeFormatter SQLITE_TIMESTAMP = DateTimeFormat
            .forPattern("YYYY-MM-dd HH:mm:ss");

    /**
     * Written by RefreshThread and handed out by getRefreshStatus, so late Otto subscribers get
     * the state of the latest pass; it stays null until a pass has started.
     */
    public FlightsRefreshStatus refreshStatus;

    private SearchSyncAdapter adapter;
    private ObjectMapper jsonMapper;
    private BoomboxClient boomboxClient;

    private Uri itineraryUri;
    private SearchBuilder searchBuilder;

    /**
     * Guards thread and lastStartId together, so onStartCommand and the end of a pass never see
     * one updated without the other.
     */
    private final Object threadLock = new Object();

    @GuardedBy("threadLock")
    private RefreshThread thread;

    @GuardedBy("threadLock")
    private int lastStartId;

    @Inject
    public void setJsonMapper(ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    @Inject
    public void setSearchBuilder(SearchBuilder searchBuilder) {
        this.searchBuilder = searchBuilder;
    }

    @Inject
    public void setBoomboxClient(BoomboxClient boomboxClient) {
        this.boomboxClient = boomboxClient;
    }

    /**
     * Provides the most recent {@link FlightsRefreshStatus}.
     */
    @Produce
    public FlightsRefreshStatus getRefreshStatus() {
        return refreshStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        itineraryUri = SearchContentProvider.getItineraryUri();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand: flags=" + flags + " startId=" + startId
                + " intent=" + intent.toUri(Intent.URI_INTENT_SCHEME));

        // Starts such as 1 and 2 arriving while a thread runs only move lastStartId; stopSelf(2)
        // at the end of the pass then stops the service, and no second thread is made.
        synchronized (threadLock) {
            lastStartId = startId;
            if (thread == null) {
                // The pass ends with stopSelf on the latest startId, so a start during the pass
                // does not keep the service alive.
                thread = new RefreshThread(startId);
                thread.start();
            }
            // START_REDELIVER_INTENT asks the system to redeliver the Intent if the process dies
            // before stopSelf, so a killed pass gets restarted.
            return Service.START_REDELIVER_INTENT;
        }
    }

    /**
     * Reads the interrupt flag without clearing it, so later checks in the same pass still see the
     * cancellation.
     */
    private boolean isCanceled() {
        return Thread.currentThread().isInterrupted();
    }

    public void refreshAllSavedFlights(ContentProviderClient client,
            SyncResult result) {
        Cursor cursor = null;
        try {
            // The column order here fixes the indexes 0 to 4 read in the loop below.
            String[] projection = new String[] { "_id",
                    "input_json", "result_proto", "price",
                    "previous_price" };
            String premise = "deleted" + "=0";
            String future = "departure" + " > datetime('now')";
            String available = "available" + "=1";
            // Picks rows not deleted whose departure is still in the future or that are still
            // marked available; a deleted row is never refreshed.
            String selection = premise + " AND (" + future + " OR "
                    + available + ")";
            String[] selectionArgs = null;
            String sortOrder = null;
            cursor = client.query(itineraryUri, projection, selection,
                    selectionArgs, sortOrder);

            // numEntries counts every matched row, including any later skipped or left undone
            // after a cancel.
            result.stats.numEntries = cursor.getCount();

            while (!cursor.isAfterLast() && cursor.moveToNext()) {
                if (isCanceled()) {
                    break;
                }
                // One timestamp per row is taken before the network call, so last_updated and
                // last_price_change of that row match.
                DateTime sync = new DateTime();
                try {

                    int id = cursor.getInt(0);
                    String inputJson = cursor.getString(1);
                    byte[] reesultProto = cursor.getBlob(2);
                    Money currentPrice = Money.fromString(cursor.getString(3));

                    Parameters params = jsonMapper.readValue(inputJson,
                            Parameters.class);
                    // The stored result is decoded so the reprice search can target the same
                    // itinerary.
                    Result previous = new Result(ResultPb.Result.newBuilder()
                            .mergeFrom(reesultProto));
                    Search search = searchBuilder
                            .createItineraryRepriceSearch(params, previous);

                    // Blocking network call; its IO failures skip only this row.
                    Result currentResult = boomboxClient.search(search);

                    ContentValues values = new ContentValues();
                    values.put("last_updated", SQLITE_TIMESTAMP.print(sync));
                    // No solutions marks the row unavailable but keeps its price and stored result
                    // unchanged.
                    if (currentResult.getNumSolutions() == 0) {
                        values.put("available", false);
                    } else {
                        Money newPrice = ResultProtoUtils
                                .protoToMoney(currentResult.getFirstSolution()
                                        .getDisplayTotal());

                        // Example: stored 200 and new 180 write previous_price 200, price 180 and
                        // last_price_change now; an unchanged price leaves all three as they were.
                        if (!currentPrice.equals(newPrice)) {
                            values.put("previous_price",
                                    currentPrice.toString());
                            values.put("price", newPrice.toString());
                            values.put("last_price_change", SQLITE_TIMESTAMP.print(sync));
                        }
                        values.put("available", true);
                        // The stored result is replaced whenever solutions exist, even with an
                        // unchanged price, so the next reprice starts from the newest result.
                        values.put("result_proto",
                                currentResult.getProto().toByteArray());
                    }

                    Uri uri = Uri.withAppendedPath(itineraryUri,
                            String.valueOf(id));
                    // The row id is both appended to the Uri and bound in the selection, and the
                    // provider's count of changed rows is added to numUpdates.
                    result.stats.numUpdates += client.update(uri, values,
                            "_id" + "=?",
                            new String[] { String.valueOf(id) });

                } catch (RemoteException e) {
                    // A provider failure ends the whole pass, not just this row; the finally block
                    // below still closes the cursor.
                    result.databaseError = true;
                    return;
                } catch (HttpResponseException e) {
                    result.stats.numIoExceptions++;
                    result.stats.numSkippedEntries++;
                    continue;
                } catch (JsonProcessingException e) {
                    result.stats.numParseExceptions++;
                    result.stats.numSkippedEntries++;
                    continue;
                } catch (ClientProtocolException e) {
                    result.stats.numIoExceptions++;
                    result.stats.numSkippedEntries++;
                    continue;
                } catch (IOException e) {
                    result.stats.numIoExceptions++;
                    result.stats.numSkippedEntries++;
                    continue;
                }
            }
        } catch (RemoteException e) {
            // Reached when the initial query itself fails.
            result.databaseError = true;
            Log.e("SyncService", "ContentProvider.query", e.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

    /**
     * Runs the same refresh on the sync framework's thread with its own provider client and
     * SyncResult; no status is posted on this path.
     */
    private class SearchSyncAdapter extends AbstractThreadedSyncAdapter {
        public SearchSyncAdapter(Context context) {
            super(context, AUTO_INITIALIZE);
        }

        private static final boolean AUTO_INITIALIZE = true;

        @Override
        public void onPerformSync(Account account, Bundle extras,
                String authority, ContentProviderClient provider,
                SyncResult syncResult) {
            refreshAllSavedFlights(provider, syncResult);
        }
    }

    /**
     * Runs one refresh pass off the main thread.
     */
    private class RefreshThread extends Thread {
        private final int startId;

        public RefreshThread(int startId) {
            this.startId = startId;
        }

        @Override
        public void run() {
            ContentProviderClient client = null;
            try {
                // An interrupt set before the pass starts skips all work, yet the finally block
                // still posts the inactive status and stops the service.
                if (isCanceled()) {
                    return;
                }

                SyncResult syncResult = new SyncResult();
                client = getContentResolver().acquireContentProviderClient(
                        SearchContentProvider.getAuthority());

                // When no provider client can be had, no active status is posted and the pass ends
                // straight away.
                if (client != null) {
                    refreshStatus = new FlightsRefreshStatus(true);
                    postOnUiThread(refreshStatus);

                    refreshAllSavedFlights(client, syncResult);
                }
            } finally {
                // Runs on every exit, so the active status posted above is always followed by an
                // inactive one and the client is always released.
                refreshStatus = new FlightsRefreshStatus(false);
                postOnUiThread(refreshStatus);
                if (client != null) {
                    client.release();
                }
                synchronized (threadLock) {
                    // Stopping with lastStartId under the lock means a start recorded during the
                    // pass is covered, and clearing thread here lets a start arriving after this
                    // block launch a fresh pass.
                    stopSelf(lastStartId);
                    thread = null;
                }
            }
        }
    }
}

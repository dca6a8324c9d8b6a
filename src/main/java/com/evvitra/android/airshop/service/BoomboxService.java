/*
 * Runs flight searches against a remote search service on a background worker and keeps each
 * request and its result as persisted conversation state. Intents pass through previewIntent,
 * which can drop queued work, clear the error or reset everything, and then through handleIntent,
 * which dispatches by action to the do*Search methods. Those methods call doSearch or doSummary,
 * check replies with isResultSuccessful, and store requests and results in ExportedValue holders.
 * Each holder writes its value to the cache directory and posts it on the UI thread, and the
 * @Produce methods hand the latest values to newly registered subscribers. onCreate reloads the
 * holders from the cache, and all errors go into the single errorEvent holder and to analytics.
 */
package com.evvitra.android.airshop.service;

import static com.evvitra.android.airshop.activity.AnalyticsConstants.EVENT_DEFAULT_VALUE;
import static com.evvitra.android.airshop.prefs.Preferences.SEARCH_HISTORY;
import static com.evvitra.android.airshop.service.SearchErrorEvent.Code.*;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.apps.onthefly.boombox.BoomboxClient;
import com.google.android.apps.onthefly.boombox.BoomboxErrorCode;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.SearchBuilder;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.input.Summarize;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UninitializedMessageException;
import com.evvitra.android.airshop.history.SearchContentProvider;
import com.evvitra.android.airshop.service.SearchTypes.CalendarResult;
import com.evvitra.android.airshop.service.SearchTypes.CalendarSearch;
import com.evvitra.android.airshop.service.SearchTypes.LowestFareResult;
import com.evvitra.android.airshop.service.SearchTypes.LowestFareSearch;
import com.evvitra.android.airshop.service.SearchTypes.PersistedValue;
import com.evvitra.android.airshop.service.SearchTypes.RepriceResult;
import com.evvitra.android.airshop.service.SearchTypes.RepriceSearch;
import com.evvitra.android.airshop.service.SearchTypes.ScheduleResult;
import com.evvitra.android.airshop.service.SearchTypes.ScheduleSearch;
import com.evvitra.android.airshop.service.SearchTypes.SolutionDetailsRequest;
import com.evvitra.android.airshop.service.SearchTypes.SolutionDetailsResult;
import com.evvitra.android.airshop.service.SearchTypes.SolutionListRequest;
import com.evvitra.android.airshop.service.SearchTypes.SolutionListResult;
import com.evvitra.android.airshop.service.SearchTypes.WeekendResult;
import com.evvitra.android.airshop.service.SearchTypes.WeekendSearch;
import com.squareup.otto.Produce;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.annotation.Nullable;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Task that manages client sessions using the BoomBox JSON Web Service.
 * Persists the current conversation state to the on-device file system.
 */
public class BoomboxService extends BackgroundService {

    private static final String TAG = "BoomboxService";

    /**
     * When true, handleIntent calls logState after every intent, which logs which requests and
     * results are held.
     */
    private static final boolean DEBUG = false;

    private BoomboxClient boomboxClient;
    private SearchBuilder searchBuilder;
    private ObjectMapper jsonMapper;
    /**
     * Directory that every ExportedValue writes its value to and that onCreate reads the saved
     * state back from.
     */
    private File cacheDir;
    private ExceptionParser exceptionParser;
    private Tracker tracker;
    private SharedPreferences preferences;
    /**
     * Content URI that standard searches are bookmarked into, fetched in onCreate.
     */
    private Uri searchUri;
    /**
     * Mirrors the SEARCH_HISTORY preference, defaulting to true. preferenceChangeListener keeps it
     * current, and it must be true as well as the intent's save_search flag before a search is
     * bookmarked.
     */
    private boolean saveSearchesEnabled;
    /**
     * Set only in onCreate. onDestroy unregisters the listener and shuts the client down only when
     * this is true, so it never undoes work that was never done.
     */
    private boolean created;

    private ConnectivityManager connectivityManager;

    public BoomboxService() {
        super("BoomboxService");
    }

    /**
     * These setters are called through Guice method injection. onCreate reads preferences,
     * jsonMapper, cacheDir and tracker, so all of them must have been called by then.
     */
    @Inject
    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Inject
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    @Inject
    public void setJsonMapper(ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    @Inject
    public void setBoomboxClient(BoomboxClient boomboxClient) {
        this.boomboxClient = boomboxClient;
    }

    @Inject
    public void setSearchBuilder(SearchBuilder searchBuilder) {
        this.searchBuilder = searchBuilder;
    }

    /**
     * Bound by the name "cacheDir", so the binding has to carry that exact name.
     */
    @Inject
    public void setCacheDir(@Named("cacheDir") File cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Inject
    public void setSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Inject
    public void setConnectivityManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Produce
    public CalendarSearch getCalendarSearch() {
        return calendarSearch.get();
    }

    @Produce
    public CalendarResult getCalendarResult() {
        return calendarResult.get();
    }

    @Produce
    public WeekendSearch getWeekendSearch() {
        return weekendSearch.get();
    }

    @Produce
    public WeekendResult getWeekendResult() {
        return weekendResult.get();
    }

    @Produce
    public ScheduleSearch getScheduleSearch() {
        return scheduleSearch.get();
    }

    @Produce
    public ScheduleResult getScheduleResult() {
        return scheduleResult.get();
    }

    @Produce
    public LowestFareSearch getLowestFareSearch() {
        return lowestFareSearch.get();
    }

    @Produce
    public LowestFareResult getLowestFareResult() {
        return lowestFareResult.get();
    }

    @Produce
    public SolutionListRequest getSolutionListRequest() {
        return solutionListRequest.get();
    }

    @Produce
    public SolutionListResult getSolutionListResult() {
        return solutionListResult.get();
    }

    @Produce
    public SolutionDetailsRequest getSolutionDetailsRequest() {
        return solutionDetailsRequest.get();
    }

    @Produce
    public SolutionDetailsResult getSolutionDetailsResult() {
        return solutionDetailsResult.get();
    }

    @Produce
    public RepriceSearch getRepriceSearch() {
        return repriceSearch.get();
    }

    @Produce
    public RepriceResult getRepriceResult() {
        return repriceResult.get();
    }

    /**
     * Reading the error also clears it, which deletes its cached copy. As a result only the first
     * subscriber to register after an error receives it from this producer.
     */
    @Produce
    public SearchErrorEvent getError() {
        SearchErrorEvent tmp = errorEvent.get();
        errorEvent.clear();
        return tmp;
    }

    /** Send the given Search to the Boombox service. */
    private Result doSearch(Search search) throws InterruptedException {
        Result result = null;
        // The error slot is cleared first so that after the call it holds only this search's
        // failure. Callers pass a null result to isResultSuccessful, which returns false and
        // leaves this error in place.
        errorEvent.clear();

        // With no active network no request is sent. The error is recorded and the method returns
        // null.
        if (!isConnected()) {
            errorEvent.set(new SearchErrorEvent(CONNECTION_REQUIRED, "No active network"));
            trackErrorEvent(errorEvent);
        } else {
            // elapsedRealtime is monotonic, so the measured time is not affected by wall-clock
            // changes.
            long t0 = SystemClock.elapsedRealtime();

            // The catches run from subclass to superclass. HttpResponseException is a
            // ClientProtocolException, and all of these except UninitializedMessageException are
            // IOExceptions, so reordering them would not compile.
            try {
                // The search event is sent before the request, so it counts attempts, failed ones
                // included.
                trackSearch(search.getType().name());
                result = boomboxClient.search(search);

            } catch (HttpResponseException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(BAD_HTTP_RESPONSE, e));
                Log.w(TAG, "Exception during search (" + search.getType() + ")" + e);

            } catch (JsonProcessingException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(BAD_JSON_CONTENT, e));
                Log.w(TAG, "Exception during search (" + search.getType() + ")" + e);

            } catch (ClientProtocolException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(HTTP_PROBLEM, e));
                Log.w(TAG, "Exception during search (" + search.getType() + ")" + e);

            } catch (InterruptedIOException e) {
                // Thread.interrupted() tests the interrupt flag and clears it. An
                // InterruptedIOException with no pending interrupt, such as a socket timeout,
                // falls through and is reported as NETWORK_PROBLEM.
                if (Thread.interrupted()) {
                    // Preserve the interrupted state, but lose the current search result.
                    throw new InterruptedException();
                }

                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(NETWORK_PROBLEM, e));
                Log.w(TAG, "Exception during search (" + search.getType() + ")" + e);

            } catch (IOException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(NETWORK_PROBLEM, e));
                Log.w(TAG, "Exception during search (" + search.getType() + ")" + e);

            } catch (UninitializedMessageException e) {

                // Protobuf raises this unchecked exception when a message misses a required field.
                // It is reported as APPLICATION_ERROR, and the request is serialized to JSON for
                // the log.
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(APPLICATION_ERROR, e));
                Log.w(TAG, "Exception during search (" + search.getType() + ")" + e);

                // Log the request object that caused the exception
                try {
                    // Serialization can itself fail with an IOException. That failure is only
                    // logged, so it does not replace the error already recorded.
                    Log.w(TAG, "request: " + jsonMapper.writeValueAsString(search));
                } catch (IOException e1) {
                    Log.w(TAG, "failed to serialize request while logging debug information");
                }

            } finally {
                // The finally block runs on every exit, including the InterruptedException thrown
                // above, so every search sends its timing.
                long dt = SystemClock.elapsedRealtime() - t0;
                tracker.sendTiming("Boombox", dt, "search: " + search.getType().name(), null);    // Tracks all searches
            }
            // This sends nothing when no error was set, so a successful search adds only the
            // search event and the timing.
            trackErrorEvent(errorEvent);
        }

        // The result is null on any failure and on a missing network, and the reason is left in
        // errorEvent. It is also null when the search was interrupted, but then this line is not
        // reached.
        return result;
    }

    /** Send the given Summarize request to the Boombox service. */
    private Result doSummary(Summarize summary) throws InterruptedException {
        // This follows doSearch but sends no search event and no timing; doStandardSearch times
        // the call itself.
        Result result = null;
        errorEvent.clear();
        
        if (!isConnected()) {
            errorEvent.set(new SearchErrorEvent(CONNECTION_REQUIRED, "No active network"));
            trackErrorEvent(errorEvent);
        } else {
            try {
                result = boomboxClient.summarize(summary);

            } catch (HttpResponseException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(BAD_HTTP_RESPONSE));
                Log.w(TAG, "Exception during summarize " + summary.getSummarizers() + e);

            } catch (JsonProcessingException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(BAD_JSON_CONTENT, e.toString()));
                Log.w(TAG, "Exception during summarize (" + summary.getSummarizers() + ")" + e);

            } catch (ClientProtocolException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(HTTP_PROBLEM));
                Log.w(TAG, "Exception during summarize " + summary.getSummarizers() + e);

            } catch (InterruptedIOException e) {
                // On an interrupt this returns null with no error recorded. The caller then gets
                // false from isResultSuccessful and sets nothing further.
                if (Thread.interrupted()) {
                    Log.v(TAG, "Thread interrupted, returning.");
                    return result;
                }

                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(NETWORK_PROBLEM, e));
                Log.w(TAG, "Exception during summarize (" + summary.getSummarizers() + ")" + e);

            } catch (IOException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(NETWORK_PROBLEM));
                Log.w(TAG, "Exception during summarize " + summary.getSummarizers() + e);

            } catch (UninitializedMessageException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                errorEvent.set(new SearchErrorEvent(APPLICATION_ERROR, e));
                Log.w(TAG, "Exception during summarize (" + summary.getSummarizers() + ")" + e);
            }
            trackErrorEvent(errorEvent);
        }

        return result;
    }
    
    /**
     * Maps the service's error-code names to UI error codes. Both qpxBusy and misroutedSession map
     * to SERVICE_BUSY, and any code not listed here falls through to the type checks in
     * isResultSuccessful.
     */
    private static final ImmutableMap<String, SearchErrorEvent.Code> bbxErrorCodeMap =
        ImmutableMap.of(BoomboxErrorCode.qpxBusy.name(), SearchErrorEvent.Code.SERVICE_BUSY,
                BoomboxErrorCode.qpxTimeout.name(), SearchErrorEvent.Code.SEARCH_TIMEOUT,
                BoomboxErrorCode.unknownSession.name(), SearchErrorEvent.Code.SESSION_EXPIRED,
                BoomboxErrorCode.misroutedSession.name(), SearchErrorEvent.Code.SERVICE_BUSY);

    /**
     * Check a Boombox Result for errors, propagating those errors to the UI.
     * If this method returns successfully then we have a worthwhile result to return,
     * otherwise we sent an error to the UI and the caller should stop processing.
     * 
     * @param result The Result to check for errors.
     * @return true if there are no errors in the given Result.
     */
    boolean isResultSuccessful(@Nullable Result result) throws InterruptedException {
        boolean success = false;

        // A null result returns false without touching errorEvent, so the failure recorded by
        // doSearch or doSummary stays in place.
        if ((result != null) && !result.hasError()) {
            success = true;
        } else if (result != null) {
            // Detect common error codes and convert them to SearchErrorEvent Codes.
            ResultPb.Error e = result.getError();
            // The error code is classified in order: a mapped code comes first, then type "input"
            // becomes BAD_PARAMETERS, and anything else becomes OTHER_BOOMBOX_ERROR. For example,
            // code "qpxTimeout" gives SEARCH_TIMEOUT, and an unmapped code with type "input" gives
            // BAD_PARAMETERS.
            if (e.hasCode()) {
                SearchErrorEvent.Code code = bbxErrorCodeMap.get(e.getCode());
                if (code != null)
                    errorEvent.set(new SearchErrorEvent(code, e.getMessage()));
            }
            // In the calls shown the error slot is empty on entry, because doSearch and doSummary
            // cleared it and a non-null result means no exception was recorded. exists() therefore
            // only tells whether an earlier branch here matched.
            if (!errorEvent.exists() && e.getType().equals("input")) {
                errorEvent.set(new SearchErrorEvent(BAD_PARAMETERS, e.getMessage()));
            }
            if (!errorEvent.exists()) {
                // The fallback message keeps both type and message, so for example type "server"
                // with message "down" reads "[type='server', message='down']".
                errorEvent.set(new SearchErrorEvent(OTHER_BOOMBOX_ERROR,
                        "[type='" + e.getType() + "', message='" + e.getMessage() + "']"));
            }
            trackErrorEvent(errorEvent);
        }

        return success;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BoomboxService - onCreate");

        searchUri = SearchContentProvider.getSearchUri();
        // Marks that the listener registration below has happened, for onDestroy.
        created = true;

        // The default of true matches the one used in preferenceChangeListener.
        saveSearchesEnabled = preferences.getBoolean(SEARCH_HISTORY, true);
        // The listener is held in a field because SharedPreferences keeps registered listeners
        // only weakly. A listener created inline here could be garbage collected and stop
        // receiving changes.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        try {
            // Each read loads one saved value from cacheDir, and set writes it back to the cache
            // and posts it to the UI. If the thread is interrupted, set throws
            // InterruptedException, which is caught with nothing done, so the holders after that
            // point stay empty.
            scheduleSearch.set(ScheduleSearch.read(jsonMapper, cacheDir));
            scheduleResult.set(ScheduleResult.read(cacheDir));

            lowestFareSearch.set(LowestFareSearch.read(jsonMapper, cacheDir));
            lowestFareResult.set(LowestFareResult.read(cacheDir));

            solutionListRequest.set(SolutionListRequest.read(jsonMapper, cacheDir));
            solutionListResult.set(SolutionListResult.read(cacheDir));

            solutionDetailsRequest.set(SolutionDetailsRequest.read(jsonMapper, cacheDir));
            solutionDetailsResult.set(SolutionDetailsResult.read(cacheDir));

            calendarSearch.set(CalendarSearch.read(jsonMapper, cacheDir));
            calendarResult.set(CalendarResult.read(cacheDir));

            weekendSearch.set(WeekendSearch.read(jsonMapper, cacheDir));
            weekendResult.set(WeekendResult.read(cacheDir));

            repriceSearch.set(RepriceSearch.read(jsonMapper, cacheDir));
            repriceResult.set(RepriceResult.read(cacheDir));

        } catch(IOException e) {
            tracker.sendException(Thread.currentThread().getName(), e, false);
            // A failed read discards all state, including holders already filled, so no request is
            // ever paired with a result from another session. clear also deletes each cached file.
            resetAllState();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "BoomboxService - onDestroy");

        super.onDestroy();

        // Close our client's session with the BoomBoxServer.
        if (created) {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            // Shutdown runs on its own thread, so onDestroy returns without waiting for the client
            // to close its session.
            new Thread("BoomboxClient-shutdown-thread") {
                public void run() {
                    boomboxClient.shutdown();
                }
            }.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Service binding is not used.
        return null;
    }

    // ********  Shared Preferences

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the SEARCH_HISTORY key is acted on; changes to other keys are ignored.
                    if (key.equals(SEARCH_HISTORY)) {
                        saveSearchesEnabled = sharedPreferences.getBoolean(SEARCH_HISTORY, true);
                    }
                }
            };

    // ********  Conversation State

    private class ExportedValue<T extends PersistedValue> {
        /**
         * Null means absent. Each holder owns its cached copy: set writes it and clear deletes it.
         */
        private T value;

        boolean exists() {
            return value != null;
        }

        T get() {
            return value;
        }

        /**
         * Clearing an empty holder does nothing. Clearing posts nothing to the UI, so subscribers
         * keep the last value they received.
         */
        void clear() {
            if (value != null) {
                value.deleteFromCache();
                value = null;
            }
        }

        /**
         * A null value is the same as clear, so restoring a missing cache entry empties the
         * holder.
         */
        void set(@Nullable T value) throws InterruptedException {
            if (value == null) {
                clear();
            } else {
                // The interrupt check comes before any change, so an interrupted worker leaves the
                // old value stored and unwinds with InterruptedException. This is how a superseded
                // intent stops partway through a search chain.
                if (Thread.interrupted()) {
                    // Drop the new value when the thread was interrupted.
                    throw new InterruptedException();
                }
                // The order is store, then write to the cache, then post, so a subscriber that
                // re-queries the producer finds the same value that was posted.
                this.value = value;
                value.writeToCache();
                postOnUiThread(value);
            }
        }
    }

    /**
     * The holders come in request and result pairs. A result belongs to the request stored beside
     * it, which is why each do* method clears the result whenever it replaces the request.
     */
    private final ExportedValue<CalendarSearch> calendarSearch = new ExportedValue<CalendarSearch>();

    private final ExportedValue<CalendarResult> calendarResult = new ExportedValue<CalendarResult>();

    private final ExportedValue<WeekendSearch> weekendSearch = new ExportedValue<WeekendSearch>();

    private final ExportedValue<WeekendResult> weekendResult = new ExportedValue<WeekendResult>();

    private final ExportedValue<ScheduleSearch> scheduleSearch = new ExportedValue<ScheduleSearch>();

    private final ExportedValue<ScheduleResult> scheduleResult = new ExportedValue<ScheduleResult>();

    private final ExportedValue<LowestFareSearch> lowestFareSearch = new ExportedValue<LowestFareSearch>();

    private final ExportedValue<LowestFareResult> lowestFareResult = new ExportedValue<LowestFareResult>();

    private final ExportedValue<SolutionListRequest> solutionListRequest = new ExportedValue<SolutionListRequest>();

    private final ExportedValue<SolutionListResult> solutionListResult = new ExportedValue<SolutionListResult>();

    private final ExportedValue<SolutionDetailsRequest> solutionDetailsRequest = new ExportedValue<SolutionDetailsRequest>();

    private final ExportedValue<SolutionDetailsResult> solutionDetailsResult = new ExportedValue<SolutionDetailsResult>();

    private final ExportedValue<RepriceSearch> repriceSearch = new ExportedValue<RepriceSearch>();

    private final ExportedValue<RepriceResult> repriceResult = new ExportedValue<RepriceResult>();

    /**
     * The one shared error slot. It is an ExportedValue too, so errors are cached and posted like
     * search results, but onCreate does not reload it.
     */
    private final ExportedValue<SearchErrorEvent> errorEvent = new ExportedValue<SearchErrorEvent>();

    /**
     * Lists all fifteen holders for resetAllState. A new holder must be added here or a reset will
     * not clear it.
     */
    private final ImmutableList<ExportedValue<?>> savedState = ImmutableList.of(
            calendarSearch, calendarResult,
            weekendSearch, weekendResult,
            scheduleSearch, scheduleResult,
            lowestFareSearch, lowestFareResult,
            solutionListRequest, solutionListResult,
            solutionDetailsRequest, solutionDetailsResult,
            repriceSearch, repriceResult, errorEvent);

    /**
     * Clears every holder, deleting each cached file, and posts nothing to the UI.
     */
    private void resetAllState() {
        for(ExportedValue<?> v : savedState)
            v.clear();
    }

    /**
     * Writes two digits for a pair, request then result. For example, a request with no result yet
     * appends "10 ".
     */
    void appendStateComponent(StringBuilder sb, ExportedValue<?> input, ExportedValue<?> output) {
        sb.append(input.exists() ? "1" : "0");
        sb.append(output.exists() ? "1" : "0");
        sb.append(' ');
    }

    private void logState() {
        // Covers the seven request and result pairs. For example, "state: 11 11 10 00 00 00 00 "
        // means the schedule and lowest-fare steps are done and a solution list has been requested
        // but not received.
        StringBuilder sb = new StringBuilder("state: ");
        appendStateComponent(sb, scheduleSearch, scheduleResult);
        appendStateComponent(sb, lowestFareSearch, lowestFareResult);
        appendStateComponent(sb, solutionListRequest, solutionListResult);
        appendStateComponent(sb, solutionDetailsRequest, solutionDetailsResult);
        appendStateComponent(sb, calendarSearch, calendarResult);
        appendStateComponent(sb, weekendSearch, weekendResult);
        appendStateComponent(sb, repriceSearch, repriceResult);
        Log.i(TAG, sb.toString());
    }

    // ********  Intent Processing

    private Parameters getParametersIfPresent(Intent intent) {
        // Returns null when the "json_text" extra is absent or fails to parse. A parse failure is
        // logged and sent to analytics but not shown to the UI, so callers continue with their
        // existing search.
        Parameters params = null;

        if (intent.hasExtra("json_text")) {
            String jsonText = intent.getStringExtra("json_text");
            try {
                params = jsonMapper.readValue(jsonText, Parameters.class);
            } catch (IOException e) {
                tracker.sendException(Thread.currentThread().getName(), e, false);
                Log.w(TAG, "Failed to parse json_text from intent: " + intent, e);
            }
        }

        return params;
    }

    private Result getResultIfPresent(Intent intent) {
        Result result = null;

        if (intent.hasExtra("result_proto")) {
            byte[] bytes = intent.getByteArrayExtra("result_proto");
            try {
                // The extra holds serialized ResultPb.Result bytes. Malformed bytes throw
                // InvalidProtocolBufferException and the method returns null.
                ResultPb.Result.Builder rBuilder = ResultPb.Result.newBuilder().mergeFrom(bytes);
                result = new Result(rBuilder);
            } catch (InvalidProtocolBufferException e) {
                Log.w(TAG, "Failed to parse result_proto from intent: " + intent, e);
                tracker.sendException(Thread.currentThread().getName(), e, false);
            }
        }

        return result;
    }

    @Override
    protected boolean previewIntent(Intent intent) {
        String action = intent.getAction();
        boolean hasExtras = (intent.getExtras() != null);
        // An intent with no action yields false.
        boolean processIntent = (action != null);

        // Any action that carries extras, and reset with or without extras, supersedes earlier
        // work: clearQueuedIntents and interruptActiveIntent are called before the new intent is
        // handled. For example, "clearError" without extras skips this block and yields true, so
        // handleIntent clears the error and then matches no action.
        if (processIntent && (hasExtras || action.equals("reset"))) {
            clearQueuedIntents();
            interruptActiveIntent();
        
            // clearError and reset finish here and yield false.
            if (action.equals("clearError")) {
                errorEvent.clear();
                processIntent = false;
            } else if (action.equals("reset")) {
                resetAllState();
                processIntent = false;
            }
        }

        return processIntent;
    }

    @Override
    protected void handleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            
            // Every new action should clear a prior error condition.
            errorEvent.clear();
    
            // Get extras from the Intent when available.
            boolean hasExtras = (intent.getExtras() != null);
            // Defaults for an intent with no extras: no parameters, so existing searches are
            // resumed, and no bookmarking.
            Parameters parameters = null;
            Result otherResult = null;
            String solutionId = null;
            boolean save = false;
            if (hasExtras) {
                parameters = getParametersIfPresent(intent);
                otherResult = getResultIfPresent(intent);
                solutionId = intent.getStringExtra("solution_id");
                save = intent.getBooleanExtra("save_search", false);
            }
    
            // Handle the action; unknown actions are ignored.
            
            if (action.equals("standardSearch")) {
                doStandardSearch(parameters, save);
    
            } else if (action.equals("fareDetails")) {
                doFareDetailsSearch(solutionId);
    
            } else if (action.equals("repriceItinerary")) {
                doRepriceItinerary(parameters, otherResult);
    
            } else if (action.equals("calendarSearch")) {
                // This reads json_text again instead of using parameters; both are null when the
                // intent has no extras.
                doCalendarSearch(getParametersIfPresent(intent));
    
            } else if (action.equals("weekendSearch")) {
                doWeekendSearch(getParametersIfPresent(intent));
            }
    
            if (DEBUG) logState();
            
        } catch (RuntimeException e) {
            // An unexpected runtime failure becomes an UNHANDLED_EXCEPTION error combining the
            // parser's description and the exception message. If setting it is interrupted the UI
            // error is dropped, but the exception is still sent to analytics below.
            try {
                errorEvent.set(new SearchErrorEvent(UNHANDLED_EXCEPTION, 
                        exceptionParser.getDescription(Thread.currentThread().getName(), e) + ": " + e.getMessage()));
                trackErrorEvent(errorEvent);

                // Log the exception, preserving the error cause for debugging.
                Log.e(TAG, "Unhandled exception", e);
            } catch (InterruptedException e1) {
                // Do nothing
            }
            tracker.sendException(Thread.currentThread().getName(), e, false);
            
        } catch (InterruptedException e) {
            // Stop processing, do not set or broadcast a new result.
        }
    }

    // ********  Business Logic

    private boolean isConnected() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    /**
     * Do a new Standard Search.
     * 
     * If parameters are supplied then a new ScheduleSearch is created from them and the
     * dependent state is discarded; otherwise the existing ScheduleSearch is continued.
     */
    void doStandardSearch(@Nullable Parameters parameters, boolean saveSearch) throws InterruptedException {
        
        // Create a new ScheduleSearch from the supplied parameters.
        if ((parameters != null)) {
            // New parameters replace the schedule search and clear every holder derived from the
            // old one: its result, the lowest fare, the solution list and the details. Calendar,
            // weekend and reprice state are left alone. The set comes first, so an interrupt there
            // leaves the old chain intact.
            scheduleSearch.set(new ScheduleSearch(cacheDir, jsonMapper, searchBuilder.createScheduleSearch(parameters)));
            scheduleResult.clear();
            lowestFareSearch.clear();
            lowestFareResult.clear();
            solutionListRequest.clear();
            solutionListResult.clear();
            solutionDetailsRequest.clear();
            solutionDetailsResult.clear();
        }
        
        // With no parameters and no stored schedule search there is nothing to resume.
        if (!scheduleSearch.exists()) {
            errorEvent.set(new SearchErrorEvent(INVALID_STATE, "no ScheduleSearch"));
            trackErrorEvent(errorEvent);
        } else {
            
            // Perform our ScheduleSearch.
            if (!scheduleResult.exists()) {
                // The steps run in order and each is skipped when its result is already held, so
                // sending standardSearch again without parameters resumes the chain. For example,
                // with the schedule and lowest-fare results stored, only the solution-list summary
                // is requested.
                Result result = doSearch(scheduleSearch.get().getValue());

                if (!isResultSuccessful(result)) {
                    // Any new error is propagated to our exported state as we return.
                    return;
                }
                
                // Upload collected Analytics data.
                EasyTracker.getInstance().dispatch();

                // Propagate empty-result errors to the UI.
                if (result.getNumSolutions() == 0) {
                    // Zero solutions stops the chain without storing a schedule result, so a retry
                    // repeats the schedule search.
                    errorEvent.set(new SearchErrorEvent(NO_SOLUTIONS_FOUND));
                    trackErrorEvent(errorEvent);
                    return;
                }

                scheduleResult.set(new ScheduleResult(cacheDir, result));
                
                // Bookmark the search
                if (saveSearch && saveSearchesEnabled) {
                    // The bookmark stores the parameters as JSON under "input_json" in the search
                    // content provider. A serialization failure is logged and reported, but the
                    // schedule result is already stored and the chain continues.
                    try {
                        ContentValues values = new ContentValues();
                        String parametersJson = jsonMapper.writeValueAsString(parameters);
                        values.put("input_json", parametersJson);
                        getContentResolver().insert(searchUri, values);
                    }
                    catch(IOException e) {
                        Log.e(TAG, "Failed to serialize parameters while saving search", e);
                        tracker.sendException(Thread.currentThread().getName(), e, false);
                        // However we can continue
                    }
                }
            }
            
            // Perform our LowestFareSearch.
            if (!lowestFareResult.exists()) {
                // The connection is checked here, before lowestFareSearch is built and stored, so
                // going offline leaves this step untouched for a later retry.
                if (!isConnected()) {
                    errorEvent.set(new SearchErrorEvent(CONNECTION_REQUIRED, "LowestFareResult required"));
                    trackErrorEvent(errorEvent);
                    return;

                } else {
                    // The lowest-fare search is built from the schedule result and the original
                    // parameters. It is stored and posted before the request is sent, so it stays
                    // visible even if the search fails.
                    Search lfs = searchBuilder.createLowFareSearch(scheduleResult.get().getResult(), scheduleSearch.get().getParameters());
                    LowestFareSearch search = new LowestFareSearch(cacheDir, jsonMapper, lfs);
                    lowestFareSearch.set(search);

                    Result result = doSearch(search.getValue());
                    if (!isResultSuccessful(result))
                        return;
                    lowestFareResult.set(new LowestFareResult(cacheDir, result));
                }
            }
            
            // Perform our SolutionListSummary.
            if (!solutionListResult.exists()) {
                // This is the last step, so no return follows the error.
                if (!isConnected()) {
                    errorEvent.set(new SearchErrorEvent(CONNECTION_REQUIRED, "SolutionList required"));
                    trackErrorEvent(errorEvent);
                    
                } else {
                    // The solution-list summary is derived from the lowest-fare result, which the
                    // previous step guarantees is present.
                    Summarize sum = searchBuilder.createSolutionListSummarize(lowestFareResult.get().getResult());
                    solutionListRequest.set(new SolutionListRequest(cacheDir, jsonMapper, sum));

                    long t0 = SystemClock.elapsedRealtime();
                    Result result = doSummary(sum);
                    long dt = SystemClock.elapsedRealtime() - t0;
                    tracker.sendTiming("Boombox", dt, "summarize: solution list", null);

                    if (isResultSuccessful(result)) {
                        // The solution count goes to analytics as the event value, and a count of
                        // 0 is still recorded before the NO_SOLUTIONS_FOUND error.
                        trackSearch("solutionListSummary", Long.valueOf(result.getSolutionCount()));
                        if (result.getSolutionCount() == 0) {
                            errorEvent.set(new SearchErrorEvent(NO_SOLUTIONS_FOUND));
                            trackErrorEvent(errorEvent);
                        } else {
                            solutionListResult.set(new SolutionListResult(cacheDir, result));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an Error Event to Analytics. 
     */
    private void trackErrorEvent(ExportedValue<SearchErrorEvent> error){
        // Only an existing error is sent, labelled with its code name, so callers can call this
        // after steps that may have succeeded.
        if (error.exists()) {
            SearchErrorEvent event = error.get();
            tracker.sendEvent("BoomboxService", "Error", event.getCode().name(), EVENT_DEFAULT_VALUE);
        }
    }
    
    /**
     * Sends a Search Event to Analytics, labelled with the search type.
     * The value is left at its default.
     */
    private void trackSearch(String searchType)
    {
        // Uses EVENT_DEFAULT_VALUE as the event value.
        trackSearch(searchType, EVENT_DEFAULT_VALUE);
    }
    
    /**
     * Sends a Search Event to Analytics, labelled with the search type,
     * including a value.
     */
    private void trackSearch(String searchType, Long result)
    {
        tracker.sendEvent("BoomboxService", "Search", searchType, result);
    }

    /**
     * Perform a fare details lookup for the given solutionId.
     * 
     * If solutionId is null then we assume that we have a prior SolutionDetailsRequest
     * whose solutionId we should re-fetch.
     */
    void doFareDetailsSearch(String solutionId) throws InterruptedException {
        // A details search needs the session id and solution-set id from the lowest-fare result,
        // so it cannot run without one.
        if (!lowestFareResult.exists()) {
            errorEvent.set(new SearchErrorEvent(INVALID_STATE, "FareDetails: no lowestFareResult"));
            trackErrorEvent(errorEvent);

        } else if (!solutionDetailsRequest.exists() && (solutionId == null)) {
            errorEvent.set(new SearchErrorEvent(INVALID_STATE, "FareDetails: solutionId was not supplied, and no existing solutionDetailsRequest present"));
            trackErrorEvent(errorEvent);

        } else {
            // A new solutionId discards the previous details result and builds a new request, so a
            // lookup is always sent. With a null solutionId the stored request is reused, and a
            // stored result means nothing is sent.
            if (solutionId != null) {
                // Clear any prior details search.
                solutionDetailsResult.clear();
    
                Result lfsResult = lowestFareResult.get().getResult();
                Search search = searchBuilder.createSolutionDetailsSearch(
                    lfsResult.getSessionId(), lfsResult.getSolutionSetId(), solutionId);
                solutionDetailsRequest.set(new SolutionDetailsRequest(jsonMapper, cacheDir, search));
            }
            
            // The request is non-null here: either it already existed or set just stored it, since
            // set with a non-null value either stores it or throws.
            @SuppressWarnings("null")
            Search search = solutionDetailsRequest.get().getValue();
            if (!solutionDetailsResult.exists()) {
                Result result = doSearch(search);
                if (isResultSuccessful(result))
                    solutionDetailsResult.set(new SolutionDetailsResult(cacheDir, result));
            }
        }
    }

    /**
     * Do a new Calendar Search with the supplied parameters.
     * 
     * If no Calendar Search has ever been given parameters then a null parameter argument is treated
     * as an invalid state.
     */
    void doCalendarSearch(Parameters parameters) throws InterruptedException {
        // New parameters discard the old result before the new search is stored. Null parameters
        // resume the stored calendar search.
        if (parameters != null) {
            calendarResult.clear();
            calendarSearch.set(new CalendarSearch(jsonMapper, cacheDir, searchBuilder.createCalendarSearch(parameters)));
        }

        if (!calendarSearch.exists()) {
            errorEvent.set(new SearchErrorEvent(INVALID_STATE, "CalendarSearch: no parameters supplied and no existing calendarSearch present."));
            trackErrorEvent(errorEvent);
        } else if (!calendarResult.exists()) {
            Result result = doSearch(calendarSearch.get().getValue());
            if (isResultSuccessful(result))
                calendarResult.set(new CalendarResult(cacheDir, result));
        }
    }

    /**
     * Do a new WeekendSearch with the supplied parameters.
     * 
     * If no WeekendSearch has ever been given parameters then a null parameter argument is treated
     * as an invalid state.
     */
    void doWeekendSearch(Parameters parameters) throws InterruptedException {
        // Same pattern as doCalendarSearch: new parameters replace the weekend search and drop its
        // result, and null parameters resume the stored one.
        if (parameters != null) {
            weekendResult.clear();
            weekendSearch.set(new WeekendSearch(jsonMapper, cacheDir, searchBuilder.createWeekendSearch(parameters)));
        }

        if (!weekendSearch.exists()) {
            errorEvent.set(new SearchErrorEvent(INVALID_STATE, "WeekendSearch: no parameters supplied and no existing weekendSearch present."));
            trackErrorEvent(errorEvent);
        } else if (!weekendResult.exists()) {
            Result result = doSearch(weekendSearch.get().getValue());
            if (isResultSuccessful(result))
                weekendResult.set(new WeekendResult(cacheDir, result));
        }        
    }
    
    /**
     * Starting a new reprice needs both parameters and the result_proto extra. Parameters without
     * a result record INVALID_STATE and keep the existing reprice state. Null parameters resume
     * the stored reprice search and ignore otherResult.
     */
    void doRepriceItinerary(Parameters parameters, Result otherResult) throws InterruptedException {
        if (parameters != null) {
            
            if (otherResult == null) {
                errorEvent.set(new SearchErrorEvent(INVALID_STATE, 
                    "repriceSearch: extra result_proto was missing and no previous "
                    + "repriceResult is present."));
                trackErrorEvent(errorEvent);
                return;
            }
            // The old result is cleared before the new search is stored, matching the calendar and
            // weekend flows.
            repriceResult.clear();
            repriceSearch.set(new RepriceSearch(jsonMapper, cacheDir, 
                searchBuilder.createItineraryRepriceSearch(parameters, otherResult)));
        }
        
        if (!repriceSearch.exists()) {
            errorEvent.set(new SearchErrorEvent(INVALID_STATE, 
                "RepriceItinerary: no parameters supplied and no existing repriceSearch present."));
            trackErrorEvent(errorEvent);
        } else if (!repriceResult.exists()) {
            // A request is sent only when no result is stored, so repeating the intent without
            // parameters returns the cached result.
            Result result = doSearch(repriceSearch.get().getValue());
            if (isResultSuccessful(result))
                repriceResult.set(new RepriceResult(cacheDir, result));
        }
    }
}

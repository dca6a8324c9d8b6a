/*
 * Shows the result summary for a flight search. Bus events arrive in any order: the schedule
 * search, the schedule result, the lowest-fare result, the solution list and search errors. Each
 * handler stores its event and calls updateDisplay, which handles the stored events in a fixed
 * chain. It handles each one only once, tracked by the processed flags, and only after the events
 * it depends on have arrived. The schedule result builds the matrix tabs, the lowest-fare result
 * reveals the "show all" button, and the solution list releases any deferred move to
 * SliceListActivity. onStart starts the search through BoomboxService unless a solution list is
 * already held.
 */
package com.evvitra.android.airshop.results;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.TextUtils;
import com.evvitra.android.airshop.activity.BaseFragmentActivity;
import com.evvitra.android.airshop.input.ParameterSummarizer;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes;
import com.evvitra.android.airshop.slice.SliceListActivity;
import com.evvitra.android.airshop.util.ErrorDialogBuilder;
import com.evvitra.android.airshop.util.TabNavigationHelper;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MatrixResultActivity extends BaseFragmentActivity {

    private static final boolean DEBUG = false;

    private static final String TAG = Logging.createTag("MatrixResultActivity");

    /**
     * These tags name the tabs in TabNavigationHelper and also tag the single fragment when only
     * one matrix is shown.
     */
    private static final String TAG_AIRLINES = "airlines";
    private static final String TAG_AIRPORTS = "airports";
    private static final String TAG_DATES = "dates";

    private ParameterSummarizer summarizer;
    private Places places;
    private TextView allSolutionsLabel;
    private TextView allSolutionsDesc;
    private View showAllButton;
    private TextView pricingLegend;
    private SearchTypes.LowestFareResult lowestFareResult;
    private SearchTypes.ScheduleResult scheduleResult;
    private Intent proceedToSliceList;
    private SearchTypes.SolutionListResult solutionListResult;
    private ProgressDialog solutionListWaitDialog;
    private SearchErrorEvent searchError;
    private boolean processedSchedSearch;
    private boolean processedSchedResult;
    private boolean processedLfsResult;
    private boolean processedSolutionListResult;
    private boolean processedSearchError;
    private SearchTypes.ScheduleSearch scheduleSearch;
    private ObjectMapper jsonMapper;
    private View waitingOverlay;
    private TextView waitingText;

    /**
     * Returns true only for one-way or round-trip searches (one slice, or two with isRoundTrip) in
     * which some slice has more than one origin or destination. For example, a round trip from {A,
     * B} to C returns true. No slices, or a multi-city search, returns false.
     */
    private boolean shouldDisplayAirportsTab(Parameters params) {
        List<SliceSpec> slices = params.getSlices();
        if (slices.size() > 2 ||
            (slices.size() == 2 && !params.isRoundTrip()))
        {
            return false;
        }

        for (SliceSpec slice: params.getSlices()) {
            if (slice.getOrigins().size() > 1 ||
                    slice.getDestinations().size() > 1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a two-slice round trip can get the dates matrix, because the else-if needs more than
     * one slice and the first branch rejects everything else. It also needs some slice with
     * flexible days, such as daysAfter = 1. A one-way search with flexible days still returns
     * false.
     */
    private boolean shouldDisplayDatesMatrix(Parameters params) {
        boolean result = false;
        List<SliceSpec> slices = params.getSlices();

        if (slices.size() > 2 ||
            (slices.size() == 2 && !params.isRoundTrip()))
        {
            result = false;
        } else if (slices.size() > 1) {
            for (SliceSpec slice: slices) {
                if (slice.getDaysBefore() > 0 || slice.getDaysAfter() > 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private void initTabs(Parameters params, Result result) {

        ActionBar actionBar = getSupportActionBar();
        // Any existing tab means the tabs were already built, so calling this again adds nothing
        // twice.
        if (actionBar.getTabCount() > 0) {
            return;
        }

        TabNavigationHelper tabHelper = new TabNavigationHelper(this, R.id.matrix_container);
        tabHelper.addTabFragment(TAG_AIRLINES, R.string.matrix_airlines,
                                 CarrierStopsMatrixFragment.class);

        if (shouldDisplayAirportsTab(params)) {
            tabHelper.addTabFragment(TAG_AIRPORTS, R.string.matrix_airports,
                                     AirportMatrixFragment.class);
        }

        if (shouldDisplayDatesMatrix(params)) {
            tabHelper.addTabFragment(TAG_DATES, R.string.matrix_dates,
                                     DatesMatrixFragment.class);
        }

        // The airlines tab is always added, so the count is at least 1. With one tab there is no
        // tab bar, and that fragment is put straight into the container instead.
        if (tabHelper.getTabCount() > 1) {
            try {
                tabHelper.activate();
            } catch (IllegalStateException e) {
                // Log the failure and move on.
                Log.w(TAG, "could not activate tabs", e);
            }

        } else {
            // getOnlyElement relies on the count being exactly 1 here. Each map entry's key is
            // used as the fragment tag and its value is the class name passed to
            // Fragment.instantiate.
            Map.Entry<String,String> onlyEntry =
                Iterables.getOnlyElement(tabHelper.getFragments().entrySet());
            Fragment singleFrag = Fragment.instantiate(this, onlyEntry.getValue());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.matrix_container, singleFrag, onlyEntry.getKey());
            try {
                // If the commit still throws IllegalStateException, it is only logged and the
                // activity stays on the waiting overlay.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // Log the failure and move on.
                Log.w(TAG, "could not commit fragment transaction", e);
            }
        }

        // The overlay stays up until handleLfsResult hides it, so once the schedule has solutions
        // its text moves on to the pricing stage.
        if (result.getSolutionCount() > 0) {
            waitingText.setText("Pricing solutions...");
        }
    }

    /**
     * A two-slice search that is not a round trip, or one with no slices, matches no branch and
     * keeps whatever title the action bar already had. The subtitle is always set.
     */
    private void setTitle(Parameters params) {
        ActionBar actionBar = getSupportActionBar();
        List<SliceSpec> slices = params.getSlices();

        if (slices.size() == 1) {
            actionBar.setTitle("One Way");
        } else if (slices.size() == 2 && params.isRoundTrip()) {
            actionBar.setTitle("Round Trip");
        } else if (slices.size() > 2) {
            actionBar.setTitle("Multi-City");
        }

        actionBar.setSubtitle(summarizer.airportsList(params));
    }

    private void updateShowAllButton(
            Parameters params, View showAllButton, TextView allSolutionsLabel, TextView allSolutionsDesc)
    {
        switch (params.getCabin()) {
            case FIRST:
                allSolutionsLabel.setText("First class");
                break;

            case BUSINESS:
                allSolutionsLabel.setText("Business class");
                break;

            default:
                allSolutionsLabel.setText("View all flights");
                break;
        }

        // The total minimum price is divided by the seat count, so the price shown is per
        // passenger. For example, a total of 300 for 2 seats shows "from 150" in bold.
        CurrencyFormat fmt = CurrencyFormat.newBuilder().noDecimals().build();
        int seats = params.getPassengers().getNumSeats();
        // This is only reached from handleLfsResult, so lowestFareResult is non-null here.
        Result result = lowestFareResult.getResult();
        String desc = "from <b>" + fmt.format(
                result.getResultSummary().getMinPrice().dividedBy(seats).roundedUp()
        ) + "</b>";
        allSolutionsDesc.setText(Html.fromHtml(desc));
        showAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null filter means no "solutionFilter" extra is added, so the slice list opens
                // unfiltered.
                onFilterSelected(null);
            }
        });
    }

    /* ******************************************************
     *  Guice Methods
     ****************************************************** */

    @Inject
    public void setPlaces(Places places) {
        // onCreate passes this field to ParameterSummarizer, so it needs to be set by then.
        this.places = places;
    }

    @Inject
    public void setJsonMapper(ObjectMapper mapper) {
        // Used only to turn the search parameters into JSON for the retry action.
        this.jsonMapper = mapper;
    }

    /* ******************************************************
     *  Bus Methods
     ****************************************************** */

    @Subscribe
    public void onScheduleSearch(SearchTypes.ScheduleSearch scheduleSearch) {
        this.scheduleSearch = scheduleSearch;
        updateDisplay();
    }

    @Subscribe
    public void onScheduleResult(SearchTypes.ScheduleResult scheduleResult) {
        this.scheduleResult = scheduleResult;
        updateDisplay();
    }

    @Subscribe
    public void onLowestFareResult(SearchTypes.LowestFareResult lfsResult) {
        this.lowestFareResult = lfsResult;
        updateDisplay();
    }

    @Subscribe
    public void onSolutionListResult(SearchTypes.SolutionListResult solutionListResult) {
        this.solutionListResult = solutionListResult;
        updateDisplay();
        // The solution list is the last stage, so the progress bar is hidden once it arrives.
        setProgressBarVisibility(false);
    }

    @Subscribe
    public void onSearchError(SearchErrorEvent error) {
        // A stored error blocks every other stage in updateDisplay until the retry action or
        // onStart clears it.
        this.searchError = error;
        updateDisplay();
    }

    /* ******************************************************
     *  Event Handling Methods
     ****************************************************** */

    private void updateDisplay() {
        // An error wins over all other state. The dialog is shown once, and later events only
        // return early until the error is cleared.
        if (searchError != null) {
            if (!processedSearchError) {
                handleSearchError();
            }
            return;
        }

        // The stages are nested so each handler can rely on its predecessors being set. For
        // example, a lowest-fare result that arrives before the schedule result is only stored,
        // and it is handled by the updateDisplay call that the schedule result triggers.
        if (scheduleSearch != null) {
            if (!processedSchedSearch) {
                handleScheduleSearch();
            }

            if (scheduleResult != null) {
                if (!processedSchedResult) {
                    handleScheduleResult();
                }

                if (lowestFareResult != null) {
                    if (!processedLfsResult) {
                        handleLfsResult();
                    }

                    // Unlike the other stages, nothing nests below this one, so its flag and the
                    // null check share one test.
                    if (solutionListResult != null && !processedSolutionListResult) {
                        handleSolutionListResult();
                    }
                }
            }
        }
    }

    /**
     * Returns null when serialization fails, and handleSearchError then offers no retry.
     */
    private String serializeToJson(Object o) {
        String result = null;
        try {
            result = jsonMapper.writeValueAsString(o);
        } catch (IOException ioe) {
            // Serialization failure yields null.
        }
        return result;
    }

    private void handleSearchError() {
        Log.e(TAG, searchError.toString());
        waitingOverlay.setVisibility(View.GONE);
        if (solutionListWaitDialog != null && solutionListWaitDialog.isShowing()) {
            // cancel(), unlike dismiss(), fires the dialog's cancel listener, which drops any
            // pending move to the slice list.
            solutionListWaitDialog.cancel();
        }

        // Asks the service to clear its error state, so the next search does not start from the
        // old failure.
        startService(new Intent(this, BoomboxService.class).setAction("clearError"));
        showAllButton.setVisibility(View.INVISIBLE);

        final ErrorDialogBuilder builder = new ErrorDialogBuilder(this, searchError);
        builder.setIgnorable(false);
        // The report carries the lowest-fare result when there is one, otherwise the schedule
        // result. Either may still be null at this point.
        builder.withReportOption(scheduleSearch, lowestFareResult != null ? lowestFareResult : scheduleResult);
        if (scheduleSearch != null) {
            final String jsonParams = serializeToJson(scheduleSearch.getParameters());
            if (jsonParams != null) {
                // The JSON is captured now, so the retry resends the same parameters even if
                // scheduleSearch changes later.
                builder.withRetryAction(new Runnable() {

                    @Override
                    public void run() {
                        // Clearing both error fields lets the next incoming event run
                        // updateDisplay normally. The other processed flags stay set, so stages
                        // already handled are not redone.
                        searchError = null;
                        processedSearchError = false;

                        Intent intent = new Intent(MatrixResultActivity.this, BoomboxService.class);
                        intent.setAction("standardSearch");
                        intent.putExtra("json_text", jsonParams);
                        MatrixResultActivity.this.startService(intent);
                    }
                });
            }
        }

        builder.build().show();

        // Set after showing, so repeated updateDisplay calls while the error is stored never open
        // a second dialog.
        processedSearchError = true;
    }

    private void handleScheduleSearch() {
        setTitle(scheduleSearch.getParameters());
        processedSchedSearch = true;
    }

    private void handleScheduleResult() {
        Result result = scheduleResult.getResult();
        // updateDisplay only calls this when scheduleSearch is non-null.
        Parameters params = scheduleSearch.getParameters();
        initTabs(params, result);
        processedSchedResult = true;
    }

    private void handleLfsResult() {
        Result result = lowestFareResult.getResult();
        // With zero solutions, the button stays hidden and the overlay stays visible, yet the
        // stage is still marked processed and is not retried.
        if (result.getNumSolutions() > 0) {
            updateShowAllButton(scheduleSearch.getParameters(), showAllButton, allSolutionsLabel, allSolutionsDesc);
            TextUtils.updatePriceLegendText(
                    scheduleSearch.getParameters(), pricingLegend,
                    lowestFareResult.getResult().getResultSummary());
            showAllButton.setVisibility(View.VISIBLE);
            waitingOverlay.setVisibility(View.GONE);
        }
        processedLfsResult = true;
    }

    private void handleSolutionListResult() {
        waitingOverlay.setVisibility(View.GONE);
        if (solutionListWaitDialog != null && solutionListWaitDialog.isShowing()) {
            // dismiss() does not fire the cancel listener, so proceedToSliceList survives and is
            // launched just below.
            solutionListWaitDialog.dismiss();
        }
        // This intent is only set when the user chose a filter before the solution list arrived.
        // It is launched once and then cleared, so a later call cannot open the slice list again.
        if (this.proceedToSliceList != null) {
            startActivity(this.proceedToSliceList);
            this.proceedToSliceList = null;
        }
        processedSolutionListResult = true;
    }

    /* ******************************************************
     *  Android Framework Methods
     ****************************************************** */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_matrix_summary);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Built from the injected Places, so it needs places set before this point.
        summarizer = new ParameterSummarizer(places);

        this.showAllButton = findViewById(R.id.show_all_button);
        // Kept hidden until a lowest-fare result with solutions makes it visible.
        showAllButton.setVisibility(View.INVISIBLE);
        this.allSolutionsLabel = (TextView) findViewById(R.id.all_solutions_label);
        this.allSolutionsDesc = (TextView) findViewById(R.id.all_solutions_desc);
        this.pricingLegend = (TextView) findViewById(R.id.price_info_text);

        this.waitingOverlay = findViewById(R.id.waiting_overlay);
        this.waitingOverlay.setVisibility(View.VISIBLE);

        this.waitingText = (TextView) findViewById(R.id.waiting_text);
        this.waitingText.setText("Finding flights...");

        pricingLegend.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Dropping any error from before lets the new start run the stages again.
        this.searchError = null;
        this.processedSearchError = false;
        if (this.solutionListResult == null) {
            // Skipped once a solution list is held, for example when coming back from the slice
            // list, so the finished search is not rerun.
            startService(new Intent("standardSearch", null, this, BoomboxService.class));
        }
    }

    @Subscribe
    public void onFilterSelected(SolutionFilters.SolutionFilter filter) {
        Intent intent = new Intent(this, SliceListActivity.class);
        if (filter != null) {
            intent.putExtra("solutionFilter", filter.toSpec());
        }

        // Without the solution list, the slice list intent is deferred and a spinner is shown.
        // handleSolutionListResult later launches the deferred intent and dismisses the spinner.
        if (this.solutionListResult == null) {
            this.proceedToSliceList = intent;

            solutionListWaitDialog = new ProgressDialog(this);
            solutionListWaitDialog.setTitle("Receiving flight details...");
            solutionListWaitDialog.setIndeterminate(true);
            solutionListWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            solutionListWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling by the user or by handleSearchError drops the deferred intent, so
                    // the slice list will not open when the solution list arrives.
                    MatrixResultActivity.this.proceedToSliceList = null;
                }
            });
            solutionListWaitDialog.show();

        } else {
            startActivity(intent);
        }
    }
}

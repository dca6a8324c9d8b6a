/*
 * Shows the flight-by-flight itinerary and leaves all drawing to FlightDetailsPresenter, inside a
 * vertical LinearLayout wrapped in a scroll view. It renders once three bus events are all
 * present, in any order: the schedule search, the solution list result and the chosen solution. A
 * saved itinerary event carrying parameters and a repriced result can render it instead.
 * viewIsRendered, reset in onCreateView, keeps each view hierarchy from being filled twice.
 */
package com.evvitra.android.airshop.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class FlightsDetailFragment extends BaseFragment {
    private static final String TAG = Logging.createTag("FlightDetailFragment");
    private static final boolean DEBUG = false;

    // Injected dependencies
    //
    @Inject
    public void setFlightDetailsPresenter(
      FlightDetailsPresenter presenter) {
        this.presenter = presenter;
    }

    // View
    //
    private SearchTypes.SolutionListResult solutionListResult;
    private ResultPb.Solution solutionForDetails;
    private SearchTypes.ScheduleSearch scheduleSearch;
    /**
     * Taken from the schedule search when rendering; it supplies the cabin the presenter uses.
     */
    private Parameters parameters;
    private LinearLayout content;

    // Presenter
    //
    private FlightDetailsPresenter presenter;

    /**
     * Cleared in onCreateView and set after either rendering path, so content receives exactly one
     * set of views.
     */
    private boolean viewIsRendered;

    //------------------------------------------------------
    // Activity methods
    //------------------------------------------------------

    @Subscribe
    public void onScheduleSearch(SearchTypes.ScheduleSearch scheduleSearch) {
        this.scheduleSearch = scheduleSearch;
        updateState();
    }

    @Subscribe
    public void onSolutionListResult(SearchTypes.SolutionListResult solutionListResult) {
        this.solutionListResult = solutionListResult;
        updateState();
    }

    @Subscribe
    public void onSolutionForDetails(ResultPb.Solution solutionForDetails) {
        this.solutionForDetails = solutionForDetails;
        updateState();
    }

    // Guard against doubling up the UI elements if the details have already been rendered.
    //
    @Subscribe
    public void onSavedItineraryLoaded(SavedItineraryLoadedEvent event) {
        if (!viewIsRendered) {
            Parameters parameters = event.parameters;
            Result result = event.repriceResult;
            ResultPb.Solution solution = result.getFirstSolution();
            // Parameters come from the event itself here, so a saved itinerary renders without any
            // schedule search.
            presenter.createFlightDetails(parameters, result, solution, content);
            viewIsRendered = true;
        }
    }

    /**
     * All three payloads must be non-null, and whichever arrives last triggers the single build.
     */
    void updateState() {
        if (null != scheduleSearch && null != solutionListResult && null != solutionForDetails) {
            if (!viewIsRendered) {
                parameters = scheduleSearch.getParameters();
                Result result = solutionListResult.getResult();
                presenter.createFlightDetails(parameters, result, solutionForDetails, content);
                viewIsRendered = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
        // Build out the scroll view
        //
        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
        // The presenter appends headers, slice bodies, dividers and a legend to this layout, and
        // its vertical orientation stacks them top to bottom.
        content = new LinearLayout(container.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

        // Render only needs to be done once on the first entry to screen.
        //
        viewIsRendered = false;

        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen as "Flights Detail" through the tracker inherited from BaseFragment.
        tracker.sendView("Flights Detail");
    }
}

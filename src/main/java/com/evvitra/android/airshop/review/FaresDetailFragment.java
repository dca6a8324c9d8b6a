/*
 * Shows the fare breakdown for an itinerary by handing its data to FareDetailsPresenter, which
 * adds views into a content group inside a scroll view. Rendering waits until three bus events
 * have all arrived, in any order: the solution list result, the chosen solution and its details
 * result. A saved itinerary's repriced result can trigger rendering instead. viewIsRendered limits
 * this to one build per created view, and onCreateView must run first because the presenter writes
 * into content.
 */
package com.evvitra.android.airshop.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class FaresDetailFragment extends BaseFragment {

    // Injected dependencies
    //
    @Inject
    Places places;

    @Inject
    AirlineIconCache airlineIcons;

    /**
     * Setter injection; presenter stays null until this runs, and any rendering path below calls
     * it.
     */
    @Inject
    public void setFareDetailsPresenter(FareDetailsPresenter presenter) {
        this.presenter = presenter;
    }

    // View
    //
    private SearchTypes.SolutionListResult solutionListResult;
    private ResultPb.Solution solutionForDetails;
    private SearchTypes.SolutionDetailsResult solutionDetailsResult;
    private ViewGroup content;

    // Presenter
    //
    private FareDetailsPresenter presenter;

    /**
     * Reset in onCreateView, so each new view hierarchy is filled again on the next qualifying
     * event.
     */
    private boolean viewIsRendered = false;

    //------------------------------------------------------
    // Activity methods
    //------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
        content = (ViewGroup) inflater.inflate(R.layout.pricing_details, null);
        scrollView.addView(content);

        // Render only needs to be done once on the first entry to screen.
        //
        viewIsRendered = false;

        return scrollView;
    }

    /**
     * Each handler stores its payload and defers to updateState, so the arrival order of the three
     * events does not matter.
     */
    @Subscribe
    public void onSolutionForDetails(ResultPb.Solution solutionForDetails) {
        this.solutionForDetails = solutionForDetails;
        updateState();
    }

    @Subscribe
    public void onSolutionDetailsResult(SearchTypes.SolutionDetailsResult solutionDetailsResult) {
        this.solutionDetailsResult = solutionDetailsResult;
        updateState();
    }

    @Subscribe
    public void onSolutionListResult(SearchTypes.SolutionListResult solutionListResult) {
        this.solutionListResult = solutionListResult;
        updateState();
    }

    private void updateState() {
        // All three payloads are required. The error check comes before the rendered check, so
        // while the details result holds an error, each of these events shows the message again
        // and nothing is rendered.
        if (null != solutionListResult && null != solutionForDetails && null != solutionDetailsResult) {
            Result details = solutionDetailsResult.getResult();
            Result result = solutionListResult.getResult();
            if (details.hasError()) {
                Toast.makeText(getActivity(), details.getError().getMessage(), Toast.LENGTH_SHORT)
                  .show();
            } else if (!viewIsRendered) {
                presenter.createPricingDetailsView(getActivity(), result, solutionForDetails,
                  details.getSolutionDetails(), content, true);
                viewIsRendered = true;
            }
        }
    }

    // Guard against doubling up the UI elements if the fare details have already been rendered.
    //
    @Subscribe
    public void onSavedItineraryLoaded(SavedItineraryLoadedEvent event) {
        if (!viewIsRendered) {
            Result result = event.repriceResult;
            ResultPb.Solution solution = result.getFirstSolution();
            // The saved itinerary needs no separate details event, because the repriced result
            // supplies both the solution (its first) and its solution details.
            presenter.createPricingDetailsView(getActivity(), result, solution,
              result.getSolutionDetails(), content, true);
            viewIsRendered = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen as "Fares Detail" through the tracker inherited from BaseFragment.
        tracker.sendView("Fares Detail");
    }
}

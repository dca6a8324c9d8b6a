/*
 * Shows the booking details for one fare solution, in one of two modes chosen in onCreate from the
 * launching intent. A view intent carrying a content URI starts a loader for a saved itinerary,
 * and the loaded result is stored and posted to the bus. Any other intent starts the search
 * service with a fare details request. In that second mode the activity collects the schedule
 * search, solution list and solution details events from the bus. Once all three are present, it
 * looks up the solution named by the intent's solution ID, inlines it and posts it. Both stored
 * results are also exposed through producer methods, so subscribers that register later still
 * receive the latest values.
 */
package com.evvitra.android.airshop.review;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragmentActivity;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Displays booking info to the user.
 */
public class BookingInfoActivity extends BaseFragmentActivity {
  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("BookingInfoActivity");

  // Start incoming bus data
  private String solutionId;
  /**
   * Latest bus values. updateState acts only when all three are non-null, so they may arrive in
   * any order.
   */
  private SearchTypes.ScheduleSearch scheduleSearch;
  private SearchTypes.SolutionListResult solutionListResult;
  private SearchTypes.SolutionDetailsResult solutionDetailsResult;
  /**
   * Inlined solution matching solutionId, null until updateState finds it; getSolutionForDetails
   * returns it.
   */
  private ResultPb.Solution solution;
  // End incoming bus data

  // Saved itinerary data (when in review mode)
  private SavedItineraryLoadedEvent savedItineraryLoaded;
  /**
   * Set only in review mode and stays null otherwise.
   */
  private SavedItineraryLoaderCallbacks loaderCallbacks;

  /** JSON mapper passed to the saved itinerary loader. */
  private ObjectMapper jsonMapper;

  /**
   * The review branch of onCreate hands this mapper to the loader callbacks, so injection has to
   * happen before onCreate reaches that branch.
   */
  @Inject
  public void setJsonMapper(ObjectMapper jsonMapper) {
    this.jsonMapper = jsonMapper;
  }

  // MENU ---------------------------------------------------------------------------------------
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.booking_activity, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    if (item.getItemId() == android.R.id.home) {
      // Action bar home button finishes this activity, returning to the caller activity.
      finish();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  // ACTIVITY LIFECYCLE -------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    
    // Without this extra, solutionId stays null and is still passed to findSolution in
    // updateState.
    if (intent.hasExtra("solution_id")) {
      // Get the solution ID
      solutionId = intent.getStringExtra("solution_id");
    }

    String action = intent.getAction();
    Uri contentUri = intent.getData();
    // Review mode needs both the view action and a data URI. A view intent without a URI falls
    // through to a fresh fare details query.
    if (action != null && action.equals(Intent.ACTION_VIEW) && contentUri != null) {
      // review mode, load the saved flight result
      Bundle loaderArgs = new Bundle();
      loaderArgs.putParcelable("uri", contentUri);
      loaderCallbacks = new SavedItineraryLoaderCallbacks(this, jsonMapper) {
        @Override
        protected void onLoadSuccess(SavedItineraryLoadedEvent loadedEvent) {
          BookingInfoActivity.this.setSavedItineraryLoaded(loadedEvent);
        }

        @Override
        protected void onLoadFailure(Throwable e, String message) {
          Toast.makeText(BookingInfoActivity.this, "An error occurred while loading the itinerary.",
              Toast.LENGTH_LONG).show();
          BookingInfoActivity.this.finish();
        }
      };
      // Loader ID 0 is the only loader started here, and the URI reaches it in the args bundle
      // under the key "uri".
      getSupportLoaderManager().initLoader(0, loaderArgs, loaderCallbacks).startLoading();
    } else {
      // not in review mode - just send a fare details query
      Intent service = new Intent(this, BoomboxService.class);
      service.setAction("fareDetails");
      startService(service);
    }

    setContentView(R.layout.booking_info);
  }

  // Outgoing bus events ------------------------------------------------------------------------

  @Produce
  public SavedItineraryLoadedEvent getSavedItineraryLoaded() {
    return savedItineraryLoaded;
  }

  /**
   * Stores the event before posting it, so the producer hands the same value to subscribers that
   * register afterwards.
   */
  public void setSavedItineraryLoaded(SavedItineraryLoadedEvent savedItineraryLoaded) {
    this.savedItineraryLoaded = savedItineraryLoaded;
    postOnUiThread(savedItineraryLoaded);
  }

  // Incoming bus events ------------------------------------------------------------------------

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
  public void onSolutionDetailsResult(SearchTypes.SolutionDetailsResult solutionDetailsResult) {
    this.solutionDetailsResult = solutionDetailsResult;
    updateState();
  }

  @Produce
  public ResultPb.Solution getSolutionForDetails() {
    return solution;
  }

  // Actions ------------------------------------------------------------------------------------

  void updateState() {
    // Runs on every incoming event but does nothing until all three are present. After that, each
    // further event repeats the lookup and posts again.
    if (scheduleSearch != null && solutionListResult != null && solutionDetailsResult != null) {
      Result listResult = solutionListResult.getResult();
      ResultPb.Solution solution = listResult.findSolution(solutionId);
      if (solution != null) {
        // The inlined copy, not the raw list entry, is stored and posted. If no solution matches
        // solutionId, nothing is posted and the previous value remains.
        solution = listResult.inlineSolution(solution);
        this.solution = solution;
        postOnUiThread(solution);
      }
    }
  }
}

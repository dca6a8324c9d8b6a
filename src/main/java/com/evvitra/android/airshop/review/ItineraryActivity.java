/*
 * Shows the details of one flight itinerary, either reloaded from a saved-itinerary content URI
 * when started with ACTION_VIEW, or requested from BoomboxService for a "solution_id" extra; with
 * neither, the activity finishes at once. In the service path, results arrive as Otto @Subscribe
 * events that are stored in fields, and updateState derives the solution, fare details and
 * availability flags once enough of them are present. The saved path feeds the same fields through
 * the loader and setSavedItineraryLoaded. The two @Produce methods hand the current solution and
 * the loaded itinerary to listeners such as the detail fragments. Saving inserts a provider row
 * once and afterwards toggles its "deleted" column; a row left marked deleted is removed in
 * onPause when the activity finishes.
 */
package com.evvitra.android.airshop.review;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.activity.AnalyticsConstants;
import com.evvitra.android.airshop.activity.BaseFragmentActivity;
import com.evvitra.android.airshop.history.SavedItinerariesActivity;
import com.evvitra.android.airshop.history.SearchContentProvider;
import com.evvitra.android.airshop.history.SolutionSummarizer;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes;
import com.evvitra.android.airshop.util.DateTimeFormats;
import com.evvitra.android.airshop.util.ErrorDialogBuilder;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ItineraryActivity extends BaseFragmentActivity {
	private static final boolean DEBUG = false;
	private static final String TAG_FLIGHTS = "flights";
	private static final String TAG_FARES = "fares";
	private static final String TAG_DISTANCE = "distance";
	private static final String TAG = Logging.createTag("ItineraryActivity");

	public static final String EXTRA_SOLUTION_INDEX = "solutionIndex";

	private static final DateTimeFormatter SQLITE_TIMESTAMP = DateTimeFormat
			.forPattern("YYYY-MM-dd HH:mm:ss");
	/**
	 * The index is the SegmentControl position: 0 is flights, 1 is fares, 2 is distance. Each tag
	 * is also a key in the fragments map.
	 */
	private static final String[] FRAGMENT_TAGS = { "flights", "fares",
			"distance" };
	/**
	 * Maps each tab tag to the fragment class name passed to Fragment.instantiate when that tab is
	 * first shown.
	 */
	private static final Map<String, String> fragments = ImmutableMap.of(
			"flights", FlightsDetailFragment.class.getName(), "fares",
			FaresDetailFragment.class.getName(), "distance",
			DistanceDetailFragment.class.getName());

	/**
	 * Set from the "solution_id" extra. It is used to find the solution in the list result, and it
	 * is sent with fareDetails requests and booking intents.
	 */
	private String solutionId;
	private String action;

	private SolutionSummarizer solutionSummarizer;

	/**
	 * The saved provider row, taken from the intent data in view mode or returned by insert in
	 * toggleSavedState. A non-null URI with contentUriMarkedAsDeleted set means the row still
	 * exists but the user has unsaved it.
	 */
	private Uri contentUri;
	private boolean contentUriMarkedAsDeleted;

	/**
	 * These flags drive the save icon, whether share text is built, and whether booking asks for
	 * confirmation first.
	 */
	private boolean fareDetailsLoading;
	private boolean fareDetailsAvailable;
	private boolean isAvailableForBooking;

	private SavedItineraryLoaderCallbacks loaderCallbacks;
	private SavedItineraryLoadedEvent savedItineraryLoaded;

	private SearchErrorEvent searchError;
	private SearchTypes.SolutionListResult solutionListResult;
	private ResultPb.Solution solution;
	private ResultPb.SolutionDetails solutionDetails;
	private Result solutionResult;

	private SearchTypes.SolutionDetailsRequest solutionDetailsRequest;
	private SearchTypes.ScheduleSearch scheduleSearch;
	private SearchTypes.SolutionDetailsResult solutionDetailsResult;
	/**
	 * Keeps updateState from showing the same error dialog on every later event. The retry action
	 * clears it.
	 */
	private boolean processedSearchError;

	private Parameters parameters;
	private ObjectMapper jsonMapper;
	private Places places;
	private PassengerTypes passengerTypes;
	private Tracker tracker;

	private Button callToBookButton;

	@Inject
	public void setJsonMapper(ObjectMapper jsonMapper) {
		this.jsonMapper = jsonMapper;
	}

	@Inject
	public void setPlaces(Places places) {
		this.places = places;
	}

	@Inject
	public void setPassengerTypes(PassengerTypes passengerTypes) {
		this.passengerTypes = passengerTypes;
	}

    @Inject
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("contentUriMarkedAsDeleted",
				contentUriMarkedAsDeleted);
		outState.putParcelable("contentUri", contentUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.itinerary);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		this.contentUri = intent.getData();
		this.action = intent.getAction();
		this.fareDetailsLoading = true;
		this.fareDetailsAvailable = false;
		this.solutionSummarizer = new SolutionSummarizer(places);

		// Restore state variables from instance state
		if (savedInstanceState != null) {
			// The saved state overrides the intent data, so a row inserted during this session is
			// still known after a rotation.
			this.contentUri = savedInstanceState.getParcelable("contentUri");
			this.contentUriMarkedAsDeleted = savedInstanceState
					.getBoolean("contentUriMarkedAsDeleted");
		}

		if (intent.hasExtra("solution_id")) {
			solutionId = intent.getStringExtra("solution_id");
		}

		callToBookButton = (Button) findViewById(R.id.call_carrier);
		// Stays disabled until setSavedItineraryLoaded or a fare details result in updateState
		// enables it.
		callToBookButton.setEnabled(false);

		// Only the positive button continues to booking; cancel just dismisses the dialog.
		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					startBookingActivity();
				}
			}
		};

		callToBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When availability is false or not yet known, the user must confirm before
				// booking.
				if (!isAvailableForBooking) {
					new AlertDialog.Builder(ItineraryActivity.this)
							.setTitle("Itinerary is not available")
							.setMessage(
									"There may be no seats available on this flight, continue?")
							.setPositiveButton(
									ItineraryActivity.this
											.getString(android.R.string.ok),
									dialogListener)
							.setNegativeButton(android.R.string.cancel,
									dialogListener).show();
				} else {
					startBookingActivity();
				}
			}
		});

		// View mode reloads a saved itinerary through a loader instead of querying the service.
		if (action != null && action.equals(Intent.ACTION_VIEW)
				&& contentUri != null) {
			Bundle loaderArgs = new Bundle();
			loaderArgs.putParcelable("uri", contentUri);

			this.loaderCallbacks = new SavedItineraryLoaderCallbacks(this,
					jsonMapper) {
				@Override
				protected void onLoadSuccess(
						SavedItineraryLoadedEvent loadedEvent) {
					setSavedItineraryLoaded(loadedEvent);
				}

				@Override
				protected void onLoadFailure(Throwable t, String message) {
					Toast.makeText(ItineraryActivity.this,
							"An error occurred while loading the itinerary.",
							Toast.LENGTH_LONG).show();
					ItineraryActivity.this.finish();
				}
			};
			// Clears data that the loader will replace, so nothing from an earlier search is shown
			// with the saved row.
			this.searchError = null;
			this.parameters = null;
			this.solutionResult = null;
			this.solutionDetails = null;

			Intent service = new Intent(this, BoomboxService.class)
					.setAction("reset");
			startService(service);

			// Loader id 0. On success, setSavedItineraryLoaded fills the same fields that
			// updateState fills in the service path; on failure, a toast is shown and the activity
			// closes.
			getSupportLoaderManager().initLoader(0, loaderArgs, loaderCallbacks)
					.startLoading();
		} else if (solutionId != null) {
			// Asks the service for fare details. The answers come back as the @Subscribe events
			// handled below.
			Intent service = new Intent(this, BoomboxService.class);
			service.setAction("fareDetails");
			service.putExtra("solution_id", solutionId);
			startService(service);
		} else {
			// Without a URI or a solution id there is nothing to show; the return skips setting up
			// the tab selector.
			finish();
			return;
		}

		SegmentControl viewSelector = (SegmentControl) findViewById(R.id.itinerary_view_picker);
		viewSelector.setSelectionChangeListener(new SegmentControl.SelectionChangeListener() {
			// Starts at 0, matching the first selection made below.
			int previousPosition;

			@Override
			public void choiceChanged(View view, int position, boolean chosen) {
				// Deselection callbacks are ignored; only the newly chosen position does any work.
				if (!chosen)
					return;

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				String hideTag = FRAGMENT_TAGS[previousPosition];
				Fragment hideFragment = fm.findFragmentByTag(hideTag);
				if (hideFragment != null) {
					ft.hide(hideFragment);
				}
				String showTag = FRAGMENT_TAGS[position];
				Fragment showFragment = fm.findFragmentByTag(showTag);
				// Each fragment is created the first time its tab is chosen and is hidden or shown
				// afterwards, so its state is kept. For example, going flights→fares→flights adds
				// fares once, then hides fares and shows the existing flights fragment.
				if (showFragment == null) {
					showFragment = Fragment.instantiate(ItineraryActivity.this,
							fragments.get(showTag));
					ft.add(R.id.contents, showFragment, showTag);
				} else {
					ft.show(showFragment);
				}
				// Allows the transaction to commit even if the tab changes after the activity
				// state has been saved.
				ft.commitAllowingStateLoss();
				previousPosition = position;
			}

		});
		viewSelector.setSelection(0);
		invalidateOptionsMenu();
	}

	/**
	 * A saved itinerary is passed on as its URI with ACTION_VIEW; otherwise the booking screen
	 * gets the solution id.
	 */
	protected void startBookingActivity() {
		Intent intent = new Intent(this, BookingInfoActivity.class);
		if (getIntent().getData() != null) {
			intent.setData(getIntent().getData());
			intent.setAction(Intent.ACTION_VIEW);
		} else {
			intent.putExtra("solution_id", this.solutionId);
		}
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Do we need to clean up after this activity?
		if (isFinishing() && contentUri != null && contentUriMarkedAsDeleted) {
			new Thread("ContentCleanup") {
				@Override
				public void run() {
					getContentResolver().delete(contentUri, null, null);
				}
			}.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.itinerary_activity, menu);
		super.onCreateOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.menu_item_share);
		if (item != null) {
			// The share intent is built as soon as the menu exists; onPrepareOptionsMenu rebuilds
			// it when the fare state changes.
			updateShareAction((ShareActionProvider) item.getActionProvider());
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem saveItem = menu.findItem(R.id.menu_item_save);
		if (saveItem != null) {
			// While fare details load, a progress view replaces the icon and the item is disabled.
			if (fareDetailsLoading) {
				View actionView = LayoutInflater.from(this).inflate(
						R.layout.actionbar_progress, null);
				saveItem.setActionView(actionView);
				saveItem.setEnabled(false);
			} else {
				saveItem.setEnabled(true);
				saveItem.setActionView(null);
				saveItem.setChecked(isItinerarySaved());
				// Icon priority: a saved row shows a filled star; otherwise missing fare details
				// show an alert; otherwise an empty star.
				if (isItinerarySaved()) {
					saveItem.setIcon(R.drawable.ic_action_star_filled);
				} else if (!fareDetailsAvailable) {
					saveItem.setIcon(R.drawable.ic_action_alert);
				} else {
					saveItem.setIcon(R.drawable.ic_action_star_empty);
				}
			}
		}

		MenuItem shareItem = menu.findItem(R.id.menu_item_share);
		if (shareItem != null) {
			updateShareAction((ShareActionProvider) shareItem
					.getActionProvider());
		}

		return true;
	}

	/**
	 * Builds the share body and subject only once fare details are available; before that, the
	 * provider's intent is left as it is. The subject is the short city list plus the first
	 * slice's departure day; with more than one slice, the last slice's departure day follows
	 * after " - ", giving something like "cities, first day - last day".
	 */
	public void updateShareAction(ShareActionProvider shareActionProvider) {
		if (shareActionProvider != null && fareDetailsAvailable) {
			ItineraryTextFormat fmt = new ItineraryTextFormat(places,
					passengerTypes);

			StringBuilder text = new StringBuilder(4000);
			fmt.appendFlightDetails(text, parameters, solutionResult, solution);
			fmt.appendPassengers(text, parameters);
			fmt.appendPricingSummary(text, solution, solutionDetails);
			fmt.appendPricingDetails(text, solutionResult, solution,
					solutionDetails);

			StringBuilder subject = new StringBuilder();
			subject.append(solutionSummarizer.shortCityNameList(solutionResult,
					solution));
			List<ResultPb.Slice> slices = Lists.newArrayList(ResultProtoUtils
					.slices(solutionResult, solution));
			DateTime depart = ResultProtoUtils.protoToDateTime(slices.get(
					0).getDeparture());
			subject.append(", ").append(
					DateTimeFormats.MONTH_AND_DAY.print(depart));

			if (slices.size() > 1) {
				DateTime arrive = ResultProtoUtils.protoToDateTime(Iterables
						.getLast(slices).getDeparture());
				subject.append(" - ");
				subject.append(DateTimeFormats.MONTH_AND_DAY.print(arrive));
			}

			final Intent shareIntent = ShareCompat.IntentBuilder.from(this)
					.setType("text/plain").setText(text.toString())
					.setSubject(subject.toString()).getIntent();

			shareActionProvider.setShareIntent(shareIntent);

			shareActionProvider
					.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

						@Override
						public boolean onShareTargetSelected(
								ShareActionProvider provider,
								Intent targetSelectedIntent) {
							ComponentName componentName =
									targetSelectedIntent.getComponent();

							// Logs the chosen share target's component as an analytics event
							// before the share goes ahead.
							tracker.sendEvent("Share",
									"Share Itinerary",
									componentName.flattenToShortString(),
									AnalyticsConstants.EVENT_DEFAULT_VALUE);

							return false;
						}

					});
		}
	}

	private boolean isItinerarySaved() {
		// Saved means a row exists and has not been marked deleted.
		return this.contentUri != null && !contentUriMarkedAsDeleted;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();

		if (id == R.id.menu_item_save) {
			// Saving or unsaving is allowed when a row is saved, when details are available or
			// while they still load. Otherwise the user only gets an explanation.
			if (isItinerarySaved() || fareDetailsAvailable
					|| fareDetailsLoading) {
				toggleSavedState();
			} else {
				new AlertDialog.Builder(this)
						.setTitle("Fare details unavailable")
						.setMessage(
								"Detailed fare information could not be retrieved for this itinerary. "
										+ "Please try again later.").create()
						.show();
			}
		} else if (item.getItemId() == android.R.id.home) {
			// Up from a saved itinerary goes to the saved list, rebuilding a search→saved-list
			// back stack when this activity runs outside the app's task. Up from a search goes to
			// the result list.
			if (action != null && action.equals(Intent.ACTION_VIEW)) {
				// This is called when the Home (Up) button is pressed
				// in the Action Bar.
				Intent parentActivityIntent = new Intent(this,
						SavedItinerariesActivity.class);
				if (NavUtils.shouldUpRecreateTask(this,
						parentActivityIntent)) {
					// This activity is not part of the application's task, so
					// create a new task with a synthesized back stack.
					TaskStackBuilder.create(this)
							.addNextIntent(
									new Intent(this, SearchActivity.class))
							.addNextIntent(
									new Intent(this,
											SavedItinerariesActivity.class))
							.startActivities();
				} else {
					// This activity is part of the application's task, so
					// simply
					// navigate up to the hierarchical parent activity.
					NavUtils.navigateUpTo(this, parentActivityIntent);
				}
			} else {
				NavUtils.navigateUpTo(this, new Intent(this,
						MatrixResultActivity.class));
			}
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Gives late subscribers the last loaded itinerary; it returns null until the loader succeeds.
	 */
	@Produce
	public SavedItineraryLoadedEvent getSavedItineraryLoaded() {
		return savedItineraryLoaded;
	}

	/**
	 * Called by the loader callbacks on success. It publishes the loaded event, takes booking
	 * availability from it, marks the fare details as ready, and takes the solution and details
	 * from the first solution of the stored reprice result before refreshing the menu.
	 */
	public void setSavedItineraryLoaded(
			SavedItineraryLoadedEvent savedItineraryLoaded) {
		this.savedItineraryLoaded = savedItineraryLoaded;

		callToBookButton.setEnabled(savedItineraryLoaded.available);

		postOnUiThread(savedItineraryLoaded);

		this.isAvailableForBooking = savedItineraryLoaded.available;
		this.callToBookButton.setEnabled(true);
		this.fareDetailsAvailable = true;
		fareDetailsLoading = false;

		this.parameters = savedItineraryLoaded.parameters;
		this.solutionResult = savedItineraryLoaded.repriceResult;
		solution = solutionResult.getFirstSolution();
		solutionDetails = solutionResult.getSolutionDetails();

		invalidateOptionsMenu();
	}

	/**
	 * Any Jackson IOException becomes an unchecked RuntimeException, so callers never see a
	 * checked failure.
	 */
	public String serializeToJson(Parameters parameters) {
		try {
			return jsonMapper.writeValueAsString(parameters);
		} catch (IOException e) {
			throw new RuntimeException("Unrecoverable problem", e);
		}
	}

	/**
	 * Needs solutionListResult, solutionDetailsResult, scheduleSearch and solution to be set,
	 * because each of them is used directly. It merges the list result and the fare details into a
	 * reprice result for the current solution, and stores the same price as both price and
	 * previous_price, so a new row starts with no price change.
	 */
	private ContentValues prepareForInsert(SearchTypes.SolutionListResult s,
			SearchTypes.SolutionDetailsResult fareDetails) {
		Result riResult = s.getResult();
		Result fareDetailsResult = fareDetails.getResult();
		Result repriceResult = ResultProtoUtils.mergeIntoToReprice(riResult,
				fareDetailsResult, solution);
		ResultPb.Solution sol = repriceResult.getFirstSolution();

		DateTime now = new DateTime();
		ContentValues cv = new ContentValues();
		cv.put("last_price_change", SQLITE_TIMESTAMP.print(now));
		cv.put("last_updated", SQLITE_TIMESTAMP.print(now));
		Money price = ResultProtoUtils.protoToMoney(sol.getDisplayTotal());
		cv.put("price", price.toString());
		cv.put("previous_price", price.toString());
		cv.put("input_json", serializeToJson(scheduleSearch.getParameters()));
		cv.put("available", 1);
		cv.put("deleted", 0);
		cv.put("created", SQLITE_TIMESTAMP.print(now));
		// The departure column comes from the first leg of the merged reprice result.
		DateTime departure = ResultProtoUtils.protoToDateTime(
				ResultProtoUtils.getFirstLeg(repriceResult, sol).getDeparture());
		cv.put("departure", SQLITE_TIMESTAMP.print(departure));
		cv.put("result_proto", repriceResult.getProto().toByteArray());
		return cv;
	}

	/**
	 * The first save inserts a row; later taps flip the row's "deleted" column. For example:
	 * insert (saved), tap (deleted=1, flag true), tap (deleted=0, flag false).
	 */
	private void toggleSavedState() {
		boolean adding;
		boolean success = false;

		if (contentUri == null) {
			adding = true;

			ContentValues cv = prepareForInsert(solutionListResult,
					solutionDetailsResult);
			Uri baseUri = SearchContentProvider.getItineraryUri();

			this.contentUri = getContentResolver().insert(baseUri, cv);

			success = contentUri != null;
		} else {
			// Restoring a soft-deleted row counts as adding, so the matching toast is shown.
			adding = contentUriMarkedAsDeleted;

			ContentValues cv = new ContentValues();
			cv.put("deleted", contentUriMarkedAsDeleted ? 0 : 1);

			int rowsUpdated = getContentResolver().update(contentUri, cv, null,
					null);
			success = rowsUpdated > 0;
			contentUriMarkedAsDeleted = !contentUriMarkedAsDeleted;
		}

		// The menu is refreshed only on success, so the star keeps showing the previous state
		// after a failure.
		if (success) {
			invalidateOptionsMenu();
		}

		if (adding) {
			if (success) {
				Toast.makeText(this, R.string.added_to_saved_list,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						"A problem occured while saving this itinerary.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (success) {
				Toast.makeText(this, R.string.removed_from_saved_list,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						"A problem occured while deleting this itinerary.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Subscribe
	public void onScheduleSearch(SearchTypes.ScheduleSearch schedSearch) {
		scheduleSearch = schedSearch;
		updateState();
	}

	@Subscribe
	public void onSolutionListResult(SearchTypes.SolutionListResult result) {
		solutionListResult = result;

		// When the list result contains the requested id, the solution is inlined so it holds
		// everything it needs, then published and stored for getSolutionForDetails.
		if (solutionId != null) {
			Result riResult = result.getResult();
			ResultPb.Solution solution = riResult
					.findSolution(solutionId);
			if (solution != null) {
				// Makes the solution entirely self-contained.
				solution = riResult.inlineSolution(solution);
				// Pass the solution to anyone who is interested in the result.
				postOnUiThread(solution);
				// Locally save the solution.
				this.solution = solution;
			}
		}

		updateState();
	}

	@Subscribe
	public void onSolutionDetailsRequest(SearchTypes.SolutionDetailsRequest request) {
		solutionDetailsRequest = request;
		updateState();
	}

	@Subscribe
	public void onSolutionDetailsResult(SearchTypes.SolutionDetailsResult result) {
		solutionDetailsResult = result;
		updateState();
	}

	@Subscribe
	public void onSearchError(SearchErrorEvent event) {
		this.searchError = event;
		updateState();
	}

	@Produce
	public ResultPb.Solution getSolutionForDetails() {
		return solution;
	}

	/**
	 * Any unhandled error is dealt with first. Nothing further happens until a schedule search
	 * exists. Then the solution is looked up by id if it is still missing. Once both a solution
	 * and a details result exist, loading ends, and availability is true only if the details
	 * result has no error and at least one solution. For example, an error gives false, no error
	 * with 0 solutions gives false, and 1 solution gives true.
	 */
	void updateState() {
		if (searchError != null && !processedSearchError) {
			this.fareDetailsLoading = false;
			invalidateOptionsMenu();
			processSearchError();
		}

		if (scheduleSearch != null) {
			this.parameters = scheduleSearch.getParameters();

			if (solution != null || solutionListResult != null) {
				if (solution == null && solutionListResult != null
						&& solutionId != null) {
					solution = solutionListResult.getResult()
							.findSolution(solutionId);
				}

				if (solutionListResult != null) {
					this.solutionResult = solutionListResult.getResult();
				}

				if (solution != null && solutionDetailsResult != null) {
					this.fareDetailsLoading = false;
					this.fareDetailsAvailable = solutionDetailsResult
							.getResult().hasError() ? false : solutionDetailsResult
							.getResult().getNumSolutions() > 0;
					callToBookButton.setEnabled(true);
					solutionDetails = solutionDetailsResult.getResult()
							.getSolutionDetails();
					this.isAvailableForBooking = fareDetailsAvailable;
					invalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Logs the error, sends "clearError" to the service, and shows an ignorable dialog with a
	 * report option and per-code messages; network and HTTP problems share one message. A retry is
	 * offered only when a details request exists: it clears the stored error and asks the service
	 * for fare details again.
	 */
	private void processSearchError() {
		Log.e(TAG, searchError.toString());

		startService(new Intent(this, BoomboxService.class).setAction("clearError"));

		ErrorDialogBuilder builder = new ErrorDialogBuilder(this, searchError);
		builder.setIgnorable(true);
		builder.withReportOption(solutionDetailsRequest, solutionDetailsResult);

		builder.addMessageText(SearchErrorEvent.Code.NO_SOLUTIONS_FOUND,
				R.string.error_solution_details_unavailable);
		builder.addMessageText(SearchErrorEvent.Code.SESSION_EXPIRED,
				R.string.error_solution_details_unavailable_expired_session);

		builder.addMessageText(SearchErrorEvent.Code.NETWORK_PROBLEM,
				R.string.error_solution_details_unavailable_network_problem);
		builder.addMessageText(
				SearchErrorEvent.Code.HTTP_PROBLEM,
				R.string.error_solution_details_unavailable_network_problem);
		builder.addMessageText(
				SearchErrorEvent.Code.CONNECTION_REQUIRED,
				R.string.error_solution_details_unavailable_no_connection);

		if (solutionDetailsRequest != null) {
			String json = serializeToJson(solutionDetailsRequest
					.getParameters());
			if (json != null) {
				builder.withRetryAction(new Runnable() {
					@Override
					public void run() {
						searchError = null;
						processedSearchError = false;

						Intent service = new Intent(ItineraryActivity.this,
								BoomboxService.class);
						service.setAction("fareDetails");
						service.putExtra("solution_id", solutionId);
						startService(service);
					}
				});
			}
		}

		builder.build().show();

		// Set after the dialog is shown, so later calls to updateState skip this error until a
		// retry clears it.
		processedSearchError = true;
	}
}

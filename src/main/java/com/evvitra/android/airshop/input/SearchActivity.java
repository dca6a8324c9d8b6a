package com.evvitra.android.airshop.input;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragmentActivity;
import com.evvitra.android.airshop.prefs.Preferences;
import com.evvitra.android.airshop.results.CalendarResultActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.LocationService;
import com.evvitra.android.airshop.service.SearchTypes;
import com.evvitra.android.airshop.util.ListNavigationHelper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.LocalDate;

/**
 * Screen where the user builds a search. Parameters live in the saved instance state and in
 * PARAMETERS_FILE, which other writers may also change; the file's last-modified time is how those
 * outside writes are detected.
 */
public class SearchActivity extends BaseFragmentActivity implements SearchContext {
	private static final boolean DEBUG = false;
	private static final String TAG = Logging.createTag("SearchActivity");

	private static final String SELECTED_NAVIGATION_ITEM = "SearchActivity.SELECTED_NAVIGATION_ITEM";
	public static final String EXTRA_RESET_STATE = "SearchActivity.RESET_STATE";
	/** Set by SearchHistoryActivity: run the search read from PARAMETERS_FILE once the form is up. */
	public static final String EXTRA_RUN_SEARCH = "SearchActivity.RUN_SEARCH";

	private static final String EXTRA_PARAMETERS = "parameters";
	private static final String EXTRA_SEARCH_MODE = "searchMode";

	public static final String PARAMETERS_FILE = "parameters.json";

	private static final String TAG_COMMON_OPTIONS = "common_options";
	private static final String TAG_MORE_OPTIONS = "more_options";
	private static final String TAG_MULTICITY = "multi_city";
	private static final String TAG_ONEWAY = "one_way";
	private static final String TAG_ROUND_TRIP = "round_trip";

	enum TabContent {
		ROUNDTRIP, ONEWAY, MULTICITY
	}

	private Parameters parameters;

	private SearchMode searchMode;

	/**
	 * A serialization failure is rethrown unchecked and is not reported to the user.
	 */
	public String getParametersAsJson() {
		try {
			return mapper.writeValueAsString(parameters);
		} catch (IOException e) {
			throw new RuntimeException("Unrecoverable problem", e);
		}
	}

	private Preferences preferences;

	@Inject
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}

	@Inject
	public void setObjectMapper(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * The scroll view holding the search terms and other controls
	 */
	private ScrollView searchContainer;
	private ToggleButton moreOptions;
	private Button search;
	private SearchTypes.ScheduleResult scheduleResult;
	private SearchTypes.CalendarResult calendarResult;
	private ObjectMapper mapper;

	// remember whether we're activating by intent, by restoring instance state, or loading from file
	//
	private boolean parametersRestored;

	// to know if we have up to date results
	// true only if search was used to fetch this result.
	private boolean recentSearch;

	// the last modified time of the file we saved the search options
	private long parametersLastModified;

	private class SearchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			ArrayList<String> validationMessages = Lists.newArrayList();
			if (!validate(validationMessages)) {
				showErrorDialog(getString(R.string.validation_search_incomplete), validationMessages);
			} else if (!connectivityCheck()) {
				validationMessages.add(getString(R.string.validation_no_network_connection));
				showErrorDialog(getString(R.string.validation_no_connection), validationMessages);
			} else {
				doSearch();
			}
		}

		/**
		 * @return true if network connectivity is active
		 */
		private boolean connectivityCheck() {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo active = connMgr.getActiveNetworkInfo();
			// No active network gives null, which counts as disconnected.
			return active != null && active.isConnected();
		}
	}

	private class MoreOptionsCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setMoreOptionsVisibility(isChecked);

			// when turning on more options scroll so it's pretty visible
			if (isChecked) {
				final Fragment moreOptionsFragment = getSupportFragmentManager().findFragmentByTag(TAG_MORE_OPTIONS);
				if (moreOptionsFragment != null) {
					// Posted so the scroll runs after the fragment has been laid out.
					searchContainer.post(new Runnable() {
						@Override
						public void run() {
							// FIXME: the fragment may not have a view yet
							searchContainer.smoothScrollBy(0, moreOptionsFragment.getView().getHeight());
						}
					});
				}
			}
		}
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	@Override
	public SearchMode getSearchMode() {
		return searchMode;
	}

	@Override
	public void setSearchMode(SearchMode searchMode) {
		// Results are dropped only when the mode actually changes.
		if (this.searchMode != searchMode) {
			invalidateResults();
		}
		this.searchMode = searchMode;

		// The more-options fragment is refreshed only while it is shown.
		if (moreOptions.isChecked()) {
			Fragment moreOptions = getSupportFragmentManager().findFragmentByTag(TAG_MORE_OPTIONS);
			if (moreOptions instanceof MoreOptionsFragment) {
				((MoreOptionsFragment) moreOptions).refreshViews(this);
			}
		}
	}

	@Override
	public boolean isMoreOptionsEnabled() {
		return moreOptions.isChecked();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extra is removed so the same intent won't reset the state again. The file and
		// results are cleared along with the parameters.
		if (intent.hasExtra(EXTRA_RESET_STATE)) {
			intent.removeExtra(EXTRA_RESET_STATE);
			setIntent(intent);
			deleteFile(PARAMETERS_FILE);
			parametersLastModified = new File(getFilesDir(), PARAMETERS_FILE).lastModified();
			initializeDefaultParameters();
			invalidateResults();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		parametersRestored = false;
		if (savedInstanceState != null) {
			// The super state is nested under "SUPER" by onSaveInstanceState, so it must be
			// unwrapped here and not taken from the outer bundle.
			super.onCreate(savedInstanceState.getBundle("SUPER"));
			String searchParametersJson = savedInstanceState.getString(EXTRA_PARAMETERS);
			if (savedInstanceState.containsKey(EXTRA_SEARCH_MODE)) {
				searchMode = SearchMode.valueOf(savedInstanceState.getString(EXTRA_SEARCH_MODE));
			}
			if (searchParametersJson != null) {
				try {
					// On failure, parameters stay null until the file or the defaults fill them
					// below.
					parameters = mapper.reader(Parameters.class).readValue(searchParametersJson);
					clearDatesInPast(parameters);
					if (searchMode == null) {
						searchMode = SearchMode.fromParameters(parameters);
					}
					parametersRestored = true;
				} catch (Exception e) {
					Log.w(TAG, "Failed to de-serialize current parameters! Skipped.", e);
				}
			}
		} else {
			super.onCreate(savedInstanceState);
		}
		setContentView(R.layout.search);

		getSupportActionBar().setHomeButtonEnabled(false);

		searchContainer = (ScrollView) findViewById(R.id.search_container);
		moreOptions = (ToggleButton) findViewById(R.id.more_options_button);
		search = (Button) findViewById(R.id.search_button);

		// Parameters from the file replace any from the saved bundle. When the file can't be read,
		// defaults replace both.
		parametersRestored = tryRestoringPreviousOptionsFromFile();

		if (!parametersRestored) {
			initializeDefaultParameters();
		}
		// Writing right away makes the file's timestamp a baseline for onResume and onStop.
		writeParameters(this, mapper, parameters);

		// track the timestamp of the file so we can know if it is updated without us
		//
		parametersLastModified = new File(getFilesDir(), PARAMETERS_FILE).lastModified();

		getSupportActionBar().setHomeButtonEnabled(false);
		search.setOnClickListener(new SearchClickListener());

		// set the state of the 'more options' toggle
		moreOptions.setChecked(parameters.hasAdvancedOptions());
		// The listener is attached after setChecked so the initial state does not run
		// setMoreOptionsVisibility or ask to discard options.
		moreOptions.setOnCheckedChangeListener(new MoreOptionsCheckListener());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(false); // home is home
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false); // nowhere to go up

		ListNavigationHelper navigationHelper = new ListNavigationHelper(this, R.id.type_specific_options);
		navigationHelper.addFragment(TAG_ROUND_TRIP, ImmutableMap.of("label", getString(R.string.mode_roundtrip)),
				RoundTripFragment.class)
				.addFragment(TAG_ONEWAY, ImmutableMap.of("label", getString(R.string.mode_oneway)), OneWayFragment.class)
				.addFragment(TAG_MULTICITY, ImmutableMap.of("label", getString(R.string.mode_multicity)),
						MultiCityFragment.class)
				.setLayout(R.layout.spinner_dropdown_item_light_dark, new String[] { "label" },
						new int[] { R.id.mode_label }).activate();

		FragmentManager fm = getSupportFragmentManager();
		Fragment optionsFragment = fm.findFragmentByTag(TAG_MORE_OPTIONS);
		Fragment commonFragment = fm.findFragmentByTag(TAG_COMMON_OPTIONS);

		FragmentTransaction ft = fm.beginTransaction();
		// 'add' the common options container if it's not present
		if (commonFragment == null) {
			commonFragment = Fragment.instantiate(this, CommonOptionsFragment.class.getName());
			ft.add(R.id.common_options, commonFragment, TAG_COMMON_OPTIONS);
		}

		if (isMoreOptionsEnabled() && optionsFragment == null) {
			optionsFragment = Fragment.instantiate(this, MoreOptionsFragment.class.getName());
			ft.add(R.id.more_options, optionsFragment, TAG_MORE_OPTIONS);
		}
		// we are using the support FragmentManager so a plain commit could potentially become
		// illegal, so use the 'Allowing StateLoss' variant
		ft.commitAllowingStateLoss();

		// A tab index is a TabContent ordinal, so TabContent's order must match the order the
		// fragments are added above.
		int selectedItem = -1;
		if (savedInstanceState != null) {
			// A restored tab selection takes precedence over the one derived from searchMode.
			selectedItem = savedInstanceState.getInt(SELECTED_NAVIGATION_ITEM);
		} else {
			switch (searchMode) {
				case ROUND_TRIP:
					// fallthrough
				case ROUND_TRIP_CALENDAR:
					selectedItem = TabContent.ROUNDTRIP.ordinal();
					break;
				case ONE_WAY:
					// fallthrough
				case ONE_WAY_CALENDAR:
					selectedItem = TabContent.ONEWAY.ordinal();
					break;
				case MULTI_CITY:
					selectedItem = TabContent.MULTICITY.ordinal();
					break;
			}
		}
		actionBar.setSelectedNavigationItem(selectedItem);
	}

	/**
	 * The default is a round trip with two empty slices.
	 */
	private void initializeDefaultParameters() {
		searchMode = SearchMode.ROUND_TRIP;
		parameters = new Parameters();
		parameters.addSlice(new SliceSpec());
		parameters.addSlice(new SliceSpec());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (preferences.isUseLocationEnabled()) {
			startService(new Intent(this, LocationService.class));
		}
		startService(new Intent(this, BoomboxService.class));

		// Cached results are dropped on every start; only results received afterwards can relabel
		// the button.
		scheduleResult = null;
		calendarResult = null;
	}

	@Subscribe
	public void onCalendarResult(SearchTypes.CalendarResult calendarResult) {
		this.calendarResult = calendarResult;
		// The button is relabelled only when parameters were restored and the last search was
		// started here.
		if (parametersRestored && recentSearch) {
			search.setText("Results");
		}
	}

	@Subscribe
	public void onScheduleResult(SearchTypes.ScheduleResult scheduleResult) {
		this.scheduleResult = scheduleResult;
		if (parametersRestored && recentSearch) {
			search.setText("Results");
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// After the fragments' first resume, whose settings would otherwise reset the search. The
		// extra is removed so the same intent won't run the search again.
		if (getIntent().hasExtra(EXTRA_RUN_SEARCH)) {
			getIntent().removeExtra(EXTRA_RUN_SEARCH);
			doSearch();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (parameters.hasAdvancedOptions()) {
			setMoreOptionsVisibility(true);
		}
		// A newer file means something else rewrote it since our last read or write, so it is
		// reloaded.
		if (new File(getFilesDir(), PARAMETERS_FILE).lastModified() > parametersLastModified) {
			parametersRestored = tryRestoringPreviousOptionsFromFile();
		}
		if (parametersRestored && recentSearch && (scheduleResult != null || calendarResult != null)) {
			search.setText("Results");
		}
	}

	/**
	 * remove any dates in the past for all slices so we don't end up defaulting to a date in the past
	 */
	private static void clearDatesInPast(Parameters parameters) {
		// Null-safe. Only dates strictly before today are cleared; today's date is kept.
		if (parameters != null && parameters.getSlices() != null) {
			for (SliceSpec sliceSpec : parameters.getSlices()) {
				if (sliceSpec.getDate() != null && sliceSpec.getDate().isBefore(LocalDate.now())) {
					sliceSpec.setDate(null);
				}
			}
		}
	}

	/**
	 * Really try to restore the parameters to some form we can work with...
	 * CAN'T THROW EXCEPTIONS, can only return false
	 *
	 * @return true for success, false for utter failure
	 */
	protected boolean tryRestoringPreviousOptionsFromFile() {
		// Any failure deletes the file so a bad file is not read again, then returns false.
		// Success also resets the timestamp baseline.
		FileInputStream input = null;
		try {
			input = openFileInput(PARAMETERS_FILE);
			parameters = mapper.reader(Parameters.class).readValue(input);
			clearDatesInPast(parameters);
			searchMode = SearchMode.fromParameters(parameters);
			parametersLastModified = new File(getFilesDir(), PARAMETERS_FILE).lastModified();
			return true;
		} catch (Exception e) {
			deleteFile(PARAMETERS_FILE);
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.w(TAG, "while closing parameters file", e);
				}
			}
		}
	}

	/**
	 * Collect validation messages from the fragment of the current search mode.
	 *
	 * @return true if there were no messages
	 */
	private boolean validate(List<String> output) {
		// Messages are appended to output, so pass an empty list. Returns true only if the
		// fragment added none.
		FragmentManager fm = getSupportFragmentManager();
		switch (searchMode) {
			case ROUND_TRIP:
				// fall through
			case ROUND_TRIP_CALENDAR:
				RoundTripFragment rt = (RoundTripFragment) fm.findFragmentByTag(TAG_ROUND_TRIP);
				rt.validate(output);
				break;

			case ONE_WAY:
				// fall through
			case ONE_WAY_CALENDAR:
				OneWayFragment ow = (OneWayFragment) fm.findFragmentByTag(TAG_ONEWAY);
				ow.validate(output);
				break;

			case MULTI_CITY:
				MultiCityFragment mc = (MultiCityFragment) fm.findFragmentByTag(TAG_MULTICITY);
				mc.validate(output);
				break;
		}
		return output.size() == 0;
	}

	/**
	 * Call super, save current searchMode, and serialize the current search parameters.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Bundle superState = new Bundle();
		super.onSaveInstanceState(superState);
		// Must match onCreate, which passes the "SUPER" bundle, not outState, to super.onCreate.
		outState.putBundle("SUPER", superState); // bundle inception!

		try {
			String json = mapper.writeValueAsString(parameters);
			outState.putString(EXTRA_PARAMETERS, json);

			// The mode saved is derived from the parameters rather than taken from the searchMode
			// field.
			outState.putString(EXTRA_SEARCH_MODE, SearchMode.fromParameters(parameters).name());
		} catch (Exception e) {
			Log.w(TAG, "Failed to serialize search options", e);
		}
		// Saved even when serializing the parameters failed.
		outState.putInt(SELECTED_NAVIGATION_ITEM, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// only write if nobody else has updated the file since we last touched it
		if (new File(getFilesDir(), PARAMETERS_FILE).lastModified() == parametersLastModified) {
			writeParameters(this, mapper, parameters);
			parametersLastModified = new File(getFilesDir(), PARAMETERS_FILE).lastModified();
		}
	}

	/**
	 * Serialize the given parameters to json, and write them out
	 * to the current parameters file.
	 */
	public static void writeParameters(Context context, ObjectMapper mapper, Parameters parameters) {
		FileOutputStream out = null;
		try {
			String json = mapper.writeValueAsString(parameters);
			try {
				out = context.openFileOutput(PARAMETERS_FILE, Context.MODE_PRIVATE);
				Writer w = new PrintWriter(out);
				// PrintWriter buffers, so the flush is needed before closing the underlying stream
				// or the JSON may never reach the file.
				w.write(json);
				w.flush();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to serialize current parameters! Skipped.", e);
		}
	}

	@Override
	public void invalidateResults() {
		search.setText("Search");
		scheduleResult = null;
		calendarResult = null;
		if (recentSearch) {
			Intent resetIntent = new Intent(this, BoomboxService.class);
			resetIntent.setAction("reset");
			startService(resetIntent);
		}
		recentSearch = false;
	}

	/*
	 * This is the magic ingredient to do a search. Most of the magic
	 * is how we choose which action we send along to the BoomboxService.
	 */
	private void doSearch() {
		Intent serviceIntent = new Intent(this, BoomboxService.class);
		serviceIntent.putExtra("save_search", true);
		Intent intent;
		if (searchMode == SearchMode.ONE_WAY_CALENDAR || searchMode == SearchMode.ROUND_TRIP_CALENDAR) {
			if (calendarResult == null || !recentSearch) {
				serviceIntent.putExtra("json_text", getParametersAsJson());
			}
			serviceIntent.setAction("calendarSearch");
			intent = new Intent(this, CalendarResultActivity.class);
		} else {
			if (scheduleResult == null || !recentSearch) {
				serviceIntent.putExtra("json_text", getParametersAsJson());
			}
			serviceIntent.setAction("standardSearch");
			intent = new Intent(this, MatrixResultActivity.class);
		}
		// Marks that the results will come from this search, so later result events relabel the
		// button.
		recentSearch = true;
		startService(serviceIntent);
		startActivity(intent);
	}

	/**
	 * Show the messages as a bulleted list in an alert dialog.
	 */
	private void showErrorDialog(String title, ArrayList<String> messages) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (String message : messages) {
			int patternStart = sb.length();
			sb.append(" \u2022 " + message + "\n");
			int patternEnd = sb.length();
			// Sized at 14 dip, covering the bullet line and its newline.
			sb.setSpan(new AbsoluteSizeSpan(14, true), patternStart, patternEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		AlertDialog alert = new AlertDialog.Builder(this).setTitle(title).setMessage(sb).setCancelable(false)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// nothing to do here really
					}
				}).create();
		alert.show();
	}

	/**
	 * Clear out all of the extra search options like selected airlines and stops
	 * when the user specifies to no longer use 'more options'.
	 */
	private void confirmRemoveMoreOptions(final FragmentTransaction ft) {

		new AlertDialog.Builder(this).setMessage("Discard extra options?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						parameters.clearAdvancedOptions();
						SearchActivity.this.invalidateResults();
						ft.commitAllowingStateLoss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						moreOptions.setChecked(true);
					}
				}).create().show();
	}

	/**
	 * Adds, reattaches or detaches the more-options fragment to match isChecked. Hiding it while
	 * advanced options are set first asks for confirmation.
	 */
	private void setMoreOptionsVisibility(boolean isChecked) {

		FragmentManager fm = getSupportFragmentManager();
		Fragment optionsFragment = fm.findFragmentByTag(TAG_MORE_OPTIONS);

		FragmentTransaction ft = fm.beginTransaction();
		if (isChecked && optionsFragment == null) {
			optionsFragment = Fragment.instantiate(this, MoreOptionsFragment.class.getName());
			ft.add(R.id.more_options, optionsFragment, TAG_MORE_OPTIONS); // perhaps enter animation
		} else if (isChecked && optionsFragment.isDetached()) {
			ft.attach(optionsFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		} else if (!isChecked && optionsFragment != null) {
			ft.detach(optionsFragment); // assume exit animation, see above
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		}

		// The transaction is empty when the fragment is already in the requested state.
		if (!ft.isEmpty()) {
			// perform the transaction if we made one
			if (isChecked) {
				ft.commitAllowingStateLoss();
				// Runs the add now so the fragment can be found at once, as the scroll in
				// MoreOptionsCheckListener expects.
				fm.executePendingTransactions(); // force this thing NOW so we can use it
			} else {
				if (parameters.hasAdvancedOptions()) {
					confirmRemoveMoreOptions(ft);
				} else {
					ft.commitAllowingStateLoss();
				}
			}
		}

		// keep the multi-city slice views in sync with the options shown
		//
		Fragment multiCity = getSupportFragmentManager().findFragmentByTag(TAG_MULTICITY);
		if (multiCity instanceof MultiCityFragment && multiCity.isResumed()) {
			((MultiCityFragment) multiCity).syncSliceViews();
		}
	}

}

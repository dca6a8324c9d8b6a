/*
 * Lets the user pick up to three airports from a selected city or airport and the airports near
 * it, then returns the picks to the caller. onStart reads the extras, resets the check state and
 * builds the list. The inner adapter draws a header, the selected location, a second header and
 * the first five (later all) nearby airports. Every check change lands in the shared mChecked
 * array, indexed by sorted nearby position plus one. Show more re-keys those checks by airport
 * code before widening the list, and Done turns mChecked back into codes, optionally stores them
 * and finishes with RESULT_OK.
 */
package com.evvitra.android.airshop.input;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.TextUtils;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.data.SelectedAirportDbAdapter;
import com.evvitra.android.airshop.prefs.AirShopPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class NearbyAirports extends BaseActivity implements
    AdapterView.OnItemClickListener {
  private static final String TAG = Logging.createTag("NearbyAirports");
  private static final boolean DEBUG = false;

  /**
   * The list key carries earlier picks in and the final picks out; the other two keys name the
   * location and say whether it is an airport code rather than a city.
   */
  public static final String EXTRA_AIRPORT_LIST = "airportList";
  public static final String EXTRA_SELECTED_LOCATION = "selectedLocation";
  public static final String EXTRA_SELECTED_LOCATION_IS_AIRPORT = "selectedLocationIsAirport";

  public ListView mAirports;
  public Button mDone;
  public Button mShowMore;

  BaseAdapter mAdapter;
  /**
   * If not null, set the layout to flash the corresponding nearby airport at
   * the specified index.
   */
  public List<Integer> positionsToAnimate;

  // Airports that the user has previously selected and sent in this intent
  private static ArrayList<String> previousAirports;
  private String selectedLocation;
  private boolean selectedLocationIsAirport;

  private SelectedAirportDbAdapter.Endpoint endpointSelection;
  /**
   * Number of nearby rows shown before Show more; clearState resets mNumNearbyAirportsToShow to
   * this on every onStart.
   */
  private static final int INITIAL_NUM_NEARBY_AIRPORTS = 5;
  private Places places;
  /**
   * Caps the nearby rows the adapter shows; it grows to the full nearby count after Show more, or
   * when earlier picks lie outside the first five.
   */
  public int mNumNearbyAirportsToShow;
  public LayoutInflater mFactory;
  /**
   * Slot 0 is the selected location and is only ever set when that is an airport; slot i+1 is the
   * nearby airport at sorted position i, so 27 nearby airports fit. numSelected counts every slot,
   * slot 0 included.
   */
  public boolean[] mChecked = new boolean[28];
  private int displayWidth;
  /**
   * Slide-in and fade animation applied to newly shown airports.
   */
  AnimationSet anims;

  /**
   * Every list lookup goes through places, so it must be set before onStart runs updateLayout.
   */
  @Inject
  public void setPlaces(Places places) {
    this.places = places;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nearby_airports);
  }

  @Override
  public void onStart() {
    super.onStart();
    final Intent intent = getIntent();
    final Bundle extras = intent.getExtras();
    // Reread on every start; previousAirports is static and so shared by all instances of this
    // activity.
    selectedLocation = extras.getString(EXTRA_SELECTED_LOCATION);
    selectedLocationIsAirport = extras.getBoolean(EXTRA_SELECTED_LOCATION_IS_AIRPORT);
    previousAirports = extras.getStringArrayList(EXTRA_AIRPORT_LIST);
    // clearState must run before updateLayout, because checkPreviousAirports there overwrites the
    // defaults it sets and reads the reset show count.
    clearState();
    updateLayout();
  }

  private void updateLayout() {
    Intent i = getIntent();
    // valueOf needs the "select_endpoint" extra to match a constant name exactly, otherwise it
    // throws.
    endpointSelection = SelectedAirportDbAdapter.Endpoint.valueOf(i.getStringExtra(
        "select_endpoint"));
    if (previousAirports != null) {
      checkPreviousAirports();
      // Removing the list from the intent means a later onStart reads null and skips restoring the
      // old picks, so clearState's defaults stand.
      i.putExtra(EXTRA_AIRPORT_LIST, (ArrayList<String>)null);
    }

    mFactory = LayoutInflater.from(this);
    mAirports = (ListView) findViewById(R.id.airports);
    mAdapter = new AirportAdapter();
    mAirports.setAdapter(mAdapter);
    mAirports.setVerticalScrollBarEnabled(true);
    mAirports.setDividerHeight(0);
    mAirports.setOnItemClickListener(this);
    mAirports.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false here passes control to the onClick method,
        // but we have no event to handle touches (starts, ends, drags, etc.)
        return false;
      }});

    mShowMore = (Button) findViewById(R.id.show_more);
    mShowMore.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // First make sure renumbering is alright
        renumberCheckboxes();
        // Show more widens the list to every nearby airport, after which nothing is hidden, so the
        // button is disabled.
        mNumNearbyAirportsToShow =
            places.getNumberOfNearbyAirports(selectedLocation,
                selectedLocationIsAirport);
        BaseAdapter adapter = ((BaseAdapter)mAirports.getAdapter());
        adapter.notifyDataSetChanged();
        mShowMore.setEnabled(false);
        // Runs after the count has grown, so visible positions map onto the enlarged sorted list.
        animateChanges();
      }
    });
    // The button is disabled when the count shown, reset on every start, already covers every
    // nearby airport.
    mShowMore.setEnabled(true);
    if (mNumNearbyAirportsToShow >=
        places.getNumberOfNearbyAirports(selectedLocation,
            selectedLocationIsAirport)) {
      mShowMore.setEnabled(false);
    }
    mDone = (Button) findViewById(R.id.done);
    // Done starts enabled only if the defaults or the restored picks left at least one check.
    updateDoneButton();
    mDone.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ArrayList<String> airports = new ArrayList<String>();
        // Starting at -1 maps slot 0 to the selected location and slot i+1 to sorted nearby
        // position i; e.g. mChecked {true, false, true} yields [selectedLocation, nearby airport
        // at position 1].
        int index = -1;
        for (boolean checked : mChecked) {
          if (checked) {
            if (index < 0) {
              airports.add(selectedLocation);
            } else {
              String airport = places.getSortedNearbyAirportTLA(
                  selectedLocation,
                  selectedLocationIsAirport,
                  index,
                  mNumNearbyAirportsToShow);
              airports.add(airport);
            }
          }
          index++;
        }
        // Storing picks depends on the preference; the database is opened and closed within this
        // click.
        if (AirShopPreferences.savePrevSelectionsEnabled(NearbyAirports.this)) {
          SelectedAirportDbAdapter db = new SelectedAirportDbAdapter(NearbyAirports.this);
          db.open();
          db.addSelectedAirports(airports, endpointSelection,
              selectedLocation, selectedLocationIsAirport);
          db.close();
        }
        final Intent returnIntent = new Intent();
        returnIntent.putStringArrayListExtra(EXTRA_AIRPORT_LIST, airports);
        setResult(RESULT_OK, returnIntent);
        finish();
      }
    });

    // Moves along x from displayWidth to 0 over 300 ms while fading in over 600 ms; fillAfter
    // keeps the end state once finished.
    Animation trans = new TranslateAnimation(displayWidth, 0, 0, 0);
    trans.setFillAfter(true);
    trans.setDuration(300);
    Animation alpha = new AlphaAnimation(0.0f, 1.0f);
    alpha.setFillAfter(true);
    alpha.setDuration(600);

    // Creates the default animation set for airports
    anims = new AnimationSet(true);
    anims.addAnimation(trans);
    anims.addAnimation(alpha);
    // The set was built with shareInterpolator true, so this interpolator drives both the move and
    // the fade.
    anims.setInterpolator(new AccelerateDecelerateInterpolator());

    ((BaseAdapter)mAirports.getAdapter()).notifyDataSetChanged();
  }

  private void checkPreviousAirports() {
    for (String previousAirport : previousAirports) {
      Log.v("previousAirport %s", previousAirport);
    }
    // Example: picks [X, Y, Z] with X the selected airport, Y shown and Z at position 7 give 2
    // matches, fewer than 3, so all nearby airports are shown and the checks are applied again.
    int numChecked = 0;
    if (selectedLocationIsAirport) {
      if (previousAirports.contains(selectedLocation)) {
        mChecked[0] = true;
        numChecked++;
      } else {
        mChecked[0] = false;
      }
    }
    numChecked += checkOrUncheckAirports(previousAirports);
    if (numChecked < previousAirports.size()) {
      renumberCheckboxes();
      checkOrUncheckAirports(previousAirports);
    }
  }

  /**
   * Checks airports in list provided, or unchecks them if not. Returns the
   * number of checked airports found in the list.
   */
  private int checkOrUncheckAirports(List<String> airports) {
    int numChecked = 0;
    // Only rows currently shown are touched, capped by both the real nearby count and the show
    // count; slots beyond keep their values.
    int numShownNow = Math.min(
        places.getNumberOfNearbyAirports(
            selectedLocation,
            selectedLocationIsAirport),
        mNumNearbyAirportsToShow);
    for (int i = 0; i < numShownNow; i++) {
      String airport = places.getSortedNearbyAirportTLA(
          selectedLocation,
          selectedLocationIsAirport,
          i,
          mNumNearbyAirportsToShow);
      if (airports.contains(airport)) {
        Log.v("previous selected? %s (yes)", airport);
        mChecked[i + 1] = true;
        numChecked++;
      } else {
        Log.v("previous selected? %s (no)", airport);
        mChecked[i + 1] = false;
      }
    }
    return numChecked;
  }

  /**
   * Positions are looked up with the show count as an argument, so checks are carried over by
   * airport code: the first pass reads codes with the old count, the second writes slots with the
   * full count. Slot 0 is left alone, and the method ends with every nearby airport shown.
   */
  private void renumberCheckboxes() {
    // First figure out what we think is checked
    List<String> checkedAirports = new LinkedList<String>();
    int index = -1;
    for (boolean checked : mChecked) {
      // Just skip the redundant airport -> airport or city -> airport case
      if (index >= 0) {
        if (checked) {
          String airport = places.getSortedNearbyAirportTLA(
              selectedLocation,
              selectedLocationIsAirport,
              index,
              mNumNearbyAirportsToShow);
          checkedAirports.add(airport);
        }
      }
      index++;
    }

    // Now construct a new list based on our old checks.
    int numNearby = places.getNumberOfNearbyAirports(selectedLocation,
        selectedLocationIsAirport);
    // The bound stops at slot 27, so the array is not overrun when more than 27 airports are
    // nearby.
    for (int i = 1; i <= Math.min(numNearby, mChecked.length - 1); i++) {
      String airport = places.getSortedNearbyAirportTLA(
          selectedLocation,
          selectedLocationIsAirport,
          i - 1,
          numNearby);
      if (checkedAirports.contains(airport)) {
        mChecked[i] = true;
      } else {
        mChecked[i] = false;
      }
    }
    mNumNearbyAirportsToShow = places.getNumberOfNearbyAirports(
        selectedLocation,
        selectedLocationIsAirport);
  }

  /**
   * Marks the rows whose airport is not among the first five returned by getNearbyAirportTLA, then
   * refreshes so getView plays the animation on them.
   */
  private void animateChanges() {
    // Figure out which airports would be new with first number to show
    List<String> nearest = new LinkedList<String>();
    for (int i = 0; i < INITIAL_NUM_NEARBY_AIRPORTS; i++) {
      String airport = places.getNearbyAirportTLA(
          selectedLocation,
          selectedLocationIsAirport,
          i
      );
      nearest.add(airport);
    }

    int count = mAirports.getCount();
    // Positions 0 to 2 hold the headers and the selected location, so row pos maps to sorted index
    // pos - 3; e.g. pos 5 gives index 2.
    int positionOffset = 3;
    positionsToAnimate = new LinkedList<Integer>();
    for (int i = 0; i < count; i++) {
      View child = mAirports.getChildAt(i);
      // The loop runs to the adapter count, but getChildAt returns null past the visible children,
      // and those are skipped.
      if (child != null) {
        int pos = mAirports.getPositionForView(child);
        if (pos < positionOffset) {
          continue; // Disregard the selected city/loc and header.
        }
        String newAirport = places.getSortedNearbyAirportTLA(
            selectedLocation,
            selectedLocationIsAirport,
            pos-positionOffset,
            mNumNearbyAirportsToShow);

        // Animate items currently shown but not in the nearest
        if (!nearest.contains(newAirport)) {
          positionsToAnimate.add(pos);
        }
      }
    }
    // The redraw is what starts the animations, through getView.
    mAdapter.notifyDataSetChanged();
  }

  private int numSelected() {
    int numSelected = 0;
    for (boolean checked : mChecked) {
      if (checked) {
        numSelected++;
      }
    }
    return numSelected;
  }

  private void updateDoneButton() {
    mDone.setEnabled(numSelected() > 0);
  }

  private boolean disableUnchecked() {
    // True at three checks, slot 0 included; airportView then greys out every unchecked row.
    return numSelected() >= 3;
  }

  public void clearState() {
    mNumNearbyAirportsToShow = INITIAL_NUM_NEARBY_AIRPORTS;
    // Boolean.FALSE unboxes to false for the primitive array. A city cannot be picked itself, so
    // the nearest airport in slot 1 is the default pick instead.
    Arrays.fill(mChecked, Boolean.FALSE);
    if (selectedLocationIsAirport) {
      mChecked[0] = true;
    } else {
      mChecked[1] = true;
    }
  }

  public void showAirportLimitDialog() {
    // The dialog cannot be cancelled with back; its OK button only dismisses it.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(
        "Up to three airports may be selected. Deselect an existing airport " +
            "if you wish to choose another.")
        .setTitle("Three airport limit")
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface d, final int id) {}
        });
    final AlertDialog alert = builder.create();
    alert.show();
  }

  private class AirportAdapter extends BaseAdapter {

    private static final double ONE_MILE_IN_KM = 1.60934;

    public AirportAdapter() {}

    private int numberOfNearbyAirports() {
      int numberOfNearbyAirports =
          NearbyAirports.this.places.getNumberOfNearbyAirports(
              selectedLocation,
              selectedLocationIsAirport);
      // Example: 9 nearby airports with 5 to show gives 5 rows.
      if (numberOfNearbyAirports > mNumNearbyAirportsToShow) {
        numberOfNearbyAirports = mNumNearbyAirportsToShow;
      }
      return numberOfNearbyAirports;
    }

    public int getCount() {
      // Three fixed rows come before the airports, so 5 airports give 8 rows.
      return numberOfNearbyAirports() + 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int pos) {
      // Headers at 0 and 2 never take clicks; the selected-location row is clickable only for an
      // airport, because a city row has no checkbox.
      return (pos == 1 && selectedLocationIsAirport)
          || (pos != 1 && pos != 0 && pos != 2);
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * nearbyPosition -1 means the selected airport and uses slot 0; any other value uses slot
     * nearbyPosition + 1. pos is the list position, used for click forwarding and animation.
     */
    public View airportView(View convertView, ViewGroup parent, int nearbyPosition, int pos) {
      final LinearLayout ll;
      // Only LinearLayout views are reused, because header rows are plain TextViews.
      if (convertView != null && convertView instanceof LinearLayout) {
        ll = (LinearLayout) convertView;
      } else {
        ll = (LinearLayout) mFactory.inflate(R.layout.airport_to_consider, parent, false);
      }
      final CheckBox cb = (CheckBox) ll.findViewById(R.id.checked);
      final Button dcb = (Button) ll.findViewById(R.id.disabled_checkbox);
      String tla;
      if (nearbyPosition >= 0) {
        tla = places.getSortedNearbyAirportTLA(
            selectedLocation,
            selectedLocationIsAirport,
            nearbyPosition,
            numberOfNearbyAirports());
      } else {
        tla = selectedLocation;
      }

      String airport = places.airport2prettyName(tla);
      String city = places.airport2prettyCity(tla);
      String distanceString = "";

      if (nearbyPosition >= 0) {
        final int distance = places.getUpdatedSortedNearbyDistance(
            selectedLocation,
            selectedLocationIsAirport,
            nearbyPosition,
            numberOfNearbyAirports());
        // The distance is treated as miles and converted whenever the locale is anything but
        // exactly en_US; e.g. 10 becomes (int) 16.09, which is 16 km, truncated rather than
        // rounded.
        final boolean metric = !getResources().getConfiguration().locale
            .equals(Locale.US);
        final int distanceUnit;
        if (metric) {
          distanceUnit = (int) (distance * ONE_MILE_IN_KM);
        } else {
          distanceUnit = distance;
        }
        distanceString = (Integer.toString(distanceUnit)
            + (metric ? " km" : " miles"));
      }

      final TextView airportName = ((TextView)ll.findViewById(R.id.airport_name));
      airportName.setText(airport);

      final TextView airportCity = ((TextView)ll.findViewById(R.id.airport_city));
      airportCity.setText(city);

      final TextView distanceTextView = ((TextView)ll.findViewById(R.id.distance));
      distanceTextView.setText(distanceString);

      // Row taps go through performItemClick, so onItemClick handles them the same way as list
      // clicks.
      final IndexedClickListener clickListener = new IndexedClickListener();
      clickListener.setIndex(pos);
      ll.setOnClickListener(clickListener);

      // Make sure the check boxes are visible and cities are not showing.
      ll.findViewById(R.id.checkboxes).setVisibility(View.VISIBLE);
      airportCity.setVisibility(View.VISIBLE);
      distanceTextView.setVisibility(View.VISIBLE);

      // This runs on every bind because recycled rows keep the enabled or disabled look of their
      // previous position.
      if (disableUnchecked() && !mChecked[nearbyPosition + 1]) {
        // Disable uncheckable airports
        disableAirport(ll);
      } else {
        // Enable checkable airports
        enableAirport(ll);
      }

      final IndexedCheckChangedListener listener = new IndexedCheckChangedListener();
      cb.setFocusable(false);
      dcb.setFocusable(false);
      // The new listener is attached and given its index before setChecked. Otherwise a recycled
      // checkbox would fire its old listener and write into another row's slot. The write that
      // setChecked may trigger stores the value already in mChecked.
      cb.setOnCheckedChangeListener(listener);
      listener.setIndex(nearbyPosition + 1);
      cb.setChecked(mChecked[nearbyPosition + 1]);

      if (positionsToAnimate != null && positionsToAnimate.contains(pos)) {
        ll.startAnimation(anims);
        // indexOf returns an int, so remove drops that entry by index rather than an Integer by
        // value; each marked row animates once.
        positionsToAnimate.remove(positionsToAnimate.indexOf(pos));
      }
      return ll;
    }

    /**
     * Swaps in the disabled button and greys the name; the button's click opens the limit dialog.
     */
    private void disableAirport(final View v) {
      final View cb = v.findViewById(R.id.checked);
      final View dcb = v.findViewById(R.id.disabled_checkbox);
      final TextView airportName = ((TextView)v.findViewById(R.id.airport_name));

      cb.setVisibility(View.INVISIBLE);
      dcb.setVisibility(View.VISIBLE);

      airportName.setTextColor(getResources().getColorStateList(
          R.color.secondary_list_text));
      dcb.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showAirportLimitDialog();
        }
      });
    }

    /**
     * Reverses the swap and colour; the disabled button keeps its click listener but is invisible.
     */
    private void enableAirport(final View v) {
      final View cb = v.findViewById(R.id.checked);
      final View dcb = v.findViewById(R.id.disabled_checkbox);
      final TextView airportName = ((TextView)v.findViewById(R.id.airport_name));

      cb.setVisibility(View.VISIBLE);
      dcb.setVisibility(View.INVISIBLE);
      airportName.setTextColor(getResources().getColor(
          R.color.list_view_primary));
    }

    public View cityView(String tla, ViewGroup parent) {
      // Always inflates a fresh row with no checkbox, city line or distance, and shows the city's
      // short name in the secondary colour.
      LinearLayout ll = (LinearLayout) mFactory.inflate(R.layout.airport_to_consider, parent, false);
      // Hide the checkboxes and show in a different color
      ll.findViewById(R.id.checkboxes).setVisibility(View.GONE);
      String city = places.cityTLA2shortPrettyName(tla);

      TextView airportName = ((TextView)ll.findViewById(R.id.airport_name));
      TextView airportCity = ((TextView)ll.findViewById(R.id.airport_city));
      TextView distanceTextView = ((TextView)ll.findViewById(R.id.distance));

      airportName.setTextColor(getResources().getColor(R.color.list_view_secondary));
      airportName.setText(city);
      airportCity.setVisibility(View.GONE);
      distanceTextView.setVisibility(View.GONE);
      return ll;
    }

    public View listHeader(String text) {
      final TextView title = new TextView(NearbyAirports.this);
      title.setText(text);
      title.setTextSize(16);
      title.setTextColor(getResources().getColor(R.color.label_over_background));
      // Padding is in pixels, while the text size above is in scaled pixels.
      title.setPadding(16, 9, 0, 0);
      return title;
    }

    private class IndexedCheckChangedListener implements
        CompoundButton.OnCheckedChangeListener {
      public int index = -1;

      public void setIndex(int index) {
        this.index = index;
      }

      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {
        // After storing the slot, a third pick disables every visible unchecked row, and an
        // uncheck that drops the count to two re-enables them. Rows off screen get the right state
        // from airportView when they are bound.
        mChecked[index] = isChecked;
        updateDoneButton();
        int numSelected = numSelected();
        int count = mAirports.getChildCount();
        if (numSelected == 3 && isChecked) {
          // now check last unchecked, numSelected can't be greater than 3
          // since disableUnchecked prevents it
          for (int i = 0; i < count; ++i) {
            View v = mAirports.getChildAt(i);
            // This type check skips the header TextViews.
            if (v instanceof LinearLayout) {
              int pos = mAirports.getPositionForView(v);
              // Row pos maps to slot pos - 2, with pos 1 mapping to slot 0; e.g. pos 5 gives slot
              // 3.
              int nearbyPos;
              if (pos == 1) {
                nearbyPos = 0; // Use the original location.
              } else {
                nearbyPos = pos - 2;
              }
              if (!mChecked[nearbyPos]) {
                disableAirport(v);
              }
            }
          }
        } else if (numSelected == 2 && !isChecked) {
          for (int i = 0; i < count; ++i) {
            View v = mAirports.getChildAt(i);
            if (v instanceof LinearLayout) {
              int pos = mAirports.getPositionForView(v);
              int nearbyPos;
              if (pos == 1) {
                nearbyPos = 0; // Use the original location.
              } else {
                nearbyPos = pos - 2;
              }
              if (!mChecked[nearbyPos]) {
                enableAirport(v);
              }
            }
          }
        }
      }
    }

    private class IndexedClickListener implements View.OnClickListener {
      public int index = -1;

      public void setIndex(int index) {
        this.index = index;
      }

      public void onClick(View v) {
        // Uses the stored list position as both position and id, matching getItemId.
        mAirports.performItemClick(v, index, index);
      }
    }

    /*
     *  Positions 0 and 2 are headers, 1 is the selected location and the
     *  rest are nearby airports.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      switch (position) {
        case 0: {
          // Header for the selected location.
          if (selectedLocationIsAirport) {
            view = listHeader("Selected airport");
          } else {
            view = listHeader("Selected city");
          }
          break;
        }
        case 1: {
          // Show the original location.
          if (selectedLocationIsAirport) {
            view = airportView(convertView, parent, -1, position);
          } else {
            view = cityView(selectedLocation, parent);
          }
          // Single list item case
          view.setBackgroundResource(R.drawable.list_single);
          break;
        }
        case 2: {
            if (selectedLocationIsAirport) {
              view = listHeader("Other airports to consider");
            } else {
              view = listHeader("Airports to consider");
            }
        }
        break;
        default: {
          // position - 3 is the sorted nearby index.
          view = airportView(convertView, parent, position - 3, position);
          // list_top is used only when more than one airport row follows, that is, a count above
          // 4; a lone airport row gets list_single.
          int top = getCount() > 4 ? R.drawable.list_top : R.drawable.list_single;
          view.setBackgroundResource(position == 3 ? top : TextUtils.getListBackground(mAirports, position, false));
          break;
        }
      }
      return view;
    }
  }

  public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    final int nearbyPosition;
    // Position 1 is the selected location and uses slot 0; any other position p uses slot p - 2.
    if (pos == 1) {
      nearbyPosition = -1;
    } else {
      nearbyPosition = pos - 3;
    }
    final CheckBox cb  = (CheckBox) v.findViewById(R.id.checked);
    // Only toggle if it is visible
    if (cb.getVisibility() == View.VISIBLE) {
      // Toggling the checkbox fires IndexedCheckChangedListener, which updates mChecked, the Done
      // button and the three-pick limit.
      cb.setChecked(!mChecked[nearbyPosition+1]);
    } else {
      Button dcb = (Button) v.findViewById(R.id.disabled_checkbox);
      // A row disabled by the limit shows the limit dialog instead of toggling.
      dcb.performClick();
    }
  }
}

/*
 * Lets the user pick a sales city and returns its code to the calling activity as a result extra.
 * While the search field is empty the list shows SuggestionsAdapter rows: the search's airports
 * mapped to cities, plus recent picks read through SalesCityDbAdapter. Once text is typed it
 * switches to MatchAdapter, which reads matches from the Places instance that is also handed to
 * the location field. A click finishes the activity with the chosen code and, when the preference
 * allows, records it as a recent pick.
 */
package com.evvitra.android.airshop.input;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.LocationEditText;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseListActivity;
import com.evvitra.android.airshop.data.SalesCityDbAdapter;
import com.evvitra.android.airshop.prefs.AirShopPreferences;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SalesCitySelection extends BaseListActivity {
   /**
    * Result extra holding the city code chosen in onListItemClick.
    */
   public static final String EXTRA_SALES_CITY = "salesCityCode";

    /**
     * Optional intent extra with the current search's airport codes; when it is absent there are
     * no query rows.
     */
    public static final String EXTRA_SELECTED_AIRPORTS = "airports";
    public static final int NUM_PREVIOUS = 10;

    public LocationEditText locationText;
    public ListView matchesList;
    public LayoutInflater inflater;
    /**
     * onCreate passes this to the location field and converts airport codes with it, so setPlaces
     * must have run by then.
     */
    private Places places;

    private InputMethodManager imm;

    @Inject
    public void setPlaces(Places places) {
        this.places = places;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_city_picker);

        List<String> airportsInParameters = Collections.emptyList();
        if (getIntent().hasExtra(EXTRA_SELECTED_AIRPORTS)) {
            airportsInParameters = getIntent()
                    .getStringArrayListExtra(EXTRA_SELECTED_AIRPORTS);
        }

        inflater = LayoutInflater.from(this);

        locationText = (LocationEditText) findViewById(R.id.location_field);
        locationText.setPlaces(places);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Close the keyboard when the "enter" key is pressed.
        locationText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The event is null for editor actions that don't come from a key, so only
                        // a real enter key press hides the keyboard; returning false lets the
                        // field still handle the action.
                        if (event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        return false;
                    }
                });

        List<String> previousSelections = Lists
                .newArrayList(getRecentSelections());

        // The search's airports are offered as their cities, the code kind every row hands back.
        List<String> citiesInParameters = Lists.newArrayList();
        for (String airport : airportsInParameters) {
            citiesInParameters.add(places.airport2cityTLA(airport));
        }
        final SuggestionsAdapter suggestions = new SuggestionsAdapter(
                citiesInParameters, previousSelections);

        matchesList = (ListView) findViewById(android.R.id.list);
        final MatchAdapter matchesAdapter = new MatchAdapter();

        setListAdapter(suggestions);
        locationText.setMatchesListView(matchesList);
        // Both adapters are built once and swapped on each text change: empty text shows the
        // suggestions and any other text shows the live matches.
        locationText
                .setValueChangeListener(new LocationEditText.OnValueChangeListener() {
                    public void onValueChanged(CharSequence value) {
                        if (value.length() == 0) {
                            setListAdapter(suggestions);
                        } else {
                            setListAdapter(matchesAdapter);
                        }
                    }
                });

        matchesList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on the first touch of a gesture; returning false leaves the
                // list free to scroll and handle the click.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        locationText.updateMatches();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Both adapters return a city code string from getItem, so the cast holds whichever one is
        // showing; the header row is disabled and so never arrives here.
        String tla = (String) getListAdapter().getItem(position);

        // Storing the pick depends on a preference; the code is returned whether or not it is
        // stored.
        if (AirShopPreferences.savePrevSelectionsEnabled(this)) {
            SalesCityDbAdapter db = new SalesCityDbAdapter(this);
            db.open();
            db.insertCityCode(tla);
            db.close();
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_SALES_CITY, tla);
        setResult(RESULT_OK, result);
        finish();
    }

    private List<String> getRecentSelections() {
        SalesCityDbAdapter db = new SalesCityDbAdapter(this);
        List<String> previousSalesCities = Collections.emptyList();

        // The database is closed in finally even if open or the query throws; the exception still
        // propagates, and the empty default is replaced only once the query returns.
        try {
            db.open();
            previousSalesCities = db.getRecentSelections();
        } finally {
            db.close();
        }

        return previousSalesCities;
    }

    /**
     * Rows are the query cities (duplicates removed, order kept), then a header row, then
     * previous selections not in the query. Example: query [A, B, A] and previous [B, C] give [A,
     * B, "", C] with the header at index 2.
     */
    class SuggestionsAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_AIRPORT = 0;
        private static final int VIEW_TYPE_LABEL = 1;
        private static final int NUM_VIEW_TYPES = 2;

        /**
         * True when some previous selections remain after the query cities are removed; this
         * decides whether the header row is counted.
         */
        private final boolean previousSelections;
        private final List<String> mergedView;
        /**
         * Number of distinct query cities, which is also the header row's index in mergedView.
         */
        int countAirportsWithinQuery;

        public SuggestionsAdapter(List<String> airportsWithinQuery,
                List<String> airportsPreviouslySelected) {
            List<String> remainingPrevious = Lists
                    .newArrayList(airportsPreviouslySelected);
            List<String> queryMatches = Lists.newArrayList(Sets
                    .newLinkedHashSet(airportsWithinQuery));
            this.countAirportsWithinQuery = queryMatches.size();

            // removeAll drops every copy of a query city from the previous list, while duplicates
            // within the previous list itself are kept.
            remainingPrevious.removeAll(queryMatches);
            previousSelections = !remainingPrevious.isEmpty();

            // Create a merged list where the "Previous selections" header is
            // located in the list and it displays the previous selections that
            // don't match the user's query.
            mergedView = ImmutableList.copyOf(Iterables.concat(queryMatches,
                    ImmutableList.of(""), remainingPrevious));
        }

        @Override
        public int getCount() {
            int views = mergedView.size();
            // The header is always in mergedView, but with no remaining previous selections it is
            // the last element and falls outside the count. Example: query [A] with previous [A]
            // gives [A, ""] and a count of 1; an empty query with no previous picks gives 0.
            return (!previousSelections) ? views - 1 : views;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the header row is disabled, so the ListView does not make it clickable.
            return position != countAirportsWithinQuery;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return NUM_VIEW_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            // Declaring two view types keeps the ListView from recycling a header view into a city
            // row or the reverse, which the casts in getView depend on.
            return (position == countAirportsWithinQuery) ? VIEW_TYPE_LABEL
                    : VIEW_TYPE_AIRPORT;
        }

        @Override
        public String getItem(int position) {
            return mergedView.get(position);
        }

        void setBackgroundResource(View view, int position) {
            int bgResource = 0;
            // A lone row gets the bottom background. Otherwise rows before the header, and rows
            // after it up to the next-to-last, get the middle one, and the last counted row gets
            // the bottom. Example: query [A, B] with previous [C] counts 4, so A and B are middle
            // and C at index 3 is bottom.
            if ((position == 0) && (getCount() == 1)) {
                bgResource = R.drawable.unpadded_list_bottom;
            } else if (position < countAirportsWithinQuery) {
                bgResource = R.drawable.unpadded_list_middle;
            } else if (position < (getCount() - 1)) {
                bgResource = R.drawable.unpadded_list_middle;
            } else {
                bgResource = R.drawable.unpadded_list_bottom;
            }
            view.setBackgroundResource(bgResource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            int type = getItemViewType(position);
            switch (type) {
            case VIEW_TYPE_AIRPORT:
                RelativeLayout loc = (RelativeLayout) convertView;
                if (convertView == null) {
                    loc = (RelativeLayout) inflater.inflate(
                            R.layout.location_match_with_extra_padding,
                            parent, false /* attach */);
                }
                TextView cityName = (TextView) loc
                        .findViewById(R.id.airport_city);
                // The city line is hidden, so each row shows only the pretty name looked up for
                // its stored code.
                cityName.setVisibility(View.GONE);

                TextView airportName = (TextView) loc
                        .findViewById(R.id.airport_name);
                String airport = getItem(position);
                airportName.setText(places.cityTLA2prettyName(airport));

                setBackgroundResource(loc, position);
                view = loc;
                break;

            case VIEW_TYPE_LABEL:
                TextView headingView = (TextView) convertView;
                if (headingView == null) {
                    headingView = (TextView) inflater.inflate(
                            R.layout.list_header, parent, false /* attach */);
                }
                headingView.setText("Previous selections");
                view = headingView;
                break;

            default:
                throw new IllegalStateException("Unknown itemViewType:"
                        + type);
            }

            return view;
        }
    }

    /**
     * Count and items are read from Places on every call, so the adapter shows whatever matches
     * Places holds when the list asks.
     */
    private class MatchAdapter extends BaseAdapter {
        public int getCount() {
            return places.numCityMatches();
        }
        
        public boolean areAllItemsEnabled() {
            return true;
        }

        public String getItem(int position) {
            return places.cityMatch(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout loc = (RelativeLayout) convertView;
            if (convertView == null) {
                loc = (RelativeLayout) inflater.inflate(
                        R.layout.location_match_with_extra_padding, parent,
                        false /* attach */);
            }
            TextView cityName = (TextView) loc.findViewById(R.id.airport_city);
            cityName.setVisibility(View.GONE);

            TextView airportName = (TextView) loc
                    .findViewById(R.id.airport_name);
            String city = getItem(position);
            airportName.setText(places.cityTLA2prettyName(city));

            // The last match row gets the bottom background and every other row the middle one.
            if (position == getCount() - 1) {
                loc.setBackgroundResource(R.drawable.unpadded_list_bottom);
            } else {
                loc.setBackgroundResource(R.drawable.unpadded_list_middle);
            }
            return loc;
        }
    }
}

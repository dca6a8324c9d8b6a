/*
 * Lets the user pick an airport or city for one trip endpoint. When the location field has text,
 * the list shows airport and city matches from places. When it is empty, the list shows the
 * nearest airport (if a location is known) and recent selections loaded from
 * SelectedAirportDbAdapter. MatchAdapter builds the rows and onItemClick turns a tapped position
 * back into a place, so the two must use the same row layout. A choice either goes straight back
 * to the caller, shows a no-service dialog, or opens NearbyAirports. onActivityResult then passes
 * NearbyAirports' OK result on to the caller.
 */
package com.evvitra.android.airshop.input;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvitra.android.airshop.LocationEditText;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.PositionedButton;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.TextUtils;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.data.SelectedAirportDbAdapter;
import com.evvitra.android.airshop.prefs.AirShopPreferences;
import com.evvitra.android.airshop.prefs.Preferences;
import com.evvitra.android.airshop.service.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The activity is the list's item click listener, wired in onCreate, and decodes the positions
 * that MatchAdapter lays out.
 */
public class AirportSelection extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Its text decides the list mode: empty means nearest and recent rows, anything else means
     * match rows from places.
     */
    public LocationEditText mText;
    /**
     * Shows the adapter rows and is also handed to mText so the field can refresh the matches.
     */
    public ListView matches;
    public LayoutInflater mFactory;
    
    
    /**
     * Supplies matches, display names, sizes and the nearest airport. onCreate hands it to mText,
     * so it has to be set before onCreate runs.
     */
    private Places places;
    /**
     * Read in onItemClick to decide whether a chosen recent set is written back to the database.
     */
    private Preferences prefs;

    @Inject
    public void setPlaces(Places places) {
        this.places = places;
    }

    @Inject
    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    @Inject
    public void setPreferencesHelper(Preferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Display width less the text padding, computed in onCreate and passed as the target width
     * whenever a row's text size is fitted.
     */
    private int airportWidth;
    private InputMethodManager imm;
    private LocationInfo locationInfo;
    /**
     * Recent selection strings loaded in onStart, at most NUM_PREVIOUS of them. Each is read by
     * index through center, centerIsAirport and airportList.
     */
    private List<String> previousAirportSelections;
    private Resources resources;
    private MatchAdapter matchAdapter;
    /**
     * When true, a single code goes back in EXTRA_SELECTED_AIRPORT, and getCount leaves out recent
     * rows and city matches.
     */
    private boolean singleAirportSelection;
    /**
     * Endpoint this screen picks for. Its name goes into every result and every NearbyAirports
     * intent, and DESTINATION changes the title.
     */
    private SelectedAirportDbAdapter.Endpoint selectEndpoint;
    /**
     * Endpoint whose past selections are offered as recent rows; it is read from its own extra,
     * separate from selectEndpoint.
     */
    private SelectedAirportDbAdapter.Endpoint suggestEndpointTypes;
    public static final String EXTRA_SUGGEST_TYPE = "suggest_type";
    public static final String EXTRA_SINGLE_SELECTION = "single_selection";
    /**
     * Result key used only in single-selection mode; the other paths return EXTRA_AIRPORT_LIST
     * together with EXTRA_SELECT_ENDPOINT.
     */
    public static final String EXTRA_SELECTED_AIRPORT = "selected_airport";
    
    public static final String EXTRA_SELECT_ENDPOINT = "select_endpoint";
    public static final String EXTRA_AIRPORT_LIST = "airportList";
    
    /**
     * Upper limit passed to the database query for recent selections.
     */
    private static final int NUM_PREVIOUS = 10;

    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);            
        setContentView(R.layout.set_location);
        
        // Row text is fitted to the display width minus padding; for example, a 480-pixel display
        // with 20-pixel padding gives airportWidth 460.
        WindowManager wm = (WindowManager) getSystemService( "window" );
        int airportTextPadding = this.getResources().getDimensionPixelSize( R.dimen.airport_text_padding );
        this.airportWidth = wm.getDefaultDisplay().getWidth() - airportTextPadding;
        
        resources = this.getResources();
        mFactory = LayoutInflater.from( this );
        
        mText = (LocationEditText) this.findViewById( R.id.location_field );
        mText.setPlaces( places );
        imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        // Toggles the soft keyboard with HIDE_IMPLICIT_ONLY; onStart makes the same call on every
        // start.
        imm.toggleSoftInput( 0, InputMethodManager.HIDE_IMPLICIT_ONLY );
        
        mText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an actual Enter key event hides the keyboard; editor actions that arrive
                // with a null event leave it as is. Returning false keeps the default action
                // handling.
                if( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                    
                    imm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                }
                return false;
            }
        } );
        
        mText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard using the field's own window token.
                if( !hasFocus ) {
                    hideSoftKeyboard( v );
                }
            }
        } );
        
        
        matches = (ListView) this.findViewById( R.id.location_list );
        matches.setDividerHeight( 0 );
        matches.setVerticalScrollBarEnabled( true );
        matches.setOnItemClickListener( this );
        matches.setOnTouchListener( new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hiding on ACTION_DOWN clears the keyboard as soon as the user starts scrolling
                // or tapping. Returning false lets the list still handle the touch as a scroll or
                // item click.
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    hideSoftKeyboard( v );
                }
                return false;
            }
        } );
        
        // Giving mText the list lets the field refresh the rows itself; it is then asked once to
        // update matches for the starting text.
        mText.setMatchesListView( matches );
        mText.updateMatches();
    }
    
    /**
     * Works from whichever view triggered it. HIDE_NOT_ALWAYS hides the keyboard unless it was
     * shown forcibly.
     */
    public void hideSoftKeyboard( View v ) {
        imm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );        
    }
    
    @Override 
    public void onStart() {
        super.onStart();
        // The adapter reads singleAirportSelection and previousAirportSelections each time it
        // counts rows. Both are reset below on every start, so selections saved since the last
        // visit appear.
        matchAdapter = new MatchAdapter( this );
        matches.setAdapter( matchAdapter );
        imm.toggleSoftInput( 0, InputMethodManager.HIDE_IMPLICIT_ONLY );
        Intent intent = getIntent();
        singleAirportSelection = intent.getBooleanExtra( EXTRA_SINGLE_SELECTION, false );
        // Both endpoint extras must be enum constant names; Endpoint.valueOf throws when an extra
        // is absent or names no constant.
        selectEndpoint = SelectedAirportDbAdapter.Endpoint.valueOf( intent.getStringExtra( EXTRA_SELECT_ENDPOINT ) );
        suggestEndpointTypes = SelectedAirportDbAdapter.Endpoint.valueOf( intent.getStringExtra( EXTRA_SUGGEST_TYPE ) );
        if( selectEndpoint == SelectedAirportDbAdapter.Endpoint.DESTINATION ) setTitle( R.string.title_location_to );        

        // The database is opened just for this query and closed again; only the returned list is
        // kept.
        SelectedAirportDbAdapter db = new SelectedAirportDbAdapter( this );
        db.open();
        previousAirportSelections = db.getPreviouslySelectedAirports( suggestEndpointTypes, NUM_PREVIOUS );
        db.close();
        
        
     }
    
    
    /**
     * requestCode is not checked, so any OK result has its airport list passed to this screen's
     * caller, with selectEndpoint, and the screen finishes. A cancelled result leaves the user
     * here.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( resultCode == RESULT_OK ) {
            ArrayList<String> airports = data.getStringArrayListExtra( EXTRA_AIRPORT_LIST );
            Intent returnIntent = new Intent();
            returnIntent.putExtra( EXTRA_SELECT_ENDPOINT, selectEndpoint.name() );
            returnIntent.putExtra( EXTRA_AIRPORT_LIST, airports );
            setResult( RESULT_OK, returnIntent );
            finish();
        }
        
    }
    
    /**
     * The first character of a stored string is a flag: "p" makes this true, any other character
     * false.
     */
    public boolean centerIsAirport( int index ) {
        return ((String)previousAirportSelections.toArray()[index]).substring( 0, 1 ).equals( "p" );
    }
    
    /**
     * Characters 1 to 3 are the three-letter center code; for example, a string starting "pABC"
     * gives "ABC".
     */
    public String center( int index ) {
        return ((String)previousAirportSelections.toArray()[index]).substring( 1, 4 );
    }
    /**
     * The index is into previousAirportSelections, not a list position; callers subtract the
     * header rows first.
     */
    public ArrayList<String> airportList( int index ) {
        String airportSetString = (String)previousAirportSelections.toArray()[index];
        return airportList( airportSetString );
    }
    
    /**
     * Skips five characters, then reads the rest in four-character groups, keeping the first three
     * of each. For example, a 12-character rest yields codes at offsets 0, 4 and 8. A trailing
     * group shorter than four characters is not read.
     */
    public static ArrayList<String> airportList( String airportSetString ) {
        String airportsString = airportSetString.substring( 5 ); // strip the 5-character prefix
        ArrayList<String> airports = new ArrayList<String>();
        
        for( int i = 0 ; i < airportsString.length()/4 ; i++ ) {
            int start = i*4;
            int end = i*4 + 3;
            airports.add( airportsString.substring( start, end ) );
        }
        return airports;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Position 0 is always a header, which isEnabled disables.
        if( pos == 0 ) {
            // title part
        } else {
            String selectedLocation = null; // 3-letter identifier of selected airport/city - corresponds to selectedLocationIsAirport
            Boolean selectedLocationIsAirport = null;
            
            // With empty input and a nearest airport, the rows are: nearest header, nearest
            // airport, recent header, then recents (offset 3). Without a nearest airport they are
            // a recent header, then recents (offset 1). For example, position 5 with nearest shown
            // reads recent entry 2.
            if( matchAdapter.noInput() ) {
                ArrayList<String> previous = null;
                String center = null;
                boolean centerIsAirport = false;
                int offset = 1;
                if( matchAdapter.showingNearest() ) {
                    offset = 3;
                    if( pos == 1 ) {                
                        // The nearest airport is not returned here; it falls through to the size
                        // check below, like a typed match.
                        selectedLocation = places.getNearestAirport( locationInfo.getLastKnownLocation() );
                        selectedLocationIsAirport = true;
                    } else {
                        previous = airportList( pos - offset );
                        center = center( pos - offset );
                        centerIsAirport = centerIsAirport( pos - offset );
                    }
                } else {
                    previous = airportList( pos - offset );
                    center = center( pos - offset );
                    centerIsAirport = centerIsAirport( pos - offset );
                }
                // A recent set is returned as it stands, skipping the size check and
                // NearbyAirports. When recent airports are enabled, it is saved to the database
                // again first.
                if( previous != null ) {
                    if( prefs.isRecentAirportsEnabled() ) { 
                        SelectedAirportDbAdapter db = new SelectedAirportDbAdapter( this );
                        db.open();
                        db.addSelectedAirports( previous, selectEndpoint, center, centerIsAirport );
                        db.close();
                    }
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra( EXTRA_SELECT_ENDPOINT, selectEndpoint.name() );
                    returnIntent.putStringArrayListExtra( EXTRA_AIRPORT_LIST, previous );
                    setResult( RESULT_OK, returnIntent );
                    finish();
                    return;
                }
            } else {
                // Typed input rows are: airport header, airports at 1..n, city header at n+1, then
                // cities. With 2 airports, position 4 is city match 0 (4 - 3 - 1). With no airport
                // matches, cityHeaderPos stays 0, so position p is city match p-1.
                int cityHeaderPos = 0;
                if( places.numAirportMatches() != 0 ) {
                    if( pos <= places.numAirportMatches() ) {
                        selectedLocationIsAirport = true;
                        selectedLocation = places.airportMatch( pos - 1 );
                    }
                    cityHeaderPos = places.numAirportMatches() + 1;
                }
                if( pos > cityHeaderPos ) {
                    selectedLocationIsAirport = false;
                    selectedLocation = places.cityMatch( pos - cityHeaderPos -1 );
                }
            }
            
            int size;
            // A size of zero leads to the no-service dialog; the row builders use the same test to
            // draw the name in the secondary colour.
            if( selectedLocationIsAirport ) { 
                size = places.airportSize( selectedLocation );
            } else {
                size = places.citySize( selectedLocation );
            }
            if( size == 0 ) showNoServiceDialog();
            else if( singleAirportSelection ) {
                Intent result = new Intent();
                result.putExtra( EXTRA_SELECTED_AIRPORT, selectedLocation );
                setResult( RESULT_OK, result );
                finish();
            } else {
                Intent intent = new Intent( this, NearbyAirports.class );
                intent.putExtra( EXTRA_SELECT_ENDPOINT, selectEndpoint.name() );
                intent.putExtra( "selectedLocation", selectedLocation );
                intent.putExtra( "selectedLocationIsAirport", (boolean) selectedLocationIsAirport );
                startActivityForResult( intent, AirportSelection.REQUEST_NEARBY_AIRPORTS );
            }
        }
    }
    
    //TODO: make this better
    public void showNoServiceDialog() {
        // The dialog cannot be cancelled, so only its OK button closes it. That button does
        // nothing else, and the user stays here to choose again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The selected location has no service")
            .setTitle("No service")
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {                    
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Works out the mode from mText and places on every call instead of storing it, so the counts
     * follow the text as it changes. Its position layout must stay in step with onItemClick.
     */
    private class MatchAdapter extends BaseAdapter {
        public MatchAdapter( Context context ) {
        }

        /**
         * Empty text selects the nearest/recent layout; any character switches to match rows.
         */
        public boolean noInput() {
            return mText.getText().length() == 0;
        }
        
        public boolean havePrevious() {
            return previousAirportSelections != null && previousAirportSelections.size() > 0;
        }
        
        /**
         * Recent rows show only with empty text and at least one stored selection.
         */
        public boolean showingCurrent() {
            return noInput() && havePrevious();
        }
        /**
         * True only when current-location use is on, a last location is known, a nearest airport
         * is found for it and the text is empty. It is recomputed on each call, so the two nearest
         * rows can appear or vanish between calls.
         */
        public boolean showingNearest() {
            boolean useCurrentLocation = AirShopPreferences.useCurrentLocation( AirportSelection.this );
            if( useCurrentLocation && locationInfo.hasLastKnownLocation() ) {
                String nearestAirport = places.getNearestAirport( locationInfo.getLastKnownLocation() );
                return noInput() && nearestAirport != null;
            }
            return false;
        }
        
        @Override public int getCount() {
            // With empty text, nearest shown and 4 recents outside single mode: 1 + 5 + 2 = 8
            // rows, footer at 7. With typed text, 2 airports and 3 cities: 1 + 3 + 4 = 8.
            int count = 1; // add an extra for the footer
            if( noInput() ) {
                if( showingCurrent() && !singleAirportSelection ) count += previousAirportSelections.size() + 1; // +1 for 'Recent' header
                if( showingNearest() ) count += 2; // +2 for 'Nearest header'
            } else { 
                if( places.numAirportMatches() != 0 ) count += 1; // for header
                count += places.numAirportMatches();
                if( !singleAirportSelection ) {
                    if( places.numCityMatches() != 0 ) count += 1; // for header
                    count += places.numCityMatches();      
                }
            }
            return count;
        }
        
        /**
         * Item and id are the position itself, since the click handler works only from positions.
         */
        @Override public Object getItem( int position ) {
            return position;
        }

        @Override public long getItemId( int position ) {
            return position;
        }
        
        public View airportTLAView( View convertView, ViewGroup parent, String tla ) {
            // Headers are plain TextViews and the footer is always inflated anew, so only a
            // RelativeLayout is reused. Any other recycled view is replaced by a fresh
            // location_match row.
            RelativeLayout rl = (convertView != null && convertView instanceof RelativeLayout) ? (RelativeLayout) convertView
                    : (RelativeLayout) mFactory.inflate( R.layout.location_match, parent, false );
            View more = rl.findViewById( R.id.more );
            View perforation = rl.findViewById( R.id.perforation );
            // A reused row may have been a recent selection, so the more button and perforation
            // are hidden again.
            more.setVisibility( View.GONE );
            perforation.setVisibility( View.GONE );
            
            TextView tv = (TextView) rl.findViewById( R.id.airport_name );
            String airportText = places.airport2prettyName( tla );
            // The name's text size comes from TextUtils.sizeToFit for airportWidth, with 16 and 11
            // as its size arguments.
            int airportTextSize = TextUtils.sizeToFit( airportText, airportWidth, 16, 11, Typeface.DEFAULT );
            tv.setTextSize( airportTextSize );
            tv.setTextColor( resources.getColor( R.color.list_view_label ) );
            tv.setText( airportText );
           
            int airportSize = places.airportSize( tla );
            // Places of size zero are drawn in the secondary colour; tapping one shows the
            // no-service dialog.
            if( airportSize == 0 ) {
                tv.setTextColor( resources.getColor( R.color.secondary_list_text ) );
            }

            // set line2 info
            String line2 = places.airport2shortPrettyCity( tla );
            // An empty second line keeps size 14 without fitting.
            int cityTextSize = 14;
            if( line2.length() > 0 )
                cityTextSize = TextUtils.sizeToFit( line2, airportWidth, 14, 11, Typeface.DEFAULT );
            TextView tv2 = (TextView) rl.findViewById( R.id.airport_city );
            tv2.setVisibility( View.VISIBLE );
            tv2.setTextSize( cityTextSize );
            tv2.setText( line2 );
            tv2.setTextColor( getResources().getColorStateList( R.color.secondary_list_text ) );

            return rl;
        }

        /**
         * The index is into previousAirportSelections. The row shows the stored set on two lines,
         * plus the more button and perforation.
         */
        public View previousSelectionView( View convertView, ViewGroup parent, int index ) {
            RelativeLayout rl = (convertView != null && convertView instanceof RelativeLayout) ? (RelativeLayout) convertView
                    : (RelativeLayout) mFactory.inflate( R.layout.location_match, parent, false );
            
            View perforation = rl.findViewById( R.id.perforation );
            perforation.setVisibility( View.VISIBLE );
            
            // The more button opens NearbyAirports for the stored set instead of returning it as a
            // row tap does. Leaving it focusable would stop the list row itself from receiving
            // item clicks.
            PositionedButton more = (PositionedButton) rl.findViewById( R.id.more );
            more.setVisibility( View.VISIBLE );

            // important for focusable children:
            more.setFocusable(false);
            
            // Click handler
            more.setOnClickListener( new View.OnClickListener() {

                @Override 
                public void onClick( View v ) {
                    PositionedButton pb = (PositionedButton) v;
                    // The position is read from the button at click time because rows are
                    // recycled; setPosition below rebinds it on each call.
                    int pos = pb.getPosition();
                    String center = center( pos );
                    boolean centerIsAirport = centerIsAirport( pos );
                    Intent intent = new Intent( AirportSelection.this, NearbyAirports.class );
                    intent.putExtra( EXTRA_AIRPORT_LIST, airportList( pos ) );
                    intent.putExtra( EXTRA_SELECT_ENDPOINT, selectEndpoint.name() );
                    intent.putExtra( "selectedLocation", center );
                    intent.putExtra( "selectedLocationIsAirport", centerIsAirport );
                    startActivityForResult( intent, AirportSelection.REQUEST_NEARBY_AIRPORTS );
                }
            }); // end of handler
            
            more.setPosition( index );
            
            List<String> airports = airportList( index );
           
            TextView tv = (TextView) rl.findViewById( R.id.airport_name );
            String airportText = places.airports2line1( airports );
            int airportTextSize = TextUtils.sizeToFit( airportText, airportWidth, 16, 11, Typeface.DEFAULT );
            tv.setTextSize( airportTextSize );
            tv.setTextColor( resources.getColor( R.color.list_view_label ) );
            tv.setText( places.airports2line1( airports ) );
                        
            // set line2 info
            TextView tv2 = (TextView) rl.findViewById( R.id.airport_city );
            // The second line comes from places.airports2line2 for the same set, fitted with 14
            // and 11.
            String cityText = places.airports2line2( airports );
            int cityTextSize = TextUtils.sizeToFit( cityText, airportWidth, 14, 11, Typeface.DEFAULT );
            tv2.setVisibility( View.VISIBLE );
            tv2.setTextSize( cityTextSize );
            tv2.setText( cityText );
            tv2.setTextColor( getResources().getColorStateList( R.color.secondary_list_text ) );

            
            return rl;
        }
        
        @Override 
        public boolean areAllItemsEnabled() {
            // Tells the list that some rows are not clickable, so it asks isEnabled per row.
            return false;
        }
        
        @Override 
        public boolean isEnabled( int pos ) {
            // Disables the footer, position 0, the recent header at 2 when nearest rows show, and
            // the city header at numAirportMatches+1 when there are airport matches. For example,
            // with 2 airport matches, position 3 is disabled.
            return (pos != getCount() - 1)  // footer option
                   && (pos != 0) // title
                   && (!noInput() || !showingNearest() || pos != 2) // 'Recent' header, pos 2
                   && (places.numAirportMatches() <= 0 || pos != (places.numAirportMatches()+1)); // 'City' header
        }

        public View airportView( View convertView, ViewGroup parent, String tla ) {
            return airportTLAView( convertView, parent, tla );
        }
        /**
         * matchIndex is 0-based into the airport matches, one less than the list position.
         */
        public View matchingAirportView( View convertView, ViewGroup parent, int matchIndex ) {
            return airportTLAView( convertView, parent, places.airportMatch( matchIndex ) );            
        }

        /**
         * Splits by position against the airport match count in either mode. The row builders
         * still check a recycled view's class before reusing it.
         */
        @Override 
        public int getItemViewType( int position ) {
            // Types are airport or city
            return position <= places.numAirportMatches() ? 0 : 1;
        }

        @Override 
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns.
            return 2;
        }
        
        /**
         * City rows use the extra-padding layout and hide the second line. A reused row's more
         * button and perforation are hidden again.
         */
        public View cityTLAView( View convertView, ViewGroup parent, String tla ) {
            RelativeLayout rl = (convertView != null && convertView instanceof RelativeLayout) ? (RelativeLayout) convertView
                    : (RelativeLayout) mFactory.inflate( R.layout.location_match_with_extra_padding, parent,
                            false );
            View more = rl.findViewById( R.id.more );
            View perforation = rl.findViewById( R.id.perforation );
            more.setVisibility( View.GONE );
            perforation.setVisibility( View.GONE );

            TextView tv = (TextView) rl.findViewById( R.id.airport_name );
            String cityText = places.cityTLA2shortPrettyName( tla );
            int cityTextSize = TextUtils.sizeToFit( cityText, airportWidth, 16, 11, Typeface.DEFAULT );
            tv.setTextSize( cityTextSize );
            tv.setTextColor( resources.getColor( R.color.list_view_label ) );
            tv.setText( cityText );
            
            // Same zero-size test as airport rows, matching onItemClick's no-service check.
            int citySize = places.citySize( tla );
            if( citySize == 0 ) {
                tv.setTextColor( resources.getColor( R.color.secondary_list_text ) );
            }

            TextView tv2 = (TextView) rl.findViewById( R.id.airport_city );
            tv2.setVisibility( View.GONE );

            return rl;
        }
        
        public View matchingCityView( View convertView, ViewGroup parent, int matchIndex ) {
            return cityTLAView( convertView, parent, places.cityMatch( matchIndex ) );
        }

        /**
         * Always inflates a new header, ignoring any recycled view.
         */
        public View titleView( String text, ViewGroup parent ) {
            TextView title = (TextView) mFactory.inflate( R.layout.list_header, parent, false );
            title.setText( text );
            return title;
        }
        
        /**
         * With nearest shown, the rows are: 0 header, 1 nearest airport, 2 recent header, then
         * recent index position-3. Otherwise 0 is the recent header and recent index is
         * position-1. These offsets must match onItemClick.
         */
        public View noInputView( View convertView, int position, ViewGroup parent ) {
            View v;
            if( showingNearest() ) {
                switch( position ) {
                    case 0:
                        v = titleView( "Nearest airport", parent );
                        break;
                    case 1: {
                        String nearestAirport = places.getNearestAirport( locationInfo.getLastKnownLocation() );
                        v = airportView( convertView, parent, nearestAirport );
                        // Every data row takes its background from TextUtils.getListBackground for
                        // its list position.
                        int backgroundId = TextUtils.getListBackground( matches, position, true, true );
                        v.setBackgroundResource( backgroundId );
                        break;
                    }
                    case 2:
                        v = titleView( "Previous selections", parent );
                        break;
                    default: {
                        v = previousSelectionView( convertView, parent, position - 3 );
                        int backgroundId = TextUtils.getListBackground( matches, position, true, true );
                        v.setBackgroundResource( backgroundId );
                        break;
                    }
                }
            } else {
                if( position == 0 ) {
                    v = titleView( "Previous selections", parent );
                } else {
                    v = previousSelectionView( convertView, parent, position - 1 );
                    int backgroundId = TextUtils.getListBackground( matches, position, true, true );
                    v.setBackgroundResource( backgroundId );
                }
            }
            return v;
            
        }
        
        /**
         * A new footer is inflated each time it is needed.
         */
        private View footerView( ViewGroup parent ) {
            View v = mFactory.inflate( R.layout.list_footer, parent, false );
            return v;
        }
        
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View v;
            // The footer check comes first, so the last position is always the footer in every
            // mode.
            if( position == getCount() - 1 ) {
                v = footerView( parent );
            } else if( noInput() ) {
                v = noInputView( convertView, position, parent );
            } else if( places.numAirportMatches() != 0 ) { // the result starts with an airport list
                if( position == 0 ) {
                    // Header text is built from the match count, passing TextUtils.countText the
                    // count with the singular and plural wordings.
                    String text = TextUtils.countText( places.numAirportMatches(), "Airport (", "Airports (") + places.numAirportMatches()
                        + TextUtils.countText( places.numAirportMatches(), " Result)", " Results)" );
                    v = titleView( text, parent );
                } else if( position <= places.numAirportMatches() ) {
                    v = matchingAirportView( convertView, parent, position - 1 );
                    int backgroundId = TextUtils.getListBackground( matches, position, true, true );
                    v.setBackgroundResource( backgroundId );
                } else { // position > numAirportMatches
                    if( position == (places.numAirportMatches()+1) ) {
                        String text = TextUtils.countText( places.numCityMatches(), "City (", "Cities (" ) + places.numCityMatches()
                            + TextUtils.countText( places.numCityMatches(), " Result)", " Results)" );
                        v = titleView( text, parent );
                    } else {
                        v = matchingCityView( convertView, parent, position - (places.numAirportMatches()+1)-1 );
                        int backgroundId = TextUtils.getListBackground( matches, position, true, true );
                        v.setBackgroundResource( backgroundId );
                    }
                }
            } else if( places.numCityMatches() != 0 ) { // the result is just a city list
                if( position == 0 ) {
                    String text = TextUtils.countText( places.numCityMatches(), "City (", "Cities (" ) + places.numCityMatches()
                        + TextUtils.countText( places.numCityMatches(), " Result)", " Results)" );
                    v = titleView( text, parent );
                } else {
                    v = matchingCityView( convertView, parent, position -1 );
                    int backgroundId = TextUtils.getListBackground( matches, position, true, true );
                    v.setBackgroundResource( backgroundId );
                }
            } else {
                v = footerView( parent ); // should be blank
            }
            return v;
        }
    }
    /**
     * Request code used both for a tapped match and for a recent row's more button;
     * onActivityResult treats both alike.
     */
    public static final int REQUEST_NEARBY_AIRPORTS = 0;
}

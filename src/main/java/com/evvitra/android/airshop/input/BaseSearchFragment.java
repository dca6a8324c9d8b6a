/*
 * Drives the shared search form for flight queries: it fills the origin, destination, date and
 * length-of-stay rows from the host activity's search parameters, launches a picker activity when
 * a row is tapped, and writes the picked values back into those parameters. The host activity is
 * cast to SearchContext in onAttach and owns the Parameters and the search mode; this fragment
 * reads and changes them but keeps no copy. The visible cycle is onResume → initializeState →
 * updateFromParameters. Each picker returns through onActivityResult, whose request code packs the
 * request kind and the airport endpoint. Subclasses supply the layout and the conversions between
 * fixed and flexible date modes.
 */
package com.evvitra.android.airshop.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.CalendarParams;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.data.SelectedAirportDbAdapter;
import com.evvitra.android.airshop.util.TextViews;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Base for search forms; concrete subclasses must inflate a layout with the ids looked up in
 * onViewCreated and implement the four abstract methods.
 */
abstract class BaseSearchFragment extends BaseFragment {
    private static final String TAG = Logging.createTag("BaseSearchFragment");
    private static final boolean DEBUG = false;

    /**
     * Default stay in days, used when the stay picker gives no value and forced onto calendar
     * params in one-way calendar mode.
     */
    protected static final int DEFAULT_STAY_LENGTH = 7;
    /**
     * Departure window in days, used when a calendar range result lacks either end.
     */
    protected static final int DEFAULT_DEPARTURE_RANGE_DAYS = 29;

    /**
     * Request kinds; each must stay below 32768 so it fits beside the endpoint bit in
     * createRequestCode.
     */
    private static final int REQUEST_SELECT_AIRPORT = 1;
    private static final int REQUEST_SELECT_DATE = 2;
    private static final int REQUEST_SELECT_CALENDAR_RANGE = 3;
    private static final int REQUEST_SELECT_STAY_LENGTH = 4;

    /**
     * Segment positions of the search type control; they match the positions setupSearchMode
     * selects for fixed (0) and calendar (1) modes.
     */
    private static final int DATES_SPECIFIC = 0;
    private static final int DATES_FLEXIBLE = 1;

    private LengthOfStayUtil lengthOfStayUtil;

    protected ParameterSummarizer summarizer;
    SearchContext searchContext;

    private View origin;
    private View destination;
    private TextView originCity;
    private TextView destinationCity;
    private TextView originAirport;
    private TextView destinationAirport;
    SegmentControl searchType;
    protected View dates;
    private TextView datesLabel;
    private TextView departDate;
    private TextView returnDate;
    View lengthOfStay;
    private TextView lengthOfStayText;
    Button searchButton;
    Button moreOptionsButton;
    MoreOptionsFragment moreOptions;

    /**
     * Shared by every tappable row; dispatches on the view id to the matching picker launcher, and
     * ignores other ids.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.origin) {
                startAirportSelection(SelectedAirportDbAdapter.Endpoint.ORIGIN);
            } else if (id == R.id.destination) {
                startAirportSelection(SelectedAirportDbAdapter.Endpoint.DESTINATION);
            } else if (id == R.id.dates) {
                startDateSelection();
            } else if (id == R.id.staying) {
                startStayLengthSelection();
            }
        }
    };

    /**
     * Return date view may be absent from a subclass layout, so a null view is skipped.
     */
    protected void setReturnDateVisibility(int visibility) {
        if (returnDate != null) {
            returnDate.setVisibility(visibility);
        }
    }

    protected void setDepartDateHint(String hint) {
        departDate.setHint(hint);
    }

    protected void setDatesLabel(String hint) {
        datesLabel.setText(hint);
    }

    /**
     * When the stay row is shown the dates row takes the middle list background, otherwise the
     * bottom one, so the dates row closes the list. Nothing changes, background included, if the
     * layout has no stay row.
     */
    protected void setLengthOfStayVisibility(int visibility) {
        if (lengthOfStay != null) {
            lengthOfStay.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                dates.setBackgroundResource(R.drawable.list_middle);
            } else {
                dates.setBackgroundResource(R.drawable.list_bottom);
            }
        }
    }

    @Inject
    public void setParameterSummarizer(ParameterSummarizer parameterSummarizer) {
        this.summarizer = parameterSummarizer;
    }

    /**
     * Whole days from slice0's date to slice1's date; a date and the date seven days later give 7,
     * and reversed order gives a negative count. A missing date on either slice yields 0.
     */
    protected int diffDays(SliceSpec slice0, SliceSpec slice1) {
        if (slice0.getDate() == null || slice1.getDate() == null) {
            return 0;
        }
        Period p = new Period(slice0.getDate(), slice1.getDate(), PeriodType.days());
        return p.getDays();
    }

    public Parameters getParameters() {
        return searchContext.getParameters();
    }

    /**
     * Calendar modes select segment 1 and fixed modes segment 0; the selection is only set when it
     * differs. Pass false when the segment control itself triggered the change so the listener's
     * own choice is not overwritten. The mode is always stored on the search context.
     */
    protected void setupSearchMode(SearchMode searchMode, boolean setSearchType) {
        if (setSearchType) {
            if (searchMode == SearchMode.ROUND_TRIP_CALENDAR || searchMode == SearchMode.ONE_WAY_CALENDAR) {
                if (searchType.getSelectedPosition() != 1) {
                    searchType.setSelection(1);
                }
            } else if (searchType.getSelectedPosition() != 0) {
                searchType.setSelection(0);
            }
        }
        searchContext.setSearchMode(searchMode);
    }

    /**
     * Precondition: the host activity must implement SearchContext, or the cast throws. Final so
     * subclasses cannot skip wiring searchContext and lengthOfStayUtil.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.searchContext = (SearchContext) activity;
        this.lengthOfStayUtil = new LengthOfStayUtil(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // Destination, return date and stay views may be missing from a subclass layout and are
        // null-checked later; origin, dates and search type views are assumed present.
        super.onViewCreated(view, savedState);

        origin = view.findViewById(R.id.origin);
        originCity = (TextView) view.findViewById(R.id.origin_line_1);
        originAirport = (TextView) view.findViewById(R.id.origin_line_2);
        destination = view.findViewById(R.id.destination);
        destinationCity = (TextView) view.findViewById(R.id.destination_line_1);
        destinationAirport = (TextView) view.findViewById(R.id.destination_line_2);

        searchType = (SegmentControl) view.findViewById(R.id.search_type);

        dates = view.findViewById(R.id.dates);
        datesLabel = (TextView) view.findViewById(R.id.dates_date);
        departDate = (TextView) view.findViewById(R.id.depart_date);
        returnDate = (TextView) view.findViewById(R.id.return_date);
        lengthOfStay = view.findViewById(R.id.staying);
        lengthOfStayText = (TextView) view.findViewById(R.id.staying_text);

        // Hook up airport onClick event listeners.
        origin.setOnClickListener(clickListener);
        if (destination != null) {
            destination.setOnClickListener(clickListener);
        }

        dates.setOnClickListener(clickListener);
        if (lengthOfStay != null) {
            lengthOfStay.setOnClickListener(clickListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setupSearchMode(searchContext.getSearchMode(), true);
        searchType.setSelectionChangeListener(new SegmentControl.SelectionChangeListener() {
            // Only a real change of segment invalidates results and converts the parameters, and
            // setupSearchMode then runs with false so the selection is not reset; the form is
            // redrawn on every callback, new choice or not.
            public void choiceChanged(View segmentControlView, int choice, boolean isNewChoice) {
                if (isNewChoice) {
                    searchContext.invalidateResults();
                    switch (choice) {
                    case DATES_FLEXIBLE:
                        convertToFlexibleDates();
                        break;
                    case DATES_SPECIFIC:
                        convertToFixedDates();
                        break;
                    default:
                        break;
                    }
                    setupSearchMode(searchContext.getSearchMode(), false);
                }
                updateFromParameters(searchContext.getParameters());
            }
        });
    }

    abstract protected void convertParameters(SearchMode searchMode, Parameters parameters);

    /**
     * Lets the subclass adapt the parameters to the current mode first, then reads the mode again
     * before syncing the segment and refreshing the views from the adapted parameters.
     */
    public void initializeState() {
        Parameters parameters = searchContext.getParameters();

        convertParameters(searchContext.getSearchMode(), parameters);

        SearchMode searchMode = searchContext.getSearchMode();

        setupSearchMode(searchMode, true);

        updateFromParameters(parameters);
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeState();
    }

    /**
     * Redraws every row from the parameters. With no slices nothing is touched. Airports come from
     * the outbound slice only; a mode-specific branch fills the date and stay rows, and the final
     * step styles empty date text as secondary and filled text as primary.
     */
    private void updateFromParameters(Parameters parameters) {
        List<SliceSpec> slices = parameters.getSlices();
        if (!slices.isEmpty()) {
            SliceSpec outboundSlice = slices.get(0);
            // Setting new text clears any error left by an earlier validate call.
            originAirport.setText(summarizer.airportsText(outboundSlice.getOrigins()));
            originAirport.setError(null);
            originCity.setText(summarizer.cityText(outboundSlice.getOrigins()));
            destinationAirport.setText(summarizer.airportsText(outboundSlice.getDestinations()));
            destinationAirport.setError(null);
            destinationCity.setText(summarizer.cityText(outboundSlice.getDestinations()));

            CalendarParams calendarParams = parameters.getCalendarParams();

            // Both calendar modes show the departure window, starting at the earliest departure
            // with a span of the window's range days and no days before.
            if (searchContext.getSearchMode() == SearchMode.ONE_WAY_CALENDAR
                    || searchContext.getSearchMode() == SearchMode.ROUND_TRIP_CALENDAR) {
                if (calendarParams != null) {
                    LocalDate departDate = calendarParams.getEarliestDeparture();
                    this.departDate.setText(summarizer.datesText(
                        departDate,
                        0,
                        calendarParams.getDepartureRangeDays()));
                    this.departDate.setError(null);
                } else {
                    lengthOfStayText.setText("");
                    this.departDate.setText("");
                }
            }
            // Shows the stay as a midpoint with flex flags. Minimum 6 and maximum 8 give spread 2,
            // length 7, one day before and one after; 7 and 8 give spread 1, length 7, only a day
            // after. This inverts the range stored for a stay length result.
            if (searchContext.getSearchMode() == SearchMode.ROUND_TRIP_CALENDAR) {
                if (calendarParams != null) {
                    int startStay = calendarParams.getMinimumStayDays();
                    int endStay = calendarParams.getMaximumStayDays();
                    int stay = endStay - startStay;
                    int lengthOfStay = startStay + stay / 2;
                    boolean returnDayBefore = stay > 1;
                    boolean returnDayAfter = stay > 0;
                    lengthOfStayText.setText(lengthOfStayUtil.getDurationDescription(
                        lengthOfStay,
                        returnDayBefore,
                        returnDayAfter));
                    lengthOfStayText.setError(null);
                } else {
                    lengthOfStayText.setText("");
                }
                setLengthOfStayVisibility(View.VISIBLE);
            } else {
                setLengthOfStayVisibility(View.GONE);
            }

            // One-way calendar searches still carry a stay length, reset to the default on each
            // redraw.
            if (searchContext.getSearchMode() == SearchMode.ONE_WAY_CALENDAR && calendarParams != null) {
                calendarParams.setStayLength(DEFAULT_STAY_LENGTH);
            }

            // Fixed-date modes show "Depart: " and "Return: " labels with the label word tinted,
            // followed by the date and its flex days.
            if (searchContext.getSearchMode() == SearchMode.ROUND_TRIP
                    || searchContext.getSearchMode() == SearchMode.ONE_WAY) {

                SpannableStringBuilder message = new SpannableStringBuilder("Depart: ");
                if (outboundSlice.getDate() != null) {
                    // Span 0 to 7 covers the seven characters of the label before its trailing
                    // space.
                    message.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.secondary_text)),
                        0,
                        7,
                        0);
                    message.append(summarizer.datesText(
                        outboundSlice.getDate(),
                        outboundSlice.getDaysBefore(),
                        outboundSlice.getDaysAfter()));
                    departDate.setText(message);
                } else {
                    departDate.setText("");
                }
                departDate.setError(null);

                if (returnDate != null) {
                    // The return date comes from the second slice when there is one; a one-way
                    // search with a single slice shows an empty return line.
                    LocalDate returnDate = null;
                    SliceSpec inboundSlice = null;
                    if (slices.size() >= 2) {
                        inboundSlice = slices.get(1);
                        returnDate = inboundSlice.getDate();
                    }
                    if (returnDate != null) {
                        // Reuses the builder: clear drops the depart text and its span before the
                        // return label is written.
                        message.clear();
                        message.append("Return: ");
                        message.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.secondary_text)),
                            0,
                            7,
                            0);
                        message.append(summarizer.datesText(
                            returnDate,
                            inboundSlice.getDaysBefore(),
                            inboundSlice.getDaysAfter()));
                        this.returnDate.setText(message);
                    } else {
                        this.returnDate.setText("");
                    }
                    this.returnDate.setError(null);
                }
                setLengthOfStayVisibility(View.GONE);
                // Fixed-date modes drop any calendar params, so switching back to a calendar mode
                // needs them rebuilt.
                parameters.setCalendarParams(null);
            } else {
                // Calendar modes hide the return date row, as dates there come from the departure
                // window and stay.
                setReturnDateVisibility(View.GONE);
            }

            departDate.setTextAppearance(
                getActivity(),
                departDate.getText().equals("") ? R.style.Secondary : R.style.Primary);
            if (returnDate != null) {
                returnDate.setTextAppearance(
                    getActivity(),
                    returnDate.getText().equals("") ? R.style.Secondary : R.style.Primary);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves parameters and cached results untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        searchContext.invalidateResults();

        Parameters parameters = searchContext.getParameters();

        // Undoes createRequestCode: shifting right drops the endpoint bit and the mask keeps the
        // 15 bits that held the request. A code of 3 gives request 1 and endpoint ORIGIN; a code
        // of 2 gives request 1 and endpoint DESTINATION.
        int request = (requestCode >> 1) & 0x7fff;
        // The lowest bit of the request code marks the origin endpoint.
        SelectedAirportDbAdapter.Endpoint endpoint = (requestCode & 1) == 1
                ? SelectedAirportDbAdapter.Endpoint.ORIGIN
                : SelectedAirportDbAdapter.Endpoint.DESTINATION;

        // Expects at least one slice; get(0) throws on an empty list.
        List<SliceSpec> slices = parameters.getSlices();
        SliceSpec outboundSlice = slices.get(0);
        SliceSpec inboundSlice = null;
        if (slices.size() > 1) {
            inboundSlice = slices.get(1);
        }

        switch (request) {
        case REQUEST_SELECT_AIRPORT:
            ArrayList<String> airportList = data.getStringArrayListExtra("airportList");
            // The return slice mirrors the outbound one, so a picked origin becomes the return
            // destination and a picked destination the return origin.
            if (endpoint == SelectedAirportDbAdapter.Endpoint.ORIGIN) {
                outboundSlice.setOrigins(airportList);
            } else {
                outboundSlice.setDestinations(airportList);
            }
            if (inboundSlice != null) {
                if (endpoint == SelectedAirportDbAdapter.Endpoint.ORIGIN) {
                    inboundSlice.setDestinations(airportList);
                } else {
                    inboundSlice.setOrigins(airportList);
                }
            }
            break;
        case REQUEST_SELECT_DATE:
            // Each day-before or day-after flag becomes a flex of exactly 1 or 0 days.
            DatesParcel dateSettings = data.getParcelableExtra("dateSettings");
            outboundSlice.setDate(dateSettings.departDate);
            outboundSlice.setDaysBefore(dateSettings.departDayBefore ? 1 : 0);
            outboundSlice.setDaysAfter(dateSettings.departDayAfter ? 1 : 0);
            // Return values are only applied when a second slice exists and the picker returned a
            // return date.
            if (inboundSlice != null && dateSettings.returnDate != null) {
                inboundSlice.setDate(dateSettings.returnDate);
                inboundSlice.setDaysBefore(dateSettings.returnDayBefore ? 1 : 0);
                inboundSlice.setDaysAfter(dateSettings.returnDayAfter ? 1 : 0);
            }
            break;
        case REQUEST_SELECT_CALENDAR_RANGE:
            dateSettings = data.getParcelableExtra("dateSettings");
            CalendarParams calendarParams = parameters.getCalendarParams();
            // Earliest departure is written even when the picker returned none.
            calendarParams.setEarliestDeparture(dateSettings.calendarWindowStart);
            if (dateSettings.calendarWindowStart != null
                    && dateSettings.calendarWindowEnd != null) {
                // The window span in days becomes the departure range; a window opened by
                // startDateSelection, if unchanged, yields 28.
                Period period = new Period(
                        dateSettings.calendarWindowStart,
                        dateSettings.calendarWindowEnd,
                        PeriodType.days());
                int rangeDays = period.getDays();
                Log.v(TAG, "range days:       " + rangeDays);
                calendarParams.setDepartureRangeDays(rangeDays);
            } else {
                calendarParams.setDepartureRangeDays(DEFAULT_DEPARTURE_RANGE_DAYS);
            }
            break;
        case REQUEST_SELECT_STAY_LENGTH:
            // Turns a length and two flags into a stay range: length 7 with both flags gives 6 to
            // 8, with only the after flag 7 to 8, with neither 7 to 7. Calendar params are created
            // if absent so the range has somewhere to go.
            int lengthOfStay = data.getIntExtra("days", DEFAULT_STAY_LENGTH);
            boolean returnDayBefore = data.getBooleanExtra("returnDayBefore", false);
            boolean returnDayAfter = data.getBooleanExtra("returnDayAfter", false);
            calendarParams = parameters.getCalendarParams();
            if (calendarParams == null) {
                calendarParams = new CalendarParams();
                parameters.setCalendarParams(calendarParams);
            }
            int startingStay = returnDayBefore ? (lengthOfStay - 1) : lengthOfStay;
            int endingStay = returnDayAfter ? (lengthOfStay + 1) : lengthOfStay;
            calendarParams.setStayLengthRange(startingStay, endingStay);
            break;
        }
    }

    // Packs the request into the upper bits and the origin flag into the lowest bit.
    private static int createRequestCode(int requestCode, SelectedAirportDbAdapter.Endpoint endpoint) {
        // Requests of 32768 or more would spill past the 15 bits the decoder keeps, so they are
        // rejected.
        Preconditions.checkArgument(requestCode < 32768);
        // Any endpoint other than ORIGIN, including null from the date and stay pickers, leaves
        // the low bit 0, which the decoder reads as DESTINATION; those requests do not use the
        // endpoint.
        return requestCode << 1 | (endpoint == SelectedAirportDbAdapter.Endpoint.ORIGIN ? 1 : 0);
    }

    /**
     * The endpoint name is sent as both the endpoint to select and the suggestion type.
     */
    private void startAirportSelection(SelectedAirportDbAdapter.Endpoint type) {
        Intent intent = new Intent(getActivity(), AirportSelection.class);
        intent.putExtra("select_endpoint", type.name());
        intent.putExtra("suggest_type", type.name());

        startActivityForResult(intent, createRequestCode(REQUEST_SELECT_AIRPORT, type));
    }

    private void startDateSelection() {
        // Calendar modes open the range picker and fixed modes the single-date picker; the request
        // kind follows the same choice, so the result lands in the matching branch of
        // onActivityResult.
        SearchMode searchMode = searchContext.getSearchMode();
        boolean dateRangeSelection = searchMode == SearchMode.ONE_WAY_CALENDAR
                || searchMode == SearchMode.ROUND_TRIP_CALENDAR;
        Intent intent;
        if (dateRangeSelection) {
            intent = new Intent(getActivity(), CalendarRangeSelection.class);
        } else {
            intent = new Intent(getActivity(), DatesSelection.class);
        }

        DatesParcel dateSettings = new DatesParcel();
        Parameters parameters = searchContext.getParameters();
        List<SliceSpec> slices = parameters.getSlices();
        SliceSpec outboundSlice = slices.get(0);
        if (dateRangeSelection) {
            CalendarParams calendarParams = parameters.getCalendarParams();
            if (calendarParams != null) {
                // The window passed to the range picker spans four weeks from the earliest
                // departure; with no calendar params or no earliest departure the picker gets an
                // empty window.
                dateSettings.calendarWindowStart = calendarParams.getEarliestDeparture();
                if (dateSettings.calendarWindowStart != null) {
                    dateSettings.calendarWindowEnd = dateSettings.calendarWindowStart.plusWeeks(4);
                }
            }
        } else {
            dateSettings.departDate = outboundSlice.getDate();
            // Any positive flex count maps to a true flag, so flex counts above 1 come back as 1
            // after the picker.
            if (outboundSlice.getDaysBefore() > 0) {
                dateSettings.departDayBefore = true;
            }
            if (outboundSlice.getDaysAfter() > 0) {
                dateSettings.departDayAfter = true;
            }

            if (searchContext.getSearchMode() == SearchMode.ROUND_TRIP
                    || searchContext.getSearchMode() == SearchMode.ROUND_TRIP_CALENDAR) {
                dateSettings.roundTrip = true;
                // Round trips need a second slice here; get(1) throws if it is missing.
                SliceSpec inboundSlice = slices.get(1);
                dateSettings.returnDate = inboundSlice.getDate();
                if (inboundSlice.getDaysBefore() > 0) {
                    dateSettings.returnDayBefore = true;
                }
                if (inboundSlice.getDaysAfter() > 0) {
                    dateSettings.returnDayAfter = true;
                }
            }
        }
        intent.putExtra("dateSettings", dateSettings);

        if (dateRangeSelection) {
            startActivityForResult(
                intent,
                createRequestCode(REQUEST_SELECT_CALENDAR_RANGE, null));
        } else {
            startActivityForResult(intent, createRequestCode(REQUEST_SELECT_DATE, null));
        }
    }

    private void startStayLengthSelection() {
        // Without calendar params the picker opens at the default stay with no flex days;
        // otherwise the stored range is turned back into a midpoint and flags by the same
        // arithmetic updateFromParameters uses.
        int defaultStayLength = DEFAULT_STAY_LENGTH;
        boolean returnDayBeforeDefault = false;
        boolean returnDayAfterDefault = false;
        CalendarParams calendarParams = searchContext.getParameters().getCalendarParams();
        if (calendarParams != null) {
            calendarParams.getMinimumStayDays();
            int startStay = calendarParams.getMinimumStayDays();
            int endStay = calendarParams.getMaximumStayDays();
            int stay = endStay - startStay;
            defaultStayLength = startStay + stay / 2;
            returnDayBeforeDefault = stay > 1;
            returnDayAfterDefault = stay > 0;
        }
        Intent intent;
        intent = new Intent(getActivity(), LengthOfStaySelection.class);
        intent.putExtra("days", defaultStayLength);
        intent.putExtra("returnDayBefore", returnDayBeforeDefault);
        intent.putExtra("returnDayAfter", returnDayAfterDefault);

        startActivityForResult(intent, createRequestCode(REQUEST_SELECT_STAY_LENGTH, null));
    }

    protected abstract void convertToFlexibleDates();

    protected abstract void convertToFixedDates();

    public abstract View onCreateView(
                                      LayoutInflater inflater,
                                      ViewGroup container,
                                      Bundle savedInstanceState);

    /**
     * Appends one message per failed check to the caller's list and marks the offending field with
     * an error. Checks read the displayed text, so updateFromParameters must have run first.
     */
    public void validate(List<String> errorMessages) {
        SearchMode searchMode = searchContext.getSearchMode();
        Context context = getActivity();
        TextViews.check(
            originAirport,
            TextViews.NOT_EMPTY,
            R.string.validation_origin_needed,
            errorMessages);
        TextViews.check(
            destinationAirport,
            TextViews.NOT_EMPTY,
            R.string.validation_destination_needed,
            errorMessages);

        // Equal, non-empty airport texts mean origin and destination match; both fields get the
        // same error.
        if (!originAirport.getText().equals("") && !destinationAirport.getText().equals("")
                && originAirport.getText().equals(destinationAirport.getText())) {
            errorMessages.add(context.getString(R.string.validation_origin_and_destination_same));
            originAirport.setError(context.getString(R.string.validation_origin_and_destination_same));
            destinationAirport.setError(context.getString(R.string.validation_origin_and_destination_same));
        }

        // Each mode needs the date fields it shows: a departure date for fixed modes, a return
        // date only for round trips, a departure window for calendar modes and a stay only for
        // round-trip calendar.
        if (searchMode == SearchMode.ONE_WAY || searchMode == SearchMode.ROUND_TRIP) {
            TextViews.check(
                departDate,
                TextViews.NOT_EMPTY,
                R.string.validation_departure_date_needed,
                errorMessages);
        }
        if (searchMode == SearchMode.ROUND_TRIP) {
            TextViews.check(
                returnDate,
                TextViews.NOT_EMPTY,
                R.string.validation_return_date_needed,
                errorMessages);
        }
        if (searchMode == SearchMode.ONE_WAY_CALENDAR
                || searchMode == SearchMode.ROUND_TRIP_CALENDAR) {
            TextViews.check(
                departDate,
                TextViews.NOT_EMPTY,
                R.string.validation_departure_date_range_needed,
                errorMessages);
        }
        if (searchMode == SearchMode.ROUND_TRIP_CALENDAR) {
            TextViews.check(
                lengthOfStayText,
                TextViews.NOT_EMPTY,
                R.string.validation_length_of_stay_needed,
                errorMessages);
        }
    }
}

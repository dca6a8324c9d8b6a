/*
 * Lets the user edit the outbound time window and, for round trips, the return time window held in
 * a TimesParcel intent extra, then hands the edited parcel back as the activity result. onCreate
 * only inflates the layout and finds the two range views. onStart reads the extra, fills the views
 * through updateViews and wires the reset and done buttons. The shared listener writes every range
 * change straight into params, and both buttons read or overwrite that same object.
 */
package com.evvitra.android.airshop.input;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.onthefly.boombox.input.TimeRange;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.view.SliceTimeRangeView;

import org.joda.time.LocalTime;

public class TimeSelection extends BaseActivity {

    /**
     * Key used both for the incoming extra and for the extra on the result intent, so callers read
     * the result back under the same name.
     */
    public static final String EXTRA_TIME_SETTINGS = "timeSettings";

    /**
     * Set only in onStart; until then it is null, so the listener and updateViews depend on
     * onStart having found the extra.
     */
    private TimesParcel params;

    private Button clear;
    private Button done;

    private SliceTimeRangeView outboundTimes;
    private SliceTimeRangeView returnTimes;

    /**
     * One listener serves both range views: the id of the view that fired decides whether the
     * outbound or return fields of params receive the new flag and bounds, and any other id is
     * ignored.
     */
    private SliceTimeRangeView.Listener listener = new SliceTimeRangeView.Listener() {
        @Override
        public void rangeChanged(View v, boolean departureTime, LocalTime start, LocalTime end) {
            switch (v.getId()) {
                case R.id.time_range_1:
                    params.outboundIsDepartureTime = departureTime;
                    params.outboundSliceEarliest = start;
                    params.outboundSliceLatest = end;
                    break;
                case R.id.time_range_2:
                    params.returnIsDepartureTime = departureTime;
                    params.returnSliceEarliest = start;
                    params.returnSliceLatest = end;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_select_times);

        outboundTimes = (SliceTimeRangeView) findViewById(R.id.time_range_1);
        returnTimes = (SliceTimeRangeView) findViewById(R.id.time_range_2);
    }

    private void updateViews() {
        // Normalizing first keeps setRange from getting null bounds: times written as empty
        // strings come back as null and are replaced here with the DEPART_ANY start and end.
        params.normalize();

        outboundTimes.setLabelText(params.outboundLabel);
        outboundTimes.setDatesText(params.outboundDates);
        // The view is given the negated departure flag, while the listener stores the flag it
        // reports without negation, so both sides must keep that inversion consistent.
        outboundTimes.setRange(params.outboundSliceEarliest, params.outboundSliceLatest,
                !params.outboundIsDepartureTime);
        outboundTimes.setListener(listener);
        // For one-way trips the return view is hidden and gets no listener, so the return fields
        // of params are never changed from it.
        if (params.roundTrip) {
            returnTimes.setLabelText(params.returnLabel);
            returnTimes.setDatesText(params.returnDates);
            returnTimes.setRange(params.returnSliceEarliest, params.returnSliceLatest,
                    !params.returnIsDepartureTime);
            returnTimes.setVisibility(View.VISIBLE);
            // The outbound row uses the top-of-list background when the return row shows beneath
            // it, and the single-item background when it stands alone.
            outboundTimes.setBackgroundResource(R.drawable.list_top);
            returnTimes.setListener(listener);
        } else {
            returnTimes.setVisibility(View.GONE);
            outboundTimes.setBackgroundResource(R.drawable.list_single);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        params = (TimesParcel) getIntent().getParcelableExtra(EXTRA_TIME_SETTINGS);
        if (params == null) {
            // this Activity should be started with one extra: EXTRA_TIME_SETTINGS
            setResult(RESULT_CANCELED);
            // Because this branch skips the else part, the buttons get no click handlers when the
            // extra is missing.
            finish();
        } else {
            updateViews();

            // The handlers are set again on each onStart; setOnClickListener replaces the previous
            // handler rather than adding one.
            clear = (Button) findViewById(R.id.reset);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset puts both slices back to a departure-time DEPART_ANY range, including
                    // the hidden return slice of a one-way trip, then redraws.
                    params.outboundIsDepartureTime = true;
                    params.outboundSliceEarliest = TimeRange.DEPART_ANY.getStart();
                    params.outboundSliceLatest = TimeRange.DEPART_ANY.getEnd();
                    params.returnIsDepartureTime = true;
                    params.returnSliceEarliest = TimeRange.DEPART_ANY.getStart();
                    params.returnSliceLatest = TimeRange.DEPART_ANY.getEnd();
                    updateViews();
                }
            });

            done = (Button) findViewById(R.id.done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result carries the edited params under EXTRA_TIME_SETTINGS; the caller
                    // only sees it when the code is RESULT_OK.
                    Intent result = new Intent();
                    result.putExtra(EXTRA_TIME_SETTINGS, params);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        }
    }
}

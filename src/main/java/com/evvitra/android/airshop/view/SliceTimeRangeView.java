/*
 * Shows one trip slice's label, its dates and a window of acceptable times, which the user edits
 * with a 12-step range bar of 2-hour steps and a depart/arrive segment control. Both controls
 * write into the shared timeRange, refresh the description text from it and report the new window
 * to the optional Listener. setRange loads a window from code: it maps hours onto bar steps and
 * detaches both internal listeners while doing so, so these updates are not echoed back. setRange
 * has to run before either control is touched, because both callbacks dereference timeRange.
 */
package com.evvitra.android.airshop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.TimeRange;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.RangeBar;
import com.evvitra.android.airshop.SegmentControl;

import org.joda.time.LocalTime;

public class SliceTimeRangeView extends FrameLayout {
    public interface Listener {
        /**
         * Receives the whole current window on every change; isDepartTime is false when the times
         * are arrivals.
         */
        public void rangeChanged(View v, boolean isDepartTime, LocalTime start, LocalTime end);
    }

    private static final int NUMBER_STEPS = 12; // 24 hrs / 2 hrs
    private static final int TIME_STEP_HRS = 2; // 2 hrs

    private static final int POSITION_DEPARTURE = 0;
    private static final int POSITION_ARRIVAL = 1;

    private Listener listener;
    private TextView sliceLabel;
    private TextView sliceDates;
    private SegmentControl departArrive;
    private RangeBar rangeBar;
    private TextView rangeText;

    /**
     * Window being edited; setRange creates it, and both control callbacks then change it in
     * place.
     */
    private TimeRange timeRange;

    public SliceTimeRangeView(Context context) {
        this(context, null);
    }

    public SliceTimeRangeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliceTimeRangeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.search_slice_times, this);

        sliceLabel = (TextView) findViewById(R.id.slice_label);
        sliceDates = (TextView) findViewById(R.id.slice_dates);
        departArrive = (SegmentControl) findViewById(R.id.depart_arrive);
        rangeBar = (RangeBar) findViewById(R.id.times_range);
        // Bar positions run from 0 to 12, each worth TIME_STEP_HRS hours, so position 12 stands
        // for the end of the day.
        rangeBar.setMax(NUMBER_STEPS);
        rangeText = (TextView) findViewById(R.id.times_range_description);

        // listen to selection changes
        departArrive.setSelectionChangeListener(departArriveChange);
        rangeBar.setOnRangeBarChangeListener(rangeListener);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLabelText(String label) {
        sliceLabel.setText(label);
    }

    public void setDatesText(String dates) {
        sliceDates.setText(dates);
    }

    /**
     * Set displayed range.
     *
     * @param start earliest acceptable time
     * @param end latest acceptable time
     * @param arrivalTime specify if {@code start} and {@code end} are arrivals or departures
     */
    public void setRange(LocalTime start, LocalTime end, boolean arrivalTime) {
        timeRange = new TimeRange(start, end, arrivalTime);

        // Detached so the bar setters below cannot fire rangeListener, which would rewrite
        // timeRange from rounded steps and notify the outer listener.
        rangeBar.setOnRangeBarChangeListener(null);
        // Minutes are dropped and the hour is rounded to the nearest step: 07:00 gives 7 / 2 =
        // 3.5, which rounds to 4 and displays as 08:00; 23:00 gives 11.5, which rounds to 12, the
        // last position.
        rangeBar.setRangeMin(Math.round(timeRange.getStart().getHourOfDay() / (float) TIME_STEP_HRS));
        rangeBar.setRangeMax(Math.round(timeRange.getEnd().getHourOfDay() / (float) TIME_STEP_HRS));
        rangeText.setText(timeRange.toString());
        rangeBar.setOnRangeBarChangeListener(rangeListener);

        // Same detach-and-reattach pattern, so selecting the segment from code does not trigger
        // departArriveChange.
        departArrive.setSelectionChangeListener(null);
        departArrive.setSelection(arrivalTime ? POSITION_ARRIVAL : POSITION_DEPARTURE);
        departArrive.setSelectionChangeListener(departArriveChange);
    }

    private final SegmentControl.SelectionChangeListener departArriveChange = new SegmentControl.SelectionChangeListener() {
        @Override
        public void choiceChanged(View v, int position, boolean isChecked) {
            // Only the newly checked segment is handled, so the unchecking callback from the other
            // segment is ignored.
            if (isChecked) {
                boolean isDepartTime = position == POSITION_DEPARTURE;
                timeRange.setArrivalTime(!isDepartTime);
                rangeText.setText(timeRange.toString());
                if (listener != null) {
                    listener.rangeChanged(SliceTimeRangeView.this, isDepartTime, timeRange.getStart(), timeRange.getEnd());
                }
            }
        }
    };

    private final RangeBar.OnRangeBarChangeListener rangeListener = new RangeBar.OnRangeBarChangeListener() {
        @Override
        public void onRangeChanged(RangeBar rangeBar, int originalLower, int originalUpper, boolean fromUser) {
            LocalTime midnight = LocalTime.MIDNIGHT;

            // The step index times two hours is added to midnight, so a lower index of 3 gives
            // 06:00.
            timeRange.setStart(midnight.plusHours(originalLower * TIME_STEP_HRS));
            // The top position would be midnight plus 24 hours, which a Joda LocalTime wraps
            // around to 00:00, so the end of DEPART_ANY is used instead.
            if (originalUpper >= NUMBER_STEPS)
                timeRange.setEnd(TimeRange.DEPART_ANY.getEnd());
            else
                timeRange.setEnd(midnight.plusHours(originalUpper * TIME_STEP_HRS));

            rangeText.setText(timeRange.toString());

            if (listener != null) {
                // The depart/arrive mode is read from timeRange, since the bar only changes the
                // times.
                boolean isDepartTime = !timeRange.isArrivalTime();
                listener.rangeChanged(SliceTimeRangeView.this, isDepartTime, timeRange.getStart(), timeRange.getEnd());
            }
        }
    };
}

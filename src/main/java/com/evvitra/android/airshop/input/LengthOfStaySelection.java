package com.evvitra.android.airshop.input;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseListActivity;

import org.joda.time.Period;

/**
 * Picker for a trip length: a list of DURATION_CHOICES plus optional one-night-shorter and
 * one-night-longer checkboxes. The done button returns days and both flags as extras with
 * RESULT_OK.
 */
public class LengthOfStaySelection extends BaseListActivity {

    /**
     * Length of stay in days.
     */
    public static final String EXTRA_LENGTH_DAYS = "days";
    
    /** Boolean return value for whether to change return day by one day before */
    public static final String EXTRA_DAY_BEFORE = "returnDayBefore";

    /** Boolean return value for whether to change return day by one day after */
    public static final String EXTRA_DAY_AFTER = "returnDayAfter";

    /** Util to handle +/- day computation */
    private LengthOfStayUtil util;
    
    private ListView listView;
    private Button done;
    private TextView selectedLength;
    
    /** Return period value as days */
    private int days;

    private CheckBox beforeLength;
    private CheckBox afterLength;

    private boolean before;
    private boolean after;

    private SpannableStringBuilder afterCheckLabel;
    private SpannableStringBuilder beforeCheckLabel;

    private View beforeAfter;

    /** 
     * Create view and set list listener to return selected item.  
     * The selected length in days is returned in the extra
     * identified by {@link #EXTRA_LENGTH_DAYS}.
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        util = new LengthOfStayUtil(this);
        
        setContentView(R.layout.stay_picker);

        // Just use built-in list bindings for this.
        ListAdapter adapter = new ArrayAdapter<Period>(this, R.layout.list_item_single_centered, LengthOfStayUtil.DURATION_CHOICES) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Set duration string manually.  It's a custom format.
                TextView view = (TextView) super.getView(position, convertView, parent);
                // ArrayAdapter alone would show Period.toString(), the ISO form such as "P7D", so
                // the label is replaced with the formatter's text.
                view.setText(util.format(getItem(position)));
                return view;
            }
            
        };
        setListAdapter(adapter);
        
        Intent intent = getIntent();
        // When the caller passes nothing, the defaults are seven days with no range.
        days = intent.getIntExtra(EXTRA_LENGTH_DAYS, 7);
        before = intent.getBooleanExtra(EXTRA_DAY_BEFORE, false);
        after = intent.getBooleanExtra(EXTRA_DAY_AFTER, false);

        // Get handle to child layout views
        beforeAfter = findViewById(R.id.before_after_buttons);
        beforeLength = (CheckBox) findViewById(R.id.before_length);
        selectedLength = (TextView) findViewById(R.id.selected_length);
        afterLength = (CheckBox) findViewById(R.id.after_length);
        
        // Both labels keep a fixed three-character "or " prefix. setSelectedItem appends or
        // replaces only the text after it.
        beforeCheckLabel = new SpannableStringBuilder("or ");
        afterCheckLabel = new SpannableStringBuilder("or ");

        beforeLength.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click already toggles the CheckBox's own checked state, so flipping the flag
                // keeps the two in step.
                before = !before;
                updateLengthOfStay();
            }
        });
        
        afterLength.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                after = !after;
                updateLengthOfStay();
            }
        });

        // Don't show button backgrounds around checkboxes
        beforeLength.setBackgroundResource(0);
        afterLength.setBackgroundResource(0);
        
        // Restores the caller's flags. setSelectedItem, run from onStart, may still clear them for
        // the chosen length.
        afterLength.setChecked(after);
        beforeLength.setChecked(before);
        
        listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setFocusableInTouchMode(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // setSelectedItem also sets days and refreshes the labels, flags and summary.
                setSelectedItem(position, false);
                days = LengthOfStayUtil.positionToDays(position);
            }
        });

        done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LENGTH_DAYS, days);
                intent.putExtra(EXTRA_DAY_BEFORE, before);
                intent.putExtra(EXTRA_DAY_AFTER, after);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Runs on every start, so coming back reselects the current days. A month entry round-trips:
     * 60 days gives position 31, then 60 again. But 45 days lands on position 30 and becomes 30.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Select the initial length and scroll it into view
        setSelectedItem(LengthOfStayUtil.daysToPosition(days), true);
    }
    
    /**
     * Set the selected item to the given position.
     * 
     * @param position position of selected item
     * @param scrollIntoView true to scroll the selected item into view
     */
    public void setSelectedItem(int position, boolean scrollIntoView) {
        // Days are derived from the position, so a value that is not a list entry is snapped to
        // one here.
        this.days = LengthOfStayUtil.positionToDays(position);
        listView.setItemChecked(position, true);
        // The offset of 2 leaves two earlier entries above the selection.
        if(scrollIntoView) {
          // Scroll to selected item so there are two options before it visible
          listView.setSelection(position - 2);          
        }

        // Day ranges are only offered below a month
        if (days < 30) {
            beforeAfter.setVisibility(View.VISIBLE);

            // At position 0 the clamp reuses entry 0 only for the label. The checkbox is disabled
            // below.
            Period beforeDuration = LengthOfStayUtil.DURATION_CHOICES[Math.max(0, position - 1)];
            String beforeLengthText = util.format(beforeDuration);
            // Length 3 means only the prefix is present, which happens on the first call. The
            // formatter always prints the stay literal, so the label is longer afterwards and only
            // the text after the prefix is replaced.
            if (beforeCheckLabel.length() == 3) {   // "or " is 3 characters long
                beforeCheckLabel.append(beforeLengthText);
                beforeCheckLabel.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance_Small_Bold), 3, beforeCheckLabel.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                beforeCheckLabel.replace(3, beforeCheckLabel.length(), beforeLengthText);
            }
            beforeLength.setText(beforeCheckLabel);
            // Position 0 (zero nights) has nothing shorter, so the option is disabled and its flag
            // cleared.
            beforeLength.setEnabled(position > 0);
            before = before && position > 0;

            // Position is at most 29 here, so the neighbour is at most entry 30, the first month.
            Period afterDuration = LengthOfStayUtil.DURATION_CHOICES[Math.min(LengthOfStayUtil.DURATION_CHOICES.length - 1, position + 1)];
            String afterLengthText = util.format(afterDuration);
            if (afterCheckLabel.length() == 3) {   // "or " is 3 characters long
                afterCheckLabel.append(afterLengthText);
                afterCheckLabel.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance_Small_Bold), 3, afterCheckLabel.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                afterCheckLabel.replace(3, afterCheckLabel.length(), afterLengthText);
            }
            afterLength.setText(afterCheckLabel);
        } else {
            // Month lengths carry no range. The row is hidden but keeps its layout space, and both
            // flags are forced off so they are not returned.
            this.beforeAfter.setVisibility(View.INVISIBLE);
            this.before = false;
            this.after = false;
        }

        // Keep the checkboxes in step with the flags
        beforeLength.setChecked(before);
        afterLength.setChecked(after);
        
        updateLengthOfStay();
    }
    
    /**
     * Update stay information
     */
    private void updateLengthOfStay() {
        selectedLength.setText(util.getDurationDescription(days, before, after));
    }
    
}

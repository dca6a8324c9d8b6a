/*
 * Compound integer picker laid out as a minus button, a centered number and a plus button, all
 * built in code rather than inflated. A click proposes value - 1 or value + 1, only when that
 * stays within minValue..maxValue, and an optional OnValueChangeListener can veto the step before
 * setValue stores it. setValue stores the number, updates the text and enables or disables each
 * button at the bounds; it ignores out-of-range values without any callback.
 */
package com.evvitra.android.airshop.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvitra.android.airshop.R;

public class Stepper extends LinearLayout {
    private int minValue = 0;
    /**
     * This default upper bound leaves plus usable, and the value < maxValue check also keeps value
     * + 1 from overflowing.
     */
    private int maxValue = Integer.MAX_VALUE;
    private int value;
    private OnValueChangeListener listener;
    private final ImageButton minus;
    private final TextView display;
    private final ImageButton plus;

    public interface OnValueChangeListener {
        /** Return {@code true} if the value should change. */
        public boolean onValueChange(int newValue);
    }

    public Stepper(Context context) {
        this(context, null);
    }

    public Stepper(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;

        setOrientation(HORIZONTAL);

        // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px on each side.
        int defaultPadding = (int) (8 * density);
        setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

        minus = new ImageButton(context);
        minus.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
        minus.setPadding(0, 0, 0, 0);
        minus.setImageResource(R.drawable.minus);
        minus.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        addView(minus);

        // Passing attrs through lets TextView attributes declared on the Stepper element, such as
        // text size, apply to the number.
        display = new TextView(context, attrs);
        display.setBackgroundResource(R.drawable.pax_text_view);

        // fills height, wraps content width and takes the remaining width of the parent
        display.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        display.setGravity(Gravity.CENTER);
        // value still holds the field default of 0 at this point.
        display.setText(Integer.toString(value));

        TypedValue padding = new TypedValue();
        padding.data = 5;
        padding.type = TypedValue.COMPLEX_UNIT_SP;

        // Keeps the number box at least 24 dp wide even when the text is narrow.
        display.setMinWidth( (int) (24 * density) );
        addView(display);

        plus = new ImageButton(context);
        plus.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
        plus.setImageResource(R.drawable.plus);
        plus.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        plus.setPadding(0, 0, 0, 0);
        addView(plus);

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bound is checked first, so the listener is only asked about reachable
                // values; a null listener accepts every step, and a false result leaves value
                // unchanged.
                boolean changeValue = value > minValue && (null == listener || listener.onValueChange(value - 1));
                if (changeValue)
                    decrementValue();
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean changeValue = value < maxValue && (null == listener || listener.onValueChange(value + 1));
                if (changeValue)
                    incrementValue();
            }
        });
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Out-of-range values are dropped silently, and a direct setValue call never consults the
        // listener.
        if (value < minValue || value > maxValue)
            return;

        this.value = value;
        plus.setEnabled(value < maxValue);
        minus.setEnabled(value > minValue);
        display.setText(Integer.toString(value));
    }

    public void incrementValue() {
        // Goes through setValue, so the bounds check and the button states still apply.
        setValue(this.value + 1);
    }

    public void decrementValue() {
        setValue(this.value - 1);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Only the minus button's state is refreshed; a current value already below the new
        // minimum is left as it is.
        minus.setEnabled(value > minValue);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Likewise, only plus is refreshed and value is not clamped to the new maximum.
        plus.setEnabled(value < maxValue);
    }

    public void setOnChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }
}

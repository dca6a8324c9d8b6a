/*
 * Builds a horizontal row of seven weekday name labels once, in the constructor, each taking an
 * equal share of the width.
 */
package com.evvitra.android.airshop.input.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvitra.android.airshop.DateUtils;

public class CalendarDaysHeader extends LinearLayout {
    
    public CalendarDaysHeader(Context context) {
        this(context, null);
    }
    
    public CalendarDaysHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Create header for the days of the week.
        LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // Every label uses the same LayoutParams with weight 1.0, so the seven columns split the
        // row equally; the index 0 to 6 is passed to DateUtils.dayOfWeek for the text.
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(context);
            tv.setText(DateUtils.dayOfWeek(context, i));
            tv.setTextColor(Color.DKGRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            this.addView(tv, lp);
        }
        // The header is not focusable, so focus navigation passes over it.
        setFocusable(false);
    }
}

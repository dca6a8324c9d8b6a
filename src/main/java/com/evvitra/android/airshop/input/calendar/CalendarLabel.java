/*
 * Holds one date for a calendar cell and works out, once in the constructor, its day number text,
 * its short month name and whether the small month label should show. The fields have no setters,
 * so a label keeps the values computed for its date.
 */
package com.evvitra.android.airshop.input.calendar;

import android.text.format.DateUtils;

import org.joda.time.LocalDate;

public class CalendarLabel {

    private LocalDate date;
    
    private int dayOfMonth;
    private int daysInMonth;

    private String monthLabel = null;
    private String dayLabel;

    private boolean showSmallMonth;
    
    public CalendarLabel(LocalDate date) {
        this.date = date;
        dayOfMonth = date.getDayOfMonth();
        daysInMonth = date.dayOfMonth().getMaximumValue();
        dayLabel = Integer.toString(dayOfMonth);
        // Android's getMonthString takes a zero-based month, so Joda's 1 to 12 value is lowered by
        // one; March (3) becomes index 2.
        monthLabel = DateUtils.getMonthString(date.getMonthOfYear() - 1,
                DateUtils.LENGTH_SHORT);
        // True only on the first and last day of the month; in a 30-day month that is days 1 and
        // 30.
        showSmallMonth = (dayOfMonth == 1 || dayOfMonth == daysInMonth);
    }
            
    @Override
    public String toString() { return dayLabel; }

    public LocalDate getDate() {
    	return date;
    }
    
    public int getMonth() {
    	return date.getMonthOfYear();
    }
        
    public int getDayOfMonth() {
    	return date.getDayOfMonth();
    }
    
    /**
     * Computed from the date on each call rather than read from the daysInMonth field; both give
     * the same value.
     */
    public int getDaysInMonth() {
    	return date.dayOfMonth().getMaximumValue();
    }
    
    public String getMonthLabel() {
    	return monthLabel;
    }
    
    public String getDayLabel() {
    	return dayLabel;
    }

    public boolean getShowSmallMonth() {
        return showSmallMonth;
    }
}

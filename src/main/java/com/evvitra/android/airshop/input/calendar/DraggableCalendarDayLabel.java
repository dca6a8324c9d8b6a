/*
 * Keeps state about a drag that outside code stores on a calendar day label: the day and selection
 * flag recorded through setDepartDay and setWasSelectedDate, plus a down position and a corner
 * point, each read back through its getter. When the width is exact, the height is set to 85% of
 * it.
 */
package com.evvitra.android.airshop.input.calendar;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

public class DraggableCalendarDayLabel extends CalendarDayLabel
{

    /**
     * Only set through setDepartDay, so getDepartDay returns null until it has been called.
     */
    private DraggableCalendarDayLabel departDayAtTimeOfActionDown;
    private boolean wasSelectedDate = false;
    /**
     * getDownPosition and getCorner return these same Point objects rather than copies, so a later
     * set call changes the point an earlier caller holds.
     */
    private Point downPosition = new Point();
    private Point corner = new Point();
    
    public DraggableCalendarDayLabel(Context context)
    {
        super(context);
    }

    public DraggableCalendarDayLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DraggableCalendarDayLabel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setDownPosition(int x, int y)
    {
        downPosition.x = x;
        downPosition.y = y;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact width, the height is derived from it;
        // otherwise the default measurement is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, an exact width of 100 px gives a height of 85 px; the cast truncates,
            // so a width of 101 also gives 85.
            int height = (int)(width * 0.85f);

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    public void setDepartDay(DraggableCalendarDayLabel departDay)
    {
        this.departDayAtTimeOfActionDown = departDay;
    }

    public void setWasSelectedDate(boolean wasSelectedDate)
    {
        this.wasSelectedDate = wasSelectedDate;
    }
    
    public boolean wasSelectedDate()
    {
        return wasSelectedDate;
    }
    
    public DraggableCalendarDayLabel getDepartDay()
    {
        return departDayAtTimeOfActionDown;
    }
    
    public Point getDownPosition()
    {
        return downPosition;
    }
    
    public void setCorner(int x, int y)
    {
        corner.x = x;
        corner.y = y;
    }

    public Point getCorner()
    {        
        return corner;
    }
    
}

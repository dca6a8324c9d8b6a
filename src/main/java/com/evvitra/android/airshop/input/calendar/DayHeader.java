/*
 * Draws one centred text string scaled to the view's height, with its size set in pixels through
 * setWidth and setHeight and reported unchanged by onMeasure.
 */
package com.evvitra.android.airshop.input.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DayHeader extends View {

    private String text = null;
    /**
     * Dark gray unless setTextColor is called before the next draw.
     */
    private int textColor = Color.DKGRAY;
    
    // Allow the tile to change its size
    private int mWidth = 0;
    /**
     * Both sizes stay 0 until set, so an unsized header measures 0 by 0.
     */
    private int mHeight = 0;
    
    private Paint textPaint = new Paint();
    
    public DayHeader(Context context) {
        super(context);
    }

    public DayHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Like setText, this only stores the value and does not request a redraw.
     */
    public void setTextColor(int rv)
    {
        textColor = rv;
    }

    public void setText(String rv)
    {
        text = rv;
    }

    /**
     * Only the size setters request a new layout and a redraw.
     */
    public void setWidth(int pixels) {
        mWidth = pixels;
        requestLayout();
        invalidate();
    }

    public void setHeight(int pixels) {
        mHeight = pixels;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }
        
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        // The text is 0.55 of the height with its baseline at 0.75; a 40 px view gives 22 px text
        // at 30 px.
        textPaint.setTextSize(0.55f * getHeight());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // With no text set, nothing is drawn.
        if (text != null) {
            canvas.drawText(text,  0.5f * getWidth(), 0.75f * getHeight(), textPaint);
        }
    }
}

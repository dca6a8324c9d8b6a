/*
 * A text cell that paints itself: optional one-pixel borders along any chosen edges, then its text
 * centered horizontally and vertically in the default text color, without calling TextView's own
 * drawing. Measurement ignores the text and uses the minimum sizes, compound padding and the
 * parent's constraints. setMinWidth and setHeight copy their values into the view's minimums so
 * measurement sees them. Border flags are set through setBorder, which redraws only when a flag
 * changes.
 */
package com.evvitra.android.airshop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class CalendarCellView extends TextView {
    private int borderColor;
    private boolean borderLeft;
    private boolean borderTop;
    private boolean borderRight;
    private boolean borderBottom;
	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();

	public CalendarCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		invalidate();
	}

    /**
     * No redraw is requested here; the new color appears on the next draw, for example after
     * setBorder changes a flag or the text changes.
     */
    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setBorder(boolean left, boolean top, boolean right, boolean bottom) {
        boolean changed = borderLeft != left || borderTop != top || borderRight != right || borderBottom != bottom;

        borderLeft = left;
        borderTop = top;
        borderRight = right;
        borderBottom = bottom;

        if (changed) {
            invalidate();
        }
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		int centerX = (getRight() - getLeft()) / 2;
		int color = getTextColors().getDefaultColor();

        paint.setAntiAlias(true);

        if (borderBottom || borderLeft || borderRight || borderTop) {
            paint.setColor(borderColor);

            // Edges come from the clip bounds, and each border is a 1-pixel strip just inside
            // them.
            canvas.getClipBounds(bounds);

            if (borderLeft) {
                canvas.drawRect(bounds.left, bounds.top, bounds.left + 1, bounds.bottom, paint);
            }

            if (borderTop) {
                canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + 1, paint);
            }

            if (borderRight) {
                canvas.drawRect(bounds.right - 1, bounds.top, bounds.right, bounds.bottom, paint);
            }

            if (borderBottom) {
                canvas.drawRect(bounds.left, bounds.bottom - 1, bounds.right, bounds.bottom, paint);
            }
        }

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(color);
		paint.setTextSize(getTextSize());
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The baseline centers the ascent-to-descent box. With ascent -30, descent 8 and height
        // 60, the box is 38 tall and the spare space is 22, so the baseline is 30 + 11 = 41.
        int baseline = -fontMetrics.ascent;
        int bottomWhiteSpace = fontMetrics.descent - fontMetrics.ascent;
        bottomWhiteSpace = getHeight() - bottomWhiteSpace;
        baseline += bottomWhiteSpace / 2;
		canvas.drawText(getText(), 0, getText().length(), centerX, baseline, paint);
        canvas.restore();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int width;
	    int height;
	
	    if (widthMode == MeasureSpec.EXACTLY) {
	        width = widthSize;
	    } else {
	        width = getSuggestedMinimumWidth();
	    }
	
	    // Padding is added only when the parent does not fix the width. AT_MOST 100 with a
	    // suggested minimum of 40 and padding 10 per side gives 60.
	    if (widthMode != MeasureSpec.EXACTLY) width += getCompoundPaddingLeft() + getCompoundPaddingRight();
	    width = Math.max(width, getSuggestedMinimumWidth());
	
	    if (widthMode == MeasureSpec.AT_MOST) {
	        width = Math.min(widthSize, width);
	    }
	
	    if (heightMode == MeasureSpec.EXACTLY) {
	        height = heightSize;
	    } else {
	        height = getSuggestedMinimumHeight();
	
	        if (heightMode == MeasureSpec.AT_MOST) {
	            height = Math.min(height, heightSize);
	        }
	    }
	
	    // Height padding is added after the AT_MOST clamp. With a minimum of 50, AT_MOST 40 and
	    // padding 10 per side, the result is 60.
	    if (heightMode != MeasureSpec.EXACTLY) height += getCompoundPaddingTop() + getCompoundPaddingBottom();
	
	    setMeasuredDimension(width, height);
	}
	
	@Override
	public void setMinWidth(int minWidth) {
	    super.setMinWidth(minWidth);
	    setMinimumWidth(minWidth);
	}
	
	@Override
	public void setHeight(int height) {
	    super.setHeight(height);
	    setMinimumHeight(height);
	}

}

package com.evvitra.android.airshop.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;

/**
 * Adjusts the text size of the view so that the content fits within the width.
 * <p/>
 * Spanned text is not scaled.
 * </p>
 */
public class AutoScaleTextView extends TextView {
	private static final String TAG = Logging.createTag("AutoScaleTextView");
	private static final boolean DEBUG = false;
	
	private static final int DEFAULT_MIN_TEXT_SIZE_SP = 8;
	
	private float minTextSize;
	private float unscaledTextSize;
	private float lastScaledTextSize;
	
	public AutoScaleTextView(Context context) {
		this(context, null);
	}
	
	public AutoScaleTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}
	
	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Resources resources = context.getResources();
		
		// Require a single line.
		super.setSingleLine();

		// Default to ellipsizing the end.
		if (getEllipsize() == null) {
			setEllipsize(TextUtils.TruncateAt.END);
		}
		
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP, resources.getDisplayMetrics());
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView);
		
		for (int i = 0; i < a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			
			switch (attr) {
			case 0: // minimum text size
				minTextSize = a.getDimension(i, -1);
				break;
			}
		}
		a.recycle();
	}
	
	public void setMinTextSize(float sizeInSp) {
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeInSp, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getTextSize() != lastScaledTextSize) {
			unscaledTextSize = getTextSize();
		}
		else if (unscaledTextSize != lastScaledTextSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, unscaledTextSize);
		}
		
		// Scaling of Spanned text isn't supported, so just pass the call on to the superclass and return.
		CharSequence text = getText();
		if (text instanceof Spanned) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int width = (int) getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		TextPaint textPaint = getPaint();
		float charWidth = (int) Math.ceil(textPaint.measureText(text, 0, text.length()));
		float scaledTextSize = getTextSize();
		
		if (width > 0 && charWidth > width) {
			// Search for a text size between the minimum and the current size that fits the width.
			
			float percentToUse = .5f;
			float lastScaledSize = Float.MAX_VALUE;
			float floorSize = minTextSize;
			float ceilingSize = getTextSize();
			scaledTextSize = floorSize + (ceilingSize - floorSize) * percentToUse;
			float percentError = (charWidth - width) / (float) width;
			
			// Seek to find the right scaling size, but stop once the text fits with less than 10% to spare or the loop stops converging.
			if (percentError > 0) {
				while (scaledTextSize != ceilingSize && scaledTextSize != floorSize) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
					lastScaledTextSize = scaledTextSize;
					charWidth = textPaint.measureText(text, 0, text.length());
					percentError = (charWidth - width) / (float) width;
					
					if (percentError > -0.1 && percentError <= 0) {
						break;
					}
					else {
						if (percentError > 0) {
							ceilingSize = scaledTextSize;
						}
						else {
							floorSize = scaledTextSize;
						}
						
						scaledTextSize = floorSize + (ceilingSize - floorSize) * percentToUse;
						
						if (Math.abs(scaledTextSize - lastScaledSize) < 0.1f) {
							break;
						}
						
						lastScaledSize = scaledTextSize;
					}
				}
			}
			
			Rect textBounds = new Rect();	//used for the height when the text fits
			textPaint.getTextBounds(text.toString(), 0, text.length(), textBounds);
			
			if (percentError > 0) {
				//text was longer than the allotted width, so constrain the width
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else {
				//text fits, so size the view exactly to the text
				int justEnoughSize = (int) Math.ceil(textPaint.measureText(text, 0, text.length())) + getCompoundPaddingLeft() + getCompoundPaddingRight();
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(justEnoughSize, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(textBounds.height(), getLineHeight()) + getCompoundPaddingTop() + getCompoundPaddingBottom(), MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

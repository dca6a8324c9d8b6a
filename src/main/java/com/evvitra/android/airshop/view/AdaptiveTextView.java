package com.evvitra.android.airshop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvitra.android.airshop.R;

/**
 * A single-line {@link TextView} which scales its text horizontally to fit its width, down to a minimum scale factor.
 * If scaling isn't sufficient, the range of the text that the layout has already ellipsized (at the start, middle or end)
 * is ellipsized again so the text fits.
 *
 * The minimum text scale factor can be set using {@link #setMinTextScaleX(float)} or the view's styled attribute.
 */
public class AdaptiveTextView extends TextView {
	
	/** 
	 * Safety margin used when estimating the horizontal scale, to account for inaccuracies in the measured text width.
	 * If too small, the text might not fit; if too large, the text is scaled down further than needed.
	 */
	private static final float SCALE_SAFETY_MARGIN_PCT = 1.03f;
	
	private float minScaleX;
	private TextPaint customTextPaint = new TextPaint();
	private CharSequence originalText;
	private SpannableStringBuilder builder = new SpannableStringBuilder();
	
	public AdaptiveTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		addTextChangedListener(textCacheInvalidator);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AdaptiveTextView);
		// minimum horizontal text scale
		minScaleX = arr.getFloat(0, 1.0f);
		arr.recycle();
		
		//single line, scaled rather than ellipsized by TextView itself
        setEllipsize(null);
        setTextScaleX(1.0f);
        setHorizontallyScrolling(true);
        setMaxLines(1);
	}
	
	public AdaptiveTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AdaptiveTextView(Context context) {
		this(context, null);
	}
	
	public void setMinTextScaleX(float minimumTextScalingFactor) {
		this.minScaleX = minimumTextScalingFactor;
		if ( originalText != null ) {
			setText(originalText);	//force an update because it's potentially been ellipsized
		}
		invalidate();
		requestLayout();
	}
	
	public float getMinTextScaleX() { return minScaleX; }
	
	@Override
	public CharSequence getText() {
		//return the text as it was before it was ellipsized here, if it was
		return (originalText == null ? super.getText() : originalText);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final Layout layout = getLayout();
		
		//measuring in multiple lines isn't supported
		if ( MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && getLineCount() == 1  )  {
				
			customTextPaint.set(layout.getPaint());
			customTextPaint.setTextScaleX(1.0f);
			
			CharSequence text = getText();
			final float desiredWidthInPixels = Layout.getDesiredWidth(text, customTextPaint);
		
			//reduce the actual space if it the text will run up against edges				
			final int leftAndRightAdded = getCompoundPaddingLeft() + getCompoundPaddingRight();
			final int leftAndRightPadding = getPaddingLeft() + getPaddingRight();
			final float actualWidth = MeasureSpec.getSize(widthMeasureSpec) - (leftAndRightAdded + leftAndRightPadding);
			
			if ( actualWidth < desiredWidthInPixels ) {
				
				//try to make the text fit by scaling it
				float widthAfterScaling = applyTextScaleX(customTextPaint, actualWidth, desiredWidthInPixels );
				
				//scaling wasn't enough, so ellipsize the text
				if (actualWidth < widthAfterScaling) {
					applyEllipsisRange(layout, customTextPaint, actualWidth);
				} 
				
			}
			
			//propagate our calculations to the underlying TextView object
			setTextScaleX(customTextPaint.getTextScaleX());
		}
	}
	
	/**
	 * applies a normal scaling of the text (to fit the given actual width)
	 * @param textPaint the paint to apply the scale to
	 * @param actualWidth the current width of the TextView
	 * @param desiredTextWidth the calculated width needed to render the text at "true" scale (scaleX = 1.0f)
	 * @return the new desired width of the text
	 */
	private float applyTextScaleX(TextPaint textPaint, float actualWidth, float desiredTextWidth) {
		final float widthScaleX = Math.max(minScaleX, actualWidth / (SCALE_SAFETY_MARGIN_PCT*desiredTextWidth));
		textPaint.setTextScaleX(widthScaleX);	//SCALE_SAFETY_MARGIN_PCT is a safety margin to make sure the text isn't too close
		return Layout.getDesiredWidth(getText(), textPaint);
	}
	
	private void applyEllipsisRange(Layout layout, TextPaint paint, float width) {
		
		CharSequence layoutText = layout.getText();
		if ( layoutText instanceof Spanned ) {
			
			final Spanned spanned = (Spanned) layoutText;
			TextUtils.TruncateAt whereToEllipsize = null;
			int start = -1;
			int end = -1;
			
			if ( (start = spanned.getSpanStart(TruncateAt.START)) >= 0 ) {
				whereToEllipsize = TruncateAt.START;
				end = spanned.getSpanEnd(TruncateAt.START);
			} else if ( (start = spanned.getSpanStart(TruncateAt.END)) >= 0 ) {
				whereToEllipsize = TruncateAt.END;
				end = spanned.getSpanEnd(TruncateAt.END);
			} else if ( (start = spanned.getSpanStart(TruncateAt.MIDDLE)) >= 0 ) {
				whereToEllipsize = TruncateAt.MIDDLE;
				end = spanned.getSpanEnd(TruncateAt.MIDDLE);
			}
				
			//ellipsize the range the layout already ellipsized again, measuring the rest of the text separately
			if ( whereToEllipsize != null ) {
				
                builder.clear();
                builder.append(layoutText, 0, start).append(layoutText, end, layoutText.length());	//the text outside the range to be ellipsized
                
                float widthOfNotEllipsizableTextInPixels = Layout.getDesiredWidth(builder, paint);
                CharSequence textToEllipsize = layoutText.subSequence(start, end);
                float availableWidthInPixels = width - widthOfNotEllipsizableTextInPixels;
                CharSequence ellipsizedText = TextUtils.ellipsize(textToEllipsize, paint, availableWidthInPixels, whereToEllipsize);
                builder.clear();
                builder.append(layoutText, 0, start).append(ellipsizedText).append(layoutText, end, layoutText.length());	//reassemble the text with the newly ellipsized range
                
                setText(builder);	//set with ellipsized text
                originalText = layoutText;	//record the old text
			}
		}
	}
	
	private final TextWatcher textCacheInvalidator = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			//someone changed the text, clear our cache
			originalText = null;
			requestLayout();
			invalidate();
		}
	};
}

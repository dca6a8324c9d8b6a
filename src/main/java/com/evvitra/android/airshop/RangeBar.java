/*
 * Draws a horizontal track with two draggable thumbs that mark a lower and an upper value between
 * 0 and a maximum, and lets touch move the nearer thumb. Touch input is turned into a value in
 * trackTouchEvent and clamped against the other value and the bounds by setRangeMin or
 * setRangeMax. It then goes to refreshRange, which runs doRefreshRange directly on the thread that
 * built the view and posts it otherwise. doRefreshRange sets the level of the matching track
 * layer, moves the thumb and notifies the listener. onMeasure and onSizeChanged size the track and
 * place both thumbs from the stored values.
 */
package com.evvitra.android.airshop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * A range-bar is a widget for displaying, and changing, a range on a
 * continuous horizontal scale.
 */
public class RangeBar extends View {
	/**
	 * Used only when a press picks a thumb: near either end of the scale it forces the choice so
	 * the thumbs can separate.
	 */
	private static final int MIN_INTERVAL = 1;
	/**
	 * Drawable levels run 0 to 10000, so a value of 25 out of a maximum of 100 becomes level 2500.
	 */
	private static final int MAX_LEVEL = 10000;
    /**
     * Full opacity; scaled by mDisabledAlpha while the view is disabled.
     */
    private static final int NO_ALPHA = 0xFF;
    
    /**
     * While true, invalidateDrawable drops requests.
     */
    private boolean mInDrawing;
    /**
     * When false, onTouchEvent ignores every touch.
     */
    private boolean mIsUserSeekable;
    /**
     * Parent asked to stop intercepting touches during a drag; may be null.
     */
    private ViewParent mTouchParent;

    /**
     * Values live on the scale 0..mMax; mRangeMin belongs to the left thumb and mRangeMax to the
     * right.
     */
    private int mMax;
    private int mRangeMin;
    private int mRangeMax;

    float mDisabledAlpha;
    /**
     * On touch, this offset plus the scaled value from the position of the
     * touch will form the range value. Usually 0.
     */
    float mMinTouchOffset;
	float mMaxTouchOffset;
	
    /**
     * Track drawable whose progress and secondaryProgress layers take their levels from the lower
     * and upper values.
     */
    private Drawable mRangeDrawable;
    /**
     * Each thumb has a normal and a pressed drawable; setThumbPos gives both of a pair the same
     * bounds, so onDraw can swap them without relayout.
     */
    private Drawable mLeftThumbNormal;
    private Drawable mLeftThumbActive;
    private Drawable mRightThumbNormal;
    private Drawable mRightThumbActive;
    
    /**
     * Extra pixels each thumb may extend past either end of the track.
     */
    private int mThumbOffset;
    
    /**
     * Runnable kept for reuse by off-thread refreshes; null while it is posted and not yet run.
     */
    private RefreshRangeRunnable mRefreshRangeRunnable;
    /**
     * Id of the constructing thread; refreshRange runs inline only on this thread.
     */
    private long mUiThreadId;
    private boolean mNoInvalidate;
    private OnRangeBarChangeListener mOnRangeBarChangeListener;

    /**
     * Limits that onMeasure clamps the track drawable's intrinsic size to.
     */
    private int mMinWidth;
    private int mMaxWidth; 
    private int mMinHeight;
    private int mMaxHeight;
    /**
     * Track height in pixels; initRangeBar copies it into both height limits.
     */
    int trackHeight;
    /**
     * Which thumb is pressed: onDraw shows the pressed drawable for it, and a drag moves the left
     * thumb only while mLeftActive is true.
     */
    boolean mLeftActive;
    boolean mRightActive;
    
    /**
     * setPadding stores into these fields instead of the View's padding, and all layout, drawing
     * and touch math reads them.
     */
    private int mPaddingLeft = 20;
    private int mPaddingRight = 20;
    private int mPaddingTop = 4;
    private int mPaddingBottom = 4;
    private TextView textDisplay;
    /**
     * First bitmap met by createDrawableForTile; later bitmaps do not replace it.
     */
    Bitmap mSampleTile;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
    	// Defaults to the platform horizontal progress bar style.
    	this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsUserSeekable = true;
        mUiThreadId = Thread.currentThread().getId();
        // Must come before initRangeBar, which copies trackHeight into the height limits.
        trackHeight = getResources().getDimensionPixelSize(R.dimen.track_height);
        initRangeBar();

        // Until the drawable below is installed, postInvalidate is suppressed, so setRangeDrawable
        // below posts no redraw.
        mNoInvalidate = true;

        // tileify rebuilds the layered track so bitmap layers repeat across a rounded shape.
        Drawable drawable = context.getResources()
                .getDrawable(R.drawable.progress_horizontal);
        if (drawable != null) {
            drawable = tileify(drawable);
            setRangeDrawable(drawable);
        }
        mNoInvalidate = false;

        // Each thumb drawable is a separate instance so left and right can hold different bounds;
        // setCallback lets each one redraw this view.
        mLeftThumbNormal = context.getResources().getDrawable(R.drawable.seek_thumb_normal);
        mLeftThumbNormal.setCallback(this);
        mLeftThumbActive = context.getResources().getDrawable(R.drawable.seek_thumb_pressed);
        mLeftThumbActive.setCallback(this);
        mRightThumbNormal = context.getResources().getDrawable(R.drawable.seek_thumb_normal);
        mRightThumbNormal.setCallback(this);
        mRightThumbActive = context.getResources().getDrawable(R.drawable.seek_thumb_pressed);
        mRightThumbActive.setCallback(this);
        mLeftActive = false;
        mRightActive = false;

        final float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 this gives 16 pixels of extra thumb travel.
        final int thumbOffset = (int) (density * 8);
        setThumbOffset(thumbOffset);
        // The two setters clamp against each other: the minimum is set while mRangeMax is already
        // 100, so 0 is kept, then 100 is kept because 99 is not below 0.
        setRangeMin(0);
        setRangeMax(getMax());
        
        setFocusable(false);
        mDisabledAlpha = 0.5f;
    }
    
    public TextView getTextDisplay() {
		return textDisplay;
	}

	public void setTextDisplay(TextView tv) {
		this.textDisplay = tv;
	}

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Requests layout only if some side changed; the superclass padding is left as it was.
        boolean needInvalidate = false;
        if (mPaddingLeft != left) {
            needInvalidate = true;
            mPaddingLeft = left;
        }
        if (mPaddingTop != top) {
            needInvalidate = true;
            mPaddingTop = top;
        }
        if (mPaddingRight != right) {
            needInvalidate = true;
            mPaddingRight = right;
        }
        if (mPaddingBottom != bottom) {
            needInvalidate = true;
            mPaddingBottom = bottom;
        }
        if (needInvalidate) {
            requestLayout();
        }
    }

    /**
     * Sets the drawable shown when the range changes.
     * 
     * @param d The drawable to set.
     */
    public void setRangeDrawable(Drawable d) {
        if (d != null) {
            // The callback lets the drawable's invalidations reach this view, where verifyDrawable
            // accepts it.
            d.setCallback(this);
        }
        mRangeDrawable = d;
        postInvalidate();
    }

    /**
     * Resets the scale to 0..100 with the whole range selected, fixes width limits at 48 pixels
     * and height limits at the track height.
     */
    private void initRangeBar() {
        mMax = 100;
        mRangeMin = 0;
        mRangeMax = mMax;
        
        final int minWidth = 48;
        final int maxWidth = 48;
        mMinWidth = minWidth;
        mMaxWidth = maxWidth;
        mMinHeight = trackHeight;
        mMaxHeight = trackHeight;
    }

    /**
     * Sets the extra horizontal space, in pixels, that the thumbs may use
     * beyond the ends of the track.
     */
    public void setThumbOffset(int thumbOffset) {
        mThumbOffset = thumbOffset;
        invalidate();
    }

	/**
	 * Is the given drawable a part of this RangeBar?
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Returning true for all five drawables lets their invalidations redraw this view.
		return (who == mLeftThumbNormal) || (who == mRightThumbNormal)
				|| (who == mLeftThumbActive) || (who == mRightThumbActive)
				|| (who == mRangeDrawable) || super.verifyDrawable(who);
	}

    @Override
    public void postInvalidate() {
        // Only the posted variant is gated; direct invalidate() calls still go through.
        if (!mNoInvalidate) {
            super.postInvalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final Drawable progressDrawable = getRangeDrawable();
        if (progressDrawable != null) {
            // Disabled draws at half opacity by default: (int)(255 * 0.5f) is 127.
            progressDrawable.setAlpha(
                    isEnabled() ? NO_ALPHA : (int)(NO_ALPHA * mDisabledAlpha));
        }
    }

    /**
     * Gets the drawable shown when the range changes.
     * 
     * @return The drawable.
     */
    public Drawable getRangeDrawable() {
        return mRangeDrawable;
    }

    @Override
    public void setVisibility(int v) {
        if (getVisibility() != v) {
            super.setVisibility(v);
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // Drops drawable invalidations while mInDrawing is set.
        if (!mInDrawing) {
            super.invalidateDrawable(dr);
        }
    }

    /**
     * Sets the maximum value of the range. The minimum is zero.
     * 
     * @param max The maximum value of the range.
     */
    public synchronized void setMax(int max) {
        // Lowering the maximum pulls values above it down, so max 50 with 20..80 leaves 20..50,
        // and if both exceed it they end up equal; drawable levels, thumbs and listener are not
        // refreshed here.
        int progress = mMax = max;
        if (mRangeMin > progress) {
            mRangeMin = progress;
        }
        if (mRangeMax > progress) {
            mRangeMax = progress;
        }
    }

    /**
     * @return The maximum value of the range.
     */
    public synchronized int getMax() {
        return mMax;
    }

    /**
     * @return The current lower value of the range.
     */
    public synchronized int getRangeMin() {
        return mRangeMin;
    }
    
    /**
     * @return the current upper value of the range.
     */
    public synchronized int getRangeMax() {
        return mRangeMax;
    }
    
    /**
     * Runs after mRangeMin changes: a touch marks the left thumb pressed, the left thumb is moved
     * keeping its vertical bounds, and the listener gets both current values.
     */
    void onRangeMinRefresh(float scale, boolean fromTouch) {
        if (fromTouch) {
            mLeftActive = true;
            mRightActive = false;
        }
        setThumbPos(getWidth(), getHeight(), false, scale, Integer.MIN_VALUE);
        invalidate();
    	if (mOnRangeBarChangeListener != null) {
    		mOnRangeBarChangeListener.onRangeChanged(this, getRangeMin(), getRangeMax(), fromTouch);
    	}
    }

    /**
     * Same as onRangeMinRefresh, for the right thumb and mRangeMax.
     */
    void onRangeMaxRefresh(float scale, boolean fromTouch) {
        if (fromTouch) {
            mLeftActive = false;
            mRightActive = true;
        }
        setThumbPos(getWidth(), getHeight(), true, scale, Integer.MIN_VALUE);
        invalidate();
    	if (mOnRangeBarChangeListener != null) {
    		mOnRangeBarChangeListener.onRangeChanged(this, getRangeMin(), getRangeMax(), fromTouch);
    	}
    }

    /**
     * A callback that notifies clients when the range has been changed. This includes
     * changes that were initiated by the user through a touch gesture.
     */
    public static interface OnRangeBarChangeListener {

        /**
         * Notification that the range has changed. Clients can use the fromUser parameter
         * to distinguish user-initiated changes from those that occurred programmatically.
         * 
         * @param seekBar The RangeBar whose range has changed
         * @param rangeMin The current lower value of the range
         * @param rangeMax The current upper value of the range
         * @param fromUser True if the range change was initiated by the user.
         */
        void onRangeChanged(RangeBar seekBar, int rangeMin, int rangeMax, boolean fromUser);
    }
    
    /**
     * Only one listener is held; a new one replaces the old and null removes it.
     */
    public void setOnRangeBarChangeListener(OnRangeBarChangeListener l) {
    	mOnRangeBarChangeListener = l;
    }

	/**
	 * Rebuilds a LayerDrawable layer by layer through createDrawableForTile, marking the
	 * secondaryProgress layer for clipping, and copies each id so doRefreshRange can still find
	 * layers by id; any other drawable is returned as is.
	 */
	private Drawable tileify(Drawable drawable) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable) drawable;
            final int N = background.getNumberOfLayers();
            Drawable[] outDrawables = new Drawable[N];

            for (int i = 0; i < N; i++) {
                int id = background.getId(i);
                outDrawables[i] = createDrawableForTile(
                        background.getDrawable(i),
                        (id == android.R.id.secondaryProgress));
            }

            LayerDrawable newBg = new LayerDrawable(outDrawables);

            for (int i = 0; i < N; i++) {
                newBg.setId(i, background.getId(i));
            }

            return newBg;
            
        }
		return drawable;
    }

    private Drawable createDrawableForTile(Drawable drawable, boolean tiled) {
        // A bitmap layer becomes a rounded shape filled with the bitmap repeated across and
        // clamped vertically; a clipped layer is wrapped in a left-anchored ClipDrawable, so level
        // 5000 shows the left half. Other layers are returned unchanged.
        if (drawable instanceof BitmapDrawable) {

            final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (mSampleTile == null) {
                mSampleTile = tileBitmap;
            }

            final Drawable shapeDrawable = new ShapeDrawable(getDrawableShape());
            final BitmapShader bitmapShader = new BitmapShader(tileBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            ((ShapeDrawable) shapeDrawable).getPaint().setShader(bitmapShader);
            return (tiled ? new ClipDrawable(shapeDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL) : shapeDrawable);
        }
        return drawable;
    }
    
    Shape getDrawableShape() {
        // One x and y radius per corner, all 5 pixels, with no inner cut-out.
        final float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        return new RoundRectShape(roundedCorners, null, null);
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int ow, int oh) {
        // Values become fractions of max, or 0 when max is 0 so nothing divides by zero. The local
        // trackHeight shadows the field and is capped by mMaxHeight. If the thumb is taller than
        // the track, thumbs sit at the top and the track is inset by half the difference: with 30
        // pixels of padded height, a 30-pixel thumb and a 10-pixel track, the track spans 10 to
        // 20. Otherwise the track fills the padded height and thumbs are centred in it.
        Drawable d = getRangeDrawable();
        Drawable lthumb = mLeftThumbNormal;
        Drawable rthumb = mRightThumbNormal;

        int thumbHeight = lthumb == null ? 0 : lthumb.getIntrinsicHeight();
        
        int trackHeight = Math.min(mMaxHeight, h - mPaddingTop - mPaddingBottom);
        final int max = getMax();
        
        float scale = max > 0 ? (float) getRangeMin() / (float) max : 0;
        float scale2 = max > 0 ? (float) getRangeMax() / (float) max : 0;

        if (thumbHeight > trackHeight) {
            if (lthumb != null) {
                setThumbPos(w, h, false, scale, 0);
            }
            if (rthumb != null) {
                setThumbPos(w, h, true, scale2, 0);
            }
            int trackOffset = (thumbHeight - trackHeight) / 2;
            if (d != null) {
                d.setBounds(0, trackOffset,
                        w - mPaddingRight - mPaddingLeft, h
                                - mPaddingBottom - trackOffset - mPaddingTop);
            }
        } else {
            if (d != null) {
                d.setBounds(0, 0, w - mPaddingRight - mPaddingLeft, h
                        - mPaddingBottom - mPaddingTop);
            }
            int thumbOffset = (trackHeight - thumbHeight) / 2;
            if (lthumb != null) {
                setThumbPos(w, h, false, scale, thumbOffset);
            }
            if (rthumb != null) {
                setThumbPos(w, h, true, scale2, thumbOffset);
            }
        }  
    }

    /**
     * Travel width is the padded width minus one thumb plus twice mThumbOffset, and x is scale
     * times that; onDraw shifts by mPaddingLeft - mThumbOffset, so scale 0 starts the thumb
     * mThumbOffset pixels before the track. Example: width 300, padding 20 each side, thumb 40,
     * offset 16 give travel 252, and scale 0.5 gives x 126. Both thumbs take their size from the
     * left normal drawable.
     */
    private void setThumbPos(int w, int h, boolean right, float scale, int gap) {
        Drawable lthumb = mLeftThumbNormal;
        int available = w - mPaddingLeft - mPaddingRight;
        final int thumbWidth = lthumb.getIntrinsicWidth();
        final int thumbHeight = lthumb.getIntrinsicHeight();
        available -= thumbWidth;

        // The extra space for the thumb to move on the track
        available += mThumbOffset * 2;

        int thumbPos = (int) (scale * available);

        int topBound, bottomBound;
        // Integer.MIN_VALUE keeps the current vertical bounds, read from the left normal thumb
        // even when placing the right one; any other gap is the top edge.
        if (gap == Integer.MIN_VALUE) {
            Rect oldBounds = lthumb.getBounds();
            topBound = oldBounds.top;
            bottomBound = oldBounds.bottom;
        } else {
            topBound = gap;
            bottomBound = gap + thumbHeight;
        }

        if (right == false) {
        	lthumb.setBounds(thumbPos, topBound, thumbPos + thumbWidth,
	        		bottomBound);        	
        	mLeftThumbActive.setBounds(thumbPos, topBound, thumbPos + thumbWidth,
	        		bottomBound);
        }
        else {
        	mRightThumbNormal.setBounds(thumbPos, topBound, thumbPos + thumbWidth,
	        		bottomBound);        	
        	mRightThumbActive.setBounds(thumbPos, topBound, thumbPos + thumbWidth,
	        		bottomBound);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The track is drawn first and the right thumb last, so the right thumb lies on top where
        // they overlap.
        Drawable d = mRangeDrawable;

        // Translate canvas to drawing position as padding might exist
        if (d != null) { 
            // Translate canvas to drawing position
            canvas.save();
            canvas.translate(mPaddingLeft, mPaddingTop);
            d.draw(canvas);
            canvas.restore();
        }
        
        Drawable lthumb = mLeftActive ? mLeftThumbActive : mLeftThumbNormal;
        if (lthumb != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(mPaddingLeft - mThumbOffset, mPaddingTop);
            lthumb.draw(canvas);
            canvas.restore();
        }
        
        Drawable rthumb = mRightActive ? mRightThumbActive : mRightThumbNormal;
        if (rthumb != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(mPaddingLeft - mThumbOffset, mPaddingTop);
            rthumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants the track's intrinsic size clamped to the min and max limits, height raised to the
        // thumb height, plus padding; with no drawable only the padding is asked for. Example:
        // intrinsic width 200 clamps to 48, plus 40 padding asks for 88 before resolveSize applies
        // the spec.
        Drawable d = getRangeDrawable();
        Drawable lthumb = mLeftThumbNormal;
        int thumbHeight = lthumb == null ? 0 : lthumb.getIntrinsicHeight();
        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, d.getIntrinsicWidth()));
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, d.getIntrinsicHeight()));
            dh = Math.max(thumbHeight, dh);
        }

        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning false lets the event go elsewhere; otherwise every action is consumed.
    	if (!mIsUserSeekable || !isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
	        // A press picks a thumb and jumps it to the touch point.
	        case MotionEvent.ACTION_DOWN:
	            trackTouchEvent(event);
	            break;
	
	        case MotionEvent.ACTION_MOVE:
	            // A move drags the thumb picked on press, then asks the parent not to intercept so
	            // a scrolling container keeps out of the drag.
	            trackTouchEvent(event);
	            attemptClaimDrag();
	            break;
	
	        case MotionEvent.ACTION_UP: {
	        	// Lifting or cancelling clears the pressed look but keeps both values.
	        	resetThumbs();
	            break;
	        }
	        case MotionEvent.ACTION_CANCEL: {
	        	resetThumbs();
	            break;
	        }
        }
        return true;
    }
    
    private void resetThumbs() {
        mLeftActive = false;
        mRightActive = false;
        invalidate();
    }

    /**
     * Sets the parent that is asked not to intercept touch events while a
     * thumb is being dragged.
     * 
     * @param vp the parent to notify
     */
    public void setTouchParent(ViewParent vp) {
    	mTouchParent = vp;
	}

    private void attemptClaimDrag() {
        // Does nothing until setTouchParent has been called.
        if (mTouchParent != null) {
            mTouchParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackTouchEvent(MotionEvent event) {
        // Left of the padding maps to 0, right of it to max, otherwise to the fraction across the
        // padded width. Example: width 300, padding 20, x 160 gives 140/260 of max 100, about
        // 53.8, stored as 53.
        final int width = getWidth();
        final int available = width - mPaddingLeft - mPaddingRight;
        final int x = (int) event.getX();
        float scale;
        float progress = 0;
        if (x < mPaddingLeft) {
            scale = 0.0f;
        } else if (x > width - mPaddingRight) {
            scale = 1.0f;
        } else {
            scale = (float) (x - mPaddingLeft) / (float) available;
            // The offset is added only inside the track, not at the clamped ends.
            progress = mMinTouchOffset;
        }

        final int max = getMax();
        progress += scale * max;

        // Clamped again because the offset can push the value outside 0..max.
        if (progress < 0) {
        	progress = 0;
        } else if (progress > max) {
        	progress = max;
        }

        float leftDist = Math.abs((float)mRangeMin - progress);
        float rightDist = Math.abs((float)mRangeMax - progress);

        // During a move the left thumb follows if it was picked on press, otherwise the right, and
        // only when it would stay on its own side of the other value.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mLeftActive) {
                if (progress < mRangeMax) {
                    setRangeMin((int)progress, true);
                }
            } else {
                if (progress > mRangeMin) {
                    setRangeMax((int)progress, true);
                }
            }
        } else {
            // The nearer thumb moves and ties go to the right. An upper value of at most 1 forces
            // the right thumb and a lower value within 1 of max forces the left, so when both
            // crowd an end the one that can move inward is picked.
            boolean moveLeft = leftDist < rightDist;
            if (mRangeMax <= MIN_INTERVAL) {
                moveLeft = false;
            } else if (mRangeMin >= max - MIN_INTERVAL) {
                moveLeft = true;
            }
            
            if (moveLeft) {
                setRangeMin((int)progress, true);
            } else {
                setRangeMax((int)progress, true);
            }
        }
    }

    /**
     * The public setters report changes as not coming from touch.
     */
    public synchronized void setRangeMin(int progress) {
        setRangeMin(progress, false);
    }
    
    public synchronized void setRangeMax(int progress) {
        setRangeMax(progress, false);
    }

    /**
     * Carries one refresh to the UI thread; after running it stores itself in
     * mRefreshRangeRunnable so the next off-thread refresh can reuse it.
     */
    private class RefreshRangeRunnable implements Runnable {
        private int mRangeId;
        private int mPosition;
        private boolean mFromTouch;
        /**
         * True for the upper value, as with the gaurd parameter of doRefreshRange.
         */
        private boolean mRight;
        
        RefreshRangeRunnable(boolean gaurd, int rangeId, int position, boolean fromTouch) {
            mRight = gaurd;
            mRangeId = rangeId;
            mPosition = position;
            mFromTouch = fromTouch;
        }
        
        public void run() {
            doRefreshRange(mRight, mRangeId, mPosition, mFromTouch);
            mRefreshRangeRunnable = this; // cache this instance for reuse
        }

        public void setup(boolean gaurd, int rangeId, int position, boolean fromTouch) {
            mRight = gaurd;
            mRangeId = rangeId;
            mPosition = position;
            mFromTouch = fromTouch;
        }
    }
    
    private synchronized void doRefreshRange(boolean gaurd,
            int rangeId, int position, boolean fromTouch) {
        // position becomes a fraction of mMax and sets the level of the layer with rangeId, or of
        // the whole drawable if none has it; position 25 of max 100 gives level 2500. The left
        // thumb is placed from this fraction and the right one from mRangeMax's.
        float scale = mMax > 0 ? (float) position / mMax : 0;
        final Drawable d = mRangeDrawable;
        if (d != null) {
            Drawable target = null;
            if (d instanceof LayerDrawable) {
                target = ((LayerDrawable) d).findDrawableByLayerId(rangeId);
            }
            final int level = (int) (scale * MAX_LEVEL);
            (target != null ? target : d).setLevel(level);
        } else {
            // Without a drawable there is no level to set, so a redraw is asked for directly.
            invalidate();
        }
        
        if (!gaurd) {
            onRangeMinRefresh(scale, fromTouch);
        }
        
        scale = mMax > 0 ? (float) mRangeMax / mMax : 0;
        
        if (gaurd) {
            onRangeMaxRefresh(scale, fromTouch);
        }
    }

    private synchronized void refreshRange(boolean gaurd,
            int rangeId, int position, boolean fromTouch) {
        // The cached runnable is cleared when taken, so one still pending is not reused; a new one
        // is made if the cache is empty.
        if (mUiThreadId == Thread.currentThread().getId()) {
            doRefreshRange(gaurd, rangeId, position, fromTouch);
        } else {
            RefreshRangeRunnable r = null;
            if (mRefreshRangeRunnable != null) {
                // Use cached instance
                r = mRefreshRangeRunnable;
                mRefreshRangeRunnable = null;
                r.setup(gaurd, rangeId, position, fromTouch);
            } else {
                r = new RefreshRangeRunnable(gaurd, rangeId, position, fromTouch);
            }
            post(r);
        }
    }
    
    synchronized void setRangeMin(int range, boolean fromTouch) {
    	// Clamps in order: at least 1 below the upper value, not under 0, not over mMax. With
    	// range 0..100, 150 becomes 99; with an upper value of 0, -1 is lifted to 0 and equals it.
    	if (range + 1 > mRangeMax)
    		range = mRangeMax - 1;

    	if (range < 0)
    		range = 0;

        mRangeMin = range > mMax? mMax : range;  
        // The lower value drives the progress layer and the upper value the secondaryProgress
        // layer, which tileify wrapped for clipping.
        refreshRange(false, android.R.id.progress, mRangeMin, fromTouch);
    }
    
    synchronized void setRangeMax(int range, boolean fromTouch) {
    	// Clamps to at least 1 above the lower value, then not under 0, then not over mMax, so the
    	// final cap can make it equal the lower value. Example: lower 40, request 10 gives 41;
    	// with mMax 50 and lower 50, 200 is capped to 50.
    	if (range - 1 < mRangeMin)
    		range = mRangeMin + 1;

    	if (range < 0)
    		range = 0;

    	mRangeMax = range > mMax? mMax : range;
        refreshRange(true, android.R.id.secondaryProgress, mRangeMax, fromTouch);
    }
}

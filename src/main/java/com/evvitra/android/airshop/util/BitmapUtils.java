package com.evvitra.android.airshop.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

/**
 * Static methods for manipulating bitmaps.
 */
public class BitmapUtils {

    // Scale factors to use for cascading icons. index 0 is the scale factor of the lowest icon,
    // which is nothing. For 3 icons, we use index 2, and so on.
    private static final float[] STACK_SCALING = new float[]{1f, .7f, .5f, .4f, .33f};

    /**
     * Only static methods; this class is never instantiated.
     */
    private BitmapUtils() {
    }

    /**
     * Accepts a list (reversed in place, so it must be mutable) of bitmaps, and returns a new
     * Bitmap, a small copy of each of the icons cascaded with the leftmost icon at the top.
     * <p/>
     * The caller of this method is responsible for managing the bitmaps, and is free to recycle
     * them after this method has returned.
     */
    public static Bitmap buildIconStack(List<BitmapDrawable> bitmaps) {
        // Stays null when bitmaps is null or empty.
        Bitmap result = null;

        if (bitmaps != null && !bitmaps.isEmpty()) {

            // reverse the bitmaps list to draw them in the correct order to cascade them.
            Collections.reverse(bitmaps);

            // All icons are assumed to be the same size! This makes these calculations easier.
            Bitmap bottom = bitmaps.get(0).getBitmap();
            final int w = bottom.getWidth();
            final int h = bottom.getHeight();

            // The index is clamped, so any stack of five or more icons reuses the smallest factor.
            // Eight icons use index 4, which is 0.33.
            int scaleFactorIndex = Math.min(STACK_SCALING.length - 1, bitmaps.size() - 1);

            float scaleFactor = STACK_SCALING[scaleFactorIndex];

            // In order to "cascade" the icons, each subsequent icon has to be smaller than the icons
            // below it. The scaleFactor calculated for this # of icons is how we accomplish this.


            int scaledWidth = Math.round(w * scaleFactor);
            int scaledHeight = Math.round(h * scaleFactor);

            // Now that we have the minimum dimension size, determine how much distance between each of the
            // icons to place them in the cascading order.
            int stackWidth = w - scaledWidth;
            int stackHeight = h - scaledHeight;

            // a single icon has no steps; avoid dividing by zero
            int steps = Math.max(1, bitmaps.size() - 1);
            // With 3 icons there are 2 steps of 12 pixels. The last icon therefore lands flush
            // with the left and bottom edges.
            int stepWidth = stackWidth / steps;
            int stepHeight = Math.round(stackHeight / steps);

            // Areas that no icon covers stay transparent. Only the icon rectangles are filled.
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);

            Paint background = new Paint();
            background.setColor(Color.WHITE);
            background.setStyle(Paint.Style.FILL);

            Paint border = new Paint();
            border.setColor(Color.GRAY);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(1);

            Paint bitmapPaint = new Paint();
            bitmapPaint.setFilterBitmap(true);

            // Each icon is drawn whole from a w x h source rectangle, taken from the bottom icon's
            // size.
            Rect source = new Rect(0, 0, w, h);
            Rect target = new Rect(0, 0, scaledWidth, scaledHeight);

            // Pull the edges of the image inside by 1 pixel to give the icons that
            // white border around them with the border line.
            target.inset(1, 1);

            // start at the top right
            target.offset(stackWidth, 0);

            // Reused on every pass instead of being allocated per icon.
            Rect insetTarget = new Rect();

            // draw each into the canvas
            for (BitmapDrawable bm : bitmaps) {
                // draw the background
                c.drawRect(target, background);

                // The extra 2-pixel inset leaves a white margin between the gray border and the
                // image.
                insetTarget.set(target);
                insetTarget.inset(2, 2);

                // the image
                c.drawBitmap(bm.getBitmap(), source, insetTarget, bitmapPaint);

                // Put a border around each bitmap we draw so that the nearest will still stand
                // out against the white background.
                c.drawRect(target, border);

                // each subsequent icon will be to the left and stepHeight pixels lower
                target.offset(-stepWidth, stepHeight);
            }

        }

        return result;
    }

    /**
     * Load a bitmap encoded by the bytes in the provided content and scale it
     * to a square of targetPxSize pixels.
     *
     * @param targetPxSize The resolution to which to scale the image.
     * @param targetDensityDpi The density to which to load the image.
     * @param content The encoded image data.
     */
    public static Bitmap scaleToDensity(int targetPxSize, int targetDensityDpi, byte[] content) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Setting inDensity equal to inTargetDensity means decoding does no density scaling. The
        // only resize is the square scale below.
        opts.inScaled = true;
        opts.inTargetDensity = targetDensityDpi;
        opts.inDensity = targetDensityDpi;
        Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length, opts);
        // The result is always targetPxSize on both sides, so non-square sources are stretched.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetPxSize, targetPxSize, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Change the drawable on the imageView by cross-fading graphics.
     * @param view The view to cross-fade
     * @param newContent The drawable contains the content to fade in.
     */
    public static void crossFadeImage(ImageView view, Drawable newContent) {
        // Fades over 100 ms by default.
        crossFadeImage(view, newContent, 100);
    }

    /**
     * Change the drawable on the imageView by cross-fading graphics.
     * @param view The view to cross-fade
     * @param newContent The drawable contains the content to fade in.
     * @param durationMillis length of time to fade in millis.
     */
    public static void crossFadeImage(ImageView view, Drawable newContent, int durationMillis) {
        // The current drawable is layer 0 and fades out as newContent, layer 1, fades in.
        Drawable current = view.getDrawable();
        if (current == null) {
            current = new ColorDrawable(Color.TRANSPARENT);
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                current,
                newContent
        });
        view.setImageDrawable(transition);
        // With cross-fade enabled, the first layer fades out instead of staying drawn underneath.
        transition.setCrossFadeEnabled(true);
        transition.startTransition(durationMillis);
    }
}

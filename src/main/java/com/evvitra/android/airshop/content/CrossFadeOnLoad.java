/*
 * Puts a loaded drawable into an ImageView, fading it in unless it arrives within 100 ms of this
 * handler's creation.
 */
package com.evvitra.android.airshop.content;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.evvitra.android.airshop.util.BitmapUtils;

public class CrossFadeOnLoad implements ContentHandler<Drawable> {
  private static final long CROSSFADE_MIN_ELAPSED_MS = 100;

  protected CrossFadeOnLoad(ImageView imageView) {
    this.imageView = imageView;
  }

  private ImageView imageView;

  /**
   * Set at construction, so a cache hit delivered synchronously sees an elapsed time near 0 and is
   * shown without a fade.
   */
  final long loadStart = SystemClock.elapsedRealtime();

  public static CrossFadeOnLoad into(ImageView imageView) {
    return new CrossFadeOnLoad(imageView);
  }

  @Override
  public void handleContent(Drawable content) {
    if (SystemClock.elapsedRealtime() - loadStart < CROSSFADE_MIN_ELAPSED_MS) {
      imageView.setImageDrawable(content);
    } else {
      BitmapUtils.crossFadeImage(imageView, content);
    }
  }
}

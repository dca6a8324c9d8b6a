/*
 * Serves airline icons from a bounded in-memory Guava LoadingCache whose misses are filled by an
 * injected CacheLoader on a background thread pool. A single-icon request is answered directly on
 * a cache hit; otherwise a load task is queued and its result is posted back through a Handler
 * bound to the calling thread. A group request is either assembled at once from cached bitmaps or
 * reloaded as a whole, then stacked into one drawable by BitmapUtils. Both entry points create a
 * Handler, so they must be called on a thread with a Looper, and callbacks run on that thread.
 */
package com.evvitra.android.airshop.content;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.util.BitmapUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultAirlineIconCache implements AirlineIconCache {
  private static final String TAG = Logging.createTag("AirlineIconCache");
  private static final boolean DEBUG = false;

  private static final int IMAGE_MEM_CACHE_SIZE = 25;
  private static final int CACHE_CONCURRENCY = 4;

  /**
   * Holds at most 25 entries; concurrent gets for the same missing key share one call to the
   * injected loader.
   */
  private LoadingCache<AirlineIconKey, BitmapDrawable> bitmapMemoryCache;
  /**
   * Runs future listeners directly on the thread that completes the future, which is a loader pool
   * thread.
   */
  ExecutorService listenerService = MoreExecutors.newDirectExecutorService();
  /**
   * Unbounded cached pool; each queued task blocks inside the cache's get until the loader
   * finishes.
   */
  ListeningExecutorService loaderExecutor = MoreExecutors.listeningDecorator(
      Executors.newCachedThreadPool());

  private Resources resources;
  private final int[] targetPxSizes;

  @Inject
  public DefaultAirlineIconCache(Application application, CacheLoader<AirlineIconKey, BitmapDrawable> cacheLoader) {
    resources = application.getResources();
    bitmapMemoryCache = CacheBuilder.newBuilder()
        .concurrencyLevel(CACHE_CONCURRENCY)
        .maximumSize(IMAGE_MEM_CACHE_SIZE)
        .build(cacheLoader);
    // Indexed by Size.ordinal(), so the order must stay SMALL, MEDIUM, LARGE; the float dimensions
    // are truncated to whole pixels.
    targetPxSizes = new int[] {
        (int)resources.getDimension(R.dimen.airline_logo_small),
        (int)resources.getDimension(R.dimen.airline_logo_medium),
        (int)resources.getDimension(R.dimen.airline_logo_large)
    };
  }

  @Override
  public void loadIcon(Size size, String airlineCode, final ContentHandler<Drawable> callback) {
    // The key holds the pixel size, not the enum, so two sizes that resolve to the same dimension
    // share cache entries.
    final int targetPxSize = targetPxSizes[size.ordinal()];
    final AirlineIconKey cacheKey = new AirlineIconKey(airlineCode, targetPxSize);

    // getIfPresent never starts a load, so this check does not block the caller.
    BitmapDrawable bitmap = bitmapMemoryCache.getIfPresent(cacheKey);
    if (bitmap != null) {
      // A hit is delivered synchronously, before loadIcon returns; a recycled bitmap is dropped so
      // the load below replaces it.
      if (!bitmap.getBitmap().isRecycled()) {
        callback.handleContent(bitmap);
        return;
      } else {
        bitmapMemoryCache.invalidate(cacheKey);
      }
    }

    final ListenableFuture<BitmapDrawable> bitmapFuture = queueLoadTask(cacheKey);
    // Created here so the callback is posted back to the caller's thread rather than run on the
    // loader thread.
    final Handler handler = new Handler();
    bitmapFuture.addListener(new Runnable() {
      @Override
      public void run() {
        try {
          final BitmapDrawable loaded = bitmapFuture.get();
          // Posting at the front of the queue puts the icon ahead of other pending messages; a
          // bitmap recycled in the meantime is invalidated and the callback is skipped.
          handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
              if (!loaded.getBitmap().isRecycled()) {
                callback.handleContent(loaded);
              } else {
                Log.w(TAG, "Bitmap loaded, but already recycled! (key: " + cacheKey + ")");
                bitmapMemoryCache.invalidate(cacheKey);
              }
            }
          });
        } catch (InterruptedException | ExecutionException e) {
          // Failed loads are silently ignored.
        }
      }
    }, listenerService);
  }

  @Override
  public void loadIcons(Size size, Iterable<String> airlineCodes, final ContentHandler<Drawable> callback) {
    // airlineCodes is iterated several times here and below, so it must be re-iterable and
    // unchanged between passes.
    int airlineCount = Iterables.size(airlineCodes);
    Preconditions.checkNotNull(callback);

    // A single code goes through loadIcon, so it gets the unstacked drawable and its recycle
    // handling.
    if (Iterables.size(airlineCodes) == 1) {
      loadIcon(size, Iterables.getOnlyElement(airlineCodes), callback);
      return;
    }

    final int targetPxSize = targetPxSizes[size.ordinal()];
    List<AirlineIconKey> cacheKeys = Lists.newArrayList();
    for (String airlineCode : airlineCodes) {
      cacheKeys.add(new AirlineIconKey(airlineCode, targetPxSize));
    }

    final ConcurrentMap<AirlineIconKey,BitmapDrawable> map = bitmapMemoryCache.asMap();
    List<BitmapDrawable> bitmaps = Lists.newArrayList();
    // Stops at the first missing or recycled bitmap, so the shortcut below fires only when every
    // key is cached; with no codes both counts are zero and a stack is built from an empty list.
    for (AirlineIconKey key : cacheKeys) {
      BitmapDrawable drawable = map.get(key);
      if (drawable == null || drawable.getBitmap().isRecycled()) {
        break;
      }
      bitmaps.add(drawable);
    }

    if (bitmaps.size() == airlineCount) {
      BitmapDrawable result = new BitmapDrawable(
          resources,
          BitmapUtils.buildIconStack(bitmaps));
      callback.handleContent(result);
      return;
    }

    // On any miss every key is requeued; cached ones resolve quickly through the cache's get, and
    // allAsList keeps the input order.
    final Handler handler = new Handler();
    final ListenableFuture<List<BitmapDrawable>> futures =
        Futures.allAsList(queueLoadTask(cacheKeys));
    // The stack is built on the loader thread and only the finished drawable is posted; if any
    // single load fails, allAsList fails and the callback is never called.
    futures.addListener(new Runnable() {
      @Override
      public void run() {
        try {
          // buildIconStack reverses its list in place, and allAsList's list is unmodifiable.
          final List<BitmapDrawable> loaded = Lists.newArrayList(futures.get());
          final BitmapDrawable result = new BitmapDrawable(
              resources,
              BitmapUtils.buildIconStack(loaded));
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.handleContent(result);
            }
          });
        } catch (InterruptedException e) {
          Log.e(TAG, "Interrupted while loading airline icon set", e);
        } catch (ExecutionException e) {
          Log.e(TAG, "Exception while loading airline icon set", e.getCause());
        }
      }
    }, listenerService);
  }

  /**
   * A loader failure reaches the returned future as an ExecutionException from the cache's get.
   */
  private ListenableFuture<BitmapDrawable> queueLoadTask(final AirlineIconKey key) {
    return loaderExecutor.submit(new Callable<BitmapDrawable>() {
      @Override public BitmapDrawable call() throws Exception {
        return bitmapMemoryCache.get(key);
      }
    });
  }

  /**
   * Futures are returned in the same order as the keys.
   */
  private List<ListenableFuture<BitmapDrawable>> queueLoadTask(List<AirlineIconKey> keys) {
    List<ListenableFuture<BitmapDrawable>> futures = Lists.newArrayList();
    for (AirlineIconKey key : keys) {
      futures.add(queueLoadTask(key));
    }
    return futures;
  }
}

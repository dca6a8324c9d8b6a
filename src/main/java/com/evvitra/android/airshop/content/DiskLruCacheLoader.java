/*
 * Loads airline icon bitmaps for the memory cache, backed by a disk LRU cache of downloaded PNGs
 * keyed by an MD5 of the source URL. load picks the nearest available source size, reads a fresh
 * disk entry directly, revalidates a stale one with an If-Modified-Since request, or fetches a
 * missing one. New data is written back through a DiskLruCache editor, and the bytes are then
 * scaled to the screen density. Each disk entry stores three values: an 8-byte expiration time, an
 * 8-byte last-modified time and the image bytes.
 */
package com.evvitra.android.airshop.content;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.google.common.cache.CacheLoader;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.BitmapUtils;
import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class DiskLruCacheLoader extends CacheLoader<AirlineIconKey, BitmapDrawable> {
  private static final String TAG = Logging.createTag("DiskLruCacheLoader");
  /**
   * Kept ascending, because findClosestPxSize stops at the first size larger than the target.
   */
  private static final int[] SOURCE_PX_SIZES = new int[] {16, 24, 32, 35, 48, 70, 144};
  private static final int CACHE_CONFIG_VERSION = 1;
  private static final int VALUES_PER_ENTRY = 3;
  private static final int VALUE_EXPIRATION = 0;
  private static final int VALUE_LAST_MODIFIED = 1;
  private static final int VALUE_IMAGE_DATA = 2;
  private static final int MAX_ALLOWABLE_UPSCALE = 5;
  /**
   * One day in milliseconds, the lifetime given to entries fetched on a miss.
   */
  private static final long DEFAULT_CACHE_EXPIRATION = 86400000L;
  private static final String ICON_URL_TEMPLATE =
      "http://www.gstatic.com/flights/airline_logos/%dpx/%s.png";
  private static final HashFunction HASH_FUNC = Hashing.md5();

  /**
   * Takes the largest source size not above the target, and switches to the next larger one only
   * when the gap below is at least MAX_ALLOWABLE_UPSCALE. Target 40 reaches 35 with gap 5, so 48
   * is chosen; target 36 keeps 35 (gap 1); target 10 has no smaller size and gets 16; target 200
   * never breaks and gets 144.
   */
  static int findClosestPxSize(int targetSize) {
    int size = 0;
    int minDiff = Integer.MAX_VALUE;
    for (int candidateSize : SOURCE_PX_SIZES) {
      int curDiff = Math.abs(candidateSize - targetSize);
      if (candidateSize <= targetSize) {
        size = candidateSize;
        minDiff = curDiff;
      } else {
        if (minDiff >= MAX_ALLOWABLE_UPSCALE) {
          size = candidateSize;
        }
        break;
      }
    }
    return size;
  }

  /**
   * Returns null, after logging, if the formatted string is not a valid URL; the code is
   * uppercased before it is put into the path.
   */
  public static URL createIconSourceUri(int sourcePxSize, String airlineCode) {
    URL result = null;
    try {
      result = new URL(String.format(Locale.US, Bootstrap.serviceUrl(ICON_URL_TEMPLATE),
          sourcePxSize, airlineCode.toUpperCase(Locale.US)));
    } catch (MalformedURLException e) {
      Log.e(TAG, "Failed to parse constructed icon URL", e);
    }
    return result;
  }

  private Resources resources;

  private DiskLruCache diskCache;
  private int targetDensityDpi;

  @Inject
  public DiskLruCacheLoader(Application application,
      @Named("iconCacheDir") String cacheDir,
      @Named("iconCacheSize") int maxCacheSize)
      throws IOException {
    File cacheDirFile = new File(application.getCacheDir(), cacheDir);
    new File(cacheDirFile, "journal.tmp").delete();

    // If opening fails, delete the journal and try again.
    try {
      diskCache =
          DiskLruCache.open(cacheDirFile, CACHE_CONFIG_VERSION, VALUES_PER_ENTRY,
              maxCacheSize);
    } catch (IOException ex) {
      new File(cacheDirFile, "journal").delete();
      diskCache =
          DiskLruCache.open(cacheDirFile, CACHE_CONFIG_VERSION, VALUES_PER_ENTRY,
              maxCacheSize);
    }

    resources = application.getResources();
    // Screen density used when scaling the downloaded bytes to the requested pixel size.
    targetDensityDpi = resources.getDisplayMetrics().densityDpi;
  }

  @Override
  public BitmapDrawable load(AirlineIconKey key) throws Exception {
    long now = System.currentTimeMillis();
    // These stay 0 and now plus one day unless a cached entry or a 200 response supplies other
    // values.
    long lastModified =  0;
    long expiration = now +  DEFAULT_CACHE_EXPIRATION;
    final DiskLruCache.Editor editor;
    InputStream response;
    boolean writeCacheEntry = false;
    boolean editorReleased = false;

    int targetPxSize = key.getSizePixels();
    int sourcePxSize = findClosestPxSize(targetPxSize);

    URL url = createIconSourceUri(sourcePxSize, key.getAirlineCode());

    // The MD5 hex digest gives a fixed-length key of hex characters whatever the URL contains, and
    // it differs per source size.
    String contentKey = HASH_FUNC.hashUnencodedChars(url.toString()).toString();

    // Stays empty when a 404 removes the entry or a fetch on a miss gets a non-200 code without
    // throwing.
    byte[] bitmapData = new byte[0];
    final DiskLruCache.Snapshot snapshot = diskCache.get(contentKey);
    if (snapshot == null) {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setInstanceFollowRedirects(true);
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);

      try {
        // HttpURLConnection throws here for error statuses, so the failure is logged and rethrown
        // to the cache as a failed load.
        response = conn.getInputStream();
      } catch (IOException ex) {
        Log.e(TAG, "airline icon http request failed", ex);
        throw ex;
      }
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        bitmapData = ByteStreams.toByteArray(response);
        writeCacheEntry = true;
        // edit returns null if the key is already being edited by another load; the fetched bytes
        // are then used but not stored.
        editor = diskCache.edit(contentKey);
      } else {
        editor = null;
      }
    } else {
      // The editor is taken before reading so a 200 on revalidation can overwrite the entry; it
      // can be null if the entry is already being edited or has changed since the snapshot.
      editor = snapshot.edit();
      // An expiration of 0, which readLong returns on failure, is always in the past, so such
      // entries are revalidated.
      expiration = readLong(snapshot, VALUE_EXPIRATION);

      if (expiration > now) {
        // Cache entry is still fresh, so just read the image data from the snapshot.
        bitmapData = ByteStreams.toByteArray(snapshot.getInputStream(VALUE_IMAGE_DATA));
      } else {
        // Read out cached data, and re-validate with http request
        lastModified = readLong(snapshot, VALUE_LAST_MODIFIED);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        // lastModified is 0 when the entry was stored from a miss, since that path never records
        // the header.
        conn.setIfModifiedSince(lastModified);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try {
          int statusCode = conn.getResponseCode();
          switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
              writeCacheEntry = true;
              response = conn.getInputStream();
              bitmapData = ByteStreams.toByteArray(response);
              // getLastModified and getExpiration return 0 when the header is absent, so an entry
              // without an Expires header is revalidated on every load.
              lastModified = conn.getLastModified();
              expiration = conn.getExpiration();
              break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
              bitmapData = ByteStreams.toByteArray(snapshot.getInputStream(VALUE_IMAGE_DATA));
              break;
            case HttpURLConnection.HTTP_NOT_FOUND:
              // The icon is gone upstream; drop the cached entry.
              if (editor != null) {
                editor.abort();
              }
              // Marks the editor as finished so the cleanup below does not abort it a second time.
              editorReleased = true;
              diskCache.remove(contentKey);
              break;
            // Other statuses, such as a server error, fall back to the cached bytes without
            // refreshing the stored times.
            default:
              bitmapData = ByteStreams.toByteArray(snapshot.getInputStream(VALUE_IMAGE_DATA));
              if (statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.w(TAG, "Received " + statusCode + " from " + url.toString());
              }
              break;
          }
        } catch (IOException ex) {
          // A network failure during revalidation keeps serving the stale cached bytes.
          Log.w(TAG, "Caught exception requesting " + url.toString(), ex);
          bitmapData = ByteStreams.toByteArray(snapshot.getInputStream(VALUE_IMAGE_DATA));
        }
      }
      // Closed only after every read from its streams is done.
      snapshot.close();
    }

    // All three values are written before commit, because DiskLruCache requires a value at every
    // index when an entry is created.
    if (writeCacheEntry && editor != null) {
      writeLong(editor, VALUE_LAST_MODIFIED, lastModified);
      writeLong(editor, VALUE_EXPIRATION, expiration);
      new ByteSink() {
        @Override
        public OutputStream openStream() throws IOException {
          return editor.newOutputStream(VALUE_IMAGE_DATA);
        }
      }.write(bitmapData);
      editor.commit();
    } else if (editor != null && !editorReleased) {
      editor.abort();
    }

    // Scales to the requested pixel size, not the source size, so a 35px source serves a 36px key.
    Bitmap bitmap = BitmapUtils.scaleToDensity(targetPxSize, targetDensityDpi, bitmapData);
    return new BitmapDrawable(resources, bitmap);
  }

  /**
   * Decodes a big-endian long from one entry value; on an IO failure it logs and returns 0.
   */
  long readLong(DiskLruCache.Snapshot snapshot, int valueIndex) {
    long value = 0;
    try {
      value = Longs.fromByteArray(ByteStreams.toByteArray(snapshot.getInputStream(valueIndex)));
    } catch (IOException e) {
      Log.e(TAG, "Failed to read long from value index " + valueIndex);
    }
    return value;
  }

  /**
   * Stores the value as 8 big-endian bytes; a failed write is only logged.
   */
  void writeLong(final DiskLruCache.Editor editor, final int valueIndex, long value) {
    try {
      new ByteSink() {
        @Override
        public OutputStream openStream() throws IOException {
          return editor.newOutputStream(valueIndex);
        }
      }.write(Longs.toByteArray(value));
    } catch (IOException e) {
      Log.e(TAG, "Failed to write long to value index " + valueIndex);
    }
  }
}

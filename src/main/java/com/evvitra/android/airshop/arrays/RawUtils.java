/*
 * Reads a raw resource, found by name in the application package, fully into a byte array. Read
 * failures propagate as IOException, and the stream is closed either way.
 */
package com.evvitra.android.airshop.arrays;

import android.content.res.Resources;

import com.google.common.io.ByteStreams;
import com.evvitra.android.airshop.AirShopApplication;

import java.io.IOException;
import java.io.InputStream;

public class RawUtils {
  public static byte[] getByteArray(Resources res, String name)
      throws IOException {
    int id = res.getIdentifier(name, "raw", 
        AirShopApplication.class.getPackage().getName());
    InputStream in = res.openRawResource(id);
    try {
      return ByteStreams.toByteArray(in);
    } finally {
      in.close();
    }
  }
}

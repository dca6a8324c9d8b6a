/*
 * Single-method callback that receives loaded content of type V.
 */
package com.evvitra.android.airshop.content;

public interface ContentHandler<V> {
  public void handleContent(V content);
}

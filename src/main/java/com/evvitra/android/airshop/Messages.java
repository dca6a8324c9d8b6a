/*
 * Holds a shared string constant whose value equals its own name.
 */
package com.evvitra.android.airshop;

public class Messages {

  public static final String CANCELLED_LFS = "CANCELLED_LFS";

}

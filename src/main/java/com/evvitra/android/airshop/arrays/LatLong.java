package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class LatLong extends PackedIntArray {
  private enum Fields {LATITUDE, LONGITUDE};

  private static final int mRawId = R.raw.latlong;
  private static final int[] mSizes = {16, 16};

  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  /**
   * Stored values are offset by AMPLITUDE, so 0 decodes to -90 or -180, 32768 to 0, and 65535 to
   * just under +90 or +180.
   */
  private static final int AMPLITUDE = 32768;
  public static final int SIXTEEN_BITS = 65536;

  public LatLong(Context context) {
    super(context, mRawId, mSpec);
  }

  public double getLatitude(int index) {
    return 90.0*(get(index, Fields.LATITUDE.ordinal()) - AMPLITUDE)/AMPLITUDE;
  }

  public double getLongitude(int index) {
    return 180.0*(get(index, Fields.LONGITUDE.ordinal()) - AMPLITUDE)/AMPLITUDE;
  }

  public int getLatitudeE6(int index) {
    // Cast to (int) to truncate to an integer
    return (int) (getLatitude(index) * 1e6);
  }

  public int getLongitudeE6(int index) {
    return (int) (getLongitude(index) * 1e6);
  }

  /*
   * Add 90 so that it maps to a range 0 to 180; convert to range of sixteen bits
   * and divide by 180. This order of operations keeps from losing information.
   */
  public static int latitudeTo16bit(double latitude) {
    // For example, 45 gives 135*65536/180 = 49152, which getLatitude decodes back to 45. The
    // arithmetic is done in double, and exactly +90 gives 65536.
    return (int)((90 + latitude)*SIXTEEN_BITS/180);
  }

  /*
   * Add 180 so that it maps to a range 0 to 360; convert to range of sixteen bits
   * and divide by 360. This order of operations keeps from losing information.
   */
  public static int longitudeTo16bit(double longitude) {
    return (int)((180 + longitude)*SIXTEEN_BITS/360);
  }
}

/*
 * Builds a one-segment slice in business and checks SliceInfo.isPreferredCabin: business does not
 * satisfy a first-cabin preference, but it does satisfy a business one.
 */
package com.google.android.apps.onthefly.boombox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;

import org.junit.Test;

public class SliceInfoTest {
  @Test
  public void sliceBelowPreferredCabinIsNotPreferred() {
    // A zero time only fills the departure and arrival the slice needs; the check looks at cabins.
    ResultPb.Time time = ResultPb.Time.newBuilder().setTimestamp(0).setTimezoneOffset(0).build();
    ResultPb.Slice slice = ResultPb.Slice.newBuilder().setDeparture(time).setArrival(time)
        .addSegment(ResultPb.Segment.newBuilder().addCabin(ResultPb.Cabin.BUSINESS)
            .addLeg(ResultPb.Leg.newBuilder().setFlight("UA1")))
        .build();

    assertFalse(new SliceInfo(Cabin.FIRST, slice).isPreferredCabin());
    assertTrue(new SliceInfo(Cabin.BUSINESS, slice).isPreferredCabin());
  }
}

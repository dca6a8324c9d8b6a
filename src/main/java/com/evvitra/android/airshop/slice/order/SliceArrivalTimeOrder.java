/*
 * Orders solutions by the arrival timestamp of the slice at one chosen slice position, earliest
 * first, resolving each solution's slice through the shared result.
 */
package com.evvitra.android.airshop.slice.order;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;

public class SliceArrivalTimeOrder extends Ordering<ResultPb.Solution> {
    private Result result;
    private int sliceIndex;

    public SliceArrivalTimeOrder(Result result, int sliceIndex) {

        this.result = result;
        this.sliceIndex = sliceIndex;
    }

    @Override
    public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        ResultPb.Slice sliceA = result.getSlice(solutionA.getSliceIndex(sliceIndex));
        ResultPb.Slice sliceB = result.getSlice(solutionB.getSliceIndex(sliceIndex));
        long at = sliceA.getArrival().getTimestamp();
        long bt = sliceB.getArrival().getTimestamp();
        // Ties return 0, so two solutions arriving at the same moment compare equal.
        return Longs.compare(at, bt);
    }
}

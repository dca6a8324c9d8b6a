/*
 * Orders solutions by the elapsed time of the slice at one chosen position, shortest first, taken
 * as that slice's arrival timestamp minus its departure timestamp.
 */
package com.evvitra.android.airshop.slice.order;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;

public class SliceDurationOrder extends Ordering<ResultPb.Solution> {
    private Result result;
    private int sliceIndex;

    public SliceDurationOrder(Result result, int sliceIndex) {

        this.result = result;
        this.sliceIndex = sliceIndex;
    }

    @Override
    public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        ResultPb.Slice sliceA = result.getSlice(solutionA.getSliceIndex(sliceIndex));
        ResultPb.Slice sliceB = result.getSlice(solutionB.getSliceIndex(sliceIndex));
        // Example: departure 1,000,000 and arrival 8,200,000 give a duration of 7,200,000, in
        // whatever unit the timestamps use.
        long at = sliceA.getArrival().getTimestamp() - sliceA.getDeparture().getTimestamp();
        long bt = sliceB.getArrival().getTimestamp() - sliceB.getDeparture().getTimestamp();
        return Longs.compare(at, bt);
    }
}

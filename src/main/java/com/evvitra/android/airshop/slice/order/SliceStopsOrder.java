/*
 * Orders solutions by how many legs make up the slice at one chosen position, fewest first,
 * counting legs across every segment of that slice through the shared result.
 */
package com.evvitra.android.airshop.slice.order;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

public class SliceStopsOrder extends Ordering<ResultPb.Solution> {
    private Result result;
    private int sliceIndex;

    public SliceStopsOrder(Result result, int sliceIndex) {

        this.result = result;
        this.sliceIndex = sliceIndex;
    }

    @Override
    public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        ResultPb.Slice sliceA = result.getSlice(solutionA.getSliceIndex(sliceIndex));
        ResultPb.Slice sliceB = result.getSlice(solutionB.getSliceIndex(sliceIndex));

        int legsA = 0;
        // Example: a slice of two segments with 1 and 2 legs counts 3, ranking behind a slice of
        // one single-leg segment.
        for (int segmentIndex : sliceA.getSegmentIndexList()) {
            ResultPb.Segment segment = result.getSegment(segmentIndex);
            legsA += segment.getLegIndexCount();
        }
        int legsB = 0;
        for (int segmentIndex : sliceB.getSegmentIndexList()) {
            ResultPb.Segment segment = result.getSegment(segmentIndex);
            legsB += segment.getLegIndexCount();
        }

        // Equal leg counts compare equal.
        return Ints.compare(legsA, legsB);
    }
}

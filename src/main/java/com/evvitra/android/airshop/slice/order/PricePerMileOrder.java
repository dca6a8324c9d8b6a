/*
 * Orders solutions so those meeting the preferred cabin come first, then by sale price in micros
 * divided by distance, then by solution id so distinct solutions do not compare equal. The Result
 * passed in backs the distance helper, which walks slices, segments and legs; compare itself reads
 * distance straight from each solution.
 */
package com.evvitra.android.airshop.slice.order;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;

public class PricePerMileOrder extends Ordering<ResultPb.Solution> {

    private final Cabin preferred;
    private Result solutionList;

    public PricePerMileOrder(Cabin preferred, Result solutionList) {
        this.solutionList = solutionList;
        this.preferred = Preconditions.checkNotNull(preferred);
    }

    /**
     * Sums leg distances across every slice, segment and leg of the solution, resolving each level
     * through the shared result.
     */
    int distance(ResultPb.Solution solution) {
        int distance = 0;
        for (ResultPb.Slice slice: ResultProtoUtils.slices(solutionList, solution)) {
            for (ResultPb.Segment segment: ResultProtoUtils.segments(solutionList, slice)) {
                for (ResultPb.Leg leg: ResultProtoUtils.legs(solutionList, segment)) {
                    distance += leg.getDistance();
                }
            }
        }
        return distance;
    }

    @Override public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        // Starts at 1 so that, when only B meets the preferred cabin, B sorts first.
        int cmp = 1;

        // A solution qualifies when its lowest cabin number is at least the preferred cabin's
        // value.
        boolean aPreferred = solutionA.getMinCabin().getNumber() >= preferred.intValue();
        boolean bPreferred = solutionB.getMinCabin().getNumber() >= preferred.intValue();

        if (aPreferred != bPreferred) {
            if (aPreferred) {
                cmp = -1;
            }

        } else {

            // integer division is fine because price is integral to the micro level,
            // and the distances are in miles. So the precision is well within range.

            long microsPerMileA = solutionA.getSaleTotal().getValueMicros() / solutionA.getDistance();
            // Example: 450,000,000 micros over 3,000 miles gives 150,000 micros per mile; any
            // remainder is dropped.
            long microsPerMileB = solutionB.getSaleTotal().getValueMicros() / solutionB.getDistance();
            cmp = Longs.compare(microsPerMileA, microsPerMileB);

            if (cmp == 0) {
                // otherwise it's possible to have 2 solutions
                // with the same price per mile be considered equal.
                cmp = solutionA.getId().compareTo(solutionB.getId());
            }

        }

        return cmp;
    }



}

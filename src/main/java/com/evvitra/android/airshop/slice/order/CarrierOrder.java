/*
 * Orders solutions by the carrier of the slice at one chosen slice position, looking the slice up
 * in the shared result and the carrier in a code-keyed map. A slice whose carrier code is "*"
 * sorts after every other code, two such slices compare equal, and all other pairs defer to
 * Carrier's own compareTo.
 */
package com.evvitra.android.airshop.slice.order;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Ordering;

import java.util.Map;

/**
 * A comparatator which orders solutions by the carrier of a particular
 * slice.
 */
public class CarrierOrder extends Ordering<ResultPb.Solution> {

    private final Result result;
    private final Map<String, Carrier> carriers;
    private final int sliceIndex;

    public CarrierOrder(Result result, Map<String, Carrier> carriers, int sliceIndex) {
        this.result = result;
        this.carriers = carriers;
        this.sliceIndex = sliceIndex;
    }

    @Override public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        int cmp = 0;
        // sliceIndex picks which slice of each solution to compare; the solution holds an index
        // into the result's slice table.
        ResultPb.Slice sliceA = result.getSlice(solutionA.getSliceIndex(sliceIndex));
        ResultPb.Slice sliceB = result.getSlice(solutionB.getSliceIndex(sliceIndex));

        String codeA = sliceA.getCarrierCode();
        String codeB = sliceB.getCarrierCode();

        // The "null" carrier is a special case
        // because it needs to appear at the end of the sort.
        if (codeA.equals("*")) {
            if (!codeB.equals("*")) {
                cmp = 1;
            }
        } else if (codeB.equals("*")) {
            if (!codeA.equals("*")) {
                cmp = -1;
            }
        } else {

            // Every code other than "*" is expected to be a key of carriers here.
            Carrier carrierA = carriers.get(codeA);
            Carrier carrierB = carriers.get(codeB);

            cmp = carrierA.compareTo(carrierB);
        }

        return cmp;
    }


}

/*
 * Orders solutions so those whose lowest cabin meets the preferred cabin come first, then by sale
 * total in micros, cheapest first, then by id.
 */
package com.evvitra.android.airshop.slice.order;

import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;

/**
 * A comparatator which orders solutions by price.
 */
public class SolutionPriceOrder extends Ordering<ResultPb.Solution> {
    private final Cabin preferred;

    public SolutionPriceOrder(Cabin preferred) {
        this.preferred = Preconditions.checkNotNull(preferred);
    }

    @Override
    public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        // Stays 1 when only solution B meets the preferred cabin, putting B ahead.
        int cmp = 1;

        // Example: with a preferred value of 2, a solution whose minimum cabin number is 3
        // qualifies and one with 1 does not.
        boolean aPreferred = solutionA.getMinCabin().getNumber() >= preferred.intValue();
        boolean bPreferred = solutionB.getMinCabin().getNumber() >= preferred.intValue();

        if (aPreferred != bPreferred) {
            if (aPreferred) {
                cmp = -1;
            }
        } else {
            cmp = Longs.compare(solutionA.getSaleTotal().getValueMicros(), solutionB.getSaleTotal().getValueMicros());
            if (cmp == 0) {
                // otherwise it's possible to have 2 solutions
                // with the same price be considered equal.
                cmp = solutionA.getId().compareTo(solutionB.getId());
            }
        }
        return cmp;
    }
}

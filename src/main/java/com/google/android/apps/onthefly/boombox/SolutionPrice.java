/*
 * Ranks a fare for sorting by cabin first and price second, carrying whether the fare is in the
 * preferred cabin.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.common.Money;

public class SolutionPrice implements Comparable<SolutionPrice> {

    private final Money price;
    private final boolean preferredCabin;

    public SolutionPrice(Money price, boolean preferredCabin) {
        this.price = price;
        this.preferredCabin = preferredCabin;
    }

    @Override
    public int compareTo(SolutionPrice other) {
        // All preferred cabin travel sorts before non-preferred cabin
        int returnValue = -1;
        // Within the same cabin a null price sorts after any price: null against 150 gives 1, 150
        // against null keeps -1, and two nulls give 0.
        if (preferredCabin != other.preferredCabin) {
            returnValue = preferredCabin ? -1 : 1;
        } else if (price == null) {
            returnValue = other.price == null ? 0 : 1;
        } else if (other.price != null) {
            returnValue = price.compareTo(other.price);
        }
        return returnValue;
    }

    public Money getPrice() {
        return price;
    }

    public boolean isPreferredCabin() {
        return preferredCabin;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("{").append(price).append(", ")
                .append(preferredCabin ? "" : "non-").append("preferred cabin}").toString();
    }
}

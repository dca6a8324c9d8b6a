/*
 * Orders stop-count ranges after putting both in canonical integer form, and equal ranges compare
 * as 0. Fully bounded ranges compare by lower endpoint, then upper, e.g. [0,1) before [1,2) before
 * [1,3). Otherwise a range without a lower bound sorts first and one without an upper bound sorts
 * last.
 */
package com.evvitra.android.airshop.results;

import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import java.util.Comparator;

public class StopCountRangeComparator implements Comparator<Range<Integer>> {
  @Override
  public int compare(Range<Integer> lhs, Range<Integer> rhs) {
    lhs = lhs.canonical(DiscreteDomain.integers());
    rhs = rhs.canonical(DiscreteDomain.integers());

    if (lhs.equals(rhs)) {
      return 0;
    }

    // Bound types and endpoints are only available on bounded ranges
    if (lhs.hasLowerBound() && rhs.hasLowerBound() && lhs.hasUpperBound() && rhs.hasUpperBound()
        && lhs.lowerBoundType().equals(rhs.lowerBoundType())
        && lhs.upperBoundType().equals(rhs.upperBoundType())) {
      int lower = lhs.lowerEndpoint().compareTo(rhs.lowerEndpoint());
      return lower != 0 ? lower : lhs.upperEndpoint().compareTo(rhs.upperEndpoint());
    }

    if (lhs.hasLowerBound() && !rhs.hasLowerBound()) {
      return 1;
    } else if (!lhs.hasLowerBound() && rhs.hasLowerBound()) {
      return -1;
    } else if (lhs.hasUpperBound() && !rhs.hasUpperBound()) {
      return -1;
    } else if (!lhs.hasUpperBound() && rhs.hasUpperBound()) {
      return 1;
    }

    // Unequal ranges that reach this line, such as [1,+∞) and [2,+∞), compare as 0.
    return 0;
  }
}

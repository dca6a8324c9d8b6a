/*
 * Holds the summary entry of a result as five values fixed at construction: a solution count and
 * four prices, each returned unchanged by its getter.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.common.Money;

/**
 * Class that encapsulates the summary entry in a Boombox result: the solution
 * count and the lowest, highest, minimum and maximum prices.
 */
public class ResultSummary {
  private final int solutionCount;
  private final Money lowest;
  private final Money highest;
  private final Money minPrice;
  private final Money maxPrice;

  /**
   * Stores every argument as passed with no checks, so any price may be null and nothing makes
   * lowest lie below highest or minPrice below maxPrice.
   */
  public ResultSummary(int solutionCount, Money lowest, Money highest, Money minPrice, Money maxPrice) {
    this.solutionCount = solutionCount;
    this.lowest = lowest;
    this.highest = highest;
    this.minPrice = minPrice;
    this.maxPrice = maxPrice;
  }

  public int getSolutionCount() {
    return solutionCount;
  }

  public Money getHighest() {
    return highest;
  }

  public Money getMinPrice() {
    return minPrice;
  }

  public Money getMaxPrice() {
    return maxPrice;
  }

  public Money getLowest() {
    return lowest;
  }

  @Override
  public String toString() {
    // Prints highest before lowest, the reverse of the constructor's argument order.
    return "ResultSummary [solutionCount=" + solutionCount
        + ", highest=" + highest
        + ", lowest=" + lowest
        + ", minPrice=" + minPrice
        + ", maxPrice=" + maxPrice + "]";
  }

}

/*
 * Pairs a length in days with its price, both held in final fields, for CalendarSolution's
 * per-duration map.
 */
package com.evvitra.android.airshop.data;

import com.google.android.apps.onthefly.common.Money;

public class CalendarSolutionDuration {

    private final int duration;
    private final Money price;

    public CalendarSolutionDuration(int duration, Money price) {
      this.duration = duration;
      this.price = price;
    }

    public int getDays() {
      return this.duration;
    }

    public Money getPrice() {
      return this.price;
    }
  }

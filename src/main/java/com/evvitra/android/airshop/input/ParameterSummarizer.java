package com.evvitra.android.airshop.input;

import static com.evvitra.android.airshop.util.DateTimeFormats.DAY_OF_MONTH;
import static com.evvitra.android.airshop.util.DateTimeFormats.DAY_OF_WEEK;
import static com.evvitra.android.airshop.util.DateTimeFormats.DAY_OF_WEEK_SHORT_DATE;
import static com.evvitra.android.airshop.util.DateTimeFormats.MONTH_AND_DAY;
import static com.evvitra.android.airshop.util.DateTimeFormats.MONTH_DAY_YEAR;
import static com.evvitra.android.airshop.util.DateTimeFormats.MONTH_NAME;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.util.AirportDisplayUtils;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Methods for converting input choices into human-friendly labels.
 */
public class ParameterSummarizer {
  private static final char ZWSP = '\u200b';       // zero-width space
  private static final char ARROW_OW = '\u2192';
  private static final char ARROW_RT = '\u21c4';
  private static final char MIDPOINT = '\u00b7';   // &middot;

  // indexed by number of slices
  private static final char[] ARROWS = { ZWSP, ARROW_OW, ARROW_RT };  // normal arrows

  private static final Joiner COMMA_SPACE = Joiner.on(", ");

  private Places places;  // component dependency

  @Inject public ParameterSummarizer(Places places) {
    this.places = places;
  }

  /**
   * Negative input gives 30. Up to 29 days is returned unchanged. From 30 up, it rounds to the
   * nearest multiple of 30, with halves going up: 44 gives 30, 45 gives 60.
   */
  public int toStandardStayDuration(int days) {
    if (days < 0)  {
      return 30;
    }
    if (days >= 30) {
      return Math.round(days / 30.f) * 30;
    }
    return days;
  }

  /**
   * Formats a list of airport codes as a human-readable city name
   * (or other label if insufficient information).
   *
   * @param airportCodes
   */
  public String cityText(List<String> airportCodes) {
    // Only the first code is used. An empty list gives "" without calling places.
    return airportCodes.isEmpty() ? "" : places.airport2prettyCity(Iterables.getFirst(airportCodes, ""));
  }

  /**
   * Formats a list of airport codes (from most to least likely)
   * as [City ([AP]), City ([AP]) or City ([AP])]
   *
   * @param airports sorted list of airports, most likely to least likely
   * @return formatted string describing the list of airports
   */
  public String airportCityList(List<String> airports) {
    // Two entries give "A or B" and three give "A, B or C". The separator is picked from the index
    // and the list size.
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<airports.size(); i++) {
      String airport = airports.get(i);
      sb.append(places.airport2shortCity(airport) + " (" + airport + ")");

      if (i==0 && airports.size()==3) {
        sb.append(", ");
      }
      else if ((i==0 && airports.size()==2) || (i==1 && airports.size()==3)) {
        sb.append(" or ");
      }
    }

    return sb.toString();
  }

  public String shortCityNameList(Iterable<SliceSpec> slices) {
    Iterable<String> airports = AirportDisplayUtils.uniqueAirportCodesInOrder(slices);
    return AirportDisplayUtils.shortCityNameList(places, airports);
  }

  public String cityCodeList(Iterable<SliceSpec> slices) {
    Iterable<String> airports = AirportDisplayUtils.uniqueAirportCodesInOrder(slices);
    return AirportDisplayUtils.cityCodeList(places, airports);
  }

  public String airportPairText(String origin, String destination) {
    return fullAirportPairsText(ImmutableList.of(origin), ImmutableList.of(destination));
  }

  public String fullAirportPairsText(List<String> originAirports,
      List<String> destinationAirports) {
    // checkState throws IllegalStateException if either side is empty, so neither half of the "X
    // to Y" text is blank.
    Preconditions.checkState(originAirports.size() > 0);
    Preconditions.checkState(destinationAirports.size() > 0);

    return airportCityList(originAirports) + " to " + airportCityList(destinationAirports);
  }

  /**
   * Creates a really short title for a particular slice that might be suitable for a tab label.
   *
   * @param slice slice to get label pair of
   * @param sliceIndex index of slice in question
   * @param multiCity whether the trip is a multi-city trip
   * @return short label like "Outbound", "Return" or "[City] to [City]"
   */
  public String shortSliceLabel(SliceSpec slice, int sliceIndex, boolean multiCity) {
    // A missing origin or destination becomes null here. That sends the slice to the positional
    // label below.
    String from = Iterables.getFirst(slice.getOrigins(), null);
    String to = Iterables.getFirst(slice.getDestinations(), null);
    if (from != null && to != null) {
      return places.airport2shortCity(from) + " to " + places.airport2shortCity(to);
    }

    // Outside multi-city, index 0 is "Outbound" and every other index is "Return". A multi-city
    // slice without both endpoints gets "".
    if (!multiCity) {
      return sliceIndex == 0 ? "Outbound" : "Return";
    }

    return "";
  }

  /**
   * Returns a nicer form of the airports text ... either the single airport's pretty name, or
   * the airport codes joined as code1 or code2, etc.
   */
  public String airportsText(List<String> airportCodes) {
    // An empty list gives "", one code gives its pretty name, and several give the raw codes
    // joined with " or ".
    return airportCodes.isEmpty() ? "" :
           airportCodes.size() == 1 ? places.airport2prettyName(Iterables.getOnlyElement(airportCodes)) :
                                      Joiner.on(" or ").join(airportCodes);
  }

  /**
   * Creates a summary of the airport pairs, for use in something like
   * the enter flight info section.
   *
   * For more than 2 slices, or open-jaw trips, use this format:
   *  originAirport1, originAirport2 → destAirport1 · originAirport3 → destAirport3
   *
   * For all other cases, use this format (→ for a single slice):
   *  originAirport ⇄ destAirport
   *
   * @param parameters parameter set to summarize
   */
  public String airportsList(Parameters parameters) {
    List<SliceSpec> slices = parameters.getSlices();
    StringBuilder result = new StringBuilder();

    // With no slices the result is "".
    if (parameters.numSlices() == 0) {
      // nothing.
    }

    else if (parameters.numSlices() <= 2 && !parameters.isOpenJaw()) {
      // Only the first slice is written. ARROWS is indexed by slice count, so one slice gets the
      // one-way arrow and two get the round-trip arrow that stands for the return.
      SliceSpec first = slices.get(0);
      result.append(COMMA_SPACE.join(first.getOrigins()));
      result.append(" ").append(ARROWS[slices.size()]).append(" ");
      result.append(COMMA_SPACE.join(first.getDestinations()));
    }

    else {
      List<String> previousDestinations = null;
      for (SliceSpec slice : slices) {
        List<String> origins = slice.getOrigins();

        // for first slice, or when last destinations does not match current origins
        if (previousDestinations == null || !origins.containsAll(previousDestinations)) {
          if (previousDestinations != null) {   // middle dot
            result.append(" ").append(MIDPOINT).append(" ");
          }
          result.append(COMMA_SPACE.join(origins));
        }

        result.append(" ").append(ARROW_OW).append(" ");
        result.append(COMMA_SPACE.join(slice.getDestinations()));

        previousDestinations = slice.getDestinations();
      }
    }

    return result.toString();
  }

  /**
   * Returns a description of the date range spanning the given days before and
   * after the desired date, or an empty string if there is no date.
   *
   * @param date center desired date
   * @param minBefore the earliest day is this many days before desired date
   * @param minAfter the latest day is this many days after desired date
   */
  public String datesText(LocalDate date, int minBefore, int minAfter) {
    // A null date gives "" rather than a range.
    if (date == null) {
      return "";
    }

    LocalDate minDate = date.minusDays(minBefore);
    LocalDate maxDate = date.plusDays(minAfter);

    return datesText(minDate, maxDate);
  }

  public String datesText(List<LocalDate> dates) {
    // Collections.min and max throw NoSuchElementException on an empty list.
    return datesText(Collections.min(dates), Collections.max(dates));
  }

  /**
   * Describes a range of dates, presuming min date &le; max date.
   */
  public String datesText(LocalDate minDate, LocalDate maxDate) {
    // This is the count of whole days after minDate. If maxDate is earlier, the count is negative
    // and falls into the default branch.
    int numAdditionalDays = new Period(minDate, maxDate, PeriodType.days()).getDays();
    switch (numAdditionalDays) {
    case 0:
      return DAY_OF_WEEK_SHORT_DATE.print(minDate);

    case 1:
      return DAY_OF_WEEK_SHORT_DATE.print(minDate) + " or " +
             DAY_OF_WEEK_SHORT_DATE.print(maxDate);

    case 2:
      List<String> daysOfWeek = Lists.newArrayList();
      LocalDate current = minDate;
      // The loop prints the first two days and leaves current on maxDate, which is then written
      // after " or ".
      for (int i=0; i < numAdditionalDays; i++) {
        daysOfWeek.add(DAY_OF_WEEK.print(current));
        current = current.plusDays(1);
      }

      String preamble = Joiner.on(", ").join(daysOfWeek);
      preamble += " or " + DAY_OF_WEEK.print(current);     // last day

      // A range crossing a month boundary prints month and day on both ends, not just the day
      // numbers.
      if (minDate.getMonthOfYear() != maxDate.getMonthOfYear()) {
        return preamble + ", " + MONTH_AND_DAY.print(minDate) + "-" + MONTH_AND_DAY.print(maxDate);
      }

      return preamble + ", " + MONTH_NAME.print(minDate) + " " + DAY_OF_MONTH.print(minDate) +
             "-" + DAY_OF_MONTH.print(maxDate);
    default:
      // The year is checked before the month, so a range across New Year shows both years.
      if (minDate.getYear() != maxDate.getYear()) {
        return MONTH_DAY_YEAR.print(minDate) + "-" + MONTH_DAY_YEAR.print(maxDate);
      }
      if (minDate.getMonthOfYear() != maxDate.getMonthOfYear()) {
        return MONTH_AND_DAY.print(minDate) + "-" + MONTH_AND_DAY.print(maxDate);
      }
      return MONTH_NAME.print(minDate) + " " + DAY_OF_MONTH.print(minDate) + "-" +
             DAY_OF_MONTH.print(maxDate);
    }
  }

  /**
   * Months are always appended. Days are added only when the period has zero months.
   */
  private PeriodFormatter getMonthDaysFormatter(Period p) {
    PeriodFormatterBuilder b =
        new PeriodFormatterBuilder().
        printZeroRarelyFirst().
        printZeroRarelyLast().
        appendMonths();

    if (p.getMonths()== 0) {
      b = b.appendDays();
    }
    return b.toFormatter();
  }

  public String describeDayDurationRange(int minDays, int maxDays) {
    // Years are removed, so long stays are expressed in months and days instead.
    PeriodType monthDays = PeriodType.yearMonthDay().withYearsRemoved();

    Period min = Duration.standardDays(minDays).toPeriod(monthDays);
    Period max = Duration.standardDays(maxDays).toPeriod(monthDays);

    // Equal bounds print one value, not a range.
    if (maxDays == minDays) {
      return min.toString(getMonthDaysFormatter(min));
    }

    StringBuilder b = new StringBuilder();

    // This is true when exactly one bound has months. Then both are printed in full with " - ".
    // Otherwise only min's day count is written before max.
    boolean different = ((min.getMonths() > 0) ^ (max.getMonths() > 0));
    if (different) {
      b.append(min.toString(getMonthDaysFormatter(min))).append(" - ");
    }
    else {
      b.append(min.getDays()).append("-");
    }
    b.append(max.toString(getMonthDaysFormatter(max)));

    return b.toString();
  }
}

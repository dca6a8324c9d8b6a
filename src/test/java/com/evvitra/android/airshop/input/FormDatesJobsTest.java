/*
 * Launches the search form and sets dates either through JobFixture helpers or by opening the
 * flexible-window picker through openWindow. It then checks the described screen text, or the
 * picker's layout and state. The fixed dates are compared through the same formatter the app uses,
 * and the flexible case checks the window's start row and the stay row. Both picker tests switch
 * to flexible dates and set an earliest departure on the parameters before opening
 * CalendarRangeSelection.
 */
package com.evvitra.android.airshop.input;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.util.DateTimeFormats;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dates picked from the search form, fixed (DatesSelection) or flexible (a departure
 * window from CalendarRangeSelection and a stay from LengthOfStaySelection).
 */
@RunWith(RobolectricTestRunner.class)
public class FormDatesJobsTest {

  @Test
  public void fixedDepartAndReturnDates() throws Exception {
    Activity form = AirShopHost.launch();
    LocalDate depart = LocalDate.now().plusDays(10);
    LocalDate back = depart.plusDays(7);
    JobFixture.pickDates(form, form.findViewById(R.id.dates), depart, back);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains(
        "row: Depart: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(depart) + "\n"));
    assertTrue(screen, screen.contains(
        "row: Return: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(back) + "\n"));
  }

  @Test
  public void flexibleDepartureWindowAndStay() throws Exception {
    Activity form = AirShopHost.launch();
    JobFixture.flexibleDates(form, 5);

    // With no date set yet, the window starts today.
    String screen = AirShopHost.describe(form);
    // The window's start, printed with MONTH_AND_DAY for today, must be the row directly after the
    // "Depart between" heading.
    assertTrue(screen, screen.contains(
        "row: Depart between\nrow: " + DateTimeFormats.MONTH_AND_DAY.print(LocalDate.now())));
    assertTrue(screen, screen.contains("row: Staying\nrow: Stay 5 nights\n"));
  }

  /** Switches the form to flexible dates and opens the departure window's picker. */
  private static CalendarRangeSelection openWindow(SearchActivity form, LocalDate earliest) {
    ((SegmentControl) form.findViewById(R.id.search_type)).getChildAt(1).performClick();
    // Set on the parameters before the dates row is tapped, so the picker opens with this start.
    form.getParameters().getCalendarParams().setEarliestDeparture(earliest);
    form.findViewById(R.id.dates).performClick();
    return JobFixture.next(form, CalendarRangeSelection.class);
  }

  @Test
  public void eachWeekOfTheWindowPickerFitsItsRow() throws Exception {
    CalendarRangeSelection window =
        openWindow((SearchActivity) AirShopHost.launch(), LocalDate.now());
    TableRow week = firstWeek(window.getListView());
    // Child 6 is the seventh day cell; its right edge may not go past the row's width.
    assertTrue(week.getChildAt(6).getRight() <= week.getWidth());
  }

  @Test
  public void doneIgnoresAWindowStartedBeforeThePickersFirstDay() throws Exception {
    CalendarRangeSelection window =
        openWindow((SearchActivity) AirShopHost.launch(), LocalDate.now().minusWeeks(3));
    window.findViewById(R.id.done).performClick();
    assertFalse(window.isFinishing());
  }

  private static TableRow firstWeek(View view) {
    // A week is the first TableRow with exactly seven children, searched depth first in child
    // order; null comes back if there is none.
    if (view instanceof TableRow && ((TableRow) view).getChildCount() == 7) {
      return (TableRow) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TableRow week = firstWeek(((ViewGroup) view).getChildAt(i));
        if (week != null) {
          return week;
        }
      }
    }
    return null;
  }
}

package com.evvitra.android.airshop.input;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.util.DateTimeFormats;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8: dates picked from the search form, fixed (DatesSelection) or flexible (a departure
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
    assertTrue(screen, screen.contains(
        "row: Depart between\nrow: " + DateTimeFormats.MONTH_AND_DAY.print(LocalDate.now())));
    assertTrue(screen, screen.contains("row: Staying\nrow: Stay 5 nights\n"));
  }
}

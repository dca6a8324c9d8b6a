package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.CalendarResultActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.service.SearchTypes;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.common.CalendarHelper;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A flexible-dates search from the form, its price calendar, and the flights of the day
 * chosen on it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobTest {
  @Rule
  public final JobFixture fixture = new JobFixture();
  private TimeZone zone;

  @Before
  public void moveEastOfUtc() {
    // A device east of UTC, where a day's local midnight is still the day before in UTC.
    zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
  }

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
    DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
  }

  @Test
  public void calendarThenChooseFlights() throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.pickAirport(form, form.findViewById(R.id.origin), "BOS");
    JobFixture.pickAirport(form, form.findViewById(R.id.destination), "SFO");
    // The departure window picker opens on today; its Done keeps that window.
    JobFixture.flexibleDates(form, 5);
    CalendarResultActivity calendar = JobFixture.search(form, CalendarResultActivity.class);
    fixture.serve(SearchTypes.CalendarResult.class);
    // Choose a departure twelve days into the window: the calendar shows its five-night price.
    LocalDate start = form.getParameters().getCalendarParams().getEarliestDeparture();
    // The window's last day is priced too: a tap on it shows its return date.
    LocalDate last =
        start.plusDays(form.getParameters().getCalendarParams().getDepartureRangeDays());
    calendar.dayViews[Days.daysBetween(CalendarHelper.getStartOfWeek(start), last).getDays()]
        .performClick();
    assertTrue(AirShopHost.describe(calendar), AirShopHost.describe(calendar).contains(
        "row: Return " + DateTimeFormat.forPattern("MMM d").print(last.plusDays(5)) + " \n"));
    LocalDate depart = start.plusDays(12);
    int cell = Days.daysBetween(CalendarHelper.getStartOfWeek(start), depart).getDays();
    calendar.dayViews[cell].performClick();
    String price = ((TextView) calendar.findViewById(R.id.oneway_price)).getText().toString();
    String screen = AirShopHost.describe(calendar);
    assertTrue(screen, screen.contains("row: Boston to San Francisco\n"));
    assertTrue(screen, screen.matches("(?s).*row: Return "
        + DateTimeFormat.forPattern("MMM d").print(depart.plusDays(5)) + " \nrow: \\$\\d+\n.*"));

    calendar.findViewById(R.id.choose_flights).performClick();
    MatrixResultActivity matrix = JobFixture.next(calendar, MatrixResultActivity.class);
    SearchTypes.ScheduleSearch search =
        (SearchTypes.ScheduleSearch) fixture.serve(SearchTypes.ScheduleSearch.class);
    List<SliceSpec> slices = search.getParameters().getSlices();
    assertEquals(depart, slices.get(0).getDate());
    assertEquals(depart.plusDays(5), slices.get(1).getDate());
    screen = AirShopHost.describe(matrix);
    assertTrue(screen, screen.contains("row: from " + price + "\n"));
  }
}

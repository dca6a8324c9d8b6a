package com.evvitra.android.airshop.input;

import static com.evvitra.android.airshop.input.FormPlacesJobsTest.clickRow;
import static com.evvitra.android.airshop.input.FormPlacesJobsTest.follow;
import static com.evvitra.android.airshop.input.FormPlacesJobsTest.giveBack;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;

import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.util.DateTimeFormats;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Job 8: dates picked from the search form, fixed (DatesSelection) or flexible (a departure
 * window from CalendarRangeSelection and a stay from LengthOfStaySelection).
 */
@RunWith(RobolectricTestRunner.class)
public class FormDatesJobsTest {

  /** Taps the day in the month grid. */
  private static void tapDay(AbsListView calendar, LocalDate day) {
    int position = 0;
    while (!day.equals(calendar.getAdapter().getItem(position))) {
      position++;
    }
    clickRow(calendar, position);
  }

  @Test
  public void fixedDepartAndReturnDates() throws Exception {
    Activity form = AirShopHost.launch();
    form.findViewById(R.id.dates).performClick();
    IntentForResult[] toPicker = new IntentForResult[1];
    DatesSelection picker = follow(form, toPicker, DatesSelection.class);

    LocalDate depart = LocalDate.now().plusDays(10);
    LocalDate back = depart.plusDays(7);
    AbsListView calendar = (AbsListView) picker.findViewById(R.id.calendar);
    tapDay(calendar, depart);
    tapDay(calendar, back);
    picker.findViewById(R.id.done).performClick();
    giveBack(form, toPicker[0], picker);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains(
        "row: Depart: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(depart) + "\n"));
    assertTrue(screen, screen.contains(
        "row: Return: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(back) + "\n"));
  }

  @Test
  public void flexibleDepartureWindowAndStay() throws Exception {
    Activity form = AirShopHost.launch();
    SegmentControl dates = (SegmentControl) form.findViewById(R.id.search_type);
    dates.getChildAt(1).performClick();

    form.findViewById(R.id.dates).performClick();
    IntentForResult[] toWindow = new IntentForResult[1];
    CalendarRangeSelection window = follow(form, toWindow, CalendarRangeSelection.class);
    window.findViewById(R.id.done).performClick();
    giveBack(form, toWindow[0], window);

    form.findViewById(R.id.staying).performClick();
    IntentForResult[] toStay = new IntentForResult[1];
    LengthOfStaySelection stay = follow(form, toStay, LengthOfStaySelection.class);
    clickRow(stay.getListView(), 5);
    stay.findViewById(R.id.done).performClick();
    giveBack(form, toStay[0], stay);

    // With no date set yet, the window starts today.
    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains(
        "row: Depart between\nrow: " + DateTimeFormats.MONTH_AND_DAY.print(LocalDate.now())));
    assertTrue(screen, screen.contains("row: Staying\nrow: Stay 5 nights\n"));
  }
}

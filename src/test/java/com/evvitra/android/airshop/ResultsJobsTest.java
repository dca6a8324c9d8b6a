/*
 * Drives the search form under Robolectric through JobFixture to the results matrix and on to the
 * slice list, answering each server request with fixture.serve. One test picks two departure days
 * and a return day through DatesSelection, switches the matrix to its Dates tab, taps the price of
 * the later departure day, and checks that the slice list holds only solutions leaving that day
 * and returning on the chosen one, with the cheapest matching the tapped price. The other checks
 * the list's default price order, re-sorts it by departure, then expands the first slice's details
 * and the warning legend. Dates are read from the served Result at each slice's local time.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.input.DatesSelection;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.results.SolutionPriceMatrixView;
import com.evvitra.android.airshop.service.SearchTypes;
import com.evvitra.android.airshop.slice.SliceListActivity;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.common.collect.Ordering;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The results matrix filtered by a cell, and the slice list sorted and opened. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
  /**
   * fixture.serve answers a pending request of the given type; its return value is cast to reach
   * the Result that the assertions compare screens against.
   */
  @Rule
  public final JobFixture fixture = new JobFixture();

  /** The first shown view of the type under the given one. */
  private static <T extends View> T find(View view, Class<T> type) {
    // Depth-first, parent before children, so the outermost shown match wins; a hidden view of the
    // right type is skipped but its children are still searched.
    if (type.isInstance(view) && view.isShown()) {
      return type.cast(view);
    }
    // The instanceof test in the loop condition ends the loop at once for a leaf; null comes back
    // when nothing under view matches.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The day a slice leaves, at its origin. */
  private static LocalDate departs(Result result, ResultPb.Solution solution, int slice) {
    // getSliceIndex maps the solution's slice number to the result's shared slice table.
    ResultPb.Time time = result.getSlice(solution.getSliceIndex(slice)).getDeparture();
    // Adding the offset to the UTC timestamp and reading the sum in UTC gives the origin's local
    // wall-clock date; for example 03:00 UTC with an offset of minus five hours lands on the
    // previous day.
    return new LocalDate(time.getTimestamp() + time.getTimezoneOffset(), DateTimeZone.UTC);
  }

  @Test
  public void datesMatrixCellFiltersSolutions() throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.pickAirport(form, form.findViewById(R.id.origin), "BOS");
    JobFixture.pickAirport(form, form.findViewById(R.id.destination), "SFO");
    // Depart on a day or the day after, return a week later.
    LocalDate depart = LocalDate.now().plusDays(10);
    LocalDate back = depart.plusDays(7);
    form.findViewById(R.id.dates).performClick();
    // Peeking leaves the request in place; toDates is kept so giveBack can answer it with the
    // dates screen's result.
    IntentForResult toDates = shadowOf(form).peekNextStartedActivityForResult();
    DatesSelection dates = JobFixture.next(form, DatesSelection.class);
    AbsListView days = (AbsListView) dates.findViewById(R.id.calendar);
    JobFixture.tapDay(days, depart);
    JobFixture.tapDay(days, back);
    // Widening the departure to the next day as well gives the Dates matrix a row for each of the
    // two departure days.
    dates.findViewById(R.id.depart_day_after).performClick();
    dates.findViewById(R.id.done).performClick();
    // Returns the dates screen's result to the form's pending request, as the platform would when
    // that screen finishes.
    JobFixture.giveBack(form, toDates, dates);

    MatrixResultActivity matrix = JobFixture.search(form, MatrixResultActivity.class);
    // The served Result backs both the matrix and, below, the expected departure dates of the
    // filtered list.
    Result result = ((SearchTypes.SolutionListResult)
        fixture.serve(SearchTypes.SolutionListResult.class)).getResult();
    ActionBar bar = matrix.getSupportActionBar();
    assertEquals("Airlines", bar.getTabAt(0).getText());
    assertEquals("Dates", bar.getTabAt(1).getText());
    // Tab 1 is Dates; the tab labels are asserted first so a reordering fails there rather than at
    // the table lookup.
    bar.getTabAt(1).select();
    // Runs queued main-thread work so the Dates tab's views exist before the table is searched
    // for.
    JobFixture.idle();
    // Rows: the return date header, then a row per departure day; tap the later day's price.
    SolutionPriceMatrixView<?, ?> table =
        find(matrix.getWindow().getDecorView(), SolutionPriceMatrixView.class);
    LocalDate later = depart.plusDays(1);
    ViewGroup row = null;
    // Starts at 1 to skip the return-date header row; if no label matches, row ends as the last
    // row of the table.
    for (int i = 1; i < table.getChildCount(); i++) {
      row = (ViewGroup) table.getChildAt(i);
      // Compares the row's second label line with the later day printed like "Tue, Mar 5".
      if (((TextView) row.getChildAt(0).findViewById(R.id.text_line_2)).getText().toString()
          .equals(DateTimeFormat.forPattern("E, MMM d").print(later))) {
        break;
      }
    }
    // Child 0 is the date label, so child 1 is the row's first price cell; its text is compared
    // with the cheapest solution's price at the end.
    TextView cell = (TextView) row.getChildAt(1);
    cell.performClick();
    JobFixture.idle();

    SliceListActivity list = JobFixture.next(matrix, SliceListActivity.class);
    // The slice list sends its own request, which this answers.
    fixture.serve(SearchTypes.SolutionListResult.class);
    String screen = AirShopHost.describe(list);
    // The filter's parts come in any order.
    assertTrue(screen, screen.matches("(?s).*row: [^\n]*Departing "
        + DateTimeFormat.forPattern("MMM d").print(later) + "\\b.*"));
    assertTrue(screen, screen.matches("(?s).*row: [^\n]*Returning "
        + DateTimeFormat.forPattern("MMM d").print(back) + "\\b.*"));
    ExpandableListAdapter rows = list.getExpandableListAdapter();
    // Guards against an empty list passing the loop below without checking anything.
    assertTrue(rows.getGroupCount() > 0);
    for (int i = 0; i < rows.getGroupCount(); i++) {
      ResultPb.Solution solution = (ResultPb.Solution) rows.getGroup(i);
      // Slice 0 is the outbound and slice 1 the return, each compared at its origin's local date.
      assertEquals(later, departs(result, solution, 0));
      assertEquals(back, departs(result, solution, 1));
    }
    ResultPb.Solution cheapest = (ResultPb.Solution) rows.getGroup(0);
    // The cell shows the whole-dollar price rounded up, so a total of 123.40 shows as 124; group 0
    // is taken as the cheapest, the default price order the other test checks.
    assertEquals(cell.getText().toString(), CurrencyFormat.newBuilder().noDecimals().build()
        .format(ResultProtoUtils.protoToMoney(cheapest.getDisplayTotal()).roundedUp()));
  }

  @Test
  public void sortSlicesAndOpenDetails() throws Exception {
    SearchActivity form = JobFixture.launch();
    LocalDate depart = LocalDate.now().plusDays(10);
    // roundTrip fills origin, destination and both dates in one step, in place of the
    // DatesSelection steps of the test above.
    JobFixture.roundTrip(form, "BOS", "SFO", depart, depart.plusDays(7));
    MatrixResultActivity matrix = JobFixture.search(form, MatrixResultActivity.class);
    Result result = ((SearchTypes.SolutionListResult)
        fixture.serve(SearchTypes.SolutionListResult.class)).getResult();
    // Show all opens the slice list without a cell's filter.
    matrix.findViewById(R.id.show_all_button).performClick();
    SliceListActivity list = JobFixture.next(matrix, SliceListActivity.class);
    fixture.serve(SearchTypes.SolutionListResult.class);

    // Cheapest first, then by departure once Depart is tapped.
    ExpandableListAdapter rows = list.getExpandableListAdapter();
    List<Long> prices = new ArrayList<Long>();
    List<Long> departures = new ArrayList<Long>();
    for (int i = 0; i < rows.getGroupCount(); i++) {
      ResultPb.Solution solution = (ResultPb.Solution) rows.getGroup(i);
      // Prices are compared as long micros, so fractions of a cent order exactly.
      prices.add(solution.getSaleTotal().getValueMicros());
      departures.add(result.getSlice(solution.getSliceIndex(0)).getDeparture().getTimestamp());
    }
    // A natural-sorted copy equal to the list means prices are non-decreasing.
    assertEquals(Ordering.natural().sortedCopy(prices), prices);
    ((ViewGroup) list.findViewById(R.id.slice_list_sort)).getChildAt(2).performClick();
    // This click on child 2 of the sort bar picks the Depart order; idling lets the adapter
    // re-sort before it is read again.
    JobFixture.idle();
    List<Long> sorted = new ArrayList<Long>();
    for (int i = 0; i < rows.getGroupCount(); i++) {
      ResultPb.Solution solution = (ResultPb.Solution) rows.getGroup(i);
      sorted.add(result.getSlice(solution.getSliceIndex(0)).getDeparture().getTimestamp());
    }
    // The data must start out of departure order, or the sort tap would go unproven.
    assertNotEquals(departures, sorted);
    assertEquals(Ordering.natural().sortedCopy(departures), sorted);

    // The first slice's details: each flight of it, then the legend of warning icons.
    list.getExpandableListView().setSelection(0);
    // After scrolling to the top, child 0 of the list view is the first group, since getChildAt
    // counts only the views laid out on screen.
    JobFixture.idle();
    list.getExpandableListView().getChildAt(0).findViewById(R.id.expand_details).performClick();
    JobFixture.idle();
    String screen = AirShopHost.describe(list);
    ResultPb.Slice first =
        result.getSlice(((ResultPb.Solution) rows.getGroup(0)).getSliceIndex(0));
    // Every leg of every segment of the first slice must show as its own row with origin and
    // destination codes in parentheses.
    for (ResultPb.Segment segment : ResultProtoUtils.segments(result, first)) {
      for (ResultPb.Leg leg : ResultProtoUtils.legs(result, segment)) {
        assertTrue(screen, screen.matches("(?s).*row: [^\n]*\\(" + leg.getOrigin()
            + "\\) to [^\n]*\\(" + leg.getDestination() + "\\)\n.*"));
      }
    }
    assertTrue(screen, screen.contains("row: All prices are round trip, in US dollars\n"));
    // The legend starts collapsed, so its entries are absent until it is expanded.
    assertTrue(screen, !screen.contains("row: Risky connection\n"));
    list.findViewById(R.id.warning_legend_expand).performClick();
    // Advances the main looper by a second so delayed work posted by the expand runs before the
    // screen is described again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    screen = AirShopHost.describe(list);
    assertTrue(screen, screen.contains("row: Hide legend\n"));
    assertTrue(screen, screen.contains("row: Risky connection\n"));
  }
}

/*
 * Tests that drive the search form through JobFixture, have the fixture answer each search with a
 * SolutionListResult, and then read the stored searches back through the content provider to see
 * what history keeps. The first test runs a round trip and then a one-way search. It opens the
 * history list from the menu and checks that the later search is listed above the earlier one. It
 * then taps the round trip and checks that the form is refilled and a third record is stored with
 * the same input. The other two tests check that turning history off stores nothing, and that an
 * unparsable cached file does not stop a search being stored.
 */
package com.evvitra.android.airshop.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.prefs.PreferencesActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.service.SearchTypes.SolutionListResult;
import com.evvitra.android.airshop.util.DateTimeFormats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BoomboxService keeps each search it runs while history is on; SearchHistoryActivity,
 * from the menu, lists them newest first and runs a tapped one again from the search form.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryJobTest {
  /**
   * Ten days after the day the class loads; screens are checked against its formatted value rather
   * than fixed text.
   */
  private static final LocalDate DEPART = LocalDate.now().plusDays(10);

  /**
   * A JUnit rule held in an instance field, so each test method gets its own fixture.
   */
  @Rule
  public final JobFixture fixture = new JobFixture();

  /** The stored searches' parameters, newest first. */
  private static List<String> savedSearches(Activity activity) {
    List<String> searches = new ArrayList<String>();
    // Only the INPUT_JSON column is read, ordered by ID descending, so index 0 is the highest id:
    // with rows 1 and 2 stored, row 2 comes first. An empty table gives an empty list.
    Cursor c = activity.getContentResolver().query(SearchContentProvider.getSearchUri(),
        new String[] {SearchDatabase.Tables.Search.INPUT_JSON}, null, null,
        SearchDatabase.Tables.Search.ID + " DESC");
    while (c.moveToNext()) {
      searches.add(c.getString(0));
    }
    c.close();
    return searches;
  }

  /** Searches from the form, then goes back from the matrix to the form. */
  private void searchAndGoBack(SearchActivity form) {
    MatrixResultActivity matrix = JobFixture.search(form, MatrixResultActivity.class);
    // The search is finished only once the fixture serves it, and the assertion fails unless what
    // is served is a SolutionListResult.
    assertTrue(fixture.serve(SolutionListResult.class) instanceof SolutionListResult);
    // The next search is entered on this same form instance, which still holds the previous one.
    JobFixture.back(matrix, form);
  }

  @Test
  public void searchesAreListedNewestFirstAndATapRunsOneAgain() throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.roundTrip(form, "BOS", "SFO", DEPART, DEPART.plusDays(7));
    searchAndGoBack(form);
    // Read while the round trip is the only stored row, so index 0 is its input JSON; the last
    // assertion compares the re-run against it.
    String roundTrip = savedSearches(form).get(0);
    JobFixture.oneWay(form, "SEA", "LHR", DEPART.plusDays(2));
    searchAndGoBack(form);

    assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_search_history));
    SearchHistoryActivity history = JobFixture.next(form, SearchHistoryActivity.class);
    String screen = AirShopHost.describe(history);
    // The one-way row uses a single arrow and the round-trip row a two-way arrow; describe lists
    // text views in layout order, so the indexOf comparison checks the newest-first listing.
    assertTrue(screen, screen.contains("row: SEA \u2192 LHR\n"));
    assertTrue(screen, screen.indexOf("row: SEA \u2192 LHR\n") < screen.indexOf("row: BOS \u21c4 SFO\n"));

    // Position 1 is the second row, the older round trip, because the list is newest first.
    JobFixture.clickRow(history.getListView(), 1);
    SearchActivity again = JobFixture.next(history, SearchActivity.class);
    screen = AirShopHost.describe(again);
    assertTrue(screen, screen.contains("row: Logan International (BOS)\n"));
    assertTrue(screen, screen.contains("row: San Francisco International (SFO)\n"));
    // Dates are matched through the app's own formatter, so the expected text follows whatever
    // format DAY_OF_WEEK_SHORT_DATE prints.
    assertTrue(screen, screen.contains(
        "row: Depart: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(DEPART) + "\n"));
    assertTrue(screen, screen.contains(
        "row: Return: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(DEPART.plusDays(7)) + "\n"));

    // The form runs the search again: the matrix opens, the server answers, and it is kept anew.
    JobFixture.next(again, MatrixResultActivity.class);
    assertTrue(fixture.serve(SolutionListResult.class) instanceof SolutionListResult);
    List<String> saved = savedSearches(again);
    // Two earlier searches plus the re-run: the re-run is added as a new row, and index 0 equal to
    // roundTrip shows it stored the same input JSON.
    assertEquals(3, saved.size());
    assertEquals(roundTrip, saved.get(0));
  }

  @Test
  public void noSearchIsKeptWithHistoryOff() throws Exception {
    SearchActivity form = JobFixture.launch();
    assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_settings));
    PreferencesActivity settings = JobFixture.next(form, PreferencesActivity.class);
    // One click on the setting, starting from the default that the first test shows keeps
    // searches, turns history off.
    settings.findViewById(R.id.search_history_enabled).performClick();
    JobFixture.back(settings, form);

    JobFixture.roundTrip(form, "BOS", "SFO", DEPART, DEPART.plusDays(7));
    JobFixture.search(form, MatrixResultActivity.class);
    assertTrue(fixture.serve(SolutionListResult.class) instanceof SolutionListResult);
    // The server has already answered the search, and still no row was stored.
    assertEquals(0, savedSearches(form).size());
  }

  @Test
  public void searchesAreKeptWhenTheCachedSearchCannotBeRead() throws Exception {
    File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "schedule.json");
    // The cached schedule.json holds a lone "{", which is not complete JSON, and it is written
    // before launch so the form meets it at start-up.
    Files.write(cached.toPath(), "{".getBytes(StandardCharsets.UTF_8));
    SearchActivity form = JobFixture.launch();
    JobFixture.roundTrip(form, "BOS", "SFO", DEPART, DEPART.plusDays(7));
    searchAndGoBack(form);
    assertEquals(1, savedSearches(form).size());
  }
}

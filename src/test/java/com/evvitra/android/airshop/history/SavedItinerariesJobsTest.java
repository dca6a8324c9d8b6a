/*
 * Covers the saved-itinerary flow under Robolectric: itineraries reached by a one-way search from
 * Boston are shared, starred into the saved list, reopened, deleted and repriced. Tests read app
 * state two ways, through the screens, finding action-bar or action-mode menus by walking the view
 * tree, and directly from SearchContentProvider's itinerary table as ContentValues rows. Results
 * that arrive later, such as list reloads, provider writes and the refreshed price, are waited for
 * with JobFixture.await rather than asserted at once. A fake mail app is registered before each
 * test so sharing has a target to pick.
 */
package com.evvitra.android.airshop.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.review.ItineraryActivity;
import com.evvitra.android.airshop.service.FlightsRefreshService;
import com.evvitra.android.airshop.service.SearchTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Share, save, view and refresh saved itineraries. */
@RunWith(RobolectricTestRunner.class)
public class SavedItinerariesJobsTest {
  /**
   * Fixed when the class loads; the saved departure column and the share subject are checked
   * against it.
   */
  private static final LocalDate DEPART = LocalDate.now().plusDays(10);

  @Rule
  public final JobFixture fixture = new JobFixture();

  @Before
  public void installMailApp() {
    // The device has one app that takes shared text.
    ResolveInfo mail = new ResolveInfo();
    mail.activityInfo = new ActivityInfo();
    mail.activityInfo.applicationInfo = new ApplicationInfo();
    mail.activityInfo.packageName = "org.example.mail";
    mail.activityInfo.applicationInfo.packageName = "org.example.mail";
    mail.activityInfo.name = "org.example.mail.Compose";
    mail.nonLocalizedLabel = "Mail";
    // Registered for ACTION_SEND with text/plain, so the share menu has this app to offer; share()
    // then picks its entry by id 0.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
  }

  @Test
  public void shareSendsTheItineraryTextFromTheItineraryAndFromTheSavedList() throws Exception {
    ItineraryActivity itinerary = itinerary("SFO");
    Intent shared = share(itinerary);
    // From the itinerary screen the subject carries the departure day, e.g. "Boston - San
    // Francisco, Mar 5", formatted in US English.
    assertEquals("Boston - San Francisco, " + DEPART.toString("MMM d", Locale.US),
        shared.getStringExtra(Intent.EXTRA_SUBJECT));
    String text = shared.getStringExtra(Intent.EXTRA_TEXT);
    // The shared total must be the same text the itinerary shows per passenger.
    assertTrue(text, text.contains("Boston (BOS) to San Francisco (SFO)\n")
        && text.contains("Total airfare and taxes: " + text(itinerary, R.id.per_passenger_price)));

    SavedItinerariesActivity saved = saveAndList(itinerary, 1);
    select(saved, 0);
    shared = share(saved);
    // From the saved list the subject has no date, but the body matches the itinerary's text
    // exactly.
    assertEquals("Boston - San Francisco", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theStarSavesTheItineraryAndUnstarringRemovesItOnLeaving() throws Exception {
    ItineraryActivity itinerary = itinerary("SFO");
    // The save item toggles: this first click stars, the second one below unstars.
    assertTrue(shadowOf(itinerary).clickMenuItem(R.id.menu_item_save));
    JobFixture.idle();
    assertEquals("Added to saved itineraries", ShadowToast.getTextOfLatestToast());
    assertTrue(menuWith(itinerary, R.id.menu_item_save).findItem(R.id.menu_item_save).isChecked());
    List<ContentValues> rows = itineraries();
    assertEquals(1, rows.size());
    // deleted is stored as 0 or 1; unstarring sets it to 1 while the row stays in the table.
    assertEquals("0", rows.get(0).getAsString("deleted"));
    // The departure column starts with the ISO date followed by a space, so more follows the date.
    assertTrue(rows.get(0).getAsString("departure").startsWith(DEPART + " "));

    assertTrue(shadowOf(itinerary).clickMenuItem(R.id.menu_item_save));
    JobFixture.idle();
    assertEquals("Removed from saved itineraries", ShadowToast.getTextOfLatestToast());
    assertFalse(menuWith(itinerary, R.id.menu_item_save).findItem(R.id.menu_item_save).isChecked());
    assertEquals("1", itineraries().get(0).getAsString("deleted"));

    // Leaving the screen and pausing it precede the row's removal; await polls until the table is
    // empty.
    itinerary.onBackPressed();
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(itinerary);
    JobFixture.await("the unstarred row removed", () -> itineraries().isEmpty());
  }

  @Test
  public void theSavedListShowsNewestFirstOpensARowAndDeletesAllSelected() throws Exception {
    saveAndList(itinerary("SFO"), 1);
    Thread.sleep(1000);  // Saved times are kept to the second.
    SavedItinerariesActivity saved = saveAndList(itinerary("LAX"), 2);
    ListView list = (ListView) saved.findViewById(android.R.id.list);
    // Newest first: the LAX itinerary, saved a second later, is row 0.
    assertEquals("Boston - Los Angeles", text(list.getChildAt(0), R.id.locations));
    assertEquals("Boston - San Francisco", text(list.getChildAt(1), R.id.locations));
    // Kept to check that the reopened itinerary shows the same price.
    String price = text(list.getChildAt(1), R.id.price);

    // Opens the older SFO row.
    JobFixture.clickRow(list, 1);
    ItineraryActivity opened = JobFixture.next(saved, ItineraryActivity.class);
    // Polled rather than asserted, because the opened screen fills its price after loading the
    // saved row.
    JobFixture.await("the saved itinerary",
        () -> price.equals(text(opened, R.id.per_passenger_price)));
    // Opened from the list with ACTION_VIEW, and shown already starred.
    assertEquals(Intent.ACTION_VIEW, opened.getIntent().getAction());
    assertTrue(menuWith(opened, R.id.menu_item_save).findItem(R.id.menu_item_save).isChecked());
    // Returns to the saved list so its action mode can be started.
    JobFixture.back(opened, saved);

    // Ticking one row starts action mode, whose menu holds select all and delete.
    select(saved, 0);
    assertTrue(menuWith(saved, R.id.menu_item_selectall)
        .performIdentifierAction(R.id.menu_item_selectall, 0));
    assertEquals(2, list.getCheckedItemCount());
    assertTrue(menuWith(saved, R.id.menu_item_delete)
        .performIdentifierAction(R.id.menu_item_delete, 0));
    assertEquals("2 items deleted", ShadowToast.getTextOfLatestToast());
    // The list count is polled until the deletion reaches it; then the empty view must be visible.
    JobFixture.await("an empty list", () -> list.getCount() == 0);
    assertEquals(View.VISIBLE, saved.findViewById(android.R.id.empty).getVisibility());
  }

  @Test
  public void refreshRepricesTheSavedItineraryThroughTheServer() throws Exception {
    SavedItinerariesActivity saved = saveAndList(itinerary("SFO"), 1);
    // Snapshot taken before the refresh, to compare price, previous_price and last_updated
    // afterwards.
    ContentValues before = itineraries().get(0);
    Thread.sleep(1000);  // Update times are kept to the second.
    // Fares go up: the server now prices from a base fare of 90 instead of 60.
    Path dearer = Files.createTempFile("schedule", ".txt");
    // Copies the stub schedule with the first line of "base", spaces and "| 60.00" changed to
    // 90.00; $1 keeps the original run of spaces, so the line's layout is unchanged.
    Files.write(dearer, new String(Files.readAllBytes(Paths.get("stubs/flightsearch/schedule.txt")),
        StandardCharsets.UTF_8).replaceFirst("(?m)^base( +)\\| 60\\.00$", "base$1| 90.00")
        .getBytes(StandardCharsets.UTF_8));
    fixture.stopServer();
    // The stub server restarted on the edited copy prices later requests from the higher base
    // fare.
    fixture.restartServer(dearer);

    assertTrue(shadowOf(saved).clickMenuItem(R.id.menu_item_refresh));
    Intent refresh;
    // getNextStartedService consumes each recorded start, so this skips other services until the
    // refresh service's intent turns up.
    do {
      refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    } while (!refresh.getComponent().getClassName().equals(FlightsRefreshService.class.getName()));
    // Robolectric records started services rather than running them, so the service is built and
    // its start command run here with the captured intent.
    Robolectric.buildService(FlightsRefreshService.class, refresh).create().startCommand(0, 1);
    // last_updated changes when the row is rewritten, so a new value marks the repricing done.
    JobFixture.await("the repriced row", () -> !before.getAsString("last_updated")
        .equals(itineraries().get(0).getAsString("last_updated")));

    ContentValues after = itineraries().get(0);
    assertFalse(before.getAsString("price").equals(after.getAsString("price")));
    // The price from before the refresh is now stored as previous_price.
    assertEquals(before.getAsString("price"), after.getAsString("previous_price"));
    assertEquals("1", after.getAsString("available"));
    assertTrue(after.getAsString("last_updated").compareTo(before.getAsString("last_updated")) > 0);
    // The list reloads from the provider on its loader's thread.
    ListView list = (ListView) saved.findViewById(android.R.id.list);
    // Row 0 may not be laid out yet while the reload is pending, hence the null check before
    // reading it.
    JobFixture.await("the previous price", () -> list.getChildAt(0) != null
        && list.getChildAt(0).findViewById(R.id.previous_price).getVisibility() == View.VISIBLE);
    View row = list.getChildAt(0);
    TextView previous = (TextView) row.findViewById(R.id.previous_price);
    assertTrue(previous.getText().toString(), previous.getText().length() > 0);
    // The price text must carry a left compound drawable once the price has changed.
    assertTrue(((TextView) row.findViewById(R.id.price)).getCompoundDrawables()[0] != null);
  }

  /** A one-way search from Boston, the cheapest flight of all opened. */
  private ItineraryActivity itinerary(String to) throws Exception {
    // openItinerary searches and opens the cheapest flight; serve then answers the itinerary
    // screen's details request.
    ItineraryActivity itinerary = fixture.openItinerary("BOS", to, DEPART);
    fixture.serve(SearchTypes.SolutionDetailsResult.class);
    return itinerary;
  }

  /** Stars the itinerary, then opens the saved list from the menu and waits for its rows. */
  private static SavedItinerariesActivity saveAndList(ItineraryActivity itinerary, int rows) {
    // rows is the count the list must reach, including itineraries saved earlier in the same test.
    assertTrue(shadowOf(itinerary).clickMenuItem(R.id.menu_item_save));
    assertTrue(shadowOf(itinerary).clickMenuItem(R.id.menu_item_saved_itin));
    SavedItinerariesActivity saved = JobFixture.next(itinerary, SavedItinerariesActivity.class);
    ListView list = (ListView) saved.findViewById(android.R.id.list);
    JobFixture.await(rows + " saved rows", () -> list.getCount() == rows);
    // Idles after the await so the rows finish binding before callers read them.
    JobFixture.idle();
    return saved;
  }

  /** Ticks the row's check box, which starts the list's action mode. */
  private static void select(SavedItinerariesActivity saved, int position) {
    ListView list = (ListView) saved.findViewById(android.R.id.list);
    // getChildAt counts only rows laid out on screen, so position is an on-screen index.
    list.getChildAt(position).findViewById(R.id.selected).performClick();
    JobFixture.idle();
  }

  /**
   * Taps the share action of the screen's action bar, or of its action mode, and picks the app
   * that takes shared text; returns the intent that app is started with.
   */
  private static Intent share(Activity screen) {
    // Looked up on each call because the action bar and the action mode hold different menus.
    Menu menu = menuWith(screen, R.id.menu_item_share);
    menu.performIdentifierAction(R.id.menu_item_share, 0);
    // Opening share fills a submenu of target apps; id 0 picks the fake mail app, and the next
    // started activity is the send intent it receives.
    assertTrue(menu.findItem(R.id.menu_item_share).getSubMenu().performIdentifierAction(0, 0));
    return shadowOf(screen).getNextStartedActivity();
  }

  /** The menu of the action bar or action mode that holds the item. */
  private static Menu menuWith(Activity screen, int itemId) {
    // Breadth-first walk: views grows while it is iterated, the first ActionMenuView holding the
    // item wins, and an AssertionError names the id when none does.
    List<View> views = new ArrayList<View>();
    views.add(screen.getWindow().getDecorView());
    for (int i = 0; i < views.size(); i++) {
      View view = views.get(i);
      if (view instanceof ActionMenuView
          && ((ActionMenuView) view).getMenu().findItem(itemId) != null) {
        return ((ActionMenuView) view).getMenu();
      }
      for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
        views.add(((ViewGroup) view).getChildAt(j));
      }
    }
    throw new AssertionError("No menu shows item " + itemId);
  }

  private static String text(Activity screen, int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** The itinerary table's rows, oldest first. */
  private static List<ContentValues> itineraries() {
    List<ContentValues> rows = new ArrayList<ContentValues>();
    // Ordered by _id so rows come back in insertion order; try-with-resources closes the cursor.
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
        .query(SearchContentProvider.getItineraryUri(), null, null, null, "_id")) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        // Copies every column of the current row into a ContentValues, which the tests read with
        // getAsString.
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }
}

/*
 * Opens the help screen from the search form's menu against a local help-center stub, then checks
 * the topic rows, a nested topic's article, the answer dialog and the click report the stub
 * received. A second test stops the stub first and expects a row saying the request failed.
 * AsyncTasks go to a PausedExecutorService, so they run only when settle calls runAll; after that
 * the main looper is idled to deliver their results to the screen.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.evvitra.android.airshop.host.AirShopHost;
import com.google.userfeedback.android.helplib.HelpActivity;
import com.google.userfeedback.android.helplib.HelpActivityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import stubs.helpcenter.HelpCenterServer;

/** The Help menu item opens the help screen with the help center's topics and answers. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
  private final PausedExecutorService background = new PausedExecutorService();
  private HelpCenterServer server;

  @Before
  public void startServer() throws Exception {
    // Without this, the help screen's tasks would not wait for settle, and the screen would be
    // read in an undetermined state.
    ShadowPausedAsyncTask.overrideExecutor(background);
    // Port 0 picks a free port, which is read back through server.port().
    server = HelpCenterServer.start(0);
    // getBaseUrl and createPostRequest both read this property, so content requests and click
    // reports both reach the stub.
    System.setProperty(HelpActivityUtil.HELP_URL_PROPERTY, "http://127.0.0.1:" + server.port());
  }

  @After
  public void stopServer() {
    server.stop();
    System.clearProperty(HelpActivityUtil.HELP_URL_PROPERTY);
    background.shutdown();
  }

  @Test
  public void helpShowsTheTopicsAndATappedAnswer() throws Exception {
    Activity help = openHelp();
    String screen = AirShopHost.describe(help);
    assertTrue(screen, screen.contains("row: Searching for flights\n"
        + "row: Dates and flexible dates\nrow: Saved itineraries and history\n"));

    // Row 2 is a topic, so the tap shows its children; it is reported as clickRank 3 because
    // HelpResultAdapter passes position + 1.
    tapRow(help, 2);
    screen = AirShopHost.describe(help);
    assertTrue(screen, screen.contains("row: How do I save an itinerary?\n"));
    tapRow(help, 0);
    AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("How do I save an itinerary?", shadowOf(answer).getTitle().toString());
    assertTrue(shadowOf(answer).getMessage().toString()
        .startsWith("Open an itinerary and tap the star."));

    // The first report is from the topic tap above, whose URL is /topic/8.
    Map<String, String> report = server.reports().get(0);
    assertEquals("/topic/8", report.get("url"));
    assertEquals("3", report.get("clickRank"));
  }

  @Test
  public void helpWithTheServerDownShowsTheRequestFailed() throws Exception {
    // With the stub stopped before the screen opens, the content request fails and the screen
    // shows the failure as a row.
    server.stop();
    String screen = AirShopHost.describe(openHelp());
    assertTrue(screen, screen.contains("row: Network request failed."));
  }

  /** From the search form, as a user: the Help menu item, then the help screen it starts. */
  private Activity openHelp() throws Exception {
    Activity search = AirShopHost.launch();
    shadowOf(search).clickMenuItem(R.id.menu_item_help);
    Activity help = JobFixture.next(search, HelpActivity.class);
    settle();
    return help;
  }

  private void tapRow(Activity help, int position) {
    ((ListView) help.findViewById(android.R.id.list)).getChildAt(position).performClick();
    settle();
  }

  /** Runs the help screen's background tasks, then what they post back to the screen. */
  private void settle() {
    // Runs the queued background tasks on this thread; idle then delivers what they posted to the
    // main looper.
    background.runAll();
    JobFixture.idle();
  }
}

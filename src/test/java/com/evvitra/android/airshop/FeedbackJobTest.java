/*
 * Checks the support e-mail that the app builds in two places: from the feedback menu item on the
 * search form, and from the Report button of a search error. For the error, the fixture's stub
 * server is stopped, and a JDK HttpServer on the same loopback port answers every request with
 * HTTP 500, which the app reports as BAD_HTTP_RESPONSE. The helper mailed follows the chooser
 * intent to the mail intent, opens the attached zip through the content resolver, and returns each
 * entry's name mapped to its text.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * With the app not installed from a store, feedback from the menu and the Report button
 * of a search error each offer an e-mail with the support information attached.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
  @Rule
  public final JobFixture fixture = new JobFixture();

  @Test
  public void feedbackAndReportMailTheSupportInformation() throws Exception {
    SearchActivity form = JobFixture.launch();
    // clickMenuItem must report the item as handled; otherwise no chooser would be started.
    assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_feedback));
    Map<String, String> files = mailed(form);
    assertTrue(files.keySet().toString(), files.containsKey("screenshot.jpg"));
    assertTrue(files.get("device_info.txt"),
        files.get("device_info.txt").contains("package:      com.evvitra.android.airshop\n"));

    // The service answers HTTP 500: the report carries the error and its stack trace.
    fixture.stopServer();
    // Binding to fixture.port() matters: the app was already pointed at that port through the
    // service host property, so its requests reach this server with no new setup.
    HttpServer failing = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), fixture.port()), 0);
    failing.createContext("/", exchange -> {
      // Every path gets status 500, and a length of -1 sends no body.
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    failing.start();
    JobFixture.oneWay(form, "BOS", "SFO", LocalDate.now().plusDays(10));
    MatrixResultActivity matrix = JobFixture.search(form, MatrixResultActivity.class);
    Object error = fixture.serve(SearchTypes.SolutionListResult.class);
    // Stopping at once frees the port; the fixture's later stopServer does nothing, because its
    // server field is already null.
    failing.stop(0);
    assertEquals(SearchErrorEvent.Code.BAD_HTTP_RESPONSE, ((SearchErrorEvent) error).getCode());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    Button report = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    assertEquals("Report", report.getText().toString());
    report.performClick();
    JobFixture.idle();
    // Report finishes the result screen as well as starting the chooser.
    assertTrue(matrix.isFinishing());
    files = mailed(matrix);
    // files is a TreeMap, so its keys print in sorted order, whatever order the zip stores them
    // in.
    assertEquals(
        "[device_info.txt, error_message.txt, schedule.json, screenshot.jpg, stacktrace.txt]",
        files.keySet().toString());
    // The request that failed is attached as schedule.json, so its origin code must appear in it.
    assertTrue(files.toString(), files.get("schedule.json").contains("\"BOS\""));
  }

  /** Follows the "Send Email" chooser to the e-mail; returns the files of its attached zip. */
  private static Map<String, String> mailed(Activity screen) throws IOException {
    // getNextStartedActivity removes the intent it returns, so each call to mailed reads the next
    // chooser.
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the actual mail intent inside its EXTRA_INTENT extra.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", mail.getType());
    assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Feedback for AirShop 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    // Only the chosen mail app may read the zip, through the grant on its content URI.
    assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", zip.getScheme());
    // Sorted by entry name, which is what the exact key list asserted above relies on.
    Map<String, String> files = new TreeMap<String, String>();
    try (InputStream file = screen.getContentResolver().openInputStream(zip);
        ZipInputStream in = new ZipInputStream(file)) {
      // On a ZipInputStream, readAllBytes reads only up to the end of the current entry; each
      // entry, the screenshot too, is decoded as UTF-8, but only text entries have their content
      // checked.
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return files;
  }
}

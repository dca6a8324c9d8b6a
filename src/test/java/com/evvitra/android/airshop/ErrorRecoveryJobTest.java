/*
 * Runs a round-trip search from the form against the flight-search stub server, makes it fail, and
 * checks the error dialog on the result screen and what its buttons do. searchFails is the shared
 * setup: it fills and submits the form, lets JobFixture.serve run BoomboxService until its worker
 * is idle, and checks that the event it returns is a SearchErrorEvent with the expected code and
 * that a dialog with the expected title is showing. Each test either stops the server or searches
 * from ATL, then retries, cancels and comes back, or follows the dialog back to the form.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes.SolutionListResult;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A failed search shows ErrorDialogBuilder's dialog, whose buttons recover. */
@RunWith(RobolectricTestRunner.class)
public class ErrorRecoveryJobTest {
  /**
   * Computed once, when the class loads, ten days ahead so that it is always a future date; the
   * return date is seven days after it.
   */
  private static final LocalDate DEPART = LocalDate.now().plusDays(10);

  @Rule
  public final JobFixture fixture = new JobFixture();

  /**
   * Returns the result screen with its error dialog still showing, so that each caller can act on
   * the dialog's buttons.
   */
  private MatrixResultActivity searchFails(String from, String to, SearchErrorEvent.Code code,
      String title) throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.roundTrip(form, from, to, DEPART, DEPART.plusDays(7));
    MatrixResultActivity matrix = JobFixture.search(form, MatrixResultActivity.class);
    Object error = fixture.serve(SolutionListResult.class);
    // The cast fails if serve returned a SolutionListResult instead of an error; the message
    // prints whatever event came back.
    assertEquals(String.valueOf(error), code, ((SearchErrorEvent) error).getCode());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
    return matrix;
  }

  @Test
  public void retryWorksOnceTheServerIsBack() throws Exception {
    // Stopping the server before the search means the request cannot connect, which the app
    // reports as NETWORK_PROBLEM.
    fixture.stopServer();
    MatrixResultActivity matrix =
        searchFails("BOS", "SFO", SearchErrorEvent.Code.NETWORK_PROBLEM, "Communication problem");

    // restartServer reuses the same port, so the host the app was pointed at in JobFixture.before
    // stays valid for the retry.
    fixture.restartServer();
    Button retry =
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
    assertEquals(matrix.getString(R.string.error_action_retry), retry.getText().toString());
    retry.performClick();
    // After Retry, serve must find a SolutionListResult and not another error.
    assertTrue(fixture.serve(SolutionListResult.class) instanceof SolutionListResult);
    String screen = AirShopHost.describe(matrix);
    assertTrue(screen, screen.contains("row: View all flights\nrow: from $"));
  }

  @Test
  public void aFailureAfterLeavingAndComingBackShowsItsDialog() throws Exception {
    fixture.stopServer();
    MatrixResultActivity matrix =
        searchFails("BOS", "SFO", SearchErrorEvent.Code.NETWORK_PROBLEM, "Communication problem");
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    // Cancelling the first dialog lets the test tell a newly shown dialog apart from this one.
    first.cancel();

    // The server is still down, so on its return to the screen the test expects another
    // SearchErrorEvent and a second dialog that is a different, showing object.
    JobFixture.leaveAndComeBack(matrix);
    assertTrue(fixture.serve(SolutionListResult.class) instanceof SearchErrorEvent);
    AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(second != first && second.isShowing());
  }

  @Test
  public void anUnservedAirportLeadsBackToTheSearch() throws Exception {
    MatrixResultActivity matrix =
        searchFails("ATL", "SFO", SearchErrorEvent.Code.BAD_PARAMETERS, "Invalid search");

    // For BAD_PARAMETERS the positive button is Return, not Retry.
    Button back =
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
    assertEquals(matrix.getString(R.string.error_action_return), back.getText().toString());
    back.performClick();
    // Runs the work that the click posted to the main looper, so the started intent exists before
    // it is read.
    JobFixture.idle();
    Intent home = shadowOf(matrix).getNextStartedActivity();
    assertEquals(SearchActivity.class.getName(), home.getComponent().getClassName());
  }
}

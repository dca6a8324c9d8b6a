/*
 * Opens an itinerary from a BOS to SFO one-way search through JobFixture.openItinerary, serves its
 * fare details, and compares the screen with values computed from the served protobufs: price,
 * flight numbers, airline logo, fare calculation, total miles, and, under a Canadian
 * configuration, CO2 in kilograms. The third test follows the call-carrier button to the booking
 * screen and checks its phone number against the places data file and the dial intent. NATIVE
 * graphics mode decodes bitmaps for real, so the logo shown can be compared pixel by pixel with
 * the placeholder through sameAs.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.review.BookingInfoActivity;
import com.evvitra.android.airshop.review.ItineraryActivity;
import com.evvitra.android.airshop.service.SearchTypes;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** An itinerary's price, flights, fares and distance; calling the airline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItineraryJobsTest {
  @Rule
  public final JobFixture fixture = new JobFixture();
  /**
   * Set by openItinerary from the served SolutionDetailsResult; the fares view is checked against
   * its first pricing.
   */
  private ResultPb.SolutionDetails details;

  @Test
  public void itineraryShowsPriceFlightsFaresAndDistance() throws Exception {
    ItineraryActivity itinerary = openItinerary();
    ResultPb.Solution solution = itinerary.getSolutionForDetails();
    String screen = AirShopHost.describe(itinerary);
    assertTrue(screen, screen.contains("row: " + dollars(solution.getDisplayTotal())
        + "\nrow: for 1 adult\n"));
    assertTrue(screen, screen.contains("row: Boston (BOS) to San Francisco (SFO)\n"));
    int miles = 0;
    for (ResultPb.Segment segment : solution.getSlice(0).getSegmentList()) {
      ResultPb.Leg leg = segment.getLeg(0);
      // substring(2) skips the first two characters, and parseInt drops leading zeros, so a flight
      // "XX0123" must appear as " 123 • ".
      assertTrue(screen, screen.contains(" " + Integer.parseInt(leg.getFlight().substring(2))
          + " \u2022 "));
      // Only the first leg of each segment adds to the miles, which must match the distance view's
      // total.
      miles += leg.getDistance();
    }

    // The airline's logo from the service takes the placeholder's place.
    ImageView logo = (ImageView) itinerary.findViewById(R.id.leg_airline);
    // Decoded from the same resource as the placeholder, so that sameAs can tell whether the logo
    // has replaced it.
    Bitmap placeholder = BitmapFactory.decodeResource(itinerary.getResources(),
        R.drawable.unknown_medium);
    // The logo arrives asynchronously, so await idles the main looper and polls every 20 ms for up
    // to 30 seconds.
    JobFixture.await("the airline's logo", () -> logo.getDrawable() instanceof BitmapDrawable
        && !((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(placeholder));

    ViewGroup picker = (ViewGroup) itinerary.findViewById(R.id.itinerary_view_picker);
    // Child 1 of the view picker shows the fares and child 2 the distance, as the assertions that
    // follow show.
    picker.getChildAt(1).performClick();
    JobFixture.idle();
    screen = AirShopHost.describe(itinerary);
    ResultPb.Pricing pricing = details.getPricing(0);
    assertTrue(screen, screen.contains("row: Total\nrow: " + dollars(pricing.getDisplayPrice())
        + "\nrow: Fare calculation\nrow: " + pricing.getFareCalc(0) + "\n"));

    picker.getChildAt(2).performClick();
    JobFixture.idle();
    screen = AirShopHost.describe(itinerary);
    // With Locale.US, %,d groups thousands with commas, for example 2704 as "2,704".
    assertTrue(screen, screen.contains(String.format(Locale.US,
        "row: %,d\nrow: total miles per passenger\n", miles)));
  }

  @Test
  @Config(qualifiers = "en-rCA")
  public void carbonOutsideTheUsAndUkIsInKilograms() throws Exception {
    ItineraryActivity itinerary = openItinerary();
    int pounds = 0;
    for (ResultPb.Segment segment : itinerary.getSolutionForDetails().getSlice(0).getSegmentList()) {
      for (ResultPb.Leg leg : segment.getLegList()) {
        // Unlike the miles above, this adds up every leg of each segment of the first slice.
        pounds += leg.getCo2Emissions();
      }
    }
    ((ViewGroup) itinerary.findViewById(R.id.itinerary_view_picker)).getChildAt(2).performClick();
    JobFixture.idle();
    String screen = AirShopHost.describe(itinerary);
    // The sum is divided by the pounds per kilogram, then rounded: 1102 gives 499.86, which rounds
    // to 500.
    assertTrue(screen, screen.contains("row: " + NumberFormat.getInstance().format(
        Math.round(pounds / 2.204622507095337)) + "\nrow: total kg of CO\u2082 per seat\n"));
  }

  @Test
  public void bookingInfoCallsTheAirline() throws Exception {
    ItineraryActivity itinerary = openItinerary();
    ResultPb.Solution solution = itinerary.getSolutionForDetails();
    itinerary.findViewById(R.id.call_carrier).performClick();
    BookingInfoActivity booking = JobFixture.next(itinerary, BookingInfoActivity.class);
    String screen = AirShopHost.describe(booking);
    // The number expected is the one for the first segment's carrier.
    String phone = airlinePhone(solution.getSlice(0).getSegment(0).getCarrier());
    assertTrue(screen, screen.contains("\nrow: " + phone + "\n"));
    assertTrue(screen, screen.contains("row: " + dollars(solution.getDisplayTotal())
        + " for 1 adult\n"));

    View call = ((ViewGroup) booking.findViewById(R.id.call_carrier_buttons)).getChildAt(0);
    call.performClick();
    Intent dial = shadowOf(booking).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The dial intent must carry "tel:" followed by the number shown on the tapped button.
    assertEquals("tel:" + ((TextView) call.findViewById(R.id.phone_text)).getText(),
        dial.getDataString());
  }

  /** A one-way search from the form, its first flight in the slice list, then its fare details. */
  private ItineraryActivity openItinerary() throws Exception {
    ItineraryActivity itinerary =
        fixture.openItinerary("BOS", "SFO", LocalDate.now().plusDays(10));
    details = ((SearchTypes.SolutionDetailsResult) fixture.serve(
        SearchTypes.SolutionDetailsResult.class)).getResult().getSolutionDetails();
    return itinerary;
  }

  private static String dollars(ResultPb.Money money) {
    // The micros become a BigDecimal with scale 6, so 123450000 gives 123.450000, formatted as
    // "$123.45".
    return NumberFormat.getCurrencyInstance(Locale.US)
        .format(BigDecimal.valueOf(money.getValueMicros(), 6));
  }

  /** The airline's number in the places data's airline phone table. */
  private static String airlinePhone(String carrier) throws Exception {
    // A relative path, so this resolves only when the test runs from the project directory.
    for (String line : Files.readAllLines(Paths.get("src/main/places/places.txt"))) {
      // Only lines with a space, a bar, a space and a plus after the carrier code match, and
      // substring(5) keeps what follows a two-character code: "XX | +1 800" gives "+1 800".
      if (line.startsWith(carrier + " | +")) {
        return line.substring(5).trim();
      }
    }
    // Fails the test when the table has no number for the carrier, rather than comparing against
    // null.
    throw new AssertionError("No phone for " + carrier);
  }
}

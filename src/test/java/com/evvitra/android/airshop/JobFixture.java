package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.input.AirportSelection;
import com.evvitra.android.airshop.input.CalendarRangeSelection;
import com.evvitra.android.airshop.input.DatesSelection;
import com.evvitra.android.airshop.input.LengthOfStaySelection;
import com.evvitra.android.airshop.input.NearbyAirports;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.review.ItineraryActivity;
import com.evvitra.android.airshop.service.BackgroundService;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes.SolutionDetailsResult;
import com.evvitra.android.airshop.service.SearchTypes.SolutionListResult;
import com.evvitra.android.airshop.slice.SliceListActivity;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDate;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import stubs.flightsearch.FlightSearchServer;

/**
 * What the job tests that search the flight-search stand-in server share: the server, the form
 * filled as a user fills it, and the BoomboxService that Android would run for the started
 * intents. A rule of each such test: it starts the server and points the app at it before the test
 * (ahead of the app's first inject), and after it ends the service and the server and clears the
 * setting.
 */
public final class JobFixture extends ExternalResource {
  private static final long WAIT_MILLIS = 30000;

  private FlightSearchServer server;
  private int port;
  private final List<Object> events = new ArrayList<Object>();
  private ServiceController<BoomboxService> service;
  private int startId;

  @Override
  protected void before() throws Exception {
    server = FlightSearchServer.start(0);
    port = server.port();
    System.setProperty(Bootstrap.SERVICE_HOST_PROPERTY, "http://127.0.0.1:" + port);
    Bootstrap.inject(RuntimeEnvironment.getApplication(), this);
  }

  @Override
  protected void after() {
    if (service != null) {
      service.destroy();
    }
    stopServer();
    System.clearProperty(Bootstrap.SERVICE_HOST_PROPERTY);
  }

  public void stopServer() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  public int port() {
    return port;
  }

  /** Starts the server again on the same port. */
  public void restartServer() throws Exception {
    server = FlightSearchServer.start(port);
  }

  /** Starts the server again on the same port, over another schedule and fare file. */
  public void restartServer(Path schedule) throws Exception {
    server = FlightSearchServer.start(port, schedule);
  }

  @Inject
  public void setBus(Bus bus) {
    bus.register(this);
  }

  /** Every event the app posts on its bus, in order. */
  @Subscribe
  public void onEvent(Object event) {
    events.add(event);
  }

  /** The search form, started from the launcher. */
  public static SearchActivity launch() throws Exception {
    return (SearchActivity) AirShopHost.launch();
  }

  /** Chooses round trip (0), one way (1) or multi-city (2) in the form's action bar list. */
  public static void mode(SearchActivity form, int item) {
    form.getSupportActionBar().setSelectedNavigationItem(item);
    idle();
  }

  public static void roundTrip(SearchActivity form, String from, String to, LocalDate depart,
      LocalDate back) {
    pickAirport(form, form.findViewById(R.id.origin), from);
    pickAirport(form, form.findViewById(R.id.destination), to);
    pickDates(form, form.findViewById(R.id.dates), depart, back);
  }

  public static void oneWay(SearchActivity form, String from, String to, LocalDate depart) {
    mode(form, 1);
    pickAirport(form, form.findViewById(R.id.origin), from);
    pickAirport(form, form.findViewById(R.id.destination), to);
    pickDates(form, form.findViewById(R.id.dates), depart);
  }

  /**
   * Taps the airport row, types the airport's code in AirportSelection, taps the first airport
   * found and keeps NearbyAirports' choice.
   */
  public static void pickAirport(Activity form, View row, String code) {
    row.performClick();
    IntentForResult toPicker = shadowOf(form).getNextStartedActivityForResult();
    AirportSelection picker = open(form, toPicker, AirportSelection.class);
    ((EditText) picker.findViewById(R.id.location_field)).setText(code.toLowerCase());
    clickRow((AbsListView) picker.findViewById(R.id.location_list), 1);
    IntentForResult toNearby = shadowOf(picker).getNextStartedActivityForResult();
    NearbyAirports nearby = open(picker, toNearby, NearbyAirports.class);
    nearby.findViewById(R.id.done).performClick();
    giveBack(picker, toNearby, nearby);
    giveBack(form, toPicker, picker);
  }

  /** Taps the dates row, then each day in DatesSelection's month grid, then Done. */
  public static void pickDates(Activity form, View row, LocalDate... days) {
    row.performClick();
    IntentForResult toPicker = shadowOf(form).getNextStartedActivityForResult();
    DatesSelection picker = open(form, toPicker, DatesSelection.class);
    for (LocalDate day : days) {
      tapDay((AbsListView) picker.findViewById(R.id.calendar), day);
    }
    picker.findViewById(R.id.done).performClick();
    giveBack(form, toPicker, picker);
  }

  /** Taps the day in DatesSelection's month grid. */
  public static void tapDay(AbsListView calendar, LocalDate day) {
    int position = 0;
    while (!day.equals(calendar.getAdapter().getItem(position))) {
      position++;
    }
    clickRow(calendar, position);
  }

  /**
   * Switches the form to flexible dates, keeps the departure window its picker opens on (today's)
   * and picks a stay of the given nights (rows 0-29 of LengthOfStaySelection are that many).
   */
  public static void flexibleDates(Activity form, int nights) {
    ((SegmentControl) form.findViewById(R.id.search_type)).getChildAt(1).performClick();
    form.findViewById(R.id.dates).performClick();
    IntentForResult toWindow = shadowOf(form).peekNextStartedActivityForResult();
    CalendarRangeSelection window = next(form, CalendarRangeSelection.class);
    window.findViewById(R.id.done).performClick();
    giveBack(form, toWindow, window);
    form.findViewById(R.id.staying).performClick();
    IntentForResult toStay = shadowOf(form).peekNextStartedActivityForResult();
    LengthOfStaySelection stay = next(form, LengthOfStaySelection.class);
    clickRow(stay.getListView(), nights);
    stay.findViewById(R.id.done).performClick();
    giveBack(form, toStay, stay);
  }

  /** Taps Search and opens the screen it starts; run {@link #serve} next. */
  public static <T extends Activity> T search(SearchActivity form, Class<T> type) {
    form.findViewById(R.id.search_button).performClick();
    return next(form, type);
  }

  /**
   * Hands each BoomboxService intent started so far, and while it works, to the service (created
   * at the first), as Android does; waits until its worker has handled them all and the main
   * looper has delivered what it posted; returns the last event of the given type or
   * SearchErrorEvent posted meanwhile (null if none). Intents for other services are dropped.
   */
  public Object serve(Class<?> until) {
    int seen = events.size();
    final int[] quiet = new int[1];
    await("BoomboxService's worker to finish", new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        quiet[0] = !startService() && queueEmpty() && workerWaiting() ? quiet[0] + 1 : 0;
        return quiet[0] >= 3;
      }
    });
    Object found = null;
    for (Object event : events.subList(seen, events.size())) {
      if (until.isInstance(event) || event instanceof SearchErrorEvent) {
        found = event;
      }
    }
    return found;
  }

  /** Hands the started BoomboxService intents to the service; false if there were none. */
  private boolean startService() {
    boolean started = false;
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    Intent intent;
    while ((intent = application.getNextStartedService()) != null) {
      if (!BoomboxService.class.getName().equals(intent.getComponent().getClassName())) {
        continue;
      }
      if (service == null) {
        service = Robolectric.buildService(BoomboxService.class, intent).create();
      }
      service.withIntent(intent).startCommand(0, ++startId);
      started = true;
    }
    return started;
  }

  /** Whether the service, if any, holds no intent its worker has not taken yet. */
  private boolean queueEmpty() {
    if (service == null) {
      return true;
    }
    try {
      Field queue = BackgroundService.class.getDeclaredField("workQueue");
      queue.setAccessible(true);
      return ((Collection<?>) queue.get(service.get())).isEmpty();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Whether BackgroundService's worker, if any, waits on its empty queue. */
  private static boolean workerWaiting() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      if (thread.getKey().getName().equals("BoomboxService[WorkerThread]")) {
        for (StackTraceElement frame : thread.getValue()) {
          if (frame.getClassName().equals(LinkedBlockingQueue.class.getName())
              && frame.getMethodName().equals("poll")) {
            return true;
          }
        }
        return false;
      }
    }
    return true;
  }

  /**
   * A one-way search from a new form, then the first flight of its slice list: opens
   * ItineraryActivity; run {@link #serve} for its fare details next.
   */
  public ItineraryActivity openItinerary(String from, String to, LocalDate depart)
      throws Exception {
    SearchActivity form = launch();
    oneWay(form, from, to, depart);
    MatrixResultActivity matrix = search(form, MatrixResultActivity.class);
    serve(SolutionListResult.class);
    matrix.findViewById(R.id.show_all_button).performClick();
    SliceListActivity flights = next(matrix, SliceListActivity.class);
    serve(SolutionListResult.class);
    clickRow(flights.getExpandableListView(), 0);
    return next(flights, ItineraryActivity.class);
  }

  /**
   * Taps the first flight of each slice list, from this one on, until ItineraryActivity opens, and
   * serves its fare details.
   */
  public ItineraryActivity chooseFirstFlights(SliceListActivity list) {
    while (true) {
      clickRow(list.getExpandableListView(), 0);
      Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
      if (ItineraryActivity.class.getName().equals(started.getComponent().getClassName())) {
        ItineraryActivity itinerary = next(list, ItineraryActivity.class);
        serve(SolutionDetailsResult.class);
        return itinerary;
      }
      list = next(list, SliceListActivity.class);
      serve(SolutionListResult.class);
    }
  }

  /**
   * Opens the screen that the last action started, with the screen it came from paused and
   * stopped beneath, as Android does.
   */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    idle();
    return open(from, shadowOf(from).getNextStartedActivityForResult(), type);
  }

  private static <T extends Activity> T open(Activity from, IntentForResult started,
      Class<T> type) {
    assertEquals(type.getName(), started.intent.getComponent().getClassName());
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(from);
    T opened = Robolectric.buildActivity(type, started.intent).setup().get();
    instrumentation.callActivityOnStop(from);
    idle();
    return opened;
  }

  /** Hands the finished screen's result back to the screen that asked for it. */
  public static void giveBack(Activity to, IntentForResult request, Activity finished) {
    assertTrue(finished.isFinishing());
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnRestart(to);
    instrumentation.callActivityOnStart(to);
    shadowOf(to).receiveResult(request.intent, shadowOf(finished).getResultCode(),
        shadowOf(finished).getResultIntent());
    instrumentation.callActivityOnResume(to);
    idle();
  }

  /** Back from the top screen to the one beneath, as Android does. */
  public static void back(Activity top, Activity under) {
    top.onBackPressed();
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(top);
    instrumentation.callActivityOnRestart(under);
    instrumentation.callActivityOnStart(under);
    instrumentation.callActivityOnResume(under);
    idle();
  }

  /** The user leaves the screen (home, or another app) and comes back to it, as Android does. */
  public static void leaveAndComeBack(Activity screen) {
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(screen);
    instrumentation.callActivityOnStop(screen);
    instrumentation.callActivityOnRestart(screen);
    instrumentation.callActivityOnStart(screen);
    instrumentation.callActivityOnResume(screen);
  }

  /** Scrolls the row into view and taps it. */
  public static void clickRow(AbsListView list, int position) {
    idle();
    if (position > list.getLastVisiblePosition()) {
      list.setSelection(position);
      idle();
    }
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
        list.getItemIdAtPosition(position));
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds; fails after 30 seconds. */
  public static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}

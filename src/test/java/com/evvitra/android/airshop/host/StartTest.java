/*
 * Starts the app as the launcher does and checks that the first screen is SearchActivity and that
 * its described text includes a row beginning with "Search"; the printed description shows the
 * whole screen.
 */
package com.evvitra.android.airshop.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvitra.android.airshop.input.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherShowsTheSearchForm() throws Exception {
    Activity activity = AirShopHost.launch();
    assertEquals(SearchActivity.class, activity.getClass());
    String screen = AirShopHost.describe(activity);
    System.out.print(screen);
    assertTrue(screen, screen.contains("row: Search"));
  }
}

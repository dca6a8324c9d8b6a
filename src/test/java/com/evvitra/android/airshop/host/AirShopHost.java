package com.evvitra.android.airshop.host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvitra.android.airshop.config.Bootstrap;
import com.google.userfeedback.android.helplib.HelpActivityUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import stubs.flightsearch.FlightSearchServer;
import stubs.helpcenter.HelpCenterServer;

/**
 * The host's part of the start: starts the stand-in servers on loopback, points the app's service
 * setting at them, then does what Android does for the launcher icon under Robolectric (the
 * Application from the manifest, then the activity that answers the launcher intent), prints what
 * the screen shows and saves a screenshot to target/start-screen.png.
 */
public class AirShopHost {

  public static void main(String[] args) throws Exception {
    FlightSearchServer flights = FlightSearchServer.start(0);
    System.setProperty(Bootstrap.SERVICE_HOST_PROPERTY, "http://127.0.0.1:" + flights.port());
    HelpCenterServer help = HelpCenterServer.start(0);
    System.setProperty(HelpActivityUtil.HELP_URL_PROPERTY, "http://127.0.0.1:" + help.port());
    Result result = JUnitCore.runClasses(Launch.class);
    help.stop();
    flights.stop();
    if (!result.wasSuccessful()) {
      System.err.println(result.getFailures().get(0).getTrace());
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * Installs the manifest's content providers, as Android does when the process starts, then
   * resolves and starts the launcher activity, as the home screen does. A new process has no
   * FileProvider roots cached; the tests share one, and each has its own files folder.
   */
  public static Activity launch() throws Exception {
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    PackageInfo pkg = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
        RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
    for (ProviderInfo provider : pkg.providers) {
      Robolectric.buildContentProvider(
          Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo info =
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    Class<? extends Activity> type =
        Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** The lines the screen shows: the action bar's title and navigation, then each shown text. */
  public static String describe(Activity activity) {
    StringBuilder out = new StringBuilder();
    if (activity instanceof SherlockFragmentActivity) {
      ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
      out.append("title: ").append(activity.getTitle()).append('\n');
      if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
        out.append("mode: ").append(bar.getSelectedNavigationIndex()).append('\n');
      }
      for (int i = 0; i < bar.getTabCount(); i++) {
        out.append("tab: ").append(bar.getTabAt(i).getText()).append('\n');
      }
    }
    appendTexts(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void appendTexts(View view, StringBuilder out) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
      if (shown != null && shown.length() > 0) {
        out.append("row: ").append(shown).append('\n');
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        appendTexts(group.getChildAt(i), out);
      }
    }
  }

  public static void screenshot(Activity activity, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    OutputStream stream = new FileOutputStream(file);
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    } finally {
      stream.close();
    }
  }

  /** Runs the start inside Robolectric's Android environment. */
  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Launch {
    @Test
    public void start() throws Exception {
      Activity activity = launch();
      System.out.print(describe(activity));
      File png = new File("target/start-screen.png");
      screenshot(activity, png);
      System.out.println("screenshot: " + png.getAbsolutePath());
    }
  }
}

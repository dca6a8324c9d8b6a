/*
 * Guice module for the app's own services. configure() makes the event bus and the airline icon
 * cache singletons, publishes the icon cache directory name and size as named constants, and
 * chooses the standard passenger types and airline phone database. The @Provides methods build the
 * HTTP client, the analytics tracker and Android services. Three of them take the Application, so
 * the injector that uses this module must also bind Application, as Bootstrap does.
 */
package com.evvitra.android.airshop.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.evvitra.android.airshop.AirlinePhoneDb;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.StandardAirlinePhoneDb;
import com.evvitra.android.airshop.StandardPassengerTypes;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.AirlineIconKey;
import com.evvitra.android.airshop.content.DefaultAirlineIconCache;
import com.evvitra.android.airshop.content.DiskLruCacheLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.common.cache.CacheLoader;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.squareup.otto.Bus;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.File;

/**
 * The app's own bindings: what the injection points ask for and no listed module binds.
 */
public class AirShopModule extends AbstractModule {

  private static final String ICON_CACHE_DIR = "airline_icons";
  /**
   * 2 * 1024 * 1024 = 2097152.
   */
  private static final int ICON_CACHE_SIZE = 2 * 1024 * 1024;

  @Override
  protected void configure() {
    // Singleton scope gives one Bus per injector, so every class that posts or subscribes through
    // injection shares the same bus.
    bind(Bus.class).in(Singleton.class);
    bindConstant().annotatedWith(Names.named("iconCacheDir")).to(ICON_CACHE_DIR);
    bindConstant().annotatedWith(Names.named("iconCacheSize")).to(ICON_CACHE_SIZE);
    // The cache and its loader are both singletons, so every user shares one cache and one loader.
    bind(AirlineIconCache.class).to(DefaultAirlineIconCache.class).in(Singleton.class);
    // The anonymous TypeLiteral subclass keeps the generic arguments, so DiskLruCacheLoader goes
    // to CacheLoader<AirlineIconKey, BitmapDrawable> injection points.
    bind(new TypeLiteral<CacheLoader<AirlineIconKey, BitmapDrawable>>() {
    }).to(DiskLruCacheLoader.class).in(Singleton.class);
    // No scope, so each injection of these two gets a new instance.
    bind(PassengerTypes.class).to(StandardPassengerTypes.class);
    bind(AirlinePhoneDb.class).to(StandardAirlinePhoneDb.class);
  }

  /**
   * A new client each time: BoomboxService shuts its client down when it is destroyed.
   */
  @Provides
  HttpClient provideHttpClient() {
    // ThreadSafeClientConnManager lets several threads share the client. The registry sends http
    // to port 80 and https to port 443 through the default socket factories.
    HttpParams params = new BasicHttpParams();
    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
  }

  @Provides
  EasyTracker provideEasyTracker() {
    // Returns the library's shared tracker instead of building a new one per injection.
    return EasyTracker.getInstance();
  }

  @Provides
  @Named("cacheDir")
  File provideCacheDir(Application application) {
    // The application's cache directory, which Android may clear when storage runs low.
    return application.getCacheDir();
  }

  @Provides
  SharedPreferences provideSharedPreferences(Application application) {
    // The application's default preferences file, so every injected SharedPreferences reads the
    // same settings.
    return PreferenceManager.getDefaultSharedPreferences(application);
  }

  @Provides
  ConnectivityManager provideConnectivityManager(Application application) {
    return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}

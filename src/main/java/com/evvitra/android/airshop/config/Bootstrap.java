package com.evvitra.android.airshop.config;

import android.app.Application;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.google.inject.spi.InstanceBinding;
import com.google.inject.util.Modules;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one injector of the app, built on the first inject call from the modules that the
 * string array set by {@link #setModulesResourceId} names, plus the Application as Context.
 */
public final class Bootstrap {

  /**
   * System property naming a host, as scheme://host:port, that takes the place of the host in the
   * service URLs the code names (flight search and airline logos). Unset, those URLs stay.
   */
  public static final String SERVICE_HOST_PROPERTY = "airshop.service.host";

  private static int modulesResourceId;
  private static Application application;
  private static Injector injector;

  private Bootstrap() {
  }

  public static void setModulesResourceId(int resourceId) {
    modulesResourceId = resourceId;
  }

  public static void inject(Context context) {
    inject(context, context);
  }

  public static void inject(Context context, Object target) {
    getInjector(context).injectMembers(target);
  }

  /**
   * Returns the URL with its scheme, host and port replaced by the service host setting, if set.
   */
  public static String serviceUrl(String url) {
    String host = System.getProperty(SERVICE_HOST_PROPERTY);
    if (host == null || host.length() == 0) {
      return url;
    }
    return host + url.substring(url.indexOf('/', url.indexOf("://") + 3));
  }

  private static synchronized Injector getInjector(Context context) {
    Application app = (Application) context.getApplicationContext();
    if (injector == null || application != app) {
      application = app;
      injector = Guice.createInjector(overrideServiceUrl(Modules.combine(readModules(app))));
    }
    return injector;
  }

  private static List<Module> readModules(final Application app) {
    List<Module> modules = new ArrayList<Module>();
    for (String name : app.getResources().getStringArray(modulesResourceId)) {
      try {
        modules.add((Module) Class.forName(name).newInstance());
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create module " + name, e);
      }
    }
    modules.add(new AbstractModule() {
      @Override
      protected void configure() {
        bind(Application.class).toInstance(app);
        bind(Context.class).toInstance(app);
      }
    });
    return modules;
  }

  /**
   * Rebinds the flight-search URL (bbx.url) through {@link #serviceUrl} when the setting is set.
   */
  private static Module overrideServiceUrl(Module modules) {
    final Key<URI> key = Key.get(URI.class, Names.named("bbx.url"));
    for (Element element : Elements.getElements(modules)) {
      if (element instanceof InstanceBinding && key.equals(((InstanceBinding<?>) element).getKey())) {
        final String url = ((InstanceBinding<?>) element).getInstance().toString();
        if (!serviceUrl(url).equals(url)) {
          return Modules.override(modules).with(new AbstractModule() {
            @Override
            protected void configure() {
              bind(key).toInstance(URI.create(serviceUrl(url)));
            }
          });
        }
      }
    }
    return modules;
  }
}

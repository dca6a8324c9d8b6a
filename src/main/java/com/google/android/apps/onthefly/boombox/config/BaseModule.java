/*
 * Guice module that binds BoomboxClient to JsonHttpBoomboxClient and supplies the service URI, API
 * version and API key as named bindings; injection points must use the same bbx.* names to receive
 * them.
 */
package com.google.android.apps.onthefly.boombox.config;

import com.google.android.apps.onthefly.boombox.BoomboxClient;
import com.google.android.apps.onthefly.boombox.JsonHttpBoomboxClient;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.net.URI;

public class BaseModule extends AbstractModule {

    private static final String API_VERSION = "6";
    private static final String SERVICE_URI =
            "http://www.google.com/travel/boombox/live/services/json";

    @Override
    protected void configure() {

        bind(BoomboxClient.class).to(JsonHttpBoomboxClient.class);
        // URI.create throws IllegalArgumentException for a malformed string, so a bad constant
        // fails while the module is configured.
        bind(URI.class).annotatedWith(Names.named("bbx.url"))
                .toInstance(URI.create(SERVICE_URI));
        bindConstant().annotatedWith(Names.named("bbx.api_version")).to(API_VERSION);
        bindConstant().annotatedWith(Names.named("bbx.api_key")).to("");
    }
}

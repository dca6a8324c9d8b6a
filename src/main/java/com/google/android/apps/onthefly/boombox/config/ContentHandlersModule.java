/*
 * Supplies the result content handlers as an injectable List<ResultContentHandler>. The binding
 * points at a provider that asks the injector for each of eleven handler classes and returns them
 * in an immutable list, in the order written in get(). Adding a handler means adding both its
 * import and a line in get().
 */
package com.google.android.apps.onthefly.boombox.config;

import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.handler.CalendarOneWayHandler;
import com.google.android.apps.onthefly.boombox.handler.CalendarRoundTripHandler;
import com.google.android.apps.onthefly.boombox.handler.CarrierStopsHandler;
import com.google.android.apps.onthefly.boombox.handler.CarrierStopsScheduleHandler;
import com.google.android.apps.onthefly.boombox.handler.DataHandler;
import com.google.android.apps.onthefly.boombox.handler.DayGroupsHandler;
import com.google.android.apps.onthefly.boombox.handler.OriginsDestinationsHandler;
import com.google.android.apps.onthefly.boombox.handler.OutboundReturnHandler;
import com.google.android.apps.onthefly.boombox.handler.ResultSummaryHandler;
import com.google.android.apps.onthefly.boombox.handler.SolutionDetailsHandler;
import com.google.android.apps.onthefly.boombox.handler.SolutionListHandler;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public class ContentHandlersModule extends AbstractModule {

    @Override
    protected void configure() {
        // The anonymous TypeLiteral subclass keeps the generic element type, which a plain
        // List.class key would lose to erasure; no scope is given, so each injection of the list
        // calls get() again.
        bind(new TypeLiteral<List<ResultContentHandler>>() {
        }).toProvider(ContentHandlerProvider.class);
    }

    public static class ContentHandlerProvider implements Provider<List<ResultContentHandler>> {
        /**
         * Filled by Guice field injection, which happens because Guice builds this provider itself
         * from toProvider(Class).
         */
        @Inject
        Injector injector;

        @Override
        public List<ResultContentHandler> get() {
            // Each handler is fetched through the injector so its own bindings and dependencies
            // apply; ImmutableList rejects null entries.
            return ImmutableList.<ResultContentHandler>builder()
                    .add(injector.getInstance(CalendarOneWayHandler.class))
                    .add(injector.getInstance(CalendarRoundTripHandler.class))
                    .add(injector.getInstance(CarrierStopsHandler.class))
                    .add(injector.getInstance(CarrierStopsScheduleHandler.class))
                    .add(injector.getInstance(DataHandler.class))
                    .add(injector.getInstance(DayGroupsHandler.class))
                    .add(injector.getInstance(OriginsDestinationsHandler.class))
                    .add(injector.getInstance(OutboundReturnHandler.class))
                    .add(injector.getInstance(ResultSummaryHandler.class))
                    .add(injector.getInstance(SolutionDetailsHandler.class))
                    .add(injector.getInstance(SolutionListHandler.class))
                    .build();
        }
    }
}

package com.evvitra.android.airshop.util;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.Places;

import java.util.Set;

import javax.annotation.Nullable;

public class AirportDisplayUtils {

    private static final String MIDPOINT = " \u00B7 ";

    /**
     * Adds each slice's origin and then its destination, in slice order. The linked set keeps
     * first-seen order and drops repeats, so SFO-YVR followed by YVR-SFO yields SFO, YVR.
     */
    public static Iterable<String> uniqueAirportCodesInOrder(Result result,
                                                              ResultPb.Solution solution) {
        Set<String> unqiueAirportCodesInOrder = Sets.newLinkedHashSet();

        for (ResultPb.Slice slice: ResultProtoUtils.slices(result, solution)) {
            unqiueAirportCodesInOrder.add(slice.getOrigin());
            unqiueAirportCodesInOrder.add(slice.getDestination());
        }
        return unqiueAirportCodesInOrder;
    }

    /**
     * Each spec may list several origins and destinations. All of them are added, origins before
     * destinations, and repeats are dropped as above.
     */
    public static Iterable<String> uniqueAirportCodesInOrder(Iterable<SliceSpec> slices) {
        Set<String> unqiueAirportCodesInOrder = Sets.newLinkedHashSet();

        for (SliceSpec slice : slices) {
            unqiueAirportCodesInOrder.addAll(slice.getOrigins());
            unqiueAirportCodesInOrder.addAll(slice.getDestinations());
        }
        return unqiueAirportCodesInOrder;
    }

    /**
     * Takes a collection of airport codes and return a string of <start> -...- <end>.
     *
     * @param places The Places data with which to get CTLAs and city names.
     * @param airports The airport codes to look up.
     * @return e.g. 'San Francisco - Vancouver - Paris'
     */
    public static String shortCityNameList(final Places places, Iterable<String> airports) {
        // The transform is lazy, so the lookups run during join, once per airport.
        Iterable<String> cityNames = Iterables.transform(airports, new Function<String, String>() {
            @Override public String apply(@Nullable String airportCode) {
                // An airport with no city code shows as its raw airport code instead of a city
                // name.
                String cityCode = places.airport2cityTLA(airportCode);
                return cityCode != null ? places.getCityName(cityCode) : airportCode;
            }
        });

        // Empty input yields an empty string.
        return Joiner.on(" - ").join(cityNames);
    }

    /**
     * Takes a collection of airport codes and return a string of <code>
     * <start> <Midpoint...> </code>.
     *
     * @param places The Places data with which to get CTLAs.
     * @param airports The airport codes to look up.
     * @return e.g. 'SFO \u00B7 YVR \u00B7 PAR'
     */
    public static String cityCodeList(final Places places, Iterable<String> airports) {
        Iterable<String> cityCodes = Iterables.transform(airports, new Function<String, String>() {
            @Override public String apply(@Nullable String airportCode) {
                // An airport with no city code shows as its raw airport code.
                String cityCode = places.airport2cityTLA(airportCode);
                return cityCode != null ? cityCode : airportCode;
            }
        });

        return Joiner.on(MIDPOINT).join(cityCodes);
    }
}

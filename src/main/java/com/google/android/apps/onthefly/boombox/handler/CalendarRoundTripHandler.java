/*
 * Reads the round-trip calendar value from a streaming JSON parser: each outbound-date group holds
 * a nested durations.groups array of stay lengths with prices. Prices for a group are collected in
 * a map keyed by stay length and turned into result entries only when the group's object closes,
 * because outboundDate may come before or after durations. Each entry carries the date, the number
 * of days and the price with its cabin flag; unknown fields are skipped whole.
 */
package com.google.android.apps.onthefly.boombox.handler;

import static com.google.android.apps.onthefly.boombox.JsonAssertions.assertCurrentToken;
import static com.google.android.apps.onthefly.boombox.JsonAssertions.assertNextToken;
import static com.google.android.apps.onthefly.boombox.ResultProtoUtils.localDateToProto;
import static org.codehaus.jackson.JsonToken.END_ARRAY;
import static org.codehaus.jackson.JsonToken.END_OBJECT;
import static org.codehaus.jackson.JsonToken.FIELD_NAME;
import static org.codehaus.jackson.JsonToken.START_ARRAY;
import static org.codehaus.jackson.JsonToken.START_OBJECT;
import static org.codehaus.jackson.JsonToken.VALUE_NUMBER_INT;
import static org.codehaus.jackson.JsonToken.VALUE_STRING;
import static org.codehaus.jackson.JsonToken.VALUE_TRUE;

import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.joda.time.LocalDate;

public class CalendarRoundTripHandler implements ResultContentHandler {
    @Override
    public String getPropertyName() {
        return "calendarDaysRoundTrip";
    }

    /**
     * The solution count is not used by this handler.
     */
    @Override
    public void setSolutionCount(int solutionsCount) {
    }

    @Override
    public void handle(ResultPb.Result.Builder result, JsonParser json) throws JsonParseException, IOException {
        // Declared once and cleared after every outbound group, so it only ever holds the current
        // group's stay lengths.
        Map<Integer, ResultPb.SolutionPrice> prices = Maps.newHashMap();
        assertNextToken(json, START_OBJECT);
        // Each pass starts on a field name and every branch consumes exactly its value, so the
        // next nextToken reaches the following name or the closing brace.
        while (json.nextToken() != END_OBJECT) {
            assertCurrentToken(json, FIELD_NAME);
            if (json.getText().equals("groups")) {
                assertNextToken(json, START_ARRAY);
                while (json.nextToken() != END_ARRAY) {
                    assertCurrentToken(json, START_OBJECT);
                    LocalDate outboundDate = null;
                    while (json.nextToken() != END_OBJECT) {
                        assertCurrentToken(json, FIELD_NAME);
                        String field = json.getText();
                        if (field.equals("minPrice")) {
                            // The group-level minPrice must be a string but is not stored; prices
                            // come only from the durations.
                            assertNextToken(json, VALUE_STRING);
                            // ignore
                        } else if (field.equals("outboundDate")) {
                            assertNextToken(json, VALUE_STRING);
                            outboundDate = DATE_FORMAT.parseDateTime(json.getText()).toLocalDate();
                        } else if (field.equals("durations")) {
                            assertNextToken(json, START_OBJECT);
                            while (json.nextToken() != END_OBJECT) {
                                assertCurrentToken(json, FIELD_NAME);
                                if (json.getText().equals("groups")) {
                                    assertNextToken(json, START_ARRAY);
                                    while (json.nextToken() != END_ARRAY) {
                                        assertCurrentToken(json, START_OBJECT);
                                        // Per-duration values start empty, so a duration lacking
                                        // days or minPrice is left out of the map.
                                        Integer stayLength = null;
                                        Money minPrice = null;
                                        boolean preferredCabin = true;
                                        while (json.nextToken() != END_OBJECT) {
                                            assertCurrentToken(json, FIELD_NAME);
                                            // Reuses the outer field variable; the outer loop
                                            // reads a fresh name at its next pass, so the
                                            // overwrite does not matter there.
                                            field = json.getText();
                                            if (field.equals("days")) {
                                                assertNextToken(json, VALUE_NUMBER_INT);
                                                stayLength = json.getIntValue();
                                            } else if (field.equals("minPrice")) {
                                                assertNextToken(json, VALUE_STRING);
                                                minPrice = Money.fromString(json.getText());
                                            } else if (field.equals("nonPreferredCabin")) {
                                                assertNextToken(json, VALUE_TRUE);
                                                preferredCabin = false;
                                            } else {
                                                json.nextToken();
                                                json.skipChildren();
                                            }
                                        }
                                        if (stayLength != null && minPrice != null) {
                                            // A repeated days value replaces the earlier price, so
                                            // two durations with days 7 keep only the later one.
                                            prices.put(stayLength, ResultPb.SolutionPrice.newBuilder()
                                                    .setPrice(ResultProtoUtils.moneyToProto(minPrice))
                                                    .setPreferredCabin(preferredCabin)
                                                    .build());
                                        }
                                    }
                                } else {
                                    // Skips any durations field other than groups: nextToken moves
                                    // onto its value and skipChildren passes the rest of an object
                                    // or array.
                                    json.nextToken();
                                    json.skipChildren();
                                }
                            }
                        } else {
                            json.nextToken();
                            json.skipChildren();
                        }
                    }
                    // Without an outboundDate the collected prices are discarded by the clear
                    // below; with date D and stays 3 and 7, two entries (D, 3) and (D, 7) are
                    // added.
                    if (outboundDate != null) {
                        // HashMap iteration order, not input order, decides the order of the
                        // entries for one date.
                        for (Map.Entry<Integer, ResultPb.SolutionPrice> price : prices.entrySet()) {
                            result.addCalendarDaysRoundtrip(
                                    ResultPb.CalendarSolution.newBuilder()
                                            .setDate(localDateToProto(outboundDate))
                                            .setDays(price.getKey())
                                            .setPrice(price.getValue())
                            );
                        }
                    }
                    prices.clear();
                }
            } else {
                // skip the object
                json.nextToken();
                json.skipChildren();
            }

        }
    }

}

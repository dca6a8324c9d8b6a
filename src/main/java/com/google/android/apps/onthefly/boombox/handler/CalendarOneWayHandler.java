/*
 * Reads the one-way calendar value from a streaming JSON parser and appends one dated price to the
 * result builder per usable group. handle expects the parser just before the value's opening brace
 * and leaves it on the matching closing brace. Only the groups array is read; other fields and
 * unknown group fields are skipped whole. A group yields an entry only when it has both
 * outboundDate and minPrice, and its cabin flag defaults to preferred.
 */
package com.google.android.apps.onthefly.boombox.handler;

import static com.google.android.apps.onthefly.boombox.JsonAssertions.assertCurrentToken;
import static com.google.android.apps.onthefly.boombox.JsonAssertions.assertNextToken;
import static com.google.android.apps.onthefly.boombox.ResultProtoUtils.localDateToProto;
import static com.google.android.apps.onthefly.boombox.ResultProtoUtils.moneyToProto;
import static org.codehaus.jackson.JsonToken.END_ARRAY;
import static org.codehaus.jackson.JsonToken.END_OBJECT;
import static org.codehaus.jackson.JsonToken.FIELD_NAME;
import static org.codehaus.jackson.JsonToken.START_ARRAY;
import static org.codehaus.jackson.JsonToken.START_OBJECT;
import static org.codehaus.jackson.JsonToken.VALUE_STRING;
import static org.codehaus.jackson.JsonToken.VALUE_TRUE;

import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.joda.time.LocalDate;

public class CalendarOneWayHandler implements ResultContentHandler {

    @Override
    public String getPropertyName() {
        return "calendarDaysOneWay";
    }

    /**
     * The solution count is not used by this handler.
     */
    @Override
    public void setSolutionCount(int solutionsCount) {
    }

    @Override
    public void handle(ResultPb.Result.Builder result, JsonParser json) throws JsonParseException, IOException {
        Map<LocalDate, Money> prices = Maps.newTreeMap();
        assertNextToken(json, START_OBJECT);
        // Each pass starts on a field name, and every branch must consume exactly that field's
        // value so the next nextToken lands on the following name or on the closing brace.
        while (json.nextToken() != END_OBJECT) {
            assertCurrentToken(json, FIELD_NAME);
            if (json.getText().equals("groups")) {
                assertNextToken(json, START_ARRAY);
                while (json.nextToken() != END_ARRAY) {
                    LocalDate outboundDate = null;
                    Money minPrice = null;
                    // Reset per group so one group's values never leak into the next.
                    boolean preferredCabin = true;
                    assertCurrentToken(json, START_OBJECT);
                    while (json.nextToken() != END_OBJECT) {
                        assertCurrentToken(json, FIELD_NAME);
                        String field = json.getText();
                        if (field.equals("minPrice")) {
                            assertNextToken(json, VALUE_STRING);
                            minPrice = Money.fromString(json.getText());
                        } else if (field.equals("outboundDate")) {
                            assertNextToken(json, VALUE_STRING);
                            // DATE_FORMAT parses the string as a date-time and only its local date
                            // part is kept.
                            outboundDate = DATE_FORMAT.parseDateTime(json.getText()).toLocalDate();
                        } else if (field.equals("nonPreferredCabin")) {
                            // Only a literal true is expected here; the flag is never read as
                            // false.
                            assertNextToken(json, VALUE_TRUE);
                            preferredCabin = false;
                        } else {
                            // skip it
                            json.nextToken();
                            // nextToken moved onto the value; skipChildren then jumps to its
                            // matching end for an object or array and does nothing for a scalar.
                            json.skipChildren();
                        }
                    }
                    // A group missing either field is dropped silently, e.g. a date with no
                    // minPrice adds nothing.
                    if (outboundDate != null && minPrice != null) {
                        result.addCalendarDaysOneWay(
                                ResultPb.CalendarSolution.newBuilder()
                                        .setDate(localDateToProto(outboundDate))
                                        .setPrice(ResultPb.SolutionPrice.newBuilder()
                                                .setPrice(moneyToProto(minPrice))
                                                .setPreferredCabin(preferredCabin)
                                        )
                        );
                    }

                }
            } else {
                // skip the object
                json.nextToken();
                json.skipChildren();
            }

        }
    }
}

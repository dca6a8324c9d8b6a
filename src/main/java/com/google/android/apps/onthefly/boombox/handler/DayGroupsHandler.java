/*
 * Reads the dayGroups object and adds one DayGroupSolution per element of its groups array. Each
 * solution carries the group's label, stop range, first day, minimum price and the carrier codes
 * found inside it. Each group object is read field by field into locals and turned into a proto
 * once its closing brace is reached. Carrier codes go into a set shared across the method and
 * emptied after each group is emitted.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.LocalDate;

/** A handler for dayGroups properties. */
public class DayGroupsHandler implements ResultContentHandler {

  @Override
  public String getPropertyName() {
    return "dayGroups";
  }

  @Override
  public void setSolutionCount(int numCount) {

  }

  @Override
  public void handle(ResultPb.Result.Builder result, JsonParser jsonParser)
      throws JsonParseException, IOException {
    // Reused for every group: filled while a group's carriers are read, copied into its proto,
    // then cleared, so codes never leak into the next group. As a hash set it drops duplicate
    // codes and keeps no order.
    Set<String> codes = Sets.newHashSet();

    JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      if (jsonParser.getText().equals("groups")) {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          LocalDate firstDay = null;
          String label = null;
          Money minPrice = null;
          // Stop counts stay 0 when a group omits them.
          int minStops = 0;
          int maxStops = 0;
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            String fieldName = jsonParser.getText();
            if (fieldName.equals("label")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              label = jsonParser.getText();
            } else if (fieldName.equals("minPrice")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              minPrice = Money.fromString(jsonParser.getText());
            } else if (fieldName.equals("minDate")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              // DATE_FORMAT parses minDate as a date-time, and only its calendar date is kept as
              // the group's first day.
              firstDay = DATE_FORMAT.parseDateTime(jsonParser.getText()).toLocalDate();
            } else if (fieldName.equals("minStops")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_INT);
              minStops = jsonParser.getIntValue();
            } else if (fieldName.equals("maxStops")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_INT);
              maxStops = jsonParser.getIntValue();
            } else if (fieldName.equals("carriers")) {
              // The carriers object is read by position rather than by name: its first field has
              // to be groups, each array element has to start with code, and the object must close
              // right after groups.
              JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
              JsonAssertions.assertNextToken(jsonParser, JsonToken.FIELD_NAME);
              if (jsonParser.getText().equals("groups")) {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                  JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);
                  JsonAssertions.assertNextToken(jsonParser, JsonToken.FIELD_NAME);
                  if (jsonParser.getText().equals("code")) {
                    // nextTextValue moves to the code's value and returns its text; the following
                    // nextToken steps onto the element's closing brace, so each element is
                    // expected to hold only code.
                    codes.add(jsonParser.nextTextValue());
                    jsonParser.nextToken();
                  }
                }
                // Closing '}' of the "carriers" object
                JsonAssertions.assertNextToken(jsonParser, JsonToken.END_OBJECT);
              }
            } else {
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }
          ResultPb.DayGroupSolution.Builder daygroupResult = ResultPb.DayGroupSolution.newBuilder()
              .setLabel(label)
              .setMinStops(minStops)
              .setMaxStops(maxStops)
              .setFirstDay(ResultProtoUtils.localDateToProto(firstDay))
              .setMinPrice(ResultProtoUtils.moneyToProto(minPrice));
          // Example: a group listing carriers XX, YY, XX yields the two codes XX and YY, in hash
          // order.
          daygroupResult.addAllCarrierCode(codes);
          result.addDaygroupSolution(daygroupResult);
          codes.clear();
        }
      } else {
        jsonParser.nextToken();
        jsonParser.skipChildren();
      }
    }
  }
}

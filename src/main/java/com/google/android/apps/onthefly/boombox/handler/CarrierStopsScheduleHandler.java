/*
 * Reads the carrierStopsSchedMatrix JSON object and adds one CarrierStopSchedSummary per counted
 * cell to the result, giving a solution count for each carrier and stop limit. It uses the same
 * two-phase pattern as the price matrix. Column stop limits and per-carrier counts are collected
 * while the object streams past, then each carrier's counts are paired with the columns by
 * position. Because of this, columns and rows may appear in either order.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** A handler for a carrierStopsSchedMatrix property. */
public class CarrierStopsScheduleHandler implements ResultContentHandler {

  @Override
  public String getPropertyName() {
    return "carrierStopsSchedMatrix";
  }

  @Override
  public void setSolutionCount(int numCount) {
  }

  @Override
  public void handle(ResultPb.Result.Builder result, JsonParser jsonParser)
      throws JsonParseException, IOException {

    List<Integer> columns = Lists.newArrayList();
    // Solution counts per carrier in reading order; only cells that carry solutionCount
    // contribute.
    ListMultimap<String, Integer> rows = ArrayListMultimap.create();

    JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      String fieldName = jsonParser.getText();

      if (fieldName.equals("columns")) {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Each column is an object whose maxStopCount gives that column's stop limit; its other
          // fields are skipped along with any nested content.
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
              if (jsonParser.getText().equals("maxStopCount")) {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_INT);
                columns.add(jsonParser.getIntValue());
              } else {
                jsonParser.nextToken();
                jsonParser.skipChildren();
              }
            }
          }
        }
      } else if (fieldName.equals("rows")) {
        // Kept across rows, so carrier has to precede cells in each row for the counts to be filed
        // under that row's carrier.
        String rowCarrierCode = null;
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = jsonParser.getText();
              if (fieldName.equals("carrier")) {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
                rowCarrierCode = jsonParser.getText();
              } else if (fieldName.equals("cells")) {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                  while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                      // A cell without solutionCount adds nothing, which shifts later cells left:
                      // counts 4, (missing), 7 over columns 0, 1, 2 are reported as 4 at 0 stops
                      // and 7 at 1 stop.
                      if (jsonParser.getText().equals("solutionCount")) {
                        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_INT);
                        rows.put(rowCarrierCode, jsonParser.getIntValue());
                        jsonParser.getIntValue();
                      } else {
                        jsonParser.nextToken();
                        jsonParser.skipChildren();
                      }
                    }
                  }
                }
              } else {
                jsonParser.nextToken();
                jsonParser.skipChildren();
              }
            }
          }
        }
      } else {
        jsonParser.nextToken();
        jsonParser.skipChildren();
      }
    }

    // Carriers are emitted in the multimap's key order; i restarts for each carrier, so each
    // carrier's first count pairs with the first column.
    for (Map.Entry<String, Collection<Integer>> entry : rows.asMap().entrySet()) {
      int i = 0;
      String carrierCode = entry.getKey();
      for (Integer count : entry.getValue()) {
        result.addCarrierStopsSched(
            ResultPb.CarrierStopSchedSummary.newBuilder()
                .setCarrierCode(carrierCode)
                .setMaxStops(columns.get(i))
                .setSolutionCount(count));
        i++;
      }
    }
  }
}

/*
 * Reads the carrierStopsMatrix JSON object from a streaming parser and adds one CarrierStopSummary
 * per matrix cell to the result builder. The work has two phases. First the whole object is read,
 * collecting the column stop limits in order and each row's cells grouped by carrier code. Then
 * each carrier's cells are paired with the column list by position. Pairing waits for the object's
 * closing brace, so "columns" may come before or after "rows".
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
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

/** A handler for a carrierStopsMatrix property. */
public class CarrierStopsHandler implements ResultContentHandler {

  @Override
  public String getPropertyName() {
    return "carrierStopsMatrix";
  }

  @Override
  public void setSolutionCount(int numCount) {
  }

  @Override
  public void handle(ResultPb.Result.Builder result, JsonParser parser)
      throws JsonParseException, IOException {

    // Stop limits in column order; cell n of every row is matched to entry n.
    List<Integer> columns = Lists.newArrayList();
    // Cells per carrier in reading order; a carrier listed in more than one row gets all its cells
    // appended to the same list.
    ListMultimap<String, ResultPb.SolutionPrice> rows = ArrayListMultimap.create();

    JsonAssertions.assertNextToken(parser, JsonToken.START_OBJECT);
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(parser, JsonToken.FIELD_NAME);
      String fieldName = parser.getText();

      if (fieldName.equals("columns")) {
        JsonAssertions.assertNextToken(parser, JsonToken.START_ARRAY);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          // The outer loop's nextToken has already consumed each column's opening brace, so this
          // loop walks that object's fields up to its closing brace; fields other than
          // maxStopCount are skipped whole, nested or not.
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
              if (parser.getText().equals("maxStopCount")) {
                JsonAssertions.assertNextToken(parser, JsonToken.VALUE_NUMBER_INT);
                columns.add(parser.getIntValue());
              } else {
                parser.nextToken();
                parser.skipChildren();
              }
            }
          }
        }
      } else if (fieldName.equals("rows")) {
        // Declared outside the row loop, so within a row the carrier field has to come before
        // cells; otherwise the cells are filed under the previous row's carrier, or under null for
        // the first row.
        String rowCarrierCode = null;
        JsonAssertions.assertNextToken(parser, JsonToken.START_ARRAY);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = parser.getText();
              if (fieldName.equals("carrier")) {
                JsonAssertions.assertNextToken(parser, JsonToken.VALUE_STRING);
                rowCarrierCode = parser.getText();
              } else if (fieldName.equals("cells")) {
                JsonAssertions.assertNextToken(parser, JsonToken.START_ARRAY);
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                  Money price = null;
                  // A cell counts as preferred cabin unless it has a field whose name ends in
                  // nonPreferredCabin, and that field is expected to hold the literal true.
                  boolean preferredCabin = true;
                  while (parser.nextToken() != JsonToken.END_OBJECT) {
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                      fieldName = parser.getText();
                      if (fieldName.equals("solution")) {
                        // Get display total price for the cell
                        JsonAssertions.assertNextToken(parser, JsonToken.START_OBJECT);
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                          JsonAssertions.assertCurrentToken(parser, JsonToken.FIELD_NAME);
                          if (parser.getText().equals("displayTotal")) {
                            JsonAssertions.assertNextToken(parser, JsonToken.VALUE_STRING);
                            price = Money.fromString(parser.getText());
                          } else {
                            parser.nextToken();
                            parser.skipChildren();
                          }
                        }
                      } else if (fieldName.endsWith("nonPreferredCabin")) {
                        JsonAssertions.assertNextToken(parser, JsonToken.VALUE_TRUE);
                        preferredCabin = false;
                      } else {
                        parser.nextToken();
                        parser.skipChildren();
                      }
                    }
                  }

                  // Every cell object yields exactly one entry, even with no displayTotal (its
                  // price is then left unset), so cell positions stay aligned with columns.
                  ResultPb.SolutionPrice.Builder sumReport = ResultPb.SolutionPrice.newBuilder();
                  if (price != null) {
                    sumReport.setPrice(ResultProtoUtils.moneyToProto(price));
                  }
                  sumReport.setPreferredCabin(preferredCabin);
                  rows.put(rowCarrierCode, sumReport.build());
                }
              } else {
                parser.nextToken();
                parser.skipChildren();
              }
            }
          }
        }
      } else {
        parser.nextToken();
        parser.skipChildren();
      }
    }

    // Carriers come out in the multimap's own key order, not necessarily the JSON row order;
    // within a carrier, cells keep reading order.
    for (Map.Entry<String, Collection<ResultPb.SolutionPrice>> entry : rows.asMap().entrySet()) {
      String rowCarrier = entry.getKey();
      // Example: columns with maxStopCount 0, 1, 2 and a row for carrier XX with three cells give
      // summaries (XX, 0 stops, cell 0), (XX, 1, cell 1) and (XX, 2, cell 2); a fourth cell would
      // make columns.get throw IndexOutOfBoundsException.
      int col = 0;
      for (ResultPb.SolutionPrice data : entry.getValue()) {
        ResultPb.CarrierStopSummary.Builder summary = ResultPb.CarrierStopSummary.newBuilder()
            .setCarrierCode(rowCarrier)
            .setMaxStops(columns.get(col))
            .setPrice(data);
        result.addCarrierStops(summary);
        col++;
      }
    }
  }
}

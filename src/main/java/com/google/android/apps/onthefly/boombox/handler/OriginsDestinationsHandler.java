/*
 * Reads the origins/destinations matrix object from a streaming JSON parser and adds one
 * origin-destination price summary per matrix cell to the result builder. The columns array gives
 * an ordered list of destination airports. Each row gives its origin airport and a list of cell
 * prices, which are held in a multimap keyed by origin. Cells are paired with columns by position
 * only after the whole object has been read, so the columns and rows fields may come in either
 * order. The solution count passed to setSolutionCount is ignored.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.OriginDestinationSummary;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Result.Builder;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.SolutionPrice;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Handles the origins/destinations matrix in the response.
 * 
 */
public class OriginsDestinationsHandler implements ResultContentHandler {

  @Override
  public String getPropertyName() {
    return "originsDestinationsMatrix";
  }

  /**
   * Not used
   */
  @Override
  public void setSolutionCount(int solutionsCount) {
    // Not used.
  }

  @Override
  public void handle(Builder result, JsonParser json)
      throws JsonParseException, IOException {
    // Destination airports in array order; index i is the destination of the i-th cell in every
    // row.
    List<String> columns = Lists.newArrayList();
    // Cell prices per origin airport, kept in cell order for each origin; ArrayListMultimap does
    // not keep origins in parse order, so summaries come out in its own key order.
    ListMultimap<String, SolutionPrice> solutionPrices = ArrayListMultimap.create();

    // Expects the next token to open the matrix object; each pass of the loop then handles one
    // top-level field.
    JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);
    while (json.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(json, JsonToken.FIELD_NAME);
      String fieldName = json.getText();
      if (fieldName.equals("columns")) {
        JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
        // Each pass lands on one column object's START_OBJECT, and the inner loop walks its fields
        // up to END_OBJECT.
        while (json.nextToken() != JsonToken.END_ARRAY) {
          // airport is the only field we care about.
          while (json.nextToken() != JsonToken.END_OBJECT) {
            if (json.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = json.getText();
              if (fieldName.equals("airport")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                columns.add(json.getText());
              } else {
                // For any other field, step onto its value; skipChildren skips a nested object or
                // array and does nothing for a scalar.
                json.nextToken();
                json.skipChildren();
              }
            }
          }
        }
      } else if (fieldName.equals("rows")) {
        JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
        while (json.nextToken() != JsonToken.END_ARRAY) {
          // Stays null until the row's airport field is read; that field can come before or after
          // cells, so the row's prices are stored only once the row object closes.
          String row = null;

          // cells
          List<SolutionPrice> rowSolutionPrices = Lists.newArrayList();
          while (json.nextToken() != JsonToken.END_OBJECT) {
            if (json.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = json.getText();
              if (fieldName.equals("airport")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                row = json.getText();
              } else if (fieldName.equals("cells")) {
                JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
                while (json.nextToken() != JsonToken.END_ARRAY) {
                  Money minPrice = null;
                  // A cell counts as preferred-cabin unless it has a field whose name ends in
                  // nonPreferredCabin, and that field must hold the literal true.
                  boolean minPricePreferred = true;
                  while (json.nextToken() != JsonToken.END_OBJECT) {
                    if (json.getCurrentToken() == JsonToken.FIELD_NAME) {
                      fieldName = json.getText();
                      if (fieldName.equals("solution")) {
                        JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);
                        while (json.nextToken() != JsonToken.END_OBJECT) {
                          JsonAssertions.assertCurrentToken(json, JsonToken.FIELD_NAME);
                          fieldName = json.getText();
                          if (fieldName.equals("displayTotal")) {
                            JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                            minPrice = Money.fromString(json.getText());
                          } else {
                            json.nextToken();
                            json.skipChildren();
                          }
                        }
                      } else if (fieldName.endsWith("nonPreferredCabin")) {
                        JsonAssertions.assertNextToken(json, JsonToken.VALUE_TRUE);
                        minPricePreferred = false;
                      } else {
                        json.nextToken();
                        json.skipChildren();
                      }
                    }
                  }

                  // One price per cell, in column order.
                  SolutionPrice.Builder solutionPrice = SolutionPrice.newBuilder();
                  // A cell with no displayTotal still adds an entry without a price, so later
                  // cells keep their column positions.
                  if (minPrice != null) {
                    solutionPrice.setPrice(ResultProtoUtils.moneyToProto(minPrice));
                  }
                  solutionPrice.setPreferredCabin(minPricePreferred);
                  rowSolutionPrices.add(solutionPrice.build());
                }
              } else {
                json.nextToken();
                json.skipChildren();
              }
            }
          }

          // Added after the row object closes, because only then is the origin key known; rows
          // that share an origin append their cells to one list.
          for (SolutionPrice solnPrice : rowSolutionPrices) {
            solutionPrices.put(row, solnPrice);
          }
        }
      } else {
        json.nextToken();
        json.skipChildren();
      }
    }

    // rows
    for (Entry<String, Collection<SolutionPrice>> entry : solutionPrices.asMap().entrySet()) {
      // The column index restarts at 0 for each origin. Example: columns [AAA, BBB] and origin CCC
      // with two cells give CCC-AAA with the first price and CCC-BBB with the second; if an origin
      // has more cells than there are columns, columns.get throws IndexOutOfBoundsException.
      int i = 0;
      String row = entry.getKey();
      // cells
      for (SolutionPrice solnPrice : entry.getValue()) {
        result.addOriginDestination(OriginDestinationSummary.newBuilder()
            .setOriginAirport(row)
            .setDestinationAirport(columns.get(i))
            .setPrice(solnPrice));
        i++;
      }
    }
  }
}

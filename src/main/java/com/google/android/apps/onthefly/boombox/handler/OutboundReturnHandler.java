/*
 * Reads the outbound/return date matrix from a streaming JSON parser and adds one outbound-return
 * price summary per cell to the result builder. Column objects contribute only their returnDate.
 * Rows contribute an outboundDate and a list of cell prices, and both dates are parsed as Joda
 * LocalDate values. Cells are held per outbound date and paired with return dates by position only
 * after the whole matrix object has been read, so the order of the columns and rows fields does
 * not matter. The solution count passed to setSolutionCount is ignored.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.OutboundReturnSummary;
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
import org.joda.time.LocalDate;

/**
 * Handles outbound/return matrix in the response.
 * 
 */
public class OutboundReturnHandler implements ResultContentHandler {

  @Override
  public String getPropertyName() {
    return "outboundReturnMatrix";
  }

  /**
   * Not used.
   */
  @Override
  public void setSolutionCount(int solutionsCount) {
    // Not used.
  }

  @Override
  public void handle(Builder result, JsonParser json)
      throws JsonParseException, IOException {
    // Return dates in array order; the i-th cell of every row is the price for the i-th return
    // date.
    List<LocalDate> columns = Lists.newArrayList();
    // Cell prices grouped by outbound date, in cell order for each date; dates come back out in
    // ArrayListMultimap key order, not parse order.
    ListMultimap<LocalDate, SolutionPrice> solutionPrices = ArrayListMultimap.create();

    // Expects the next token to open the matrix object; each loop pass then reads one top-level
    // field name and its value.
    JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);
    while (json.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(json, JsonToken.FIELD_NAME);
      String fieldName = json.getText();
      if (fieldName.equals("columns")) {
        JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
        // Each pass starts at one column object, whose fields are read up to its END_OBJECT.
        while (json.nextToken() != JsonToken.END_ARRAY) {
          // Take returnDate -- outbound date is part of each row data.
          while (json.nextToken() != JsonToken.END_OBJECT) {
            if (json.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = json.getText();
              if (fieldName.equals("returnDate")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                // LocalDate.parse expects ISO date text and throws IllegalArgumentException for
                // anything else.
                columns.add(LocalDate.parse(json.getText()));
              } else {
                // For other fields, move onto the value and skip any nested object or array; a
                // scalar value needs no skipping.
                json.nextToken();
                json.skipChildren();
              }
            }
          }
        }
      } else if (fieldName.equals("rows")) {
        JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
        while (json.nextToken() != JsonToken.END_ARRAY) {
          // Null until outboundDate is read, and that field may follow the cells, so the row's
          // prices are stored under it only after the row object ends.
          LocalDate row = null;

          // cells
          List<SolutionPrice> rowSolutionPrices = Lists.newArrayList();
          while (json.nextToken() != JsonToken.END_OBJECT) {
            if (json.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = json.getText();
              if (fieldName.equals("outboundDate")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                row = LocalDate.parse(json.getText());
              } else if (fieldName.equals("cells")) {
                JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
                while (json.nextToken() != JsonToken.END_ARRAY) {
                  Money minPrice = null;
                  // Preferred by default; a field whose name ends in nonPreferredCabin must be the
                  // literal true, and it clears the flag.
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
                  // A cell without a displayTotal still adds an entry without a price, which keeps
                  // later cells aligned with their return dates.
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

          // Rows that share an outbound date append to the same list.
          for (SolutionPrice solnPrice : rowSolutionPrices) {
            solutionPrices.put(row, solnPrice);
          }
        }
      } else {
        // Unrecognised top-level fields are skipped together with any nested content.
        json.nextToken();
        json.skipChildren();
      }
    }

    // rows
    for (Entry<LocalDate, Collection<SolutionPrice>> entry : solutionPrices.asMap().entrySet()) {
      // The index restarts for each outbound date. Example: return dates [R1, R2] and outbound
      // date O with two cells give O/R1 with the first price and O/R2 with the second; if a date
      // has more cells than there are columns, columns.get throws IndexOutOfBoundsException.
      int i = 0;
      LocalDate row = entry.getKey();
      // cells
      for (SolutionPrice solnPrice : entry.getValue()) {
        result.addOutboundReturn(OutboundReturnSummary.newBuilder()
            .setOutboundDate(ResultProtoUtils.localDateToProto(row))
            .setReturnDate(ResultProtoUtils.localDateToProto(columns.get(i)))
            .setPrice(solnPrice));
        i++;
      }
    }
  }
}

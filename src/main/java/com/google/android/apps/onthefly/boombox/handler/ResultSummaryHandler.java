/*
 * Reads the result summary object from a streaming JSON parser, collecting the solution count and
 * four price bounds, and stores them as a ResultSummary on the result builder. The collected
 * values are kept in instance fields that handle never resets. A handler reused for a later
 * response therefore keeps any value that the later response leaves out.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Result.Builder;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.ResultSummary;
import com.google.android.apps.onthefly.common.Money;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Handles the result summary in the response.
 * 
 */
public class ResultSummaryHandler implements ResultContentHandler {

  /**
   * Is 0 on first use if the response has no solutionCount field.
   */
  private int solutionCount;
  private Money lowest;
  private Money highest;
  private Money minPrice;
  private Money maxPrice;

  @Override
  public String getPropertyName() {
    return "resultSummary";
  }

  /**
   * The count given here is ignored; the summary's count comes only from the response's own
   * solutionCount field.
   */
  @Override
  public void setSolutionCount(int solutionsCount) {
    // Not used.
  }

  @Override
  public void handle(Builder result, JsonParser json)
      throws JsonParseException, IOException {
    JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);
    while (json.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(json, JsonToken.FIELD_NAME);
      String fieldName = json.getText();
      // Every group object writes the same four fields, so when there are several groups, the last
      // group that names a field sets its value.
      if (fieldName.equals("groups")) {
        JsonAssertions.assertNextToken(json, JsonToken.START_ARRAY);
        while (json.nextToken() != JsonToken.END_ARRAY) {
          while (json.nextToken() != JsonToken.END_OBJECT) {
            if (json.getCurrentToken() == JsonToken.FIELD_NAME) {
              fieldName = json.getText();
              if (fieldName.equals("highest")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                highest = Money.fromString(json.getText());
              } else if (fieldName.equals("lowest")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                lowest = Money.fromString(json.getText());
              } else if (fieldName.equals("maxPrice")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                maxPrice = Money.fromString(json.getText());
              } else if (fieldName.equals("minPrice")) {
                JsonAssertions.assertNextToken(json, JsonToken.VALUE_STRING);
                minPrice = Money.fromString(json.getText());
              } else {
                // Any other group field is stepped over together with its nested content.
                json.nextToken();
                json.skipChildren();
              }
            }
          }
        }
      } else  if (fieldName.equals("solutionCount")) {
        JsonAssertions.assertNextToken(json, JsonToken.VALUE_NUMBER_INT);
        solutionCount = json.getIntValue();
      } else {
        // Other top-level fields, including objects and arrays, are skipped whole.
        json.nextToken();
        json.skipChildren();
      }
    }
    
    // The solution count is always set; each price bound is set only if it is non-null, meaning it
    // was read now or kept from an earlier call, and otherwise it stays unset in the proto.
    ResultSummary.Builder resultSummary = ResultSummary.newBuilder()
        .setSolutionCount(solutionCount);
    if (lowest != null) {
      resultSummary.setLowest(ResultProtoUtils.moneyToProto(lowest));
    }
    if (highest != null) {
      resultSummary.setHighest(ResultProtoUtils.moneyToProto(highest));
    }
    if (minPrice != null) {
      resultSummary.setMinPrice(ResultProtoUtils.moneyToProto(minPrice));
    }
    if (maxPrice != null) {
      resultSummary.setMaxPrice(ResultProtoUtils.moneyToProto(maxPrice));
    }
    result.setResultSummary(resultSummary);
  }
}

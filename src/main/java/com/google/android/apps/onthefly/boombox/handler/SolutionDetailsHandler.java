/*
 * Converts the JSON value of the "solutionDetails" property, read token by token from a Jackson
 * streaming parser, into a ResultPb.SolutionDetails protobuf and attaches it to the result
 * builder. handle walks the top-level object and its "currencyConversions" and "pricings" arrays
 * inline, hands each booking info to handledBookingInfo, which passes its "fare" object to
 * handleFare, and shares handleFareTax between pricing taxes and fare taxes. Each helper starts
 * with the parser on the START_OBJECT of its value and returns with it on the matching END_OBJECT,
 * so the caller's next nextToken() lands on the following element or field. Unrecognised fields
 * are passed over with nextToken() plus skipChildren(), which skips nested objects and arrays
 * whole.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Handles the "solutionDetails" property.
 */
public class SolutionDetailsHandler
  implements ResultContentHandler
{
  @Override
  public String getPropertyName()
  {
    // Names the JSON property whose value handle parses.
    return "solutionDetails";
  }

  /**
   * The count is ignored because nothing in this handler depends on how many solutions there are.
   */
  @Override
  public void setSolutionCount(int solutionCount)
  {
  }

  /**
   * The parser must sit just before the property's value, because the first assertNextToken has to
   * find START_OBJECT. The method returns on the matching END_OBJECT, having consumed the whole
   * value.
   */
  @Override
  public void handle(ResultPb.Result.Builder result, JsonParser jsonParser)
    throws JsonParseException, IOException
  {
    // Collects every parsed piece. It is only attached to the result at the end, and only if an id
    // was seen.
    ResultPb.SolutionDetails.Builder solutionDetails = ResultPb.SolutionDetails.newBuilder();

    JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);

    // Each pass advances to a FIELD_NAME. Every branch below leaves the parser on the last token
    // of that field's value, so this nextToken() reaches the next field name or the closing
    // END_OBJECT.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT)
    {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      String fieldName = jsonParser.getText();

      if (fieldName.equals("id"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        solutionDetails.setSolutionId(jsonParser.getText());
      }
      else if (fieldName.equals("currencyConversions"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

        // Each pass covers one conversion element. The nextToken() here moves onto the element's
        // START_OBJECT, and the inner loop then reads from there to its END_OBJECT.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY)
        {
          // These are reset for each element so that values from the previous conversion cannot
          // carry over. The three fields may arrive in any order.
          String fromCurrency = null;
          String toCurrency = null;
          BigDecimal rate = null;

          while (jsonParser.nextToken() != JsonToken.END_OBJECT)
          {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("from"))
            {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              fromCurrency = jsonParser.getText();
            }
            else if (fieldName.equals("to"))
            {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              toCurrency = jsonParser.getText();
            }
            else if (fieldName.equals("rate"))
            {
              // The rate has to be a JSON number with a fraction or exponent. An integer literal
              // such as 2 is VALUE_NUMBER_INT and does not match the expected token.
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_FLOAT);
              rate = jsonParser.getDecimalValue();
            }
            else
            {
              // nextToken() moves onto the value. For an object or array, skipChildren() jumps to
              // its matching end token; for a scalar it does nothing. Either way the parser rests
              // on the value's last token.
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }

          // The rate is kept exactly as an unscaled integer plus a scale, where value = rateValue
          // × 10^-rateScale. For example, 1.25 is stored as 125 with scale 2, and 0.0125 as 125
          // with scale 4. longValue() keeps only the low 64 bits of a larger unscaled value.
          solutionDetails.addCurrencyConversion(ResultPb.CurrencyConversion.newBuilder()
              .setFrom(fromCurrency).setTo(toCurrency)
              .setRateValue(rate.unscaledValue().longValue())
              .setRateScale(rate.scale()));
        }
      }
      else if (fieldName.equals("pricings"))
      {
        // START_ARRAY is consumed first, then the outer nextToken() moves past each element's
        // START_OBJECT. Each pass builds one Pricing from one object.
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        while (jsonParser.nextToken() != JsonToken.END_ARRAY)
        {
          // Builds one Pricing per array element. It is added to the details only after that
          // element's END_OBJECT is reached.
          ResultPb.Pricing.Builder pricing = ResultPb.Pricing.newBuilder();

          while (jsonParser.nextToken() != JsonToken.END_OBJECT)
          {
            // Only FIELD_NAME tokens are acted on. The outer call has already consumed each
            // element's START_OBJECT.
            if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME)
            {
              fieldName = jsonParser.getText();

              if (fieldName.equals("displayPrice"))
              {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
                // The price arrives as a string. Money.fromString parses it, and ResultProtoUtils
                // then converts the result to its proto form.
                Money amount = Money.fromString(jsonParser.getText());
                pricing.setDisplayPrice(ResultProtoUtils.moneyToProto(amount));
              }
              else if (fieldName.equals("bookingInfos"))
              {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

                // nextToken() leaves the parser on each element's START_OBJECT, which
                // handledBookingInfo asserts and then consumes through the matching END_OBJECT.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                  ResultPb.BookingInfo bookingInfo = handledBookingInfo(jsonParser);

                  pricing.addBookingInfo(bookingInfo);
                }

              }
              else if (fieldName.equals("fareCalculations"))
              {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

                // Every "lines" string from every calculation object is appended in order to the
                // single fareCalc list, so several calculation objects are flattened into one
                // sequence.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                  JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

                  while (jsonParser.nextToken() != JsonToken.END_OBJECT)
                  {
                    JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);

                    if (jsonParser.getText().equals("lines"))
                    {
                      JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
                      while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                      {
                        JsonAssertions.assertCurrentToken(jsonParser, JsonToken.VALUE_STRING);
                        String line = jsonParser.getText();
                        pricing.addFareCalc(line);
                      }

                    }
                    else
                    {
                      jsonParser.nextToken();
                      jsonParser.skipChildren();
                    }
                  }

                }

              }
              else if (fieldName.equals("notes"))
              {
                Maps.newHashMap();

                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

                // Each note object produces exactly one Note, added in array order.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                  JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

                  // These are reset per note. A field that does not appear stays null and is left
                  // unset on the proto instead of being copied over from an earlier note.
                  String text = null;
                  String name = null;

                  while (jsonParser.nextToken() != JsonToken.END_OBJECT)
                  {
                    JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
                    fieldName = jsonParser.getText();
                    // This check comes before the name test, so every field in a note must have a
                    // string value, including names other than "text" and "name". Those other
                    // values are read and then dropped.
                    JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);

                    if (fieldName.equals("text"))
                    {
                      text = jsonParser.getText();
                    }
                    else if (fieldName.equals("name"))
                    {
                      name = jsonParser.getText();
                    }

                  }

                  // A Note is added even when neither field was present, so {} becomes an empty
                  // note.
                  ResultPb.Note.Builder note = ResultPb.Note.newBuilder();
                  if (name != null)
                  {
                    note.setName(name);
                  }
                  if (text != null)
                  {
                    note.setText(text);
                  }
                  pricing.addNote(note);
                }

              }
              else if (fieldName.equals("passengers"))
              {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

                // The "ptcs" strings of every passenger object are appended to one passenger type
                // list on the pricing, in order. All other passenger fields are skipped.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                  JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

                  while (jsonParser.nextToken() != JsonToken.END_OBJECT)
                  {
                    JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);

                    if (jsonParser.getText().equals("ptcs"))
                    {
                      JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

                      while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                      {
                        JsonAssertions.assertCurrentToken(jsonParser, JsonToken.VALUE_STRING);
                        String passengerType = jsonParser.getText();
                        pricing.addPassengerType(passengerType);
                      }

                    }
                    else
                    {
                      jsonParser.nextToken();
                      jsonParser.skipChildren();
                    }

                  }

                }

              }
              else if (fieldName.equals("taxes"))
              {
                JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);

                while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                  JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

                  // Here the current token is the asserted START_OBJECT, and handleFareTax reads
                  // from it through the matching END_OBJECT.
                  ResultPb.FareTax fareTax = handleFareTax(jsonParser);

                  pricing.addFareTax(fareTax);
                }

              }
              else
              {
                // The unrecognised field name is printed to standard output, and its value is then
                // skipped.
                System.out.println(fieldName);

                jsonParser.nextToken();
                jsonParser.skipChildren();
              }
            }
          }

          // The builder is passed directly, and its state at this point is what the details
          // record.
          solutionDetails.addPricing(pricing);
        }

      }
      else
      {
        System.out.println(fieldName);

        jsonParser.nextToken();
        jsonParser.skipChildren();
      }
    }

    // The object is always parsed to its end, so the parser position is correct for the caller. A
    // value without an "id" field, though, leaves the result without solution details.
    if (solutionDetails.hasSolutionId())
    {
      result.setSolutionDetails(solutionDetails);
    }
  }

  /**
   * Requires the current token to be the booking info's START_OBJECT, which is asserted here. It
   * returns on the matching END_OBJECT with the built BookingInfo.
   */
  private ResultPb.BookingInfo handledBookingInfo(JsonParser jsonParser)
    throws JsonParseException, IOException
  {
    ResultPb.BookingInfo.Builder bookingInfo = ResultPb.BookingInfo.newBuilder();
    String fieldName;

    JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

    while (jsonParser.nextToken() != JsonToken.END_OBJECT)
    {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      fieldName = jsonParser.getText();

      if (fieldName.equals("bookingCode"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        String bookingCode = jsonParser.getText();

        bookingInfo.setBookingCode(bookingCode);
      }
      else if (fieldName.equals("fare"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);

        ResultPb.Fare fare = handleFare(jsonParser);
        bookingInfo.setFare(fare);
      }
      else if (fieldName.equals("legs"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        // Each leg contributes its "hash", in order. A leg without a hash adds nothing, so the
        // hash list can be shorter than the "legs" array.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY)
        {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

          while (jsonParser.nextToken() != JsonToken.END_OBJECT)
          {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("hash"))
            {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              String hash = jsonParser.getText();
              bookingInfo.addLegHash(hash);
            }
            else
            {
              System.out.println(fieldName);

              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }

        }

      }
      else if (fieldName.equals("segment"))
      {
        // "segment" is a single object and only its hash is kept. If the field appears twice, the
        // later hash replaces the earlier one.
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
        while (jsonParser.nextToken() != JsonToken.END_OBJECT)
        {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
          fieldName = jsonParser.getText();

          if (fieldName.equals("hash"))
          {
            JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
            String segmentHash = jsonParser.getText();
            bookingInfo.setSegmentHash(segmentHash);
          }
          else
          {
            System.out.println(fieldName);

            jsonParser.nextToken();
            jsonParser.skipChildren();
          }
        }

      }
      else
      {
        System.out.println(fieldName);

        jsonParser.nextToken();
        jsonParser.skipChildren();
      }

    }

    return bookingInfo.build();
  }

  /**
   * Follows the same positioning rule as handledBookingInfo: it starts on the fare's START_OBJECT
   * and ends on its END_OBJECT. The scalar fields map one to one onto setters, so a repeated key
   * keeps its last value.
   */
  private ResultPb.Fare handleFare(JsonParser jsonParser)
    throws IOException, JsonParseException
  {
    ResultPb.Fare.Builder fare = ResultPb.Fare.newBuilder();
    String fieldName;

    JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

    while (jsonParser.nextToken() != JsonToken.END_OBJECT)
    {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      fieldName = jsonParser.getText();

      if (fieldName.equals("carrier"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);

        fare.setCarrier(jsonParser.getText());
      }
      else if (fieldName.equals("city1"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setCity1(jsonParser.getText());
      }
      else if (fieldName.equals("city2"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setCity2(jsonParser.getText());
      }
      else if (fieldName.equals("code"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setCode(jsonParser.getText());
      }
      else if (fieldName.equals("displayAdjustedPrice"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);

        Money amount = Money.fromString(jsonParser.getText());
        fare.setDisplayAdjustedPrice(ResultProtoUtils.moneyToProto(amount));
      }
      else if (fieldName.equals("hash"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setHash(jsonParser.getText());
      }
      else if (fieldName.equals("key"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setKey(jsonParser.getText());
      }
      else if (fieldName.equals("tag"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setTag(jsonParser.getText());
      }
      else if (fieldName.equals("travelDirection"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        fare.setTravelDirection(jsonParser.getText());
      }
      else if (fieldName.equals("fareTaxes"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        // Each element is handed to handleFareTax with the parser on the element's opening token.
        // handleFareTax then reads fields from the next token onward.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY)
        {
          ResultPb.FareTax fareTax = handleFareTax(jsonParser);

          fare.addFareTax(fareTax);
        }
      }
      else if (fieldName.equals("fareSurcharges"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        // Each object becomes one Surcharge holding only "displayPrice" and "name". Other fields
        // are skipped without being printed, unlike the outer fallback branches.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY)
        {
          ResultPb.Surcharge.Builder surcharge = ResultPb.Surcharge.newBuilder();

          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.START_OBJECT);

          while (jsonParser.nextToken() != JsonToken.END_OBJECT)
          {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("displayPrice"))
            {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              surcharge.setDisplayPrice(ResultProtoUtils.moneyToProto(Money.fromString(jsonParser.getText())));
            }
            else if (fieldName.equals("name"))
            {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              surcharge.setName(jsonParser.getText());
            }
            else
            {
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }

          }

          fare.addSurcharge(surcharge);
        }
      }
      else if (fieldName.equals("ptcs"))
      {
        // The passenger type strings are appended in array order. Any non-string element fails the
        // assertion.
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_ARRAY);
        while (jsonParser.nextToken() != JsonToken.END_ARRAY)
        {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.VALUE_STRING);
          String passengerType = jsonParser.getText();
          fare.addPassengerType(passengerType);
        }
      }
      else
      {
        System.out.println(fieldName);

        jsonParser.nextToken();
        jsonParser.skipChildren();
      }

    }

    return fare.build();
  }

  /**
   * Does not check the opening token itself, so callers must leave the parser on the tax object's
   * START_OBJECT. The first nextToken() then reaches a field name, or END_OBJECT for {}, which
   * returns an empty FareTax.
   */
  private ResultPb.FareTax handleFareTax(JsonParser jsonParser)
    throws IOException, JsonParseException
  {
    String fieldName;
    ResultPb.FareTax.Builder tax = ResultPb.FareTax.newBuilder();

    while (jsonParser.nextToken() != JsonToken.END_OBJECT)
    {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      fieldName = jsonParser.getText();

      if (fieldName.equals("code"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        tax.setCode(jsonParser.getText());
      }
      else if (fieldName.equals("displayPrice"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        tax.setDisplayPrice(ResultProtoUtils.moneyToProto(Money.fromString(jsonParser.getText())));
      }
      else if (fieldName.equals("key"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        tax.setKey(jsonParser.getText());
      }
      else if (fieldName.equals("name"))
      {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
        tax.setName(jsonParser.getText());
      }
      else if (fieldName.equals("leg"))
      {
        // The "leg" object is reduced to its hash, stored as a single legHash, and every other leg
        // field is skipped.
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);

        while (jsonParser.nextToken() != JsonToken.END_OBJECT)
        {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);

          if (jsonParser.getText().equals("hash"))
          {
            JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
            tax.setLegHash(jsonParser.getText());
          }
          else
          {
            jsonParser.nextToken();
            jsonParser.skipChildren();
          }
        }
      }
      else
      {
        System.out.println(fieldName);

        jsonParser.nextToken();
        jsonParser.skipChildren();
      }

    }

    return tax.build();
  }

  /**
   * An immutable holder for one conversion: source currency string, target currency string and an
   * exact BigDecimal rate. All three are final and set only in the constructor.
   */
  public static class CurrencyConversion
  {
    private final String from;
    private final String to;
    private final BigDecimal exchangeRate;

    public CurrencyConversion(String from, String to, BigDecimal exchangeRate)
    {
      this.from = from;
      this.to = to;
      this.exchangeRate = exchangeRate;
    }

    public String getSourceCurrency()
    {
      return this.from;
    }

    public String getTargetCurrency()
    {
      return this.to;
    }

    public BigDecimal getExchangeRate()
    {
      return this.exchangeRate;
    }
  }
}

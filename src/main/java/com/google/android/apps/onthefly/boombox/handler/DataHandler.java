/*
 * Reads the data object, which holds lookup tables of aircraft, airports, carriers and cities, and
 * appends one proto entry per table entry to the result builder. Each table is a JSON object whose
 * keys are not stored; only the fields inside each entry's value object are read. Unknown fields
 * at any level are skipped. Entries are added in the order they stream in, and unrecognised
 * sections are skipped whole.
 */
package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.JsonAssertions;
import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** A handler for reading the data related to a Result. */
public class DataHandler implements ResultContentHandler {

  @Override
  public String getPropertyName() {
    return "data";
  }

  @Override
  public void setSolutionCount(int numCount) {

  }

  @Override
  public void handle(ResultPb.Result.Builder result, JsonParser jsonParser)
      throws JsonParseException, IOException {

    JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
    // Each iteration handles one top-level section; the loop stops with the data object's closing
    // brace as the current token.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
      String fieldName = jsonParser.getText();

      if (fieldName.equals("aircrafts")) {
        // Each key here maps to an aircraft object; the key itself is not stored, and the
        // aircraft's code comes from the inner code field.
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
          fieldName = jsonParser.getText();

          // A fresh builder per entry, so no field carries over from one aircraft to the next.
          ResultPb.Aircraft.Builder aircraftBuilder = ResultPb.Aircraft.newBuilder();
          String aircraftCode = null;
          String aircraftShortName = null;
          JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("code")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              aircraftCode = jsonParser.getText();
            } else if (fieldName.equals("shortName")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              aircraftShortName = jsonParser.getText();
            } else {
              // Steps onto the value and skips it: skipChildren passes over a whole nested object
              // or array and leaves a scalar as the current token.
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }
          // Code and shortName are set unconditionally, so an entry lacking either passes null to
          // the setter, which standard generated protobuf setters reject; each aircraft must carry
          // both.
          result.addAircraft(aircraftBuilder.setCode(aircraftCode).setShortName(aircraftShortName));
        }
      } else if (fieldName.equals("airports")) {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
          fieldName = jsonParser.getText();

          ResultPb.Airport.Builder airportBuilder = ResultPb.Airport.newBuilder();
          String code = null;
          String name = null;
          String city = null;
          // Coordinates default to 0 when absent, so a missing latitude or longitude looks the
          // same as 0 in the result.
          float latitude = 0.0f;
          float longitude = 0.0f;

          JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
          // Fields may come in any order; a repeated field keeps its last value.
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("city")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              city = jsonParser.getText();
            } else if (fieldName.equals("code")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              code = jsonParser.getText();
            } else if (fieldName.equals("latitude")) {
              // Only a float token is accepted: a whole-number coordinate written as 10 rather
              // than 10.0 is tokenized as VALUE_NUMBER_INT and fails this assertion.
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_FLOAT);
              latitude = jsonParser.getFloatValue();
            } else if (fieldName.equals("longitude")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_NUMBER_FLOAT);
              longitude = jsonParser.getFloatValue();
            } else if (fieldName.equals("name")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              name = jsonParser.getText();
            } else {
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }
          // Every airport becomes one entry with all five fields, including any left at their
          // defaults.
          result.addAirport(
              airportBuilder.setCode(code).setCity(city).setName(name)
                  .setLatitude(latitude).setLongitude(longitude));
        }
      } else if (fieldName.equals("carriers")) {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
          fieldName = jsonParser.getText();

          // Carriers are stored as Airline entries and read the same way as aircraft, taking code
          // and shortName from each value object.
          ResultPb.Airline.Builder airlineBuilder = ResultPb.Airline.newBuilder();
          String airlineCode = null;
          String airlineShortName = null;
          JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("code")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              airlineCode = jsonParser.getText();
            } else if (fieldName.equals("shortName")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              airlineShortName = jsonParser.getText();
            } else {
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }
          result.addAirline(airlineBuilder.setCode(airlineCode).setShortName(airlineShortName));
        }
      } else if (fieldName.equals("cities")) {
        JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
          fieldName = jsonParser.getText();

          // Built only after the entry is read, because region is optional and is set only when
          // present, unlike code and name.
          ResultPb.City.Builder cityBuilder;
          String cityCode = null;
          String cityName = null;
          String cityRegion = null;
          JsonAssertions.assertNextToken(jsonParser, JsonToken.START_OBJECT);
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            JsonAssertions.assertCurrentToken(jsonParser, JsonToken.FIELD_NAME);
            fieldName = jsonParser.getText();

            if (fieldName.equals("code")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              cityCode = jsonParser.getText();
            } else if (fieldName.equals("name")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              cityName = jsonParser.getText();
            } else if (fieldName.equals("region")) {
              JsonAssertions.assertNextToken(jsonParser, JsonToken.VALUE_STRING);
              cityRegion = jsonParser.getText();
            } else {
              jsonParser.nextToken();
              jsonParser.skipChildren();
            }
          }
          cityBuilder = ResultPb.City.newBuilder().setCode(cityCode).setName(cityName);
          if (cityRegion != null) {
            cityBuilder.setRegion(cityRegion);
          }
          result.addCity(cityBuilder.build());
        }
      } else {
        jsonParser.nextToken();
        jsonParser.skipChildren();
      }
    }
  }
}

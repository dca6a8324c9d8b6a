/*
 * Checks a Jackson parser's token against an expected type. On a mismatch it throws
 * UnhandledJsonResponseException, naming the current field and the parser location.
 */
package com.google.android.apps.onthefly.boombox;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Convenience JSON reading assertions.
 */
public class JsonAssertions {

  /** Hide constructor on utility classes. */
  protected JsonAssertions() {}

  /**
   * @return The current node name, or "(unknown)" if reading the current name throws an exception.
   */
  private static String getCurrentName(JsonParser json) {
    // This value is kept when the parser cannot report a name, so building the error message never
    // throws by itself.
    String name = "(unknown)";
    try {
      name = json.getCurrentName();
    } catch (JsonParseException e) {
      // Ignore exception.
    } catch (IOException e) {
      // Ignore exception.
    }

    return name;
  }

  /**
   * Inspects the token already under the parser without moving it.
   */
  public static void assertCurrentToken(JsonParser json, JsonToken expected) {
    JsonToken actual = json.getCurrentToken();
    if (expected != actual) {
      throw new UnhandledJsonResponseException(
        "In " + getCurrentName(json) + ", expected current token to be " + expected + ", got "
        + actual  + " instead",
        json.getCurrentLocation());
    }
  }

  public static void assertNextToken(JsonParser json, JsonToken expected)
      throws JsonParseException, IOException {

    // Advances the parser by one token before comparing, so on success the caller is positioned on
    // the expected token.
    JsonToken actual = json.nextToken();
    if (expected != actual) {
      throw new UnhandledJsonResponseException(
          "In " + getCurrentName(json) + ", expected next token to be " + expected + ", got "
          + actual + " instead",
          json.getCurrentLocation());
    }
  }

}

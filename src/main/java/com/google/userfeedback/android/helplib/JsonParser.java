package com.google.userfeedback.android.helplib;

import java.util.List;

import org.json.JSONObject;

/**
 * Parses help responses from JSON.
 */
public interface JsonParser {
  /**
   * Parses a json response into a list of HelpResponse.
   */
  public List<HelpResponse> parse(JSONObject jsonResponse);

  /**
   * Returns the "should open in browser" boolean after parsing a response.
   */
  public boolean shouldDisplayArticlesInBrowser();
}

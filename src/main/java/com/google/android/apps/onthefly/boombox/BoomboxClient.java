package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.input.Summarize;
import com.google.inject.ImplementedBy;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.JsonProcessingException;

/**
 * With no explicit binding, Guice uses JsonHttpBoomboxClient for this interface.
 */
@ImplementedBy(JsonHttpBoomboxClient.class)
public interface BoomboxClient {
  /**
   * Sends a Boombox "summarize" query and returns the parsed result.
   */
  Result summarize(Summarize queryObj) throws HttpResponseException,
      JsonProcessingException, ClientProtocolException, IOException;

  /**
   * Sends a Boombox "search" query and returns the parsed result.
   */
  Result search(Search queryObj) throws HttpResponseException,
      JsonProcessingException, ClientProtocolException, IOException ;

  /**
   * Sends a raw JSON query to Boombox and returns the parsed result.
   */
  Result request(String rawJsonQuery) throws HttpResponseException,
      JsonProcessingException, ClientProtocolException, IOException;

  /**
   * Shuts down the HTTP connection resources held by the implementation.
   */
  void shutdown();
}

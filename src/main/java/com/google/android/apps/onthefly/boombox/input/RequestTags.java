/*
 * Holds a request's client, operating system and user strings in final fields, which Jackson
 * serializes directly because field visibility is ANY. Values are kept exactly as passed, nulls
 * included.
 */
package com.google.android.apps.onthefly.boombox.input;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * Metadata about the source of a request.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, value = JsonMethod.FIELD)
public class RequestTags {
  private final String client;
  private final String os;
  private final String user;

  public RequestTags(String client, String os, String user) {
    this.client = client;
    this.os = os;
    this.user = user;
  }

  public String getClient() {
    return client;
  }

  public String getOs() {
    return os;
  }

  public String getUser() {
    return user;
  }
}

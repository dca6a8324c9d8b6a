/*
 * Wraps one query for serialization under the root name "search", with null fields omitted. It
 * carries the key, version, search type written as "name", session, request tags, summarizers, and
 * the Parameters written as "inputs". Parameters and tags are set through setters that reject
 * null, and summarizers collect in an enum set so that repeats collapse. clone copies the session,
 * type, tags and summarizers, and clones the parameters.
 */
package com.google.android.apps.onthefly.boombox.input;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.android.apps.onthefly.boombox.Summarizer;

import java.util.EnumSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonRootName;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * Metadata about a request, including the inputs.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, value = JsonMethod.FIELD)
@JsonRootName("search")
@JsonSerialize(include = Inclusion.NON_NULL)
public class Search implements Cloneable {

  /**
   * Types of searches to be performed.
   */
  public enum Type {
    /**
     * Jackson writes an enum by its constant name, so these spellings are the values sent as
     * "name" and renaming one changes the output.
     */
    fareDetailsSearch,
    lowFareSearch,
    schedSearch,
    byCarrierSearch,
    calendarSearch,
    weekendSearch,
    itinRepriceSearch
  }

  @JsonProperty("key")
  private String key;

  @JsonProperty("version")
  private String version;

  /**
   * An enum set keeps at most one entry per summarizer, and it is serialized under the field name
   * summarizers.
   */
  private final Set<Summarizer> summarizers = EnumSet.<Summarizer>noneOf(Summarizer.class);

  @JsonProperty("name")
  private Type type;

  @JsonProperty("session")
  private String sessionId;

  private RequestTags requestTags;

  @JsonProperty("inputs")
  private Parameters params;

  public Search() {
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getSession() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public RequestTags getRequestTags() {
    return requestTags;
  }

  public void setRequestTags(RequestTags requestTags) {
    this.requestTags = checkNotNull(requestTags);
  }

  public Parameters getParameters() {
    return params;
  }

  public void setParameters(Parameters input) {
    params = checkNotNull(input);
  }

  public Set<Summarizer> getSummarizers() {
    return summarizers;
  }

  /**
   * A summarizer that is already present changes nothing, and calling with no arguments is a
   * no-op.
   */
  public void addSummarizers(Summarizer... summarizers) {
    for (Summarizer s : summarizers) {
      this.summarizers.add(s);
    }
  }

  public void clearSummarizers() {
    summarizers.clear();
  }

  @Override
  public Search clone() {
    Search s = new Search();
    s.sessionId = sessionId;
    // Needs setParameters to have been called first: params starts null, and cloning it would
    // throw NullPointerException.
    s.params = params.clone();
    s.type = type;
    // The tags are shared rather than copied. RequestTags has only final fields and getters, so
    // the copy and the original can't change them.
    s.requestTags = requestTags;
    s.summarizers.addAll(summarizers);

    return s;
  }
}

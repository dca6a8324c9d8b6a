/*
 * Collects the parameters of a summarize request: key, version, session and solution-set ids,
 * request tags and the set of summarizers to run. It serializes under a "summarize" root and
 * leaves out any null field. Summarizers accumulate through addSummarizers until clearSummarizers
 * empties the set.
 */
package com.google.android.apps.onthefly.boombox.input;

import com.google.android.apps.onthefly.boombox.Summarizer;
import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonRootName;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Captures the parameters for the summarize request.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, value = JsonMethod.FIELD)
@JsonRootName("summarize")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Summarize implements Cloneable {

  @JsonProperty("key")
  private String key;

  @JsonProperty("version")
  private String version;

  @JsonProperty("session")
  private String sessionId;

  @JsonProperty("solutionSet")
  private String solutionSetId;

  private RequestTags requestTags;

  /**
   * Being an EnumSet, adding the same summarizer twice keeps one entry, and iteration follows the
   * enum's declaration order. It is final, so the set the getter returns is the one later cleared
   * and cloned.
   */
  private final Set<Summarizer> summarizers = EnumSet.noneOf(Summarizer.class);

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

  public String getSession() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSolutionSetId() {
    return solutionSetId;
  }

  public void setSolutionSetId(String solutionSetId) {
    this.solutionSetId = solutionSetId;
  }

  public RequestTags getRequestTags() {
    return requestTags;
  }

  public void setRequestTags(RequestTags requestTags) {
    // Throws NullPointerException on null, so tags can stay unset only by never calling this
    // setter.
    this.requestTags = Preconditions.checkNotNull(requestTags);
  }

  /**
   * Returns the live set, so changes made through it affect this request.
   */
  public Set<Summarizer> getSummarizers() {
    return summarizers;
  }

  public void addSummarizers(Summarizer... summarizers) {
    for (Summarizer s : summarizers) {
      this.summarizers.add(s);
    }
  }

  public void clearSummarizers() {
    summarizers.clear();
  }

  @Override
  public Summarize clone() {
    // Session, solution set and summarizers are copied into the new instance, with the summarizers
    // going into a new set. The tags object itself is shared, not copied.
    Summarize that = new Summarize();
    that.sessionId = this.sessionId;
    that.solutionSetId = this.solutionSetId;
    that.requestTags = this.requestTags;
    that.summarizers.addAll(this.summarizers);
    return that;
  }
}

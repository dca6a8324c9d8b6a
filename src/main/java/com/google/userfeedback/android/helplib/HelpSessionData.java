/*
 * Carries the session, product and bucket identifiers of a help session, fixed at construction,
 * plus a mutable id of the last fetched answer that starts as null.
 */
package com.google.userfeedback.android.helplib;

public final class HelpSessionData {
  private final String sessionId;
  private final String productId;
  private final String bucket;

  // Id of the last answer fetched, or null if none.
  private String answerFetched;

  public HelpSessionData(String sessionId, String productId, String bucket) {
    this.sessionId = sessionId;
    this.productId = productId;
    this.bucket = bucket;
    this.answerFetched = null;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getProductId() {
    return productId;
  }

  public String getBucket() {
    return bucket;
  }

  public String getAnswerFetched() {
    return answerFetched;
  }

  /**
   * Passing null restores the state where no answer has been fetched.
   */
  public void setAnswerFetched(String answerFetched) {
    this.answerFetched = answerFetched;
  }
}

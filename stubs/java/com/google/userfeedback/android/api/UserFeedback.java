/*
 * Stand-in for the Google feedback API's UserFeedback (com.google.userfeedback.android.api); there
 * is no feedback service here, so starting feedback sends nothing. Only the members the app calls.
 */
package com.google.userfeedback.android.api;

public class UserFeedback {

  public void startFeedback(UserFeedbackSpec spec) {
  }
}

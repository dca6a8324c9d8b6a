/*
 * Stand-in for the Google feedback API's UserFeedbackCrashData (com.google.userfeedback.android.api);
 * there is no feedback service here. It holds the stack trace, the one field the app reads.
 */
package com.google.userfeedback.android.api;

public class UserFeedbackCrashData {

  public final String stackTrace;

  UserFeedbackCrashData(String stackTrace) {
    this.stackTrace = stackTrace;
  }
}

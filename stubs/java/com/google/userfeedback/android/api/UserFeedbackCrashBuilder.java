/*
 * Stand-in for the Google feedback API's UserFeedbackCrashBuilder
 * (com.google.userfeedback.android.api); there is no feedback service here. Plain: of what it is
 * given it keeps only the stack trace, which the app reads back from the built data.
 */
package com.google.userfeedback.android.api;

public class UserFeedbackCrashBuilder {

  private String stackTrace;

  public static UserFeedbackCrashBuilder newInstance() {
    return new UserFeedbackCrashBuilder();
  }

  public void setExceptionClassName(String exceptionClassName) {
  }

  public void setExceptionMessage(String exceptionMessage) {
  }

  public void setThrowClassName(String throwClassName) {
  }

  public void setThrowFileName(String throwFileName) {
  }

  public void setThrowMethodName(String throwMethodName) {
  }

  public void setThrowLineNumber(int throwLineNumber) {
  }

  public void setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
  }

  public UserFeedbackCrashData build() {
    return new UserFeedbackCrashData(stackTrace);
  }
}

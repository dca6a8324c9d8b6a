/*
 * Stand-in for Google Analytics v2's ExceptionParser (com.google.analytics.tracking.android), which
 * no registry here serves: only the member the app calls. It describes an exception by its class
 * and the thread it was caught on, e.g. "java.lang.IllegalStateException on thread main".
 */
package com.google.analytics.tracking.android;

public class ExceptionParser {

  public String getDescription(String threadName, Throwable t) {
    return t.getClass().getName() + " on thread " + threadName;
  }
}

/*
 * Stand-in for the Google feedback API's UserFeedbackSpec (com.google.userfeedback.android.api);
 * there is no feedback service here. Plain: it keeps nothing; only the members the app calls.
 */
package com.google.userfeedback.android.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

public class UserFeedbackSpec {

  public UserFeedbackSpec(Activity activity, View view, String bucket) {
  }

  public void setScreenshot(Bitmap screenshot) {
  }

  public void setCrashData(UserFeedbackCrashData crashData) {
  }

  public void addProductSpecificBinaryData(String name, String mimeType, byte[] data) {
  }

  public void setSelectedAccount(String account) {
  }
}

package com.google.userfeedback.android.helplib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Class used to start the help library UI.
 */
public class GoogleHelp {
  private static GoogleHelp sGoogleHelp = null;
  private String mHelpCenter;
  private String mHelpCenterContext;
  private String mInitialQuery;
  private String mSupportTelephone;
  private String mActiveApplicationName;
  private Uri mInitialContentsToDisplay;
  private Context mParentActivity;
  private EmailOptions mEmailOptions;
  private boolean searchEnabled;
  public String newHelpCenterPath;
  public String newHelpCenterUrl;
  

  public GoogleHelp(Context activityContext, String hc) {
    this(activityContext, hc, null);
  }

  public GoogleHelp(Context activityContext, String hc, String hcContext) {
    mParentActivity = activityContext;
    mHelpCenter = hc;
    mHelpCenterContext = hcContext;
    mInitialQuery = null;
    // Defaults to the caller's own package until setActivePackageName replaces it.
    mActiveApplicationName = mParentActivity.getApplicationContext().getPackageName();
    // The most recently constructed instance becomes the shared one that getGoogleHelp returns.
    sGoogleHelp = this;
    mInitialContentsToDisplay = null;
    mEmailOptions = null;
    searchEnabled = true;
    newHelpCenterUrl = activityContext.getString(R.string.new_hc_url);
    newHelpCenterPath = activityContext.getString(R.string.new_hc_path);
  }

  /**
   * Accessor of the email options.
   *
   * @return the email options, or null if none are set
   */
  public EmailOptions getEmailOptions() {
    return mEmailOptions;
  }

  public void setEmailOptions(EmailOptions emailOptions) {
    mEmailOptions = emailOptions;
  }
  public String getHelpCenter() {
    return mHelpCenter;
  }

  public Context getCallingContext() {
    return mParentActivity;
  }

  public String getHelpCenterContext() {
    return mHelpCenterContext;
  }

  public boolean hasHelpCenterContext() {
    // Returns true when the help center context is neither null nor empty.
    return !TextUtils.isEmpty(mHelpCenterContext);
  }

  public void setInitialContentToDisplay(String uri) {
    mInitialContentsToDisplay = Uri.parse(uri);
  }

  public Uri getInitialContentToDisplayUri() {
    return mInitialContentsToDisplay;
  }

  public void setClickToCallNumber(String supportTel) {
    mSupportTelephone = supportTel;
  }

  public String getClickToCallNumber() {
    return mSupportTelephone;
  }

  public boolean hasEmailOptions() {
    return mEmailOptions != null;
  }

  // Begins the HelpActivity UI.
  public void start() {
    start(0);
  }

  // Begins the HelpActivity UI in a new task; the request code is not used.
  public void start(int not_used) {
    // The activity is found through the shared static instance, not this object.
    Intent intent = new Intent(mParentActivity.getApplicationContext(), HelpActivity.class);
    // A new task is required so the activity can start even when the stored context is not an
    // Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mParentActivity.startActivity(intent);
  }

  /**
   * Set the active application package name.
   */
  public void setActivePackageName(String applicationPackageName) {
    mActiveApplicationName = applicationPackageName;
  }

  /** 
   * Get the active application package name.
   */
  public String getActivePackageName() {
    return mActiveApplicationName;
  }

  // Begins the HelpActivity UI; the initial query is stored on the shared
  // static instance so the activity can read it.
  public void start(int not_used, String initialQuery) {
    // The query is stored on the most recently constructed instance, which may differ from this
    // one.
    sGoogleHelp.mInitialQuery = initialQuery;
    start(not_used);
  }

  public String getPassedQuery() {
    return mInitialQuery;
  }

  protected static GoogleHelp getGoogleHelp() {
    return sGoogleHelp;
  }

  /**
   * Whether searching is enabled. Default is true.
   * 
   * @param enable Whether to enable searching.
   */
  public GoogleHelp setSearchEnabled(boolean enable) {
    searchEnabled = enable;
    // Returns this so calls can be chained.
    return this;
  }

  /**
   * @return whether searching is enabled.
   */
  public boolean isSearchEnabled() {
    return searchEnabled;
  }

}

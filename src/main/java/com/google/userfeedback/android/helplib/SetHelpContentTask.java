package com.google.userfeedback.android.helplib;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;

/**
 * Set HelpContent of the provided result set following a Google Help request
 *
 */
public class SetHelpContentTask extends AsyncTask<Integer, Void, List<HelpResponse>>{

  private HelpActivity activity;
  private View viewToDisable;
  private View viewToEnable;
  private List<HelpResponse> results;
  private List<HelpResponse> parentResults;

  /**
   * Note the order: the view to enable comes before the view to disable. viewToEnable must be a
   * ListView, because onPostExecute casts it.
   */
  public SetHelpContentTask(HelpActivity activity, View viewToEnable,
      View viewToDisable, List<HelpResponse> results, List<HelpResponse> parentResults) {
    super();
    this.activity = activity;
    this.viewToDisable = viewToDisable;
    this.viewToEnable = viewToEnable;
    this.results = results;
    this.parentResults = parentResults;
  }
  
  @Override
  protected List<HelpResponse> doInBackground(Integer... params) {
    // There is no background work. The constructor's results pass straight through to
    // onPostExecute.
    return results;
  }
  
  @Override
    protected void onPreExecute () {
    // Hide the view to enable and show the other one while the results are prepared.
    toggleVisibility(viewToDisable, viewToEnable);
  }
  
  /**
   * The parameter and this.results are the same list, since doInBackground returns the field.
   */
  @Override
    protected void onPostExecute(List<HelpResponse> results) {
    // Fill the list with the results, then show it and hide the other view.
        HelpResultAdapter adapter = new HelpResultAdapter(activity, this.results,
            false, true, parentResults);
        ((ListView)viewToEnable).setAdapter(adapter);
    toggleVisibility(viewToEnable, viewToDisable);
  }
  
  /*
   * Save the current help session into the HelpActivity object.
   */
  void updateHelpSession(JSONObject jsonResponse) {
    // optString yields its default for missing keys instead of throwing, so an incomplete response
    // still creates a session.
    HelpSessionData sessionData = new HelpSessionData(jsonResponse.optString("sessionId"),
                                                      jsonResponse.optString("productId"),
                                                      jsonResponse.optString("bucket"));
    activity.setHelpSessionData(sessionData);
  }

  /**
   * Switch whether view is visible or not
   */
  private void toggleVisibility(View viewToShow, View viewToHide) {
      viewToShow.setVisibility(View.VISIBLE);
      viewToHide.setVisibility(View.GONE);
  }
}

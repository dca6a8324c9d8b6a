/*
 * Loads help topics on a background thread and shows them in a list. onPreExecute shows
 * viewToDisable and hides viewToEnable while loading. doInBackground posts a request when
 * connected and parses the JSON reply into HelpResponse items, storing session data on the
 * activity. When offline it uses the activity's stored topics instead. onPostExecute puts the
 * results into viewToEnable and restores the original visibility.
 */
package com.google.userfeedback.android.helplib;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class executes an asynchronous Json parsing task.
 */
public class GetHelpContentTask extends AsyncTask<TaskArgs.GetHelpContentInput, Void, List<HelpResponse>> {

  private static final String EMPTY_STRING = "";
  private static final String TAG = "GFEEDBACK_" + GetHelpContentTask.class.getSimpleName();

  private HelpActivity activity;
  private final HttpClient httpClient;
  private View viewToDisable, viewToEnable;
  private JsonParser parser;
  private List<HelpResponse> parentResults;
  private boolean ownsClient;

  public GetHelpContentTask(HelpActivity activity, View viewToEnable,
      View viewToDisable, JsonParser parser, List<HelpResponse> parentResults) {
    this(activity, viewToEnable, viewToDisable, parser, parentResults, new DefaultHttpClient());
    // Set after delegating because the six-argument constructor never assigns it. Injected clients
    // therefore keep it false and are not shut down.
    ownsClient = true;
  }

  public GetHelpContentTask(HelpActivity activity, View viewToEnable, View viewToDisable,
      JsonParser parser, List<HelpResponse> parentResults, HttpClient httpClient) {
    this.activity = activity;
    this.viewToDisable = viewToDisable;
    this.viewToEnable = viewToEnable;
    this.parser = parser;
    this.parentResults = parentResults;
    this.httpClient = httpClient;
  }

  @Override
  protected List<HelpResponse> doInBackground(TaskArgs.GetHelpContentInput... params) {
    // This code assumes you are only passing one Param in
    String result = EMPTY_STRING;
    // Only the first input is read, and an empty argument array throws here.
    TaskArgs.GetHelpContentInput param = params[0];
    List<HelpResponse> helpResults = new ArrayList<HelpResponse>();

    if (activity.isConnected()) {
      try {
        HttpResponse response =
            httpClient.execute(HelpActivityUtil.createPostRequest(activity, param));
        // Protocol and I/O failures are only logged and leave result empty. That later produces
        // the single failure entry.
        result = HelpActivityUtil.getContent(response);
      } catch (ClientProtocolException e) {
        Log.d(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
      } catch (IOException e) {
        Log.d(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
      } finally {
        if (ownsClient) {
          // Runs in finally, so a client this task created is released even when the request
          // throws.
          httpClient.getConnectionManager().shutdown();
        }
      }
    }

    // Not connected to the network
    if (!activity.isConnected()) {
      helpResults.clear();
      // Connectivity is checked again here, so if it drops after the request, stored topics
      // replace the fetched result.
      for (HelpResponse storedResponse : activity.getStoredHelpTopics().values()) {
        helpResults.add(new HelpResponse(storedResponse.getTitle(), storedResponse.getUrl(), EMPTY_STRING));
      }
    } else {
      // Connected to the network
      if (!TextUtils.isEmpty(result)) {
        try {
          Log.d("GFEEDBACK", "Result: " + result);
          JSONObject jsonObj = new JSONObject(result);
          // Session data is stored before the parser runs, so it stays updated even if parsing
          // later throws.
          updateHelpSession(jsonObj);
          helpResults = parser.parse(jsonObj);
          // For example, one topic holding three articles yields those three articles directly,
          // each detached from its parent list.
          if (helpResults.size() == 1) {
            // Only one topic, so show the articles in that topic.
            helpResults = helpResults.get(0).getChildren();
            for (HelpResponse helpResult : helpResults) {
              helpResult.removeParentList();
            }
          }
        } catch (JSONException e) {
          // If the JSON cannot be parsed, the failure message is returned; the session
          // data is updated only once the object is built.
          Log.d(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
          helpResults =
              Arrays.asList(new HelpResponse(activity.getString(R.string.network_request_failed),
                  EMPTY_STRING, EMPTY_STRING));
        }
      } else {
        // An empty body, including one left by a failed request, becomes a one-item fixed-size
        // list holding the failure message.
        helpResults =
            Arrays.asList(new HelpResponse(activity.getString(R.string.network_request_failed),
                EMPTY_STRING, EMPTY_STRING));
      }
    }
    return helpResults;
  }

  @Override
  protected void onPreExecute() {
    // viewToDisable stays visible and viewToEnable stays hidden until the results are ready.
    toggleVisibility(viewToDisable, viewToEnable);
  }

  @Override
  protected void onPostExecute(List<HelpResponse> helpResults) {
    // viewToEnable must be a ListView, or the cast below throws.
    HelpResultAdapter adapter =
        new HelpResultAdapter(activity, helpResults, parser.shouldDisplayArticlesInBrowser(), true,
            parentResults);
    ((ListView) viewToEnable).setAdapter(adapter);
    toggleVisibility(viewToEnable, viewToDisable);
  }

  void updateHelpSession(JSONObject obj) {
    // optString returns an empty string for missing keys, so absent fields never become null.
    HelpSessionData helpSessionData = new HelpSessionData(obj.optString("sessionId"),
        obj.optString("productId"), obj.optString("bucket"));
    activity.setHelpSessionData(helpSessionData);
  }

  private void toggleVisibility(View toShow, View toHide) {
    toShow.setVisibility(View.VISIBLE);
    toHide.setVisibility(View.GONE);
  }

}

package com.google.userfeedback.android.helplib;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
* This asyncTask sends a GET request to the backend server containing info for metric
* reporting.
*/
public class MetricReporterTask extends AsyncTask<TaskArgs.MetricReporterInput, Void, Void> {
  private static final String TAG = "GFEEDBACK_MetricReporterTask";

  private final HttpClient mHttpClient;
  private final HelpActivity mActivity;
  private boolean mOwnsClient;

  public MetricReporterTask(HelpActivity context) {
    this(context, new DefaultHttpClient());
    mOwnsClient = true;
  }

  /**
   * This constructor is package-private so another HttpClient can be supplied. The public
   * constructor uses a DefaultHttpClient.
   */
  MetricReporterTask(HelpActivity context, HttpClient httpClient) {
    mActivity = context;
    mHttpClient = httpClient;
  }

  /**
   * Execute the background task.
   */
  @Override
  protected Void doInBackground(TaskArgs.MetricReporterInput... taskParams) {
    // Only the first input is used; any further arguments are ignored.
    TaskArgs.MetricReporterInput params = taskParams[0];
    // Nothing is sent while offline.
    if (mActivity.isConnected()) {
      // Failures are only logged at debug level, so a lost metric never reaches the caller.
      try {
        HttpGet request = new HttpGet();
        request.setURI(createGetUrl(mActivity, params));
        HttpResponse response = mHttpClient.execute(request);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
          entity.consumeContent();
        }
      } catch (ClientProtocolException e) {
        Log.d(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
      } catch (IOException e) {
        Log.d(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
      } catch (URISyntaxException e) {
        Log.d(TAG, e.getClass().getName() + ": " + e.getMessage(), e);
      } finally {
        if (mOwnsClient) {
          mHttpClient.getConnectionManager().shutdown();
        }
      }
    }
    return null;
  }

  /** Creates a URI for the http request of the form:
   *  base_url/tools/feedback/metric/report?userAction=...&gfSessionId=...&productId=...&bucket=...&locale=...&url=...
   *  with an optional clickRank parameter appended.
   */
  static URI createGetUrl(Context context, TaskArgs.MetricReporterInput mrInput) throws URISyntaxException
  {
    // Values other than url are appended without URL encoding. Such a value holding characters
    // not allowed in a URI makes the URI constructor throw URISyntaxException. The bucket
    // parameter takes the active package name, not the session's bucket.
    StringBuilder sb = new StringBuilder(HelpActivityUtil.getBaseUrl(context))
            .append("/tools/feedback/metric/report")
            .append('?').append("userAction=")
            .append(mrInput.getUserAction())
            .append('&').append("gfSessionId=")
            .append(mrInput.getHelpSessionData().getSessionId())
            .append('&').append("productId=")
            .append(mrInput.getHelpSessionData().getProductId())
            .append('&').append("bucket=")
            .append(GoogleHelp.getGoogleHelp().getActivePackageName())
            .append('&').append("locale=")
            .append(Locale.getDefault().getLanguage())
            .append('&').append("url=")
            .append(Uri.encode(mrInput.getUrl()));
    // A null clickRank leaves the parameter out entirely rather than sending it empty.
    if (mrInput.getClickRank() != null) {
      sb.append('&')
        .append("clickRank=")
        .append(mrInput.getClickRank());
    }
    URI uri = new URI(sb.toString());
    return uri;
  }
}

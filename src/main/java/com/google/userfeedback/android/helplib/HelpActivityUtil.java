package com.google.userfeedback.android.helplib;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Builds the help content request and reads its answer.
 */
public final class HelpActivityUtil {
  /**
   * System property that, when set, replaces the help-center host of base_url and new_hc_url,
   * e.g. http://127.0.0.1:8090.
   */
  public static final String HELP_URL_PROPERTY = "airshop.help.url";

  private HelpActivityUtil() {
  }

  /**
   * The metric reporting base URL: the system property, else R.string.base_url.
   */
  public static String getBaseUrl(Context context) {
    return System.getProperty(HELP_URL_PROPERTY, context.getString(R.string.base_url));
  }

  /**
   * POSTs the form hc, package, locale and, when set, context and query to new_hc_url (or the
   * system property) followed by new_hc_path.
   */
  public static HttpUriRequest createPostRequest(HelpActivity activity,
      TaskArgs.GetHelpContentInput input) throws IOException {
    GoogleHelp help = GoogleHelp.getGoogleHelp();
    HttpPost post = new HttpPost(
        System.getProperty(HELP_URL_PROPERTY, help.newHelpCenterUrl) + help.newHelpCenterPath);
    List<NameValuePair> form = new ArrayList<NameValuePair>();
    form.add(new BasicNameValuePair("hc", help.getHelpCenter()));
    form.add(new BasicNameValuePair("package", input.getPackageName()));
    form.add(new BasicNameValuePair("locale", Locale.getDefault().getLanguage()));
    if (input.getProductSpecificContext() != null) {
      form.add(new BasicNameValuePair("context", input.getProductSpecificContext()));
    }
    if (input.getQuery() != null) {
      form.add(new BasicNameValuePair("query", input.getQuery()));
    }
    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
    return post;
  }

  /**
   * The response body, or "" unless the status is 200 OK.
   */
  public static String getContent(HttpResponse response) throws IOException {
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
      return "";
    }
    return EntityUtils.toString(response.getEntity(), "UTF-8");
  }
}

package com.google.userfeedback.android.helplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The help screen: fetches the help content of the current GoogleHelp, lists its topics and
 * articles, opens nested topics and answers, and reports the taps.
 *
 * It also parses the help server's answer:
 * {"sessionId", "productId", "bucket", "openInBrowser": false,
 *  "topics": [{"title", "url", "articles": [{"title", "url", "answer"}, ...]}, ...]}
 * where any entry may hold "articles" of its own.
 */
public class HelpActivity extends Activity implements JsonParser {
  // Topics of the last answer, for showing while offline.
  private static final Map<String, HelpResponse> storedHelpTopics =
      new LinkedHashMap<String, HelpResponse>();

  private ListView listView;
  private ProgressBar progress;
  private HelpSessionData helpSessionData;
  private boolean displayArticlesInBrowser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout content = new FrameLayout(this);
    listView = new ListView(this);
    listView.setId(android.R.id.list);
    progress = new ProgressBar(this);
    content.addView(listView);
    content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(content);

    GoogleHelp help = GoogleHelp.getGoogleHelp();
    new GetHelpContentTask(this, listView, progress, this, null).execute(
        new TaskArgs.GetHelpContentInput(help.getActivePackageName(),
            help.getHelpCenterContext(), help.getPassedQuery(), Collections.<String>emptyList()));
  }

  public boolean isConnected() {
    NetworkInfo active =
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return active != null && active.isConnected();
  }

  public Map<String, HelpResponse> getStoredHelpTopics() {
    return storedHelpTopics;
  }

  public void setHelpSessionData(HelpSessionData helpSessionData) {
    this.helpSessionData = helpSessionData;
  }

  /**
   * Reports a tap; there is nothing to report it against until the server has opened a session.
   */
  public void reportMetrics(int clickRank, String path) {
    if (helpSessionData != null) {
      new MetricReporterTask(this).execute(
          new TaskArgs.MetricReporterInput(helpSessionData, "click", clickRank, path));
    }
  }

  public void setHelpContent(List<HelpResponse> results, List<HelpResponse> parent) {
    new SetHelpContentTask(this, listView, progress, results, parent).execute();
  }

  void showArticle(HelpResponse article, boolean inBrowser) {
    if (inBrowser) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.getUrl())));
    } else {
      new AlertDialog.Builder(this).setTitle(article.getTitle()).setMessage(article.getAnswer())
          .setPositiveButton(android.R.string.ok, null).show();
    }
  }

  /**
   * Back from a nested list goes to the list it was opened from.
   */
  @Override
  public void onBackPressed() {
    ListAdapter adapter = listView.getAdapter();
    List<HelpResponse> parent =
        adapter instanceof HelpResultAdapter ? ((HelpResultAdapter) adapter).getParentResults() : null;
    if (parent == null) {
      super.onBackPressed();
    } else {
      setHelpContent(parent, parent.get(0).getParentList());
    }
  }

  @Override
  public List<HelpResponse> parse(JSONObject jsonResponse) {
    displayArticlesInBrowser = jsonResponse.optBoolean("openInBrowser");
    List<HelpResponse> topics = parseList(jsonResponse.optJSONArray("topics"));
    for (HelpResponse topic : topics) {
      storedHelpTopics.put(topic.getUrl(), topic);
    }
    return topics;
  }

  private static List<HelpResponse> parseList(JSONArray array) {
    List<HelpResponse> list = new ArrayList<HelpResponse>();
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      HelpResponse response = new HelpResponse(item.optString("title"), item.optString("url"),
          item.optString("answer"));
      response.setChildren(parseList(item.optJSONArray("articles")), list);
      list.add(response);
    }
    return list;
  }

  @Override
  public boolean shouldDisplayArticlesInBrowser() {
    return displayArticlesInBrowser;
  }
}

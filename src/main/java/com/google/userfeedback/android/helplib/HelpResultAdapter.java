package com.google.userfeedback.android.helplib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of help topics and articles. A tap on a topic shows its children, a tap on an article
 * shows its answer (or its URL in a browser); each tap is reported as a metric when asked.
 */
public class HelpResultAdapter extends BaseAdapter {
  private final HelpActivity activity;
  private final List<HelpResponse> results;
  private final boolean displayArticlesInBrowser;
  private final boolean reportClicks;
  private final List<HelpResponse> parentResults;

  public HelpResultAdapter(HelpActivity activity, List<HelpResponse> results,
      boolean displayArticlesInBrowser, boolean reportClicks, List<HelpResponse> parentResults) {
    this.activity = activity;
    this.results = results;
    this.displayArticlesInBrowser = displayArticlesInBrowser;
    this.reportClicks = reportClicks;
    this.parentResults = parentResults;
  }

  /**
   * The list these results were opened from, or null at the top.
   */
  public List<HelpResponse> getParentResults() {
    return parentResults;
  }

  @Override
  public int getCount() {
    return results.size();
  }

  @Override
  public HelpResponse getItem(int position) {
    return results.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(activity)
        .inflate(android.R.layout.simple_list_item_1, parent, false));
    final HelpResponse item = getItem(position);
    row.setText(item.getTitle());
    View.OnClickListener listener;
    if (!item.getChildren().isEmpty()) {
      listener = new NestedHelpContentOnClickListener(activity, item.getChildren(), results);
    } else {
      listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          activity.showArticle(item, displayArticlesInBrowser);
        }
      };
    }
    row.setOnClickListener(reportClicks
        ? new MetricReporterOnClickListener(activity, listener, position + 1, item.getUrl())
        : listener);
    return row;
  }
}

package com.google.userfeedback.android.helplib;

import android.view.View;

/**
 * Wraps a click listener so that each click is first reported as a metric, with its rank and path,
 * through the HelpActivity, and then passed on to the wrapped listener.
 */
public class MetricReporterOnClickListener implements android.view.View.OnClickListener {
  private final HelpActivity mActivity;
  private final View.OnClickListener mListener;
  private final int mClickRank;
  private final String mPath;

  public MetricReporterOnClickListener(HelpActivity parentActivity, View.OnClickListener listener, int clickRank, String path) {
    mListener = listener;
    mActivity = parentActivity;
    mClickRank = clickRank;
    mPath = path;
  }

  @Override
  public void onClick(View v) {
    // The metric is sent before the wrapped listener runs, so it is reported even if that listener
    // throws or leaves the screen.
    mActivity.reportMetrics(mClickRank, mPath);
    mListener.onClick(v);
  }
}

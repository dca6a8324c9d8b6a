/*
 * Click handler that replaces the help activity's content with a stored result list, passing the
 * parent list along too. Both lists are kept exactly as the constructor received them, and are
 * read only when the click happens.
 */
package com.google.userfeedback.android.helplib;

import android.view.View;

import java.util.List;

/**
 * onClick implementation that replaces the current help content
 * with the nested results
 */
public class NestedHelpContentOnClickListener implements View.OnClickListener {


  List<HelpResponse> mResult;
  List<HelpResponse> mParent;
  HelpActivity mActivity;

  public NestedHelpContentOnClickListener(HelpActivity parentActivity, List<HelpResponse> result, List<HelpResponse> parent){
    mResult = result;
    mParent = parent;
    mActivity = parentActivity;
  }

  @Override
  public void onClick(View v) {
    mActivity.setHelpContent(mResult, mParent);
  }
}

package com.google.userfeedback.android.helplib;

import java.util.Collections;
import java.util.List;

/**
 * One row of help content: a topic (with child articles) or an article (with its answer text).
 * Each child remembers the list it was shown in, so the screen can go back to it.
 */
public class HelpResponse {
  private final String title;
  private final String url;
  private final String answer;
  private List<HelpResponse> children = Collections.emptyList();
  private List<HelpResponse> parentList;

  public HelpResponse(String title, String url, String answer) {
    this.title = title;
    this.url = url;
    this.answer = answer;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public String getAnswer() {
    return answer;
  }

  public List<HelpResponse> getChildren() {
    return children;
  }

  /**
   * Sets the children, each of which gets parentList as the list to go back to.
   */
  public void setChildren(List<HelpResponse> children, List<HelpResponse> parentList) {
    this.children = children;
    for (HelpResponse child : children) {
      child.parentList = parentList;
    }
  }

  public List<HelpResponse> getParentList() {
    return parentList;
  }

  public void removeParentList() {
    parentList = null;
  }
}

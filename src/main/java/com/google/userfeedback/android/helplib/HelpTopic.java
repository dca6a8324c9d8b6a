package com.google.userfeedback.android.helplib;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * HelpTopic contains the information about a googlehelp topic. It is composed of a language, an id,
 * a name, a list of help answers, a list of child help topics and a parent topic.
 */
public class HelpTopic {
  /*
   * Topic specific locale
   */
  private String mLang;
  
  /*
   * Topic ID
   */
  private String mTopicId;

  /*
   * Topic Name
   */
  private String mTopicName;

  /*
   * Direct children of the current topic
   */
  private List<HelpTopic> mChildTopics;

  /*
   * A list of HelpAnswers underneath the topic
   */
  private List<HelpAnswer> mChildAnswers;

  /*
   * Direct parent of the current topic
   */
  private HelpTopic mParentTopic;

  /**
   * Only the Builder calls this. The lists are stored as given, not copied, so later changes to
   * them show through the getters and toString.
   */
  private HelpTopic(String lang, String topicId, String topicName, List<HelpTopic> childTopics,
      List<HelpAnswer> childAnswers, HelpTopic parentTopic) {
    mLang = lang;
    mTopicId = topicId;
    mChildTopics = childTopics;
    mChildAnswers = childAnswers;
    mParentTopic = parentTopic;
    mTopicName = topicName;
  }

  public String getLang() {
    return mLang;
  }
  
  public String getTopicId() {
    return mTopicId;
  }

  public String getTopicName() {
    return mTopicName;
  }

  /**
   * Through the Builder this is an immutable empty list unless child topics were set, so callers
   * should not add to it.
   */
  public List<HelpTopic> getChildTopics() {
    return mChildTopics;
  }

  public List<HelpAnswer> getChildAnswers() {
    return mChildAnswers;
  }

  public HelpTopic getParentTopic() {
    return mParentTopic;
  }

  /*
   * Formats the topic into a string representation that prints out the
   * hierarchy and its contents
   */
  @Override
  public String toString() {
    // Recurses into every child topic and answer, so the output covers the whole subtree. The
    // parent is left out, so printing never climbs back up.
    StringBuilder sb = new StringBuilder();
    sb.append("Lang: " + mLang + "\n" + "TopicId: " + mTopicId + "\n" +
                 "TopicName: " + mTopicName);
    for(HelpTopic topic : mChildTopics){
        sb.append(topic.toString());
    }
    for (HelpAnswer answer: mChildAnswers) {
        sb.append(answer.toString());
    }
    return sb.toString();
  }

  /**
   * Builder for HelpTopic that defaults to empty lists over null
   */
  public static class Builder {
    private String mLang;
    private String mTopicId;
    private String mTopicName;
    private List<HelpTopic> mChildTopics;
    private List<HelpAnswer> mChildAnswers;
    private HelpTopic mParentTopic;

    public Builder() {
      mLang = null;
      mTopicId = null;
      mTopicName = null;
      // Empty lists instead of null let toString and the getters iterate without null checks.
      // These lists are immutable.
      mChildTopics = Collections.emptyList();
      mChildAnswers = Collections.emptyList();
      mParentTopic = null;
    }

    public Builder setTopicLanguage(String lang) {
      mLang = lang;
      return this;
    }
    
    public Builder setTopicId(String topicId) {
      mTopicId = topicId;
      return this;
    }

    public Builder setTopicName(String topicName) {
      mTopicName = topicName;
      return this;
    }

    /**
     * Passing null here replaces the empty default, and toString then throws on the topic it
     * builds.
     */
    public Builder setChildTopics(List<HelpTopic> childTopics) {
      mChildTopics = childTopics;
      return this;
    }

    public Builder setChildAnswers(List<HelpAnswer> childAnswers) {
      mChildAnswers = childAnswers;
      return this;
    }

    public Builder setParentTopic(HelpTopic parentTopic) {
      mParentTopic = parentTopic;
      return this;
    }

    /*
     * Asserts that the topic id and the topic name are set.
     */
    public HelpTopic build() {
      // The assert only runs when Java assertions are enabled. Otherwise a topic with a null id or
      // name is still built.
      assert(mTopicId != null && mTopicName != null);
      return new HelpTopic(mLang, mTopicId, mTopicName, mChildTopics, mChildAnswers, mParentTopic);
    }
  }

}

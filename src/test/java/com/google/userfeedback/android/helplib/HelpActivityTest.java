package com.google.userfeedback.android.helplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HelpActivity's reading of the help server's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
  @Test
  public void parseReadsTopicsWithTheirArticles() throws Exception {
    HelpActivity activity = new HelpActivity();
    List<HelpResponse> topics = activity.parse(new JSONObject("{\"openInBrowser\": true,"
        + " \"topics\": [{\"title\": \"Searching\", \"url\": \"/t/1\", \"articles\": ["
        + "   {\"title\": \"Dates\", \"url\": \"/a/1\", \"answer\": \"Pick a day.\"}]},"
        + "  {\"title\": \"Saving\", \"url\": \"/t/2\"}]}"));

    assertEquals(2, topics.size());
    HelpResponse article = topics.get(0).getChildren().get(0);
    assertEquals("Dates", article.getTitle());
    assertEquals("Pick a day.", article.getAnswer());
    assertSame(topics, article.getParentList());
    assertTrue(topics.get(1).getChildren().isEmpty());
    assertTrue(activity.shouldDisplayArticlesInBrowser());
    assertSame(topics.get(0), activity.getStoredHelpTopics().get("/t/1"));
  }
}

/*
 * Lists the saved searches. onCreate asks the search content provider for every stored input_json,
 * turns each one into Parameters with the injected Jackson mapper, and shows them in two-line
 * rows. The airports go on the first line and the dates of each slice on the second. A tap writes
 * the chosen Parameters to SearchActivity's file and starts a new SearchActivity task. The mapper
 * and summarizer arrive through the @Inject setters and must be set before onCreate runs.
 */
package com.evvitra.android.airshop.history;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseListActivity;
import com.evvitra.android.airshop.input.ParameterSummarizer;
import com.evvitra.android.airshop.input.SearchActivity;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Past searches, newest first. A tap puts that search back into SearchActivity's form, through the
 * parameters file that SearchActivity reads when it starts, and runs it again.
 */
public class SearchHistoryActivity extends BaseListActivity {
  private static final String TAG = Logging.createTag("SearchHistoryActivity");
  /**
   * Nulls are skipped, so ["A", null, "B"] joins to "A · B".
   */
  private static final Joiner MIDPOINT = Joiner.on(" \u00b7 ").skipNulls();

  private ObjectMapper jsonMapper;
  private ParameterSummarizer summarizer;

  @Inject
  public void setJsonMapper(ObjectMapper jsonMapper) {
    this.jsonMapper = jsonMapper;
  }

  @Inject
  public void setParameterSummarizer(ParameterSummarizer summarizer) {
    this.summarizer = summarizer;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<Parameters> searches = Lists.newArrayList();
    // current_timestamp keeps only whole seconds, so two searches saved in the same second tie on
    // created. Ordering by id next still puts the later insert first.
    Cursor cursor = getContentResolver().query(SearchContentProvider.getSearchUri(),
        new String[] { SearchDatabase.Tables.Search.INPUT_JSON }, null /* selection */,
        null /* selectionArgs */,
        SearchDatabase.Tables.Search.CREATED + " DESC, " + SearchDatabase.Tables.Search.ID + " DESC");
    try {
      while (cursor.moveToNext()) {
        // A row that fails to parse is logged and left out, so one bad record does not empty the
        // whole list.
        try {
          searches.add(jsonMapper.readValue(cursor.getString(0), Parameters.class));
        } catch (IOException e) {
          Log.w(TAG, "Skipped an unreadable search", e);
        }
      }
    } finally {
      // The finally block closes the cursor even when something other than IOException escapes the
      // loop.
      cursor.close();
    }
    // ArrayAdapter puts Parameters.toString() into text1; getView then replaces it and fills
    // text2.
    setListAdapter(new ArrayAdapter<Parameters>(this, android.R.layout.simple_list_item_2,
        android.R.id.text1, searches) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Parameters parameters = getItem(position);
        List<String> dates = Lists.newArrayList();
        // One date text per slice, so a two-slice search shows two dates.
        for (SliceSpec slice : parameters.getSlices()) {
          dates.add(summarizer.datesText(slice.getDate(), slice.getDaysBefore(), slice.getDaysAfter()));
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(summarizer.airportsList(parameters));
        ((TextView) row.findViewById(android.R.id.text2)).setText(MIDPOINT.join(dates));
        return row;
      }
    });
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // position is an index into the adapter, which holds the parsed searches in list order. The
    // file is written before startActivity, so the new SearchActivity finds it. NEW_TASK with
    // CLEAR_TASK also removes this history screen from the back stack.
    SearchActivity.writeParameters(this, jsonMapper, (Parameters) l.getItemAtPosition(position));
    // A new SearchActivity reads the file in onCreate, picks the tab of the search's mode and runs it.
    startActivity(new Intent(this, SearchActivity.class).putExtra(SearchActivity.EXTRA_RUN_SEARCH, true)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
  }
}

package com.evvitra.android.airshop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Locale;

import javax.inject.Inject;

/**
 * Something you can enter a location into. As the user enters text, the set of matching places
 * is updated and shown in the ListView set with setMatchesListView. You may register to be
 * notified via a callback when the text changes.
 */
public class LocationEditText extends EditText {
  private ListView matches;

  private int padding;

  private boolean isAirport;

  public static interface OnValueChangeListener {
    void onValueChanged(CharSequence newValue);
  }

  private OnValueChangeListener listener;

  private Places places;

  @Inject
  public void setPlaces(Places places) {
    this.places = places;
  }

  public void setValueChangeListener(OnValueChangeListener listener) {
    this.listener = listener;
  }

  public LocationEditText(Context context) {
    super(context);
  }

  /**
   * isAirport defaults to true when the attribute is unset. The one-argument constructor leaves
   * isAirport false and padding 0.
   */
  public LocationEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocationEditText);
    isAirport = a.getBoolean(0, true);
    a.recycle();
    padding = context.getResources().getDimensionPixelSize(R.dimen.set_selection_from_top_padding);
  }

  /**
   * Example: "  New  York!" gives "new york". Digits, punctuation and accented letters are
   * dropped; trailing spaces remain.
   */
  private String sanitize(String s) {
    // Lowercases, strips leading spaces, collapses runs of spaces and drops everything but letters and spaces.
    return s.toLowerCase(Locale.getDefault()).replaceFirst("^ *", "").replaceAll("  *", " ").replaceAll("[^ a-z]", "");
  }

  /**
   * Runs on every edit, including text set in code. The listener is told before matches are
   * refreshed.
   */
  @Override
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    if (listener != null) {
      listener.onValueChanged(text);
    }
    updateMatches();
  }

  /**
   * Does nothing until setMatchesListView has been called.
   */
  public void updateMatches() {
    if (matches != null) {
      String s = getText().toString();
      // places must already be injected by this point, or this call throws.
      places.updateAutocomplete(sanitize(s), isAirport);
      BaseAdapter adapter = (BaseAdapter) matches.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
        // Scroll the matches back to the first entry.
        matches.setSelectionFromTop(0, padding);
      }
    }
  }

  public void setMatchesListView(ListView lv) {
    this.matches = lv;
  }

}

package com.evvitra.android.airshop.results;

/** Listener to be notified when a filter is selected. */
public interface FilterSelectionHandler {
  /**
   * Receives each selected filter; a filter may itself combine others through SolutionFilters.and.
   */
  void onFilterSelected(SolutionFilters.SolutionFilter filter);
}

package com.evvitra.android.airshop.results;

/**
 * Indicates this fragment supports listening for filter selection
 * events, and allows the registration of such an event listener.
 */
public interface SolutionFilterSelection {
    /**
     * Register a filter selection listener
     */
    public void setFilterSelectionHandler(FilterSelectionHandler handler);
}

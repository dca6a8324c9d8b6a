package com.evvitra.android.airshop.input;

import com.google.android.apps.onthefly.boombox.input.Parameters;

/**
 * Gives input fragments the host's search parameters and mode.
 */
public interface SearchContext {

    /**
     * Returns the searchfields parameters for the current search mode
     *
     * @return searchParameters
     */
    Parameters getParameters();

    SearchMode getSearchMode();

    /**
     * Changing to a different mode invalidates results.
     */
    void setSearchMode(SearchMode searchMode);

    /**
     * Invalidate results
     */
    void invalidateResults();

    /**
     * Is the 'More options' button checked?
     */
    boolean isMoreOptionsEnabled();
}

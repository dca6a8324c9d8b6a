/*
 * Callback with the position and row id of a clicked row selector.
 */
package com.evvitra.android.airshop.history;

public interface OnItemSelectorClickListener {
  public void onItemSelectorClick(int position, long id);
}

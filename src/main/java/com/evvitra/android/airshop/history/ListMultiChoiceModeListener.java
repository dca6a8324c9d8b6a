/*
 * Drives the contextual action mode for a list fragment in multi-choice mode. On creation it
 * inflates the given menu resource and looks up its share item. As rows are checked or unchecked
 * it keeps a running count, titles the mode with that count and shows sharing only for a single
 * selection. It handles a select-all item itself and reports every other item as unhandled.
 */
package com.evvitra.android.airshop.history;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.compat.SherlockListView;

/**
 * Common action mode listener for ListFragments that use the
 * list multi-choice mode
 */
abstract class ListMultiChoiceModeListener
    implements SherlockListView.MultiChoiceModeListenerCompat {
  private ListFragment fragment;
  private int menuResourceId;
  private MenuInflater menuInflater;
  /**
   * Running count of checked rows. It changes by one on each check-state callback and is reset to
   * zero when the mode is created or destroyed.
   */
  private int selectedItems = 0;

  public ListMultiChoiceModeListener(Context context, int menuResourceId, ListFragment fragment) {
    this.menuResourceId = menuResourceId;
    this.fragment = fragment;
    menuInflater = new MenuInflater(context);
  }

  @Override
  public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode actionMode) {
    selectedItems = 0;
  }

  /**
   * Looked up after inflation. It is null when the menu has no share item, and the visibility
   * update checks for that.
   */
  private MenuItem shareItem;

  @Override
  public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
    menuInflater.inflate(menuResourceId, menu);
    shareItem = menu.findItem(R.id.menu_item_share);
    selectedItems = 0;
    return true;
  }

  @Override
  public boolean onActionItemClicked(ActionMode actionMode,
      MenuItem item) {
    final int itemId = item.getItemId();

    boolean handled = true;

    // Checks only the rows that are not already checked, so rows that are already selected are not
    // set a second time.
    if (itemId == R.id.menu_item_selectall) {
      SparseBooleanArray checkedItems = fragment.getListView().getCheckedItemPositions();
      for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
        if (!checkedItems.get(i)) {
          fragment.getListView().setItemChecked(i, true);
        }
      }
    } else {
      // Returning false reports any other item as not handled by this listener.
      handled = false;
    }

    return handled;
  }

  public int getNumberOfSelections() {
    return selectedItems;
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode actionMode,
      int position, long id, boolean checked) {
    if (checked) {
      selectedItems++;
    } else {
      selectedItems--;
    }

    // Sharing is offered only when exactly one row is checked; with 0 or 2 rows selected the share
    // item is hidden.
    boolean isMultiSelect = selectedItems == 1;
    if (shareItem != null) {
      shareItem.setVisible(isMultiSelect);
    }

    actionMode.setTitle(
        fragment.getResources().getString(R.string.count_selected, selectedItems));
  }
}

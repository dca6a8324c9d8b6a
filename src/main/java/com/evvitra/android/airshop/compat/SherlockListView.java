package com.evvitra.android.airshop.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * A ListView whose CHOICE_MODE_MULTIPLE_MODAL runs on ActionBarSherlock action modes. The first
 * checked row starts an action mode on the hosting SherlockFragmentActivity, each check change is
 * passed to the listener, and the mode finishes when no row is left checked. While the mode runs a
 * tap toggles the row instead of clicking it; when the mode ends every check is cleared.
 */
public class SherlockListView extends ListView {

  /**
   * The action mode callback, told also of each row checked or unchecked while the mode runs.
   */
  public interface MultiChoiceModeListenerCompat extends ActionMode.Callback {
    void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
  }

  private MultiChoiceModeListenerCompat listener;
  private boolean modal;
  private ActionMode actionMode;

  public SherlockListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setMultiChoiceModeListener(MultiChoiceModeListenerCompat listener) {
    this.listener = listener;
  }

  /**
   * CHOICE_MODE_MULTIPLE_MODAL is kept here and runs as CHOICE_MODE_MULTIPLE underneath.
   */
  @Override
  public void setChoiceMode(int choiceMode) {
    modal = choiceMode == CHOICE_MODE_MULTIPLE_MODAL;
    super.setChoiceMode(modal ? CHOICE_MODE_MULTIPLE : choiceMode);
  }

  @Override
  public void setItemChecked(int position, boolean value) {
    if (!modal || listener == null) {
      super.setItemChecked(position, value);
      return;
    }
    if (value && actionMode == null) {
      actionMode = ((SherlockFragmentActivity) getContext()).startActionMode(new ModeCallback());
    }
    boolean changed = isItemChecked(position) != value;
    super.setItemChecked(position, value);
    if (actionMode != null && changed) {
      listener.onItemCheckedStateChanged(actionMode, position, getItemIdAtPosition(position), value);
      if (getCheckedItemCount() == 0) {
        actionMode.finish();
      }
    }
  }

  @Override
  public boolean performItemClick(View view, int position, long id) {
    if (modal && actionMode != null) {
      setItemChecked(position, !isItemChecked(position));
      return true;
    }
    return super.performItemClick(view, position, id);
  }

  private final class ModeCallback implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return listener.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return listener.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return listener.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      listener.onDestroyActionMode(mode);
      actionMode = null;
      clearChoices();
      invalidateViews();
    }
  }
}

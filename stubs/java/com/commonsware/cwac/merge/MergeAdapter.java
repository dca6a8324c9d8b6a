/*
 * Stand-in for CWAC MergeAdapter (com.commonsware.cwac.merge), which no registry here serves,
 * written from the app's callers: a ListAdapter that shows single views and whole adapters one after
 * another, in the order they were added. Only the members the app calls, and the adapter contract.
 */
package com.commonsware.cwac.merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

  private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

  /** Adds a view as one row that cannot be clicked, e.g. a header. */
  public void addView(View view) {
    addView(view, false);
  }

  public void addView(View view, boolean enabled) {
    pieces.add(new ViewPiece(view, enabled));
  }

  public void addAdapter(ListAdapter adapter) {
    pieces.add(adapter);
  }

  @Override
  public int getCount() {
    int count = 0;
    for (ListAdapter piece : pieces) {
      count += piece.getCount();
    }
    return count;
  }

  /** The piece's own item: the view itself for a view, the adapter's item for an adapter. */
  @Override
  public Object getItem(int position) {
    int index = pieceIndex(position);
    return pieces.get(index).getItem(position - start(index));
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int index = pieceIndex(position);
    return pieces.get(index).getView(position - start(index), convertView, parent);
  }

  /** One type per type of each added adapter; added views are never recycled. */
  @Override
  public int getViewTypeCount() {
    return Math.max(1, typeOffset(pieces.size()));
  }

  @Override
  public int getItemViewType(int position) {
    int index = pieceIndex(position);
    ListAdapter piece = pieces.get(index);
    if (piece instanceof ViewPiece) {
      return IGNORE_ITEM_VIEW_TYPE;
    }
    int type = piece.getItemViewType(position - start(index));
    return type < 0 ? type : typeOffset(index) + type;
  }

  @Override
  public boolean areAllItemsEnabled() {
    for (ListAdapter piece : pieces) {
      if (!piece.areAllItemsEnabled()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    int index = pieceIndex(position);
    return pieces.get(index).isEnabled(position - start(index));
  }

  private int pieceIndex(int position) {
    int start = 0;
    for (int i = 0; i < pieces.size(); i++) {
      start += pieces.get(i).getCount();
      if (position < start) {
        return i;
      }
    }
    throw new IndexOutOfBoundsException("position " + position + " of " + start);
  }

  /** The merged position of the first row of pieces.get(index). */
  private int start(int index) {
    int start = 0;
    for (int i = 0; i < index; i++) {
      start += pieces.get(i).getCount();
    }
    return start;
  }

  /** The number of view types used by the adapters before pieces.get(index). */
  private int typeOffset(int index) {
    int offset = 0;
    for (int i = 0; i < index; i++) {
      if (!(pieces.get(i) instanceof ViewPiece)) {
        offset += pieces.get(i).getViewTypeCount();
      }
    }
    return offset;
  }

  private static class ViewPiece extends BaseAdapter {
    private final View view;
    private final boolean enabled;

    ViewPiece(View view, boolean enabled) {
      this.view = view;
      this.enabled = enabled;
    }

    @Override
    public int getCount() {
      return 1;
    }

    @Override
    public Object getItem(int position) {
      return view;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return enabled;
    }

    @Override
    public boolean isEnabled(int position) {
      return enabled;
    }
  }
}

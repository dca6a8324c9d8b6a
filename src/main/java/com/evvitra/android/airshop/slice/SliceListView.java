package com.evvitra.android.airshop.slice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;

/**
 * An expandable list view that supports a group click listener.
 */
public class SliceListView extends ExpandableListView {
  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("SliceListView");

  private OnGroupClickListener listener;

  public SliceListView(Context context) {
    this(context, null, 0);
  }

  public SliceListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SliceListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Zero bounds give the built-in group indicator no width.
    setIndicatorBounds(0, 0);  // set to 0 offset to get in line
    View spacer = new View(context);
    // Adds blank space the height of the price legend text below the last row.
    spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.price_legend_text_height)));
    setFooterDividersEnabled(false);
    addFooterView(spacer, null, false);
  }

  public void setGroupClickListener(OnGroupClickListener listener) {
    this.listener = listener;
  }

  private boolean isHeaderOrFooterPosition(int position) {
    // Footers occupy the last getFooterViewsCount() flat positions.
    int footerViewsStart = getCount() - getFooterViewsCount();
    return position < getHeaderViewsCount() || position >= footerViewsStart;
  }

  // Clicks arrive with a flat list position, which does not identify the
  // expandable group directly.  Convert it to a packed position to find the
  // group and pass group clicks through to the listener.

  @Override public boolean performItemClick(View view, int position, long id) {
    if (isHeaderOrFooterPosition(position)) {
      return super.performItemClick(view, position, id);
    } else {
      // If the position is the correct type, and we have a listener, pass it through.
      long packedPosition = getExpandableListPosition(position);
      // Group clicks never reach super, so the built-in expand and collapse does not run. Child
      // clicks are consumed and return false.
      if (getPackedPositionType(packedPosition) == PACKED_POSITION_TYPE_GROUP) {
        int groupPosition = getPackedPositionGroup(packedPosition);
        if (listener != null) {
          return listener.onGroupClick(this, view, groupPosition, id);
        }
      }
      return false;
    }
  }
}

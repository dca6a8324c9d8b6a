/*
 * Shows a grid of prices as a vertical stack of horizontal rows. The first row holds an invisible
 * corner spacer and one header per column; every later row holds a row header followed by one cell
 * per column. setPrices copies the table in sorted key order, sets the shared column weights and
 * rebuilds everything through updateAllViews. Three adapters supply the views, receiving the
 * previously cached view for reuse, and all three must be set before setPrices. Clicks are routed
 * to the listener by view tags.
 */
package com.evvitra.android.airshop.results;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A View with a table of fares. */
public class SolutionPriceMatrixView<R, C> extends LinearLayout {

  /**
   * Pairs of {header column weight, price column weight}, chosen by total column count including
   * the header column. For example, with 3 columns the header gets 5 and each of the two price
   * columns gets 3, so the header takes 5/11 of the width.
   */
  private static final float[] WEIGHTS_2_COL = { 1.0f, 1.0f };
  private static final float[] WEIGHTS_3_COL = { 5.0f, 3.0f };
  private static final float[] WEIGHTS_4_COL = { 9.0f, 4.0f };
  private static final float[] WEIGHTS_5_COL = { 6.0f, 4.0f };

  /**
   * Sentinel key for headers: it is the row key of column headers and the column key of row
   * headers in cellViews and tableRows. It is cast to R or C, which compiles through erasure.
   */
  private static final Object COLUMN_HEADERS = new Object();

  /**
   * Receives (row, column) for a priced cell, (row, null) for a row header and (null, column) for
   * a column header.
   */
  interface OnCellClickListener<R, C> {
    void onCellClick(R row, C column);
  }
  
  public enum Position {
    FIRST, MIDDLE, LAST
  }

  /**
   * Builds or reuses a view. existingView is null the first time a given cell is drawn, and for
   * price cells value is null where the table has no price.
   */
  public interface CellViewAdapter<T> {
    View getView(View existingView, T value, Position rowPosition, Position columnPosition);
  }
  
  private CellViewAdapter<R> rowHeaderAdapter;
  private CellViewAdapter<C> columnHeaderAdapter;
  private CellViewAdapter<SolutionPrice> cellAdapter;
  private OnCellClickListener<R, C> cellClickListener;
  /**
   * Sorted copy of the last table passed to setPrices; it is null until then, so updateAllViews
   * must not run earlier.
   */
  private Table<R, C, SolutionPrice> prices;
  /**
   * Views kept across rebuilds so the adapters can reuse them.
   */
  private final Table<R, C, View> cellViews = HashBasedTable.create(10, 5);
  /**
   * One horizontal row layout per row key, created once and reused; the column header row sits
   * under COLUMN_HEADERS.
   */
  private final Map<R, LinearLayout> tableRows = Maps.newHashMapWithExpectedSize(10);

  /**
   * Every header and cell shares these two objects, so changing their weight in setPrices resizes
   * all views already using them. They start with the four-column weights.
   */
  private LayoutParams firstColumnParams = new LayoutParams(0, LayoutParams.MATCH_PARENT,
      WEIGHTS_4_COL[0]);
  private LayoutParams columnParams = new LayoutParams(0, LayoutParams.MATCH_PARENT,
      WEIGHTS_4_COL[1]);
  private View origin;

  public SolutionPriceMatrixView(Context context) {
    this(context, null);
  }

  public SolutionPriceMatrixView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  public void setRowHeaderAdapter(CellViewAdapter<R> rowHeaderAdapter) {
    this.rowHeaderAdapter = rowHeaderAdapter;
  }

  public void setColumnHeaderAdapter(CellViewAdapter<C> columnHeaderAdapter) {
    this.columnHeaderAdapter = columnHeaderAdapter;
  }

  public void setCellAdapter(CellViewAdapter<SolutionPrice> cellAdapter) {
    this.cellAdapter = cellAdapter;
  }

  public void setOnCellClickListener(OnCellClickListener<R, C> rowClickListener) {
    this.cellClickListener = rowClickListener;
  }

  public void setPrices(Table<R, C, SolutionPrice> prices, Comparator<R> rowComparator,
      Comparator<C> columnComparator) {
    // The keys are sorted here and handed to ArrayTable, which keeps that order, so updateAllViews
    // walks rows and columns in comparator order. Cells with no price stay null.
    List<R> rows = Lists.newArrayList(prices.rowKeySet());
    Collections.sort(rows, rowComparator);
    List<C> columns = Lists.newArrayList(prices.columnKeySet());
    Collections.sort(columns, columnComparator);

    this.prices = ArrayTable.create(rows, columns);
    this.prices.putAll(prices);

    // The plus one counts the row header column; e.g. 3 price columns use WEIGHTS_4_COL.
    final float[] weights = getColumnWeights(columns.size() + 1);
    firstColumnParams.weight = weights[0];
    columnParams.weight = weights[1];

    updateAllViews();
  }

  /**
   * Asks the adapter with the cached view and caches any different view it returns in place of the
   * old one. The null column tag marks the view as a row header for the click listener.
   */
  protected View getRowHeader(R value, Position rowPosition) {
    final View existing = cellViews.get(value, COLUMN_HEADERS);
    final View returned = rowHeaderAdapter.getView(existing, value, rowPosition,
        Position.FIRST);
    if (returned != existing) {
      if (existing != null) {
        removeView(existing);
      }
      cellViews.put(value, (C) COLUMN_HEADERS, returned);
    }
    
    returned.setTag(com.evvitra.android.airshop.R.id.tag_row_value, value);
    returned.setTag(com.evvitra.android.airshop.R.id.tag_column_value, null);
    returned.setOnClickListener(buttonClickListener);
    return returned;
  }

  /**
   * Uses the same caching as getRowHeader, but with a null row tag so a click is dispatched as a
   * column header click.
   */
  protected View getColumnHeader(C value, Position columnPosition) {
    final View existing = cellViews.get(COLUMN_HEADERS, value);
    final View returned = columnHeaderAdapter.getView(existing, value, Position.FIRST,
        columnPosition);
    if (returned != existing ) {
      removeView(existing);
      cellViews.put((R) COLUMN_HEADERS, value, returned);
    }

    returned.setTag(com.evvitra.android.airshop.R.id.tag_row_value, null);
    returned.setTag(com.evvitra.android.airshop.R.id.tag_column_value, value);
    returned.setOnClickListener(buttonClickListener);
    return returned;
  }

  /**
   * The tags carry both keys so a click can look up the price; value may be null for an empty
   * cell.
   */
  protected View getCell(SolutionPrice value, R rowKey, Position rowPosition, C columnKey,
      Position columnPosition) {
    final View existing = cellViews.get(rowKey, columnKey);
    final View returned = cellAdapter.getView(existing, value, rowPosition, columnPosition);
    if (returned != existing) {
      removeView(existing);
      cellViews.put(rowKey, columnKey, returned);
    }

    returned.setTag(com.evvitra.android.airshop.R.id.tag_row_value, rowKey);
    returned.setTag(com.evvitra.android.airshop.R.id.tag_column_value, columnKey);
    returned.setOnClickListener(buttonClickListener);
    return returned;
  }

  /**
   * Creates the row once per key, full width and with the row height from resources, then returns
   * the same layout on later calls.
   */
  protected LinearLayout getTableRow(R key) {
    LinearLayout tableRow = tableRows.get(key);
    if (tableRow == null) {
      tableRow = new LinearLayout(getContext());
      tableRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          getResources().getDimensionPixelSize(
              com.evvitra.android.airshop.R.dimen.matrix_row_height)));
      tableRows.put(key, tableRow);
    }
    return tableRow;
  }

  /**
   * Returns {header weight, price column weight}. Counts outside 2 to 5 use the formula, e.g. 6
   * columns gives {20, 40}.
   */
  private static float[] getColumnWeights(int columnCount) {
    final float[] weights;
    switch (columnCount) {
      case 2:
        weights = WEIGHTS_2_COL;
        break;
      case 3:
        weights = WEIGHTS_3_COL;
        break;
      case 4:
        weights = WEIGHTS_4_COL;
        break;
      case 5:
        weights = WEIGHTS_5_COL;
        break;
      default:
        weights = new float[] { columnCount * 10f / 3f,
            (columnCount * 10f / 3f) * 2f };
        break;
    }
    return weights;
  }

  @SuppressWarnings("unchecked")
  protected void updateAllViews() {
    // Remove all the child views. This actually doesn't
    // destroy the items. We just remove the children and keep
    // references to them.
    removeAllViews();

    // Column headers
    final LinearLayout columnHeaderRow = getTableRow((R) COLUMN_HEADERS);
    // The cached row is cleared before refilling, since getTableRow returns the same layout each
    // time.
    columnHeaderRow.removeAllViews();
    final Map<C, View> columnHeaderViews = cellViews.rowMap().get(COLUMN_HEADERS);
    if (columnHeaderViews == null) {
      Collections.emptyMap();
    }

    // A fresh invisible spacer, sized like the row header column, keeps the column headers aligned
    // over the price columns.
    origin = new View(getContext());
    origin.setVisibility(View.INVISIBLE);
    origin.setLayoutParams(firstColumnParams);
    columnHeaderRow.addView(origin);
    columnHeaderRow.setGravity(Gravity.RIGHT);

    Iterator<C> columnKeys = prices.columnKeySet().iterator();

    // The first column gets FIRST, the last gets LAST and the rest get MIDDLE. For example, three
    // columns give FIRST, MIDDLE, LAST, and a single column gets only FIRST.
    if (columnKeys.hasNext()) {
      C columnKey = columnKeys.next();
      View columnHeader = getColumnHeader(columnKey, Position.FIRST);
      columnHeader.setLayoutParams(columnParams);
      columnHeaderRow.addView(columnHeader);
      while (columnKeys.hasNext()) {
        columnKey = columnKeys.next();
        columnHeader = getColumnHeader(columnKey,
            (columnKeys.hasNext() ? Position.MIDDLE : Position.LAST));
        columnHeader.setLayoutParams(columnParams);
        columnHeaderRow.addView(columnHeader);
      }
    }
    // The header row is added first, even when there are no columns.
    addView(columnHeaderRow);

    // Rows get positions the same way as columns and are appended below the header in sorted
    // order.
    final Iterator<R> rowKeys = prices.rowKeySet().iterator();
    if (rowKeys.hasNext()) {
      R rowKey = rowKeys.next();
      updateRow(rowKey, Position.FIRST);
      while (rowKeys.hasNext()) {
        rowKey = rowKeys.next();
        updateRow(rowKey, (rowKeys.hasNext() ? Position.MIDDLE : Position.LAST));
      }
    }
  }

  /**
   * Rebuilds one row: clears its cached layout, adds the row header, then adds one cell per column
   * in sorted order and appends the row to this view.
   */
  protected void updateRow(R rowKey, Position rowPosition) {
    final LinearLayout row = getTableRow(rowKey);
    row.removeAllViews();
    View rowHeader = getRowHeader(rowKey, rowPosition);
    rowHeader.setLayoutParams(firstColumnParams);
    row.addView(rowHeader);

    View cell;
    final Iterator<C> columnKeys = prices.columnKeySet().iterator();
    if (columnKeys.hasNext()) {
      C columnKey = columnKeys.next();
      // prices.get returns null for a missing price, and the cell adapter receives that null as
      // the value.
      cell = getCell(prices.get(rowKey, columnKey), rowKey, rowPosition, columnKey, Position.FIRST);
      cell.setLayoutParams(columnParams);
      row.addView(cell);
      while (columnKeys.hasNext()) {
        columnKey = columnKeys.next();
        cell =
            getCell(prices.get(rowKey, columnKey), rowKey, rowPosition, columnKey,
                columnKeys.hasNext() ? Position.MIDDLE : Position.LAST);
        cell.setLayoutParams(columnParams);
        row.addView(cell);
      }
    }
    addView(row);
  }

  /**
   * One listener is shared by every header and cell; it tells the kind of view apart by which tag
   * is null.
   */
  private final OnClickListener buttonClickListener = new OnClickListener() {

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
      final R row = (R) v.getTag(com.evvitra.android.airshop.R.id.tag_row_value);
      final C col = (C) v.getTag(com.evvitra.android.airshop.R.id.tag_column_value);

      if (col == null) {
        // Dispatch row header click!
        dispatchCellClick(row, null);
        return;
      }

      if (row == null) {
        // Dispatch column header click!
        dispatchCellClick(row, col);
        return;
      }

      // A cell without a price gets no dispatch, so taps on empty cells are ignored.
      final SolutionPrice price = prices.get(row, col);
      if (price != null) {
        dispatchCellClick(row, col);
      }
    }
  };

  /**
   * Does nothing when no listener is set.
   */
  protected void dispatchCellClick(R row, C column) {
    if (cellClickListener != null) {
      cellClickListener.onCellClick(row, column);
    }
  }
}

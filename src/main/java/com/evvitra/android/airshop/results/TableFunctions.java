package com.evvitra.android.airshop.results;

import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Function;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper functions for price tables.
 */
public class TableFunctions {
  /**
   * Null-tolerant minimum: a null argument counts as absent, so the other one is returned, and
   * null only if both are null. On a tie the first argument wins.
   */
  private static <T extends Comparable<T>> T min(T a, T b) {
    if (a != null) {
      if (b == null) {
        b = a;
      } else {
        final int cmp = a.compareTo(b);
        if (cmp <= 0) {
          b = a;
        }
      }
    }
    return b;
  }

  /**
   * Convert prices in table from total prices for party to prices for a single seat.  Infants in
   * lap do not have their own seat and are not counted.
   */
  public static final <R, C> Table<R, C, SolutionPrice> convertPricesToPerSeat(
      final Passengers passengers, Table<R, C, SolutionPrice> table) {
    // Lap infants take no seat. For example, 4 passengers including 1 lap infant gives 3 seats.
    final long numSeats = passengers.getTotal() - passengers.getInfantsInLap();
    // The result is a view over 'table', so the per-seat price is recomputed on each read and
    // follows later changes to 'table'.
    return Tables.transformValues(table, new Function<SolutionPrice, SolutionPrice>() {
      @Override
      public SolutionPrice apply(SolutionPrice total) {
        SolutionPrice price;
        if (total == null) {
          price = null;
        } else {
          Money price1 = total.getPrice();
          if (price1 != null) {
            // Rounded up so a per-seat price never comes out below an exact share of the total.
            price1 = price1.dividedBy(numSeats).roundedUp();
          }
          // A missing price stays null, but the preferred-cabin flag is still carried over.
          price = new SolutionPrice(price1, total.isPreferredCabin());
        }
        return price;
      }
    });
  }

  /**
   * Remove all rows from 'source' that are not in 'target'.  Works by retaining in the row keys
   * set of 'source' only the row keys of 'target'.
   */
  public static <R, V> void retainRows(Table<R, ?, V> source, Table<R, ?, V> target) {
    // rowKeySet() is a view, so retaining keys here removes whole rows from 'source' itself.
    source.rowKeySet().retainAll(target.rowKeySet());
  }

  /**
   * Clear columns in 'source' that are no longer reflected by 'target'.  Sets every cell of such a
   * column to the given empty value.
   */
  public static <R, V> void clearRemovedColumns(
      ArrayTable<R, Range<Integer>, V> source, Table<R, Integer, V> target, V emptyValue) {
    // Identify column ranges in source that contain no column key of target, and set all cells
    // of those columns to the empty value.
    Set<Range<Integer>> unmatchedRanges = Sets.newHashSet();
    // Integer ranges become finite key sets here. Singleton [5..5] gives {5}, and open (3..5)
    // gives {4}. An empty range matches nothing, so its column is always cleared.
    for (Range<Integer> range : source.columnKeySet()) {
      if (Sets.intersection(ContiguousSet.create(range, DiscreteDomain.integers()),
          target.columnKeySet()).isEmpty()) {
        unmatchedRanges.add(range);
      }
    }
    for (Range<Integer> range : unmatchedRanges) {
      Map<R, V> column = source.column(range);
      // Columns are overwritten with the empty value rather than removed, so every row key of the
      // column is reset.
      for (R rowKey : column.keySet()) {
        column.put(rowKey, emptyValue);
      }
    }
  }

  /**
   * Merge prices from 'source' into 'target'.  The sorted source columns are grouped into at most
   * 'maxColumns' column ranges by repeatedly merging the last two ranges, and each target cell
   * receives the minimum source price of its row across its column range.
   */
  public static void mergeUpdates(Table<Carrier, Integer, SolutionPrice> source,
      Table<Carrier, Range<Integer>, SolutionPrice> target, int maxColumns) {
    ArrayList<Integer> sourceColumns = Lists.newArrayList(source.columnKeySet());
    // The ascending order is what later lets each source column be matched to the next range with
    // a single forward step.
    Collections.sort(sourceColumns);

    // Target column range keys are initially created based on the sorted order of source column
    // keys.  Columns are merged so that the number of column range keys matches the desired total
    // number of columns.
    ArrayList<Range<Integer>> columnRanges = Lists.newArrayList();
    for (int i = 0; i < sourceColumns.size(); i += 1) {
      columnRanges.add(Range.singleton(sourceColumns.get(i)));
    }
    // Only the last two ranges are merged, so the highest column keys collapse together. For
    // example, columns 1..5 with maxColumns 3 become [1], [2] and [3..5]. If maxColumns is 0 with
    // any source column, the second remove fails.
    while (columnRanges.size() > maxColumns) {
      Range<Integer> columnKeyTwo = columnRanges.remove(columnRanges.size() - 1);
      Range<Integer> columnKeyOne = columnRanges.remove(columnRanges.size() - 1);
      Range<Integer> mergedColumnKey = columnKeyOne.span(columnKeyTwo);
      columnRanges.add(mergedColumnKey);
      // Prices already stored in 'target' under the two old keys are carried into the merged key
      // instead of being dropped.
      Map<Range<Integer>, Map<Carrier, SolutionPrice>> targetColumns = target.columnMap();
      Map<Carrier, SolutionPrice> columnOne = targetColumns.remove(columnKeyOne);
      Map<Carrier, SolutionPrice> columnTwo = targetColumns.remove(columnKeyTwo);
      Map<Carrier, SolutionPrice> mergedColumn = mergeMapsKeepingMinumumValues(columnOne, columnTwo);

      // Add the merged values to the column spanning the two old column keys, keeping the
      // minimum price for each row.
      if (mergedColumn != null) {
        for (Map.Entry<Carrier, SolutionPrice> entry : mergedColumn.entrySet()) {
          target.put(entry.getKey(), mergedColumnKey, entry.getValue());
        }
      }
    }

    // Now set prices to columns, taking the minimum source price across each column range.
    Map<Carrier, Map<Integer, SolutionPrice>> sourceRowMap = source.rowMap();
    // A row with any cell has at least one column, so columnRanges is non-empty and the first
    // next() below succeeds.
    for (Map.Entry<Carrier, Map<Integer, SolutionPrice>> rowEntry : sourceRowMap.entrySet()) {
      Map<Integer, SolutionPrice> sourceColumnMap = rowEntry.getValue();

      Iterator<Range<Integer>> itColumnRanges = columnRanges.iterator();
      Range<Integer> current = itColumnRanges.next();

      SolutionPrice lowestForColumnRange = null;
      for (Integer sourceColumnKey : sourceColumns) {
        // Ranges are adjacent spans of the sorted keys, so a key outside 'current' always belongs
        // to the very next range.
        if (!current.contains(sourceColumnKey)) {
          // Commit a new value for column
          if (lowestForColumnRange != null) {
            // This replaces the target cell with the source minimum. Ranges with no source price
            // for this row keep their old target value.
            target.put(rowEntry.getKey(), current, lowestForColumnRange);
            lowestForColumnRange = null;
          }

          // Move to next column
          current = itColumnRanges.next();
        }
        // Collect price, regardless of whether column range is moved forward
        lowestForColumnRange = min(lowestForColumnRange, sourceColumnMap.get(sourceColumnKey));
      }
    
      // Commit a value for last column
      if (lowestForColumnRange != null) {
        target.put(rowEntry.getKey(), current, lowestForColumnRange);
      }
    }
  }

  /** Take the lowest value for each key from two maps, either of which may be null. */
  private static Map<Carrier, SolutionPrice> mergeMapsKeepingMinumumValues(
      Map<Carrier, SolutionPrice> a, Map<Carrier, SolutionPrice> b) {
    // Both null gives null, and one null gives the other map itself, not a copy.
    if (a == null && b == null) {
      b = null;
    } else if (a != null) {
      if (b == null) {
        b = a;
      } else {
        Map<Carrier, SolutionPrice> merged = Maps.newHashMap();
        // The key union keeps carriers present in only one map, because min() ignores the missing
        // side.
        for (Carrier key : Sets.union(a.keySet(), b.keySet())) {
          merged.put(key, min(a.get(key), b.get(key)));
        }
        b = merged;
      }
    }
    return b;
  }
}

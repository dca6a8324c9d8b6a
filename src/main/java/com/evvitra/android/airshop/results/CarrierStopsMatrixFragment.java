/*
 * Shows a grid with carriers as rows and stop-count ranges as columns, filled first from schedule
 * counts and then overwritten with per-seat lowest fares. Three Otto subscribers store the search,
 * the schedule result and the fare result, and each calls updateDisplay. That method renders the
 * schedule phase once both search and schedule are present, then the fare phase once a fare result
 * is also present. Both phases re-key code-indexed tables to Carrier objects and fold integer stop
 * counts into Range columns through TableFunctions.mergeUpdates, and the fare phase merges into
 * the carrierStopsTable that the schedule phase filled. Tapping a cell posts a carrier and/or
 * stop-count filter.
 */
package com.evvitra.android.airshop.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import java.util.Map;
import java.util.Set;

/** Carrier / Stops matrix fragment for the results page. */
public class CarrierStopsMatrixFragment extends BaseFragment {

  private static final String TAG = Logging.createTag("CarrierStopsMatrixFragment");
  private static final boolean DEBUG = false;

  private static final int MAX_COLUMNS = 3;
  private static final Integer ZERO = 0;
  /**
   * Turns a schedule solution count into a cell value: a positive count such as 4 gives a
   * SolutionPrice with no money and the true flag, while 0 or a negative count gives null, which
   * transformToCarrierRowKeys leaves as an empty cell.
   */
  private static Function<Integer, SolutionPrice> solutionCountToPricePlaceholder =
      new Function<Integer, SolutionPrice>() {
        @Override
        public SolutionPrice apply(Integer input) {
          if (ZERO.compareTo(input) < 0) {
            return new SolutionPrice(null, true);
          }
          else {
            return null;
          }
        }
      };

  private SolutionPriceMatrixView<Carrier, Range<Integer>> matrix;
  private SearchTypes.ScheduleSearch scheduleSearch;
  private SearchTypes.ScheduleResult scheduleResult;
  private SearchTypes.LowestFareResult lowestFareResult;
  private AirlineIconCache airlineIconCache;

  /**
   * Starts empty so the fare phase has a table to merge into even when the schedule result had no
   * solutions; computeFinalFareSearchResult then changes it in place, so afterwards it holds the
   * merged, row-trimmed data.
   */
  private Table<Carrier, Range<Integer>, SolutionPrice> carrierStopsTable =
      HashBasedTable.create();

  /**
   * Each phase runs at most once; nothing in this class clears these flags.
   */
  boolean processedScheduleResult;
  boolean processedLowestFareResult;

  @Inject
  public void setAirlineIconCache(AirlineIconCache airlineIconCache) {
    this.airlineIconCache = airlineIconCache;
  }

  /**
   * Keeps the input's shape but looks up the row keys in carriers; forMap throws
   * IllegalArgumentException for a carrier code missing from the map, and ArrayTable keeps every
   * original Integer column even where all of its values are null.
   */
  private Table<Carrier, Integer, SolutionPrice> transformToCarrierRowKeys(
      Table<String, Integer, SolutionPrice> carrierStopsTable, Map<String, Carrier> carriers) {
    Set<Carrier> rowKeys = Sets.newHashSet(Iterables.transform(carrierStopsTable.rowKeySet(),
        Functions.forMap(carriers)));
    Table<Carrier, Integer, SolutionPrice> scheduleResultsCarriers =
        ArrayTable.create(rowKeys, carrierStopsTable.columnKeySet());

    for (Map.Entry<String, Map<Integer, SolutionPrice>> row
        : carrierStopsTable.rowMap().entrySet()) {
      for (Map.Entry<Integer, SolutionPrice> column : row.getValue().entrySet()) {
        SolutionPrice value = column.getValue();
        // Skipping nulls leaves those cells at ArrayTable's default null, so a zero schedule count
        // ends up as an empty cell.
        if (value != null) {
          scheduleResultsCarriers.put(carriers.get(row.getKey()), column.getKey(), value);
        }
      }
    }
    return scheduleResultsCarriers;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    matrix = new SolutionPriceMatrixView<>(getActivity());

    // No row header adapter is set yet; the carrier one is installed by setScheduleResult and
    // setFareSearchResult. NULL_AS_BLANK serves the schedule phase and is replaced by
    // NULL_AS_EMPTY in the fare phase.
    matrix.setColumnHeaderAdapter(new MatrixCellViewAdapters.MaxStopsColumnHeaders(getActivity()));
    matrix.setCellAdapter(new MatrixCellViewAdapters.PriceCells(
        getActivity(), MatrixCellViewAdapters.PriceCells.NullHandling.NULL_AS_BLANK));
    matrix.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));

    // Attached up front because this listener, unlike the ones in the other matrices, does not
    // depend on a Result.
    matrix.setOnCellClickListener(cellClickListener);
    return matrix;
  }

  @Subscribe
  public void onScheduleSearch(SearchTypes.ScheduleSearch scheduleSearch) {
    this.scheduleSearch = scheduleSearch;
    updateDisplay();
  }

  @Subscribe
  public void onScheduleResult(SearchTypes.ScheduleResult scheduleResult) {
    this.scheduleResult = scheduleResult;
    updateDisplay();
  }

  @Subscribe
  public void onLowestFareResult(SearchTypes.LowestFareResult lowestFareResult) {
    this.lowestFareResult = lowestFareResult;
    updateDisplay();
  }

  private void updateDisplay() {
    // Both the search and the schedule result are needed before anything renders; a fare result
    // that comes earlier is kept and applied in the same call that renders the schedule.
    if (scheduleSearch == null || scheduleResult == null) {
      return;
    }

    // Update the matrix when we've gotten the schedule response
    if (!processedScheduleResult) {
      Result result = scheduleResult.getResult();
      // With no schedule solutions carrierStopsTable stays empty, but the phase is still marked
      // done.
      if (result.getNumSolutions() > 0) {
        setScheduleResult(result.getCarrierStopsSchedMatrix(), result.getCarriers());
      }
      processedScheduleResult = true;
    }

    // Override with the lowest fares when the search comes back
    if (lowestFareResult != null && !processedLowestFareResult) {
      Result result = lowestFareResult.getResult();
      if (result.getNumSolutions() > 0) {
        Passengers passengers = scheduleSearch.getParameters().getPassengers();

        // The converted table and the same passengers go to setFareSearchResult, so the cells and
        // the minimum use one seat count.
        Table<String, Integer, SolutionPrice> carrierStopsMatrix = TableFunctions
            .convertPricesToPerSeat(passengers, result.getCarrierStopsMatrix());

        setFareSearchResult(carrierStopsMatrix, result, passengers);
      }
      processedLowestFareResult = true;
    }
  }

  void setScheduleResult(Table<String, Integer, Integer> carrierStopsSchedMatrix,
      Map<String, Carrier> carriers) {
    matrix.setRowHeaderAdapter(
        new MatrixCellViewAdapters.CarrierRowHeaders(getActivity(), airlineIconCache));
    carrierStopsTable = computeSchedSearchResult(carrierStopsSchedMatrix, carriers);

    matrix.setPrices(carrierStopsTable, Ordering.<Carrier>natural(),
        new StopCountRangeComparator());
  }

  void setFareSearchResult(Table<String, Integer, SolutionPrice> carrierStopsMatrix,
      Result result, Passengers passengers) {

    Money minPrice = result.getResultSummary().getMinPrice();
    // For example, a 900 minimum for 3 seats gives 300 per seat.
    Money pricePerSeat = minPrice.dividedBy(passengers.getNumSeats()).roundedUp();

    matrix.setCellAdapter(new MatrixCellViewAdapters.PriceCells(
        getActivity(), MatrixCellViewAdapters.PriceCells.NullHandling.NULL_AS_EMPTY,
        pricePerSeat));

    matrix.setRowHeaderAdapter(
        new MatrixCellViewAdapters.CarrierRowHeaders(getActivity(), airlineIconCache));

    Table<Carrier, Range<Integer>, SolutionPrice> finalResult =
        computeFinalFareSearchResult(carrierStopsTable, carrierStopsMatrix, result.getCarriers());
    // Rows now follow a MinRowValueComparator over the final table instead of the carrier natural
    // order used in the schedule phase.
    matrix.setPrices(finalResult, new MinRowValueComparator<>(finalResult),
        new StopCountRangeComparator());
  }

  @VisibleForTesting
  Table<Carrier, Range<Integer>, SolutionPrice> computeSchedSearchResult(
      Table<String, Integer, Integer> carrierStopsSchedMatrix, Map<String, Carrier> carriers) {
    // transformValues returns a lazy view, so the placeholder function runs as cells are read
    // during the re-keying.
    Table<String, Integer, SolutionPrice> scheduleResults =
        Tables.transformValues(carrierStopsSchedMatrix, solutionCountToPricePlaceholder);

    Table<Carrier, Integer, SolutionPrice> scheduleResultsCarriers =
        transformToCarrierRowKeys(scheduleResults, carriers);
    Table<Carrier, Range<Integer>, SolutionPrice> computedRangedTable =
        HashBasedTable.create();
    // Writes the Integer stop columns of the carrier table into the empty computedRangedTable as
    // Range columns.
    TableFunctions.mergeUpdates(
        scheduleResultsCarriers,
        computedRangedTable,
        MAX_COLUMNS);
    return computedRangedTable;
  }

  @VisibleForTesting
  Table<Carrier, Range<Integer>, SolutionPrice> computeFinalFareSearchResult(
      Table<Carrier, Range<Integer>, SolutionPrice> computedRangedTable,
      Table<String, Integer, SolutionPrice> carrierStopsMatrix,
      Map<String, Carrier> carriers) {
    Table<Carrier, Integer, SolutionPrice> carrierStopsMatrixCarrier =
        transformToCarrierRowKeys(carrierStopsMatrix, carriers);
    // merge in the fare search results on top of the schedule results
    TableFunctions.mergeUpdates(carrierStopsMatrixCarrier,
        computedRangedTable, MAX_COLUMNS);

    // reduce the rows to the set in the fare search
    TableFunctions.retainRows(computedRangedTable, carrierStopsMatrixCarrier);
    // Copied into an ArrayTable with the same row and column keys, so the column clearing below
    // works on the copy rather than on the passed-in table.
    ArrayTable<Carrier, Range<Integer>, SolutionPrice> finalResult =
        ArrayTable.create(computedRangedTable);
    TableFunctions.clearRemovedColumns(finalResult, carrierStopsMatrixCarrier, null);
    return finalResult;
  }

  private SolutionPriceMatrixView.OnCellClickListener<Carrier, Range<Integer>> cellClickListener =
      new SolutionPriceMatrixView.OnCellClickListener<Carrier, Range<Integer>>() {
    @Override
    public void onCellClick(Carrier row, Range<Integer> column) {
      SolutionFilters.SolutionFilter filter = null;
      // Either key may be null; the filter then covers only the carrier or only the stop range,
      // and when both are present they are joined with SolutionFilters.and.
      if (row != null) {
        filter = new SolutionFilters.SingleCarrierFilter(row);
      }
      if (column != null) {
        filter = SolutionFilters.and(filter, new SolutionFilters.StopCountFilter(column));
      }
      postOnUiThread(filter);
    }
  };

  @Override
  public void onStart() {
    super.onStart();
    // Reports a screen view named "Carrier Matrix" each time the fragment starts.
    tracker.sendView("Carrier Matrix");
  }
}

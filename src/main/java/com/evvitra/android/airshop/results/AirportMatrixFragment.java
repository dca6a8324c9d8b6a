/*
 * Shows a grid of per-seat lowest fares with origin airports as rows and destination airports as
 * columns. It is built once, from the first fare result that arrives after the search parameters.
 * Otto delivers the search and the fare result to two subscriber methods, and each stores its
 * event in a field and calls updateDisplay. updateDisplay waits until both fields are set, re-keys
 * the result's code-keyed table to Airport objects, converts it with the search's passengers and
 * hands it to the matrix view. Tapping a cell posts an origin and/or destination filter for that
 * result.
 */
package com.evvitra.android.airshop.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.android.apps.onthefly.boombox.data.Airport;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Functions;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import java.util.Map;
import java.util.Set;

/** Airport matrix fragment for the results page. */
public class AirportMatrixFragment extends BaseFragment {

  private static final String TAG = Logging.createTag("AirportMatrixFragment");
  private static final boolean DEBUG = false;

  private SolutionPriceMatrixView<Airport, Airport> matrix;
  private SearchTypes.ScheduleSearch scheduleSearch;
  private SearchTypes.LowestFareResult lowestFareResult;
  /**
   * Set at the end of the first updateDisplay run that gets past the guard, even when the result
   * had no solutions, so any later fare result is ignored.
   */
  private boolean processedLowestFareResult;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The initial cell adapter has no per-seat minimum; updateDisplay swaps in one that has it
    // once a fare result arrives.
    matrix = new SolutionPriceMatrixView<>(getActivity());

    matrix.setRowHeaderAdapter(new MatrixCellViewAdapters.AirportRowHeaders(getActivity()));
    matrix.setColumnHeaderAdapter(new MatrixCellViewAdapters.AirportColumnHeaders(getActivity()));
    matrix.setCellAdapter(new MatrixCellViewAdapters.PriceCells(
        getActivity(), MatrixCellViewAdapters.PriceCells.NullHandling.NULL_AS_EMPTY));

    matrix.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));

    return matrix;
  }

  /**
   * Re-keys a table indexed by airport code to one indexed by Airport by looking each code up in
   * airports; for example a cell at ("SFO", "JFK") is copied to the Airport objects stored under
   * those two codes.
   */
  private Table<Airport, Airport, SolutionPrice> transformToAirportKeys(
      Table<String, String, SolutionPrice> originDestination, Map<String, Airport> airports) {

    // Functions.forMap throws IllegalArgumentException for a code missing from airports, so every
    // row and column code must be in the map.
    Set<Airport> rowKeys = Sets.newHashSet(Iterables.transform(originDestination.rowKeySet(),
        Functions.forMap(airports)));
    Set<Airport> columnKeys = Sets.newHashSet(Iterables.transform(originDestination.columnKeySet(),
        Functions.forMap(airports)));
    // ArrayTable fixes its keys at creation, so both key sets must be complete before the copy
    // loop; positions with no source cell stay null.
    Table<Airport, Airport, SolutionPrice> originDestinationAirports =
        ArrayTable.create(rowKeys, columnKeys);

    for (Table.Cell<String, String, SolutionPrice> cell : originDestination.cellSet()) {
      originDestinationAirports.put(airports.get(cell.getRowKey()),
          airports.get(cell.getColumnKey()),
          cell.getValue());
    }
    return originDestinationAirports;
  }

  @Subscribe
  public void onLowestFareResult(SearchTypes.ScheduleSearch scheduleSearch) {
    // Stored for its passengers, which updateDisplay needs for the per-seat conversion and the
    // per-seat minimum.
    this.scheduleSearch = scheduleSearch;
    updateDisplay();
  }

  @Subscribe
  public void onLowestFareResult(SearchTypes.LowestFareResult lowestFareResult) {
    this.lowestFareResult = lowestFareResult;
    updateDisplay();
  }

  private void updateDisplay() {
    // The two events may arrive in either order; whichever comes second triggers the single
    // render.
    if (scheduleSearch == null || lowestFareResult == null || processedLowestFareResult) {
      return;
    }

    final Result result = lowestFareResult.getResult();
    if (result.getNumSolutions() > 0) {
      Table<String, String, SolutionPrice> originsDestinationsMatrix = result
          .getOriginsDestinationsMatrix();

      if (originsDestinationsMatrix != null) {
        // Change all keys of the matrix to Airports by looking them up
        // in the Result.Airports map (which holds all airports
        // with a reference by their code).
        Table<Airport, Airport, SolutionPrice> originDestinationAirports =
            transformToAirportKeys(originsDestinationsMatrix, result.getAirports());

        matrix.setRowHeaderAdapter(new MatrixCellViewAdapters.AirportRowHeaders(getActivity()));
        matrix.setColumnHeaderAdapter(new MatrixCellViewAdapters.AirportColumnHeaders(
            getActivity()));

        Passengers passengers = scheduleSearch.getParameters().getPassengers();
        originDestinationAirports = TableFunctions.convertPricesToPerSeat(passengers,
            originDestinationAirports);

        Money minPrice = result.getResultSummary().getMinPrice();
        // Computed with the same seat count as the table conversion above, e.g. a 600 minimum for
        // 3 seats gives 200.
        Money pricePerSeat = minPrice.dividedBy(passengers.getNumSeats()).roundedUp();

        matrix.setCellAdapter(new MatrixCellViewAdapters.PriceCells(
            getActivity(), MatrixCellViewAdapters.PriceCells.NullHandling.NULL_AS_EMPTY,
            pricePerSeat));

        // Rows are ordered by a MinRowValueComparator built over this same table, and columns by
        // Airport's natural order.
        matrix.setPrices(originDestinationAirports,
            new MinRowValueComparator<>(originDestinationAirports),
            Ordering.<Airport>natural());
      }

      // The listener is attached whenever there are solutions, even when the origin/destination
      // table was null and nothing was rendered.
      matrix.setOnCellClickListener(
          new SolutionPriceMatrixView.OnCellClickListener<Airport, Airport>() {
        @Override
        public void onCellClick(Airport row, Airport column) {
          SolutionFilters.SolutionFilter filter = null;
          // Either key may be null, so the filter may be origin-only, destination-only, or both
          // joined with SolutionFilters.and.
          if (row != null) {
            filter = new SolutionFilters.OriginAirportFilter(result, row);
          }
          if (column != null) {
            filter = SolutionFilters.and(filter,
                new SolutionFilters.DestinationAirportFilter(result, column));
          }
          postOnUiThread(filter);
        }
      });
    }
    processedLowestFareResult = true;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reports a screen view named "Airport Matrix" each time the fragment starts.
    tracker.sendView("Airport Matrix");
  }
}

/*
 * Shows a grid of per-seat lowest fares with departure dates as rows and return dates as columns,
 * rendered once from the first fare result after the search parameters arrive. Two Otto
 * subscribers store the search and the fare result and call updateDisplay. updateDisplay waits for
 * both, converts the result's outbound/return table with the search's passengers and hands it to
 * the matrix view. Tapping a cell posts a departure and/or return date filter.
 */
package com.evvitra.android.airshop.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Ordering;
import com.google.common.collect.Table;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import org.joda.time.LocalDate;

/** Date/Date matrix fragment for the results page. */
public class DatesMatrixFragment extends BaseFragment {

  private static final String TAG = Logging.createTag("DatesMatrixFragment");
  private static final boolean DEBUG = false;

  private SolutionPriceMatrixView<LocalDate, LocalDate> matrix;
  private SearchTypes.ScheduleSearch scheduleSearch;
  private SearchTypes.LowestFareResult lowestFareResult;
  /**
   * Set once updateDisplay has handled a fare result, even one with no solutions, after which
   * further fare results are ignored.
   */
  private boolean processedLowestFareResult;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    matrix = new SolutionPriceMatrixView<>(getActivity());

    matrix.setRowHeaderAdapter(new MatrixCellViewAdapters.DepartDateRowHeaders(getActivity()));
    matrix.setColumnHeaderAdapter(new MatrixCellViewAdapters.ReturnDateColumnHeaders(getActivity()));
    // Replaced in updateDisplay by an adapter that also carries the per-seat minimum.
    matrix.setCellAdapter(new MatrixCellViewAdapters.PriceCells(
        getActivity(), MatrixCellViewAdapters.PriceCells.NullHandling.NULL_AS_EMPTY));

    matrix.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));

    return matrix;
  }

  @Subscribe
  public void onScheduleSearch(SearchTypes.ScheduleSearch scheduleSearch) {
    this.scheduleSearch = scheduleSearch;
    updateDisplay();
  }

  @Subscribe
  public void onLowestFareResult(SearchTypes.LowestFareResult lowestFareResult) {
    this.lowestFareResult = lowestFareResult;
    updateDisplay();
  }

  private void updateDisplay() {
    // Whichever of the two events arrives second triggers the render.
    if (lowestFareResult == null || scheduleSearch == null || processedLowestFareResult) {
      return;
    }

    final Result result = lowestFareResult.getResult();
    if (result.getNumSolutions() > 0) {
      Table<LocalDate, LocalDate, SolutionPrice> outboundReturnMatrix =
          result.getOutboundReturnMatrix();

      // A null table skips the render but still attaches the click listener and marks the result
      // processed.
      if (outboundReturnMatrix != null) {
        Passengers passengers = scheduleSearch.getParameters().getPassengers();
        outboundReturnMatrix = TableFunctions.convertPricesToPerSeat(passengers,
            outboundReturnMatrix);

        Money minPrice = result.getResultSummary().getMinPrice();
        // Computed with the same seat count as the table conversion above, e.g. a 500 minimum for
        // 2 seats gives 250.
        Money pricePerSeat = minPrice.dividedBy(passengers.getNumSeats()).roundedUp();

        matrix.setCellAdapter(new MatrixCellViewAdapters.PriceCells(
            getActivity(), MatrixCellViewAdapters.PriceCells.NullHandling.NULL_AS_EMPTY,
            pricePerSeat));

        // Rows follow a MinRowValueComparator over this table, and return-date columns follow
        // LocalDate's natural, chronological order.
        matrix.setPrices(outboundReturnMatrix,
            new MinRowValueComparator<>(outboundReturnMatrix),
            Ordering.<LocalDate>natural());
      }

      matrix.setOnCellClickListener(
          new SolutionPriceMatrixView.OnCellClickListener<LocalDate, LocalDate>() {
        @Override
        public void onCellClick(LocalDate row, LocalDate column) {
          SolutionFilters.SolutionFilter filter = null;
          // A null row or column narrows the filter to one date; when both are present,
          // SolutionFilters.and joins them.
          if (row != null) {
            filter = new SolutionFilters.DepartureDateFilter(result, row);
          }
          if (column != null) {
            filter = SolutionFilters.and(filter, new SolutionFilters.ReturnDateFilter(result,
                column));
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
    // Reports a screen view named "Dates Matrix" each time the fragment starts.
    tracker.sendView("Dates Matrix");
  }
}

/*
 * Feeds an expandable list with one group per flight solution and exactly one child per group.
 * setItems stores the Result, the slice number and the solutions, finds the highest total and the
 * highest total per distance, and sorts the list in place by the current ordering. Each group row
 * shows that solution's slice with its price paired against the matching maximum, plus carrier
 * logos and expand and checked state. The child row is rebuilt on each call from the
 * SliceDetailsAdapter, which setMetadata configures with carriers, aircraft and cabin.
 */
package com.evvitra.android.airshop.slice;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SliceInfo;
import com.google.android.apps.onthefly.boombox.data.Aircraft;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.CrossFadeOnLoad;
import com.evvitra.android.airshop.slice.order.SolutionPriceOrder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Manages a list of itineraries.  Each <code>Slice</code> is represented by a
 * digest of the slice listing, with icons for amenities and warnings.  Each
 * digest can be expanded to show details of the selected <code>Slice</code>.
 */
public class SliceListAdapter extends BaseExpandableListAdapter {
  /**
   * Used for per-seat prices, which are rounded up to whole units before formatting.
   */
  private static final CurrencyFormat CURRENCY_NO_DECIMALS = CurrencyFormat.newBuilder()
      .noDecimals().build();
  /**
   * Used for price per distance, where values are usually small fractions, so three decimals are
   * forced.
   */
  private static final CurrencyFormat CURRENCY_DECIMALS = CurrencyFormat.newBuilder()
      .forcedDecimals(3).build();

  private final SliceDetailsAdapter detailsAdapter;
  private final AirlineIconCache iconCache;

  /**
   * Index passed to Solution.getSliceIndex to pick which slice of each solution's itinerary this
   * list shows.
   */
  private int sliceNumber;
  /**
   * Starts empty so getGroupCount returns 0 before setItems is called.
   */
  private List<ResultPb.Solution> solutions = Collections.emptyList();
  private GroupExpander groupExpander;
  private Result result;
  private int numSeats;
  private boolean showPricePerMile;
  /**
   * Kept across setItems calls; it is only created as a SolutionPriceOrder when none has been set
   * yet.
   */
  private Ordering<ResultPb.Solution> ordering;
  /**
   * Reference values for the price bars: the solution with the largest display total and the one
   * with the largest total per distance.
   */
  private ResultPb.Solution mostExpensive;
  private ResultPb.Solution highestPerMile;
  private Cabin preferredCabin;
  private boolean showDepartureDate;
  private boolean showEndpointAirports;

  @Inject
  public SliceListAdapter(AirlineIconCache iconCache, SliceDetailsAdapter detailsAdapter) {
    this.iconCache = iconCache;
    this.detailsAdapter = detailsAdapter;
  }

  public void setGroupExpander(GroupExpander groupExpander) {
    this.groupExpander = groupExpander;
  }

  public void setMetadata(Map<String, Carrier> carriers,
      Map<String, Aircraft> aircrafts, Cabin preferredCabin) {
    this.preferredCabin = preferredCabin;
    // The details adapter gets the same cabin so group and child rows describe the slice in the
    // same cabin.
    detailsAdapter.setData(aircrafts, carriers, preferredCabin);
  }

  /**
   * The given list is sorted in place, so the caller's list order changes too. It must be
   * non-empty, since Collections.max throws NoSuchElementException on an empty collection.
   */
  public void setItems(Parameters parameters, Result result, int sliceNumber,
      List<ResultPb.Solution> solutions) {
    this.result = result;
    this.sliceNumber = sliceNumber;
    this.solutions = solutions;
    // A flag turns on if any requested slice allows flexible days or more than one origin or
    // destination airport, so rows can tell apart otherwise similar slices.
    for (SliceSpec slice : parameters.getSlices()) {
      if (slice.getDaysAfter() > 0 || slice.getDaysBefore() > 0) {
        showDepartureDate = true;
      }
      if (slice.getOrigins().size() > 1 || slice.getDestinations().size() > 1) {
        showEndpointAirports = true;
      }
    }
    mostExpensive = Collections.max(solutions, new Comparator<ResultPb.Solution>() {
      @Override public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        return Longs.compare(solutionA.getDisplayTotal().getValueMicros(),
            solutionB.getDisplayTotal().getValueMicros());
      }
    });
    // Compares total micros divided by distance, so a 500,000,000-micro fare over 1000 beats a
    // 600,000,000-micro fare over 2000.
    highestPerMile = Collections.max(solutions, new Comparator<ResultPb.Solution>() {
      @Override public int compare(ResultPb.Solution solutionA, ResultPb.Solution solutionB) {
        return Longs.compare(solutionA.getDisplayTotal().getValueMicros() / solutionA.getDistance(),
            solutionB.getDisplayTotal().getValueMicros() / solutionB.getDistance());
      }
    });
    this.numSeats = parameters.getPassengers().getNumSeats();
    if (ordering == null) {
      ordering = new SolutionPriceOrder(preferredCabin);
    }
    // Sorting happens after both maxima are found; the maxima do not depend on order.
    Collections.sort(solutions, ordering);
    notifyDataSetChanged();
  }

  public void setOrdering(Ordering<ResultPb.Solution> ordering) {
    this.ordering = ordering;
    // Re-sorts the current items at once so a new ordering shows without reloading data.
    if (solutions != null) {
      Collections.sort(solutions, ordering);
      notifyDataSetChanged();
    }
  }

  public void setShowPricePerMile(boolean showPricePerMile) {
    // Notifies only on a real change, avoiding a needless rebuild of every row.
    if (this.showPricePerMile != showPricePerMile) {
      this.showPricePerMile = showPricePerMile;
      notifyDataSetChanged();
    }
  }

  /**
   * Implemented by the owner of the list to react to expand-button taps and to report which groups
   * are checked.
   */
  public interface GroupExpander {
    void onExpandAction(int groupPosition);
    boolean isGroupChecked(int groupPosition);
  }

  @Override public int getGroupCount() {
    return solutions.size();
  }

  @Override public long getGroupId(int groupPosition) {
    // Derived from the solution id rather than the position, so ids follow solutions through
    // re-sorting, matching hasStableIds.
    return getGroup(groupPosition).getId().hashCode();
  }

  @Override public ResultPb.Solution getGroup(int groupPosition) {
    return solutions.get(groupPosition);
  }

  private View.OnClickListener expandOnClickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      // The group position is read from the tag that getGroupView sets on the button, so a
      // recycled button always reports its current row.
      int groupPosition = (Integer) view.getTag(R.id.tag_group_position);
      if (groupExpander != null) {
        groupExpander.onExpandAction(groupPosition);
      }
    }
  };

  @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    Resources res = parent.getResources();
    // Reuses the recycled row when given; every field below is reset so no state from a previous
    // solution leaks through.
    View sliceListItemView = convertView == null
        ? ViewGroup.inflate(parent.getContext(), R.layout.slice_list_item, null)
        : convertView;

    // Add the details to the list item
    SliceView sliceView = (SliceView) sliceListItemView.findViewById(R.id.slice_details);

    ResultPb.Solution solution = getGroup(groupPosition);
    ResultPb.Slice slice = result.getSlice(solution.getSliceIndex(sliceNumber));
    SliceInfo sliceInfo = new SliceInfo(result, preferredCabin, slice);

    Money cheapestPer;
    Money mostExpensivePer;
    CurrencyFormat currencyFormat;
    sliceInfo.setDepartureDateVisible(showDepartureDate);
    sliceInfo.setShowEndpointAirports(showEndpointAirports);
    // Per distance: a total of 500.000 over a distance of 1000 gives 0.5, shown as 0.500 against
    // the highest per-distance value.
    if (showPricePerMile) {
      cheapestPer = ResultProtoUtils.protoToMoney(solution.getDisplayTotal()).dividedBy(
          solution.getDistance());
      mostExpensivePer = ResultProtoUtils.protoToMoney(highestPerMile.getDisplayTotal()).dividedBy(
          highestPerMile.getDistance());
      currencyFormat = CURRENCY_DECIMALS;
    } else {
      // Per-seat price, rounded up. It is paired with the per-seat price of the most expensive
      // solution.
      cheapestPer = ResultProtoUtils.protoToMoney(solution.getDisplayTotal())
          .dividedBy(numSeats).roundedUp();
      // Per seat: with 2 seats, a total of 1001 gives 500.5, shown as 501.
      mostExpensivePer = ResultProtoUtils.protoToMoney(mostExpensive.getDisplayTotal())
          .dividedBy(numSeats).roundedUp();
      currencyFormat = CURRENCY_NO_DECIMALS;
    }
    sliceView.setValue(sliceInfo, cheapestPer, mostExpensivePer, currencyFormat);

    // Add the airline icon
    ImageView imageView = (ImageView) sliceListItemView.findViewById(R.id.carrier_logo);
    // A carrier code of "*" marks a slice flown by several airlines; its placeholder is the
    // multi-carrier logo and icons for all of its airline codes are requested.
    if (slice.getCarrierCode().equals("*")) {
      // multi-carrier solutions should use the multi-carrier logo
      imageView.setImageResource(R.drawable.multi_medium);
      iconCache.loadIcons(AirlineIconCache.Size.MEDIUM, sliceInfo.getAirlineCodes(),
          CrossFadeOnLoad.into(imageView));
    } else {
      // Single carrier: shows the unknown-airline placeholder until the cache delivers the icon
      // into the view.
      imageView.setImageDrawable(res.getDrawable(R.drawable.unknown_medium));
      iconCache.loadIcon(AirlineIconCache.Size.MEDIUM, slice.getCarrierCode(),
          CrossFadeOnLoad.into(imageView));
    }

    // Show expansion status on the expand button.
    Button expandButton = (Button) sliceListItemView.findViewById(R.id.expand_details);
    expandButton.setOnClickListener(expandOnClickListener);

    // groupExpander is used here without a null check, so setGroupExpander must be called before
    // rows are drawn.
    if (groupExpander.isGroupChecked(groupPosition)) {
      // Highlight this slice view if selected.
      sliceListItemView.setBackgroundResource(R.drawable.selected_slice_normal);
    } else {
      // Resource 0 clears the background, removing a highlight left on a recycled row.
      sliceListItemView.setBackgroundResource(0);
    }

    if (isExpanded) {
      expandButton.setBackgroundResource(R.drawable.list_expander_maximized);
    } else {
      expandButton.setBackgroundResource(R.drawable.list_expander_minimized);
    }
    // Set on every bind so the shared click listener sees this row's position.
    expandButton.setTag(R.id.tag_group_position, groupPosition);

    return sliceListItemView;
  }

  // We return the <code>Solution</code> representing the group, not the
  // <code>View</code> we create.
  @Override public Object getChild(int groupPosition, int childPosition) {
    return getGroup(groupPosition);
  }

  // Because we return the <code>Solution</code> object, we don't need real
  // child IDs.  Just pretend.
  @Override public long getChildId(int groupPosition, int childPosition) {
    // Any constant works because each group has exactly one child.
    return 1;
  }

  // Reuses the child container, replacing its contents with the details and legend.
  @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    ViewGroup childViewGroup = (ViewGroup) convertView;
    if (childViewGroup == null) {
      childViewGroup = (ViewGroup) ViewGroup.inflate(parent.getContext(),
          R.layout.slice_list_details, null);
    } else {
      // The container gets two views added on every call, so a recycled one must be emptied first
      // or its children would pile up.
      childViewGroup.removeAllViews();
    }

    ResultPb.Solution solution = getGroup(groupPosition);
    ResultPb.Slice slice = result.getSlice(solution.getSliceIndex(sliceNumber));
    SliceInfo sliceInfo = new SliceInfo(result, preferredCabin, slice);
    // Details and legend are built for the same slice that the group row shows.
    childViewGroup.addView(detailsAdapter.getView(parent.getContext(), sliceInfo,
        R.layout.slice_list_details));
    childViewGroup.addView(detailsAdapter.createLegendTable(parent.getContext(),
        sliceInfo.getAllAmenities(), sliceInfo.getAllWarnings()));
    return childViewGroup;
  }

  @Override public int getChildrenCount(int groupPosition) {
    // One child per group: the details panel for that solution.
    return 1;
  }

  @Override public boolean hasStableIds() {
    return true;
  }

  // No, you cannot select our children
  @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
    return false;
  }
}

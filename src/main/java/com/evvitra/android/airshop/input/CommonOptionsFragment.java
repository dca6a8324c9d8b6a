/*
 * Edits the cabin class and passenger counts in the host activity's search parameters,
 * invalidating previous results before each change. The host must implement SearchContext, because
 * onAttach casts it. Cabin segment positions 0, 1 and 2 map to COACH, BUSINESS and FIRST, and
 * onResume maps the stored cabin and passengers back onto the controls. Tapping passengers starts
 * PassengerSelection for a result, passing the current counts under "passengerCount", and
 * onActivityResult reads the chosen counts back under the same key.
 */
package com.evvitra.android.airshop.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.common.Cabin;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.activity.BaseFragment;

import javax.inject.Inject;

public class CommonOptionsFragment extends BaseFragment {

  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("CommonOptionsFragment");

  /**
   * Segment positions in the cabin control; choiceChanged and onResume both depend on this order.
   */
  private static final int CABIN_ECONOMY = 0;
  private static final int CABIN_BUSINESS = 1;
  private static final int CABIN_FIRST = 2;

  private static final int REQUEST_SELECT_PASSENGERS = 1;

  private SearchContext searchContext;

  private SegmentControl cabinButtons;
  private View passengers;
  private TextView passengersText;

  private PassengerTypes passengerTypes;

  @Inject
  public void setPassengerTypes(PassengerTypes passengerTypes) {
    this.passengerTypes = passengerTypes;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than cancel, RESULT_OK included, clears results and is applied; data is
    // expected to carry the passengerCount extra.
    if (resultCode != Activity.RESULT_CANCELED) {
      searchContext.invalidateResults();
      Parameters params = searchContext.getParameters();
      switch (requestCode) {
        case REQUEST_SELECT_PASSENGERS:
          PassengersParcel parameters = (PassengersParcel) data.getParcelableExtra("passengerCount");
          params.setPassengers(parameters.getPassengers());
          // The label is updated at once, using the same formatting as onResume.
          passengersText.setText(passengerTypes.toMultilineString(parameters.getPassengers()));
          break;

        default:
          break;
      }
    }
  }

  private final SegmentControl.SelectionChangeListener cabinChangeListener = new SegmentControl.SelectionChangeListener() {
    @Override
    public void choiceChanged(View v, int pos, boolean selected) {
      // Only selection events act. A position outside 0 to 2 still clears results but leaves the
      // cabin unchanged.
      if (selected) {
        searchContext.invalidateResults();
        Parameters parameters = searchContext.getParameters();
        switch (pos) {
          case CABIN_ECONOMY: {
            parameters.setCabin(Cabin.COACH);
          }
          break;

          case CABIN_BUSINESS: {
            parameters.setCabin(Cabin.BUSINESS);
          }
          break;

          case CABIN_FIRST: {
            parameters.setCabin(Cabin.FIRST);
          }
          break;
        }
      }
    }
  };

  private final View.OnClickListener passengersClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(getActivity(), PassengerSelection.class);
      Parameters params = searchContext.getParameters();
      // The current counts are passed so the picker opens with them.
      PassengersParcel count = new PassengersParcel(params.getPassengers());
      intent.putExtra("passengerCount", count);
      startActivityForResult(intent, REQUEST_SELECT_PASSENGERS);
    }
  };

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Kept for the listeners and lifecycle methods; a host that does not implement SearchContext
    // fails here with ClassCastException.
    searchContext = ((SearchContext) activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search_common_options, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    cabinButtons = (SegmentControl) view.findViewById(R.id.cabin_buttons);
    cabinButtons.setSelectionChangeListener(cabinChangeListener);
    passengers = view.findViewById(R.id.passengers);
    passengers.setOnClickListener(passengersClickListener);
    passengersText = (TextView) view.findViewById(R.id.passengers_text);
  }

  @Override
  public void onResume() {
    super.onResume();

    Parameters parameters = searchContext.getParameters();
    passengersText.setText(passengerTypes.toMultilineString(parameters.getPassengers()));
    // A cabin with no case here leaves the control's selection as it was.
    switch (parameters.getCabin()) {
      case COACH:
        cabinButtons.setSelection(CABIN_ECONOMY);
        break;
      case BUSINESS:
        cabinButtons.setSelection(CABIN_BUSINESS);
        break;
      case FIRST:
        cabinButtons.setSelection(CABIN_FIRST);
        break;
    }

  }
}

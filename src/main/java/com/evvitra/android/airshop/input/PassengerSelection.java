/*
 * An activity that lets the user choose how many passengers of each type will travel and hands the
 * choice back to its caller. onCreate loads counts from saved state, then from the starting intent
 * extra, else starts at one adult, and builds one stepper row per passenger type into the
 * container. Each stepper change goes through onChange, which blocks a step up at nine passengers
 * or a step down at one, and keeps lap infants no more than adults plus seniors, showing an alert
 * when it refuses. Reset, done and onSaveInstanceState all read or rewrite the shared passengers
 * object, which is returned wrapped in a PassengersParcel.
 */
package com.evvitra.android.airshop.input;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.PassengerType;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.common.collect.Maps;
import com.evvitra.android.airshop.PassengerLabel;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.view.Stepper;

import java.util.Map;

import javax.inject.Inject;

/**
 * Allows user to specify number of passengers to travel.
 */
public class PassengerSelection extends BaseActivity {
  /**
   * One key serves three uses: the incoming intent extra, the outgoing result extra and the
   * saved-state entry. Each holds a PassengersParcel.
   */
  public static final String EXTRA_PASSENGER_COUNT = "passengerCount";

  /**
   * This caps the total across all types. onChange refuses any increase once the total equals it,
   * which matches the "Up to nine" dialog text.
   */
  private final int MAX_PASSENGERS = 9;

  private PassengerTypes passengerTypes;

  private ViewGroup container;
  private Passengers passengers;

  /**
   * Each stepper is keyed by its type so that reset and the lap-infant rule can set one row's
   * value directly. createPassengerControl fills this map.
   */
  private Map<PassengerType, Stepper> inputs;

  private Button done;
  private Button reset;

  /**
   * onCreate reads passengerTypes when it builds the rows, so this must be injected before then.
   */
  @Inject public void setPassengerTypes(PassengerTypes passengerTypes) {
    this.passengerTypes = passengerTypes;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.passenger_picker);

    Intent intent = getIntent();
    // Counts come from saved state, else the caller's extra. Without one, the picker starts at
    // one adult.
    if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PASSENGER_COUNT)) {
      PassengersParcel passengersParcel = savedInstanceState.getParcelable(EXTRA_PASSENGER_COUNT);
      passengers = passengersParcel.getPassengers();
    } else if (intent.hasExtra(EXTRA_PASSENGER_COUNT)) {
      PassengersParcel passengersParcel = intent.getParcelableExtra(EXTRA_PASSENGER_COUNT);
      passengers = passengersParcel.getPassengers();
    } else {
        passengers = new Passengers();
        passengers.setCount(PassengerType.ADULT,1);
    }

    container = (ViewGroup) findViewById(R.id.ptcs);

    inputs = Maps.newEnumMap(PassengerType.class);

    Map<PassengerType, PassengerLabel> types = passengerTypes.getPassengerTypes();
    for (Map.Entry<PassengerType, PassengerLabel> entry : types.entrySet()) {
      View ptc = createPassengerControl(entry);
      container.addView(ptc);
      ptc.setBackgroundResource(R.drawable.list_middle);
    }

    // Every row first gets the middle background, and then the first and last rows are restyled as
    // the list's top and bottom. With a single row, the bottom style wins.
    int bottom = container.getChildCount() - 1;
    container.getChildAt(0).setBackgroundResource(R.drawable.list_top);
    container.getChildAt(bottom).setBackgroundResource(R.drawable.list_bottom);

    reset = (Button) findViewById(R.id.reset_passengers);
    reset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reset zeroes every stepper and then restores one adult, the same default onCreate uses,
        // so the total is never left at zero. This relies on an ADULT row being present in inputs.
        passengers.clear();
        for(Stepper s : inputs.values()) {
          s.setValue(0);
        }
        passengers.setCount(PassengerType.ADULT,1);
        inputs.get(PassengerType.ADULT).setValue(1);
      }
    });

    done = (Button) findViewById(R.id.done);
    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent data = new Intent();
        // The result wraps the same passengers object that the steppers have been editing.
        data.putExtra(EXTRA_PASSENGER_COUNT, new PassengersParcel(passengers));
        setResult(RESULT_OK, data);
        finish();
      }
    });
  }

  // Enforces the maximum and minimum passenger counts, and limits infants on lap
  // to laps available according to adult and senior count.
  private boolean onChange(PassengerType type, int value) {
    // A step counts as an increase only when the new value exceeds the stored count; otherwise it
    // is treated as a decrease.
    final boolean increase = value > passengers.getCount(type);
    if (increase && passengers.getTotal() == MAX_PASSENGERS) {
      showPaxLimitDialog();
    }
    else if(!increase && passengers.getTotal()==1){
    	showMinPassengersDialog();
    }
    else {

      // Each adult or senior supplies one lap.
      int laps = passengers.getCount(PassengerType.ADULT) + passengers.getCount(PassengerType.SENIOR);

      int infantsInLaps = passengers.getCount(PassengerType.INFANT_IN_LAP);

        // The lap rules apply only when every lap is taken. Example: with 2 adults and 2 lap
        // infants (total 4), lowering adults to 1 first drops one lap infant, leaving 1 adult and
        // 1 infant.
        if (infantsInLaps == laps) {
            if (increase && type == PassengerType.INFANT_IN_LAP) {
                showLapLimitDialog();
                return false;
            } else if (!increase && (type == PassengerType.ADULT || type == PassengerType.SENIOR)) {
                // A total of 2 here means one adult or senior with one lap infant. Removing that
                // adult would also take the infant and leave nobody, so the step is refused.
                if (passengers.getTotal() == 2) {
                    showMinPassengersDialog();
                    return false;
                }
                // If we were to remove an adult when laps is equal
                // this means we'll have too many infants on laps
                inputs.get(PassengerType.INFANT_IN_LAP).decrementValue();
                passengers.remove(PassengerType.INFANT_IN_LAP);
            }
        }

        // The returned flag tells the stepper's listener whether the change was accepted.
        passengers.setCount(type, value);
        return true;
    }
    return false;
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Counts are saved under the key onCreate checks first, so edits survive recreation of the
    // activity instead of reverting to the caller's extra.
    outState.putParcelable(EXTRA_PASSENGER_COUNT, new PassengersParcel(passengers));
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }

  @Override public void onResume() {
    super.onResume();
  }

  private View createPassengerControl(final Map.Entry<PassengerType, PassengerLabel> entry) {
    View control = LayoutInflater.from(this).inflate(R.layout.ptc, container, false);

    TextView name = (TextView) control.findViewById(R.id.ptc_plural_name);
    TextView description = (TextView) control.findViewById(R.id.ptc_description);

    name.setText(entry.getValue().getPluralName());
    description.setText(entry.getValue().getDescription());

    Stepper stepper = (Stepper) control.findViewById(R.id.stepper);
    // The row starts at the count already loaded into passengers.
    stepper.setValue(passengers.getCount(entry.getKey()));
    stepper.setOnChangeListener(new Stepper.OnValueChangeListener() {
      @Override public boolean onValueChange(int value) {
        // Every step on this row goes through onChange, and its result is passed back to the
        // stepper.
        return onChange(entry.getKey(), value);
      }
    });
    inputs.put(entry.getKey(), stepper);

    return control;
  }

  public void showLapLimitDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Not enough laps").setMessage("Number of infants in lap cannot exceed number of adults and seniors.")
        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
          }
        });
    AlertDialog alert = builder.create();

    alert.show();
  }

  public void showMinPassengersDialog() {
    
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Too few passengers").setMessage("At least one passenger must be selected.")
          .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
            }
          });
      AlertDialog alert = builder.create();
      
      alert.show();

  }

  public void showPaxLimitDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Too many passengers").setMessage("Up to nine passengers may be selected.")
        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
          }
        });
    AlertDialog alert = builder.create();

    alert.show();
  }

}

package com.evvitra.android.airshop.input;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.onthefly.boombox.input.PassengerType;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.common.collect.Multiset;

public class PassengersParcel implements Parcelable {

  public static Parcelable.Creator<PassengersParcel> CREATOR = new Parcelable.Creator<PassengersParcel>() {
    @Override public PassengersParcel createFromParcel(Parcel source) {

      Passengers p = new Passengers();
      // This reads name and count pairs until fewer than two bytes remain. The entries must
      // therefore be the last data in the parcel, in the order writeToParcel uses.
      while (source.dataAvail() >= 2) {
        // valueOf throws IllegalArgumentException for a name with no matching PassengerType.
        p.setCount(PassengerType.valueOf(source.readString()), source.readInt());
      }
      return new PassengersParcel(p);
    }

    @Override public PassengersParcel[] newArray(int size) {
      return new PassengersParcel[size];
    }
  };

  Passengers passengers;

  public Passengers getPassengers() {
    return passengers;
  }

  public PassengersParcel(Passengers p) {
    passengers = p;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // No entry count is written. The reader relies on the remaining data instead.
    for (Multiset.Entry<PassengerType> e : this.passengers.getEntries()) {
      dest.writeString(e.getElement().name());
      dest.writeInt(e.getCount());
    }
  }

}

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
      // This reads the entry count, then that many name and count pairs, in the order
      // writeToParcel uses.
      int n = source.readInt();
      for (int i = 0; i < n; i++) {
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
    // The entry count is written first so the reader knows where the entries end.
    dest.writeInt(this.passengers.getEntries().size());
    for (Multiset.Entry<PassengerType> e : this.passengers.getEntries()) {
      dest.writeString(e.getElement().name());
      dest.writeInt(e.getCount());
    }
  }

}

package com.evvitra.android.airshop;

import com.google.android.apps.onthefly.boombox.input.PassengerType;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Map;

/**
 * Models support for human-readable reports of passenger mixes
 */
public abstract class PassengerTypes {

  /**
   * Must hold a label for every passenger type that format can meet, or apply throws a
   * NullPointerException.
   */
  public abstract Map<PassengerType, PassengerLabel> getPassengerTypes();
  
  /** 
   * Formats each class of passenger as their own string. 
   */
  public Collection<String> format(Passengers passengers) {
    final Map<PassengerType, PassengerLabel> types = getPassengerTypes();
    // Collections2.transform returns a lazy view, so labels are looked up again each time the
    // result is iterated.
    return Collections2.transform(passengers.getEntries(),
        new Function<Multiset.Entry<PassengerType>, String>(){
        @Override public String apply(Multiset.Entry<PassengerType> input) {
          return types.get(input.getElement()).getLabel(input.getCount());
        }
    });
  }
  
  /** 
   * Formats the given Passengers as a human string. 
   */
  public String toString(Passengers passengers) {
    return Joiner.on(", ").join(format(passengers));
  }

  /** 
   * Formats the given Passengers as a human string, separated with newlines. 
   */
  public String toMultilineString(Passengers passengers) {
    return Joiner.on('\n').join(format(passengers));
  }
}

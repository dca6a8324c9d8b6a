/*
 * Maps amenity texts and single-letter meal codes onto a fixed set of amenity constants. parse
 * looks up one text exactly, and fromValues collects the amenities for many texts, dropping the
 * ones it does not match. fromMealCodes turns meal codes into FreeMeal, PurchaseMeal and Drink,
 * which the text table never yields.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

/**
 * Aggregate amenities on a journey.
 */
public enum Amenity {
  FreeMeal,
  PurchaseMeal,
  Drink,
  LieFlatSeat,
  Movie,
  Music,
  Phone,
  Video,
  WiFi,
  Power;

  /**
   * Several texts map to one constant; for example, both "Wi-Fi" and "Internet access" give WiFi.
   * Lookup is exact and case-sensitive.
   */
  private static final ImmutableMap<String, Amenity> MAP =
      ImmutableMap.<String, Amenity>builder()
        .put("Audio programming", Music)
        .put("In-seat Power Source", Power)
        .put("In-seat Video Player/Library", Video)
        .put("Internet access", WiFi)
        .put("Lie-flat Seat", LieFlatSeat)
        .put("Movie", Movie)
        .put("Power", Power)
        .put("Short Feature Video", Video)
        .put("Short Video", Video)
        .put("Telephone", Phone)
        .put("Television", Video)
        .put("Video", Video)
        .put("Wi-Fi", WiFi)
        .build();

  private static final Set<String> freeMealCodes
      = ImmutableSet.of("B", "D", "H", "K", "L", "M", "O", "S");
  private static final Set<String> payMealCodes = ImmutableSet.of("F", "G", "V");
  private static final Set<String> drinkMealCodes = ImmutableSet.of("C", "P", "R");

  /**
   * Returns null for any text that is absent from MAP.
   */
  public static Amenity parse(String amenityText) {
    return MAP.get(amenityText);
  }

  public static Set<Amenity> fromValues(Iterable<String> values) {
    Set<Amenity> result = Sets.newHashSet();

    for (String value : values) {
      try {
        Amenity amenity = MAP.get(value);
        if (amenity != null) {
          result.add(amenity);
        }
      } catch (IllegalArgumentException e) {
        // Unknown amenity.
      }
    }
    return result;
  }

  /**
   * Each code is checked against all three sets independently, so codes ["B", "F", "Z"] give
   * {FreeMeal, PurchaseMeal} and "Z" adds nothing. Empty input gives an empty set.
   */
  public static Set<Amenity> fromMealCodes(Iterable<String> mealCodes) {
    EnumSet<Amenity> amentities = EnumSet.noneOf(Amenity.class);
    for (String mealCode : mealCodes) {
      if (freeMealCodes.contains(mealCode)) {
        amentities.add(FreeMeal);
      }
      if (payMealCodes.contains(mealCode)) {
        amentities.add(PurchaseMeal);
      }
      if (drinkMealCodes.contains(mealCode)) {
        amentities.add(Drink);
      }
    }
    return amentities;
  }
}

/*
 * Lists in-flight services, each pairing a drawable with a display label that toString returns.
 * Values from the boombox Amenity type, or strings parsed by it, are turned into these constants
 * through one fixed map.
 */
package com.evvitra.android.airshop;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.common.collect.ImmutableMap;

public enum Amenity {
  FreeMeal(R.drawable.service_meal, "Meal"),
  PurchaseMeal(R.drawable.service_mealpay, "Meal for purchase"),
  Drink(R.drawable.service_drink, "Beverages"),
  Movie(R.drawable.service_movie, "Movie"),
  Phone(R.drawable.service_phone, "Phone"),
  Video(R.drawable.service_video, "Video"),
  WiFi(R.drawable.service_net, "Internet"),
  Power(R.drawable.service_power, "Power");

  private final int drawableResource;

  private final String description;

  /**
   * Any key absent from MAP gives null; each listed boombox constant maps to the constant of the
   * same name here.
   */
  public static Amenity fromBoombox(com.google.android.apps.onthefly.boombox.Amenity oldAmenity) {
    return MAP.get(oldAmenity);
  }

  public static Amenity parse(String amenityStr) {
    return fromBoombox(com.google.android.apps.onthefly.boombox.Amenity.parse(amenityStr));
  }

  /**
   * Enum constants are built before other static fields, so the constants this map refers to
   * already exist when it is filled.
   */
  private static ImmutableMap<com.google.android.apps.onthefly.boombox.Amenity, Amenity> MAP =
    ImmutableMap.<com.google.android.apps.onthefly.boombox.Amenity, Amenity>builder()
      .put(com.google.android.apps.onthefly.boombox.Amenity.Drink, Amenity.Drink)
      .put(com.google.android.apps.onthefly.boombox.Amenity.FreeMeal, Amenity.FreeMeal)
      .put(com.google.android.apps.onthefly.boombox.Amenity.Power, Amenity.Power)
      .put(com.google.android.apps.onthefly.boombox.Amenity.Movie, Amenity.Movie)
      .put(com.google.android.apps.onthefly.boombox.Amenity.Phone, Amenity.Phone)
      .put(com.google.android.apps.onthefly.boombox.Amenity.PurchaseMeal, Amenity.PurchaseMeal)
      .put(com.google.android.apps.onthefly.boombox.Amenity.Video, Amenity.Video)
      .put(com.google.android.apps.onthefly.boombox.Amenity.WiFi, Amenity.WiFi)
      .build();

  Amenity(int drawableResource, String description) {
    this.drawableResource = drawableResource;
    this.description = description;
  }

  @Override
  public String toString() {
    return description;
  }

  /**
   * Resolves the drawable through the given context's resources on every call; nothing is cached.
   */
  public Drawable getImage(Context ctx) {
    return ctx.getResources().getDrawable(drawableResource);
  }
}

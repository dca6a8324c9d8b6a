/*
 * Holds three string resource ids for one passenger type and resolves each against the given
 * Resources every time it is asked.
 */
package com.evvitra.android.airshop;

import android.content.res.Resources;

/**
 * The singular and plural forms of a passenger type. 
 */
public class PassengerLabel {
  private final Resources resources;
  private final int nameResource, pluralNameResource, descResource;
  
  public PassengerLabel(Resources resources,
      int nameResource, int pluralNameResource, int descResource) {
    this.resources = resources;
    this.nameResource = nameResource;
    this.pluralNameResource = pluralNameResource;
    this.descResource = descResource;
  }
  
  public String getLabel(int count) {
    // The count both selects the quantity form of the plural resource and is passed as its format
    // argument, so a count of 2 can appear in the text.
    return resources.getQuantityString(nameResource, count, count);
  }
  
  public String getPluralName() {
    return resources.getString(pluralNameResource);
  }
  
  public String getDescription() {
    return resources.getString(descResource);
  }
}

/*
 * Holds the API-level custom dimension slot, index 1, the same value as
 * AnalyticsConstants.Dimensions.API_LEVEL.
 */
package com.evvitra.android.airshop.activity;

public class CustomDimension {

    public static final int API_LEVEL = 1;

}

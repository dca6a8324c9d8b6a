/*
 * Writes a boolean to a Parcel as a one-element boolean array and reads it back the same way.
 */
package com.evvitra.android.airshop;

import android.os.Parcel;

public class ParcelUtils {
	
	public static boolean readBoolean(Parcel in) {
		boolean[] valueAsArray = new boolean[1];
		in.readBooleanArray(valueAsArray);
		return valueAsArray[0];		
	}
	
	public static void writeBoolean(Parcel dest, boolean value) {
		dest.writeBooleanArray(new boolean[] {value});
	}


}

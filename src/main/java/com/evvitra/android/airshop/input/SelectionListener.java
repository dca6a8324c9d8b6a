/*
 * Callback receiving a selected view together with an activatee view.
 */
package com.evvitra.android.airshop.input;

import android.view.View;

public interface SelectionListener {
	public void onSelection(View view, View activatee);
}

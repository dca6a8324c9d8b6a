/*
 * Form validation helpers. check runs a predicate on a view and, on failure, shows the message as
 * the view's error and appends it to a caller-owned list, so several checks can collect every
 * message in one pass.
 */
package com.evvitra.android.airshop.util;

import android.content.res.Resources;
import android.widget.TextView;

import com.google.common.base.Predicate;

import java.util.List;

import javax.annotation.Nullable;

public class TextViews {
	public static final Predicate<TextView> NOT_EMPTY = new Predicate<TextView>() {
		@Override
		public boolean apply(@Nullable TextView textView) {
			CharSequence text = textView.getText();
			return text != null && text.length() > 0;
		}
	};

	private TextViews() {
		// No instantiation.
	}

	/**
	 * Resolves the message from the view's own resources before delegating.
	 */
	public static void check(TextView textView, Predicate<TextView> predicate, int textResId, List<String> errorMessages) {
		Resources resources = textView.getContext().getResources();
		check(textView, predicate, resources.getString(textResId), errorMessages);
	}

	public static void check(TextView textView, Predicate<TextView> predicate, String text, List<String> errorMessages) {
		if (!predicate.apply(textView)) {
			textView.setError(text);
			errorMessages.add(text);
		}
	}
}

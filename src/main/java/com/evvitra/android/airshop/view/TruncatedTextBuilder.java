package com.evvitra.android.airshop.view;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Builder that sets truncation options on {@link android.text.SpannableStringBuilder}.
 * Truncation in Android is achieved by using a {@link android.text.TextUtils.TruncateAt} as span of a string.
 *
 * Use it like so:
 * <pre>
 * {@code
 *  Spanned truncatedText =  new TruncatedTextBuilder()
 *      .appendTruncateAtEnd("This text gets truncated at the end.")
 *      .appendTruncateAtStart("This text gets truncated at the start.")
 *      .build();
 *      textView.setText(truncatedText);
 * }
 * </pre>
 *
 */
public class TruncatedTextBuilder {
    private SpannableStringBuilder builder = new SpannableStringBuilder();

    public TruncatedTextBuilder() {
        builder = new SpannableStringBuilder();
    }

    /**
     * Appends a text fragment without a truncation span.
     * @param text text fragment
     * @return this
     */
    public TruncatedTextBuilder append(CharSequence text) {
        builder.append(text);
        return this;
    }

    /**
     * Appends text fragment that truncates at the start.
     * @param text text fragment
     * @return this
     */
    public TruncatedTextBuilder appendTruncateAtStart(CharSequence text) {
        return append(text, TextUtils.TruncateAt.START);
    }

    /**
     * Appends text fragment that truncates at the end.
     * @param text text fragment
     * @return this
     */
    public TruncatedTextBuilder appendTruncateAtEnd(CharSequence text) {
        return append(text, TextUtils.TruncateAt.END);
    }

    /**
     * Appends text fragment that truncates in the middle.
     * @param text text fragment
     * @return this
     */
    public TruncatedTextBuilder appendTruncateInMiddle(CharSequence text) {
        return append(text, TextUtils.TruncateAt.MIDDLE);
    }

    /**
     * Builds the text with its truncation spans.
     * @return the built text
     */
    public Spanned build() {
        // Copies the text and spans, so later appends to this builder do not change text already
        // built.
        return new SpannableString(builder);
    }

    /**
     * The span covers exactly the fragment just appended. With 5 chars already present, appending
     * "abc" spans [5, 8).
     */
    private TruncatedTextBuilder append(CharSequence text, TextUtils.TruncateAt where) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended next to it later.
        builder.setSpan(where, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}

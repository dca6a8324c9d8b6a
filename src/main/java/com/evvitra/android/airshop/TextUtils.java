package com.evvitra.android.airshop;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.ResultSummary;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.common.CurrencyCode;
import com.google.android.apps.onthefly.common.CurrencyData;

public class TextUtils 
{
	private static Paint textWidthPaint = new Paint();

    public static void updatePriceLegendText(Parameters searchParams, TextView textField, ResultSummary results) 
    {
        // Round trip means exactly two slices, where the first slice's origins include every
        // destination of the second.
        boolean isRoundtrip = (searchParams.getSlices().size() == 2 && searchParams.getSlices().get(0).getOrigins().containsAll(searchParams.getSlices().get(1).getDestinations()));
        boolean isMultiPax = (searchParams.getPassengers().getTotal() > 1);
        CurrencyCode currencyCode = results != null && results.getMinPrice() != null ? results.getMinPrice().getCurrencyCode() : null;

        // When only the currency is known, just the currency line is shown. With no currency the
        // field is left as it was, not hidden.
        if ((!(isRoundtrip || isMultiPax) || currencyCode == null))
        {
            if (currencyCode != null)
            {
                String legendText = "All prices in " + CurrencyData.getInstance(currencyCode).getName();
                textField.setVisibility(View.VISIBLE);
                textField.setText(legendText);
            }
        }
        else
        {
            // Example: a round trip for two passengers in a known currency yields "All prices are
            // round trip, per seat, in " plus the currency name.
            String legendText = "All prices are";
            if (isRoundtrip)
            {
                legendText += " round trip";
            }
            if (isMultiPax)
            {
                if (isRoundtrip)
                {
                    legendText += ",";
                }
                legendText += " per seat";
            }
            if (currencyCode != null)
            {
                if (isRoundtrip || isMultiPax)
                {
                    legendText += ",";
                }
                legendText += " in " + CurrencyData.getInstance(currencyCode).getName();
            }
            textField.setVisibility(View.VISIBLE);
            textField.setText(legendText);
        }
    }

    public static int getListBackground(AdapterView<?> av, int position, boolean unpadded)
    {
        return getListBackground(av, position, unpadded, false);
    }
    
    public static int getListBackground(AdapterView<?> av, int position, boolean unpadded, boolean hasFooter)
    {
        // A footer row is not counted. Four rows with a footer give itemCount 3, so position 2
        // gets the bottom background.
        int itemCount = av.getCount() - (hasFooter ? 1 : 0);
        int backgroundId = 0;     
        if (itemCount == 1)
        {
            backgroundId = R.drawable.list_single;
        }
        else if (position == 0)
        {
            backgroundId = R.drawable.list_top;
        }
        else if (position == itemCount - 1)
        {
            // unpadded changes only the bottom and middle backgrounds.
            backgroundId = unpadded ? R.drawable.unpadded_list_bottom : R.drawable.list_bottom;
        }
        else
        {
            backgroundId = unpadded ? R.drawable.unpadded_list_middle : R.drawable.list_middle;
        }
        return backgroundId;
    }

	/**
	 * Returns the width of the given string in pixels as a function of the
	 * given scale factor and the given {@link Typeface}.
	 */
	public static float textWidth(String str, float scale, Typeface typeface) {
	   // One static Paint is reused, and each call resets its typeface and size before measuring.
	   textWidthPaint.setTypeface(typeface);
	   textWidthPaint.setTextSize(AirShopApplication.scale * scale);
	   return textWidthPaint.measureText(str);
	}

	/**
	 * Returns the given string, possibly with an ellipses ('...') appended in
	 * order to clip to the given width in pixels. The font size and typeface
	 * to use for the measurement are specified in the usual way.
	 */
	public static String clip(String str, int width, float scale,
			Typeface typeface) {
	   if (textWidth(str, scale, typeface) <= width)
	      return str;
	
	   String s = new String(str);
	   final String ellipses = (char)0x2026 + ""; // chr(0x2026) == '...'
	   // Removes one character per pass until the text plus the ellipsis fits.
	   while (textWidth(s + ellipses, scale, typeface) > width)
	      s = s.substring(0, s.length() - 1);
	
	   // Trailing whitespace is trimmed so the ellipsis sits directly after the text.
	   return s.trim() + ellipses;
	}

	/**
	 * Returns a font size, between maxTextSize and minTextSize, that is as
	 * wide as possible without ellipsizing given width, Equivalent to
	 * <tt>maxTextSize</tt> if given text is shorter than width.
	 */
	public static int sizeToFit(String str, int width, int maxTextSize,
			int minTextSize, Typeface typeface) {
	   float textWidth = textWidth(str, maxTextSize, typeface);
	   if (textWidth < width) return  maxTextSize;
	   // Scales in proportion to width. Width 200, max 20 and a measured 250 give 16, raised to
	   // minTextSize if smaller.
	   int textSize = (int)(width * maxTextSize / textWidth);
	   return textSize > minTextSize ? textSize : minTextSize;
	}
	
	/**
     * Helper function to handle count plurals in AirShop
     * @param cnt count to be used
     * @param singular text to use if count == 1
     * @param plural text to use in all other cases
     * @return text to use
     */

    public static String countText(int cnt, String singular, String plural)
    {
        return (cnt == 1 ? singular : plural);
    }
}

/*
 * Builds Android views that break a flight solution's price down by passenger group, fare, booking
 * code and tax, reading everything from result protos. createPricingDetailsView is the full path:
 * an optional cross-group summary, then for each Pricing the fare views, the taxes no fare already
 * listed, a footer with the group subtotal, notes and the first fare calc line.
 * createSimplifiedFareBreakdown is a second, shorter path that emits one view per fare and booking
 * code pair. Both paths group booking infos by fareHashCode and look segments up through
 * mapSegments. Instance methods share the passenger-type formatter and currency formatter set up
 * in the constructor.
 */
package com.evvitra.android.airshop.review;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.PassengerType;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.BookingInfo;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Fare;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.FareTax;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Leg;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Note;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Pricing;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Segment;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Slice;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Solution;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.SolutionDetails;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.StandardPassengerTypes;
import com.evvitra.android.airshop.TextUtils;
import com.evvitra.android.airshop.view.TruncatedTextBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;

public class FareDetailsPresenter {
	private static final String TAG=
		Logging.createTag("FareDetailsPresenter");

	/**
	 * Travel-direction values compared against Fare.getTravelDirection() to choose the arrow in
	 * getFareMarketText; any other value gets a plain dash.
	 */
	public static final String FROM_1_TO_2="FROM-1-TO-2";
	public static final String FROM_2_TO_1="FROM-2-TO-1";

	/**
	 * Carrier code that formatCarrierAndCode shows as "Any Carrier (YY)" without looking it up in
	 * the carrier map.
	 */
	private static final String CARRIER_CODE_ANY="YY";
	private static final boolean DEBUG=false;

	private final PassengerTypes ptcs;
  private final CurrencyFormat currencyFormat;

	/**
	 * Builds the passenger-type formatter from the context's resources, so labels such as "for
	 * ..." follow the app's resources; the currency formatter is the library default.
	 */
	@Inject
	public FareDetailsPresenter(Context context) {
		this.ptcs=new StandardPassengerTypes(context.getResources());
    currencyFormat = CurrencyFormat.defaultInstance();
	}

	/**
	 * Returns "ShortName (CODE)" for a code found in carriers, and the bare code after logging a
	 * warning when the code is missing, so an unknown code never fails the screen.
	 */
	public static String formatCarrierAndCode(Map<String,Carrier> carriers,
			String code) {
		String carrier;
		if (code.equals(CARRIER_CODE_ANY)) {
			carrier="Any Carrier ("+CARRIER_CODE_ANY+")";
		} else {
			Carrier carrierObj=carriers.get(code);
			if (carrierObj!=null) {
				carrier=carrierObj.getShortName()+" ("+carrierObj.getCode()+")";
			} else {
				Log.w(TAG, "Got unknown carrier code '"+code+
					"' in fare details response");

				carrier=code;
			}
		}
		return carrier;
	}

	/**
	 * Adds one passenger per entry in the pricing's passenger-type list, so a list with two adult
	 * codes gives two adults and an empty list gives no passengers. Any code outside the six
	 * handled here throws IllegalArgumentException, which propagates out of every view builder
	 * that calls this.
	 */
	public static Passengers getPassengers(Pricing p) {
		Passengers passengers=new Passengers();
		for (String pt : p.getPassengerTypeList()) {
			if (pt.equals("ITAD")) {
				passengers.add(PassengerType.ADULT);
			} else if (pt.equals("ITAS")) {
				passengers.add(PassengerType.SENIOR);
			} else if (pt.equals("ITAY")) {
				passengers.add(PassengerType.YOUTH);
			} else if (pt.equals("ITAC")) {
				passengers.add(PassengerType.CHILD);
			} else if (pt.equals("ITAI")) {
				passengers.add(PassengerType.INFANT_IN_SEAT);
			} else if (pt.equals("ITAB")) {
				passengers.add(PassengerType.INFANT_IN_LAP);
			} else {
				throw new IllegalArgumentException(
					"Unknown passenger type: "+pt);
			}
		}
		return passengers;
	}

	/**
	 * Keys a fare by its hash plus its travel direction, so two fares with the same hash but
	 * opposite directions get different keys and are shown as separate fares.
	 */
	public static final int fareHashCode(Fare fare) {
		return (fare.getHash()+fare.getTravelDirection()).hashCode();
	}

  /**
   * Get city1 and city2 with an indicator of travel direction, for use in
   * fare details.
   */
	public static String getFareMarketText(Fare fare) {
		// Example: city1 "X", city2 "Y" gives "X→Y" for FROM_1_TO_2, "X←Y" for FROM_2_TO_1 and
		// "X-Y" for anything else.
		String city1=fare.getCity1();
		String city2=fare.getCity2();

		if (fare.getTravelDirection().
				equals(FareDetailsPresenter.FROM_1_TO_2)) {

			city1+="\u2192";
			city1+=city2;
		} else if (fare.getTravelDirection().
				equals(FareDetailsPresenter.FROM_2_TO_1)) {

			city1+="\u2190";
			city1+=city2;
		} else {
			city1+="-";
			city1+=city2;
		}
		return city1;
	}

	/**
	 * Expects parent to contain the load-progress view, which is hidden, and the
	 * pricing_details_contents group, which receives every view in the order built here.
	 * fullDetails only controls whether each fare view lists its own taxes.
	 */
	public void createPricingDetailsView(Activity context,
			Result solutionListResult, Solution solution,
			SolutionDetails details, ViewGroup parent,
			boolean fullDetails) {

		LayoutInflater inflater=LayoutInflater.from(context);
		View loadingDetails=parent.findViewById(R.id.details_load_progress);
		loadingDetails.setVisibility(View.GONE);

		ViewGroup vg = (ViewGroup) parent.
			findViewById(R.id.pricing_details_contents);
		// The summary and "Details" header only appear with two or more pricings; with one pricing
		// the footer says "Total" instead of "Subtotal".
		boolean showSummary=details.getPricingCount() > 1;
		if (showSummary) {
			vg.addView(createFareSummary(inflater, details, vg));

			/* create the 'Details' header */
			TextView detailsHeader = new TextView(context);
			detailsHeader.setBackgroundResource(R.color.pricing_header_background);
			detailsHeader.setTextColor(context.getResources().getColor(R.color.white));
			detailsHeader.setTypeface(Typeface.DEFAULT_BOLD);
			detailsHeader.setText("Details");
			detailsHeader.setTextSize(14.5f);

			/*
			 * No right padding: only left, top and bottom padding are set.
			 */
			detailsHeader.setPadding(context.getResources().
					getDimensionPixelSize(R.dimen.pricing_details_padding_left),
					context.getResources().
					getDimensionPixelSize(R.dimen.pricing_details_padding_top),
					0,
					context.getResources().
					getDimensionPixelSize(R.dimen.pricing_details_padding_bottom));
			vg.addView(detailsHeader);
		}

		Map<String,Segment> segments=mapSegments(solutionListResult, solution);

		for (Pricing pi : details.getPricingList()) {
			// BookingInfos by fare (so we can recognize repeats):
			ListMultimap<Integer,BookingInfo> bookingInfosByFare=
				ArrayListMultimap.create();

			// Booking infos whose fares share a key are shown under one fare view; the map keeps
			// the last Fare seen for each key.
			Map<Integer,Fare> fares=Maps.newHashMap();
			if (showSummary) {
				vg.addView(createPassengerGroupHeader(inflater, pi, vg));
			}
			for (BookingInfo bi : pi.getBookingInfoList()) {
				Fare fare=bi.getFare();
				int h=fareHashCode(fare);
				bookingInfosByFare.put(h, bi);
				fares.put(h, fare);
			}

			// Fare numbers start at 1 within each pricing and follow the multimap's key iteration
			// order, which ArrayListMultimap does not tie to the order of the booking infos.
			int fareNumber=1;
			// Collects every tax key carried by this pricing's fares so createTaxSummary leaves
			// those taxes out of the pricing-level list.
			Set<String> fareTaxKeys = Sets.newHashSet();
			for (Integer fareHashCode : bookingInfosByFare.keySet()) {
				Fare fare=fares.get(fareHashCode);
				List<BookingInfo> bookingInfos =
					bookingInfosByFare.get(fareHashCode);
				View fareView=makeFareDetails(inflater, context,
					solutionListResult,
					segments, fare, vg, fareNumber++, bookingInfos, fullDetails);
				vg.addView(fareView);
				for (FareTax fareTax : fare.getFareTaxList()) {
					fareTaxKeys.add(fareTax.getKey());
				}
			}

			// Pricing-level views are added in a fixed order after the fares: taxes, footer, notes
			// when present, then fare calc.
			vg.addView(createTaxSummary(inflater, fareTaxKeys, pi, vg));

			vg.addView(createPricingFooter(inflater,
						context, pi, vg, showSummary));

			if (pi.getNoteCount() > 0) {
				vg.addView(createPricingNotes(inflater, context, pi));
			}

			vg.addView(createeFareCalc(inflater, context, pi, vg));
		}
	}

	/*
	 * Taxes are combined if a passenger type combination shares a common tax.
	 * Combine these, by tax code, name and price.
	 */
	public static ListMultimap<String, FareTax> combineTaxes(List<FareTax> taxes,
			Set<String> taxKeysAlreadyDisplayed) {
		ListMultimap<String, FareTax> taxesByCodeNameAndPrice =
			ArrayListMultimap.create();

		for (FareTax tax : taxes) {
			if (tax.getDisplayPrice().getValueMicros() != 0 && !taxKeysAlreadyDisplayed.contains(
					tax.getKey())) {
				String key = tax.getName() + tax.getCode() + tax.getDisplayPrice().getValueMicros();
				taxesByCodeNameAndPrice.put(key, tax);
			}
		}

		return taxesByCodeNameAndPrice;
	}

	/**
	 * Stacks one inflated pricing_note row per note in a vertical LinearLayout; the caller only
	 * adds it when the pricing has notes.
	 */
	private View createPricingNotes(LayoutInflater inflater, Context context, Pricing pi) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		for (Note note : pi.getNoteList()) {
			ViewGroup vg =
				(ViewGroup)inflater.inflate(R.layout.pricing_note, ll, false);

			TextView text=(TextView)vg.findViewById(
					R.id.note_text);
			text.setTextColor(context.getResources().getColor(R.color.list_view_label));
			text.setText(note.getText());
			ll.addView(vg);
		}
		return ll;
	}

	/**
	 * Shows only the first fare calc entry of the pricing.
	 */
	private View createeFareCalc(LayoutInflater inflater, Context context, Pricing pi,
			ViewGroup parent) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fare_calc, parent, false);
		TextView text = (TextView) vg.findViewById(R.id.fare_calc_text);
		text.setTextColor(context.getResources().getColor(R.color.list_view_label));
		text.setText(pi.getFareCalc(0));
		return vg;
	}

	/**
	 * Adds one fee row per combined group, sorted by its string key, so rows order by name, then
	 * code, then price digits. The row's amount is the group sum. Example: two taxes of 5.00 under
	 * one key show as 10.00.
	 */
	private View createTaxSummary(LayoutInflater inflater, Set<String> fareTaxKeys,
			Pricing pi, ViewGroup parent) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.tax_summary, parent, false);

		ListMultimap<String, FareTax> combinedTaxes = combineTaxes(pi.getFareTaxList(), fareTaxKeys);
		List<String> keys = Lists.newArrayList(combinedTaxes.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			List<FareTax> taxList = combinedTaxes.get(key);
			Money addedMoney = Money.ZERO;
			for (FareTax tax : taxList) {
				addedMoney = addedMoney.plus(ResultProtoUtils.protoToMoney(tax.getDisplayPrice()));
			}

			FareTax first = taxList.get(0);
			// A tax without a name is labelled "Tax or Surcharge".
			String s = first.hasName() ? first.getName() : "Tax or Surcharge";

			Money price = ResultProtoUtils.protoToMoney(taxList.get(0).getDisplayPrice());

			vg.addView(createFee(inflater, s, first.getCode(), price, addedMoney, vg));
		}

		for (FareTax tax : pi.getFareTaxList()) {
			if (!fareTaxKeys.contains(tax.getKey())) {
			}
		}

		return vg;
	}

	/**
	 * Sums each pricing's per-passenger display price times its passenger-type count. Example:
	 * 100.00 for two passengers plus 50.00 for one gives 250.00.
	 */
	private Money priceTotal(SolutionDetails details) {
		Money total=Money.ZERO;
		for (Pricing p : details.getPricingList()) {
			total=total.plus(
				ResultProtoUtils.protoToMoney(p.getDisplayPrice()).
					times(p.getPassengerTypeCount())
				);
		}
		return total;
	}

	/**
	 * Adds one passenger-group row per pricing to the summary's pricings container, then writes
	 * the grand total from priceTotal.
	 */
	private View createFareSummary(LayoutInflater inflater,
			SolutionDetails details, ViewGroup parent) {

		List<Pricing> pricings=details.getPricingList();
		ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.pricing_summary,
			parent, false);
		ViewGroup pricingsView=(ViewGroup)vg.findViewById(
			R.id.pricings);
		for (Pricing p : pricings) {
			View pax=createPassengerGroupSummary(inflater, p, pricingsView);
			pricingsView.addView(pax);
		}

		TextView total=(TextView)vg.findViewById(R.id.summary_total_amount);
		total.setText(currencyFormat.format(priceTotal(details)));

		return vg;
	}

	/**
	 * Header placed above each pricing's fares when the summary is shown, naming the passengers
	 * the pricing covers.
	 */
	private View createPassengerGroupHeader(LayoutInflater inflater,
			Pricing pi, ViewGroup parent) {

		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.cost_per_passenger,
				parent, false);
		TextView forPTCs = (TextView) vg.findViewById(R.id.for_n_ptcs);
		forPTCs.setText("for "+ptcs.toString(getPassengers(pi)));
		return vg;
  }

	private View createPassengerGroupSummary(LayoutInflater inflater,
			Pricing pi,
			ViewGroup parent) {

		ViewGroup pax= (ViewGroup) inflater.inflate(
			R.layout.passenger_group_pricing, parent, false);

		Passengers passengers=getPassengers(pi);
		// The multiplier uses Passengers.getTotal(), while priceTotal and the footer use
		// getPassengerTypeCount().
		int n=passengers.getTotal();

		TextView perPax=(TextView)pax.findViewById(R.id.price_per_pax);
		perPax.setText(currencyFormat.format(ResultProtoUtils.protoToMoney(pi.getDisplayPrice())));
		TextView mul=(TextView)pax.findViewById(R.id.multiplier);
		mul.setText("x "+n);
		TextView total=(TextView)pax.findViewById(R.id.pax_group_total);

		Money m = ResultProtoUtils.protoToMoney(pi.getDisplayPrice()).times(n);

		float textSize = 16.0f; // We look at writing out the total at 16dp font
		Typeface tf = Typeface.DEFAULT;
		// The total is measured at the same 16 size with the default typeface so the addition line
		// can be sized to the formatted total.
		int totalWidth = (int) TextUtils.textWidth(currencyFormat.format(m),
				textSize, tf);

		TextView forPTCs=(TextView)pax.findViewById(R.id.for_n_ptcs);
		String forPTCsText = "for "+ptcs.toString(passengers);
		forPTCs.setText(forPTCsText);

		View line = (View) pax.findViewById(R.id.horizontal_line_for_addition);
		// Sets the line to the measured text width and 1 pixel high, aligned to the parent's right
		// edge so it sits over the right-aligned total.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(totalWidth, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		line.setLayoutParams(params);

		total.setText(currencyFormat.format(m));

		return pax;
	}

	/**
	 * Example: one type "P1" gives "Passenger type P1"; two types give "Passenger types P1, P2".
	 * An empty list gives "Passenger type " with nothing after it.
	 */
	public static String createPassengerTypeSummaryText(Fare fare) {
		StringBuffer result = new StringBuffer();
		boolean plural = (fare.getPassengerTypeCount() > 1);
		result.append("Passenger type" + ((plural) ? "s" : "") + " ");
		result.append(Joiner.on(", ").join(fare.getPassengerTypeList()));
		return result.toString();
	}

	/**
	 * Fills one fare_details view: number, adjusted price, carrier, code and market, passenger
	 * types, tag, the booking rows for bis, and, when fullDetails is set, the fare's own taxes.
	 */
	private View makeFareDetails(LayoutInflater inflater, Context context,
			Result solutionListResult,
			Map<String,Segment> segments, Fare fare, ViewGroup parent,
			int fareNumber, List<BookingInfo> bis, boolean fullDetails) {

		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fare_details,
				parent, false);

		TextView num = (TextView) vg.findViewById(R.id.fare_number);
		num.setText("Fare " + fareNumber);

		TextView price = (TextView) vg.findViewById(R.id.fare_price);
		Money adjPrice = ResultProtoUtils.protoToMoney(
			fare.getDisplayAdjustedPrice());

		String priceString=currencyFormat.format(adjPrice);

		price.setText(priceString);

		TextView code = (TextView)vg.findViewById(R.id.fare_code);
		String fareDecription = "Carrier "
			+ fare.getCarrier() + " "
			+ fare.getCode() + " ";
		code.setText(fareDecription + getFareMarketText(fare));

    /*
     * Set the PTC information.
     */
    final TextView ptc = (TextView) vg.findViewById(R.id.fare_ptc);
    ptc.setText(createPassengerTypeSummaryText(fare));

    /*
     * Show the fare type (the fare's tag).
     */
    final TextView type = (TextView) vg.findViewById(R.id.fare_type);
    type.setText(fare.getTag() + " fare");

		ViewGroup bcs = (ViewGroup) vg.findViewById(R.id.booking_codes);
		// Carrying the previous booking code lets createBookingDetails skip the "Booking code ...
		// covers:" header when consecutive rows share a code. A code that returns after a
		// different one gets a new header.
		String previous_booking_code = null;
		for (BookingInfo bi : bis) {
			View bookingDetails = createBookingDetails(context, solutionListResult,
					segments, bi, previous_booking_code);
			bcs.addView(bookingDetails);
			previous_booking_code = bi.getBookingCode();
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Keeps each tax key to one row within this fare; zero-priced taxes are skipped. A null
		// group sum makes createFee show the single tax price.
		Set<String> taxKeys = Sets.newHashSet();
		if (fullDetails) {
			for (FareTax fareTax : fare.getFareTaxList()) {
				if (fareTax.getDisplayPrice().getValueMicros() != 0 &&
					!taxKeys.contains(fareTax.getKey())) {
						vg.addView(createFee(inflater,
								fareTax.getName(),
								fareTax.getCode(),
								ResultProtoUtils.protoToMoney(fareTax.getDisplayPrice()),
								null,
								vg),
								layoutParams);
						taxKeys.add(fareTax.getKey());
				}
			}
		}

		return vg;
	}

	/**
	 * Returns a vertical layout with an optional booking-code header and one
	 * "\tORIGIN-DESTINATION" line running from the first leg's origin to the last leg's
	 * destination. When the segment hash is not in segments, the line is added empty.
	 */
	private View createBookingDetails(Context context,
			Result solutionListResult,
			Map<String,Segment> segments, BookingInfo bookingInfo,
			String previous_booking_code) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		// Don't repeat booking code for each segment.
		if (previous_booking_code == null	||
				(!previous_booking_code.equals(
					bookingInfo.getBookingCode()))) {
			TextView headerView = new TextView(context);
			headerView.setTextColor(context.getResources().getColor(R.color.list_view_label));
			String headerText = "Booking code " + bookingInfo.getBookingCode() + " covers:";
			headerView.setText(headerText);
			ll.addView(headerView);
		}

		TextView segmentText = new TextView(context);
		segmentText.setTextColor(context.getResources().getColor(R.color.list_view_label));
		Segment segment = segments.get(bookingInfo.getSegmentHash());

		if (segment != null) {
			Iterable<Leg> legsInSegment =
				ResultProtoUtils.legs(solutionListResult, segment);

			Leg first = Iterables.getFirst(legsInSegment, null);
			// Iterables.getLast throws NoSuchElementException on an empty iterable, so a known
			// segment is expected to have at least one leg.
			Leg last = Iterables.getLast(legsInSegment);
			segmentText.setText("\t" +
					first.getOrigin() +
					"-" +
					last.getDestination());
		}
		ll.addView(segmentText);
		return ll;
	}

	/**
	 * Indexes every segment of every slice in the solution by its hash; a later segment with the
	 * same hash replaces an earlier one. Booking infos resolve their segments through this map.
	 */
	public static Map<String,Segment> mapSegments(Result result, Solution solution) {
		Map<String,Segment> segments=Maps.newHashMap();
		for (Slice slice : ResultProtoUtils.slices(result, solution)) {
			for (Segment segment : ResultProtoUtils.segments(result, slice)) {
				segments.put(segment.getHash(), segment);
			}
		}
		return segments;
	}

	/**
	 * Same walk as mapSegments, one level deeper, indexing each leg of the solution by its hash.
	 */
	public static Map<String,Leg> mapLegs(Result result, Solution solution) {
		Map<String,Leg> legs=Maps.newHashMap();
		for (Slice slice : ResultProtoUtils.slices(result, solution)) {
			for (Segment segment : ResultProtoUtils.segments(result, slice)) {
				for (Leg leg : ResultProtoUtils.legs(result, segment)) {
					legs.put(leg.getHash(), leg);
				}
			}
		}
		return legs;
	}

	/**
	 * The name goes through appendTruncateAtEnd and the code, when not null, is appended after it.
	 * A non-null paxGroupSum is shown instead of price.
	 */
	private View createFee(LayoutInflater inflater, String name, String code, Money price,
		Money paxGroupSum, ViewGroup parent) {

		ViewGroup fee =	(ViewGroup) inflater.inflate(R.layout.tax_or_surcharge_info,
						parent, false);

		TextView feeName = (TextView) fee.findViewById(R.id.charge_name);
		TruncatedTextBuilder builder = new TruncatedTextBuilder();
		builder.appendTruncateAtEnd(name);

		if (code != null) {
			builder.append(" (" + code + ")");
		}

		feeName.setText(builder.build());

		TextView feePrice = (TextView)fee.findViewById(R.id.charge_price);

		if (paxGroupSum != null) {
			feePrice.setText(currencyFormat.format(paxGroupSum));
		} else {
			feePrice.setText(currencyFormat.format(price));
		}

		return fee;
	}

	/**
	 * Fills the per-pricing footer: per-passenger price, "for" passengers, multiplier and total.
	 * Each amount is measured so its addition line matches its text width.
	 */
	private View createPricingFooter(LayoutInflater inflater, Context context,
			Pricing pi, ViewGroup parent, boolean showSubtotal) {

		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.pricing_footer,
				parent, false);
		// n counts entries in the passenger-type list. Example: 120.00 per passenger with three
		// entries shows "x 3" and a total of 360.00.
		int n=pi.getPassengerTypeCount();
		Money pricePerPassenger = ResultProtoUtils.protoToMoney(pi.getDisplayPrice());
		String perPaxString = currencyFormat.format(pricePerPassenger);

		float textSize = 14.0f; // We look at writing out the price per passenger at 14dp
		Typeface tf = Typeface.DEFAULT;
		int width1 = (int) TextUtils.textWidth(perPaxString, textSize, tf);

		View line1 = (View) vg.findViewById(R.id.horizontal_line_for_addition_1);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width1, 1);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		line1.setLayoutParams(params1);

		TextView perPax=(TextView)vg.findViewById(R.id.price_per_pax);
		perPax.setText(currencyFormat.format(pricePerPassenger));

		TextView forPTCs=(TextView)vg.findViewById(R.id.for_n_ptcs);
		forPTCs.setTextColor(context.getResources().getColor(R.color.list_view_label));
		forPTCs.setText("for "+ptcs.toString(getPassengers(pi)));

		TextView mul=(TextView)vg.findViewById(R.id.multiplier);
		mul.setText("x "+n);

		TextView total=(TextView)vg.findViewById(R.id.pax_group_total);
		total.setTextColor(context.getResources().getColor(R.color.list_view_label));

		// Measure the total at 18dp font.
		textSize = 18.0f;
		String totalString = currencyFormat.format(pricePerPassenger.times(n));
		int width2 = (int) TextUtils.textWidth(totalString, textSize, tf);

		View line2 = (View) vg.findViewById(R.id.horizontal_line_for_addition_2);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width2, 1);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		line2.setLayoutParams(params2);

		// showSubtotal is true when the summary is shown, i.e. two or more pricings, so the footer
		// then reads "Subtotal" and otherwise "Total".
		TextView subtotalOrTotal = (TextView) vg.findViewById(R.id.subtotal_or_total);
		if (showSubtotal) {
			subtotalOrTotal.setText("Subtotal");
		} else {
			subtotalOrTotal.setText("Total");
		}

		total.setText(totalString);

		return vg;
	}

	/**
	 * Adds views directly to parent, one per fare and booking code within each pricing. Example: a
	 * fare booked on S1 and S2 in code Y and on S3 in code B gives a Y view listing S1 and S2 and
	 * a B view listing S3.
	 */
	public void createSimplifiedFareBreakdown(Parameters params,
			Result result, Solution solution,
			ViewGroup parent, SolutionDetails details) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		for (Pricing pricing : details.getPricingList()) {
			// BookingInfos by fare (so we can recognize repeats):
			ListMultimap<Integer,BookingInfo> bookingInfosByFare=
				Multimaps.newListMultimap(new LinkedHashMap<>(),
					new Supplier<List<BookingInfo>>() {
						@Override
						public List<BookingInfo> get() {
							return new ArrayList<>();
						}
					});

			Map<Integer,Fare> fares=Maps.newHashMap();

			Map<String,Segment> segments=mapSegments(result, solution);
			for (BookingInfo bi : pricing.getBookingInfoList()) {
				Fare fare=bi.getFare();
				int h=fareHashCode(fare);
				bookingInfosByFare.put(h, bi);
				fares.put(h, fare);
			}

			for (Entry<Integer,Collection<BookingInfo>> fbi :
					bookingInfosByFare.asMap().entrySet()) {

				Fare fare=fares.get(fbi.getKey());
				Collection<BookingInfo> bookingInfoList=fbi.getValue();

				// booking code -> booking info
				ListMultimap<String,BookingInfo> bookingInfosByCode=
					ArrayListMultimap.create();

				for (BookingInfo bookingInfo : bookingInfoList) {
					String bookingCode=bookingInfo.getBookingCode();
					bookingInfosByCode.put(bookingCode, bookingInfo);
				}

				for (Entry<String,Collection<BookingInfo>> bcbi :
						bookingInfosByCode.asMap().entrySet()) {

					String bookingCode=bcbi.getKey();
					Collection<BookingInfo> bookingInfos=bcbi.getValue();
					parent.addView(createSimplifiedPricingInfo(params,
							result, pricing, fare,
							bookingInfos, bookingCode,
							segments, inflater, parent));
				}
			}
		}
	}

	/**
	 * When the pricing's passenger total equals the searched passenger total, the text says "All
	 * passengers" and the passenger and "for these segments" views are hidden. Otherwise the
	 * pricing's passengers are named.
	 */
	private View createSimplifiedPricingInfo(Parameters params,
			Result result, Pricing pricing, Fare fare,
			Collection<BookingInfo> bookingInfoList, String bookingCode,
			Map<String,Segment> segments, LayoutInflater inflater,
			ViewGroup parent) {

		ViewGroup vg = (ViewGroup) inflater.inflate(
				R.layout.simplified_pricing_info, parent, false);

		TextView thesePassengers=(TextView)vg.findViewById(
			R.id.these_passengers);
		View forTheseSegments = vg.findViewById(R.id.for_these_segments);

		TextView pax=(TextView)vg.findViewById(R.id.pax);
		Passengers passengers=getPassengers(pricing);

		if (passengers.getTotal()==params.getPassengers().getTotal()) {
			thesePassengers.setText("All passengers, for these segments:");
			pax.setVisibility(View.GONE);
			forTheseSegments.setVisibility(View.GONE);
		} else {
			pax.setText(ptcs.toString(passengers));
		}

		TextView segmentsText=(TextView)vg.findViewById(R.id.segments);
		List<String> legCityPairs=Lists.newArrayList();
		// Writes one "ORIGIN-DESTINATION" line per leg across all the booking infos' segments, in
		// booking-info then leg order.
		for (BookingInfo bookingInfo : bookingInfoList) {
			Segment seg=segments.get(bookingInfo.getSegmentHash());
			for (Leg leg : ResultProtoUtils.legs(result, seg)) {
				legCityPairs.add(leg.getOrigin()+"-"+leg.getDestination());
			}
		}
		segmentsText.setText(Joiner.on('\n').join(legCityPairs));

		TextView market=(TextView)vg.findViewById(R.id.market);
		market.setText(fare.getCity1()+"-"+fare.getCity2());

		TextView fareCode=(TextView)vg.findViewById(R.id.fare_code);
		fareCode.setText(fare.getCode());

		TextView bookingCodeText=(TextView)vg.findViewById(R.id.booking_code);
		bookingCodeText.setText(bookingCode);

		TextView fareAmount=(TextView)vg.findViewById(R.id.fare_amount);
		Money price=ResultProtoUtils.protoToMoney(fare.getDisplayAdjustedPrice());
		fareAmount.setText(currencyFormat.format(price));

		TextView passengerType=(TextView)vg.findViewById(
			R.id.passenger_type);
		// Shows only the fare's first passenger type.
		passengerType.setText(fare.getPassengerType(0));

		TextView fareType = (TextView) vg.findViewById(R.id.fare_type);
		fareType.setText(fare.getTag());

		return vg;
	}
}

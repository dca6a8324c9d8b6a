/*
 * Loads bundled airport, city, country and currency tables and answers lookups over them: names
 * and display strings, coordinates, the nearest airport to a location, nearby-airport lists sorted
 * by distance, and prefix autocomplete. It also overlays edits from four local databases. Bundled
 * records are addressed by dense indices, and loadArrays builds inverse tables that map an encoded
 * TLA to its index. Many lookups by code check the changed-record maps filled by cacheUpdatedData
 * before falling back to the arrays. Autocomplete runs in two phases: the mark methods walk a
 * letter trie and set per-index flags, then the populate methods turn those flags, plus matching
 * added search terms, into code lists that callers read through numAirportMatches, airportMatch
 * and their city counterparts.
 */
package com.evvitra.android.airshop;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.evvitra.android.airshop.arrays.AirportCityTLAs;
import com.evvitra.android.airshop.arrays.AirportNameIndices;
import com.evvitra.android.airshop.arrays.AirportNearbyAirportIndices;
import com.evvitra.android.airshop.arrays.AirportNearbyAirports;
import com.evvitra.android.airshop.arrays.AirportSizes;
import com.evvitra.android.airshop.arrays.AirportTLAs;
import com.evvitra.android.airshop.arrays.AirportTrie;
import com.evvitra.android.airshop.arrays.CityCountries;
import com.evvitra.android.airshop.arrays.CityNameIndices;
import com.evvitra.android.airshop.arrays.CityNearbyAirportIndices;
import com.evvitra.android.airshop.arrays.CityNearbyAirports;
import com.evvitra.android.airshop.arrays.CityRegions;
import com.evvitra.android.airshop.arrays.CitySizes;
import com.evvitra.android.airshop.arrays.CityTLAs;
import com.evvitra.android.airshop.arrays.CityTrie;
import com.evvitra.android.airshop.arrays.CountryNameIndices;
import com.evvitra.android.airshop.arrays.CurrencyCodes;
import com.evvitra.android.airshop.arrays.CurrencyPluralIndices;
import com.evvitra.android.airshop.arrays.CurrencySymbolIndices;
import com.evvitra.android.airshop.arrays.LatLong;
import com.evvitra.android.airshop.arrays.LatLongBinIndices;
import com.evvitra.android.airshop.arrays.LatLongBinLocations;
import com.evvitra.android.airshop.data.AirportDbAdapter;
import com.evvitra.android.airshop.data.CityDbAdapter;
import com.evvitra.android.airshop.data.CountryDbAdapter;
import com.evvitra.android.airshop.data.CurrencyDbAdapter;
import com.evvitra.android.airshop.data.DbUtils;
import com.evvitra.android.airshop.data.UpdatedAirport;
import com.evvitra.android.airshop.data.UpdatedCity;
import com.evvitra.android.airshop.data.UpdatedCountry;
import com.evvitra.android.airshop.data.UpdatedCurrency;
import com.evvitra.android.airshop.util.Encodings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a singleton, so the match flags, the match lists and the two reused StringBuilders
 * are shared by every caller that receives this instance.
 */
@Singleton
public class Places {

	private final static boolean DEBUG = false;

	private static final String TAG = Logging.createTag("Places");

	/**
	 * Rebuilt by populateAirportMatchList only when updateAutocomplete runs with isDeparture set,
	 * and null before the first such call; numAirportMatches and airportMatch read whichever list
	 * was built last.
	 */
	private List<String> mUpdatedAirportMatches;
	/**
	 * Rebuilt on every updateAutocomplete call, whatever isDeparture is.
	 */
	private List<String> mUpdatedCityMatches;

	/**
	 * International mile in meters; the distance helpers divide Location.distanceBetween results
	 * by it and truncate to whole miles.
	 */
	private double METERS_IN_A_MILE = 1609.344;

	/**
	 * Slot count of each table indexed by an encoded TLA, which covers the airport, city and
	 * currency inverse tables built in loadArrays.
	 */
	public static final int NUMBER_OF_TLAS = 19683; 
	public static final int NULL_TLA = 0;
	/**
	 * Marks an encoded code that has no city or currency entry in the inverse tables; the city and
	 * currency lookups test for this -1.
	 */
	public static final int NULL_INDEX = -1;
	public static final int MAX_NUMBER_OF_NEARBY_AIRPORTS = 27;

	/**
	 * Codes whose database row has a nonzero column 1; the airport and city match lists and
	 * getCurrencies skip them.
	 */
	private Set<String> deletedCities;
	private Set<String> deletedAirports;
	private Set<String> deletedCurrencies;
	private Set<String> deletedCountries;

	/**
	 * Pairs of (search term, code) taken from replacement database rows; a pair joins the match
	 * list when its term starts with the typed text.
	 */
	private List<Pair<String, String>> addedCityTerms;
	private List<Pair<String, String>> addedAirportTerms;

	/**
	 * Full replacement records keyed by code. Edit-aware lookups check these maps before the
	 * bundled arrays, and the match lists leave these codes out of the trie results so that they
	 * come back only through their own search terms.
	 */
	private HashMap<String, UpdatedCity> changedCities;
	private HashMap<String, UpdatedAirport> changedAirports;
	private HashMap<String, UpdatedCurrency> changedCurrencies;
	private HashMap<String, UpdatedCountry> changedCountries;

	////////////////////////////////////////////
	// Fields from what should be data objects

	// Airports

	private AirportNameIndices mAirportNameIndices;
	/**
	 * Encoded TLA of each airport in airport-index order; its length is the airport count, which
	 * is also where city entries begin in mLatLong.
	 */
	private AirportTLAs mAirportTLAs;
	/**
	 * Encoded city TLA for each airport index; it indexes mCityTLAIndices to reach that city's own
	 * index.
	 */
	private AirportCityTLAs mAirportCityTLAs;
	/**
	 * Letter trie over airport search text; each node lists the airport indices that match there,
	 * and the mark methods use those indices directly as flag positions.
	 */
	private AirportTrie mAirportTrie;
	/**
	 * Per-airport size; insertAirportMatch places an added airport before the first listed airport
	 * with a smaller value.
	 */
	private AirportSizes mAirportSizes;
	/**
	 * Nearby-airport indices for all airports in one flat array; those of airport i sit between
	 * the offsets at i and i+1 in mAirportNearbyAirportIndices.
	 */
	private	AirportNearbyAirports mAirportNearbyAirports;
	private	AirportNearbyAirportIndices mAirportNearbyAirportIndices;

	// Cities

	private CityRegions mCityRegions;
	/**
	 * Encoded country for each city index, in the same encoding as Encodings.string2country, so it
	 * can be passed straight to country2name.
	 */
	private CityCountries mCityCountries;
	/**
	 * Byte offsets into mCityNameBytes; the name of city i spans from entry i up to entry i+1.
	 */
	private CityNameIndices mCityNameIndices;
	private CityTLAs mCityTLAs;
	/**
	 * Inverse of mCityTLAs: it maps an encoded TLA to a city index, or to NULL_INDEX where no
	 * bundled city has that code.
	 */
	private int mCityTLAIndices[];
	/**
	 * Trie over city search text, walked the same way as mAirportTrie.
	 */
	private CityTrie mCityTrie;
	/**
	 * Per-city size, used by insertCityMatch to place added cities.
	 */
	private CitySizes mCitySizes;
	/**
	 * Flat nearby-airport indices for cities, sliced by mCityNearbyAirportIndices exactly as the
	 * airport pair is.
	 */
	private CityNearbyAirports mCityNearbyAirports;
	private CityNearbyAirportIndices mCityNearbyAirportIndices;

	// Geographic locations

	private LatLong mLatLong;
	/**
	 * Offsets into mLatLongBinLocations, one per bin of the 32 by 32 latitude/longitude grid; the
	 * entries of bin b run up to the offset of bin b+1.
	 */
	private LatLongBinIndices mLatLongBinIndices;
	/**
	 * mLatLong indices grouped by bin, with cities included; binAirports drops any index at or
	 * above the airport count.
	 */
	private LatLongBinLocations mLatLongBinLocations;

	// Countries

	private CountryNameIndices mCountryNameIndices;

	// Currencies

	private CurrencyCodes mCurrencyCodes;
	/**
	 * Inverse of mCurrencyCodes: it maps an encoded code to a currency index, or to NULL_INDEX
	 * where none exists.
	 */
	private int mCurrencyCodeIndices[];

	/**
	 * Offset tables for currency plural names and symbols, read the same way as the name offsets.
	 */
	private CurrencyPluralIndices mCurrencyPluralIndices;
	private CurrencySymbolIndices mCurrencySymbolIndices;

	//////////////////////////
	// Other precalculated data

	private int mTLAIndices[];

	// Strings
	private byte[] mAirportNameBytes;
	/**
	 * Raw name bytes loaded from resources. Each name is the slice between two consecutive
	 * offsets, and a field stays null if its resource failed to load.
	 */
	private byte[] mCityNameBytes;
	private byte[] mCountryNameBytes;
	private byte[] mCurrencyPluralBytes;
	private byte[] mCurrencySymbolBytes;

	///////////////////////////////////////////////////////////////////////////
	// Matches for autocomplete term in last call to UpdateAutocomplete   /////
	// To reduce allocation overhead these are just preallocated arrays   /////
	// The client has to take into account what the last search term was. /////
	///////////////////////////////////////////////////////////////////////////

	private boolean mAirportMatched[];
	/**
	 * One flag per airport or city index, reused across searches. The mark methods clear and set
	 * the flags and the populate methods read them, so the two must run in that order for the same
	 * term.
	 */
	private boolean mCityMatched[];

	/**
	 * The order of steps matters: the flag arrays take their sizes from the loaded code tables,
	 * and the overlay collections that most lookups read stay null until cacheUpdatedData has run.
	 */
	@Inject
	public Places(Application application) {

		// Load arrays containing data.

		loadArrays(application);

		// Allocated once; each search clears the flags with Arrays.fill rather than allocating new
		// arrays.
		mAirportMatched = new boolean[mAirportTLAs.length()];
		mCityMatched = new boolean[mCityTLAs.length()];

		cacheUpdatedData(application);

	}

	/**
	 * LatLong indices below this count are airports, and those from it upward are cities.
	 */
	public int numAirports() {
		return mAirportTLAs.length();
	}

	/**
	 * Raw accessors by combined LatLong index; they do not consult edited records.
	 */
	private double getLatitude(int i) {
		return mLatLong.getLatitude(i);
	}

	private double getLongitude(int i) {
		return mLatLong.getLongitude(i);
	}

	////////////////////////////////////////////////////////////////////////////
	// lat lon for an airport or a city
	/////////////////////////////////////////////////////////////////////////////

	private double airportLatitude(String tla) {
		// An edited airport carries its own coordinates; any other airport is looked up by index
		// in the bundled table.
		double lat;
		if (changedAirports.containsKey(tla))
			lat = changedAirports.get(tla).latitude;
		else {
			int airportIndex = airport2airportIndex(tla);
			lat = mLatLong.getLatitude(airportIndex);
		}
		return lat;
	}

	private double airportLongitude(String tla) {
		double lon;
		if (changedAirports.containsKey(tla))
			lon = changedAirports.get(tla).longitude;
		else {
			int airportIndex = airport2airportIndex(tla);
			lon = mLatLong.getLongitude(airportIndex);
		}
		return lon;
	}

	private double cityLatitude(String tla) {
		double lat;
		if (changedCities.containsKey(tla))
			lat = changedCities.get(tla).latitude;
		else {
			// City coordinates sit after every airport in mLatLong, so the city index is shifted
			// by the airport count: with 3000 airports, city index 5 reads entry 3005.
			int cityIndex = city2cityIndex(tla) + mAirportTLAs.length();
			lat = mLatLong.getLatitude(cityIndex);
		}
		return lat;
	}

	private double cityLongitude(String tla) {
		double lon;
		if (changedCities.containsKey(tla))
			lon = changedCities.get(tla).longitude;
		else {
			int cityIndex = city2cityIndex(tla) + mAirportTLAs.length();
			lon = mLatLong.getLongitude(cityIndex);
		}
		return lon;
	}

	/////////////////////////////////////////////////////////////////
	// nearestAiport performs an iterative search over bins, 
	// keeping track of the distance to the nearest possible (unseen)
	// airport and stops when the distance to the nearest seen airport
	// is less than the distance to the nearest possible unseen airport.
	/////////////////////////////////////////////////////////////////

	public String getNearestAirport(Location location) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// Dividing by 2048 maps a value in 0..65535 onto one of the 32 bins per axis that the
		// search grid uses.
		int latBin = LatLong.latitudeTo16bit(lat)/2048;
		int lonBin =  LatLong.longitudeTo16bit(lon)/2048;

		// The search starts at ring distance 0, which is only the location's own bin.
		return nearestAirportAux(lat, lon, latBin, lonBin, 0);
	}

	// Returns 3 character designator of airport closest to the 
	// given lat/lon.

	private String nearestAirportAux(double lat1, double lon1, int latBin, int lonBin, int distance) {

		// Collects every airport in the square ring of bins exactly distance steps from the start
		// bin and tests each one. It then recurses outward while a closer airport could still lie
		// in bins not yet searched.
		List<Integer> airports = new LinkedList<Integer>();

		for (int i = -distance; i <= distance; ++i) {
			for (int j = -distance; j <= distance; ++j) {
				// Keeps only the cells on the ring's border: distance 0 gives the single centre
				// bin, distance 1 the 8 bins around it, and distance d gives 8d bins before pole
				// rows are dropped.
				if (i != -distance && i != distance && j != -distance && j != distance) continue;

				// Longitude wraps, so bin -1 becomes 31 and bin 32 becomes 0; rows past either
				// pole are skipped instead.
				int relLatBin = latBin + i;
				int relLonBin = lonBin + j;

				// rotate longitudes
				if (relLonBin < 0) relLonBin += 32;
				if (relLonBin >= 32) relLonBin -= 32;

				// don't rotate latitudes 
				if (relLatBin < 0 || relLatBin >= 32) continue;

				List<Integer> binAirports = binAirports(relLatBin, relLonBin);
				airports.addAll(binAirports);
			}
		}

		// Distances are in meters, and the first airport seen sets the baseline for the
		// comparison.
		String nearest = null;
		float distanceToNearest = 0;
		float results[] = new float[1];
		for (Integer i : airports) {

			double lat2 = getLatitude(i);
			double lon2 = getLongitude(i);
			Location.distanceBetween(lat1, lon1, lat2, lon2, results);
			if (nearest == null || results[0] < distanceToNearest) {
				nearest = airportIndex2TLA(i);
				distanceToNearest = results[0];
			}

		}

		// If we haven't seen anything, we must search farther.
		if (nearest == null || distanceToNearest >= nearestPossibleUnseen(lat1, lon1, latBin, lonBin, distance))
		{ // Search further.
			// The recursive call returns the best airport found at larger distances; its
			// coordinates go through the edit-aware lookups before it is compared with the local
			// best.
			String newNearest = nearestAirportAux(lat1, lon1, latBin, lonBin, distance+1);
			double lat2 = airportLatitude(newNearest);
			double lon2 = airportLongitude(newNearest);
			Location.distanceBetween(lat1, lon1, lat2, lon2, results);
			// A deeper result replaces the local one when there is none or it is no farther. On a
			// tie, the deeper result wins.
			if (nearest == null || distanceToNearest >= results[0])
				nearest = newNearest;
		}	
		return nearest;
	}

	// Find the nearest possible distance for something that we haven't
	// seen yet (outside the bins we've already seen). There are four
	// possible lat/lon for the corners; just take the minimum.

	private float nearestPossibleUnseen(double lat1, double lon1, int latBin, int lonBin, int distance) {

		// minLatBin is the lowest row searched and maxLatBin the row just above the highest, so
		// their edges bound the searched block. For example, latBin 16 at distance 0 gives minLat
		// = 16*180/32-90 = 0 and maxLat = 17*5.625-90 = 5.625 degrees.
		int minLatBin = latBin - distance;
		int minLonBin = lonBin - distance;
		int maxLatBin = latBin + 1 + distance;
		int maxLonBin = lonBin + 1 + distance;

		boolean haveMinLat = true;
		boolean haveMaxLat = true;

		// A block edge beyond a pole has no unseen bins past it, so its two corners are not
		// measured.
		if (minLatBin < 0) haveMinLat = false;
		if (maxLatBin >= 32) haveMaxLat = false;

		// Longitude edges wrap like the bins: lonBin 31 at distance 0 gives maxLonBin 32, which
		// becomes 0, or -180 degrees, the same meridian as 180.
		if (minLonBin < 0) minLonBin += 32;
		if (maxLonBin >= 32) maxLonBin -= 32;

		// The corners in degrees: the 32 bins span 180 degrees of latitude and 360 of longitude.
		double minLat = minLatBin * 180.0 / 32 - 90;
		double maxLat = maxLatBin * 180.0 / 32 - 90;
		double minLon = minLonBin * 360.0 / 32 - 180;
		double maxLon = maxLonBin * 360.0 / 32 - 180;

		// Starting bound in meters; if both latitude edges lie past the poles, no corner is
		// measured and 10,000,000 is returned.
		float min = 10000000;
		float results[] = new float[1];

		if (haveMinLat) {
			Location.distanceBetween(lat1, lon1, minLat, minLon, results);
			min = Math.min(min, results[0]);
			Location.distanceBetween(lat1, lon1, minLat, maxLon, results);
			min = Math.min(min, results[0]);
		}

		if (haveMaxLat) {
			Location.distanceBetween(lat1, lon1, maxLat, minLon, results);
			min = Math.min(min, results[0]);
			Location.distanceBetween(lat1, lon1, maxLat, maxLon, results);
			min = Math.min(min, results[0]);
		}

		return min;
	}

	private List<Integer> binAirports(int latBin, int lonBin) {
		List<Integer> ret = new LinkedList<Integer>();

		// Reads this bin's slice of the flattened location list, ending where the next bin's
		// offset begins.
		int bin = LatLongBinIndices.binNumber(latBin, lonBin);
		int startIndex = mLatLongBinIndices.getBinIndex(bin);
		int stopIndex = mLatLongBinIndices.getBinIndex(bin+1);

		for (int inBinIndex = startIndex; inBinIndex < stopIndex; ++inBinIndex) {
			int latLonIndex = mLatLongBinLocations.getLocation(inBinIndex);
			// Indices at or above numAirports are cities that share the bin, so they are left out.
			if (latLonIndex < numAirports()) {
				ret.add(mLatLongBinLocations.getLocation(inBinIndex));
			}
		}

		return ret;
	}

	/**
	 * Sizes the buffer from available() on the freshly opened resource, then loops because a
	 * single read may return fewer bytes. If the stream ends early, the remaining bytes stay zero.
	 * The stream is closed even when a read throws.
	 */
	private byte[] byteArrayFromRawId(Context context, int id) throws IOException {
		InputStream is = context.getResources().openRawResource(id);
		try {
			int size =  is.available();
			byte[] buffer = new byte[size];
			int read = 0;
			while (read < size) {
				int n = is.read(buffer, read, size - read);
				if (n < 0) break;
				read += n;
			}
			return buffer;
		} finally {
			is.close();
		}
	}

	/**
	 * Each wrapper object loads its own table from the context; inverse tables are then built from
	 * the code lists, and finally the string blobs are read.
	 */
	private void loadArrays(Context context) {

		// Airports

		mAirportNameIndices = new AirportNameIndices(context);
		mAirportTLAs = new AirportTLAs(context);
		mAirportCityTLAs = new AirportCityTLAs(context);
		mAirportTrie = new AirportTrie(context);
		mAirportSizes = new AirportSizes(context);
		mAirportNearbyAirports = new AirportNearbyAirports(context);
		mAirportNearbyAirportIndices = new AirportNearbyAirportIndices(context);

		// Cities

		mCityRegions = new CityRegions(context);
		mCityCountries = new CityCountries(context);
		mCityNameIndices = new CityNameIndices(context);
		mCityTLAs = new CityTLAs(context);
		mCityTrie = new CityTrie(context);
		mCitySizes = new CitySizes(context);
		mCityNearbyAirports = new CityNearbyAirports(context);
		mCityNearbyAirportIndices = new CityNearbyAirportIndices(context);

		//  Geographic location

		mLatLong = new LatLong(context);
		mLatLongBinIndices = new LatLongBinIndices(context);
		mLatLongBinLocations = new LatLongBinLocations(context);

		// Country

		mCountryNameIndices = new CountryNameIndices(context);

		// Currency

		mCurrencyCodes = new CurrencyCodes(context);
		mCurrencyPluralIndices = new CurrencyPluralIndices(context);
		mCurrencySymbolIndices = new CurrencySymbolIndices(context);

		//////////////////////////
		// Precalculated data

		Integer a;

		// TLA to/from index.

		mTLAIndices = new int[NUMBER_OF_TLAS];

		// Maps each encoded airport TLA to its position in mAirportTLAs; if a code appears twice,
		// the later position wins.
		int i = 0;
		Iterator<Integer> it = mAirportTLAs.iterator();
		while (it.hasNext()) {
			a = it.next();
			mTLAIndices[a] = i++;
		}

		mCityTLAIndices = new int[NUMBER_OF_TLAS];
		// Filled with NULL_INDEX first so that codes with no city read as -1, which the city
		// lookups test for.
		Arrays.fill(mCityTLAIndices, NULL_INDEX);

		i = 0;
		it = mCityTLAs.iterator();
		while (it.hasNext()) {
			a = it.next();
			mCityTLAIndices[a] = i++;
		}

		// Currency to/from index

		mCurrencyCodeIndices = new int[NUMBER_OF_TLAS];
		// Same sentinel fill as the city table, so unknown currency codes give -1.
		Arrays.fill(mCurrencyCodeIndices, NULL_INDEX);

		i = 0;
		it = mCurrencyCodes.iterator();
		while (it.hasNext()) {
			a = it.next();
			mCurrencyCodeIndices[a] = i++;
		}

		///////////////////////////////////////////////////////////////////////
		// Strings
		try { mAirportNameBytes = byteArrayFromRawId(context,R.raw.airport_name_bytes); } catch (IOException e) {};
		// An IOException is swallowed and leaves that byte array null.
		try { mCityNameBytes = byteArrayFromRawId(context,R.raw.city_name_bytes); } catch (IOException e) {};
		try { mCountryNameBytes = byteArrayFromRawId(context,R.raw.country_name_bytes); } catch (IOException e) {};
		try { mCurrencyPluralBytes = byteArrayFromRawId(context,R.raw.currency_plural_bytes); } catch (IOException e) {};
		try { mCurrencySymbolBytes = byteArrayFromRawId(context,R.raw.currency_symbol_bytes); } catch (IOException e) {};
	}

	////////////////////////////////////////////////////////////////////////
	// Accessors that just delegate to encapsulated private data objects.
	////////////////////////////////////////////////////////////////////////

	public int getLatitudeE6(int airportOrCityIndex) {
		// Takes a combined index: airports first, then cities offset by numAirports.
		return mLatLong.getLatitudeE6(airportOrCityIndex);
	}

	public int getLongitudeE6(int airportOrCityIndex) {
		return mLatLong.getLongitudeE6(airportOrCityIndex);
	}

	public int airportLatitudeE6(String tla) {
		// Reads only the bundled coordinates; edited airports are not consulted here.
		int airportIndex = airport2airportIndex(tla);
		return mLatLong.getLatitudeE6(airportIndex);
	}

	public int airportLongitudeE6(String tla) {
		int airportIndex = airport2airportIndex(tla);
		return mLatLong.getLongitudeE6(airportIndex);
	}

	////////////////////////
	// Encoding / decoding
	////////////////////////

	// For encoding TLAs
	public String number2designator(int number, String alphabet, int size) {
		// Writes digits in base alphabet.length() least significant first, then reverses them.
		// Example: number 5, alphabet "ABC", size 3 gives 5%3=2 (C), then 1%3=1 (B), then 0 (A);
		// "CBA" reversed is "ABC". Any higher digits beyond size are dropped.
		StringBuffer sb = new StringBuffer();
		int mod = alphabet.length();

		for (int i = 0; i < size; ++i) {
			int index = number % mod;
			char c = alphabet.charAt(index);
			sb.append(c);
			number = number/mod;
		}

		return sb.reverse().toString();
	}

	// For decoding TLAs
	public int designator2number(String s, String alphabet, int size) {
		// Inverse of number2designator over the first size characters, with the rightmost
		// character least significant: "ABC" over alphabet "ABC" gives 0*9+1*3+2 = 5. A character
		// not in the alphabet contributes -1 times its place value, and a string shorter than size
		// makes getChars throw.
		int mod = alphabet.length();

		int current = 1;
		int ret = 0;

		char array[] = new char[size];
		s.getChars(0, size, array, 0);

		for (int i = size - 1; i >= 0; --i) {
			char c = array[i];
			int index = alphabet.indexOf(c);
			ret += index * current;
			current *= mod;
		}

		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	// Look up start and stop offsets in the byte arrays for an index.      //
	// The offsets count stored bytes, not characters of the string.       //
	///////////////////////////////////////////////////////////////////////////

	public String airportIndex2name(int i) {
		// The offset table needs an entry at i+1 for the last airport; the byte slice is decoded
		// with the platform default charset.
		int start = mAirportNameIndices.get(i);
		int stop = mAirportNameIndices.get(i+1);
		int size = stop - start;
		return new String(mAirportNameBytes,start,size);
	}

	public String airportIndex2cityName(int i) {
		// When the airport's city code has no bundled city, the airport's own name is returned
		// instead.
		int j = mAirportCityTLAs.get(i);
		int k = mCityTLAIndices[j];
		if (k == NULL_INDEX)
			return airportIndex2name(i);
		else
			return cityIndex2name(k);
	}

	public String airportIndex2TLA(int i) {
		// Turns the stored integer back into its string code through Encodings.
		return Encodings.tla2designator(mAirportTLAs.get(i));
	}

	public String airportIndex2cityTLA(int i) {
		return Encodings.tla2designator(
				mAirportCityTLAs.get(i));
	}

	public int airportIndex2cityTLAIndex(int i) {
		return mAirportCityTLAs.get(i);
	}

	private String airportIndex2prettyName(int i) {
		// Reuses the shared airportText builder and returns its contents as a new String.
		airportText.setLength(0);
		airportText.append(airportIndex2name(i));
		airportText.append(" (");
		airportText.append(airportIndex2TLA(i));
		airportText.append(")");
		return airportText.toString();
	}

	private String cityIndex2name(int i) {
		int start = mCityNameIndices.get(i);
		int stop = mCityNameIndices.get(i+1);
		int size = stop - start;
		return new String(mCityNameBytes,start,size);
	}

	public String country2name(int i) {
		// Takes an encoded country value, either from Encodings.string2country or from
		// mCityCountries, and slices the country name blob.
		int start = mCountryNameIndices.get(i);
		int stop = mCountryNameIndices.get(i+1);
		int size = stop - start;
		return new String(mCountryNameBytes,start,size);
	}

	public String cityIndex2TLA(int i) {
		return Encodings.tla2designator(mCityTLAs.get(i));
	}

	public String cityTLA2prettyName(String cityTLA) {
		// Adds the code in parentheses: a short name "X, Y" with code "ABC" gives "X, Y (ABC)".
		return cityTLA2shortPrettyName(cityTLA) + " (" + cityTLA + ")";
	}

	public int city2countryTLA(int cityTLA) {
		return mCityCountries.get(cityTLA);
	}

	public int city2region(int cityTLA) {
		return mCityRegions.get(cityTLA);
	}

	public String getCityName(String city) {
		String name;
		// An edited city supplies its stored name; a code with no bundled city gives an empty
		// string rather than an exception.
		if (changedCities.containsKey(city)) {
			UpdatedCity cd = changedCities.get(city); 
			name = cd.name;
		} else {
			int i = city2cityIndex(city);
			if (i == -1)
				name = "";
			else {
				name = cityIndex2name(i);
			}
		}

		return name;
	}

	/////////////////////////////////
	// We reuse this to share the space with pretty cities and cities with code.

	private StringBuilder shortCityText = new StringBuilder(100);

	/**
	 * Builds "name, region" for US cities that have a nonzero region and "name, country"
	 * otherwise, using the shared shortCityText builder.
	 */
	private String cityIndex2shortPrettyName(int i) {

		String ret;

		if (i == -1) {
			ret = ""; // There are rare instances where the city does not exist in our database.
		} else {
			shortCityText.setLength(0);
			shortCityText.append(cityIndex2name(i));
			shortCityText.append(", ");
			int region = mCityRegions.get(i);
			int country = mCityCountries.get(i);

			// A zero region falls through to the country name, even for a US city.
			if (region != 0 && country == Encodings.string2country("US"))
				shortCityText.append(Encodings.region2designator(region));
			else
				shortCityText.append(country2name(country));

			ret = shortCityText.toString(); 
		}

		return ret;
	}

	public String cityTLA2shortPrettyName(String city) {

		String ret;
		// An edited city is formatted in a fresh builder from its record's region string and
		// country code, and the code goes through countryCode2name so that an edited country name
		// is used as well.
		if (changedCities.containsKey(city)) {
			UpdatedCity cd = changedCities.get(city); 
			StringBuilder sm = new StringBuilder();
			sm.append(cd.name);
			sm.append(", ");
			if (cd.region != null && cd.country.equals("US"))
				sm.append(cd.region);
			else
				sm.append(countryCode2name(cd.country));
			ret = sm.toString(); 
		} else {
			int i = city2cityIndex(city);
			ret = cityIndex2shortPrettyName(i);
		}

		return ret;
	}

	public String countryCode2name(String code) {
		String name;
		// An edited country name overrides the bundled blob; otherwise the code is encoded and
		// used as the country index.
		if (changedCountries.containsKey(code)) {
			UpdatedCountry cd = changedCountries.get(code);
			name = cd.name;
		} else { 
			int countryTLA = Encodings.string2country(code);
			name = country2name(countryTLA);
		}
		return name;
	}
	public String airportIndex2prettyCity(int i) {
		// Turns the airport's encoded city code back into a string and formats it through
		// cityTLA2shortPrettyName, so an edited city record is used when present.
		int countryTLA = mAirportCityTLAs.get(i);
		String countryTLAString = Encodings.tla2designator(countryTLA);
		return cityTLA2shortPrettyName(countryTLAString);
	}

	/////////////////////////////////
	// We reuse this to share the space with pretty cities and cities with code.

	private StringBuilder airportText = new StringBuilder(100);

	public String airportIndex2cityAndCode(int i) {
		// Gives the short city name followed by the airport's city code in parentheses, sharing
		// airportText with airportIndex2prettyName.
		airportText.setLength(0);
		airportText.append(airportIndex2prettyCity(i));
		airportText.append(" (");
		airportText.append(airportIndex2cityTLA(i));
		airportText.append(")");
		return airportText.toString();
	}

	public int numAirportMatches() {
		return mUpdatedAirportMatches.size();
	}

	public int numCityMatches() {
		return mUpdatedCityMatches.size();
	}

	public String airportMatch(int i) {
		return mUpdatedAirportMatches.get(i);
	}

	public String cityMatch(int i) {
		return mUpdatedCityMatches.get(i);
	}

	private void populateAirportMatchList(String term) {
		// Trie matches come first, in index order, minus deleted and edited codes. Each added
		// search term that starts with term then inserts its code by size, so an edited code
		// appears only if one of its own stored terms matches.
		mUpdatedAirportMatches = new ArrayList<String>();

		int i = 0;
		for (boolean value : mAirportMatched) {
			if (value) {
				String airport = airportIndex2TLA(i);
				if (!deletedAirports.contains(airport) &&
						!changedAirports.containsKey(airport))
					mUpdatedAirportMatches.add(airport);
			}
			++i;
		}

		for (Pair<String, String> ne : addedAirportTerms) {
			String terms = ne.first;
			String name = ne.second;
			if (terms.startsWith(term))
				insertAirportMatch(name);
		}
	}

	private void insertAirportMatch(String name) {
		// Scans to the first listed airport with a smaller size and inserts there, so entries of
		// equal size stay ahead. For example, sizes 5, 3, 1 and a new size of 4 insert at index 1.
		// Reaching the same code first stops the scan without inserting, which drops repeats when
		// several terms of one airport match. ua is non-null because added terms come only from
		// records that were also put in changedAirports.
		UpdatedAirport ua = changedAirports.get(name);

		int size = 0;
		int index = 0;
		boolean breaking = true;

		for (String other : mUpdatedAirportMatches) {
			if (other.equals(name)) {
				breaking = false; // Already in the list, so don't insert it again
				break;
			}
			size = airportSize(other);
			if (size < ua.size) {
				break;
			}
			++index;
		}

		if (breaking)
			mUpdatedAirportMatches.add(index, name);
	}

	private void insertCityMatch(String name) {

		// Same placement rule as insertAirportMatch, using citySize, which gives 0 for codes with
		// no bundled city.
		UpdatedCity ua = changedCities.get(name);

		int index = 0;
		int size = 0;
		boolean breaking = true;

		for (String other : mUpdatedCityMatches) {
			if (other.equals(name)) {
				breaking = false; // Already in the list, so don't insert it again
				break;
			}

			size = citySize(other);
			if (size < ua.size) {
				break;
			}
			++index;
		}

		if (breaking)
			mUpdatedCityMatches.add(index, name);
	}

	private void populateCityMatchList(String term) {
		// Same two stages as the airport list, run over the city flags and the added city terms.
		mUpdatedCityMatches = new ArrayList<String>();

		int i = 0;
		for (boolean value : mCityMatched) {

			if (value) {
				String city = cityIndex2TLA(i);
				if (!deletedCities.contains(city) &&
						!changedCities.containsKey(city))
					mUpdatedCityMatches.add(city);
			}
			++i;
		}

		for (Pair<String, String> nc : addedCityTerms) {
			String terms = nc.first;
			String name = nc.second;
			if (terms.startsWith(term))
				insertCityMatch(name);
		}
	}

	private int letter2index(int letter, int childBits) {
		// Counts the set bits below letter, which gives the rank of that child among the node's
		// present children. Example: childBits 0b10110 and letter 4 count bits 1 and 2, so the
		// index is 2.
		int index = 0;

		for (int i = 0; i < letter; ++i)
			if (((1<<i) & childBits) != 0)
				++index;

		return index;
	}

	public void airportMatchExtensions(int index) {

		// Depth-first walk that marks every airport listed at this node and at every node below
		// it, so a prefix matches all longer entries; the recursion is as deep as the trie.
		int numMatches = mAirportTrie.numMatches(index);
		int childBits = mAirportTrie.childBits(index);
		int numChildren = Integer.bitCount(childBits);

		for (int i = 0; i < numMatches; ++i) {
			int airport = mAirportTrie.match(index,i);
			mAirportMatched[airport] = true;
		}

		for (int i = 0; i < numChildren; ++i) {
			int child = mAirportTrie.child(index, i);
			airportMatchExtensions(child);
		}
	}

	public void cityMatchExtensions(int index) {

		int numMatches = mCityTrie.numMatches(index);
		int childBits = mCityTrie.childBits(index);
		int numChildren = Integer.bitCount(childBits);

		for (int i = 0; i < numMatches; ++i) {
			int city = mCityTrie.match(index,i);
			mCityMatched[city] = true;
		}

		for (int i = 0; i < numChildren; ++i) {
			int child = mCityTrie.child(index, i);
			cityMatchExtensions(child);
		}
	}

	public void updateAutocomplete(String term, boolean isDeparture) {
		// Marking must come before populating, because the populate methods read the flags. When
		// isDeparture is false, the airport flags and list keep the previous search's results.
		if (isDeparture)
			airportMarkAutocompleteMatches(term);
		cityMarkAutocompleteMatches(term);
		if (isDeparture)
			populateAirportMatchList(term);
		populateCityMatchList(term);

	}

	public void airportMarkAutocompleteMatches(String term) {

		// Clear whatever is there
		Arrays.fill(mAirportMatched,Boolean.FALSE);

		// The flags are cleared first, so an empty term or a dead end in the trie leaves no
		// airport matched.
		if (term.length() < 1) return; // Do nothing if there is nothing to search for

		int index = 0;

		// A space maps to bit 0 and 'a' to 'z' map to bits 1 to 26, so "ab" follows bit 1 and then
		// bit 2. For any other character, Java reduces the shift count modulo 32.
		for (int letterNumber = 0; letterNumber < term.length(); ++letterNumber) {
			int childBits = mAirportTrie.childBits(index);
			char c = term.charAt(letterNumber);
			int letter = 0;
			if (c != ' ' )
				letter = c - 'a' + 1;
			if (((1 << letter) & childBits) == 0)
				// There is no match down this path.
				return;

			// Otherwise, follow node in path.
			int childIndex = letter2index(letter, childBits); 
			index = mAirportTrie.child(index, childIndex);
		}

		airportMatchExtensions(index);

	}

	public void cityMarkAutocompleteMatches(String term) {
		// Clear whatever is there
		Arrays.fill(mCityMatched,Boolean.FALSE);

		if (term.length() < 1) return; // Do nothing if there is nothing to search for

		// Same walk as the airport version, over mCityTrie and the city flags.
		int index = 0;

		for (int letterNumber = 0; letterNumber < term.length(); ++letterNumber) {

			int childBits = mCityTrie.childBits(index);
			char c = term.charAt(letterNumber);
			int letter = 0;
			if (c != ' ' )
				letter = c - 'a' + 1;
			if (((1 << letter) & childBits) == 0)
				// There is no match down this path.
				return;

			// Otherwise, follow node in path.
			int childIndex = letter2index(letter, childBits); 
			index = mCityTrie.child(index, childIndex);
		}

		cityMatchExtensions(index);
	}

	//////////////////////////////////////////////
	// Nearby airports of an airport or a city.
	//////////////////////////////////////////////

	public int getNumberOfNearbyAirports(String location, boolean isAirport) {
		int size;
		// An edited record reports its stored list length; a bundled one reports the gap between
		// consecutive offsets, so offsets 40 and 46 give 6.
		if (isAirport) {
			if (changedAirports.containsKey(location)) {
				UpdatedAirport ua = changedAirports.get(location);
				size = ua.nearbyAirports.size();
			} else {
				int locationIndex = airport2airportIndex(location);
				int startIndex = mAirportNearbyAirportIndices.get(locationIndex);
				int stopIndex = mAirportNearbyAirportIndices.get(locationIndex + 1);

				size = stopIndex - startIndex;
			}
		} else {
			if (changedCities.containsKey(location)) {
				UpdatedCity nc = changedCities.get(location);
				size = nc.nearbyAirports.size();
			} else {
				int locationIndex = city2cityIndex(location);
				int startIndex = mCityNearbyAirportIndices.get(locationIndex);
				int stopIndex = mCityNearbyAirportIndices.get(locationIndex + 1);

				size = stopIndex - startIndex;
			}
		}

		return size;
	}

	private List<Pair<Integer, Integer>> sortedAirportDistancePairs(String location, boolean isAirport, int numberOfNearbyAirports){
		// Pairs each of the first numberOfNearbyAirports bundled entries with its distance in
		// truncated miles, then sorts by distance. Collections.sort is stable, so equal miles keep
		// their stored order. The list is rebuilt on every call.
		List<Pair<Integer, Integer>> nNearest = new ArrayList<Pair<Integer, Integer>>(numberOfNearbyAirports);
		for(int i=0; i<numberOfNearbyAirports; i++){
			Pair<Integer, Integer> tuple = Pair.create(getNearbyAirport(location, isAirport, i),
					getDistance(location, isAirport, i));
			nNearest.add(tuple);
		}
		Collections.sort(nNearest, 
				new Comparator<Pair<Integer, Integer>>() {
			@Override
			public int compare(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
				return a.second.compareTo(b.second);
			}
		});
		return nNearest;
	}

	public String getSortedNearbyAirportTLA(String location, boolean isAirport, int nthClosest, int numberOfNearbyAirports) {

		// numberOfNearbyAirports must not exceed the stored list length that
		// getNumberOfNearbyAirports reports, or get throws. Edited records are sorted from their
		// own lists with edit-aware coordinates; all others go through the bundled arrays.
		if (isAirport) {
			if (changedAirports.containsKey(location)) {
				UpdatedAirport ua = changedAirports.get(location);
				List<String> nearAirports = ua.nearbyAirports;
				List<Pair<String, Integer>> nNearest = sortedUpdatedAirportDistancePairs(location, isAirport, nearAirports, numberOfNearbyAirports);
				return nNearest.get(nthClosest).first;
			} 
		} else if (!isAirport) {
			if (changedCities.containsKey(location)) {
				UpdatedCity ua = changedCities.get(location);
				List<String> nearAirports = ua.nearbyAirports;
				List<Pair<String, Integer>> nNearest = sortedUpdatedAirportDistancePairs(location, isAirport, nearAirports, numberOfNearbyAirports);
				return nNearest.get(nthClosest).first;
			} 
		}

		int airportIndex = getSortedNearbyAirport(location, isAirport, nthClosest, numberOfNearbyAirports); 
		return airportIndex2TLA(airportIndex);
	}

	private List<Pair<String, Integer>> sortedUpdatedAirportDistancePairs(String location, boolean isAirport, List<String> nearAirports, int numberOfNearbyAirports){
		List<Pair<String, Integer>> nNearest = new ArrayList<Pair<String, Integer>>(numberOfNearbyAirports);
		for(int i=0; i<numberOfNearbyAirports; i++){
			// Uses the String overload of getDistance, which reads edited coordinates for both
			// ends.
			String airportTLA = nearAirports.get(i);
			Pair<String, Integer> tuple = Pair.create(nearAirports.get(i),
					getDistance(location, isAirport, airportTLA));
			nNearest.add(tuple);
		}
		Collections.sort(nNearest, 
				new Comparator<Pair<String, Integer>>() {
			@Override
			public int compare(Pair<String, Integer> a, Pair<String, Integer> b) {
				return a.second.compareTo(b.second);
			}
		});
		return nNearest;
	}

	private int getDistance(String location, boolean isAirport, String airportTLA){
		// isAirport chooses the airport or city coordinate lookup for the location; the airport
		// end always goes through airportLatitude.
		double lat1 = isAirport ? airportLatitude(location) : cityLatitude(location);	
		double lon1 = isAirport ? airportLongitude(location) : cityLongitude(location);
		double lat2 = airportLatitude(airportTLA);
		double lon2 = airportLongitude(airportTLA);

		float results[] = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		double distanceInMiles = results[0] / METERS_IN_A_MILE;	
		// Truncates to whole miles. For example, 2500 m / 1609.344 = 1.55, which gives 1.
		return (int)distanceInMiles;
	}

	private int getSortedNearbyAirport(String location, boolean isAirport, int nthClosest, int numberOfNearbyAirports) {
		// Returns the airport index, not the code, of the nthClosest entry after sorting.
		List<Pair<Integer, Integer>> nNearest = sortedAirportDistancePairs(location, isAirport, numberOfNearbyAirports);
		return nNearest.get(nthClosest).first;
	}

	public int getUpdatedSortedNearbyDistance(String location, boolean isAirport, int nthClosest, int numberOfNearbyAirports){
		// Same branching as getSortedNearbyAirportTLA, but it returns the distance in truncated
		// miles instead of the code.
		if (isAirport) {
			if (changedAirports.containsKey(location)) {
				UpdatedAirport ua = changedAirports.get(location);
				List<String> nearAirports = ua.nearbyAirports;
				List<Pair<String, Integer>> nNearest = sortedUpdatedAirportDistancePairs(location, isAirport, nearAirports, numberOfNearbyAirports);
				return nNearest.get(nthClosest).second;
			} 
		} else if (!isAirport) {
			if (changedCities.containsKey(location)) {
				UpdatedCity ua = changedCities.get(location);
				List<String> nearAirports = ua.nearbyAirports;
				List<Pair<String, Integer>> nNearest = sortedUpdatedAirportDistancePairs(location, isAirport, nearAirports, numberOfNearbyAirports);
				return nNearest.get(nthClosest).second;
			} 
		}

		return getSortedNearbyDistance(location, isAirport, nthClosest, numberOfNearbyAirports);
	}



	private int getSortedNearbyDistance(String location, boolean isAirport, int nthClosest, int numberOfNearbyAirports) {
		List<Pair<Integer, Integer>> nNearest = sortedAirportDistancePairs(location, isAirport, numberOfNearbyAirports);
		return nNearest.get(nthClosest).second;
	}

	public String getNearbyAirportTLA(String location, boolean isAirport, int nthClosest) {

		// Returns the nth entry in stored order, without sorting; edited records use their own
		// list.
		if (isAirport) {
			if (changedAirports.containsKey(location)) {
				UpdatedAirport ua = changedAirports.get(location);
				return ua.nearbyAirports.get(nthClosest);
			} 
		} else if (!isAirport) {
			if (changedCities.containsKey(location)) {
				UpdatedCity ua = changedCities.get(location);
				return ua.nearbyAirports.get(nthClosest);
			} 
		}

		int airportIndex = getNearbyAirport(location, isAirport, nthClosest); 
		return airportIndex2TLA(airportIndex);
	}

	public int getNearbyAirport(String location, boolean isAirport, int nthClosest) {
		int value;
		// Reads only the bundled arrays, adding nthClosest to the start offset of the location's
		// slice.
		if (isAirport) {
			int locationIndex = airport2airportIndex(location);
			int startIndex = mAirportNearbyAirportIndices.get(locationIndex);

			value = mAirportNearbyAirports.get(startIndex + nthClosest);
		} else {
			int locationIndex = city2cityIndex(location);
			int startIndex = mCityNearbyAirportIndices.get(locationIndex);

			value = mCityNearbyAirports.get(startIndex + nthClosest);
		}

		return value;
	}

	private int getDistance(String location, boolean isAirport, int nthClosest) {

		// Bundled-only counterpart of the String overload: city locations are shifted past the
		// airport entries in mLatLong, and the returned airport index reads mLatLong directly.
		int locationIndex = isAirport ? airport2airportIndex(location) : city2cityIndex(location);
		int latLongId = locationIndex + (isAirport ? 0 : mAirportTLAs.length());
		double lat1 = mLatLong.getLatitude(latLongId);
		double lon1 = mLatLong.getLongitude(latLongId);

		int airportIndex = getNearbyAirport(location, isAirport, nthClosest);
		double lat2 = mLatLong.getLatitude(airportIndex);
		double lon2 = mLatLong.getLongitude(airportIndex);

		float results[] = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		double distanceInMiles = results[0] / METERS_IN_A_MILE;	
		return (int)distanceInMiles;		
	}

	/////////////////////////////////////////////////////
	// TLA conversions
	/////////////////////////////////////////////////////

	public int tla2airportIndex(int tla) {
		// The argument must lie in 0..NUMBER_OF_TLAS-1, the size of the table built in loadArrays.
		return mTLAIndices[tla];
	}

	private int city2cityIndex(String cityString) {
		// Returns NULL_INDEX for codes with no bundled city, including codes that exist only as
		// edits.
		int cityCodeInt = Encodings.string2TLA(cityString);
		return tla2cityIndex(cityCodeInt);
	}

	public int tla2cityIndex(int tla) {
		return mCityTLAIndices[tla];
	}

	private int currency2currencyIndex(String currency) {
		return code2currencyIndex(Encodings.string2TLA(currency));
	}

	public int code2currencyIndex(int currencyCode) {
		return mCurrencyCodeIndices[currencyCode];
	}

	public int airport2airportIndex(String code) {
		int tla = Encodings.string2TLA(code);
		return tla2airportIndex(tla);
	}

	public String airport2prettyName(String tla) {
		String ret;

		// Both branches produce "name (CODE)"; an edited airport is formatted from its record.
		if (changedAirports.containsKey(tla)) {
			UpdatedAirport ua = changedAirports.get(tla);
			ret = ua.name + " (" + tla + ")";
		} else {
			int tlaInt = Encodings.string2TLA(tla);
			int i = tla2airportIndex(tlaInt);
			ret = airportIndex2prettyName(i);
		}

		return ret;
	}

	public String airport2name(String tla) {
		// Returns the bundled name only; edited airports are not consulted.
		int tlaInt = Encodings.string2TLA(tla);
		int i = tla2airportIndex(tlaInt);
		String ret= airportIndex2name(i);

		return ret;
	}

	public String airport2shortCity(String tla) {

		// For an edited airport, its record's city code goes through getCityName, which itself
		// prefers edited cities.
		if (changedAirports.containsKey(tla))
			return getCityName(changedAirports.get(tla).city);

		int tlaInt = Encodings.string2TLA(tla);
		int i = tla2airportIndex(tlaInt);
		String ret= airportIndex2cityName(i);

		return ret;
	}

	public String airport2prettyCity(String tla) {

		String ret;

		// Handle airports that have changed.
		 if (changedAirports.containsKey(tla))
			ret = cityTLA2shortPrettyName(changedAirports.get(tla).city);
		else {
		int airportInt = Encodings.string2TLA(tla);
		int airportIndex = tla2airportIndex(airportInt);
		ret = airportIndex2prettyCity(airportIndex);
		}

		return ret;
	}

	public String airport2cityTLA(String tla) {
		String ret;

		// Handle airports that have changed.
		if (changedAirports.containsKey(tla))
			ret = changedAirports.get(tla).city;
		else {
			int tlaInt = Encodings.string2TLA(tla);
			int i = tla2airportIndex(tlaInt);
			ret = airportIndex2cityTLA(i);
		}

		return ret;		
	}

	public String airport2cityAndCode(String tla) {
		// Looks up the airport only in the bundled path, though the city part is formatted through
		// cityTLA2shortPrettyName.
		int tlaInt = Encodings.string2TLA(tla);
		int i = tla2airportIndex(tlaInt);
		String ret = airportIndex2cityAndCode(i);

		return ret;
	}

	////////////////////////////////////////////////////////////////////////
	// This has knowledge of the list element display format: it tells
	// what should be shown for some code.
	///////////////////////////////////////////////////////////////////////

	public String airports2line1(List<String> airports) {
		String ret;
		// The first airport decides the city line; an empty list gives an empty string.
		if (airports.isEmpty())
			ret = "";
		else ret= airport2prettyCity(airports.get(0));
		return ret;
	}

	public String airports2line2(List<String> airports) {

		String ret;

		if (airports.isEmpty()) {
			ret = "";
		} else {

			// One airport shows its pretty name; several show their codes joined by " or ", so
			// three codes give "AAA or BBB or CCC".
			switch (airports.size()) {
			case 1:
				ret = airport2prettyName(airports.get(0));
				break;

			default:
				StringBuilder airportCodes = new StringBuilder(20);
				ListIterator<String> it = airports.listIterator();
				airportCodes.append(it.next());
				while (it.hasNext()) {
					airportCodes.append(" or ");
					airportCodes.append(it.next());
				}
				ret = airportCodes.toString();
				break;
			}
		}

		return ret;
	}

	public List<String> getCurrencies() {
		// Bundled codes are checked in lowercase against the deleted and edited sets, and codes
		// with an empty plural are dropped; each edited currency with a nonempty plural is then
		// added. The list is sorted by plural name, which the comparator looks up again on every
		// comparison.
		List<String> currencies = new LinkedList<String>();
		for (int i = 0; i < mCurrencyCodes.length(); ++i) {
			String code = currencyIndex2code(i);
			if (deletedCurrencies.contains(code.toLowerCase(Locale.getDefault())) ||
					changedCurrencies.containsKey(code.toLowerCase(Locale.getDefault())))
				continue;
			String plural = currencyIndex2plural(i);
			if(plural.length() > 0)
				currencies.add(code);
		}

		for (UpdatedCurrency cur : changedCurrencies.values()){
			if(cur.plural.length() > 0)
				currencies.add(cur.code);
		}

		Collections.sort(currencies, 
				new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String l = currency2plural(lhs);
				String r = currency2plural(rhs);
				return l.compareTo(r);
			}
		});

		return currencies;
	}

	//////////////////////
	// Currency accessors
	//////////////////////

	private String currencyIndex2code(int i) {		
		return Encodings.tla2designator(mCurrencyCodes.get(i));
	}

	private String currencyIndex2plural(int i) {
		// The plural slice is decoded with the platform default charset.
		int start = mCurrencyPluralIndices.get(i);
		int stop = mCurrencyPluralIndices.get(i+1);
		int size = stop - start;
		return new String(mCurrencyPluralBytes,start,size);

	}

	public String currency2plural(String code) {
		String plural;
		// An edited currency wins; a code with no bundled entry gives an empty string.
		if (changedCurrencies.containsKey(code)) {
			UpdatedCurrency cur = changedCurrencies.get(code);
			plural = cur.plural;
		} else {
			int i = currency2currencyIndex(code);
			if ( i == -1)
				plural = "";
			else
				plural= currencyIndex2plural(i);
		}
		return plural;
	}

	private String currencyIndex2symbol(int i) {
		int start = mCurrencySymbolIndices.get(i);
		int stop = mCurrencySymbolIndices.get(i+1);
		int size = stop - start;

		// Symbols are decoded as UTF-8 explicitly, and every Java platform must support UTF-8, so
		// the AssertionError branch is not expected to run.
		try 
		{
			String s = new String(mCurrencySymbolBytes,start,size,"UTF-8");
			byte[] sBytes = s.getBytes("UTF-8");
			s = new String(sBytes, "UTF-8");
			return s;
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new AssertionError(e);
		}
	}

	public String currency2symbol(String code) {
		String symbol;
		if (changedCurrencies.containsKey(code)) {
			UpdatedCurrency cur = changedCurrencies.get(code);
			symbol = cur.symbol;
		} else {
			int i = currency2currencyIndex(code);
			if ( i == -1)
				symbol = "";
			else
				symbol= currencyIndex2symbol(i);
		}
		return symbol;
	}

	//////////////////////
	// Airport accessors
	//////////////////////

	public int airportSize(String airport) {
		return airportSize(airport2airportIndex(airport));
	}

	public int airportSize(int airportIndex) {
		return mAirportSizes.get(airportIndex);
	}

	//////////////////////
	// City accessors
	//////////////////////

	public int citySize(String city) {

		// Codes with no bundled city, such as edit-only ones, get size 0.
		int cityIndex = city2cityIndex(city);
		return cityIndex == -1 ? 0 : citySize(cityIndex); 
	}

	public int citySize(int cityIndex) {
		return mCitySizes.get(cityIndex);
	}

	public void cacheUpdatedData(Context appContext) {

		// Replaces all four overlay sets and maps from the databases, and each cache method opens
		// and closes its own adapter. Calling it again rebuilds the overlays without touching the
		// bundled arrays.
		AirportDbAdapter airportDb = new AirportDbAdapter(appContext);
		CityDbAdapter cityDb = new CityDbAdapter(appContext);
		CurrencyDbAdapter currencyDb = new CurrencyDbAdapter(appContext);
		CountryDbAdapter countryDb = new CountryDbAdapter(appContext);

		cacheUpdatedAirports(airportDb);
		cacheUpdatedCities(cityDb);
		cacheUpdatedCurrencies(currencyDb);
		cacheUpdatedCountries(countryDb);

	}

	public void cacheUpdatedAirports(AirportDbAdapter adb) {

		adb.open();
		Cursor c = adb.fetchAirports();
		// The collections are replaced before reading, so a failed read leaves them empty or
		// partly filled rather than null.
		deletedAirports = new HashSet<String>();
		changedAirports = new HashMap<String, UpdatedAirport>();
		addedAirportTerms= new LinkedList<Pair<String, String>>();

		try {
			// Rows are read from the cursor's current position and the loop ends after isLast, so
			// it relies on the cursor already sitting on its first row when the count is positive.
			if (c.getCount() > 0) {
				while (true) {
					String tla = c.getString(0);
					boolean isChanged = (c.getInt(1) != 0);
					String city = c.getString(2);
					float latitude = c.getFloat(3);
					float longitude = c.getFloat(4);
					String name = c.getString(5);
					int size = c.getInt(6);
					String nearbyAirports = c.getString(7);
					String searchTerms = c.getString(8);

					// A nonzero column 1 files the code under deletions. A zero value stores the
					// row as a replacement record, plus one (term, code) pair for each stored
					// search term.
					if (isChanged) {
						deletedAirports.add(tla);
					} else {
						UpdatedAirport ua = new UpdatedAirport(tla, city, latitude,
								longitude, name,size,
								DbUtils.stringToList(nearbyAirports));
						changedAirports.put(tla, ua);

						List<String> aired = DbUtils.stringToList(searchTerms);
						for (String term : aired) {
							Pair<String, String> name_Airport = Pair.create(term, tla);
							addedAirportTerms.add(name_Airport);
						}
					}
					if (c.isLast()) break;
					c.moveToNext();
				}	
			}
		}
		catch (SQLException sqle) {
			// An SQLException ends the read early and is only logged, and the rows read so far
			// stay cached.
			Log.e(TAG, "SQL error", sqle);
		} 
		finally {
			c.close();
		}
		adb.close();
	}

	public void cacheUpdatedCities(CityDbAdapter cdb) {

		// Same row protocol as cacheUpdatedAirports, with country and region in columns 2 and 3
		// shifting the remaining columns by one.
		cdb.open();
		Cursor c = cdb.fetchCities();
		deletedCities = new HashSet<String>();
		changedCities = new HashMap<String, UpdatedCity>();
		addedCityTerms= new LinkedList<Pair<String, String>>();

		try {
			if (c.getCount() > 0) {
				while (true) {
					String tla = c.getString(0);
					boolean isChanged = (c.getInt(1) != 0);
					String country = c.getString(2);
					String region = c.getString(3);
					float latitude = c.getFloat(4);
					float longitude = c.getFloat(5);
					String name = c.getString(6);
					int size = c.getInt(7);
					String nearbyAirports = c.getString(8);
					String searchTerms = c.getString(9);

					if (isChanged) {
						deletedCities.add(tla);
					} else {
						UpdatedCity nc = new UpdatedCity(tla, country, region,  latitude,
								longitude, name, size,DbUtils.stringToList(nearbyAirports));
						changedCities.put(tla, nc);

						List<String> ncity = DbUtils.stringToList(searchTerms);
						for (String term : ncity) {
							Pair<String, String> name_City = Pair.create(term, tla);
							addedCityTerms.add(name_City);
						}
					}
					if (c.isLast()) break;
					c.moveToNext();
				}	
			}
		}
		catch (SQLException sqle) {
			Log.e(TAG, "SQL error", sqle);
		} 
		finally {
			c.close();
		}
		cdb.close();
	}

	public void cacheUpdatedCurrencies(CurrencyDbAdapter cdb) {

		// Same protocol with only code, flag, plural and symbol per row, and no search terms;
		// codes are stored as read.
		cdb.open();
		Cursor c = cdb.fetchCurrencies();
		deletedCurrencies = new HashSet<String>();
		changedCurrencies = new HashMap<String, UpdatedCurrency>();

		try {
			if (c.getCount() > 0) {
				while (true) {
					String code = c.getString(0);
					boolean isChanged = (c.getInt(1) != 0);
					String plural = c.getString(2);
					String symbol = c.getString(3);

					if (isChanged) {
						deletedCurrencies.add(code);
					} else {
						UpdatedCurrency cur = new UpdatedCurrency(code, plural, symbol);
						changedCurrencies.put(code, cur);
					}
					if (c.isLast()) break;
					c.moveToNext();
				}	
			}
		}
		catch (SQLException sqle) {
			Log.e(TAG, "SQL error", sqle);
		} 
		finally {
			c.close();
		}
		cdb.close();
	}

	public String airport2shortPrettyCity(String airport) {
		// Resolves the city code with edits honoured, then formats it through
		// cityTLA2shortPrettyName.
		String city = airport2cityTLA(airport);
		return cityTLA2shortPrettyName(city);
	}


	public void cacheUpdatedCountries(CountryDbAdapter cdb) {
		// Same protocol with code, flag, name and currency per row; countryCode2name reads the
		// resulting changedCountries map.
		cdb.open();
		Cursor c = cdb.fetchCountries();
		deletedCountries = new HashSet<String>();
		changedCountries = new HashMap<String, UpdatedCountry>();

		try {
			if (c.getCount() > 0) {
				while (true) {
					String code = c.getString(0);
					boolean isChanged = (c.getInt(1) != 0);
					String name = c.getString(2);
					String currency = c.getString(3);

					if (isChanged) {
						deletedCountries.add(code);
					} else {
						UpdatedCountry country = new UpdatedCountry(code, name, currency);
						changedCountries.put(code, country);
					}
					if (c.isLast()) break;
					c.moveToNext();
				}	
			}
		}
		catch (SQLException sqle) {
			Log.e(TAG, "SQL error", sqle);
		} 
		finally {
			c.close();
		}
		cdb.close();
	}
}

package com.evvitra.android.airshop;

import android.app.Application;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.google.common.collect.Maps;
import com.evvitra.android.airshop.arrays.AirlinePhoneIndices;
import com.evvitra.android.airshop.arrays.RawUtils;
import com.evvitra.android.airshop.data.AirlineDbAdapter;
import com.evvitra.android.airshop.util.Encodings;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of AirlinePhoneDb that consults a database of changed phone
 * numbers, falling back to the bundled phone numbers for others.
 */
@Singleton
public class StandardAirlinePhoneDb implements AirlinePhoneDb {

	/**
	 * Log tag for errors from reading the changed-phone table.
	 */
	private static final String TAG = Logging.createTag("StandardAirlinePhoneDb");

    // Index into airline_phone_bytes for each airline carrier code.
	private AirlinePhoneIndices mAirlinePhoneIndices;

    // Bundled phone number text for all airlines.
	private byte[] mAirlinePhoneBytes;

    /** Maps airline codes to alternate phone numbers. */
    private HashMap<String, String> changedAirlinePhones;

    /** Set of airlines that have had their phone numbers removed. */
    private HashSet<String> deletedAirlinePhones;

	/**
	 * Built once per injector scope. Bundled data is loaded first, then the database overrides are
	 * layered on top of it.
	 */
	@Inject
	public StandardAirlinePhoneDb(Application application) throws Resources.NotFoundException, IOException {
        // Load the bundled airline phone data and use it by default.
        Resources r = application.getResources();
        
        mAirlinePhoneIndices = new AirlinePhoneIndices(application.getApplicationContext());
        mAirlinePhoneBytes = RawUtils.getByteArray(r, "airline_phone_bytes");

        // Load changed / deleted airline codes from the database.
        changedAirlinePhones = Maps.newHashMap();
        Cursor cursor = null;
        AirlineDbAdapter mDbHelper = null;
        // Cursor columns are read by position: 0 airline code, 1 deleted flag, 2 phone number.
        try {
            mDbHelper = new AirlineDbAdapter(application);
            mDbHelper.open();
            cursor = mDbHelper.fetchAirlines();
            deletedAirlinePhones = new HashSet<String>();
            changedAirlinePhones = new HashMap<String, String>();
            // The count check keeps an empty result from being read at all. Both collections are
            // then left empty.
            if (cursor.getCount() > 0) {
                while (true) {
                    boolean deleted = false;
                    String dbAirline = cursor.getString(0);
                    int dbDeleted = cursor.getInt(1);
                    // Any nonzero flag counts as deleted, not just 1.
                    if (dbDeleted != 0) deleted = true;
                    String dbPhone = cursor.getString(2);
                    if (deleted) {
                        deletedAirlinePhones.add(dbAirline);
                    } else {
                        changedAirlinePhones.put(dbAirline, dbPhone);
                    }
                    // Stops on the last row instead of testing moveToNext's result, so the final
                    // row is processed before the loop exits.
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }
            }
        } catch (SQLException sqle) {
            // A SQL error is logged rather than thrown, so the bundled numbers still serve every
            // airline.
            Log.e(TAG, "SQL error", sqle);
        } finally {
            // Both the cursor and the adapter are closed on success and on error. Each is
            // null-checked because either may not have been created.
            if (cursor != null) cursor.close();
            if (mDbHelper != null) mDbHelper.close();
        }
	}

	@Override
	public String getPhoneNumber(String airlineCode, String airportCode) {
		// Check the db for an updated phone number.
        int id = Encodings.airline2cxr(airlineCode);
        // The map lookup uses the code after a round trip through the carrier id, the same form
        // the id-based bundled lookup sees.
        String expandedAirline = Encodings.cxr2airline(id);
        if (changedAirlinePhones.containsKey(expandedAirline)) {
            return changedAirlinePhones.get(expandedAirline);
        }
        if (deletedAirlinePhones != null && deletedAirlinePhones.contains(expandedAirline)) {
            return "";
        }

        // Entries id and id+1 bound this airline's bytes. For example, start 120 and end 134 give
        // a 14-byte slice.
        int start = mAirlinePhoneIndices.get(id);
        int end = mAirlinePhoneIndices.get(id + 1);
        int len = end - start;
        // Decodes with the platform default charset.
        String s = new String(mAirlinePhoneBytes, start, len);
        return s;
	}

}

/*
 * Installs a Joda-Time zone provider that builds each zone from java.util.TimeZone as a single
 * fixed offset. The offset is the one in effect at lookup time. initialize must run before Joda
 * first loads its provider, because Joda reads the system property at that point.
 */
package com.evvitra.android.airshop.util;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

/**
 * Provides a {@link DateTimeZone} lookup backed by {@link TimeZone}, mapping
 * each zone to its current fixed offset.
 */
public class FastDateTimeZones {
	
	public static void initialize() {
		System.setProperty(
				"org.joda.time.DateTimeZone.Provider",
				FastDateTimeZoneProvider.class.getName());
	}
	
	public static class FastDateTimeZoneProvider implements Provider {
		public static final Set<String> AVAILABLE_IDS = new HashSet<String>();
		static {
			AVAILABLE_IDS.addAll(ImmutableList.copyOf(TimeZone.getAvailableIDs()));
		}
		
		/**
		 * The offset is the raw offset plus the DST savings if daylight time applies now. For
		 * example, -5h raw plus 1h savings gives -4h. That offset then stays fixed even after the
		 * zone's DST changes. A null id maps to UTC.
		 */
		public DateTimeZone getZone(String id) {
			if (id == null) {
				return DateTimeZone.UTC;
			}
			
			TimeZone tz = TimeZone.getTimeZone(id);
			if (tz == null) {
				return DateTimeZone.UTC;
			}
			
			int offs = tz.getRawOffset();
			if (tz.inDaylightTime(new Date())) {
				offs += tz.getDSTSavings();
			}
			
			return DateTimeZone.forOffsetMillis(offs);
		}
		
		public Set<String> getAvailableIDs() {
			return AVAILABLE_IDS;
		}
	}
}

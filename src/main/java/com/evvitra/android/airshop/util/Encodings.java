/*
 * Packs short upper-case codes into ints and back by treating each character as one digit in a
 * base equal to the alphabet's length. The leftmost character is the most significant digit. The
 * TLA alphabet gives base 27, and the CXR alphabet, which adds digits, gives base 37. Each public
 * helper fixes the alphabet and the width for one kind of code.
 */
package com.evvitra.android.airshop.util;

public class Encodings {
	/**
	 * Index 0 is a space, so a zero digit decodes as a space and short codes come back padded on
	 * the left.
	 */
	private static final String CXR_ALPHABET =
		" ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String TLA_ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
	
	/**
	 * Walks from the last character to the first, multiplying the place value by the radix each
	 * step. For "AB" with the TLA alphabet, B gives 2*1 and A gives 1*27, so the result is 29. A
	 * designator shorter than length makes getChars throw StringIndexOutOfBoundsException.
	 */
	public static int designator2number(String designator, String alphabet, int length) {
		int radix = alphabet.length();
		int d = 1;
		int v = 0;
		char[] chars = new char[length];
		designator.getChars(0, length, chars, 0);
		for (int i=length-1; i>=0; i--) {
			char c = chars[i];
			int pos = alphabet.indexOf(c);
			v = v + (d*pos);
			d = d * radix;
		}
		return v;
	}
	
	/**
	 * Emits the least significant digit first and reverses at the end. For 29 in base 27 with
	 * width 2, 29%27=2 gives 'B' and 29/27=1 gives 'A', so the result is "AB". For 2 the result is
	 * " B". Digits above the requested width are dropped without any error.
	 */
	public static String number2designator(int number,  String alphabet, int length) {
		// result
		StringBuffer out = new StringBuffer();
		int alpha = alphabet.length();
		
		for (int i=0; i<length; i++) {
			int index = number % alpha;
			char c = alphabet.charAt(index);
			out.append(c);
			number /= alpha;
		}
		
		return out.reverse().toString();
	}
	
	public static int string2TLA(String tla) {
		return designator2number(tla, TLA_ALPHABET, 3);
	}
	
	public static int string2country(String tla) {
		return designator2number(tla, TLA_ALPHABET, 2);
	}

	public static int airline2cxr(String airline) {
		return designator2number(airline, CXR_ALPHABET, 2);
	}
	
	public static String cxr2airline(int cxr) {
		return number2designator(cxr, CXR_ALPHABET, 2);
	}	
	
	public static String region2designator(int region) {
		return number2designator(region, TLA_ALPHABET, 2);
	}
	
	public static String tla2designator(int tla) {
		return number2designator(tla, TLA_ALPHABET, 3);
	}

	public static String cxr2designator(int cxr) {
		return number2designator(cxr, CXR_ALPHABET, 2);
	}
}

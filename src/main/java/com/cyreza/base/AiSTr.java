package com.cyreza.base;

/** String helpers for values read from and written to the database. */
public class AiSTr {

	/** Doubles single quotes so the value can stand inside a quoted SQL literal. */
	public static String dbEscape(String pValue) {
		if (pValue == null) {
			return "";
		}
		return pValue.replace("'", "''");
	}

	public static String denullifyString(String pValue) {
		return pValue == null ? "" : pValue;
	}

	/** A null or non-numeric value gives 0. */
	public static int denullifyInt(String pValue) {
		return stringToInt(pValue);
	}

	public static int stringToInt(String pValue) {
		if (pValue == null) {
			return 0;
		}
		try {
			return Integer.parseInt(pValue.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean dbToBool(int pValue) {
		return pValue == 1;
	}
}

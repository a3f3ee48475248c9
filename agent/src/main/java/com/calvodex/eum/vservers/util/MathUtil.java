package com.calvodex.eum.vservers.util;

public class MathUtil {

	/**
	 * Rounds half up to two decimals, e.g. 12.345 becomes 12.35.
	 */
	public static double roundToTwoDecimalPlaces(double value) {
		return Math.round(value * 100.0) / 100.0;
	}
}

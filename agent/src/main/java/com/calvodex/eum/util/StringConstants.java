/*
 * Holds shared character and string constants, such as separators and boolean words, so other
 * classes can reuse one literal instead of repeating it.
 */
package com.calvodex.eum.util;

public class StringConstants {

	public static final char NEW_LINE = '\n';
	public static final String TRUE_STRING="true";
	public static final String FALSE_STRING="false";
	public static final String EMPTY_STRING="";
	public static final char PERIOD = '.';
	public static final char DASH = '-';
	public static final String JSON = "json";
	public static final String EQUALS_TO = "=";
	public static final String YES="YES";
	public static final String COLON = ":";
}

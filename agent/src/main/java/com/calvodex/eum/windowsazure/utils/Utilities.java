/*
 * Static helpers for Azure table storage REST calls. They build query strings (plain key=value
 * lists, $filter clauses on property equality and on a time window, and $top), parse query strings
 * and HTTP-style date text, percent-encode a few characters, join blob path names, and read
 * streams into a string or a file. getFilterQueryString combines the others: it encodes each value
 * with encodeString and appends a window from getRangeInTimeQueryString.
 */
package com.calvodex.eum.windowsazure.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

public class Utilities {

	/**
	 * Keys come back sorted, since the map is a TreeMap. A single pair such as "a=1" is parsed
	 * too. A null or empty query gives an empty map.
	 */
	public static Map<String, List<String>> parseQueryString(final String query) {
		// Repeated names collect their values in order: b=2&a=1&a=3 gives {a=[1,3], b=[2]}. The
		// pair a=1=2 adds two values, 1 and 2. The pair a= adds the name with an empty list, since
		// split drops trailing empty parts. The empty segment in a=1&&b=2 fails the = check and
		// throws.
		Map<String, List<String>> parameters = new TreeMap<String, List<String>>();

		if (query == null || query.equals("")) {
			return parameters;
		}
		String[] params = query.split("&");
		for (String param : params) {
			if (!param.contains("=")) {
				throw new IllegalArgumentException("Query is invalid");
			}
			String[] nameValue = param.split("=");
			List<String> valueList = parameters.get(nameValue[0]);
			if (valueList == null) {
				valueList = new ArrayList<String>();
			}
			for (int i = 1; i < nameValue.length; i++) {
				valueList.add(nameValue[i]);
			}
			parameters.put(nameValue[0], valueList);
		}
		return parameters;
	}

	/**
	 * Appends to the file, never truncating it. Every line is rewritten with "\n" and encoded in
	 * the platform default charset, as it was read. A null stream writes nothing.
	 */
	public static void readStreamAndWriteInFile(final InputStream stream,
			final String fileName) throws FileNotFoundException, IOException {
		if (stream == null) {
			return;
		}

		BufferedReader reader;
		File f = new File(fileName);
		reader = new BufferedReader(new InputStreamReader(stream));
		DataOutputStream dos;
		try {
			dos = new DataOutputStream(new FileOutputStream(f, true));
		} catch (FileNotFoundException e) {
			throw e;
		}
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				dos.write((line + "\n").getBytes());
			}
			stream.close();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (dos != null) {
					dos.close();
				}
			} catch (IOException ioe) {
				throw ioe;
			}

		}
	}
	
	/**
	 * Keys come in Hashtable enumeration order, not insertion order, and values are not encoded.
	 * The counter puts & between pairs only, so {k=v} gives ?k=v, and an empty set gives "" rather
	 * than "?".
	 */
	public static String formQueryStringFromProperty(final Properties prop) {
		String toRet = "";

		if (prop.isEmpty()) {

			return toRet;
		}

		StringBuilder builder = new StringBuilder("?");

		int size = prop.size();

		int i = 0;

		Enumeration<Object> enu = prop.keys();

		while (enu.hasMoreElements()) {

			String key = (String) enu.nextElement();

			String value = prop.getProperty(key, "");

			builder.append(key + "=" + value);

			if (i++ < (size - 1)) {

				builder.append("&");
			}
		}

		toRet = builder.toString();

		return toRet;
	}
	
	public static Timestamp getTimestampFromString(final String timeStr) {

		SimpleDateFormat format = (SimpleDateFormat) DateFormat
				.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG,
						Locale.US);

		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		// The applied pattern replaces the format chosen above, and the zone letters in the text
		// fix the zone of the parsed instant.
		format.applyPattern("EEE, dd MMM yyyy HH:mm:ss z");

		Date date = null;

		try {
			date = format.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Unparseable text leaves date null once the stack trace prints, so this conversion throws
		// NullPointerException.
		return new java.sql.Timestamp((date).getTime());
	}
	
	public static String getRangeInTimeQueryString(int range,
			final boolean isBasedOnTimeStamp) {

		String toRet = "";
		
		// The window always reaches back from now by the given number of minutes.
		range = -Math.abs(range);

		// Pattern letter S is milliseconds, so three digits are padded on the right to 7 digits.
		String dateFormatStr = "yyyy-MM-dd'T'HH:mm:ss.SSS'0000'";

		DateFormat fmt = new SimpleDateFormat(dateFormatStr, Locale.US);

		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		GregorianCalendar calender = new GregorianCalendar();

		String endDate = fmt.format(calender.getTime());
		long endDateInLong = calender.getTimeInMillis();

		// A range of 30 puts the start thirty minutes before the end; a range of 0 gives equal
		// bounds.
		calender.add(GregorianCalendar.MINUTE, range);

		String startDate = fmt.format(calender.getTime());
		long startDateInLong = calender.getTimeInMillis();

		if (isBasedOnTimeStamp) {

			toRet = "(Timestamp%20ge%20datetime'" + startDate
					+ "')%20and%20(Timestamp%20le%20datetime'" + endDate + "')";

		} else {

			// Convert epoch millis to .NET ticks (100ns units since 0001-01-01)
			long endTimeInTicks = 621355968000000000L + (endDateInLong * 10000);

			// PartitionKey is compared as text, so each bound is written as zero-led decimal
			// ticks; text order agrees with numeric order only when the keys have equal length.
			// Epoch millisecond 0 becomes 0621355968000000000.
			endDate = "0" + endTimeInTicks;

			long startTimeInTicks = 621355968000000000L + (startDateInLong * 10000);

			startDate = "0" + startTimeInTicks;

			toRet = "(PartitionKey%20ge%20'" + startDate
					+ "')%20and%20(PartitionKey%20le%20'" + endDate + "')";
		}

		return toRet;
	}
	
	public static String encodeString(final String decodedStr) {

		String toRet = decodedStr;

		// % has to be replaced first, because if done last it would turn the %20 from a space into
		// %2520. Example: a b%c becomes a%20b%25c. Other characters, such as ' or &, stay as they
		// are.
		toRet = toRet.replaceAll("%", "%25");

		toRet = toRet.replaceAll("\\\\", "%5c");

		toRet = toRet.replaceAll(" ", "%20");

		toRet = toRet.replaceAll("#", "%23");

		toRet = toRet.replaceAll("/", "%2F");

		return toRet;
	}
	
	public static String getFilterQueryString(final Properties queryProps,
			boolean isBetweenTimeRange, int endTimeRange, boolean isTopEnabled, int topValue) {
		
		StringBuilder builder = new StringBuilder("?");

		// Example: props {PartitionKey=p}, a window of 10 and top 5 give
		// ?$top=5&$filter=(PartitionKey%20eq%20'p')%20and%20 followed by the PartitionKey tick
		// range. Keys are inserted unencoded.
		if(isTopEnabled & topValue > 0){
			
			builder.append("$top=" + topValue + "&");
		}
		
		int i = 0;

		int size = queryProps.size();
		
		builder.append("$filter=");
		
		if (!queryProps.isEmpty()) {

			Enumeration<Object> enu = queryProps.keys();

			while (enu.hasMoreElements()) {

				String key = (String) enu.nextElement();

				String value = queryProps.getProperty(key);

				builder.append("(" + key + "%20eq%20'" + encodeString(value)
						+ "')");

				if (i++ < (size - 1)) {

					builder.append("%20and%20");
				}
			}
		}

		if (isBetweenTimeRange) {
			// A ) already in the builder means a clause was written. With no properties the window
			// stands alone, and with neither the result is ?$filter= with nothing after it.
			if (builder.indexOf(")", 0) != -1) {

				builder.append("%20and%20");
			}

			// endTimeRange gives the window length in minutes, reaching back from now.
			builder.append(getRangeInTimeQueryString(endTimeRange,false));
		}

		return builder.toString();
	}
	
	public static String getBlobName(String deploymentId, String roleName, String roleInstanceName){
		
		StringBuilder builder = new StringBuilder();
		builder.append(deploymentId);
		builder.append("/");
		builder.append(roleName);
		builder.append("/");
		builder.append(roleInstanceName);
		return builder.toString();
	}
	
	/**
	 * Every line, the last included, ends with \n, so \r\n endings become \n and an empty stream
	 * gives "". An IOException while reading returns null, and the stream is closed on every path.
	 */
	public static String getStringFromStream(InputStream stream){
		
		String toRet = null;
		
		if(stream == null){
			return toRet;
		}

		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		final String lineSepartor = "\n";
		String line = null;
		
		try{
			
			reader = new BufferedReader(new InputStreamReader(stream));
			
			while((line = reader.readLine()) != null){
				
				builder.append(line + lineSepartor);
			}
			
			toRet = builder.toString();
			
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			
			try {
				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
		
		return toRet;
	}
}

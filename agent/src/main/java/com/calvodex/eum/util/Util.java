package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xbill.DNS.ResolverConfig;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.PollerUpgradeFailureErrorCode;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.dns.util.Lookup;
import com.calvodex.eum.traceroute.datacollection.TraceRouteDataCollector;
import com.calvodex.eum.traceroute.util.TracerouteAnalyzer;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.jayway.jsonpath.JsonPath;

public class Util
{
	// APM server connection (AppServer.xml), set by AMServerManager
	public static String hostname = "";
	public static String portNo = "";
	public static String apiKey = "";
	public static String useRunTime = "false";
	public static String proxyType = "0";
	public static String proxyHost = "";
	public static String proxyPort = "";
	public static String proxyUsername = "";
	public static String proxyPassword = "";
	public static String proxyBypass = "";
	public static boolean isAPMReachable = false;
	// Message keys shown on the web console
	public static String errorMessage = "";
	public static String agentLowerVersionMsg = "";
	public static String chromeSuggestion = "";
	public static String driverSuggestion = "";
	public static boolean showChromeUpdateMsg = false;
	public static boolean showEdgeUpdateMsg = false;

	// key (TYPE_browser_version) + ".dockerWaitTime" / ".browserWaitTime" / ".count"
	public static ConcurrentHashMap<String, AtomicLong> dockerStatsMap = new ConcurrentHashMap<String, AtomicLong>();

	// A host name (labels of letters, digits, '-' and '_'), an IPv4 address or an IPv6 address
	public static final Pattern REGEX_HOSTNAME_OR_IP_ADDRESSES = Pattern.compile(
			"^(([a-zA-Z0-9_]|[a-zA-Z0-9_][a-zA-Z0-9_\\-]*[a-zA-Z0-9_])\\.)*([a-zA-Z0-9_]|[a-zA-Z0-9_][a-zA-Z0-9_\\-]*[a-zA-Z0-9_])\\.?$"
			+ "|^\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.%a-zA-Z0-9]*\\]?$");

	private static final Pattern IPV4_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

	private static final String MAIL_SERVER_PROPS = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "MailServer.properties";

	private static final String MTR_DIRECTORY = System.getProperty("eum.home") + File.separator + "temp" + File.separator + "mtr";

	// Returns the value of key from the configuration as text, or def when it is absent
	public static String getProperty(Hashtable config, String key, String def)
	{
		if(config == null || key == null)
		{
			return def;
		}
		Object value = config.get(key);
		return value == null ? def : value.toString();
	}

	public static String getProperty(Properties props, String key, String def)
	{
		if(props == null || key == null)
		{
			return def;
		}
		return props.getProperty(key, def);
	}

	public static String getStackTrace(Throwable t)
	{
		if(t == null)
		{
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// Adds one <Value> child per value to a tabular <Row>
	public static void addRowElement(Document doc, Element row, String value)
	{
		Element valueNode = doc.createElement("Value");
		valueNode.appendChild(doc.createTextNode(value == null ? "" : value));
		row.appendChild(valueNode);
	}

	public static void addRowElement(Document doc, Element row, String[] values)
	{
		if(values == null)
		{
			return;
		}
		for(String value : values)
		{
			addRowElement(doc, row, value);
		}
	}

	public static String escapeXML(String str)
	{
		return RBMUtility.escapeXML(str);
	}

	// null becomes ""
	public static String trim(String str)
	{
		return str == null ? "" : str.trim();
	}

	// def when str is null or blank
	public static String trim(String str, String def)
	{
		if(str == null || str.trim().length() == 0)
		{
			return def;
		}
		return str.trim();
	}

	public static boolean isEmpty(String str)
	{
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotEmpty(String str)
	{
		return !isEmpty(str);
	}

	public static int parseInt(String str, int def)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public static long parseLong(String str, long def)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch(Exception e)
		{
			return def;
		}
	}

	public static double parseDouble(String str, double def)
	{
		try
		{
			return Double.parseDouble(str.trim());
		}
		catch(Exception e)
		{
			return def;
		}
	}

	// "true"/"false" in any case, else def
	public static boolean getBooleanValue(String str, boolean def)
	{
		if(str == null)
		{
			return def;
		}
		str = str.trim();
		if(str.equalsIgnoreCase("true"))
		{
			return true;
		}
		if(str.equalsIgnoreCase("false"))
		{
			return false;
		}
		return def;
	}

	public static boolean getBooleanProperty(Hashtable config, String key, boolean def)
	{
		return getBooleanValue(getProperty(config, key, null), def);
	}

	public static int getIntProperty(Hashtable config, String key, int def)
	{
		return parseInt(getProperty(config, key, null), def);
	}

	public static String findReplace(String str, String find, String replace)
	{
		return FormatUtil.findReplace(str, find, replace);
	}

	public static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		return os != null && os.toLowerCase().startsWith("windows");
	}

	// null when the file cannot be read
	public static Properties getFileAsProperties(String fileName)
	{
		File file = new File(fileName);
		if(!file.isFile())
		{
			return null;
		}
		Properties props = new Properties();
		try(InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to read " + fileName + " : " + getStackTrace(e));
			return null;
		}
		return props;
	}

	public static void updatePropertyFile(String fileName, Properties props)
	{
		try(OutputStream out = new FileOutputStream(fileName))
		{
			props.store(out, null);
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to write " + fileName + " : " + getStackTrace(e));
		}
	}

	// Text encrypted with AES-128/CBC under a key derived (SHA-256) from keyText, as hex: IV then cipher text
	public static String getAesEncryptedHexString(String plainText, String keyText)
	{
		try
		{
			byte[] iv = new byte[16];
			new java.security.SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getAesKey(keyText), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return toHex(iv) + toHex(encrypted);
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to encrypt : " + getStackTrace(e));
			return null;
		}
	}

	public static String getAesDecryptedHexString(String hexText, String keyText)
	{
		try
		{
			byte[] data = fromHex(hexText);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getAesKey(keyText), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to decrypt : " + getStackTrace(e));
			return null;
		}
	}

	private static SecretKeySpec getAesKey(String keyText) throws Exception
	{
		byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	// Build number of a version, its digits: "19.4.0" gives "1940"
	public static String getBuildNo(String version)
	{
		return version == null ? "" : version.replaceAll("[^0-9]", "");
	}

	// currenttime: the data center's clock in ms; the difference to ours is kept in ObjectHolder
	public static void setServerAgentTimeDiff(String currenttime, String tz)
	{
		try
		{
			long diff = Long.parseLong(currenttime.trim()) - System.currentTimeMillis();
			ObjectHolder.getInstance().setServerAgentTimeDiff(diff);
			EUMLog.log("AGENT", "Server time difference : " + diff + " ms, server time zone : " + tz);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "Invalid server time " + currenttime + " : " + e);
		}
	}

	// Apm error message key of an error code
	public static String getApmErrKey(int errorCode)
	{
		return "dc.errorcode." + errorCode;
	}

	// Sets the error attributes of a DC root node
	public static void setErrorMsg(Element rootNode, String scriptAvailability, String responseTime, String scriptMsg, String customErrMsg, String errorCode)
	{
		rootNode.setAttribute("script_availability", scriptAvailability);
		rootNode.setAttribute("script_responsetime", responseTime);
		rootNode.setAttribute("script_message", scriptMsg);
		rootNode.setAttribute("custom_dc_error_message", customErrMsg);
		rootNode.setAttribute("custom_dc_error_code", errorCode);
	}

	// Numeric value of an attribute of the root node, 0 when absent or not a number
	public static double fetchDoubleValueFromRootNode(Element rootNode, String attribute)
	{
		return parseDouble(rootNode.getAttribute(attribute), 0);
	}

	// current - previous; -1 when there is no previous value
	public static double getDiffDoubleValue(double current, Double previous)
	{
		if(previous == null)
		{
			return -1;
		}
		return current - previous.doubleValue();
	}

	public static String getReponseInXml(Document doc)
	{
		StringWriter sw = new StringWriter();
		try
		{
			Transformer transformer = SecurityUtil.createTransformerFactory(false).newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to convert the response to XML : " + getStackTrace(e));
		}
		return sw.toString();
	}

	// Puts the document as XML under xmlResponse
	public static HashMap getReponseInMap(Document doc, HashMap map)
	{
		map.put("xmlResponse", getReponseInXml(doc));
		return map;
	}

	// <DC name="value" .../>
	public static String getResponseAsXML(Map<String, String> attributes)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>\n<DC");
		for(Map.Entry<String, String> entry : attributes.entrySet())
		{
			sb.append(" ").append(entry.getKey()).append("=\"").append(escapeXML(entry.getValue())).append("\"");
		}
		return sb.append("/>").toString();
	}

	// Gives every TABULAR node the Type and Delimeter attributes the other table writers set
	public static void formatTabularData(Document doc)
	{
		NodeList tables = doc.getElementsByTagName("TABULAR");
		for(int i = 0; i < tables.getLength(); i++)
		{
			Element table = (Element) tables.item(i);
			if(!table.hasAttribute("Type"))
			{
				table.setAttribute("Type", "Table");
			}
			if(!table.hasAttribute("Delimeter"))
			{
				table.setAttribute("Delimeter", "|");
			}
		}
	}

	// Report of a stopped agent or poller
	public static String getServerDownXml(String mid, String locid, String reason)
	{
		return "<?xml version=\"1.0\" standalone=\"no\"?><APP><DC mid=\"" + escapeXML(mid) + "\" locid=\"" + escapeXML(locid)
				+ "\" availability=\"0\" ct=\"" + OnPremisePollerUtil.getPollerSynchronizedCurrentTime() + "\" reason=\"" + escapeXML(reason) + "\"/></APP>";
	}

	// The data collection for a monitor type, as AgentExecutor does it; null when no collector runs
	public static HashMap doDataCollection(boolean discovery, String mt, Hashtable config)
	{
		try
		{
			if(discovery)
			{
				return ObjectHolder.getDiscoveryInstance(mt).discover(config);
			}
			return ObjectHolder.getDCInstance(mt).startDatacollection(config);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "[ " + config.get("mid") + " ] No data collection for " + mt + " : " + getStackTrace(e));
			return null;
		}
	}

	// Answer to a check whose configuration the agent does not hold
	public static String getConfigNotInSyncErrorResponse()
	{
		return "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC error_code=\"" + Constants.CONFIG_NOT_IN_SYNC
				+ "\" availability=\"0\" error_reason=\"Configuration not in sync\">\n</DC>";
	}

	// Id of a child resource from CHILD_IDS ({alias: {"Values": {UUID or name: id}}}), "" when not known
	public static String getChildId(String alias, Element elem, Hashtable props)
	{
		Object childIds = props == null ? null : props.get("CHILD_IDS");
		if(alias == null || !(childIds instanceof JSONObject))
		{
			return "";
		}
		JSONObject aliasIds = ((JSONObject) childIds).optJSONObject(alias);
		JSONObject values = aliasIds == null ? null : aliasIds.optJSONObject("Values");
		if(values == null)
		{
			return "";
		}
		for(String attribute : new String[] {"UUID", "NAME", "Name"})
		{
			String key = elem.getAttribute(attribute);
			if(!key.isEmpty() && values.has(key))
			{
				return values.optString(key);
			}
		}
		return "";
	}

	// Key of a monitor of this poller in the MonitorConfDetails caches
	public static String getMonitorId(String mid, String mt)
	{
		return MonitorsUtil.constructMonitorKey("s24x7+", ServerAgentConstants.getAgentUniqueID(), "", "", mt, mid);
	}

	// True when the last upgrade failed its checksum check (reported with the next config request)
	public static boolean checkForChecksumMatchingFailue()
	{
		return String.valueOf(PollerUpgradeFailureErrorCode.CHECKSUM_VALIDATION_FAILED.value).equals(OnPremisePollerUtil.getPollerUpgradeErrorCode());
	}

	// "1", "yes" and "true" become "true"; "0", "no" and "false" become "false"
	public static Hashtable replaceValues(Hashtable config, String key)
	{
		Object value = config.get(key);
		if(value != null)
		{
			String str = value.toString().trim();
			if(str.equals("1") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("true"))
			{
				config.put(key, "true");
			}
			else if(str.equals("0") || str.equalsIgnoreCase("no") || str.equalsIgnoreCase("false"))
			{
				config.put(key, "false");
			}
		}
		return config;
	}

	// JSON text as Hashtable (objects) and ArrayList (arrays)
	public static Object getObject(String json)
	{
		return JSONUtil.getObject(json);
	}

	// Quoted terms stay whole: "a b" c gives [a b, c]
	public static ArrayList<String> getStrings(String content, boolean openDoubleQuotes)
	{
		if(content == null)
		{
			return new ArrayList<String>();
		}
		return ResponseValidationUtil.parseContentCheckValues(content, openDoubleQuotes);
	}

	// The strings that failed: absent ones when shouldBePresent, else present ones; "" when none
	public static String doStringAvailabilityCheckAndFormat(String response, ArrayList<String> strings, boolean caseSensitive, boolean shouldBePresent, StringBuilder logs)
	{
		StringBuilder failed = new StringBuilder();
		if(response == null || strings == null)
		{
			return "";
		}
		String text = caseSensitive ? response : response.toLowerCase();
		for(String str : strings)
		{
			boolean present = text.contains(caseSensitive ? str : str.toLowerCase());
			if(present != shouldBePresent)
			{
				failed.append(failed.length() > 0 ? ", " : "").append(str);
			}
		}
		if(failed.length() > 0 && logs != null)
		{
			logs.append(shouldBePresent ? " Strings not present : " : " Strings present : ").append(failed);
		}
		return failed.toString();
	}

	// True when the pattern is NOT found in the response
	public static boolean doRegExCheck(String regex, String response, StringBuilder logs)
	{
		try
		{
			return !Pattern.compile(regex).matcher(response).find();
		}
		catch(Exception e)
		{
			if(logs != null)
			{
				logs.append(" Invalid regular expression " + regex + " : " + e);
			}
			return true;
		}
	}

	// The JSON paths that found nothing, joined by ", "; "" when all found a value
	public static String doJSONCheck(String response, JSONArray jsonPaths, StringBuilder logs)
	{
		StringBuilder failed = new StringBuilder();
		Object document;
		try
		{
			document = com.jayway.jsonpath.Configuration.defaultConfiguration().jsonProvider().parse(response);
		}
		catch(Exception e)
		{
			logs.append(" Invalid JSON Response. " + e);
			return " Invalid JSON Response";
		}
		for(int i = 0; i < jsonPaths.length(); i++)
		{
			String path = jsonPaths.optString(i);
			try
			{
				Object value = JsonPath.read(document, path);
				if(value == null || (value instanceof List && ((List) value).isEmpty()) || value.toString().isEmpty())
				{
					failed.append(failed.length() > 0 ? ", " : "").append(path);
					logs.append(" Value not present for " + path);
				}
			}
			catch(Exception e)
			{
				failed.append(failed.length() > 0 ? ", " : "").append(path);
				logs.append(" Invalid JSON path " + path + " : " + e);
			}
		}
		return failed.toString();
	}

	// Headers "name: value" separated by <br/> or line breaks, by lower-cased name
	public static Map<String, List<String>> parseResponseHeader(String headers)
	{
		Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
		if(headers == null)
		{
			return headerMap;
		}
		for(String line : headers.split("<br/>|\r?\n"))
		{
			int index = line.indexOf(':');
			if(index <= 0)
			{
				continue;
			}
			String name = line.substring(0, index).trim().toLowerCase();
			headerMap.computeIfAbsent(name, k -> new ArrayList<String>()).add(line.substring(index + 1).trim());
		}
		return headerMap;
	}

	// mismatchHeaders: headers whose value lacks an expected string; missingHeaders: headers not sent
	public static HashMap<String, String> doResponseHeaderCheck(Map<String, List<String>> actual, Map<String, ? extends List<String>> expected, StringBuilder logs)
	{
		StringBuilder mismatch = new StringBuilder();
		StringBuilder missing = new StringBuilder();
		for(Map.Entry<String, ? extends List<String>> entry : expected.entrySet())
		{
			List<String> values = actual.get(entry.getKey().toLowerCase());
			if(values == null)
			{
				missing.append(missing.length() > 0 ? ", " : "").append(entry.getKey());
				continue;
			}
			for(String expectedValue : entry.getValue())
			{
				boolean found = false;
				for(String value : values)
				{
					if(value.contains(expectedValue))
					{
						found = true;
						break;
					}
				}
				if(!found)
				{
					mismatch.append(mismatch.length() > 0 ? ", " : "").append(entry.getKey());
					break;
				}
			}
		}
		if(logs != null && (mismatch.length() > 0 || missing.length() > 0))
		{
			logs.append(" Response header check : missing=" + missing + " mismatch=" + mismatch);
		}
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("mismatchHeaders", mismatch.toString());
		result.put("missingHeaders", missing.toString());
		return result;
	}

	// Codes like "100:399,401": ranges and single codes
	public static boolean upStatusCodeCheck(int statusCode, String upStatusCodes)
	{
		for(String part : upStatusCodes.split(","))
		{
			String[] range = part.trim().split(":");
			int from = parseInt(range[0], -1);
			int to = range.length > 1 ? parseInt(range[1], -1) : from;
			if(statusCode >= from && statusCode <= to)
			{
				return true;
			}
		}
		return false;
	}

	// True when the length moved from the previous one by more than threshold percent
	public static boolean isContentLengthChanged(long previousLength, long currentLength, double threshold, String id, boolean printLogs, String module)
	{
		if(previousLength <= 0 || threshold < 0)
		{
			return false;
		}
		double change = Math.abs(currentLength - previousLength) * 100.0 / previousLength;
		if(printLogs)
		{
			EUMLog.log(module, "[" + id + "] content length " + previousLength + " -> " + currentLength + " changed by " + change + "% (threshold " + threshold + "%)");
		}
		return change > threshold;
	}

	public static String getMD5String(String text)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch(Exception e)
		{
			return "";
		}
	}

	// SHA-256 of the file, hex
	public static String findCheckSum(String filePath) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try(InputStream in = new FileInputStream(filePath))
		{
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
			}
		}
		return toHex(digest.digest());
	}

	// Shows only the first and last character
	public static String maskData(String data)
	{
		if(data == null || data.length() < 3)
		{
			return data == null ? null : "***";
		}
		return data.charAt(0) + "***" + data.charAt(data.length() - 1);
	}

	// Keeps printable characters
	public static String removeJunkCharacters(String str)
	{
		return str == null ? null : str.replaceAll("[^\\x20-\\x7E\\p{L}\\p{N}]", "").trim();
	}

	// Replaces the text of the named groups that matched
	public static String replaceMatchedGroups(String str, String replacement, Pattern pattern, String[] groups)
	{
		StringBuilder sb = new StringBuilder();
		Matcher matcher = pattern.matcher(str);
		int last = 0;
		while(matcher.find())
		{
			for(String group : groups)
			{
				int start;
				try
				{
					start = matcher.start(group);
				}
				catch(IllegalArgumentException e)
				{
					continue;
				}
				if(start >= last)
				{
					sb.append(str, last, start).append(replacement);
					last = matcher.end(group);
				}
			}
		}
		return sb.append(str.substring(last)).toString();
	}

	// Path and query of a URL ("/" when it has no path)
	public static String getURI(String url)
	{
		try
		{
			URI uri = new URI(url);
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
		}
		catch(Exception e)
		{
			return url;
		}
	}

	public static String getHost(String url)
	{
		try
		{
			return new URI(url).getHost();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// The host of a URL or "host:port", null when none can be read
	public static String extractHostFromString(String str)
	{
		if(str == null)
		{
			return null;
		}
		String value = str.trim();
		if(!value.contains("://"))
		{
			value = "http://" + value;
		}
		String host = getHost(value);
		if(host != null && host.startsWith("[") && host.endsWith("]"))
		{
			host = host.substring(1, host.length() - 1);
		}
		return host;
	}

	public static boolean isValidURL(String url)
	{
		try
		{
			new URL(url).toURI();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean isIPV4Address(String address)
	{
		return address != null && IPV4_PATTERN.matcher(address.trim()).matches();
	}

	public static boolean isIPV6Address(String address)
	{
		if(address == null || !address.contains(":"))
		{
			return false;
		}
		String value = address.trim();
		if(value.startsWith("[") && value.endsWith("]"))
		{
			value = value.substring(1, value.length() - 1);
		}
		if(!value.matches("[0-9a-fA-F:.]+(%[\\w.]+)?"))
		{
			return false;
		}
		try
		{
			return InetAddress.getByName(value) instanceof Inet6Address;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean isValidIPv6AddressFormat(String address)
	{
		return isIPV6Address(address);
	}

	// An IPv4 or IPv6 address (not a host name)
	public static boolean isValidAddressFormat(String address)
	{
		return isIPV4Address(address) || isIPV6Address(address);
	}

	// IPv6 addresses in brackets, for URLs
	public static String getLiteralAddress(String host)
	{
		if(isIPV6Address(host) && !host.startsWith("["))
		{
			return "[" + host + "]";
		}
		return host;
	}

	// ip4 and ip6: the addresses of each family
	public static Properties getIPvTypes(ArrayList<String> addresses)
	{
		ArrayList<String> ip4 = new ArrayList<String>();
		ArrayList<String> ip6 = new ArrayList<String>();
		if(addresses != null)
		{
			for(String address : addresses)
			{
				if(isIPV6Address(address))
				{
					ip6.add(address);
				}
				else if(isIPV4Address(address))
				{
					ip4.add(address);
				}
			}
		}
		Properties props = new Properties();
		props.put("ip4", ip4);
		props.put("ip6", ip6);
		return props;
	}

	// Name of the first active interface with an IPv6 address (for ping6 -I)
	public static String getNetworkInterfaceName()
	{
		try
		{
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(!ni.isUp() || ni.isLoopback())
				{
					continue;
				}
				for(InetAddress address : Collections.list(ni.getInetAddresses()))
				{
					if(address instanceof Inet6Address)
					{
						return ni.getName();
					}
				}
			}
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to read the network interfaces : " + e);
		}
		return null;
	}

	// The moConfig block of a DC response: the addresses of fqdn, resolved when none are given
	public static void writeMoConfigXMLData(StringBuilder sb, String fqdn, ArrayList<String> ips, boolean doLookup, StringBuilder logs)
	{
		ArrayList<String> addresses = ips == null ? new ArrayList<String>() : ips;
		if(ips == null && doLookup && fqdn != null)
		{
			try
			{
				for(InetAddress address : InetAddress.getAllByName(fqdn))
				{
					if(!addresses.contains(address.getHostAddress()))
					{
						addresses.add(address.getHostAddress());
					}
				}
			}
			catch(Exception e)
			{
				logs.append(" moConfig lookup of " + fqdn + " failed : " + e);
			}
		}
		Properties types = getIPvTypes(addresses);
		sb.append("\n<UPDATE-MO-CONFIG>");
		sb.append("\n<PARENT-MO");
		sb.append(" FQDN=\"").append(escapeXML(fqdn)).append("\"");
		sb.append(" IPv4_ADDRESS=\"").append(types.get("ip4")).append("\"");
		sb.append(" IPv6_ADDRESS=\"").append(escapeXML(new JSONArray((ArrayList<String>) types.get("ip6")).toString())).append("\"");
		sb.append("/>");
		sb.append("\n<CHILD-MO");
		sb.append("/>");
		sb.append("\n</UPDATE-MO-CONFIG>");
	}

	// Host part of the key the RBM scripts are encrypted with
	public static String getHostInfo(boolean isProbe)
	{
		if(isProbe)
		{
			return ServerAgentConstants.getAgentUniqueID();
		}
		return ServerAgentConstants.getHostName();
	}

	// True while nothing listens on the local port
	public static boolean checkPort(int port)
	{
		try(ServerSocket socket = new ServerSocket(port))
		{
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	// The JVM locale's decimal separator
	public static String getSystemDecimalPoint()
	{
		return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
	}

	// After ping accepted the other separator: keep it (ping.decimal.point in serveragent.config)
	public static void switchPingDecimalPoint(String currentDecimalPoint, StringBuilder logs)
	{
		ServerAgentConstants.ping_decimal_point = ".".equals(currentDecimalPoint) ? "," : ".";
		Properties config = ServerAgentConstants.getAgentConfig();
		config.setProperty("ping.decimal.point", ServerAgentConstants.ping_decimal_point);
		ServerAgentConstants.setAgentConfig(config);
		if(logs != null)
		{
			logs.append(" ping decimal point switched to " + ServerAgentConstants.ping_decimal_point);
		}
	}

	// lang-code : lower-case error texts of ping
	public static Map<String, String[]> getLanguageSpecificPingErrorString()
	{
		Map<String, String[]> messages = new HashMap<String, String[]>();
		messages.put("ENGLISH-" + Constants.DC_UNKOWNHOST_ERR, new String[] {"unknown host", "name or service not known", "could not find host", "temporary failure in name resolution", "cannot resolve"});
		messages.put("ENGLISH-" + Constants.DC_HOST_UNREACHABLE, new String[] {"destination host unreachable"});
		messages.put("ENGLISH-" + Constants.DC_NETWORK_UNREACHABLE, new String[] {"destination net unreachable", "network is unreachable"});
		messages.put("ENGLISH-" + Constants.DC_CONNECT_TIMEOUT, new String[] {"request timed out"});
		messages.put("ENGLISH-" + Constants.PING_PACKET_FILTERED, new String[] {"packet filtered", "communication prohibited by filter"});
		messages.put("ENGLISH-" + Constants.PING_PACKETS_EXPIRED_IN_TRANSIT, new String[] {"ttl expired in transit", "time to live exceeded"});
		messages.put("ENGLISH-" + Constants.ADDRESS_FAMILY_NOT_SUPPORTED, new String[] {"address family not supported", "address family for hostname not supported"});
		messages.put("ENGLISH-" + Constants.DC_LOCATION_DOWN, new String[] {"general failure"});
		messages.put("ENGLISH-" + Constants.ICMP_PACKET_MTU_BREACHED, new String[] {"message too long", "packet needs to be fragmented", "frag needed"});
		return messages;
	}

	// lang-os-receivedPacket (splits the lower-cased output per reply), -statistics, -success
	public static Map<String, String> getLanguageSpecificPingOutputPatterns()
	{
		Map<String, String> patterns = new HashMap<String, String>();
		patterns.put("ENGLISH-linux-receivedPacket", "icmp_seq=");
		patterns.put("ENGLISH-linux-statistics", "ping statistics");
		patterns.put("ENGLISH-linux-success", "ttl=");
		patterns.put("ENGLISH-windows-receivedPacket", "reply from |request timed out");
		patterns.put("ENGLISH-windows-statistics", "ping statistics");
		patterns.put("ENGLISH-windows-success", "ttl=");
		return patterns;
	}

	// Output of a command (run without a shell), or null when it fails or exceeds timeout ms
	public static String getRunTimeOutput(String command, long timeout, Logger logger)
	{
		Process process = null;
		try
		{
			process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
			final InputStream in = process.getInputStream();
			final StringBuilder output = new StringBuilder();
			Thread reader = new Thread(() -> {
				try(BufferedReader br = new BufferedReader(new InputStreamReader(in)))
				{
					String line;
					while((line = br.readLine()) != null)
					{
						synchronized(output)
						{
							output.append(line).append("\n");
						}
					}
				}
				catch(Exception e)
				{
					// the stream closes when the process is destroyed
				}
			});
			reader.start();
			if(!process.waitFor(timeout, TimeUnit.MILLISECONDS))
			{
				logger.log(Level.WARNING, "Command timed out after " + timeout + " ms : " + command);
				process.destroyForcibly();
				return null;
			}
			reader.join(5000);
			synchronized(output)
			{
				return output.toString();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Unable to run " + command + " : " + e);
			if(process != null)
			{
				process.destroyForcibly();
			}
			return null;
		}
	}

	// Traceroute of trConfig's target, analysed; "" when none was got
	public static String getTraceRouteAnalysedOutput(Hashtable<String, String> trConfig, StringBuilder logs)
	{
		try
		{
			HashMap result = new TraceRouteDataCollector().startDatacollection(trConfig);
			String xml = (String) result.get("xmlResponse");
			if(xml == null || xml.indexOf("<?xml") < 0)
			{
				return "";
			}
			xml = xml.substring(xml.indexOf("<?xml"));
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			String output = root.getAttribute("tracerouteoutput");
			if(output.isEmpty())
			{
				return "";
			}
			return new TracerouteAnalyzer().analyzeTraceroute(trConfig.get("mid"), output, true);
		}
		catch(Exception e)
		{
			logs.append(" Traceroute failed : " + getStackTrace(e));
			return "";
		}
	}

	// Keeps an MTR result of a monitor and location for setIdealMTROutputInRCA
	public static void saveMTRData(HashMap mtrData)
	{
		try
		{
			String xml = (String) mtrData.get("xmlResponse");
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.substring(xml.indexOf("<?xml"))))).getDocumentElement();
			File dir = new File(MTR_DIRECTORY);
			dir.mkdirs();
			File file = new File(dir, root.getAttribute("mid") + "_" + root.getAttribute("location_Id") + ".xml");
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		catch(Exception e)
		{
			EUMLog.log("COMMONDC", "Unable to save MTR data : " + getStackTrace(e));
		}
	}

	// The RCA content with the MTR kept for the monitor and location (idealMTR), null when none is kept
	public static String setIdealMTROutputInRCA(String mid, String locid, String locIP, String content)
	{
		File file = new File(MTR_DIRECTORY, mid + "_" + locid + ".xml");
		if(!file.exists())
		{
			return null;
		}
		try
		{
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			JSONObject ideal = new JSONObject();
			ideal.put("ct", root.getAttribute("ct"));
			ideal.put("locIP", locIP);
			ideal.put("mtrOutput", root.getAttribute("mtrOutput"));
			ideal.put("mtrDetails", root.getAttribute("mtrDetails"));
			JSONObject json = new JSONObject(content);
			json.put("idealMTR", ideal);
			return json.toString();
		}
		catch(Exception e)
		{
			EUMLog.log("RCADC", "Unable to add the MTR data of " + mid + " : " + getStackTrace(e));
			return null;
		}
	}

	public static boolean createDirectory(String path, StringBuilder logs)
	{
		File dir = new File(path);
		if(dir.isDirectory() || dir.mkdirs())
		{
			return true;
		}
		logs.append("Unable to create the directory " + path);
		return false;
	}

	public static boolean deleteFile(String fileName, Logger logger)
	{
		File file = new File(fileName);
		boolean deleted = file.delete();
		if(!deleted && logger != null)
		{
			logger.log(Level.INFO, "Unable to delete " + fileName + " (exists=" + file.exists() + ")");
		}
		return deleted;
	}

	public static void deleteDirectory(File dir)
	{
		SupportZip.deleteDirectory(dir);
	}

	// Deletes the files of dir whose names start with prefix, last changed more than age ms ago
	public static void deleteOldFiles(File dir, String prefix, long age)
	{
		File[] files = dir.listFiles();
		if(files == null)
		{
			return;
		}
		long limit = System.currentTimeMillis() - age;
		for(File file : files)
		{
			if(file.isFile() && file.getName().startsWith(prefix) && file.lastModified() < limit)
			{
				file.delete();
			}
		}
	}

	public static void doFileCopy(String source, String destination) throws Exception
	{
		Files.copy(new File(source).toPath(), new File(destination).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	public static String readFile(String fileName)
	{
		try
		{
			return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to read " + fileName + " : " + e);
			return "";
		}
	}

	// Replaces each params[i][0] in the file by params[i][1]
	public static void replaceParamsInFile(String fileName, String[][] params) throws Exception
	{
		String content = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		for(String[] param : params)
		{
			content = findReplace(content, param[0], param[1]);
		}
		Files.write(new File(fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	// Each file as an entry of the zip, by its name
	public static boolean createZipFile(ArrayList<String> files, String zipFileName)
	{
		try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName)))
		{
			for(String fileName : files)
			{
				File file = new File(fileName);
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
			return true;
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to create " + zipFileName + " : " + getStackTrace(e));
			return false;
		}
	}

	// Extracts the zip into destination; the paths of the extracted files
	public static ArrayList<String> unZipFile(String destination, String zipFileName)
	{
		ArrayList<String> files = new ArrayList<String>();
		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFileName)))
		{
			File destDir = new File(destination).getCanonicalFile();
			ZipEntry entry;
			while((entry = zis.getNextEntry()) != null)
			{
				File file = new File(destDir, entry.getName()).getCanonicalFile();
				if(!file.toPath().startsWith(destDir.toPath()))
				{
					continue;
				}
				if(entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				Files.copy(zis, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				files.add(file.getPath());
			}
		}
		catch(Exception e)
		{
			EUMLog.log("Unable to extract " + zipFileName + " : " + getStackTrace(e));
		}
		return files;
	}

	public static boolean isValidZipFile(File file)
	{
		try(ZipFile zip = new ZipFile(file))
		{
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static double getSizeInKB(long bytes)
	{
		return bytes / 1024.0;
	}

	public static double getSizeInMB(long bytes)
	{
		return bytes / (1024.0 * 1024.0);
	}

	// In the data center, files under the server's own folders are allowed as well
	public static boolean isWhiteListedPathInIDC(String path)
	{
		if(path == null)
		{
			return false;
		}
		for(String dir : new String[] {System.getProperty("webnms.rootdir"), System.getProperty("server.dir")})
		{
			try
			{
				if(dir != null && new File(path).getCanonicalFile().toPath().startsWith(new File(dir).getCanonicalFile().toPath()))
				{
					return true;
				}
			}
			catch(Exception e)
			{
				// not a usable folder
			}
		}
		return false;
	}

	public static KeyManager[] getKeyManagers(File keyStoreFile, String password, StringBuilder logs) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] pass = password == null ? new char[0] : password.toCharArray();
		try(InputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		logs.append(" Key managers loaded from " + keyStoreFile.getName());
		return kmf.getKeyManagers();
	}

	// Single-label host on a poller: the system's search domains, else the name server's domain
	public static void setSearchPath(Lookup lookup, String host, String nameServer, Logger logger)
	{
		Set<String> searchPath = new LinkedHashSet<String>();
		try
		{
			for(org.xbill.DNS.Name name : ResolverConfig.getCurrentConfig().searchPath())
			{
				searchPath.add(name.toString());
			}
			if(searchPath.isEmpty() && nameServer != null)
			{
				String canonicalName = InetAddress.getByName(nameServer).getCanonicalHostName();
				if(!isValidAddressFormat(canonicalName) && canonicalName.contains("."))
				{
					searchPath.add(canonicalName.substring(canonicalName.indexOf('.') + 1));
				}
			}
			logger.log(Level.INFO, "Search path for " + host + " : " + searchPath);
			if(!searchPath.isEmpty())
			{
				lookup.setSearchPath(searchPath.toArray(new String[0]));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Unable to set the search path for " + host + " : " + e);
		}
	}

	// publicDnsResolver (comma separated) in conf/EUMServer.properties
	public static void setPublicDNSResolvers()
	{
		Properties props = getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties");
		String resolvers = props == null ? null : props.getProperty(Constants.PUBLIC_DNS_RESOLVERS);
		if(resolvers == null)
		{
			return;
		}
		Set<String> set = new java.util.HashSet<String>();
		for(String resolver : resolvers.split(","))
		{
			if(!resolver.trim().isEmpty())
			{
				set.add(resolver.trim());
			}
		}
		Constants.publicDnsResolversSet = set;
	}

	// agent.allowedips with ':' as well as '|' between the addresses
	public static String getAllowedIps()
	{
		String ips = System.getProperty("agent.allowedips");
		return ips == null ? null : ips.replace(":", "|");
	}

	public static void updateDockerStatsMap(String key, long dockerWaitTime, long browserWaitTime)
	{
		dockerStatsMap.computeIfAbsent(key + ".dockerWaitTime", k -> new AtomicLong()).addAndGet(dockerWaitTime);
		dockerStatsMap.computeIfAbsent(key + ".browserWaitTime", k -> new AtomicLong()).addAndGet(browserWaitTime);
		dockerStatsMap.computeIfAbsent(key + ".count", k -> new AtomicLong()).incrementAndGet();
	}

	// Connection settings of the APM server for URLConnector
	public static HashMap setProperties(String apiKey)
	{
		HashMap props = new HashMap();
		props.put("host", hostname);
		props.put("port", portNo);
		props.put("apiKey", apiKey);
		props.put("protocol", "https");
		if("1".equals(proxyType))
		{
			props.put("useproxy", "true");
			props.put("proxy_host", proxyHost);
			props.put("proxy_port", proxyPort);
			props.put("proxy_user", proxyUsername);
			props.put("proxy_pass", proxyPassword);
		}
		return props;
	}

	// A new API key of the APM server: kept here and in conf/AppServer.xml
	public static void updateAPIKeyInFileandCache(String newApiKey)
	{
		apiKey = newApiKey;
		ArrayList<Hashtable> nodes = new ArrayList<Hashtable>();
		HashMap servers = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
		if(servers == null)
		{
			return;
		}
		for(Object value : servers.values())
		{
			Hashtable node = new Hashtable();
			node.put("id", "" + ((Hashtable) value).get("id"));
			node.put("apiKey", newApiKey);
			nodes.add(node);
		}
		XMLParser.updateAPPServer(nodes);
		errorMessage = "";
	}

	// conf/MailServer.properties: host, port, userName, password, fromAddress, toAddress
	public static void updateMailServerProps()
	{
		ObjectHolder.getInstance().setMailServerProps(getFileAsProperties(MAIL_SERVER_PROPS));
	}

	// Sends a text mail through the configured mail server
	public static void sendMail(String subject, String body, String from, String to)
	{
		Properties mailProps = ObjectHolder.getInstance().getMailServerProps();
		if(mailProps == null || mailProps.getProperty("host") == null)
		{
			EUMLog.log("AGENT", "No mail server configured; mail not sent : " + subject);
			return;
		}
		try
		{
			Properties sessionProps = new Properties();
			sessionProps.put("mail.smtp.host", mailProps.getProperty("host"));
			sessionProps.put("mail.smtp.port", mailProps.getProperty("port", "25"));
			final String user = mailProps.getProperty("userName");
			final String password = mailProps.getProperty("password");
			Session session;
			if(user != null && !user.isEmpty())
			{
				sessionProps.put("mail.smtp.auth", "true");
				session = Session.getInstance(sessionProps, new jakarta.mail.Authenticator() {
					protected jakarta.mail.PasswordAuthentication getPasswordAuthentication()
					{
						return new jakarta.mail.PasswordAuthentication(user, password);
					}
				});
			}
			else
			{
				session = Session.getInstance(sessionProps);
			}
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "Unable to send the mail " + subject + " : " + getStackTrace(e));
		}
	}

	// Tells the configured recipient that the agent stopped or failed
	public static void sendShutDownNotificationMail(String header, String message, String details, String subject)
	{
		Properties mailProps = ObjectHolder.getInstance().getMailServerProps();
		if(mailProps == null || mailProps.getProperty("toAddress") == null)
		{
			return;
		}
		StringBuilder body = new StringBuilder();
		for(String part : new String[] {header, message, details})
		{
			if(part != null && !part.isEmpty())
			{
				body.append(part).append("\n\n");
			}
		}
		String to = mailProps.getProperty("toAddress");
		sendMail(subject, body.toString().trim(), mailProps.getProperty("fromAddress", to), to);
	}

	// Stores a file in DFS under the user; blockID and filePath of it
	public static Hashtable storeFileInDFS(String userId, File file)
	{
		return DFSUtil.storeFileInDFS(userId, "/", file);
	}

	// Stores content in DFS as fileName (kept ttl hours by the store)
	public static Hashtable storeFileInDFS(String userId, String fileName, String content, int ttl)
	{
		File file = new File(System.getProperty("eum.home") + File.separator + "temp", new File(fileName).getName());
		try
		{
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			EUMLog.log("DFSUTIL", userId + " storing " + fileName + " ttl=" + ttl);
			return DFSUtil.storeFileInDFS(userId, "/", file);
		}
		catch(Exception e)
		{
			EUMLog.log("DFSUTIL", "Unable to store " + fileName + " : " + getStackTrace(e));
			return null;
		}
		finally
		{
			file.delete();
		}
	}

	/**
	 * Stores a response (dfsConfig "response", or the file "absoluteFilePath") of a monitor:
	 * in DFS itself, or posted to idcLocUrl from a remote agent or a poller. Gives dfsBlockId and
	 * dfsFilePath.
	 */
	public static HashMap storeResponseInDFS(HashMap dfsConfig, StringBuilder logs) throws InvalidParameterException
	{
		String mid = "" + dfsConfig.get("mid");
		String response = (String) dfsConfig.get("response");
		String absoluteFilePath = (String) dfsConfig.get("absoluteFilePath");
		if(dfsConfig.get("mid") == null || (response == null && absoluteFilePath == null))
		{
			throw new InvalidParameterException("mid and a response or file are needed to store a response");
		}
		boolean remoteAgent = Boolean.parseBoolean("" + dfsConfig.get("remoteAgent"));
		File file = absoluteFilePath != null ? new File(absoluteFilePath)
				: new File(System.getProperty("eum.home") + File.separator + "temp", mid + "_" + dfsConfig.get("collectionTime") + ".html");
		HashMap result = new HashMap();
		try
		{
			if(absoluteFilePath == null)
			{
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), response.getBytes(StandardCharsets.UTF_8));
			}
			Hashtable dfsResp;
			if(!remoteAgent && !ObjectHolder.isProbe())
			{
				dfsResp = storeFileInDFS("" + dfsConfig.get("uid"), file);
			}
			else
			{
				dfsResp = postFileToDFS(file, dfsConfig, logs);
			}
			if(dfsResp != null)
			{
				if(dfsResp.get("blockID") != null)
				{
					result.put("dfsBlockId", "" + dfsResp.get("blockID"));
				}
				if(dfsResp.get("filePath") != null)
				{
					result.put("dfsFilePath", "" + dfsResp.get("filePath"));
				}
			}
			logs.append(" DFS store of " + file.getName() + " : " + result);
		}
		catch(Exception e)
		{
			logs.append(" Unable to store the response in DFS : " + getStackTrace(e));
		}
		finally
		{
			if(absoluteFilePath == null)
			{
				file.delete();
			}
		}
		return result;
	}

	// Posts the file to the data center's multipart receiver; its reply's dfsbid and dfsfp
	private static Hashtable postFileToDFS(File file, HashMap dfsConfig, StringBuilder logs) throws Exception
	{
		String url = "" + dfsConfig.get("idcLocUrl");
		NVPair[] form = new NVPair[7];
		form[0] = new NVPair("USERID", "" + dfsConfig.get("uid"));
		form[1] = new NVPair("MONITORID", "" + dfsConfig.get("mid"));
		form[2] = new NVPair("LOCATIONID", "" + dfsConfig.get("locationId"));
		form[3] = new NVPair("COLL_TIME", "" + dfsConfig.get("collectionTime"));
		form[4] = new NVPair("APIKEY", "" + dfsConfig.get("apiKey"));
		form[5] = new NVPair("mType", "" + dfsConfig.get("monitorType"));
		form[6] = new NVPair("DFS_FILE_TTL", "" + dfsConfig.get("dfsTTL"));
		MultipartNVPair[] multipart = {new MultipartNVPair(file.getName().endsWith(".zip") ? "ZIP_FILE" : "HTML_RESP_FILE", file)};
		NVPair[] headers = {new NVPair("Pragma", "no-cache"), new NVPair("s247cn", "" + dfsConfig.getOrDefault("clusterName", ""))};
		HttpClientInterface con = new HttpConnection5(url);
		try
		{
			con.setSOTimeOut(120);
			con.setTimeout(30 * 1000L);
			con.setContext("default");
			if(ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded())
			{
				con.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}
			Response rsp = con.PostMultipart(url, form, multipart, headers);
			if(rsp == null || rsp.getData() == null)
			{
				return null;
			}
			String xml = new String(rsp.getData(), StandardCharsets.UTF_8).trim();
			if(!xml.startsWith("<"))
			{
				logs.append(" Unexpected DFS reply : " + xml);
				return null;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			Hashtable dfsResp = new Hashtable();
			if(root.hasAttribute("failed"))
			{
				logs.append(" DFS store failed : " + root.getAttribute("failed_reason"));
				return dfsResp;
			}
			if(root.hasAttribute("dfsbid"))
			{
				dfsResp.put("blockID", root.getAttribute("dfsbid"));
			}
			if(root.hasAttribute("dfsfp"))
			{
				dfsResp.put("filePath", root.getAttribute("dfsfp"));
			}
			return dfsResp;
		}
		finally
		{
			try
			{
				con.shutdown("default");
			}
			catch(Exception e)
			{
				// nothing to release
			}
		}
	}

	/**
	 * Fetches a monitor's client certificate (postUrl + /app/getClientCertificate) into the
	 * certificate folder as localFileName; a zip is extracted there. The local files.
	 */
	public static ArrayList<String> getCertFile(HashMap certReqConf, StringBuilder logs)
	{
		ArrayList<String> files = new ArrayList<String>();
		String url = certReqConf.get("postUrl") + "/app/getClientCertificate";
		File dir = new File(Constants.CERTIFICATE_DIRECTORY);
		File file = new File(dir, "" + certReqConf.get("localFileName"));
		if(file.exists())
		{
			files.add(file.getPath());
			return files;
		}
		HttpClientInterface con = null;
		try
		{
			dir.mkdirs();
			con = new HttpConnection5(url);
			con.setSOTimeOut(120);
			con.setTimeout(30 * 1000L);
			con.setContext("default");
			if(ObjectHolder.isProbe() && ServerAgentConstants.isProxyNeeded())
			{
				con.setProxyDetails(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
			}
			NVPair[] form = {new NVPair("apiKey", "" + certReqConf.get("apiKey")), new NVPair("key", "" + certReqConf.get("mid")), new NVPair("rt", "" + certReqConf.get("rt"))};
			NVPair[] headers = {new NVPair("Pragma", "no-cache"), new NVPair("Site24x7-Custom", certReqConf.get("mid") + "-" + certReqConf.get("ct")),
					new NVPair("s247cn", "" + certReqConf.getOrDefault("clusterName", ""))};
			Response rsp = con.Post(url, form, headers);
			if(rsp == null || rsp.getStatusCode() != 200 || rsp.getData() == null || rsp.getData().length == 0)
			{
				logs.append(" Client certificate not received : " + (rsp == null ? null : rsp.getStatusCode()));
				return files;
			}
			Files.write(file.toPath(), rsp.getData());
			if(isValidZipFile(file))
			{
				files.addAll(unZipFile(dir.getPath(), file.getPath()));
				file.delete();
			}
			else
			{
				files.add(file.getPath());
			}
			logs.append(" Client certificate files : " + files);
		}
		catch(Exception e)
		{
			logs.append(" Unable to get the client certificate : " + getStackTrace(e));
		}
		finally
		{
			if(con != null)
			{
				try
				{
					con.shutdown("default");
				}
				catch(Exception e)
				{
					// nothing to release
				}
			}
		}
		return files;
	}
}

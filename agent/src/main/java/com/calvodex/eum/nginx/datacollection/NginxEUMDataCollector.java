/*
 * Checks a web server's plain-text status page and turns it into XML attributes. setProperties
 * builds the page URL and a request config from the caller's table, and URLDataCollector fetches
 * it. getConnection reads the status code and response time from the fetcher's XML reply and
 * records either errors or success on a "DC" root element. startDatacollection then pulls counters
 * out of the page text by token position and returns the serialized document. discover reuses the
 * same fetch only to report whether authentication passed. Both entry points call createDocument
 * first, because every later step writes to rootNode.
 */
package com.calvodex.eum.nginx.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class NginxEUMDataCollector implements DataCollectorInterface {

	/**
	 * Every result attribute is written to this element; it stays null until createDocument runs
	 * and is replaced on each later call.
	 */
	private Element rootNode;
	private DocumentBuilderFactory docBuilderFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	/**
	 * The instance reuses this map on every call, and it only ever holds the "xmlResponse" key.
	 */
	private HashMap<String, String> nginxMap = new HashMap<String, String>();
	/**
	 * Filled by setProperties and handed to URLDataCollector; the same keys are overwritten on
	 * each call.
	 */
	private Hashtable<String, Object> config = new Hashtable<String, Object>();
	private HashMap<String, Object> hm = new HashMap<String, Object>();
	private String webContent = new String();
	private String xmlResponse = new String();
	int responseCode;

	/**
	 * This will start the Data Collection.
	 * 
	 * @param props
	 * @return HashMap
	 */
	
	@SuppressWarnings("rawtypes")
	public HashMap startDatacollection(Hashtable props) {
		// Casting props to Properties throws if the caller passed a plain Hashtable; the catch
		// below then records availability "0" and the exception message. The "dc" flag makes
		// getConnection also check the page body. It is set on the caller's own table, because the
		// new Properties instance is discarded, so it is removed again afterward.
		try {
			createDocument();

			Properties properties = new Properties();
			properties = (Properties) props;
			properties.setProperty("dc", "yes");
			String cc = getConnection(properties);
			properties.remove("dc");
			// getConnection returns "" on success and null after it has recorded an error, so
			// counters are parsed only on success.
			if (cc != null) {
				getData();
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_code", "error");
		}

		return getReponseInMap();
	}

	/**
	 * This will create the connection with server and get the response in HTML String format.
	 * 
	 * @param props
	 * @return empty string on success, null on failure
	 */
	
	private String getConnection(Properties props) {
		setProperties(props);
		long currTime = System.currentTimeMillis();
		long respTime = -1l;
		try {

			URLDataCollector urlDC = new URLDataCollector();
			hm = urlDC.startDatacollection(config);
			// The fetcher's reply is an XML string whose root element carries responseCode and
			// responseTime attributes.
			xmlResponse = (String) hm.get("xmlResponse");
			// If parsing fails, responseCode stays 0 and reaches the generic error branch.
			responseCode = 0;
			try {
				DocumentBuilder builder = SecurityUtil.getDocumentBuilder();

				InputSource is = new InputSource(new StringReader(xmlResponse));
				Document doc = builder.parse(is);
				// For example, a root element with responseCode="200" and responseTime="123" gives
				// responseCode 200 and respTime 123. If parsing fails, respTime stays -1.
				responseCode = Integer.parseInt(doc.getDocumentElement().getAttribute("responseCode"));
				respTime = Integer.parseInt(doc.getDocumentElement().getAttribute("responseTime"));
			}
			catch (Exception exp) {
				exp.printStackTrace();
				EUMLog.log("error :" + exp.getMessage());
			}
			// Every non-200 code returns null with script_availability "1". Codes 400, 401 and 404
			// get their own message key, and every other code, including 0 from a failed parse,
			// gets the generic one.
			if (responseCode != 200) {
				if (responseCode == 400) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.nginx.error400"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					return null;
				}
				else if (responseCode == 401) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.nginx.error401"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					return null;
				}
				else if (responseCode == 404) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.nginx.error404"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					return null;
				}
				else {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.nginx.error0"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					return null;
				}
			}
			webContent = (String) hm.get("htmlresponse");

			// Only startDatacollection sets "dc", so discover skips this body check. During data
			// collection the body must start with "Active".
			if (props.containsKey("dc")) {
				props.remove("dc");
				if (!webContent.startsWith("Active")) {
					rootNode.setAttribute("script_availability", "0");
					rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.datacollection.nginx.error"));
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.datacollection.nginx.error"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					return null;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			return null;
		}
		// A respTime of -1 means the reply gave no time, so the wall-clock time since the start is
		// used instead; for example, a start at 1000 and a finish at 1350 give 350.
		respTime = respTime > -1l ? respTime : System.currentTimeMillis() - currTime;
		// On this path success is recorded as script_availability "0", while the error branches
		// above record "1".
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", respTime + "");
		return "";
	}

	/**
	 * This will set the properties to the config
	 * 
	 * @param props
	 */
	private void setProperties(Hashtable props) {
		String hostName = (String) props.get("hostname");
		// A missing or non-numeric port throws here. getConnection's outer catch then reports the
		// authentication text2 message.
		int port = Integer.parseInt((String) props.get("port"));
		String nginxStatusURL = (String) props.get("nginxstatusurl");

		String http = "http";
		if (props.get("ssl") != null) {
			if (props.get("ssl").toString().equalsIgnoreCase("yes")) {
				http = "https";
			}
		}

		String nginxURI = http + "://" + hostName + ":" + port + nginxStatusURL;
		config.put("mt", "URL");
		config.put("mn", "Nginx");
		config.put("un", (String) props.get("username"));
		config.put("ps", (String) props.get("password"));
		config.put("a", nginxURI);
		config.put("hn", "NginxHeader");
		config.put("hv", "NginxHValue");
		config.put("webContent", "yes");
	}

	/**
	 * This will Discover the Nginx Server Monitor
	 */
	
	public Properties discover(Properties props) {
		String conn;

		try {
			// get connection
			createDocument();
			conn = getConnection(props);

			if (conn == null) {
				props.put("authentication", "failed");
				// The error text is whatever message getConnection stored on rootNode before
				// returning null.
				props.put("error", rootNode.getAttribute("custom_dc_error_message"));
				return props;

			}

			else {
				props.put("authentication", "passed");
				return props;

			}

		}
		catch (Exception e) {
			EUMLog.log("Exception in discover()...");
			e.printStackTrace();
			props.put("authentication", "failed");
			props.put("error", rootNode.getAttribute("custom_dc_error_message"));
			return props;
		}
	}

	/**
	 * This will fetch the data from HTML response.
	 */
	
	private void getData() {
		getNginxServerStatus();
	}

	/**
	 * This will fetch the data from HTML response and set it to the "Element"
	 */
	private void getNginxServerStatus() {
		Properties properties = new Properties();
		// Splits the body on whitespace and numbers the tokens from 1, then reads fixed positions
		// 3, 10, 12, 14 and 16. For a body like "Active connections: 2 server accepts handled
		// requests 10 10 20 Reading: 0 Writing: 1 Waiting: 1", that gives active 2, requests 20,
		// reading 0, writing 1 and waiting 1.
		StringTokenizer stringTokenizer = new StringTokenizer(webContent);
		try {
			int stringCount = stringTokenizer.countTokens();
			for (int i = 1; i <= stringCount; i++) {
				properties.put(i, stringTokenizer.nextToken());
			}
			int activeConnections = Integer.parseInt((String) properties.get(3));
			int requests = Integer.parseInt((String) properties.get(10));
			int reading = Integer.parseInt((String) properties.get(12));
			int writing = Integer.parseInt((String) properties.get(14));
			int waiting = Integer.parseInt((String) properties.get(16));

			rootNode.setAttribute("activeConnections", activeConnections + "");
			rootNode.setAttribute("requests", requests + "");
			rootNode.setAttribute("reading", reading + "");
			rootNode.setAttribute("writing", writing + "");
			rootNode.setAttribute("waiting", waiting + "");
			// requestPerSecond is always written as "0" on this path.
			rootNode.setAttribute("requestPerSecond", "0");
		}
		catch (Exception e) {
			EUMLog.log("Exception in getNginxServerStatus()...");
			// On a parse failure only three attributes are set to -1; reading, writing and waiting
			// are left unset.
			rootNode.setAttribute("activeConnections", "-1");
			rootNode.setAttribute("requests", "-1");
			rootNode.setAttribute("requestPerSecond", "-1");
			e.printStackTrace();
		}
	}

	/**
	 * This will convert the data into XML format
	 * 
	 * @return String
	 */
	private String getReponseInXml() {
		StringWriter sw = new StringWriter();
		try {
			// Serializes the whole document with indentation. If the transform fails, the method
			// returns whatever the writer holds at that point, which may be empty.
			TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty("indent", "yes");
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			EUMLog.log("NginxEUMDataCollector : responseInXML = " + sw.toString());
			return sw.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			return sw.toString();
		}
	}

	/**
	 * This will return the data into Map format
	 * 
	 * @return HashMap
	 */
	private HashMap<String, String> getReponseInMap() {
		// Each call replaces the previous "xmlResponse" value in the shared map.
		nginxMap.put("xmlResponse", getReponseInXml());
		return nginxMap;
	}

	/**
	 * This will create the Document and set it to the rootnode.
	 */
	private void createDocument() {
		// Each call starts a new document with an empty "DC" root. If building it fails, the error
		// is only printed, and rootNode keeps its previous value or stays null.
		try {
			docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}

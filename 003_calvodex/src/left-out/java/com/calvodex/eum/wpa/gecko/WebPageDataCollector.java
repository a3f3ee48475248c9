/*
 * Runs one page-timing measurement in a shared embedded Gecko browser and returns the result as
 * XML. doDataCollection borrows a DOM window from GeckoBrowser, registers an HTTP observer and a
 * progress listener, navigates, then polls until notifyPageLoad has merged the observer's per-URL
 * data and the load event has arrived, or until the timeout. Fields such as renderStartTime,
 * documentComplete, documentLoaded, completion_status and errorcode are written by the DOM event
 * handlers and notifyPageLoad while the polling loop reads them. clearInstances unregisters
 * everything and returns the window. getReponseInXml then turns the collected map and timestamps
 * into the response.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.mozilla.interfaces.nsIDNSRecord;
import org.mozilla.interfaces.nsIDNSService;
import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMEvent;
import org.mozilla.interfaces.nsIDOMEventListener;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMHTMLDocument;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIDOMWindowInternal;
import org.mozilla.interfaces.nsIMIMEInputStream;
import org.mozilla.interfaces.nsIObserverService;
import org.mozilla.interfaces.nsIServiceManager;
import org.mozilla.interfaces.nsIStringInputStream;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIThread;
import org.mozilla.xpcom.Mozilla;

import sun.misc.BASE64Encoder;

public class WebPageDataCollector {

	/**
	 * Tag passed to every EUMLog call.
	 */
	String module = "GECKO";

	/**
	 * Receives the HTTP request and response notifications. notifyPageLoad reads its hosts and
	 * response map, and clearInstances sets it to null.
	 */
	HttpObserver hObserver = new HttpObserver();
	boolean isPageLoaded = false;
	/**
	 * Replaced with the monitor id as a string, for example mid 42 gives "42". It is the key for
	 * every registration in GeckoBrowser and the name given to the borrowed window.
	 */
	String winName = "gecko";
	Hashtable monProp = null;
	GeckoBrowser gBrowser = null;

	/**
	 * Only notifyPageLoad sets this to true. isTaskComplete reports it to the polling loop.
	 */
	boolean completion_status = false;
	nsIDOMWindow window = null;
	nsIObserverService obsPxy = null;
	/**
	 * URL to WPAResponse map filled by notifyPageLoad or replaced by setResponse. getReponseInXml
	 * treats the first entry in iteration order as the first request of the page.
	 */
	Map response = null;
	GeckoAgent controller = null;
	Long monitorid = null;
	Long locationId = null;
	String url = null;
	/**
	 * In seconds. doDataCollection reduces it by the seconds already spent once navigation has
	 * started.
	 */
	long timeout = 120;
	/**
	 * Holds the wall-clock time of the last notifyPageLoad call. getReponseInXml rewrites it in
	 * place as an offset from the request start.
	 */
	long pageLoadTime = 0;
	long dcstartTime = 0;

	/**
	 * Reused result map that holds only the "xmlResponse" entry.
	 */
	private HashMap<String, String> responsemap = new HashMap<String, String>();

	/**
	 * When true, the XML gains an updatehr attribute and request and response headers for each
	 * link.
	 */
	boolean sendHeader = false;
	/**
	 * Host to IP map. It is the observer's own hosts map, updated in place by resolveDNSHost.
	 */
	HashMap domainsHash = null;
	/**
	 * Zero means no error. A non-zero value, set here or through setErrorCode, ends the wait for
	 * the load event.
	 */
	private int errorcode = 0;
	/**
	 * Wall-clock time just before navigation. It is used as the request start when no response
	 * entry supplies one.
	 */
	long startTime = 0L;

	/**
	 * Time of the first DOMContentLoaded or MozAfterPaint event on a document other than
	 * about:blank. Zero means not seen yet.
	 */
	long renderStartTime = 0L;
	/**
	 * Time of the load event on a document other than about:blank. Zero means not seen.
	 */
	long documentComplete = 0L;

	/**
	 * Milliseconds counted by adding up the sleep steps, not measured from the clock. It is shared
	 * by the window search, a fixed 10 s charge made after navigation, and both wait loops.
	 */
	long elapsedTime = 0L;

	NetProgressListener listener = null;
	/**
	 * The window's original name parsed as an integer. clearInstances uses it to release the
	 * window from inUseWindows and to restore the name.
	 */
	int windowNo = -1;
	private String headernames = null;
	private String headervalues = null;
	/**
	 * Passed to String.split, so it is read as a regular expression. The default contains no
	 * special characters.
	 */
	private String headersDelimitter = "_sep_";
	private String basicAuthUsername = "";
	private String basicAuthPassword = "";
	/**
	 * Set by OnLoadEventHandler. It ends the document wait loop in doDataCollection.
	 */
	boolean documentLoaded = false;
	/**
	 * Custom request headers passed to navigateToURL. It stays null when no header is configured.
	 */
	nsIMIMEInputStream headers = null;
	nsIMIMEInputStream postDataStream = null;

	/**
	 * The thread's original name, restored in the finally block of doDataCollection.
	 */
	String threadName = "";

	boolean isWYSIWYGUrl = false;

	/**
	 * Listeners that record render and load times into this collector's fields. Each one removes
	 * itself from the window once it has recorded its time.
	 */
	DOMContentLoadedEventHandler domcontentHandler = new DOMContentLoadedEventHandler();
	OnLoadEventHandler onloadHandler = new OnLoadEventHandler();
	MozAfterPaintEventHandler mozEventHandler = new MozAfterPaintEventHandler();

	/**
	 * Set to true once navigateToURL has returned.
	 */
	boolean urlNavigated = false;

	public WebPageDataCollector() {
	}

	/**
	 * Keeps the given table in monProp. No other code here reads it.
	 */
	WebPageDataCollector(Hashtable prop) {
		monProp = prop;
	}

	/**
	 * Stores the owning agent in controller.
	 */
	WebPageDataCollector(GeckoAgent controller) {
		this.controller = controller;
	}

	/**
	 * Performs one complete collection driven by the config keys (mid, locid, a, ua, un, ps, hn,
	 * hv, hd, sendheaders, isProxyRequired) and always returns getResponse's map. Any exception
	 * sets errorcode to 5000. The finally block always releases the window and restores the thread
	 * name.
	 */
	public Map doDataCollection(Hashtable config) {

		// mask the password before the config is logged
		Hashtable loggedConfig = (Hashtable) config.clone();
		// The clone is shallow, but replacing the "ps" entry in the copy leaves the caller's table
		// unchanged.
		if (loggedConfig.containsKey("ps")) {
			loggedConfig.put("ps", "*****");
		}
		EUMLog.log(module, "[" + config.get("mid") + "] props in WP doDataCollection" + loggedConfig);

		try {

			// This local shadows the field of the same name. Every elapsed-time calculation below
			// uses this local.
			Long dcstartTime = System.currentTimeMillis();
			String postParams = "";
			String userAgent = "";
			String proxyAuthorization = null;
			String basicAuthentication = null;
			HashMap customHeaders = null;

			// Missing ids default to "1". A non-numeric value throws NumberFormatException, which
			// the outer catch turns into errorcode 5000.
			locationId = Long.parseLong(Util.getProperty(config, "locid", "1"));
			url = Util.getProperty(config, "a", null);

			monitorid = Long.parseLong(Util.getProperty(config, "mid", "1"));

			threadName = Thread.currentThread().getName();
			// The thread is renamed so that log lines can be traced to this monitor and URL. The
			// finally block puts the old name back.
			Thread.currentThread().setName("GECKO - " + monitorid + " - " + url);

			winName = String.valueOf(monitorid);
			userAgent = Util.getProperty(config, "ua", "Monitoring");
			sendHeader = Boolean.parseBoolean(Util.getProperty(config, "sendheaders", "false"));

			boolean isProxyRequired = Boolean.parseBoolean(Util.getProperty(config, "isProxyRequired", "false"));
			if (isProxyRequired) {
				// The Basic credential built here is only handed to the observer, not added to the
				// navigation headers.
				proxyAuthorization = "Basic " + new BASE64Encoder().encode("PROXY_USER:PROXY_PASSWORD".getBytes());
			}

			basicAuthUsername = Util.trim(Util.getProperty(config, "un", basicAuthUsername));
			basicAuthPassword = Util.trim(Util.getProperty(config, "ps", basicAuthPassword));
			// Both values must be non-empty after trimming. For example, "user" and "pw" give
			// "Basic " followed by the Base64 encoding of "user:pw".
			if (basicAuthUsername.length() > 0 && basicAuthPassword.length() > 0) {
				String temp = basicAuthUsername + ":" + basicAuthPassword;
				basicAuthentication = "Basic " + new BASE64Encoder().encode(temp.getBytes());
			}

			headernames = Util.getProperty(config, "hn", headernames);
			headervalues = Util.getProperty(config, "hv", headervalues);
			headersDelimitter = Util.getProperty(config, "hd", headersDelimitter);

			// Names and values are paired by position. See getHeaders.
			customHeaders = getHeaders(headernames, headervalues);

			EUMLog.log(module, "[" + monitorid + "] WP DC Started.");

			this.gBrowser = GeckoBrowser.getInstance();

			nsIThread thread = this.gBrowser.threadMgr.getMainThread();

			// The window lookup and addDomWindow both happen while holding
			// GeckoBrowser.lockObject, and the polling sleep below also keeps that lock held.
			synchronized (GeckoBrowser.lockObject) {
				this.gBrowser.addEmbedNotifier(winName, this);
				EUMLog.log(module, "[" + monitorid + "] Going to search window for URL: " + url);
				// Polls every 500 ms. With the default 120 s timeout it stops once elapsedTime
				// exceeds 120000, after 241 sleeps of about 120.5 s in total.
				while (true) {
					window = gBrowser.getDOMWindow();
					if ((window != null) || (elapsedTime > (timeout * 1000))) {
						break;
					}
					Thread.sleep(500);
					elapsedTime += 500;
				}

				// The return expression builds the XML before the finally block runs.
				// clearInstances then returns at once because no window was obtained.
				if (window == null) {
					EUMLog.log(module, "[" + monitorid + "] Window not obtained . returning.");
					errorcode = 5102;
					return getResponse();
				}
				EUMLog.log(module, "[" + monitorid + "] window instance obtained " + window.getName());

				this.gBrowser.addDomWindow(window, winName);
			}

			// The window's existing name must be numeric, or the outer catch sets errorcode 5000.
			// The number is kept here before the name is overwritten with winName on the next
			// line.
			windowNo = Integer.parseInt(window.getName());
			EUMLog.log(module, "[" + monitorid + "] Obtained window no for URL: " + url + " is " + windowNo);

			window.setName(winName);

			EUMLog.log(module, "[" + monitorid + "] Time taken to obtain window for URL " + url + " is "
					+ (System.currentTimeMillis() - dcstartTime) + " ms");

			nsIStringInputStream postData = null;

			if (!postParams.equals("")) {
				postData = (nsIStringInputStream) gBrowser.componentManager.createInstanceByContractID(
						"@mozilla.org/io/string-input-stream;1", (nsISupports) null, "{450cd2d4-f0fd-424d-b365-b1251f80fd53}");

				postData.setData(postParams, postParams.getBytes().length);

				postDataStream = (nsIMIMEInputStream) this.gBrowser.componentManager.createInstanceByContractID(
						"@mozilla.org/network/mime-input-stream;1", (nsISupports) null, "{dcbce63c-1dd1-11b2-b94d-91f6d49a3161}");
				postDataStream.addHeader("Content-Type", "application/x-www-form-urlencoded");
				postDataStream.setAddContentLength(true);
				postDataStream.setData(postData);
			}

			if (customHeaders == null) {
				customHeaders = new HashMap();
			}

			// Setting PageName for hObserverCallBack Function
			hObserver.setWindowName(winName);
			hObserver.setUserAgent(userAgent);
			hObserver.setProxyAuthorization(proxyAuthorization);
			hObserver.setBasicAuth(basicAuthentication);
			hObserver.setXWinName(winName);
			hObserver.setDomWindow(window);

			// The Basic credential is sent to the observer and is also added as an explicit
			// Authorization header on the navigation.
			if (basicAuthentication != null) {
				EUMLog.log(module, "[" + monitorid + "] basicAuthentication required");
				customHeaders.put("Authorization", basicAuthentication);
			}

			// The MIME header stream is created only when at least one header exists. With no
			// body, content-length is turned off.
			if (customHeaders.size() > 0) {

				headers = (nsIMIMEInputStream) this.gBrowser.componentManager.createInstanceByContractID(
						"@mozilla.org/network/mime-input-stream;1", (nsISupports) null, "{dcbce63c-1dd1-11b2-b94d-91f6d49a3161}");
				
				Set s = customHeaders.keySet();
				for (Iterator it = s.iterator(); it.hasNext();) {
					String headerName = (String) it.next();
					String headerVal = (String) customHeaders.get(headerName);
					headers.addHeader(headerName, headerVal);
				}
				headers.setAddContentLength(false);

			}
			// The two topics are the standard Gecko notifications raised before a request is sent
			// and when a response arrives.
			synchronized (GeckoBrowser.proxyLock) {
				// synchronous proxy for the observer service on the main thread
				obsPxy = (nsIObserverService) this.gBrowser.proxy.getProxyForObject(thread, "{d07f5192-e3d1-11d2-8acd-00105a1b8860}",
						this.gBrowser.observerService, 1);
				obsPxy.addObserver(hObserver, "http-on-modify-request", false);
				obsPxy.addObserver(hObserver, "http-on-examine-response", false);
				EUMLog.log(this.module, "[" + winName + "] hObserver added");
			}

			// Registering under winName is what lets clearInstances remove this observer later.
			this.gBrowser.addObserver(winName, hObserver);

			// A progress listener already registered for this winName is reused. Only a new
			// listener is added to the browser's progress object.
			listener = this.gBrowser.getProgressListener(winName);
			if (listener == null) {
				listener = new NetProgressListener(winName);
				synchronized (this.gBrowser.progress) {
					// 55 is the progress notification mask
					this.gBrowser.progress.addProgressListener(listener, 55L);
					EUMLog.log(module, "[" + winName + "] ProgressListener added");
				}
				this.gBrowser.addProgressListener(winName, listener);
			}
			startTime = System.currentTimeMillis();

			this.gBrowser.navigateToURL(url, window, postDataStream, headers);

			// The fixed 10 s charge shortens the later wait for the load event.
			elapsedTime += (10 * 1000);

			urlNavigated = true;

			// For example, if 8 s have been spent, timeout becomes 112 and counter becomes 112 / 5
			// = 22 polls of 5 s each. Integer division drops leftover seconds, and a timeout below
			// 5 gives zero polls.
			timeout = timeout - ((System.currentTimeMillis() - dcstartTime) / 1000);
			long counter = timeout / 5;
			EUMLog.log(module, "[" + winName + "] DC Completion Check counter " + counter);

			for (int i = 0; (i < counter) && !(isTaskComplete()); i++) {
				try {
					Thread.sleep(5 * 1000);
					elapsedTime += (5 * 1000);
				} catch (Exception e) {
				}
			}

			// On timeout, notifyPageLoad is called here so that whatever the observer has gathered
			// is still reported. Error 5102 is set only when no load event was seen.
			if (!isTaskComplete()) {
				EUMLog.log(module, "[" + winName + "] WP TimeOut DC not complete");
				EUMLog.log(module, "[" + winName + "] WP DC Problem in loading complete of url. notifyPageLoad not called");
				notifyPageLoad();
				if (!documentLoaded) {
					EUMLog.log(module, "[" + winName + "] WP Timeout Error Code not updated as documentLoaded is received ");
					errorcode = 5102;
				}
			} else {
				EUMLog.log(module, "[" + winName + "] Going to wait for DocumentComplete Event");
				// Waits in 500 ms steps until an error is set, the load event arrives, or
				// elapsedTime reaches the reduced timeout. elapsedTime already includes the window
				// search, the 10 s charge and the 5 s polls.
				while (((errorcode == 0) && (!documentLoaded)) && (elapsedTime < (timeout * 1000))) {
					try {
						Thread.sleep(500);
						elapsedTime += 500;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			Long endtime = System.currentTimeMillis();
			EUMLog.log(module,
					"[" + monitorid + "] WP DC Finished. Time taken: " + Util.format(endtime - dcstartTime));

		} catch (Exception e) {
			// This overwrites any earlier error code.
			errorcode = 5000;
			EUMLog.log(module, "[" + monitorid + "] Exception in WebPage DC" + Util.getStackTrace(e));
		} finally {
			clearInstances();
			Thread.currentThread().setName(threadName);
		}

		return getResponse();

	} // end of doDataCollection

	/**
	 * Merges the observer's data into response and marks the task complete. It can be called more
	 * than once: each call overwrites pageLoadTime and adds entries to the existing map with
	 * putAll.
	 */
	public void notifyPageLoad() {

		EUMLog.log(module, "[" + winName + "] notifyPageLoad called for url:" + url);

		try {
			pageLoadTime = System.currentTimeMillis();
			if (hObserver != null) {
				// Resolves the hostnames now so that getReponseInXml can print an IP for each
				// link.
				HashMap resolvedHost = resolveDNSHost(hObserver.hosts);

				if (resolvedHost != null) {
					domainsHash = resolvedHost;
				}

				Map respMap = hObserver.getResponseMap();

				// The map is created once as a synchronized LinkedHashMap, so later merges keep
				// earlier entries and the order in which entries were first added.
				if (response == null) {
					response = Collections.synchronizedMap(new LinkedHashMap());
				}
				response.putAll(respMap);

			}

			EUMLog.log(module, "[" + winName + "] Loading completed notified for url: " + url + ", url count:" + response.size());
			completion_status = true;

		} catch (Exception e) {
			EUMLog.log(module, "[" + winName + "] Exception in notifyPageLoad " + e.getMessage());
		}

	}

	/**
	 * Looks up each host key through Gecko's DNS service and replaces its value with the first
	 * address string. A host that fails to resolve keeps its previous value. Changing values of
	 * existing keys is not a structural change, so iterating the key set while doing so does not
	 * throw.
	 */
	private HashMap resolveDNSHost(HashMap hosts) {

		Iterator it = hosts.keySet().iterator();
		try {
			nsIServiceManager sm = Mozilla.getInstance().getServiceManager();
			nsIDNSService dns = (nsIDNSService) sm.getServiceByContractID("@mozilla.org/network/dns-service;1",
					"{c1a56a45-8fa3-44e6-9f01-38c91c858cf9}");

			while (it.hasNext()) {
				String host = (String) it.next();
				nsIDNSRecord dnsRecord = null;
				try {
					// 3 is the resolve flags mask
					dnsRecord = dns.resolve(host, 3L);
				} catch (Exception e) {
					EUMLog.log(module, "[" + winName + "] Could not resolve Host " + host + "reason:" + e.getMessage());
				}
				if (dnsRecord != null) {
					hosts.put(host, dnsRecord.getNextAddrAsString());
				}

			}

		} catch (Exception e) {
			EUMLog.log(module, "[" + winName + "] Exception in resolveDNSHost " + e.getMessage());
		}
		return hosts;
	}

	/**
	 * Unregisters both HTTP topics through the proxy. If the proxy was never created, the
	 * resulting exception is only logged.
	 */
	private void removeObservers() {
		try {

			obsPxy.removeObserver(hObserver, "http-on-modify-request");
			obsPxy.removeObserver(hObserver, "http-on-examine-response");
		} catch (Exception e) {
			EUMLog.log(module, "[" + winName + "] Excep in removeObs :" + e.getMessage());

		}
	}

	/**
	 * Casts the window to its internal interface and closes it. It does nothing when no window was
	 * obtained.
	 */
	public void closeWindow() {
		if (window != null) {

			nsIDOMWindowInternal winInt = (nsIDOMWindowInternal) window
					.queryInterface("{c2f4433a-8b4c-4676-ab30-3bffd26fb29e}");
			winInt.close();
		}
	}

	/**
	 * Runs only when a window was obtained. The unregistering happens while holding the observer
	 * service's lock: stop loading, remove the observer and listeners, remove the window from the
	 * browser's tables and from inUseWindows, then drop hObserver.
	 */
	private void clearInstances() {
		EUMLog.log(module, "[" + winName + "] Clear Instances called ....");
		if (gBrowser == null || window == null) {
			return;
		}

		synchronized (gBrowser.observerService) {

			gBrowser.stopNavigation(window);
			removeObservers();
			gBrowser.removeObserver(winName);
			gBrowser.removeProgressListener(winName);
			gBrowser.removeDomWindow(window);
			EUMLog.log(module, "[" + winName + "] Removing windowno " + this.windowNo + " from inUseWindows URL: " + url);
			this.gBrowser.removeDOMListeners(window);
			// inUseWindows is keyed by the window number as a string, so the int is turned into
			// text first.
			gBrowser.inUseWindows.remove(this.windowNo + "");
			EUMLog.log(module, "[" + winName + "] After Removing windowno " + this.windowNo + " inUseWindows size: "
					+ this.gBrowser.inUseWindows.size() + ":-:" + this.gBrowser.inUseWindows);
			// After this, a later notifyPageLoad skips the observer data.
			hObserver = null;
		}

		// The window is left on about:blank, which every event handler here ignores, and then gets
		// its numeric name back.
		gBrowser.navigateToURL("about:blank", window, null, null);

		window.setName(this.windowNo + "");

	}

	/**
	 * Builds the RESULTS element with placeholder tokens in the summary attributes, writes one
	 * LINKS element per response entry, then replaces the tokens with totals computed during the
	 * loop.
	 */
	private String getReponseInXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>"); // BUILD
																							// RESPONSE
		sb.append("\n<RESULTS");
		sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
		sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
		sb.append(" error_code=\"").append(Util.escapeXML(String.valueOf(errorcode))).append("\"");
		sb.append(" pollstatus=\"").append("1").append("\"");
		if (sendHeader) {
			sb.append(" updatehr=\"").append(String.valueOf(this.sendHeader)).append("\"");
		}
		sb.append(" rc=\"").append("STATUS_CODE").append("\""); // STATUS_CODE
		sb.append(" rt=\"").append("DNS_TIME").append("\""); // DNS_TIME
		sb.append(" ct=\"").append("CONNECTION_TIME").append("\""); // CONNECTING_TIME
		sb.append(" fbt=\"").append("FIRSTBYTE_TIME").append("\""); // FIRSTBYTE_TIME
		sb.append(" dt=\"").append("DOWNLOAD_TIME").append("\""); // DOWNLOAD_TIME
		sb.append(" srt=\"").append("START_RENDER").append("\""); // START_RENDER_TIME
		sb.append(" dct=\"").append("DOC_COMPLETE").append("\""); // DOC_COMPLETE_TIME
		sb.append(" lt=\"").append("LOAD_TIME").append("\""); // PAGE_LOADTIME
		sb.append(">");

		WPAResponse resp = null;

		long respCode = 0L;
		long dnsTime = 0L;
		long conTime = 0L;
		long fbtTime = 0L;
		long downloadTime = 0L;
		long startRender = 0L;
		long reqstartTime = 0L;
		long responseCode = 0L;

		if (response != null) {
			Set s = response.keySet();
			Iterator it = s.iterator();

			// This lookup is used only for its status code, and the loop below overwrites that
			// value.
			resp = (WPAResponse) response.get(url);
			if (resp != null) {
				respCode = resp.getResponseStatus();
			}
			sb.append("\n<URLDETAILS>");

			String logStamp = "[ " + winName + "] ";

			boolean isFirstUrl = true;
			boolean redirectedUrl = false;
			boolean update = true;

			while (it.hasNext()) { // RESOURCE_LOOP
				String key = (String) it.next();
				resp = (WPAResponse) response.get(key);

				long contentLength = resp.getContentLength();
				// A content length of -1 means no length header, so the size counted on the entry
				// is used instead.
				if (contentLength == -1) {
					contentLength = resp.size;
				}

				sb.append("\n<LINKS");
				sb.append(" a=\"").append(Util.escapeXML(resp.getURL())).append("\"");
				if (resp.getResponseStatus() == 0L) {
					EUMLog.log(module, "[" + monitorid + "] Response not received for URL " + resp.getURL());
				}
				sb.append(" rc=\"").append(resp.getResponseStatus()).append("\"");
				sb.append(" lt=\"").append(Util.escapeXML(String.valueOf(resp.getContentType()))).append("\"");
				sb.append(" st=\"").append(String.valueOf(resp.getStartTime())).append("\"");
				sb.append(" et=\"").append(String.valueOf(resp.getEndTime())).append("\"");
				sb.append(" ct=\"").append(String.valueOf(resp.connectingTime)).append("\"");
				sb.append(" rt=\"").append(String.valueOf(resp.resolvingTime)).append("\"");
				sb.append(" wt=\"").append(String.valueOf(resp.waitingForTime)).append("\"");
				sb.append(" fbt=\"").append(String.valueOf(resp.firstbyteTime)).append("\"");
				sb.append(" cl=\"").append(String.valueOf(contentLength)).append("\"");
				sb.append(" stxt=\"").append(Util.escapeXML(String.valueOf(resp.getStatusText()))).append("\"");
				String host = resp.host;
				String ip = "-";
				if (host != null) {
					// When the host is not in the resolved map, "-" is written as the IP.
					if (domainsHash.get(host) != null) {
						ip = (String) domainsHash.get(host);
					}
				}
				sb.append(" ip=\"").append(ip).append("\"");
				if (resp.getRedirectUrl() != null) {
					sb.append(" ra=\"").append(Util.escapeXML(resp.getRedirectUrl())).append("\"");
				}

				if (sendHeader) {
					String reqHeader = "";
					String resHeader = "";
					if (resp != null && resp.reqHdr != null) {
						// Line breaks are turned into "<br>" before escaping, so they appear as
						// escaped text inside the attribute.
						reqHeader = Util.escapeXML(resp.reqHdr.replaceAll("\n", "<br>"));
					}

					if (resp != null && resp.respHdr != null) {
						resHeader = Util.escapeXML(resp.respHdr.replaceAll("\n", "<br>"));
					}
					
					sb.append(" req-hr=\"").append(reqHeader).append("\"");
					sb.append(" res-hr=\"").append(resHeader).append("\"");
				}
				sb.append("/>");

				respCode = resp.getResponseStatus();
				// Only the first entry sets reqstartTime, and a 301 or 302 status on that entry
				// marks the page as redirected.
				if (isFirstUrl) {
					reqstartTime = resp.getStartTime();
					if ((respCode == 301) || (respCode == 302)) {
						redirectedUrl = true;
					}
					isFirstUrl = false;
				}

				// Update response code once
				if (update) {
					responseCode = respCode;

					// Without a redirect, the first entry alone supplies every summary value and
					// the loop stops updating.
					if (!redirectedUrl) {
						dnsTime = resp.resolvingTime - resp.getStartTime();
						conTime = resp.connectingTime - resp.resolvingTime;
						fbtTime = resp.firstbyteTime - resp.getStartTime();
						downloadTime = resp.getEndTime() - resp.getStartTime();

						update = false;
						continue;
					}

					// While following redirects, DNS and connect times add up across hops, and
					// updating stops at the first 200 entry.
					dnsTime = dnsTime + resp.resolvingTime - resp.getStartTime();
					conTime += (resp.connectingTime - resp.resolvingTime);

					if (respCode == 200) {

						fbtTime = resp.firstbyteTime - reqstartTime;
						downloadTime = resp.getEndTime() - reqstartTime;

						update = false;
					} // end of 200
				} // end of update
			} // end of reslink
			sb.append("\n</URLDETAILS>"); // URLDETAILS
		}
		sb.append("\n</RESULTS>");

		String result = sb.toString();
		result = Util.findReplace(result, "STATUS_CODE", Util.escapeXML(String.valueOf(responseCode)));
		result = Util.findReplace(result, "DNS_TIME", Util.escapeXML(String.valueOf(dnsTime)));
		result = Util.findReplace(result, "CONNECTION_TIME", Util.escapeXML(String.valueOf(conTime)));
		result = Util.findReplace(result, "FIRSTBYTE_TIME", Util.escapeXML(String.valueOf(fbtTime)));
		result = Util.findReplace(result, "DOWNLOAD_TIME", Util.escapeXML(String.valueOf(downloadTime)));

		// When there are no entries, the request start falls back to the time navigation began.
		if (reqstartTime == 0L) {
			reqstartTime = startTime;
		}

		startRender = renderStartTime - reqstartTime;
		pageLoadTime = pageLoadTime - reqstartTime;

		// A render time that was never set gives a negative offset, which is written as 0.
		if (startRender > 0L) {
			result = Util.findReplace(result, "START_RENDER", Util.escapeXML(String.valueOf(startRender)));
		} else {
			result = Util.findReplace(result, "START_RENDER", "0");
		}

		// When no load event was seen, the document-complete value falls back to the page-load
		// offset.
		if (documentComplete > 0L) {
			result = Util.findReplace(result, "DOC_COMPLETE", Util.escapeXML(String.valueOf(documentComplete - reqstartTime)));
		} else {
			result = Util.findReplace(result, "DOC_COMPLETE", Util.escapeXML(String.valueOf(pageLoadTime)));
		}

		result = Util.findReplace(result, "LOAD_TIME", Util.escapeXML(String.valueOf(pageLoadTime)));
		EUMLog.log(module, "[" + winName + " PARSE RESPONSE DNS" + dnsTime + "--" + conTime + "--" + fbtTime + "--" + downloadTime + "--"
				+ startRender + "--" + (documentComplete - reqstartTime) + "PgLoad" + pageLoadTime);

		return result;

	} // end of getReponseInXml

	/**
	 * Replaces the collected map. A Hashtable has no defined order, so which entry counts as first
	 * depends on its iteration order.
	 */
	public void setResponse(Hashtable hash) {
		response = hash;
	}

	/**
	 * Rebuilds the XML on every call and stores it under "xmlResponse" in the same map instance.
	 */
	public HashMap<String, String> getResponse() {
		responsemap.put("xmlResponse", getReponseInXml());
		return responsemap;
	}

	public boolean isTaskComplete() {
		return completion_status;
	}

	/**
	 * Splits names and values by the delimiter and pairs them by position. Names without a value
	 * are dropped, extra values are ignored, blank parts are skipped, and a repeated name keeps
	 * its last value. For example, "A_sep_B" with "1_sep_2" gives {A=1, B=2}. It never returns
	 * null.
	 */
	private HashMap getHeaders(String headers, String values) {

		HashMap headerslist = new HashMap();

		if (headers != null && values != null && headers.trim().length() > 0 && values.trim().length() > 0) {

			String[] headertokens = headers.split(headersDelimitter);
			String[] valuetokens = values.split(headersDelimitter);

			for (int i = 0; i < headertokens.length; i++) {

				String headername = headertokens[i];
				if (i < valuetokens.length) {

					String headervalue = valuetokens[i];
					if (headername != null && headervalue != null && headername.trim().length() > 0 && headervalue.trim().length() > 0) {
						headerslist.put(headername, headervalue);
					}
				}
			}

		}
		return headerslist;
	}

	public void setErrorCode(int errCode) {
		errorcode = errCode;
	}

	// interface implementations
	class DOMContentLoadedEventHandler implements nsIDOMEventListener {

		/**
		 * Counts only events on documents other than about:blank.
		 */
		boolean firstTime = true;
		int counter = 0;

		/**
		 * The first counted event sets renderStartTime if it is still zero. The third counted
		 * event stops propagation and removes this listener. Any later event returns early. The
		 * event time is taken before the DOM calls.
		 */
		public void handleEvent(nsIDOMEvent event) {

			long eventTime = System.currentTimeMillis();

			if (counter > 2) {
				return;
			}
			if (window != null) {
				nsIDOMDocument domDoc = window.getDocument();
				nsIDOMHTMLDocument htmlDoc = (nsIDOMHTMLDocument) domDoc.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
				if (htmlDoc.getURL().equals("about:blank")) {
					return;
				}

				EUMLog.log(module, "[" + winName + "] Event notified is " + event.getType() + "counter:" + counter + "");
				if (renderStartTime == 0L) {
					renderStartTime = eventTime;
					EUMLog.log(module, "[" + winName + "] Start Render Time\t : " + (renderStartTime - startTime));
				}
				if (counter > 1) {
					try {
						event.stopPropagation();
						EUMLog.log(module, "[" + winName + "] stopPropagation called\t for: " + url);
						nsIDOMEventTarget winTarget = (nsIDOMEventTarget) window
								.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
						EUMLog.log(module, "[" + winName + "] B4 removing DOMContentLoaded: ");
						winTarget.removeEventListener("DOMContentLoaded", this, true);
						EUMLog.log(module, "[" + winName + "] DOMContentLoaded Listener Removed: ");
					} catch (Exception e) {
						EUMLog.log(module, "[" + winName + "] Exception in remove DOMContentLoaded " + Util.getStackTrace(e));
					}
				}
				counter++;
			} // end of window is null check
		}

		/**
		 * Returns itself for the listener interface ID it matches directly and hands any other ID
		 * to Mozilla.queryInterface.
		 */
		public nsISupports queryInterface(String aIID) {
			if (aIID.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}")) {
				return this;
			}
			return Mozilla.queryInterface(this, aIID);
		}

	}

	class MozAfterPaintEventHandler implements nsIDOMEventListener {

		/**
		 * Only the first paint matters: once either handler has set renderStartTime, it returns at
		 * once. The first paint on a document other than about:blank records the time and removes
		 * this listener.
		 */
		public void handleEvent(nsIDOMEvent event) {

			if (renderStartTime != 0) {

				return;
			}

			long eventTime = System.currentTimeMillis();
			if (window != null) {
				nsIDOMDocument domDoc = window.getDocument();
				nsIDOMHTMLDocument htmlDoc = (nsIDOMHTMLDocument) domDoc.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
				if (htmlDoc.getURL().equals("about:blank")) {
					return;
				}

				EUMLog.log(module, "[" + winName + "] Event notified is " + event.getType() + " ");
				if (renderStartTime == 0L) {
					renderStartTime = eventTime;
					EUMLog.log(module, "[" + winName + "] Start Render Time\t : " + (renderStartTime - startTime));
				}
				try {
					nsIDOMEventTarget winTarget = (nsIDOMEventTarget) window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
					EUMLog.log(module, "[" + winName + "] B4 Removing MozAfterPaintEvent :");
					winTarget.removeEventListener("MozAfterPaint", this, true);
					EUMLog.log(module, "[" + winName + "] After Removing MozAfterPaintEvent:");
				} catch (Exception e) {
					EUMLog.log(module, "[" + winName + "] Exception in remove MozAfterPaintEvent " + Util.getStackTrace(e));
				}
			} // end of window is null check
		}

		public nsISupports queryInterface(String aIID) {
			if (aIID.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}")) {
				return this;
			}
			return Mozilla.queryInterface(this, aIID);
		}

	}

	class OnLoadEventHandler implements nsIDOMEventListener {

		/**
		 * A load event on a document other than about:blank sets documentLoaded, which ends the
		 * wait loop in doDataCollection, records documentComplete, and removes this listener so
		 * that it fires only once.
		 */
		public void handleEvent(nsIDOMEvent event) {

			if (window != null) {
				long eventTime = System.currentTimeMillis();
				nsIDOMDocument domDoc = window.getDocument();
				nsIDOMHTMLDocument htmlDoc = (nsIDOMHTMLDocument) domDoc.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
				if (htmlDoc.getURL().equals("about:blank")) {
					return;
				}

				EUMLog.log(module, "[" + winName + "] Event notified is " + event.getType() + " " + eventTime);
				documentLoaded = true;

				documentComplete = eventTime;
				EUMLog.log(module, "[" + winName + "] Document Complete Time is : " + (documentComplete - startTime));
				try {
					nsIDOMEventTarget winTarget = (nsIDOMEventTarget) window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
					EUMLog.log(module, "[" + winName + "] B4 removing \tOnLoadEvent : ");
					winTarget.removeEventListener("load", this, true);
					EUMLog.log(module, "[" + winName + "] After removing \tOnLoadEvent : ");
				} catch (Exception e) {
					EUMLog.log(module, "[" + winName + "] Exception in remove OnLoadEventHandler " + Util.getStackTrace(e));
				}
			} // end of window is null check
		}

		public nsISupports queryInterface(String aIID) {
			if (aIID.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}")) {
				return this;
			}
			return Mozilla.queryInterface(this, aIID);
		}

	}

}

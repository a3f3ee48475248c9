/*
 * Runs one monitoring poll of a URL in an embedded Gecko browser and returns an XML timing result.
 * doDataCollection reads its settings from a Hashtable and claims a browser window under
 * GeckoBrowser.lockObject. It registers an HttpObserver and a NetProgressListener under the window
 * name, navigates, then polls every two seconds until notifyPageLoad reports completion.
 * notifyPageLoad merges the observer's per-URL WPAResponse map into response and resolves host
 * names to addresses, while the inner DOM event handlers, once attached to the window, record
 * render-start and document-complete times in shared fields. getResponse turns that state into
 * XML, clearInstances releases the window in finally, and sendReleaseLockAck writes a one-time
 * acknowledgement to a client socket.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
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

public class WebPageDataCollector
{
  String module = "GECKO";
  HttpObserver hObserver = new HttpObserver();
  boolean isPageLoaded = false;
  String winName = "gecko";
  Hashtable monProp = null;
  GeckoBrowser gBrowser = null;
  /**
   * Set only by notifyPageLoad; isTaskComplete returns it and the polling loop in doDataCollection
   * stops on it.
   */
  boolean completion_status = false;
  nsIDOMWindow window = null;
  nsIObserverService obsPxy = null;
  Map response = null;
  GeckoAgent controller = null;
  Long monitorid = null;
  Long locationId = null;
  String url = null;
  /**
   * In seconds. doDataCollection subtracts the seconds spent getting a window and uses half the
   * rest as the count of 2-second polls.
   */
  long timeout = 120;
  /**
   * Holds the wall-clock time of notifyPageLoad until getReponseInXml subtracts the request start,
   * turning it into a duration.
   */
  long pageLoadTime = 0;
  long dcstartTime = 0;
  private HashMap<String, String> responsemap = new HashMap<String, String>();
  boolean sendHeader = false;
  HashMap domainsHash = null;
  /**
   * Zero means no error. It becomes 5302 when no window is found or the load times out, 5101 on an
   * exception, 5402 from the XML builder, or any value passed to setErrorCode.
   */
  private int errorcode = 0;
  long startTime = 0;
  /**
   * Stays zero until the first DOMContentLoaded or MozAfterPaint event on a non-blank document;
   * both handlers set it only while it is still zero.
   */
  long renderStartTime = 0;
  long documentComplete = 0;
  /**
   * Milliseconds counted by adding each sleep step rather than measured; the window search,
   * polling loop and document-complete wait all add to the same total.
   */
  long elapsedTime = 0;
  NetProgressListener listener = null;
  /**
   * Numeric name the window carried when it was obtained; clearInstances puts it back on the
   * window and removes it from inUseWindows.
   */
  int windowNo = -1;
  /*headers for http "hn" = Header Names,  "hv" = Header Values,  "hd" = Header Delimitter  */
  private String headernames = null;
  private String headervalues = null;
  /**
   * Used as a regular expression by String.split in getHeaders, so characters special to regex
   * change how names and values are split.
   */
  private String headersDelimitter = "_sep_";
  private String basicAuthUsername = "";
  private String basicAuthPassword = "";
  /**
   * Set by OnLoadEventHandler. After a timed-out poll, errorcode is left unchanged when this is
   * already true.
   */
  boolean documentLoaded = false;
  nsIMIMEInputStream headers = null;
  /**
   * Both streams stay null when there are no custom headers or no post parameters, and
   * navigateToURL then receives null.
   */
  nsIMIMEInputStream postDataStream = null;
  /**
   * Saved so the finally block can restore the thread's name after it is renamed for the duration
   * of the poll.
   */
  String threadName = "";
  boolean isWYSIWYGUrl = false;
  DOMContentLoadedEventHandler domcontentHandler = new DOMContentLoadedEventHandler();
  OnLoadEventHandler onloadHandler = new OnLoadEventHandler();
  MozAfterPaintEventHandler mozEventHandler = new MozAfterPaintEventHandler();
  boolean urlNavigated = false;
  private String proxyUserName = "";
  private String proxyPassword = "";
  private String errorMsg = null;
  /**
   * Milliseconds after navigation before the polling loop sends the release ack itself. It is
   * overwritten from javaWPAAckDelay, which defaults to 3000.
   */
  private long maxAckDelay = 5000;
  Socket clientSocket = null;
  /**
   * Checked and set under synchronized(this) in sendReleaseLockAck, so the ack is sent at most
   * once per instance, whether the DOM handler or the loop gets there first.
   */
  boolean ackSent = false;

  public WebPageDataCollector()
  {
  }

  WebPageDataCollector(Hashtable prop)
  {
    monProp = prop;
  }

  WebPageDataCollector(GeckoAgent controller)
  {
    this.controller = controller;
  }

  /**
   * Runs one whole poll on the calling thread. It returns the getResponse map on success, when no
   * window is found, and after a caught exception (errorcode 5101); clearInstances runs in finally
   * in every case.
   */
  public Map doDataCollection(Hashtable config)
  {
    EUMLog.log(module, "[" + config.get("mid") + "] :WPDC:props in WP doDataCollection" + config.keySet());
    long curAckTime = System.currentTimeMillis();
    try
    {
      clientSocket = (Socket)config.get("clientSocket"); //NO I18N
      // A non-numeric javaWPAAckDelay makes parseInt throw, which lands in the catch with
      // errorcode 5101 before any window is claimed.
      maxAckDelay = Integer.parseInt(Util.getProperty(config, "javaWPAAckDelay", "3000")); //NO I18N
      // This local start time, not the field of the same name, feeds the window-wait log and the
      // timeout reduction below.
      Long dcstartTime = System.currentTimeMillis();
      String postParams = "";
      String userAgent = "";
      String proxyAuthorization = null;
      String basicAuthentication = null;
      HashMap customHeaders = null;
      locationId = Long.parseLong(Util.getProperty(config, "locid", "1"));
      url = Util.getProperty(config, "a", null);
      monitorid = Long.parseLong(Util.getProperty(config, "mid", "1"));
      threadName = Thread.currentThread().getName();
      Thread.currentThread().setName("GECKO - " + monitorid + " - " + url);
      // The monitor id becomes the window name that keys this collector, its observer and its
      // progress listener inside GeckoBrowser.
      winName = String.valueOf(monitorid);
      userAgent = Util.getProperty(config, "ua", "Monitoring");
      postParams = Util.getProperty(config, "qs", "");
      sendHeader = Boolean.parseBoolean(Util.getProperty(config, "sendheaders", "false"));
      boolean isProxyRequired = Boolean.parseBoolean(Util.getProperty(config, "isProxyRequired", "false"));
      if(isProxyRequired)
      {
        proxyUserName = Util.getProperty(config, "pun", "");
        proxyPassword = Util.getProperty(config, "ppswd", "");
        EUMLog.log(module, "[" + config.get("mid") + "]ppppp proxyUserName = " + proxyUserName + " proxyPassword = ****");
        // Proxy credentials become a Basic authorization value; for example, user a and password b
        // give "Basic YTpi".
        proxyAuthorization = "Basic " + new BASE64Encoder().encode(new String(proxyUserName + ":" + proxyPassword).getBytes());//NO I18N
      }
      basicAuthUsername = Util.trim(Util.getProperty(config, "un", basicAuthUsername));
      basicAuthPassword = Util.trim(Util.getProperty(config, "ps", basicAuthPassword));

      // Both values must be non-empty after trimming; otherwise basicAuthentication stays null and
      // no Authorization header is added anywhere.
      if(basicAuthUsername.length() > 0 && basicAuthPassword.length() > 0)
      {
        String temp = basicAuthUsername + ":" + basicAuthPassword;
        // BASE64Encoder splits long output into lines, so all whitespace is removed to keep the
        // header value on one line.
        basicAuthentication = "Basic " + new BASE64Encoder().encode(temp.getBytes()).replaceAll("\\s", "");
      }
      headernames = Util.getProperty(config, "hn", headernames);
      headervalues = Util.getProperty(config, "hv", headervalues);
      headersDelimitter = Util.getProperty(config, "hd", headersDelimitter);
      customHeaders = getHeaders(headernames, headervalues);

      EUMLog.log(module, "[" + monitorid + "] WP DC Started.");
      gBrowser = GeckoBrowser.getInstance();
      nsIThread thread = gBrowser.threadMgr.getMainThread();

      // Window lookup and registration happen under GeckoBrowser.lockObject, so concurrent
      // collectors run this block one at a time; the collector is registered under winName before
      // the search.
      synchronized(GeckoBrowser.lockObject)
      {
        gBrowser.addEmbedNotifier(winName, this);

        EUMLog.log(module, "[" + monitorid + "] Going to search window for URL: " + url);
        // Waits in 500 ms steps until getDOMWindow returns a window, for roughly two minutes with
        // the default timeout of 120 s.
        while(((window = gBrowser.getDOMWindow()) == null) && (elapsedTime <= timeout * 1000))
        {
          Thread.sleep(500);
          elapsedTime += 500;
        }

        // The early return still runs the finally block, but clearInstances returns at once
        // because window is null.
        if(window == null)
        {
          EUMLog.log(module, "[" + monitorid + "] Window not obtained . returning.");
          errorcode = 5302;
          return getResponse();

        }
        EUMLog.log(module, "[" + monitorid + "] window instance obtained " + window.getName());
        gBrowser.addDomWindow(window, winName);
      }
      // The window's current name must parse as an integer slot number; a non-numeric name throws
      // NumberFormatException into the catch.
      windowNo = Integer.parseInt(window.getName());

      EUMLog.log(module, "[" + monitorid + "] Obtained window no for URL: " + url + " is " + windowNo);
      window.setName(winName);
      EUMLog.log(module, "[" + monitorid + "] Time taken to obtain window for URL " + url + " is " + (System.currentTimeMillis() - dcstartTime) + " ms");

      nsIStringInputStream postData = null;
      // Post parameters turn the navigation into a form POST: the string is wrapped in a MIME
      // stream with a form-urlencoded Content-Type, and the stream adds Content-Length.
      if(!postParams.equals(""))
      {
        postData = (nsIStringInputStream)gBrowser.componentManager.createInstanceByContractID("@mozilla.org/io/string-input-stream;1", null, "{450cd2d4-f0fd-424d-b365-b1251f80fd53}");
        // The length is the byte count in the platform default charset, which differs from the
        // character count for non-ASCII parameters.
        postData.setData(postParams, postParams.getBytes().length);

        postDataStream = (nsIMIMEInputStream)gBrowser.componentManager.createInstanceByContractID("@mozilla.org/network/mime-input-stream;1", null, "{dcbce63c-1dd1-11b2-b94d-91f6d49a3161}");
        postDataStream.addHeader("Content-Type", "application/x-www-form-urlencoded");//NO I18N
        postDataStream.setAddContentLength(true);
        postDataStream.setData(postData);
      }
      if(customHeaders == null)
      {
        customHeaders = new HashMap();
      }
      hObserver.setWindowName(winName);
      hObserver.setUserAgent(userAgent);
      hObserver.setProxyAuthorization(proxyAuthorization);
      hObserver.setBasicAuth(basicAuthentication);
      hObserver.setXWinName(winName);
      hObserver.setDomWindow(window);
      if(basicAuthentication != null)
      {
        EUMLog.log(module, "[" + monitorid + "] basicAuthentication required");
        // The Authorization value reaches the observer through setBasicAuth and is also sent as an
        // explicit navigation header.
        customHeaders.put("Authorization", basicAuthentication);
      }
      if(customHeaders.size() > 0)
      {
        headers = (nsIMIMEInputStream)gBrowser.componentManager.createInstanceByContractID("@mozilla.org/network/mime-input-stream;1", null, "{dcbce63c-1dd1-11b2-b94d-91f6d49a3161}");
        Set s = customHeaders.keySet();
        Iterator it = s.iterator();
        while(it.hasNext())
        {
          String headerName = (String)it.next();
          String headerVal = (String)customHeaders.get(headerName);
          headers.addHeader(headerName, headerVal);
        }
        // This stream carries only headers and no body, so no Content-Length is added.
        headers.setAddContentLength(false);
      }
      // The observer service is reached through a proxy for the main thread, created under
      // proxyLock, and the observer is registered for both outgoing requests and incoming
      // responses.
      synchronized(GeckoBrowser.proxyLock)
      {
        obsPxy = (nsIObserverService)gBrowser.proxy.getProxyForObject(thread, "{d07f5192-e3d1-11d2-8acd-00105a1b8860}", gBrowser.observerService, 1);

        obsPxy.addObserver(hObserver, "http-on-modify-request", false);//No I18N
        obsPxy.addObserver(hObserver, "http-on-examine-response", false);//No I18N
        EUMLog.log(module, "[" + winName + "] hObserver added");
      }
      // Also recorded under winName so clearInstances can drop it with gBrowser.removeObserver.
      gBrowser.addObserver(winName, hObserver);

      // An existing listener under this window name is reused. Otherwise a new one is attached to
      // the shared progress object while holding its monitor, then recorded under winName.
      listener = gBrowser.getProgressListener(winName);
      if(listener == null)
      {
        listener = new NetProgressListener(winName);
        synchronized(gBrowser.progress)
        {
          gBrowser.progress.addProgressListener(listener, 55L);
          EUMLog.log(module, "[" + winName + "] ProgressListener added");

        }
        gBrowser.addProgressListener(winName, listener);
      }
      // Navigation start: the reference point for maxAckDelay, and the fallback origin for timings
      // when no first URL start time is available.
      startTime = System.currentTimeMillis();
      gBrowser.navigateToURL(url, window, postDataStream, headers);
      // Adds 10 s to the counted time, which shortens the later document-complete wait by the same
      // amount.
      elapsedTime += 10000;
      urlNavigated = true;
      // Seconds already spent since the local start are deducted, then halved into 2-second polls.
      // For example, 120 s with 6 s spent leaves 114, giving 57 iterations.
      timeout -= (System.currentTimeMillis() - dcstartTime) / 1000;
      long counter = timeout / 2;
      EUMLog.log(module, "[" + winName + "] DC Completion Check counter " + counter);
      for(int i = 0; i < counter; i++)
      {
        curAckTime = System.currentTimeMillis();
        // If nothing has sent the ack within maxAckDelay ms of navigation, the loop sends it;
        // sendReleaseLockAck ignores any repeat.
        if(!ackSent && curAckTime - startTime >= maxAckDelay) //AckSent
        {
          EUMLog.log(module, "[" + winName + "] Going to send start render ack from while loop as it crosses max delay: " + (System.currentTimeMillis() - startTime) + " > " + maxAckDelay); //NO I18N
          sendReleaseLockAck("WHILE LOOP"); //NO I18N
        }
        if(isTaskComplete())
        {
          break;
        }
        try
        {
          Thread.sleep(2000);
          elapsedTime += 2000;
        }
        catch(Exception e)
        {
        }
      }
      // On timeout, notifyPageLoad is still called so whatever the observer captured reaches the
      // result; the timeout error is set only when the load event never arrived.
      if(!isTaskComplete())
      {
        EUMLog.log(module, "[" + winName + "] WP TimeOut DC not complete");
        EUMLog.log(module, "[" + winName + "] WP DC Problem in loading complete of url. notifyPageLoad not called");
        notifyPageLoad();
        if(!documentLoaded)
        {
          EUMLog.log(module, "[" + winName + "] WP Timeout Error Code not updated as documentLoaded is received ");
          errorcode = 5302;
          errorMsg = "READ_TIMED_OUT";
        }
      }
      else
      {
        EUMLog.log(module, "[" + winName + "] Going to wait for DocumentComplete Event");
        // After completion, waits in 500 ms steps for the load event. It stops early once any
        // error code is set, for example through setErrorCode, or when the counted time reaches
        // the budget.
        while((errorcode == 0) && !documentLoaded && elapsedTime < timeout * 1000)
        {
          try
          {
            Thread.sleep(500);
            elapsedTime += 500;
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }

      Long endtime = System.currentTimeMillis();
      EUMLog.log(module, "[" + monitorid + "] WP DC Finished. Time taken: " + Util.format(endtime - dcstartTime));
    }
    catch(Exception e)
    {
      errorcode = 5101;
      EUMLog.log(module, "[" + monitorid + "] Exception in WebPage DC" + Util.getStackTrace(e));

    }
    finally
    {
      clearInstances();
      Thread.currentThread().setName(threadName);
    }
    return getResponse();
  }

  /**
   * Writes a one-entry map, RELEASE_JAVA_WPA_LOCK=true, as a serialized Java object to the client
   * socket. Only the check-and-set of ackSent is synchronized, so the write runs outside the lock.
   * A null socket skips the write but still counts as sent, and write failures are only logged.
   */
  public void sendReleaseLockAck(String from)
  {
    synchronized(this)
    {
      if(ackSent) //AckSent
      {
        return;
      }
      ackSent = true;
    }

    EUMLog.log(module, "[" + winName + "] : WPDC: IN sendReleaseLockAck from =" + from + " , clientSocket=" + clientSocket);
    Map resp = new HashMap();
    resp.put("RELEASE_JAVA_WPA_LOCK", "true"); //NO I18N
    ObjectOutputStream oos = null;
    try
    {
      if(clientSocket != null)
      {
        oos = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
        if(oos != null)
        {
          oos.writeObject(resp);
          oos.flush();
        }
      }
    }
    catch(Exception e)
    {
      EUMLog.log(module, "[" + winName + "] : WPDC: Exception while sending java ack response" + Util.getStackTrace(e)); //NO I18N
    }
    finally
    {
      if(resp.get("RELEASE_JAVA_WPA_LOCK") == null)
      {
        try
        {
          if(oos != null)
          {
            oos.close();
          }
        }
        catch(Exception ex)
        {
          //do nothing
        }
      }
    }
  }

  /**
   * Marks the poll complete: it records the time, resolves the observer's host names to addresses,
   * and merges the observer's per-URL map into response. An exception is only logged and leaves
   * completion_status false. Once clearInstances has nulled hObserver, a later call no longer
   * changes response.
   */
  public void notifyPageLoad()
  {
    EUMLog.log(module, "[" + winName + "] notifyPageLoad called for url:" + url);
    try
    {
      pageLoadTime = System.currentTimeMillis();
      if(hObserver != null)
      {
        HashMap resolvedHost = resolveDNSHost(hObserver.hosts);
        if(resolvedHost != null)
        {
          domainsHash = resolvedHost;
        }
        Map respMap = hObserver.getResponseMap();
        if(response == null)
        {
          // Created once as a synchronized, insertion-ordered map, so LINKS elements appear in the
          // order the observer's map was iterated when merged.
          response = Collections.synchronizedMap(new LinkedHashMap());
        }
        response.putAll(respMap);
      }
      EUMLog.log(module, "[" + winName + "] Loading completed notified for url: " + url + ", url count:" + response.size());
      completion_status = true;
    }
    catch(Exception e)
    {
      EUMLog.log(module, "[" + winName + "] Exception in notifyPageLoad " + e.getMessage());
    }
  }

  /**
   * Replaces each value in hosts with the first address string from Gecko's DNS service, in place.
   * Only values change, so iterating the key set stays valid. Hosts that fail to resolve keep
   * their old value, a failure to get the service stops the rest, and the same map object is
   * returned.
   */
  private HashMap resolveDNSHost(HashMap hosts)
  {
    Iterator it = hosts.keySet().iterator();

    try
    {
      nsIServiceManager sm = Mozilla.getInstance().getServiceManager();
      nsIDNSService dns = (nsIDNSService)sm.getServiceByContractID("@mozilla.org/network/dns-service;1", "{c1a56a45-8fa3-44e6-9f01-38c91c858cf9}");
      while(it.hasNext())
      {
        String host = (String)it.next();
        nsIDNSRecord dnsRecord = null;
        try
        {
          dnsRecord = dns.resolve(host, 0x3);
        }
        catch(Exception e)
        {
          EUMLog.log(module, "[" + winName + "] Could not resolve Host " + host + "reason:" + e.getMessage());
          continue;
        }
        if(dnsRecord != null)
        {
          hosts.put(host, dnsRecord.getNextAddrAsString());
        }
      }
    }
    catch(Exception e)
    {
      EUMLog.log(module, "[" + winName + "] Exception in resolveDNSHost " + e.getMessage());
    }
    return hosts;
  }

  /**
   * Unregisters both topics through the main-thread proxy; if registration never happened, obsPxy
   * is null and the resulting exception is only logged.
   */
  private void removeObservers()
  {
    try
    {
      obsPxy.removeObserver(hObserver, "http-on-modify-request");//No I18N
      obsPxy.removeObserver(hObserver, "http-on-examine-response");//No I18N
    }
    catch(Exception e)
    {
      EUMLog.log(module, "[" + winName + "] Excep in removeObs :" + e.getMessage());
    }
  }

  /**
   * Closes the window through its nsIDOMWindowInternal interface; does nothing when no window was
   * obtained.
   */
  public void closeWindow()
  {
    if(window != null)
    {
      nsIDOMWindowInternal winInt = (nsIDOMWindowInternal)window.queryInterface("{c2f4433a-8b4c-4676-ab30-3bffd26fb29e}");
      winInt.close();
    }

  }

  /**
   * Returns the window to the shared pool while holding observerService's monitor. It stops
   * loading, detaches the observers, progress listener and DOM listeners, and loads about:blank,
   * which every DOM handler here ignores. It then removes the window from inUseWindows and
   * restores its numeric name, which the next lookup parses.
   */
  private void clearInstances()
  {
    EUMLog.log(module, "[" + winName + "] Clear Instances called ....");
    if(gBrowser == null || window == null)
    {
      return;
    }
    synchronized(gBrowser.observerService)
    {
      gBrowser.stopNavigation(window);
      removeObservers();
      gBrowser.removeObserver(winName);
      gBrowser.removeProgressListener(winName);
      gBrowser.removeDOMListeners(window);

      gBrowser.navigateToURL("about:blank", window, null, null);
      gBrowser.removeDomWindow(window);
      EUMLog.log(module, "[" + winName + "] Removing windowno " + windowNo + " from inUseWindows URL: " + url);
      gBrowser.inUseWindows.remove(windowNo + "");
      EUMLog.log(module, "[" + winName + "] After Removing windowno " + windowNo + " inUseWindows size: " + gBrowser.inUseWindows.size() + ":-:" + gBrowser.inUseWindows);
      window.setName(windowNo + "");
      hObserver = null;
    }
  }

  /**
   * Builds the RESULTS XML with placeholder tokens in the root attributes. One pass over response
   * emits a LINKS element per URL and computes summary timings, and Util.findReplace then swaps
   * each token for its value.
   */
  private String getReponseInXml()
  {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
    sb.append("\n<RESULTS");
    sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
    sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
    sb.append(" error_code=\"").append("ERROR_CODE").append("\"");
    sb.append(" pollstatus=\"").append("1").append("\"");
    if(sendHeader)
    {
      sb.append(" updatehr=\"").append(String.valueOf(sendHeader)).append("\"");
    }
    sb.append(" rc=\"").append("STATUS_CODE").append("\"");
    sb.append(" rt=\"").append("DNS_TIME").append("\"");
    sb.append(" ct=\"").append("CONNECTION_TIME").append("\"");
    sb.append(" fbt=\"").append("FIRSTBYTE_TIME").append("\""); // first byte time
    sb.append(" dt=\"").append("DOWNLOAD_TIME").append("\""); // download time
    sb.append(" srt=\"").append("START_RENDER").append("\""); // start render time
    sb.append(" dct=\"").append("DOC_COMPLETE").append("\""); // doc complete time
    sb.append(" lt=\"").append("LOAD_TIME").append("\""); // page load time
    sb.append(">");
    WPAResponse resp = null;
    long respCode = 0;
    long dnsTime = 0;
    long conTime = 0;
    long fbtTime = 0;
    long downloadTime = 0;
    long startRender = 0;
    long reqstartTime = 0;
    long responseCode = 0L;

    if(response != null)
    {
      Set s = response.keySet();
      Iterator it = s.iterator();

      // This lookup of the monitored URL's own entry is overwritten inside the loop before
      // respCode is used.
      resp = (WPAResponse)response.get(url);
      if(resp != null)
      {
        respCode = resp.getResponseStatus();
      }

      sb.append("\n<URLDETAILS>");
      String logStamp = "[ " + winName + "] ";
      boolean isFirstUrl = true;
      boolean redirectedUrl = false, update = true;
      while(it.hasNext())
      {
        String key = (String)it.next();
        resp = (WPAResponse)response.get(key);
        long contentLength = resp.getContentLength();
        // A content length of -1 falls back to the byte count kept in resp.size.
        if(contentLength == -1)
        {
          contentLength = resp.size;
        }
        sb.append("\n<LINKS");
        sb.append(" a=\"").append(Util.escapeXML(resp.getURL())).append("\"");
        if(resp.getResponseStatus() == 0L)
        {
          EUMLog.log(module, "[" + monitorid + "] Response not received for URL " + resp.getURL());
        }
        sb.append(" rc=\"").append(resp.getResponseStatus()).append("\"");
        sb.append(" lt=\"").append(resp.getContentType()).append("\"");
        sb.append(" st=\"").append(String.valueOf(resp.getStartTime())).append("\"");
        sb.append(" et=\"").append(String.valueOf(resp.getEndTime())).append("\"");
        sb.append(" ct=\"").append(String.valueOf(resp.connectingTime)).append("\"");
        sb.append(" rt=\"").append(String.valueOf(resp.resolvingTime)).append("\"");
        sb.append(" wt=\"").append(String.valueOf(resp.waitingForTime)).append("\"");
        sb.append(" fbt=\"").append(String.valueOf(resp.firstbyteTime)).append("\"");
        sb.append(" cl=\"").append(String.valueOf(contentLength)).append("\"");
        sb.append(" stxt=\"").append(resp.getStatusText()).append("\"");
        String host = resp.host;
        String ip = "-";
        // The address comes from domainsHash, keyed by host; "-" is written when the host is
        // missing or unresolved.
        if(host != null && domainsHash.get(host) != null)
        {
          ip = (String)domainsHash.get(host);
        }
        sb.append(" ip=\"").append(ip).append("\"");
        if(resp.getRedirectUrl() != null)
        {
          sb.append(" ra=\"").append(Util.escapeXML(resp.getRedirectUrl())).append("\"");
        }
        if(sendHeader)
        {
          String reqHeader = "";
          String resHeader = "";
          if(resp != null && resp.reqHdr != null)
          {
            // Newlines become <br> before XML escaping, so multi-line header text fits in one
            // attribute as escaped markup.
            reqHeader = Util.escapeXML(resp.reqHdr.replaceAll("\n", "<br>"));
          }
          if(resp != null && resp.respHdr != null)
          {
            resHeader = Util.escapeXML(resp.respHdr.replaceAll("\n", "<br>"));
          }
          sb.append(" req-hr=\"").append(reqHeader).append("\"");
          sb.append(" res-hr=\"").append(resHeader).append("\"");
        }
        sb.append("/>");

        respCode = resp.getResponseStatus();

        // The first entry fixes reqstartTime and marks the chain as redirected on 301 or 302. A
        // 503 whose status text contains "domain" sets errorcode 5402.
        if(isFirstUrl)
        {
          reqstartTime = resp.getStartTime();
          if(respCode == 301L || respCode == 302L)
          {
            redirectedUrl = true;
          }
          if(respCode == 503L && resp.getStatusText().indexOf("domain") != -1) // NO I18N
          {
            errorcode = 5402;
          }
          isFirstUrl = false;
        }
        if(update)
        {
          responseCode = respCode;
          // Without a redirect, the first entry alone gives the summary. For example, start 1000,
          // resolving 1020, connecting 1050, first byte 1200 and end 1500 give DNS 20, connection
          // 30, first byte 200 and download 500; later URLs change nothing.
          if(!redirectedUrl)
          {
            dnsTime = resp.resolvingTime - resp.getStartTime();
            conTime = resp.connectingTime - resp.resolvingTime;
            if(conTime < 0)
            {
              conTime = 0;
            }
            fbtTime = resp.firstbyteTime - resp.getStartTime();
            downloadTime = resp.getEndTime() - resp.getStartTime();
            update = false;
            continue;
          }
          // In a redirect chain, DNS and connection times add up over every entry until one
          // returns 200. For example, a 302 with start 1000 and resolving 1010, then a 200 with
          // start 1100 and resolving 1130, give DNS 40; first byte and download are measured from
          // the first entry's start.
          dnsTime = (dnsTime + resp.resolvingTime) - resp.getStartTime();
          conTime = conTime + ((resp.connectingTime - resp.resolvingTime) > 0 ? (resp.connectingTime - resp.resolvingTime) : 0);
          if(respCode == 200)
          {
            fbtTime = resp.firstbyteTime - reqstartTime;
            downloadTime = resp.getEndTime() - reqstartTime;
            update = false;
          }
        }
      }
      sb.append("\n</URLDETAILS>");
    }

    sb.append("\n</RESULTS>");
    String result = sb.toString();
    result = Util.findReplace(result, "STATUS_CODE", Util.escapeXML(String.valueOf(responseCode)));
    result = Util.findReplace(result, "DNS_TIME", Util.escapeXML(String.valueOf(dnsTime)));
    result = Util.findReplace(result, "CONNECTION_TIME", Util.escapeXML(String.valueOf(conTime)));
    result = Util.findReplace(result, "FIRSTBYTE_TIME", Util.escapeXML(String.valueOf(fbtTime)));
    result = Util.findReplace(result, "DOWNLOAD_TIME", Util.escapeXML(String.valueOf(downloadTime)));
    result = Util.findReplace(result, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
    // With no entries, or a first entry with no start time, the navigation startTime is the
    // origin.
    if(reqstartTime == 0)
    {
      reqstartTime = startTime;
    }
    startRender = renderStartTime - reqstartTime;
    // The field is converted in place to a duration; getResponse reads it after calling this
    // method, so it reports the duration.
    pageLoadTime = pageLoadTime - reqstartTime;
    // A render start before the request origin, or no render event at all, is reported as 0.
    if(startRender > 0)
    {
      result = Util.findReplace(result, "START_RENDER", Util.escapeXML(String.valueOf(startRender)));
    }
    else
    {
      result = Util.findReplace(result, "START_RENDER", "0");
    }
    // Without a load event, document complete falls back to the page-load duration.
    if(documentComplete > 0)
    {
      result = Util.findReplace(result, "DOC_COMPLETE", Util.escapeXML(String.valueOf(documentComplete - reqstartTime)));
    }
    else
    {
      result = Util.findReplace(result, "DOC_COMPLETE", Util.escapeXML(String.valueOf(pageLoadTime)));
    }
    result = Util.findReplace(result, "LOAD_TIME", Util.escapeXML(String.valueOf(pageLoadTime)));
    EUMLog.log(module, "[" + winName + " PARSE RESPONSE RCODE=" + responseCode + ", ECODE=" + errorcode + ", DNS=" + dnsTime + ",CONN=" + conTime + ",FB=" + fbtTime + ",DOWNLOAD=" + downloadTime + ",SRENDER=" + startRender + ",DOC_COM=" + (documentComplete - reqstartTime) + "PgLoad" + pageLoadTime);
    return result;
  }

  /**
   * Replaces the response map; a later notifyPageLoad merges the observer's entries into this
   * table.
   */
  public void setResponse(Hashtable hash)
  {
    response = hash;
  }

  /**
   * Rebuilds the XML on each call and stores it, the page-load duration as a string and any
   * errorMsg in the same responsemap instance, so entries from earlier calls remain.
   */
  public HashMap<String, String> getResponse()
  {
    responsemap.put("xmlResponse", getReponseInXml()); //NO I18N
    responsemap.put("curPollPageLoadTime", pageLoadTime + ""); //NO I18N
    if(errorMsg != null)
    {
      responsemap.put("errorMsg", errorMsg);
    }
    return responsemap;
  }

  public boolean isTaskComplete()
  {
    return completion_status;
  }

  /**
   * Pairs names and values by position after splitting both on headersDelimitter. Names with no
   * value, and pairs with a blank side, are dropped, and a repeated name keeps its last value; the
   * result is never null. For example, hn "A_sep_B" with hv "x_sep_ " gives {A=x}.
   */
  private HashMap getHeaders(String headers, String values)
  {
    HashMap headerslist = new HashMap();

    if((headers != null) && (values != null) && (headers.trim().length() > 0) && (values.trim().length() > 0))
    {
      String[] headertokens = headers.split(headersDelimitter);
      String[] valuetokens = values.split(headersDelimitter);
      for(int i = 0; i < headertokens.length; i++)
      {
        String headername = headertokens[i];
        if(i < valuetokens.length)
        {
          String headervalue = valuetokens[i];
          if((headername != null) && (headervalue != null) && (headername.trim().length() > 0) && (headervalue.trim().length() > 0))
          {
            headerslist.put(headername, headervalue);
          }
        }
      }
    }
    return headerslist;
  }

  public void setErrorCode(int errCode)
  {
    errorcode = errCode;
  }

  /**
   * Handles DOMContentLoaded events. The first one on a non-blank document sets renderStartTime
   * and triggers the release ack. Events on about:blank are not counted. The third counted event
   * stops propagation and removes the listener, and anything after that returns at once.
   */
  class DOMContentLoadedEventHandler implements nsIDOMEventListener
  {
    boolean firstTime = true;
    int counter = 0;

    public void handleEvent(nsIDOMEvent event)
    {
      long eventTime = System.currentTimeMillis();
      if(counter > 2) //onLoad,DomLoadedEvent,TrailingEvent
      {
        return;
      }
      if(window != null)
      {
        nsIDOMDocument domDoc = window.getDocument();
        nsIDOMHTMLDocument htmlDoc = (nsIDOMHTMLDocument)domDoc.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
        if(htmlDoc.getURL().equals("about:blank")) //NO I18N
        {
          return;
        }
        EUMLog.log(module, "[" + winName + "] Event notified is " + event.getType() + "counter:" + counter + ""); //NO I18N
        if(renderStartTime == 0)
        {
          renderStartTime = eventTime;
          sendReleaseLockAck("handleEvent");
          EUMLog.log(module, "[" + winName + "] Start Render Time\t : "
              + (renderStartTime - startTime));
        }
        // Counter value 2 marks the third counted event, the point where the listener detaches
        // itself.
        if(counter > 1)
        {
          try
          {
            event.stopPropagation();

            EUMLog.log(module, "[" + winName + "] stopPropagation called\t for: " + url); //NO I18N
            nsIDOMEventTarget winTarget = (nsIDOMEventTarget)window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
            EUMLog.log(module, "[" + winName + "] B4 removing DOMContentLoaded: ");
            winTarget.removeEventListener("DOMContentLoaded", this, true); //NO I18N
            EUMLog.log(module, "[" + winName + "] DOMContentLoaded Listener Removed: ");
          }
          catch(Exception e)
          {
            EUMLog.log(module, "[" + winName + "] Exception in remove DOMContentLoaded " + Util.getStackTrace(e));
          }
        }
        counter++;
      }
    }

    /**
     * Returns itself for the one IID compared here and hands every other IID to
     * Mozilla.queryInterface.
     */
    @Override
    public nsISupports queryInterface(String aIID)
    {
      if(aIID.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}"))
      {
        return this;
      }
      return Mozilla.queryInterface(this, aIID);
    }

  } // end of class

  /**
   * Sets renderStartTime from the first paint on a non-blank document when DOMContentLoaded has
   * not set it already, then removes itself. Unlike the DOMContentLoaded handler, it does not send
   * the release ack.
   */
  class MozAfterPaintEventHandler implements nsIDOMEventListener
  {

    public void handleEvent(nsIDOMEvent event)
    {
      // Once any handler has set the render time, later paints return here without detaching the
      // listener.
      if(renderStartTime != 0)
      {
        return;
      }
      long eventTime = System.currentTimeMillis();
      if(window != null)
      {
        nsIDOMDocument domDoc = window.getDocument();
        nsIDOMHTMLDocument htmlDoc = (nsIDOMHTMLDocument)domDoc.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
        if(htmlDoc.getURL().equals("about:blank")) //NO I18N
        {
          return;
        }
        EUMLog.log(module, "[" + winName + "] Event notified is " + event.getType() + " ");
        if(renderStartTime == 0)
        {
          renderStartTime = eventTime;
          EUMLog.log(module, "[" + winName + "] Start Render Time\t : "
              + (renderStartTime - startTime));
        }
        try
        {
          nsIDOMEventTarget winTarget = (nsIDOMEventTarget)window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
          EUMLog.log(module, "[" + winName + "] B4 Removing MozAfterPaintEvent :");
          winTarget.removeEventListener("MozAfterPaint", this, true); //NO I18N
          EUMLog.log(module, "[" + winName + "] After Removing MozAfterPaintEvent:");
        }
        catch(Exception e)
        {
          EUMLog.log(module, "[" + winName + "] Exception in remove MozAfterPaintEvent " + Util.getStackTrace(e));
        }

      }
    }

    @Override
    public nsISupports queryInterface(String aIID)
    {
      if(aIID.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}"))
      {
        return this;
      }
      return Mozilla.queryInterface(this, aIID);
    }

  } // end of class

  /**
   * On a load event for a non-blank document, sets documentLoaded and documentComplete, then
   * removes itself. These end doDataCollection's wait loop and give the XML its document-complete
   * time.
   */
  class OnLoadEventHandler implements nsIDOMEventListener
  {
    public void handleEvent(nsIDOMEvent event)
    {
      if(window != null)
      {
        long eventTime = System.currentTimeMillis();

        nsIDOMDocument domDoc = window.getDocument();
        nsIDOMHTMLDocument htmlDoc = (nsIDOMHTMLDocument)domDoc.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
        if(htmlDoc.getURL().equals("about:blank")) //NO I18N
        {
          return;
        }
        EUMLog.log(module, "[" + winName + "] Event notified is " + event.getType() + " " + eventTime); //NO I18N
        documentLoaded = true;
        documentComplete = eventTime;
        EUMLog.log(module, "[" + winName + "] Document Complete Time is : "
            + (documentComplete - startTime));
        try
        {
          nsIDOMEventTarget winTarget = (nsIDOMEventTarget)window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
          EUMLog.log(module, "[" + winName + "] B4 removing \tOnLoadEvent : ");
          winTarget.removeEventListener("load", this, true); //NO I18N
          EUMLog.log(module, "[" + winName + "] After removing \tOnLoadEvent : ");
        }
        catch(Exception e)
        {
          EUMLog.log(module, "[" + winName + "] Exception in remove OnLoadEventHandler " + Util.getStackTrace(e));
        }

      }
    }

    /**
     * Same interface answer as the other handlers: itself for the compared IID,
     * Mozilla.queryInterface for every other.
     */
    @Override
    public nsISupports queryInterface(String aIID)
    {
      if(aIID.equals("{df31c120-ded6-11d1-bd85-00805f8ae3f4}"))
      {
        return this;
      }
      return Mozilla.queryInterface(this, aIID);
    }

  } // end of class

}

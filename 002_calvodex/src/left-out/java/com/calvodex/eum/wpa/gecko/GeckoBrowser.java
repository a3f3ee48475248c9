/*
 * Embeds a Gecko engine through JavaXPCOM on its own thread and hands out a pool of numbered
 * top-level DOM windows that callers load pages into and watch for completion. getInstance creates
 * the single instance and starts its thread. run calls initBrowser, which sets up XPCOM, services,
 * preferences and listeners, then blocks in the app shell loop inside render, while the caller
 * spins until the static window exists and the document loader is idle. Callers register
 * collectors, progress listeners and observers keyed by window name, and onStateChange maps
 * finished loads and connection errors back to the collector for the top window's name.
 * Navigation, window opening and popup closing go through proxies bound to the main thread.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.mozilla.interfaces.nsIAppShell;
import org.mozilla.interfaces.nsIAppStartup;
import org.mozilla.interfaces.nsIBaseWindow;
import org.mozilla.interfaces.nsICacheService;
import org.mozilla.interfaces.nsIChannel;
import org.mozilla.interfaces.nsIComponentManager;
import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMDocumentType;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMHTMLDocument;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIDOMWindowInternal;
import org.mozilla.interfaces.nsIFile;
import org.mozilla.interfaces.nsIIOService;
import org.mozilla.interfaces.nsIInterfaceRequestor;
import org.mozilla.interfaces.nsIMIMEInputStream;
import org.mozilla.interfaces.nsIObserver;
import org.mozilla.interfaces.nsIObserverService;
import org.mozilla.interfaces.nsIPrefBranch;
import org.mozilla.interfaces.nsIProxyObjectManager;
import org.mozilla.interfaces.nsIRequest;
import org.mozilla.interfaces.nsIServiceManager;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIThread;
import org.mozilla.interfaces.nsIThreadManager;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.interfaces.nsIWebBrowser;
import org.mozilla.interfaces.nsIWebBrowserPersist;
import org.mozilla.interfaces.nsIWebNavigation;
import org.mozilla.interfaces.nsIWebProgress;
import org.mozilla.interfaces.nsIWebProgressListener;
import org.mozilla.interfaces.nsIWindowCreator;
import org.mozilla.interfaces.nsIWindowMediator;
import org.mozilla.interfaces.nsIWindowMediatorListener;
import org.mozilla.interfaces.nsIWindowWatcher;
import org.mozilla.interfaces.nsIXULWindow;
import org.mozilla.xpcom.GREVersionRange;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.XPCOMException;

/**
 * Singleton thread that also acts as the document loader's progress listener, an observer and the
 * window mediator's listener; queryInterface answers the two listener IIDs with this object.
 */
public class GeckoBrowser extends Thread implements nsIWebProgressListener, nsIObserver, nsISupports, nsIWindowMediatorListener
{
	public static String module = "GECKO";
	/**
	 * Set only by getInstance and cleared by clearInstances, so a later getInstance builds and
	 * starts a fresh browser thread.
	 */
	private static GeckoBrowser gBrowser = null;
	File grePath = null;
	LocationProvider locProvider = null;
	Mozilla mozilla = null;
	nsIComponentManager componentManager = null;
	nsIServiceManager serviceManager = null;
	nsIAppShell appShell = null;
	nsIWindowWatcher windowWatcher = null;
	nsIWindowMediator windowMediator = null;
	nsIWebProgress progress = null;
	nsIObserverService observerService = null;
	nsIAppStartup appStartup = null;
	nsIWindowCreator windowCreator = null;
	nsICacheService cacheService = null;
	nsIProxyObjectManager proxy = null;
	nsIThreadManager threadMgr = null;
	nsIWebBrowser browser = null;
	nsIBaseWindow baseWindow = null;
	private static nsIDOMDocument document = null;
	/**
	 * Assigned in render on the browser thread; getInstance polls this field as its signal that
	 * initialization reached the app shell loop.
	 */
	private static nsIDOMWindow win = null;
	private String greVersion = null;
	nsIWebNavigation webNavigation = null;
	long hwnd = 0;
	public static theLock lockObject = new theLock();
	public static theLock ssLockObject = new theLock();
	/**
	 * Guards proxy creation in navigateToURL and stopNavigation, so concurrent calls do not build
	 * main-thread proxies at the same time.
	 */
	public static theLock proxyLock = new theLock();
	/**
	 * Class ID handed to componentManager.createInstance in initInstances to obtain the app shell
	 * whose run loop render enters.
	 */
	final String ns_APPSHELL_CID = "{2d96b3df-c051-11d1-a827-0040959a28c9}";
	String targetURL = "";
	static class theLock
	{
	};
	boolean completed = false;
	/**
	 * Maps a window name to its WebPageDataCollector; addEmbedNotifier names the key url, but
	 * every read in this class looks it up by a DOM window's name.
	 */
	Map urlVsEmbed = Collections.synchronizedMap(new LinkedHashMap());
	/**
	 * Maps a DOM window object to a name; onStateChange uses it as a fallback when the top
	 * window's own name is not a key of urlVsEmbed.
	 */
	Map urlVsWindow = Collections.synchronizedMap(new LinkedHashMap());
	Hashtable progressListenerHash = new Hashtable();
	Hashtable observerHash = new Hashtable();	
	/**
	 * Keyed by the window number as an autoboxed Integer, while inUseWindows holds the same number
	 * as a String, so both forms must be kept in step when changing either.
	 */
	Hashtable domWindowHash=new Hashtable();
	Vector inUseWindows=new Vector();
	NetProgressListener[] contexts = null;
	boolean shutdown = false;
	/**
	 * -1 means the pool size has not been read yet; getDOMWindow loads it lazily. If the config
	 * file or its poolsize key is missing, it stays -1, no window number is free, and every call
	 * returns null after retrying the read.
	 */
	int windowCount=-1;

	/**
	 * The whole engine lifetime runs here: initBrowser returns only after the app shell loop
	 * started in render exits.
	 */
	public void run()
	{
		try
		{
			
			initBrowser();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads poolsize from conf/geckoprops.conf under the server.home system property; for example
	 * poolsize=3 makes windows 0, 1 and 2 available. A missing file or a non-numeric value is only
	 * printed and leaves windowCount unchanged.
	 */
	public void updateWindowCount()
	{
		  String serverHome = System.getProperty("server.home");
	   	  String fileName = serverHome + File.separator + "conf"+File.separator+"geckoprops.conf";
	   	  Properties prop = new Properties();
		  FileInputStream fis = null;
		  try 
		  { 
		    fis = new FileInputStream (new File(fileName));
		    prop.load (fis);
		    if(prop!=null && prop.containsKey("poolsize"))
		    {
		    	windowCount = Integer.parseInt(prop.getProperty("poolsize"));
		    }
		  } 
		  
		  catch (Exception e) 
		  {
		    e.printStackTrace();
		  }
		  finally
		  {
		  	try
		  	{
		  	if (fis != null) fis.close();
		  	}
		  	catch(Exception e)
		  	{
		  		e.printStackTrace();
		  	}
		  }
		
	}
	
	/**
	 * Picks the lowest number from 0 to windowCount-1 that is not in inUseWindows, marks it in use
	 * and returns that window, named with its number. For example, with windowCount 3 and
	 * inUseWindows ["0","2"], window 1 is chosen. It returns null when every number is taken.
	 */
	public nsIDOMWindow getDOMWindow()
	{
		nsIDOMWindow window=null;
		if(windowCount==-1)
		{
			updateWindowCount();
			EUMLog.log(module,"[Window] Configured window count is "+windowCount);
		}
		int windowNo =-1;
		for(int i=0;i<windowCount;i++)
		{
			if(!inUseWindows.contains(i+""))
			{
				windowNo=i;
				break;
			}
		}
		EUMLog.log(module,"[Window] windowNo assigned is "+windowNo);
		if(windowNo==-1)
		{
			EUMLog.log(module,"[Window] windowNo is "+windowNo+"inUseWindows="+inUseWindows+" Size:"+inUseWindows.size());
			return null;
		}
		// A number never opened before gets a new window, which is cached, marked in use and named
		// here, then returned straight away without the closed-window check below.
		if(!domWindowHash.containsKey(windowNo))
		{
			EUMLog.log(module,"[Window] Window "+windowNo+" not available ... launching new window");
			window=launchNewWindow(windowNo+"");
			try
			{
			// Pauses 100 ms after the window opens before it is cached and named; an interrupted
			// sleep is only logged.
			Thread.sleep(100);
			}
			catch(Exception e)
			{
				EUMLog.log(module,"[Window] Window "+windowNo+"===wait excep=");
			}
			domWindowHash.put(windowNo, window);
			inUseWindows.add(windowNo+"");
			window.setName(windowNo+"");
			return window;
		}
		else if(inUseWindows.isEmpty())
		{
			// A cached window is reused when no window is in use at all.
			EUMLog.log(module,"[Window] inUseWindow is empty .. using existing window ");
			inUseWindows.add(windowNo+"");
			window=(nsIDOMWindow)domWindowHash.get(windowNo);
		}
		else if(!inUseWindows.contains(windowNo+""))
		{
			// windowNo was chosen as absent from inUseWindows, so this branch runs whenever the
			// list is non-empty; it marks and fetches the cached window exactly as the branch
			// above.
			EUMLog.log(module,"[Window] inUseWindow does not contain windowNo:  "+windowNo+ " using from domWindowHash" );
			inUseWindows.add(windowNo+"");
			window=(nsIDOMWindow)domWindowHash.get(windowNo);
			EUMLog.log(module,"[Window] added windowNo: "+windowNo+ " to inUseWindows" );
		}
		
		// A cached window may have been closed since its last use; in that case a replacement is
		// opened under the same name and replaces the cache entry, and the number stays marked in
		// use.
		nsIDOMWindowInternal winInternal=(nsIDOMWindowInternal)window.queryInterface("{c2f4433a-8b4c-4676-ab30-3bffd26fb29e}");
		if(winInternal!=null && winInternal.getClosed())
		{
			EUMLog.log(module,"[Window] inUseWindow window "+windowNo+ " is closed .. launching new window " );
			window=launchNewWindow(windowNo+"");
			domWindowHash.put(windowNo, window);
		}
		EUMLog.log(module,"[Window] returning window with name  "+windowNo);
		window.setName(windowNo+"");
		return window;
	}
	
	/**
	 * Opens a 1024x768 chrome window on about:blank through a synchronous proxy to the main
	 * thread, so the caller blocks until the main thread has created the window and returns it.
	 */
	public nsIDOMWindow launchNewWindow(String winName)
	{
		nsIWindowWatcher  watcherProxy = (nsIWindowWatcher) proxy.getProxyForObject(threadMgr.getMainThread(), "{002286a8-494b-43b3-8ddd-49e3fc50622b}", windowWatcher, nsIProxyObjectManager.INVOKE_SYNC);
		nsIDOMWindow window = watcherProxy.openWindow(null, "about:blank", winName,"chrome,centerscreen,resizable,width=1024,height=768",
				null);
		return window;
	}
	
	/**
	 * Order matters: the GRE path feeds both initialize and initEmbedding, services must exist
	 * before clearCache and registerListener use them, and render must come last because
	 * appShell.run blocks this thread.
	 */
	public void initBrowser()
	{
		mozilla = Mozilla.getInstance();
		greVersion = System.getProperty("xul.gre.version");
		grePath = getGREPath();
		EUMLog.log(module,"GRE Path is " + grePath);
		mozilla.initialize(grePath);
		locProvider = new LocationProvider(grePath);
		try
		{
			mozilla.initEmbedding(grePath, grePath, locProvider);
		}
		catch(XPCOMException e)
		{
			// A failed initEmbedding is only logged; setup continues with the remaining steps.
			EUMLog.log(module,"GeckoEmbed: XPCOMException");
		}
		initInstances();
		clearCache();
		registerListener();
		render();
	}
	
	/**
	 * Shuts down XPCOM through the service manager and then ends embedding; any exception is
	 * printed and not rethrown.
	 */
	public void notifyShutdown()
	{
		try
		{
			mozilla.shutdownXPCOM(serviceManager);
			mozilla.termEmbedding();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts the browser thread, then yields until render has assigned win and again until the
	 * document loader reports no document loading, and finally caches that window's document.
	 * progress is set in initInstances, which runs before render assigns win.
	 */
	public static GeckoBrowser getInstance()
	{

		if(gBrowser == null)
		{
			gBrowser = new GeckoBrowser();
			gBrowser.start();
			while(gBrowser.win == null)
			{
				try
				{
					yield();
				}
				catch(Exception e)
				{	
				}
			}
			while(gBrowser.progress.getIsLoadingDocument())
			{
				try
				{
					yield();
				}
				catch(Exception e)
				{
				}
			}
			EUMLog.log(module,"gBrowser Window Initialized "+ gBrowser.win.getName());
			document = gBrowser.win.getDocument();

		}
		return gBrowser;
	}
	/**
	 * Obtains the component and service managers and then each service by contract ID and
	 * interface ID, sets preferences, and opens and activates an initial window. The window
	 * creator from appStartup is registered before that window opens, and adding this object to
	 * the window mediator makes onWindowTitleChange fire. Any exception stops the remaining steps
	 * and is only printed, leaving later fields null.
	 */
	public void initInstances()
	{

		try
		{

			componentManager = mozilla.getComponentManager();
			serviceManager = mozilla.getServiceManager();
			threadMgr = (nsIThreadManager) serviceManager.getServiceByContractID("@mozilla.org/thread-manager;1", 
					"{056216f5-8803-46b4-9199-d95bc1f0446f}");						
			appShell = (nsIAppShell) componentManager.createInstance(ns_APPSHELL_CID, null, "{501403e9-a091-4780-ba55-cfd1e21287a1}");
			appStartup = (nsIAppStartup) serviceManager.getServiceByContractID ("@mozilla.org/toolkit/app-startup;1",
					"{6799abed-4721-4f51-9304-d1a2ea1df5d5}");
			windowWatcher = (nsIWindowWatcher) serviceManager.getServiceByContractID(
					"@mozilla.org/embedcomp/window-watcher;1", "{002286a8-494b-43b3-8ddd-49e3fc50622b}");
			windowMediator = (nsIWindowMediator) serviceManager.getServiceByContractID ("@mozilla.org/appshell/window-mediator;1",
					"{0659cb81-faad-11d2-8e19-b206620a657c}");
			progress=(nsIWebProgress) serviceManager.getServiceByContractID("@mozilla.org/docloaderservice;1", "{570f39d0-efd0-11d3-b093-00a024ffc08c}");
			cacheService=(nsICacheService) serviceManager.getServiceByContractID("@mozilla.org/network/cache-service;1",
					"{de114eb4-29fc-4959-b2f7-2d03eb9bc771}");
			observerService=(nsIObserverService) serviceManager.getServiceByContractID("@mozilla.org/observer-service;1",
					"{d07f5192-e3d1-11d2-8acd-00105a1b8860}");		
			browser = (nsIWebBrowser) componentManager.createInstanceByContractID("@mozilla.org/embedding/browser/nsWebBrowser;1", 
					null, "{69e5df00-7b8b-11d3-af61-00a024ffc08c}");
			nsIPrefBranch pref = (nsIPrefBranch)serviceManager.getServiceByContractID("@mozilla.org/preferences-service;1", 
					"{56c35506-f14b-11d3-99d3-ddbfac2ccf65}");
			// setBoolPref takes an int here: 1 turns a preference on and 0 turns it off.
			pref.setBoolPref("javascript.enabled",1);
			pref.setBoolPref("javascript.options.strict",0);
			pref.setBoolPref("network.http.use-cache",0);
			pref.setIntPref("network.dnsCacheEntries", 10);
			pref.setIntPref("network.dnsCacheExpiration", 20);
			pref.setIntPref("network.http.connect.timeout", 30);
			pref.setIntPref("network.http.read.timeout", 40);			
			pref.setBoolPref("network.protocol-handler.external.javascript", 0);
			// The native window handle is stored in hwnd; nothing else in this class reads it.
			hwnd = NativeWindow.getNativeWindowHandle();
			// proxy and threadMgr are what launchNewWindow, closePopup, navigateToURL and
			// stopNavigation use to reach the main thread.
			proxy= (nsIProxyObjectManager)componentManager.createInstanceByContractID("@mozilla.org/xpcomproxy;1",null,"{ee8ce1e3-0319-4bd9-8f70-7258b21c7733}");
			webNavigation=(nsIWebNavigation)browser.queryInterface("{f5d9e7b0-d930-11d3-b057-00a024ffc08c}");
			windowCreator = (nsIWindowCreator) appStartup.queryInterface ("{30465632-a777-44cc-90f9-8145475ef999}");
			windowWatcher.setWindowCreator (windowCreator);
			nsIDOMWindow xpcomWindow = windowWatcher.openWindow (null, 
					"about:blank", 
					"xpcom-window\t",
					"chrome,resizable,centerscreen",
					null);

			windowWatcher.setActiveWindow (xpcomWindow);
			windowMediator.addListener(this);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Evicts the cache storage classes selected by the two constants passed, and does nothing if
	 * the cache service lookup failed during initInstances.
	 */
	public void clearCache()
	{
		if(cacheService != null)
		{
			cacheService.evictEntries(2);
			cacheService.evictEntries(1);
		}
	}

	/**
	 * Fetches the document loader service again and subscribes this object to window-level state
	 * changes only, which is what drives onStateChange.
	 */
	public void registerListener()
	{
		try
		{
			progress = (nsIWebProgress)serviceManager.getServiceByContractID("@mozilla.org/docloaderservice;1", 
					"{570f39d0-efd0-11d3-b093-00a024ffc08c}");
			progress.addProgressListener(this, 
					nsIWebProgress.NOTIFY_STATE_WINDOW);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	* This method registers the listeners for the DOM Events.
	*/	
	public void registerDOMListeners(nsIDOMWindow window)
	{
		// Attaches the collector's load and DOMContentLoaded handlers in the capture phase, but
		// only when a collector is registered under this window's name and its urlNavigated flag
		// is set.
		String winName = window.getName();
		WebPageDataCollector dc = (WebPageDataCollector)urlVsEmbed.get(winName);	
		if (dc == null)
			return;	
		if(dc.urlNavigated){		
			EUMLog.log(module,"["+winName +"] registerDOMListeners Event Listener " +winName);	
			nsIDOMEventTarget winTarget = (nsIDOMEventTarget)window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
			winTarget.addEventListener("load",dc.onloadHandler,true);
			winTarget.addEventListener("DOMContentLoaded",dc.domcontentHandler,true);
		}
	}
	
	/**
	* This method removes the listeners for DOM Events
	*/	
	public void removeDOMListeners(nsIDOMWindow window)
	{
		// Must pass the same handler objects and the same capture flag used when registering, or
		// the listeners stay attached; failures are logged and not rethrown.
		String winName = "";
		try
		{
		winName = window.getName();
		EUMLog.log(module,"["+winName +"] Removing Event Listener " );
		WebPageDataCollector dc = (WebPageDataCollector)urlVsEmbed.get(winName);		
		if(dc == null)
			return;
		nsIDOMEventTarget winTarget = (nsIDOMEventTarget)window.queryInterface("{1c773b30-d1cf-11d2-bd95-00805f8ae3f4}");
		winTarget.removeEventListener("load",dc.onloadHandler,true);
		winTarget.removeEventListener("DOMContentLoaded",dc.domcontentHandler,true);
		}
		catch(Exception e)
		{
			EUMLog.log(module,"[" + winName+"] Excep in removeProgressListener: "+e.getMessage());
		}
	}
	
	/**
	 * Opens the main window and stores it in the static win, which releases getInstance's first
	 * wait; appShell.run then blocks this thread in the event loop until it ends.
	 */
	public void render()
	{
		win = windowWatcher.openWindow (null, 
				"about:blank", 
				"about:blank",
				"chrome,centerscreen,resizable,width=1024,height=768",
				null);
		
		nsIInterfaceRequestor ir = (nsIInterfaceRequestor) win.queryInterface("{033a1470-8b2a-11d3-af88-00a024ffc08c}");
		nsIWebNavigation webNav = (nsIWebNavigation) ir.getInterface("{f5d9e7b0-d930-11d3-b057-00a024ffc08c}");
		
		appShell.run();
	}
	
	public void addDomWindow(nsIDOMWindow win, String windowName) {
		urlVsWindow.put(win, windowName);
	}

	/**
	 * Removing a window that was never added leaves the map unchanged.
	 */
	public void removeDomWindow(nsIDOMWindow win) {
		if (urlVsWindow.containsKey(win)) {
			urlVsWindow.remove(win);
		}
	}
	
	public void addEmbedNotifier(String url, WebPageDataCollector collector)
	{
			urlVsEmbed.put(url, collector);		
	}
	public void removeEmbedNotifier(String url)
	{
		if(urlVsEmbed.containsKey(url))
		{
			urlVsEmbed.remove(url);
		}
	}
	/**
	 * Only stores the listener under the window name; its registration with the document loader
	 * happens elsewhere, but removeProgressListener does unregister it.
	 */
	public void addProgressListener(String winName, NetProgressListener listener) {
		progressListenerHash.put(winName, listener);
	}

	/**
	 * Drops the map entry and unregisters that listener from the document loader while holding the
	 * progress object's monitor; a missing name does nothing, and exceptions are logged.
	 */
	public void removeProgressListener(String winName) {
		try
		{
			if (progressListenerHash.containsKey(winName)) {
				NetProgressListener listener = (NetProgressListener) progressListenerHash.remove(winName);
				synchronized (progress) {
					progress.removeProgressListener(listener);
				}
			}
		}
		catch(Exception e)
		{
			EUMLog.log(module,"["+winName + "] Exception in removeProgressListener "+Util.getStackTrace(e));
		}
	}
	/**
	 * Returns null when no listener is stored under the name.
	 */
	public NetProgressListener getProgressListener(String winName)
	{
		NetProgressListener listener = null;
		if(progressListenerHash.containsKey(winName))
		{
			listener = (NetProgressListener)progressListenerHash.get(winName);
		}
		return listener;
	}
	
	public void addObserver(String winName, HttpObserver obs)
	{
		observerHash.put(winName, obs);
	}
	
	/**
	 * Only drops the map entry; the removed observer is not unregistered from any service here.
	 */
	public void removeObserver(String winName)
	{
		if(observerHash.containsKey(winName))
		{
			HttpObserver obs = (HttpObserver)observerHash.remove(winName);
		}
	}
	
	/**
	 * Returns null when no observer is stored under the name.
	 */
	public HttpObserver getObserver(String winName)
	{
		HttpObserver obs = null;
		if(observerHash.containsKey(winName))
		{
			obs = (HttpObserver)observerHash.get(winName);
		}
		return obs;
	}
	
	/**
	 * Asks for a GRE between version 1.8 and the xul.gre.version property, both bounds inclusive;
	 * returns null when none is found, because FileNotFoundException is swallowed.
	 */
	public File getGREPath()
	{
		GREVersionRange[] range = new GREVersionRange[1];
		range[0] = new GREVersionRange("1.8", true, greVersion, true);
		File gre = null;
		try
		{
			gre = Mozilla.getGREPathWithProperties(range, null);
		}
		catch(FileNotFoundException e)
		{
		}
		if(gre == null)
		{
			EUMLog.log(module,"found no GRE PATH");
			return null;
		}
		return gre;
	}
	
	/**
	 * Turns document loader state changes into page-load notifications for the collector bound to
	 * the top window's name; every exception is printed so the callback never throws back into the
	 * engine.
	 */
	public void onStateChange(nsIWebProgress aWebProgress, nsIRequest aRequest, long aStateFlags, long aStatus)
	{
		try
		{
			
			WebPageDataCollector dc = null;
			nsIDOMHTMLDocument htmldoc = null;
			boolean isLoading = aWebProgress.getIsLoadingDocument();
			boolean isPendingRequest = aRequest.isPending();
			boolean domEvent= (aStateFlags & nsIWebProgressListener.STATE_STOP)!=0;
			boolean windowEvent = (aStateFlags & nsIWebProgressListener.STATE_IS_WINDOW)!=0;
			boolean networkDomEvent= (aStateFlags & nsIWebProgressListener.STATE_IS_NETWORK)!=0;
			nsIDOMWindow window = null;
			// The URL is the channel's original URI; it stays empty when the request is not a
			// channel.
			nsIChannel channel = (nsIChannel)aRequest.queryInterface("{c63a055a-a676-4e71-bf3c-6cfa11082018}");	
			String url ="";
			if(channel!=null){
				nsIURI originalURI = channel.getOriginalURI();	
				url=originalURI.getSpec();
			}
			// Loads of about:blank, such as freshly opened pool windows, are ignored entirely.
			if(url.equals("about:blank"))
			{
				return;
			}
			// connection refused, unknown host and network timeout
			if(aStatus == 2152398861L || aStatus == 2152398878L
					|| aStatus == 2152398862L)
			{
				// Connection errors are reported to the collector with an error code and
				// notifyPageLoad before any stop or window flag check, so the waiting caller is
				// released even though the load never finishes.
				window = aWebProgress.getDOMWindow();
				window = window.getTop();
				EUMLog.log(module,"["+window.getName() +"] Connection error notification received for  URL:  " + url);
				if(window != null)
				{
					String winName = window.getName();
					if(urlVsEmbed.containsKey(winName))
					{
						dc = (WebPageDataCollector)urlVsEmbed.get(winName);
						if(aStatus == 2152398861L)
						dc.setErrorCode(5301);//Connecting error
						else if(aStatus == 2152398878L)
						dc.setErrorCode(5402);//DNS error
						else if(aStatus == 2152398862L)
						dc.setErrorCode(5302);//Timeout error
						dc.notifyPageLoad();	
					}
					
				}
				return;
			}	
			// Only marks the collector; handling then continues into the normal completion checks,
			// where the flag later forces notification.
			if(url.startsWith("wyciwyg"))
			{
				window = aWebProgress.getDOMWindow();
				window = window.getTop();
				if(window != null)
				{
					String winName = window.getName();
					EUMLog.log(module,"   wyciwyg URL:  " + url);
					if(urlVsEmbed.containsKey(winName)){
						dc = (WebPageDataCollector)urlVsEmbed.get(winName);
						dc.isWYSIWYGUrl = true;
					}
				}
			}
			// Only a finished window-level load passes: for example STATE_STOP|STATE_IS_WINDOW
			// with nothing loading or pending continues, while a STATE_START notification returns
			// here.
			if(isLoading || isPendingRequest || !domEvent || !windowEvent )
			{
				return;
			}				
			window = aWebProgress.getDOMWindow();
			window = window.getTop();
			EUMLog.log(module,"["+window.getName() +"] aStatus for  URL:  " + url + ":-:" +aStatus);
			// A finished load of a chrome URL is treated as a popup window and closed.
			if(url.startsWith("chrome")){
				EUMLog.log(module,"Chrome Window opened " + url);
					closePopup(window);
				
				return;
			}
			EUMLog.log(module,"["+window.getName() +"] Page loaded notification received for  URL:  " + url);
			
			if(window != null)
			{
				
				nsIDOMDocument document = window.getDocument();
				nsIDOMDocumentType docType = document.getDoctype();
				// Skips documents with neither a doctype nor a channel content type.
				if(docType == null && (channel == null || channel.getContentType() == null))
				{
					return;
				}
				
				boolean notifyPageLoad = false;				
				String winName = window.getName();
				EUMLog.log(module,"["+window.getName() +"] docType IS"+ docType+ "wIND NAME"+window.getName()+ "content Type" + channel.getContentType());
				String htmlDocURL = "";
				// An XML document is marked loaded and timestamped directly, because it is not
				// queried as an HTML document.
				if(channel != null && channel.getContentType().equals("text/xml")){
					if(urlVsEmbed.containsKey(winName)){
						dc = (WebPageDataCollector)urlVsEmbed.get(winName);
						dc.documentLoaded = true;
						dc.documentComplete = System.currentTimeMillis();
						notifyPageLoad = true;
						htmlDocURL = url;
					}					
				}
				
				else{
					try{
			    		// A failed HTML interface query is printed and leaves htmlDocURL empty; a
			    		// blank HTML document stops processing.
			    		htmldoc = (nsIDOMHTMLDocument)document.queryInterface("{a6cf9084-15b3-11d2-932e-00805f8add32}");
			    		htmlDocURL = htmldoc.getURL();
					 	}
					 	
						catch(Exception e){
							e.printStackTrace();							
						}					
			    		if(htmldoc != null && htmldoc.getURL().equals("about:blank")){  			
							return;
			    		}			
				}
				// The collector is found first by the top window's name, then through urlVsWindow
				// by the window object itself; if neither matches, only a log line is written.
				if(urlVsEmbed.containsKey(winName))
				{
					EUMLog.log(module,"["+winName+"] Matching Window Name GBrowser Loading complete for " +htmlDocURL);
					dc = (WebPageDataCollector)urlVsEmbed.get(winName);
					notifyPageLoad = true;
				}
				else
				{
					if (urlVsWindow != null)
					{
						winName = (String)urlVsWindow.get(window);
					}
					if(winName != null && urlVsEmbed.containsKey(winName))
					{
						EUMLog.log(module,"["+winName+"] Matching DOMWindow GBrowser Loading complete  for " +htmlDocURL);
						dc = (WebPageDataCollector)urlVsEmbed.get(winName);
						notifyPageLoad = true;
					}
					else {
						EUMLog.log(module,"["+winName+"] GBrowser Window not matched Loading not notified" +htmlDocURL);
					}
				}
				// For a wyciwyg load the network flag is forced on and completion is stamped, so
				// it notifies even on a window-only stop.
				if(dc != null && dc.isWYSIWYGUrl){
					networkDomEvent = true;
					dc.documentLoaded = true;
					dc.documentComplete = System.currentTimeMillis();
				}
				// For example, a window stop carrying STATE_IS_NETWORK with a matched collector
				// calls notifyPageLoad, while the same stop without that flag does not, unless the
				// wyciwyg mark forced it above.
				if(notifyPageLoad && networkDomEvent)
				{		
					dc.notifyPageLoad();
				}
				
			}
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The progress, status, security and location callbacks are left empty; registerListener asks
	 * only for window state notifications.
	 */
	public void onProgressChange(nsIWebProgress aWebProgress, nsIRequest aRequest, int aCurSelfProgress,
			int aMaxSelfProgress, int aCurTotalProgress, int aMaxTotalProgress)
	{	
	}

	public void onStatusChange(nsIWebProgress aWebProgress, nsIRequest aRequest, long aStatus, String aMessage)
	{
	}

	public void onSecurityChange(nsIWebProgress aWebProgress, nsIRequest aRequest, long aState)
	{
	}

	public void onLocationChange(nsIWebProgress aWebProgress, nsIRequest aRequest, nsIURI aLocation)
	{	
	}

	/**
	 * The domwindowopened topic is matched but no action is taken.
	 */
	public void observe(nsISupports aSupport, String aTopic, String aData)
	{
		if(aTopic.equals("domwindowopened"))
		{
		}
	}

	public void onCloseWindow(nsIXULWindow xulWin)
	{
	}

	public void onOpenWindow(nsIXULWindow xulWin)
	{
	}


	/**
	 * Uses the window mediator's title-change event as the hook for resolving the XUL window's
	 * docshell to its DOM window and attaching DOM listeners; failures are logged.
	 */
	public void onWindowTitleChange(nsIXULWindow xulWin, String winTitle)
	{
		try
		{
		nsIInterfaceRequestor ir = (nsIInterfaceRequestor)xulWin.getDocShell().queryInterface("{033a1470-8b2a-11d3-af88-00a024ffc08c}");		
		nsIDOMWindow window = (nsIDOMWindow)ir.getInterface("{a6cf906b-15b3-11d2-932e-00805f8add32}");
		registerDOMListeners(window);	
		EUMLog.log(module,"DOMListeners added successfully");		
		}
		catch(Exception e)
		{
			EUMLog.log(module," Exception in onWindowTitleChange "+Util.getStackTrace(e));
		}
		
	}
	
	/**
	 * Closes the window through an asynchronous main-thread proxy, so the close is queued and this
	 * method returns without waiting for it.
	 */
	public void closePopup(nsIDOMWindow window){
		nsIDOMWindowInternal winInter = (nsIDOMWindowInternal)window.queryInterface("{c2f4433a-8b4c-4676-ab30-3bffd26fb29e}");
		nsIDOMWindowInternal winInterProxy = (nsIDOMWindowInternal)proxy.getProxyForObject(threadMgr.getMainThread(),"{c2f4433a-8b4c-4676-ab30-3bffd26fb29e}" ,
				winInter, nsIProxyObjectManager.INVOKE_ASYNC);	
		EUMLog.log(module,"############### Closing the Popup Window");
		winInterProxy.close();
	}
	
	/**
	 * Resolves the window's web navigation and calls loadURI through a synchronous main-thread
	 * proxy, passing the raw flag value and the optional post data and headers. It returns once
	 * the call has run, not when the page finishes; completion arrives through onStateChange.
	 */
	public synchronized void navigateToURL(String url, nsIDOMWindow window,nsIMIMEInputStream postDataStream ,nsIMIMEInputStream headers)
	{
		try
		{
			nsIThread thread = threadMgr.getMainThread();
			nsIInterfaceRequestor ir = (nsIInterfaceRequestor)window.queryInterface("{033a1470-8b2a-11d3-af88-00a024ffc08c}");
			nsIWebNavigation webNav = (nsIWebNavigation)ir.getInterface("{f5d9e7b0-d930-11d3-b057-00a024ffc08c}");
			nsIWebNavigation webNavProxy = null;
			synchronized(proxyLock)
			{
				webNavProxy = (nsIWebNavigation) proxy.getProxyForObject(thread, "{f5d9e7b0-d930-11d3-b057-00a024ffc08c}", webNav, nsIProxyObjectManager.INVOKE_SYNC);
			}
			webNavProxy.loadURI(url,512L,null,postDataStream,headers);					
			
			EUMLog.log(module,"["+window.getName() +"] Successfully navigated to url: " +url);
		}
		catch(Exception e)
		{
			EUMLog.log(module,"["+window.getName() +"] Exception in navigateToURL "+Util.getStackTrace(e));
		}
	}
	
	/**
	 * Uses an asynchronous proxy, so STOP_ALL is queued on the main thread and this method does
	 * not wait for loading to stop.
	 */
	public synchronized void stopNavigation(nsIDOMWindow window)
	{
		try
		{
			nsIThread thread = threadMgr.getMainThread();
			nsIInterfaceRequestor ir = (nsIInterfaceRequestor)window.queryInterface("{033a1470-8b2a-11d3-af88-00a024ffc08c}");
			nsIWebNavigation webNav = (nsIWebNavigation)ir.getInterface("{f5d9e7b0-d930-11d3-b057-00a024ffc08c}");
			nsIWebNavigation webNavProxy = null;
			synchronized(proxyLock)
			{
			webNavProxy = (nsIWebNavigation) proxy.getProxyForObject(thread, "{f5d9e7b0-d930-11d3-b057-00a024ffc08c}", webNav, nsIProxyObjectManager.INVOKE_ASYNC);
			}
			webNavProxy.stop(nsIWebNavigation.STOP_ALL);
			EUMLog.log(module,"["+window.getName() +"] stopNavigation called ");
		}
		catch(Exception e)
		{
			EUMLog.log(module,"["+window.getName() +"] Exception in Stop navigation "+Util.getStackTrace(e));
		}
	}
	
	@Override
	public nsISupports queryInterface(String aIID) {
		// nsIWebProgressListener and nsIObserver are answered by this object itself
		if (aIID.equals ("{570f39d1-efd0-11d3-b093-00a024ffc08c}") || aIID.equals ("{db242e01-e4d9-11d2-9dde-000064657374}"))
			return this;
		return Mozilla.queryInterface (this, aIID);
	}
	
	
	/**
	 * Persists the content of the given URL to a local file whose leaf name is test.png, using the
	 * persist flags given as a raw value; nothing is returned or checked.
	 */
	public void saveImage(String dataURL)
	{
		String fName = "test.png";
		nsIFile f =(nsIFile) componentManager.createInstanceByContractID("@mozilla.org/file/local;1",null, "{c8c0a080-0868-11d3-915f-d9d889d48e3c}");
		f.setLeafName(fName);
		nsIIOService ios = (nsIIOService)componentManager.createInstanceByContractID("@mozilla.org/network/io-service;1",null,"{bddeda3f-9020-4d12-8c70-984ee9f7935e}");
		nsIURI source = ios.newURI(dataURL,"UTF-8",null);
		nsIURI target = ios.newFileURI(f);
		nsIWebBrowserPersist persist = (nsIWebBrowserPersist)componentManager.createInstanceByContractID("@mozilla.org/embedding/browser/nsWebBrowserPersist;1",
			null, "{dd4e0a6a-210f-419a-ad85-40e8543b9465}");
		
		persist.setPersistFlags(16416L);
		persist.saveURI(source,null,null,null,null,target);
	}
	
	/**
	 * Shuts down XPCOM and clears the static fields, so the next getInstance call creates and
	 * starts a new browser thread.
	 */
	public void clearInstances()
	{
		mozilla.shutdownXPCOM(serviceManager);	
		mozilla = null;
		win = null;
		gBrowser = null;
	}
	
}

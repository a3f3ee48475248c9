/*
 * Boots the agent. start() first does one-time setup and takes a lock file so only one instance
 * runs. On Windows it shows a splash screen and a tray icon, then it installs exception and
 * shutdown handling and settles the ports from eumPorts.conf. Each module listed in modules.conf
 * is loaded on its own thread, and a module registers itself in moduleObj once it is created.
 * isStarted() checks those modules; the main, splash and tray threads all wait on it before the
 * web console opens. shutDownAllModule() runs from the shutdown hook or when a module fails: it
 * deletes the lock file, shuts down and interrupts the modules, and sends one mail.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.Site24x7StartupActions;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.LaunchWebConsole;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Starter {
    /**
     * Maps each module name from modules.conf to the thread that starts it. It is filled by the
     * startModules thread and copied by shutDownAllModule, so every access locks the map itself.
     */
    private static HashMap<String, Thread> moduleThreads = new HashMap<String, Thread>();
    /**
     * Holds every module instance created so far. Each one is added before its startServer runs,
     * so it stays listed even if startServer fails. Readers copy the list under its own lock.
     */
    private static ArrayList<ServerInterface> moduleObj = new ArrayList<ServerInterface>();
    private static boolean iswindows = true;
    private static boolean isService = false;
    private static boolean showSplash = true;
    /**
     * Only initSplash sets this, and only on Windows. setSplashInfo ignores calls while it is
     * null, and SplashUpdationThread hides it and sets it back to null when it finishes.
     */
    private static SplashScreen splash = null;

    public static Starter starter = null;
    public static boolean serverInitialized = false;

    /**
     * Lazily creates the instance without synchronization; in this code only main calls it.
     */
    public static Starter getInstance() {
	if (starter == null) {
	    starter = new Starter();
	}
	return starter;
    }

    private static HashMap moduleStatus = new HashMap();

    /**
     * shutDownAllModule sets this on its first run. The shutdown mail then goes out once even when
     * both the hook and a failing module call that method.
     */
    public static boolean shutDownMail = false;

    String module = "default";

    public void start() {
	try {
	    iswindows = Util.isWindows();
	    EUMLog.log(FormatUtil
		    .getString("END USER MONITORING AGENT STARTUP"));
	    // Runs first, so a second instance exits on the lock file before the splash or the ports
	    // are touched.
	    initialActions();
	    if (iswindows) {
		initSplash();
		setSplashInfo(FormatUtil.getString("eum.splash.msg1"), 8);
		(new SplashUpdationThread()).start();
		Starter.Trayicon tray = new Starter.Trayicon();
		tray.start();

	    }
	    Util.updateMailServerProps();
	    // Installed before any module starts, so failures on module threads reach
	    // UncaughtExceptionHandler.
	    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

	    addShutdownHook();

	    String site24x7 = System.getProperty("site24x7");
	    if (site24x7 != null && site24x7.equals("true")) {
		ObjectHolder.setSite24x7(true);
		Site24x7StartupActions.init();
	    } else {
		ObjectHolder.setSite24x7(false);
	    }
	    // Must run before startModules, because TomcatStartup reads the eum.http.port and
	    // eum.https.port system properties that are set here.
	    checkAndChangePorts();
	    EUMLog.consolePrintln("     [ END USER MONIOTRING AGENT ]");
	    // Modules start on their own thread so that this thread is free to poll isStarted below.
	    Thread startModulesThread = new Thread() {
		public void run() {
		    startModules();
		}
	    };
	    startModulesThread.start();
	    // Polls every 2 s. isStarted stays false while no module has registered, so this waits
	    // forever if modules.conf lists none; a module that fails to load ends the process.
	    while (!isStarted()) {
		Thread.currentThread().sleep(2000);
	    }

	    EUMLog.consolePrintln("[ END USER MONITORING AGENT ] [ Started ]");

	    Thread launchBrowserThread = new Thread() {
		public void run() {
		    LaunchWebConsole.launchEumWeb();
		    LaunchWebConsole.launchEumBestPractices();
		}
	    };
	    launchBrowserThread.start();

	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /*
     * To check EUM ports. If a port listed in eumPorts.conf is occupied and
     * the property "port.autocheck" is true, the next free port is used
     * instead. Otherwise a notification is sent and EUM is stopped.
     */
    private void checkAndChangePorts() {
	String tomcatPortcheck = System.getProperty("port.autocheck", "false")
		.toLowerCase();

	String portsFileStr = System.getProperty("server.dir") + File.separator
		+ "conf" + File.separator + "eumPorts.conf";
	Properties portProps = new Properties();

	if (new File(portsFileStr).exists()) {
	    // If the file is missing, the agent sends a mail and exits with status 0 before any module
	    // is loaded.
	    portProps = ObjectHolder.readProperties(portsFileStr);
	} else {
	    Logger.getLogger(Starter.class.getName()).info(
		    "[Property file eumPorts.conf does not exist ]");
	    Util.sendShutDownNotificationMail(
		    FormatUtil.getString("eum.notification.header"),
		    FormatUtil.getString("eum.eumPortsfile.notify"), "",
		    FormatUtil.getString("eum.shutdown.notify"));

	    System.exit(0);
	}
	OutputStream fos = null;
	try {
	    Properties newPortProps = new Properties();
	    for (Enumeration<Object> e = portProps.keys(); e.hasMoreElements();) {
		String key = (String) e.nextElement();

		String value = (String) portProps.getProperty(key);
		String site24x7 = System.getProperty("site24x7");
		// In Site24x7 mode, the site24x7.https.port and site24x7.http.port properties, when
		// non-blank, replace the file's values for eum.https.port and eum.http.port.
		if (site24x7 != null && site24x7.equals("true")) {
		    String site24x7_https_port = System
			    .getProperty("site24x7.https.port");
		    if (site24x7_https_port != null && key != null
			    && site24x7_https_port.trim().length() > 0
			    && key.trim().equals("eum.https.port")) {
			value = site24x7_https_port.trim();
		    }
		    String site24x7_http_port = System
			    .getProperty("site24x7.http.port");
		    if (site24x7_http_port != null && key != null
			    && site24x7_http_port.trim().length() > 0
			    && key.trim().equals("eum.http.port")) {
			value = site24x7_http_port.trim();
		    }
		}

		// The exception thrown here is caught by the outer catch. The file is not rewritten, and
		// any keys not yet handled get no system property.
		if (value.equals("")) {
		    throw new IllegalArgumentException(
			    "Value not Specified For key [" + key
				    + "] in eumPorts.conf.");
		}
		try {
		    // Example: value "9090" is taken and port.autocheck is true. getAvailablePort(9090)
		    // then probes 9091 and up, and the first free port goes into both the file and the
		    // system property.
		    if (isPortOccupied(Integer.parseInt(value))) {
			if (tomcatPortcheck.equals("true")) {
			    int availablePort = Starter
				    .getAvailablePort(Integer.parseInt(value));

			    newPortProps.setProperty(key,
				    "" + String.valueOf(availablePort));
			    System.setProperty(key, "" + availablePort);
			} else {
			    System.setProperty(key, value);
			    Util.sendShutDownNotificationMail(FormatUtil
				    .getString("eum.notification.header"),
				    FormatUtil.getString("eum.portoccupied.text",
					    new String[] { value }), FormatUtil
					    .getString(
						    "eum.shutdown.portocc.text",
						    new String[] { value }),
				    FormatUtil
					    .getString("eum.shutdown.notify"));

			    System.exit(26);
			}
		    } else {
			newPortProps.setProperty(key, value);
			System.setProperty(key, value);

		    }
		} catch (NumberFormatException nfe) {
		    newPortProps.setProperty(key, value);
		    System.setProperty(key, value);
		}
	    }

	    // Rewrites the file with the resolved values, so a port moved once stays moved on later
	    // starts; Properties.store does not keep the old key order or comments.
	    fos = new FileOutputStream(new File(portsFileStr));
	    newPortProps.store(fos, "EUM Ports");
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }

	}

    }

    /**
     * Probes by binding a ServerSocket on all interfaces. Any IOException counts as occupied, not
     * only address-in-use. On success the socket is closed at once so the port is free for the
     * real server.
     */
    private static boolean isPortOccupied(int port) {
	boolean occupied = false;
	ServerSocket ss = null;
	try {
	    ss = new ServerSocket(port);
	    ss.setSoTimeout(10);
	    EUMLog.log("[ PORT  :: " + port + " available]");
	    ss.close();
	    occupied = false;
	} catch (IOException e) {
	    occupied = true;

	    EUMLog.log("[ PORT  :: " + port + " not available]");

	} finally {
	    try {
		if (ss != null && !occupied) {
		    ss.close();
		}
	    } catch (IOException ex) {

	    }
	}
	return occupied;
    }

    /** This Utility returns an unused port From the starting port value */

    public static int getAvailablePort(int port) {
	int porValue = 0;
	if (port > 0) {
	    porValue = port;
	} else {
	    porValue = 1024;
	}
	do {
	    porValue = porValue + 1;

	} while (isPortOccupied(porValue));

	return porValue;
    }

    /**
     * Each key not ending in "_args" is a module name mapped to a class name, and "<name>_args",
     * if present, is split on single spaces into its arguments. Example: x=C with x_args="a b"
     * gives startModule("x", "C", {"a","b"}). Keys are taken in Properties hash order, not file
     * order, and the method always returns true.
     */
    public boolean startModules() {
	try {
	    ObjectHolder.getInstance();
	    Properties prop = ObjectHolder.readProperties(System
		    .getProperty("server.dir")
		    + File.separator + "conf" + File.separator + "modules.conf");

	    for (Enumeration en = prop.keys(); en.hasMoreElements();) {
		String key = (String) en.nextElement();
		String mod = (String) prop.getProperty(key);

		if (!key.endsWith("_args")) {
		    String arg[] = null;
		    if (prop.containsKey(key + "_args")) {
			String args = (String) prop.get(key + "_args");
			arg = args.split(" ");
		    } else {
			arg = new String[0];
		    }
		    Thread t = startModule(key, mod, arg);
		    synchronized (moduleThreads) {
			moduleThreads.put(key, t);
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return true;
    }

    public Thread startModule(String name, String className, String[] args) {
	Thread t = null;
	try {
	    final String modName = name;
	    final String modClass = className;
	    final String[] arg = args;

	    t = new Thread() {
		public void run() {
		    try {
			ObjectHolder.getInstance();

			URLClassLoader ucl = ObjectHolder.getUrlClassLoader();
			// TomcatStartup casts the context class loader to URLClassLoader, so this must be set
			// before startServer runs.
			this.setContextClassLoader(ucl);

			Class serverClass = ucl.loadClass(modClass);

			ServerInterface server = (ServerInterface) serverClass
				.newInstance();
			// Registered before startServer so isStarted includes this module and keeps polling
			// until it reports started.
			synchronized (moduleObj) {
			    moduleObj.add(server);
			}

			server.startServer(arg);
			EUMLog.log(module, "[ Starter ] [ " + modName
				+ " ] [ STARTED ]");
		    } catch (Exception apExp) {
			// Any failure to load, create or start the module shuts down every registered module
			// and exits with status 0.
			EUMLog
				.log(module,
					"[ Starter ] Exception Found while starting the module : "
						+ modName + " - "
						+ apExp.getMessage());
			EUMLog.log(module,
				"[ Starter ] Going to Shutdown the Agent");
			apExp.printStackTrace();
			Starter.shutDownAllModule();
			System.exit(0);
		    }
		}
	    };
	    t.start();
	} catch (Exception e) {
	    e.printStackTrace();

	}
	// The returned thread is already running; it is null only if creating or starting it threw.
	return t;

    }

    public static void shutDownAllModule() {
	try {
	    // Prints the current call stack to stderr, which shows what triggered the shutdown.
	    Thread.dumpStack();
	    EUMLog.log("AGENT", "[ Starter ] Shutting Down the Modules");
	    try {
		// The lock file is relative to the working directory. Deleting it first lets the next
		// launch pass the check in initialActions.
		File lckFile = new File("eum.lck");
		if (lckFile.exists()) {
		    lckFile.delete();
		}

	    } catch (Exception e1) {
	    }
	    ArrayList<ServerInterface> mods;
	    // Works on a copy so module shutDown calls run without holding the lock. An exception from
	    // one module does not stop the rest.
	    synchronized (moduleObj) {
		mods = new ArrayList<ServerInterface>(moduleObj);
	    }
	    EUMLog.log("AGENT", "ShutDown ::: " + mods);

	    for (int i = 0; i < mods.size(); i++) {
		try {
		    EUMLog.log("AGENT", "Shut Down the Module : "
			    + mods.get(i));
		    EUMLog.log("AGENT", "Module : " + mods.get(i));
		    ServerInterface server = mods.get(i);
		    server.shutDown();

		} catch (Exception exp) {
		    exp.printStackTrace();
		}
	    }
	    HashMap<String, Thread> threads;
	    synchronized (moduleThreads) {
		threads = new HashMap<String, Thread>(moduleThreads);
	    }
	    Set set = threads.keySet();
	    Iterator itr = set.iterator();
	    while (itr.hasNext()) {
		String key = (String) itr.next();
		Thread t = threads.get(key);
		if (t != null) {
		    t.interrupt();
		}
		t = null;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	try {
	    if (!shutDownMail) {
		shutDownMail = true;
		EUMLog.log("Shut Down Mail Notification ");
		Util.sendShutDownNotificationMail(FormatUtil
			.getString("eum.notification.header"), FormatUtil
			.getString("eum.normal.shutdown"), "", FormatUtil
			.getString("eum.shutdown.notify"));

	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /**
     * Returns true only when at least one module is registered and each reports started. Example:
     * two modules with one still starting gives false, and none registered also gives false. A
     * module whose isStarted throws is logged and not counted against the result.
     */
    public static boolean isStarted() {
	boolean started = true;
	ArrayList<ServerInterface> mods;
	synchronized (moduleObj) {
	    mods = new ArrayList<ServerInterface>(moduleObj);
	}
	for (int i = 0; i < mods.size(); i++) {
	    try {
		ServerInterface server = mods.get(i);
		if (!server.isStarted()) {
		    started = false;
		}
	    } catch (Exception exp) {
		exp.printStackTrace();
	    }
	}
	if (mods.size() == 0) {
	    started = false;
	}
	return started;
    }

    /**
     * TomcatStartup also adds its own hook when it is created, so Tomcat's shutDown can run twice
     * at JVM exit: once from that hook and once through shutDownAllModule here.
     */
    public void addShutdownHook() {
	Runtime.getRuntime().addShutdownHook(new Thread() {
	    public void run() {
		try {
		    EUMLog.log(module, "[ Starter ] Shutdown Hook Started");
		    shutDownAllModule();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
    }

    /**
     * An OutOfMemoryError is spotted by its class name in ex.toString(). The first one exits the
     * JVM with status 104, which runs the shutdown hooks. The updated flag makes later ones only
     * log. Other throwables are logged and printed, and the process keeps running.
     */
    class UncaughtExceptionHandler implements
	    Thread.UncaughtExceptionHandler {
	boolean updated = false;

	public UncaughtExceptionHandler() {
	}

	public void uncaughtException(Thread th, Throwable ex) {

	    if (ex.toString().indexOf("java.lang.OutOfMemoryError") >= 0) {
		EUMLog.log(module,
			"[ Starter ] [ Out Of Memory exception Caught ] ");
		if (updated) {

		    EUMLog.log(module,
			    "[ Starter ] [ Out of Memory Error already Updated ]");

		} else {

		    updated = true;
		    Runtime.getRuntime().exit(104);
		}

	    } else {
		EUMLog
			.log(module, "[ Starter ] You crashed thread "
				+ th.getName());
		EUMLog.log(module, "[ Starter ] Exception was: "
			+ ex.toString());
		ex.printStackTrace();
	    }
	}
    }

    /*
     * Trayicon Thread to Start the tray icon on start up
     */
    public static class Trayicon extends Thread {
	/**
	 * Passes an array of five nulls to AMUtilsTrayIcon.main. It then waits on the same isStarted
	 * poll as start() before calling serverStarted. Exceptions, including interruption, are
	 * ignored.
	 */
	public void run() {
	    try {

		String[] args = new String[5];
		// initializing the tray icon before module starts.
		AMUtilsTrayIcon.main(args);

		while (!Starter.isStarted()) {
		    Thread.currentThread().sleep(2 * 1000);
		}
		AMUtilsTrayIcon.serverStarted();
	    } catch (Exception e) {
	    }
	}
    }

    /*
     * Splash Screen Updating Thread
     */
    public static class SplashUpdationThread extends Thread {
	public void run() {
	    try {
		// Every 2 s progress rises by 5, from 20 up to a cap of 80. Traced: at 45 the message
		// becomes msg3, at 55 msg4, at 65 msg5, and at 80 (above 75) msg. After startup it steps
		// to 90, 96 and 100.
		int progress = 20;
		String message = FormatUtil.getString("eum.splash.msg2");
		while (!Starter.isStarted()) {
		    setSplashInfo(message, progress);
		    Thread.currentThread().sleep(2 * 1000);
		    if (progress < 80) {
			progress = progress + 5;
		    }

		    if (progress > 40 && progress < 50) {
			message = FormatUtil.getString("eum.splash.msg3");
		    }

		    if (progress > 50 && progress < 60) {
			message = FormatUtil.getString("eum.splash.msg4");
		    }

		    if (progress > 60 && progress < 70) {
			message = FormatUtil.getString("eum.splash.msg5");
		    }

		    if (progress > 70 && progress < 70) {
			message = FormatUtil.getString("eum.splash.msg5");
		    }
		    if (progress > 75) {
			message = FormatUtil.getString("eum.splash.msg");
		    }
		}

		// loading the final
		// statuses

		progress = 90;

		setSplashInfo(FormatUtil.getString("eum.splash.msg5"), progress);
		Thread.currentThread().sleep(500);

		progress = 96;
		setSplashInfo(FormatUtil.getString("eum.splash.msg"), progress);
		Thread.currentThread().sleep(500);

		setSplashInfo(FormatUtil.getString("eum.splash.msg6"), 100);
		Thread.currentThread().sleep(1 * 1000);

	    } catch (Exception e) {
	    } finally {
		// This thread is started only after initSplash on Windows, so splash is set here unless
		// initSplash failed.
		splash.setVisible(false);
		splash = null;
	    }
	}
    }

    private static void initSplash() {
	// Both the image path, written with backslashes, and its base directory are relative to the
	// working directory; it is only reached on Windows.
	splash = new SplashScreen(new JFrame(), "images\\about.gif", false);
	splash.setVisible(true);
	splash.showString(FormatUtil.getString("eum.splash.msg"));
	splash.showProgress(0);
    }

    private static void setSplashInfo(String msg, int status) {

	if (splash != null) {
	    splash.showString(msg);
	    splash.showProgress(status);

	}
    }

    private static void initialActions() {
	try {
	    EUMLog.log("Initial Actions");
	    // The .eum marker means first-run setup is done. It is created only when
	    // XMLParser.updateAPPServer returns true, so a failed update is retried on the next start.
	    File f = new File(".eum");
	    EUMLog.log("FILE EXISTS :: " + f.exists());
	    if (!f.exists()) {
		EUMLog.log("Initial Actions1");
		Properties prop = com.calvodex.eum.util.Util
			.getFileAsProperties("." + File.separator + "conf"
				+ File.separator + "install.txt");

		if (prop != null) {
		    EUMLog.log("Initial Actions2");
		    String app_host = prop.getProperty("APM_HOSTNAME");
		    String app_port = prop.getProperty("APM_PORTNUMBER");
		    String app_user = prop.getProperty("APM_USERNAME");
		    String app_pass = prop.getProperty("APM_PASSWORD");

		    // Hashtable rejects null values. If install.txt lacks any of the four keys, the put
		    // throws, the outer catch prints it, and the lock-file check below is skipped for this
		    // start.
		    Hashtable props = new Hashtable();
		    props.put("host", app_host);
		    props.put("port", app_port);
		    props.put("username", app_user);
		    props.put("password", app_pass);

		    ArrayList list = new ArrayList();
		    list.add(props);
		    if (XMLParser.updateAPPServer(list)) {
			EUMLog.log("Initial Actions4");
			f.createNewFile();
		    }
		}
	    }

	    File lckFile = new File("eum.lck");
	    // An existing eum.lck means another instance is running. The log line is the fallback when
	    // the dialog cannot be shown, for example without a display. Otherwise the file is created
	    // here and deleted by shutDownAllModule.
	    if (lckFile.exists()) {
		try {
		    JOptionPane.showMessageDialog(null,
			    "End User Moniotring Agent already running.");
		} catch (Exception dlgEx) {
		    EUMLog.log("End User Moniotring Agent already running.");
		}
		System.exit(0);
	    } else {
		lckFile.createNewFile();
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void main(String args[]) {
	Starter starter = Starter.getInstance();
	starter.start();
    }
}

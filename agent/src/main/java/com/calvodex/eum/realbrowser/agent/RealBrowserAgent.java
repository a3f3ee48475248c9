/*
 * Runs a standalone process that loads or creates a properties file, picks a free loopback port
 * and serves socket connections on a fixed thread pool. main reads the home directory from the
 * "eum.home" system property and sets Python and proxy system properties. It then reads settings
 * into the static fields, writes the chosen port back to the file if it had to move, and sets
 * probe flags and host info. Only after all that does it build the singleton and enter the accept
 * loop. Each accepted socket becomes a PlayController task run on the pool. shutDown closes the
 * socket and pool and exits the JVM.
 */
package com.calvodex.eum.realbrowser.agent;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.play.PlayController;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RealBrowserAgent {

    private final static Logger LOG = Constants.REALBROWSER_LOGS;
    /**
     * Stays empty until main fills it from Util.getHostInfo, and keeps the empty value if that
     * call throws.
     */
    public static String hostInfo = ""; 
    private ThreadPoolExecutor rbmWorker = null;
    private static int poolSize = 20;
    /**
     * Set by main to the configured maxClientSize minus 10, so the written default of 50 gives 40,
     * the same as this initial value.
     */
    public static int maxClientSize = 40;
    public static int maxObjectsSize = 300;
    private static RealBrowserAgent realBrowserAgent = null;
    public static String preferedBrowserVersion="125";
    
	/**
	 * Creates the agent lazily on first call using the current poolSize. main loads the config
	 * before calling this, so the configured size applies; calling setThreadPoolSize after the
	 * first call does not resize the existing pool.
	 */
	public static RealBrowserAgent getInstance() {
		if (realBrowserAgent == null) {
			realBrowserAgent = new RealBrowserAgent(poolSize);
		}
		return realBrowserAgent;
	}

    ServerSocket serverSocket = null;
    private static int port = 9595;
    private static HashMap eumConfig;
    public static boolean isWindows = Util.isWindows();

    public static int wpaLinksThresh = 5;

    public static int wpaThresholdSize = 100;

    public static AtomicBoolean isXvfbStarted = new AtomicBoolean();

    /**
     * Registers the shutdown hook before creating the pool, so the hook exists for the whole life
     * of the agent.
     */
    protected RealBrowserAgent(int size) {
        registerForShutDown();
        LOG.log(Level.SEVERE,"RealBrowser Agent : New RBM Thread Pool created. Pool size - "+size);
        EUMLog.consolePrintln("RealBrowser Agent : New RBM Thread Pool created. Pool size - "+size);
        rbmWorker = (ThreadPoolExecutor) Executors.newFixedThreadPool(size);
    }

    public static void main(String[] args) {
        String serverDir = System.getProperty("eum.home");
        if (null == serverDir) {
            LOG.log(Level.SEVERE,"RealBrowser Agent : Server directory not Specified in System Properties. RealBrowser Agent not started");
            EUMLog.consolePrintln("RealBrowser Agent : Server directory not Specified in System Properties. RealBrowser Agent not started");
            return;
        }
        LOG.log(Level.SEVERE,"RealBrowser Agent : Server directory=" + serverDir);
        EUMLog.consolePrintln("RealBrowser Agent : Server directory=" + serverDir);
        // Boolean.getBoolean reads the system property "isAPM", not an environment variable, and
        // is false when it is absent.
        if (Boolean.getBoolean("isAPM")) {
            checkAndSetProxy();
       }
        // Default script path; on Windows it is replaced below with a canonical path chosen by the
        // prefBrowserVersion environment variable.
        System.setProperty("python.path", serverDir+File.separator+"RealBrowser"+File.separator+"scripts");
        System.setProperty("webdriver.firefox.logfile", "false");
        final Properties rbmProps = new Properties();

		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			if(isWindows){
				// A non-numeric prefBrowserVersion makes parseInt throw, which jumps to the outer
				// catch and skips all config loading; the agent then starts with the default port
				// and sizes.
				if (System.getenv("prefBrowserVersion")!=null && Integer.parseInt(System.getenv("prefBrowserVersion")) >=125) {
					System.setProperty("python.path", new File(serverDir + File.separator + "site24x7scripts").getCanonicalPath());
				}else {
					System.setProperty("python.path",new File(serverDir + File.separator + "RealBrowser"+File.separator+"scripts").getCanonicalPath());
				}
			}
			File file = new File(serverDir + File.separator + "conf" + File.separator + "geckoprops.conf");
			// An empty file counts as missing and is overwritten with defaults.
			if (file.exists() && file.length() > 0) {
				fileInputStream = new FileInputStream(file);
				rbmProps.load(fileInputStream);
				String rbmPort = rbmProps.getProperty("realBrowserPort");
				// A file without realBrowserPort makes parseInt(null) throw NumberFormatException,
				// so the remaining settings are not read and the defaults stay in effect.
				port = Integer.parseInt(rbmPort);
				poolSize = Integer.parseInt(Util.getProperty(rbmProps, "poolsize", "" + poolSize));
				maxClientSize = Integer.parseInt(Util.getProperty(rbmProps, "maxClientSize", "50")) - 10;
				maxObjectsSize = Integer.parseInt(Util.getProperty(rbmProps, "maxObjectsSize", "300"));
				wpaLinksThresh = Integer.parseInt(Util.getProperty(rbmProps, "wpaLinksThres", "5"));
				wpaThresholdSize = Integer.parseInt(Util.getProperty(rbmProps, "wpaThresholdSize", "100"));
				// In this branch an unset environment variable yields "101", while the field's
				// initial value "125" is kept only when the file is absent.
				preferedBrowserVersion = System.getenv("prefBrowserVersion")!=null?System.getenv("prefBrowserVersion"):"101";
				LOG.log(Level.SEVERE, "RealBrowser Agent : RBM Configuration File Exists. Properties = " + rbmProps);
				EUMLog.consolePrintln("RealBrowser Agent : RBM Configuration File Exists. Properties = " + rbmProps);
			} else {
				// Writes defaults for keys this class reads back, plus others such as xulagentport
				// and xulscriptdelay that it only stores.
				rbmProps.put("xulagentport", "9494");
				rbmProps.put("poolsize", "" + poolSize);
				rbmProps.put("threshold", "50");
				rbmProps.put("realBrowserPort", "" + port);
				rbmProps.put("xulscriptdelay", "6000");
				rbmProps.put("wpaLinksThres", "5");
				rbmProps.put("wpaThresholdSize", "100");
				rbmProps.put("maxClientSize", "50");

				LOG.log(Level.SEVERE, "RealBrowser Agent : RBM Configuration File does not exists. Writing new Configuration File with props - " + rbmProps);
				EUMLog.consolePrintln("RealBrowser Agent : RBM Configuration File does not exists. Writing new Configuration File with props - " + rbmProps);
				fileOutputStream = new FileOutputStream(file);
				rbmProps.store(fileOutputStream, null);
			}
			// A true result is taken to mean the port is usable; otherwise the search moves upward
			// and the new port is saved to the file.
			boolean portCheck = Util.checkPort(port);
			if (!portCheck) {
				port = getAvailableFreePort(port);
				LOG.log(Level.SEVERE, "RealBrowser Agent : Available Free Port for RealBrowser Agent - " + port);
				EUMLog.consolePrintln("RealBrowser Agent : Available Free Port for RealBrowser Agent - " + port);
				rbmProps.put("realBrowserPort", "" + port);
				// In the no-file branch the stream from the first write is still open, so it is
				// closed before the file is reopened and rewritten with the new port.
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				fileOutputStream = new FileOutputStream(file);
				rbmProps.store(fileOutputStream, null);
			}
	        if(isWindows){
	        	RealBrowserUtil.updateWindowsRealBrowserAgentPort(preferedBrowserVersion, String.valueOf(port));
	        }
			try {
				// Absent properties count as false; this must run before getHostInfo, which reads
				// the probe flag set here.
				ObjectHolder.setSite24x7((System.getProperty("isQSite24x7") != null) ? Boolean.parseBoolean(System.getProperty("isQSite24x7")) : false);
				ObjectHolder.setProbe((System.getProperty("isRProbe") != null) ? Boolean.parseBoolean(System.getProperty("isRProbe")) : false);
				LOG.log(Level.SEVERE, "RealBrowser Agent : from the system Prop " + System.getProperty("isQSite24x7") + " and Probe " + System.getProperty("isRProbe"));
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "RealBrowser Agent : Exception occured while setting the ObjectHolder for the second JVM - " + e);
			}
			try {
				hostInfo = Util.getHostInfo(ObjectHolder.isProbe());
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "RealBrowser Agent : Exception occured while getting the host info " + e.getMessage());
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "RealBrowser Agent : Exception occured while reading RBM Configuration file - " + e);
			EUMLog.consolePrintln("RealBrowser Agent : Exception occured while reading RBM Configuration file - " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			EUMLog.consolePrintln(Util.getStackTrace(e));
		} finally {
			// Each stream is closed in its own try, so a failure closing one does not stop the
			// other from closing.
			try {
				if (fileOutputStream!=null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				LOG.log(Level.SEVERE, Util.getStackTrace(e));
				EUMLog.consolePrintln(Util.getStackTrace(e));
			}
			try {
				if (fileInputStream!=null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				LOG.log(Level.SEVERE, Util.getStackTrace(e));
				EUMLog.consolePrintln(Util.getStackTrace(e));
			}
		}
        // Runs even if configuration failed, so the agent still starts with whatever port and
        // sizes were set by then.
        try {
            final RealBrowserAgent agent = getInstance();
            agent.start(port);
        }
        catch (Exception e) {
            LOG.log(Level.SEVERE,"RealBrowser Agent : Exception occured while starting RealBrowser Agent - "+e);
            EUMLog.consolePrintln("RealBrowser Agent : Exception occured while starting RealBrowser Agent - "+e);
            LOG.log(Level.SEVERE, Util.getStackTrace(e));
            EUMLog.consolePrintln(Util.getStackTrace(e));
        }

    }


   /**
    * Probes upward one port at a time, one recursive call per step: if 9595 fails and 9596 passes,
    * the call returns 9596.
    */
   public static int getAvailableFreePort(int port) {
        final boolean portCheck = Util.checkPort(port);
        if (portCheck)return port;
        port++;
        port = getAvailableFreePort(port);
        return port;
    }

    public static int getPort() {
        return port;
    }

    public static void setThreadPoolSize(int size) {
        poolSize = size;
    }

    /**
     * Closing the server socket makes the blocked accept in start throw, which ends its loop. If
     * start never ran, serverSocket is null and the resulting exception is only logged.
     * System.exit then triggers the hook from registerForShutDown.
     */
    public void shutDown() {
        LOG.log(Level.SEVERE,"RealBrowser Agent : ShutDown called");
        EUMLog.consolePrintln("RealBrowser Agent : ShutDown called");
        try {
            serverSocket.close();
            LOG.log(Level.SEVERE,"RealBrowser Agent : Server Socket Successfully closed.");
            EUMLog.consolePrintln("RealBrowser Agent : Server Socket Successfully closed.");
        } catch (Exception x) {
            LOG.log(Level.SEVERE,"RealBrowser Agent : Exception while closing server socket "+ Util.getStackTrace(x));
            EUMLog.consolePrintln("RealBrowser Agent : Exception while closing server socket "+ Util.getStackTrace(x));
        }
        rbmWorker.shutdown();
        LOG.log(Level.SEVERE,"RealBrowser Agent : Socket closed & WorkerPool Shutdown called successfully");
        EUMLog.consolePrintln("RealBrowser Agent : Socket closed & WorkerPool Shutdown called successfully");
        System.exit(0);

    }

    /**
     * Registers a JVM shutdown hook that logs the monitors still in progress.
     */
    public void registerForShutDown() {
        LOG.log(Level.SEVERE,"RealBrowser Agent : Shutdown hook Registered for RealBrowser Agent");
        EUMLog.consolePrintln("RealBrowser Agent : Shutdown hook Registered for RealBrowser Agent");
        // The hook only logs PlayController.inProgressMonitors; it does not wait for or stop
        // running tasks.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                    LOG.log(Level.SEVERE,"RealBrowser Agent : Active Monitors in progress - "+PlayController.inProgressMonitors);
                    EUMLog.consolePrintln("RealBrowser Agent : Active Monitors in progress - "+PlayController.inProgressMonitors);
                    LOG.log(Level.SEVERE, "RealBrowser Agent : ShutDown Hook called");
                    EUMLog.consolePrintln("RealBrowser Agent : ShutDown Hook called");
            }
        });

    }

    private void start(int port) throws Exception {
        String hostName = "localhost";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException exx) {
            exx.printStackTrace();
        }
        Thread.sleep(2000);
        // Binds to the loopback address only, with a backlog of 200 pending connections, so only
        // local processes can connect.
        serverSocket = new ServerSocket(port, 200, InetAddress.getLoopbackAddress());
        LOG.log(Level.SEVERE,"RealBrowser Agent : RealBrowser Agent started on port "+ port);
        final Date date = new Date();
        EUMLog.consolePrintln("RealBrowser Agent : RealBrowser Agent started on port "+ port+"\n RealBrowser Agent : RealBrowser Agent started at time "+date);

        while (true) {
                Socket s = null;
	            try {
	                // The first accept failure, including one caused by shutDown closing the
	                // socket, breaks the loop and returns from start.
	                s = serverSocket.accept();
	            }
	            catch (Exception e) {
	                LOG.log(Level.SEVERE,"RealBrowser Agent : Exception occured in RealBrowser Agent serversocket - "+e);
	                EUMLog.consolePrintln("RealBrowser Agent : Exception occured in RealBrowser Agent serversocket - "+e);
	                LOG.log(Level.SEVERE, Util.getStackTrace(e));
	                EUMLog.consolePrintln(Util.getStackTrace(e));
	                break;
	            }

            	Thread.sleep(10);
                // Each connection gets its own PlayController holding this agent. The fixed pool
                // runs at most poolSize of them at once, and further tasks wait in the executor's
                // queue.
                final PlayController playController = new PlayController(this);
                playController.setSocket(s);
                rbmWorker.execute(playController);
            }
        
    }
    
    private static void checkAndSetProxy() {
        try {
            eumConfig = XMLParser.parseAPPServer(
                    System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
            // Every server entry with useproxy equal to "true" sets the global proxy properties,
            // so a later matching entry overwrites an earlier one.
            Iterator keys = eumConfig.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Hashtable props = (Hashtable) eumConfig.get(key);
                if (!(props.get("useproxy") == null)) {
                    if (("" + props.get("useproxy")).equalsIgnoreCase("true")) {
                        LOG.log(Level.SEVERE, "Props : " + props);
                        System.setProperty("useProxy", "true");
                        // A missing proxy_host or proxy_port key yields null here.
                        // System.setProperty rejects a null value with an exception, which the
                        // catch below logs, ending the scan.
                        System.setProperty("proxyHost", getProperty(props, "proxy_host"));
                        System.setProperty("proxyPort", getProperty(props, "proxy_port"));
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception while setting proxy : " + Util.getStackTrace(e));
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the value as a string through concatenation, or null when the key is absent.
     */
    private static String getProperty(Hashtable properties, String key) {
        if (properties.containsKey(key)) {
            return "" + properties.get(key);
        }
        return null;
    }
    
}

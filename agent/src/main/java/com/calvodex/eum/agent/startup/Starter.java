/*
 * Boots the agent process: main cleans up logging properties and calls start, which runs the
 * startup steps in a set order. That order is logging, first-run install handling and the lock
 * file, tray and OS info, mail and network-check settings, the crash handler and shutdown hook,
 * and optional port checks. Modules named in conf/modules.conf are then launched, each on its own
 * thread, through a URLClassLoader. Two concurrent maps keyed by module name hold each module's
 * thread and server instance; startModule fills them, while isStarted, the shutdown methods and
 * getNetworkModuleController read them. shutDownAllModule is reached from the JVM shutdown hook or
 * from a module that fails to start. It removes the lock file, stops every registered server and
 * sends one shutdown mail.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.Site24x7StartupActions;
import com.calvodex.eum.realbrowser.task.RBMConsoleTask;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.LaunchWebConsole;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.sf.json.JSONObject;

public class Starter {

	
	/**
	 * Module key from modules.conf to the thread that loads and runs it; written by the
	 * module-starting thread and read by the shutdown hook, hence the concurrent map.
	 */
	private static Map<String, Thread> moduleThreads = new ConcurrentHashMap<String, Thread>();
	/**
	 * Module key to its server instance, put by the module thread before startServer is called, so
	 * an entry can exist while that module still reports not started.
	 */
	private static Map<String, ServerInterface> moduleObj = new ConcurrentHashMap<String, ServerInterface>();	
	private static boolean iswindows=true;
	private static boolean isService = false;
	private static boolean showSplash = true;
	public static Starter starter=null;
	public static boolean serverInitialized = false;
	
	private static HashMap moduleStatus = new HashMap();
	
	/**
	 * Set before the shutdown mail is sent, so later calls to shutDownAllModule (hook plus module
	 * failure) skip sending it again.
	 */
	public static boolean shutDownMail = false;
	
	/**
	 * Log category used by several log calls in this class.
	 */
	static String module = "default";
	
	/**
	 * Lazily creates the instance without synchronization; main is the caller shown here.
	 */
	public static Starter getInstance()
	{
		if(starter==null)
		{
			starter= new Starter();
		}
		return starter;
	}

	/**
	 * Holds the thread running startModules once it reaches the COMMUNICATION key, so callers of
	 * getModulesStarter can reach it during its 60-second wait.
	 */
	private static Thread modulesStarter = null;

	public static Thread getModulesStarter() {
		return modulesStarter;
	}

	
	/**
	 * Exceptions from any step are printed and not rethrown, so a failure part way leaves later
	 * steps, including module start, undone.
	 */
	public void start(){
		try{
			EUMLog.initializeLog();
			iswindows = Util.isWindows();
			EUMLog.log(FormatUtil.getString(FormatUtil.getString("product.name") + " Agent Starts in "+(iswindows?"Windows":"Linux")));

			// Runs before the tray, the shutdown hook and the modules because it calls
			// System.exit(0) when eum.lck already exists, stopping a second instance before it
			// opens anything.
			initialActions();
			if(iswindows) {
				Trayicon tray = new Trayicon();
				tray.start();
				getOSInfo();
			}
			Util.updateMailServerProps();
			loadPollerNetworkCheckData();
			// Module threads created in startModule set no handler of their own, so their uncaught
			// errors land here too.
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
			addShutdownHook();

			String site24x7 = System.getProperty("site24x7");
			if(site24x7 != null && site24x7.equals("true")) {
				JSONObject finalData = new JSONObject();
				finalData.put("agentRestart", 1);
				// Only when the site24x7 property is "true": extra startup actions run and proxy
				// details are read before ports are checked and modules start.
				Site24x7StartupActions.init();
				NetworkSanityChecker.getInstance().readAndSetProxyDetails();
			}
			
			String portCheck = System.getProperty("port.check");

			// Port checking is opt-in; without port.check=true the ports file is neither read nor
			// rewritten here.
			if(portCheck!=null && portCheck.equals("true")){
				checkAndChangePorts();
			}
			

			
			EUMLog.consolePrintln("     [ " + FormatUtil.getString("product.name") + " ]");
			// startModules sleeps 60 seconds after the COMMUNICATION module, so it runs on its own
			// thread while this thread polls for readiness.
			Thread startModulesThread = new Thread(){
				public void run() {
					startModules();
				}
			};
			startModulesThread.start();
			// isStarted stays false until at least one module has registered and all registered
			// ones report started, so this loop never ends if no module ever registers.
			while (!isStarted()){
				Thread.currentThread().sleep(2000);
			}
			EUMLog.consolePrintln("     [ " + FormatUtil.getString("product.name") + " ][ Started Successfully ] ");
			// A returned text equal to its own key is treated as "no description configured", and
			// nothing extra is printed.
			if (!FormatUtil.getString("product.startup.description").equals("product.startup.description")) {
				EUMLog.consolePrintln("     [ " + FormatUtil.getString("product.startup.description") + " ] ");
			}
			// On a first run initialActions sets this property to "false" for a SILENT install and
			// "true" otherwise.
			String browLaunch = System.getProperty("launch.browser", "false");
			if("true".equals(browLaunch)) {
				Thread launchBrowserThread = new Thread() {
					public void run() {
						LaunchWebConsole.launchEumWeb();
						LaunchWebConsole.launchEumBestPractices();
					}
				};
				launchBrowserThread.start();
			}
		   if(site24x7 != null && site24x7.equals("true")) {
			   if (System.getProperty("agent.allowedips") != null) {
				   String iplist = Util.getAllowedIps();
				   Constants.setAllowedIps(iplist);
				   EUMLog.log("Allowed IPs List :: " + Constants.getAllowedIPs());
			   } else {
				   EUMLog.log("Allowed IPs Not Set :: " + Constants.getAllowedIPs());
			   }
			   // The task runs at once and then every 300000 ms (5 minutes) on the Timer's own
			   // non-daemon thread.
			   TimerTask rbmConsoleTask = new RBMConsoleTask();
			   Timer timer = new Timer();
			   int period = 300000;
			   timer.schedule(rbmConsoleTask, 0, period);
			   EUMLog.log("RBMTask scheduled for period :: "+ period);
		   }
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each key in conf/eumPorts.conf names a port. For every key the final value is copied into a
	 * System property of the same name, and the file is rewritten with the values kept or chosen.
	 * When the file is missing, a notification mail is sent and the process exits with status 0.
	 */
	private void checkAndChangePorts()
	{
		String tomcatPortcheck = System.getProperty("port.autocheck", "false").toLowerCase();
		String portsFileStr = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"eumPorts.conf";

		Properties portProps = new Properties();
		if(new File(portsFileStr).exists()) {
			portProps = ObjectHolder.readProperties(portsFileStr);
			OutputStream fos = null;
			try
			{
				Properties newPortProps = new Properties();
				Enumeration<Object> e = portProps.keys();		
				while(e.hasMoreElements()){
					String key = (String)e.nextElement();
					String value = portProps.getProperty(key);
					String site24x7 = System.getProperty("site24x7");
					if(site24x7 != null && site24x7.equals("true")) {
						String site24x7_https_port = System.getProperty("site24x7.https.port");
						// Only the keys eum.https.port and eum.http.port are overridden, and only
						// by non-blank property values, trimmed.
						if((site24x7_https_port != null) && (key != null) && (site24x7_https_port.trim().length() > 0) && (key.trim().equals("eum.https.port"))) {
							value = site24x7_https_port.trim();
						}
						String site24x7_http_port = System.getProperty("site24x7.http.port");
						if((site24x7_http_port != null) && (key != null) && (site24x7_http_port.trim().length() > 0) && (key.trim().equals("eum.http.port"))) {
							value = site24x7_http_port.trim();
						}
					}
					// The exception is caught by the outer handler below, so the file is not
					// rewritten, while System properties set for earlier keys stay set.
					if(value.equals(""))
					{
						throw new IllegalArgumentException("Value not Specified For key ["+key+"] in eumPorts.conf.");
					}
					try
					{
						// A non-numeric value throws NumberFormatException and is copied through
						// unchanged by the catch below, without any port check.
						if(isPortOccupied(Integer.parseInt(value)))
						{						
							if(tomcatPortcheck.equals("true")){
								// Example: 8080 occupied with port.autocheck=true;
								// getAvailablePort probes 8081, 8082 and so on, and the first free
								// one goes into both the file and the System property.
								int availablePort=getAvailablePort(Integer.parseInt(value));
								newPortProps.setProperty(key,String.valueOf(availablePort));
								System.setProperty(key,""+availablePort);
							}
							else{
								System.setProperty(key,value);
								// With auto-selection off, an occupied port ends the process with
								// status 26; the shutdown hook registered earlier in start runs on
								// that exit.
								Util.sendShutDownNotificationMail(FormatUtil.getString("eum.notification.header"),FormatUtil.getString("eum.portoccupied.text",new String[]{value}),FormatUtil.getString("eum.shutdown.portocc.text",new String[]{value}),FormatUtil.getString("eum.shutdown.notify"));
								System.exit(26);
							}							
						}
						else
						{
							newPortProps.setProperty(key,value);
							System.setProperty(key,value);
						}
					}
					catch(NumberFormatException nfe)
					{
						newPortProps.setProperty(key,value);
						System.setProperty(key,value);
					}
				}
				// Properties.store writes the entries with a header and a timestamp line, not in
				// the original order and without the file's original comments.
				fos = new FileOutputStream(new File(portsFileStr));
				newPortProps.store(fos, "EUM Ports");
			}
			catch(Exception e){
				e.printStackTrace();		
			}		
			finally
			{
				if(fos!=null)
				{
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else {
			Logger.getLogger(Starter.class.getName()).info("[Property file eumPorts.conf does not exist ]");
			Util.sendShutDownNotificationMail(FormatUtil.getString("eum.notification.header"),FormatUtil.getString("eum.eumPortsfile.notify"),"",FormatUtil.getString("eum.shutdown.notify"));
			System.exit(0);
		}
	}
	
	/**
	 * Binding a ServerSocket on the port is the test; any IOException, including a refused
	 * privileged port, counts as occupied. A successfully bound socket is closed so the port is
	 * free again for the real server.
	 */
	public static boolean isPortOccupied(int port){
		ServerSocket ss=null;
		boolean occupied=false;
		try
		{
			ss=new ServerSocket(port);
			ss.setSoTimeout(10);
			EUMLog.log("[ PORT  :: "+port+" available]");
			occupied=false;
		}
		catch(IOException e)
		{
			occupied=true;
			EUMLog.log("[ PORT  :: "+port+" not available]");
		}
		finally
		{
			try
			{
				if(ss!=null && occupied==false)
				{
					ss.close();
				}
			}
			catch(IOException e)
			{
				
			}
		}
		return occupied;
	}

	
	/**
	 * Never returns the port passed in, only a higher one: 8080 yields 8081 or above, and a value
	 * of zero or less starts from 1024, so the first probed port is 1025.
	 */
	public static int getAvailablePort(int port)
	{
		int num=(port>0)?port:1024;
		do
		{
			num++;
		}
		while(isPortOccupied(num));
		return num;
	}

	/*
	Read modules from modules.conf
	 */
	public static boolean startModules(){
		// A null name makes every module in modules.conf a candidate.
		return startModules(null);
	}
	/**
	 * Properties enumerates in hash order, not file order, so the 60-second pause after
	 * COMMUNICATION delays only the keys enumerated after it. A key ending in _args holds
	 * space-separated arguments for the key without that suffix.
	 */
	public static boolean startModules(String moduleName){
		try {
			ObjectHolder.getInstance();
			Properties prop=ObjectHolder.readProperties(System.getProperty("eum.home")
					+ File.separator + "conf" + File.separator + "modules.conf");
			Enumeration en = prop.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// With a name given, all other keys are skipped, so the COMMUNICATION wait happens
				// only when that name is COMMUNICATION.
				if (moduleName!=null && !moduleName.equals(key))
					continue;
				String mod = prop.getProperty(key);
				if (!key.endsWith("_args")) {
					String[] arg = null;
					if (prop.containsKey(key + "_args")) {
						String args = (String) prop.get(key + "_args");
						// split(" ") keeps empty strings for repeated spaces: "a  b" gives ["a",
						// "", "b"].
						arg = args.split(" ");
					} else {
						arg = new String[0];
					}
					// A module already registered and reporting started is left alone; one not yet
					// registered, or registered but not started, gets a new thread.
					boolean isStarted = moduleObj.containsKey(key)?moduleObj.get(key).isStarted():false;
					if(!isStarted) {
						Thread t = startModule(key, mod, arg);
						moduleThreads.put(key, t);
					}
				}if(key.equals("COMMUNICATION")) {
					/*
					 * After COMMUNICATION is started, this thread waits 1 min before going on with the other modules
					 */
					modulesStarter = Thread.currentThread();
					try {
						//we wait for 60 seconds, then it will check the module var.
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// When no network monitors are available and the old-version removal reports
					// true, returning here stops the enumeration, so modules not yet reached are
					// not started.
					if(!Constants.networkMonitorsAvailable) {
						if(MessageProcessor.deleteNetworkPlusIfOldVersion()) {
							//don't start any further module if old netplus versions reported
							return true;
						}
					}
				}
			}
			return true;
		}catch (Throwable e){
			e.printStackTrace();
		}
		return true;

	}
	
	/**
	 * The class is loaded through ObjectHolder's URLClassLoader, also set as the thread's context
	 * loader so lookups inside the module use it. The class needs a public no-argument
	 * constructor. Any Exception while loading or starting shuts down every module; an Error
	 * instead goes to the default uncaught handler.
	 */
	public static  Thread startModule(String name,String className,final String[] args){
		Thread t=null;
		try {
			final String modName=name;
			final String modClass=className;
			final String[] arg=args;
			t = new Thread() {
				public void run() {
					try{
						ObjectHolder.getInstance();
						URLClassLoader ucl = ObjectHolder.getUrlClassLoader();
						setContextClassLoader(ucl);
						Class serverClass = ucl.loadClass(modClass);
						ServerInterface server = (ServerInterface) serverClass.newInstance();
						// Registered before startServer so shutdown and isStarted can reach the
						// instance even while startServer is still running.
						moduleObj.put(modName,server);
						server.startServer(arg);
						EUMLog.log(module,"[ Starter ] [ "+modName+" ] [ STARTED ]");
					}catch (Exception apExp){
						EUMLog.log(module,"[ Starter ] Exception Found while starting the module : "+modName+" - "+apExp.getMessage());
						EUMLog.log(module,"[ Starter ] Going to Shutdown the Agent");
						apExp.printStackTrace();
						shutDownAllModule();				
					}
				}
			};
			t.start();	
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
		
	}

	/**
	 * Stops one module and interrupts its thread; both map entries remain. An unknown name fails
	 * on the null lookup, and that failure is caught and logged.
	 */
	public static void shutdownModule(String name){
		EUMLog.log("AGENT","[ Starter ] Shutting Down the Module : "+name);
		try {
			
			ServerInterface server = moduleObj.get(name);
			if(server.isStarted()){
				server.shutDown();	
			}
			EUMLog.log("AGENT","[ Starter ] Shutting Down the Module Completed : "+name);	
			Thread t=moduleThreads.get(name);
			t.interrupt();
			t=null;
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT","[ Starter ] Error occurred while Shutting Down the Module : "+name);	
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reached from the shutdown hook and from a failing module thread. Each server's shutDown is
	 * wrapped separately, so one failure does not stop the rest. Thread.dumpStack then prints the
	 * calling stack to stderr, showing which path triggered the shutdown.
	 */
	public static void shutDownAllModule() {
		try
		{
			EUMLog.log("AGENT","[ Starter ] Shutting Down the Modules");
			try{
			// Relative to the working directory, the same path initialActions creates and
			// checkServerRunning tests.
			File lckFile = new File("eum.lck");
			if(lckFile.exists()){
				lckFile.delete();
			}
			}catch (Exception ex){

			}
			EUMLog.log("AGENT","ShutDown ::: " + moduleObj);
			Iterator<Map.Entry<String, ServerInterface>> it = moduleObj.entrySet().iterator();
			while(it.hasNext()) {
				try
				{
					Map.Entry<String, ServerInterface> mod = it.next();
					EUMLog.log("AGENT","Shut Down the Module : " + mod.getKey());
					ServerInterface server = mod.getValue();
					server.shutDown();
				}
				catch (Exception exp) {
					exp.printStackTrace();
				}
			}
			Set set = moduleThreads.keySet();
			Iterator itr = set.iterator();
			while(itr.hasNext()){
				Thread t=moduleThreads.get((String)itr.next());
				t.interrupt();
				t=null;
			}
			Thread.dumpStack();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try {
			if(!shutDownMail){
				shutDownMail=true;
				EUMLog.log("Shut Down Mail Notification ");
				Util.sendShutDownNotificationMail(FormatUtil.getString("eum.notification.header"),FormatUtil.getString("eum.normal.shutdown"),"",FormatUtil.getString("eum.shutdown.notify"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: two registered modules, one started, gives false. An exception from a module's
	 * isStarted is printed and does not mark it as not started.
	 */
	public static boolean isStarted(){
		boolean started = true;
		Iterator<Map.Entry<String, ServerInterface>> it = moduleObj.entrySet().iterator();
		while (it.hasNext()){
			try{
				ServerInterface server = it.next().getValue();
				if(!server.isStarted()){
					started = false;
				}
			}catch (Exception exp){
				exp.printStackTrace();
			}			
		}
		if(moduleObj.size()==0){
			started=false;
		}
		return started;
	}
	/*
	   Add the shutdown hook
	  */
	public void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {                
                    EUMLog.log(module,"[ Starter ] Shutdown Hook Started");
                    Starter.shutDownAllModule();
                	
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		});
	}
	
	/**
	 * One instance is installed as the default handler; its updated flag remembers that an
	 * OutOfMemoryError already triggered exit with status 104, so a later one is only logged.
	 */
	class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		boolean updated = false;
		public UncaughtExceptionHandler() {
		}
		public void uncaughtException(Thread th, Throwable ex) 
		{
			AppLogEvents.addEvent("UncaughtEx", "Thread Crashed! th=" + th.getName() + ", ex=" + ex.toString());
	        if(ex.toString().indexOf("java.lang.OutOfMemoryError") >= 0) 
	        {
	        	EUMLog.log(module,"[ Starter ] [ Out Of Memory exception Caught ] ");
	        	if(updated) 
	        	{
	        		EUMLog.log(module,"[ Starter ] [ Out of Memory Error already Updated ]");
	        	}
	        	else {
	        		updated = true;
	        		Runtime.getRuntime().exit(104);
	        	}
	        }
	        else 
	        {
		        EUMLog.log(module,"[ Starter ] You crashed thread " + th.getName());
		        EUMLog.log(module,"[ Starter ] Exception was: " + ex.toString());
		        try {
			        String stackTrace = Util.getStackTrace(ex);
			        if(stackTrace!=null) {
			        	// Example: a 1200-character stack trace is logged as its first 500
			        	// characters followed by ".....".
			        	EUMLog.log(module,"[ Starter ] Exception was: " + stackTrace.substring(0,Math.min(500,stackTrace.length()))+(stackTrace.length()>500?".....":""));
			        }
		        } catch (Exception e) {
		        }
	        }
	    }
	}
	
	/**
	 * Shows the tray icon, polls isStarted every 2 seconds like start does, then tells the tray
	 * the server is up; any exception is swallowed silently.
	 */
	public static class Trayicon extends Thread{
		public void run(){
			try {
				String[] args = new String[5];
				AMUtilsTrayIcon.main(args);
				
				while (!isStarted()){
					Thread.currentThread().sleep(2000);
				}
				AMUtilsTrayIcon.serverStarted();					
			}catch (Exception  e){
				
			}
		}
	}

	/**
	 * Expects a locale such as "en_US": chars 0-1 give language "en" and chars from index 3 give
	 * country "US". Input shorter than 3 characters throws before the try, up to initialActions'
	 * handler. Every line containing either key is replaced; other lines are kept, each ending
	 * with a newline.
	 */
	private static void updateLocale(String locale) {
		String language = locale.trim().substring(0,2);
		String country = locale.trim().substring(3);
		FileOutputStream fos = null;
		try {
			File eumServerProp = new File("."+File.separator+"conf"+File.separator+"EUMServer.properties");
			StringBuffer buffer = new StringBuffer();
			if (eumServerProp != null) {
				BufferedReader envreader = new BufferedReader(new FileReader(eumServerProp));
				String line = null;
				while ((line = envreader.readLine()) != null) {
					if (line.indexOf("eum.server.language")!=-1){
						line = "eum.server.language="+language;
					}else if (line.indexOf("eum.server.country")!=-1){
						line = "eum.server.country="+country;
					}
					buffer.append(line + "\n");
				}
				envreader.close(); 
				byte []b = buffer.toString().getBytes();
				fos =  new FileOutputStream(eumServerProp);  
				fos.write(b);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				fos.close();
			}catch(Exception exc) {
				EUMLog.log("FileOutputStream not closed properly :"+exc.getMessage());
			}
		}
	}

	/**
	 * The .eum marker marks a completed first run. It is created only when
	 * XMLParser.updateAPPServer succeeds, so a failed update repeats the install.txt processing on
	 * the next start.
	 */
	private static void initialActions() 
	{
		try {
			File f = new File(".eum");
			if(!f.exists()) 
			{
				EUMLog.log("First Time Agent Startup");
				Properties prop = Util.getFileAsProperties("."+File.separator+"conf"+File.separator+"install.txt");
				if(prop!=null) 
				{
					String isProbe = System.getProperty("agent.probe");
					if(isProbe!=null && isProbe.equalsIgnoreCase("true")) {
						Properties probeProp = Util.getFileAsProperties("."+File.separator+"conf"+File.separator+"serveragent.config");
						// The S24X7KEY value becomes CUSTOMERID and also serves as the AES key for
						// the proxy password written to serveragent.config; proxy entries get
						// defaults when missing.
						if (prop.containsKey("S24X7KEY") && prop.get("S24X7KEY") != null) {
							probeProp.setProperty("CUSTOMERID", ""+prop.get("S24X7KEY"));
							probeProp.setProperty("PROXY", Util.getProperty(prop, "PROXY", "false"));
							probeProp.setProperty("PROXY_HOST", Util.getProperty(prop, "PROXY_HOST", ""));
							probeProp.setProperty("PROXY_PORT", Util.getProperty(prop, "PROXY_PORT", "80"));
							probeProp.setProperty("PROXY_USERNAME", Util.getProperty(prop, "PROXY_USER", ""));
							probeProp.setProperty("PROXY_PASSWORD_ENCRYPTED", Util.getAesEncryptedHexString(Util.getProperty(prop, "PROXY_PASS", ""), ""+prop.get("S24X7KEY")));

							EUMLog.log("Encryption  from install.txt completed");
							Util.updatePropertyFile("."+File.separator+"conf"+File.separator+"serveragent.config", probeProp);
						}
					}
					String app_host = Util.getProperty(prop, "APM_HOSTNAME", "");
					String app_port = Util.getProperty(prop, "APM_PORTNUMBER", "");
					String app_user = Util.getProperty(prop, "APM_USERNAME", "");
					String app_pass = Util.getProperty(prop, "APM_PASSWORD", "");
					String locale = "";
					if (prop.getProperty("APM_LANGUAGE")!=null){
						System.setProperty("locale", prop.getProperty("APM_LANGUAGE"));
						locale = prop.getProperty("APM_LANGUAGE");
						EUMLog.log("locale :"+locale);
						// The locale file is rewritten before FormatUtil.loadProps reloads texts,
						// so later messages use the installed language.
						updateLocale(locale);
						FormatUtil.loadProps();
					}
					System.setProperty("launch.browser", prop.getProperty("INSTALL_MODE", "NORMAL").equals("SILENT") ? "false" : "true");
					Hashtable props = new Hashtable();
					props.put("host", app_host);
					props.put("port", app_port);
					props.put("username", app_user);
					props.put("password", app_pass);
					ArrayList list = new ArrayList();
					list.add(props);
					if(XMLParser.updateAPPServer(list))
					f.createNewFile();
				}
			}
			
			// Probe mode: a PID file is required, and failing to create it triggers an early
			// shutdown.
			String isProbe = System.getProperty("agent.probe");
			if(isProbe!=null && isProbe.equals("true")) 
			{
				try { 
					OnPremisePollerUtil.createPIDFile();
				} catch (Exception e) {
					EUMLog.log("default", "Exception while creating pid file:"+e.getStackTrace());
					e.printStackTrace();
					OnPremisePollerUtil.earlyShutdown("Failed to create PID file");
				}

				// Runs before startModules reads modules.conf, so the corrected module class is
				// what gets loaded.
				pollerBugFixOnBuild1300();
				
				ObjectHolder.setProbe(true);
				String serviceStart = System.getProperty("services");
				// A service start deletes a leftover lock file so the single-instance check below
				// does not exit.
				if(serviceStart!=null && serviceStart.equals("true")) 
				{
					EUMLog.log("default", "----------------- Starting as a Service --------------");
					File file = new File("eum.lck");
					if (file.exists()) 
					{
						EUMLog.log("default", "---------- Lock File not removed So deleting  ------------");
						file.delete();
					} 
				}
			}
			// With no display, showMessageDialog throws and the message is logged instead; either
			// way the process exits with status 0. Otherwise the lock is created and scheduled for
			// deletion at JVM exit.
			File lckFile = new File("eum.lck");
			if(lckFile.exists()){
				try {
					JOptionPane.showMessageDialog(null, FormatUtil.getString("product.name") + " already running.");
				} catch (Exception dlgEx) {
					EUMLog.log(FormatUtil.getString("product.name") + " already running.");
				}
				System.exit(0);
			}else{
				lckFile.createNewFile();
				lckFile.deleteOnExit();
			}	

			Util.setPublicDNSResolvers();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Only tests whether eum.lck exists in the working directory; a stale file left by a killed
	 * process also reads as running.
	 */
	public static boolean checkServerRunning(){
		try{
			File lckFile = new File("eum.lck");
			if (!lckFile.exists()){
				return false;
			}
			return true;
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The logging manager property is removed unless the useZohoLogs property is "true", and the
	 * logging config class is always removed. eum.home defaults to "." before start reads it.
	 */
	public static void main(String[] args) {
		Starter starter=getInstance();
		
		Properties prop=System.getProperties();
			if((prop.getProperty("useZohoLogs")==null || !prop.getProperty("useZohoLogs").equals("true")) && prop.containsKey("java.util.logging.manager")){
				prop.remove("java.util.logging.manager");
			}
			if(prop.containsKey("java.util.logging.config.class")){
				prop.remove("java.util.logging.config.class");
			}
			if(!prop.containsKey("eum.home")){
				prop.put("eum.home", ".");
			}
		System.setProperties(prop);
		starter.start();
	}

	/**
	 * Runs osinfo.vbs under cscript and copies its output into conf/osinfo.properties, which
	 * loadWindowsOSInfo then parses. Output is read to the end before waitFor, so the script
	 * cannot block on a full pipe.
	 */
	private void getOSInfo() {
		EUMLog.log(module, "----------------- Getting OS INFO - Begins --------------");
		Process p = null;
		String commandOutput = "";
		try {
			String scriptExecute = "cscript -nologo osinfo.vbs";

			p = Runtime.getRuntime().exec(scriptExecute);

			String filename = new File(".")+File.separator+"conf"+File.separator+"osinfo.properties";

			OutputStream out = new FileOutputStream (new File(filename));
			int read = 0; 
			byte[] bytes = new byte[1024]; 

			while ((read = p.getInputStream().read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			out.flush();
			out.close();

			p.waitFor();
			loadWindowsOSInfo();
			EUMLog.log(module, "----------------- Getting OS INFO - Begins --------------"+commandOutput);
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			try {
				if (p!=null) {
					p.getInputStream().close();
					p.getOutputStream().close();
					p.getErrorStream().close();
					p.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The logical processor count keeps the larger of the two values as a string: logical 8 with
	 * cores 4 gives "8", logical 4 with cores 4 gives the cores value. It stays unset when the
	 * logical entry is missing or blank.
	 */
	public static void loadWindowsOSInfo() {
		try (FileInputStream confis = new FileInputStream("conf"+File.separator+"osinfo.properties")){
			Properties tmpagentConfig=new Properties();
			tmpagentConfig.load(confis);
			if(tmpagentConfig!=null){
				Constants.windows_os = tmpagentConfig.getProperty("os.name",null);
				Constants.windows_os_version = tmpagentConfig.getProperty("os.version",null);
				Constants.windows_cpu_cores = tmpagentConfig.getProperty("cpu.cores",null);
				String logicalCores = tmpagentConfig.getProperty("cpu.logical_processors", "");
				if (!logicalCores.isEmpty()) {
					int logicalCoresValue = Integer.parseInt(logicalCores.trim());
					int physicalCoresValue = Integer.parseInt(Constants.windows_cpu_cores.trim());
					Constants.windows_cpu_logical_processors = logicalCoresValue > physicalCoresValue ? logicalCores : Constants.windows_cpu_cores;
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Collects url1 to url4 in that order, skipping missing or empty ones, and replaces
	 * ObjectHolder's list only when at least one was found. A missing file is normal outside
	 * on-premise poller agents and is only logged.
	 */
	public static void loadPollerNetworkCheckData(){
		FileInputStream confis = null;
		String filename = "conf"+File.separator+"networkcheck.properties";
		try {
			confis=new FileInputStream(filename);
			Properties tmpagentConfig=new Properties();
			tmpagentConfig.load(confis);
			ArrayList<String> data = new ArrayList<String>();
			if(tmpagentConfig!=null && tmpagentConfig.size() > 0){
				if(tmpagentConfig.get("url1") != null && !((String) tmpagentConfig.get("url1")).isEmpty()) {
					data.add((String) tmpagentConfig.get("url1"));
				}
				if(tmpagentConfig.get("url2") != null && !((String) tmpagentConfig.get("url2")).isEmpty()) {
					data.add((String) tmpagentConfig.get("url2"));
				}
				if(tmpagentConfig.get("url3") != null && !((String) tmpagentConfig.get("url3")).isEmpty()) {
					data.add((String) tmpagentConfig.get("url3"));
				}
				if(tmpagentConfig.get("url4") != null && !((String) tmpagentConfig.get("url4")).isEmpty()) {
					data.add((String) tmpagentConfig.get("url4"));
				}
			}
			if(!data.isEmpty()){
				ObjectHolder.setPollernetworkcheckurls(data.toArray(new String[data.size()]));
			}
			String[] nUrls = ObjectHolder.getPollernetworkcheckurls();
			if(nUrls != null && nUrls.length > 0){
				EUMLog.log("Networkcheck urls loaded successfully: "+Arrays.toString(ObjectHolder.getPollernetworkcheckurls()));
			}else{
				EUMLog.log("No Networkcheck urls Configured. Configure Urls in conf/networkcheck.properties to check the network availability. ");
			}

		}catch (FileNotFoundException e){//FileNotFoundException is a subclass of IOException, catch it first!
			EUMLog.log("agent","File "+filename+" Not found. file present only for on-premise poller agents only");
		}catch (Exception e){
			EUMLog.log("Networkcheck urls loading failed");
			e.printStackTrace();
		}finally {
			try {
				if (confis != null) {
					confis.close();
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	/**
	 * When modules.conf contains the plugin's module name with a class different from the plugin
	 * config's OPM.moduleClass, that entry is replaced and the file rewritten. A missing key or an
	 * equal class leaves the file untouched.
	 */
	private static void pollerBugFixOnBuild1300()
	{
		try
		{
			String moduleFile = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"modules.conf";
			Properties moduleProps = Util.getFileAsProperties(moduleFile);
			Properties pluginModProps = Util.getFileAsProperties(ObjectHolder.PLUGINMODULES_CONF_PATH);
			String pluginName = pluginModProps.getProperty("OPM.moduleName");
			String pluginClass = pluginModProps.getProperty("OPM.moduleClass");
			if(moduleProps.containsKey(pluginName)) {
				if(!moduleProps.getProperty(pluginName).equals(pluginClass))
				{
					moduleProps.setProperty(pluginName, pluginClass);
					Util.updatePropertyFile(moduleFile, moduleProps);
					EUMLog.log(module, "pollerBugFixOnBuild1300 modules.conf updated.");
				}
			}
		}
		catch(Exception e)
		{
			EUMLog.log(module, "pollerBugFixOnBuild1300 unable to update modules.conf. Exception: "+e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Returns null until the OPMSERVER module thread has registered its instance.
     */
    public static ServerInterface getNetworkModuleController() {
		return moduleObj.get("OPMSERVER");
    }
}

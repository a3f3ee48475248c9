package com.calvodex.eum.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.GlobalParameterConfig;
import com.calvodex.eum.agent.commframework.MonitorConfDetails;
import com.calvodex.eum.agent.commframework.am.AMServerManager;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.util.EUMLog;

/**
 * Holds the agent's shared objects: loggers, schedule managers, the monitor configuration cache,
 * and the settings read from conf/modules.conf, conf/PluginModules.conf and conf/classes.conf.
 */
public class ObjectHolder
{
	private static ObjectHolder instance = null;

	public static boolean isLoggerInitialized = false;
	public static boolean isProbe = "true".equalsIgnoreCase(System.getProperty("agent.probe"));
	private static boolean isSite24x7 = "true".equalsIgnoreCase(System.getProperty("site24x7"));

	public static final String MODULES_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "modules.conf";
	public static final String PLUGINMODULES_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "PluginModules.conf";
	// monitor type = data collector class, one per line
	public static final String CLASSES_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "classes.conf";

	// plugin state, e.g. OPM=true, OPM_STARTING=<start time>, OPM_DOWNLOADED=false
	public static Map<String, String> pollerStatus = new ConcurrentHashMap<String, String>();

	private static Properties modules = null;
	private static Properties pluginModules = null;
	private static URLClassLoader urlClassLoader = null;
	private static String[] pollernetworkcheckurls = null;
	private static int threadPoolSize = 100;
	private static int failedDataLimit = -1;
	private static boolean ppmUpdationCheck = false;
	private static String agentIP = null;
	private static String agentName = null;
	private static String errorMessage = null;

	private Hashtable<String, Logger> loggers = new Hashtable<String, Logger>();
	private MonitorConfDetails monitorConfDetails = null;
	private GlobalParameterConfig globalParameterConfig = null;
	private ScheduleManager dcScheduleManager = null;
	private ScheduleManager serialDCScheduleManager = null;
	private ScheduleManager taskSuspendScheduleManager = null;
	private Hashtable<String, ScheduleManager> amScheduleManagers = new Hashtable<String, ScheduleManager>();
	private AMServerManager appServerManager = null;
	private Properties mailServerProps = null;
	private Properties agentProps = null;
	private Queue<Integer> requestIds = new ConcurrentLinkedQueue<Integer>();
	private ScheduledFuture<?> pluginTask = null;
	private boolean threadPollNeeded = true;
	private long serverAgentTimeDiff = 0;

	private ObjectHolder()
	{
	}

	public static synchronized ObjectHolder getInstance()
	{
		if(instance == null)
		{
			instance = new ObjectHolder();
		}
		return instance;
	}

	// A module without a logger of its own writes to the "default" one
	public Logger getLogger(String module)
	{
		Logger logger = module == null ? null : loggers.get(module);
		if(logger == null)
		{
			logger = loggers.get("default");
		}
		if(logger == null)
		{
			logger = Logger.getLogger(module == null ? "default" : module);
		}
		return logger;
	}

	public void setLogger(String module, Logger logger)
	{
		if(module != null && logger != null)
		{
			loggers.put(module, logger);
		}
	}

	public synchronized MonitorConfDetails getMonitorConfDetails()
	{
		if(monitorConfDetails == null)
		{
			monitorConfDetails = new MonitorConfDetails();
		}
		return monitorConfDetails;
	}

	public synchronized GlobalParameterConfig getGlobalParameterConfig()
	{
		if(globalParameterConfig == null)
		{
			globalParameterConfig = new GlobalParameterConfig();
		}
		return globalParameterConfig;
	}

	// A new executor for each monitor task
	public AgentExecutor getAgentExecutor()
	{
		return new AgentExecutor();
	}

	public synchronized ScheduleManager getDCScheduleManager()
	{
		if(dcScheduleManager == null)
		{
			dcScheduleManager = new ScheduleManager(threadPoolSize, true);
		}
		return dcScheduleManager;
	}

	public ScheduleManager getDcScheduleManager()
	{
		return getDCScheduleManager();
	}

	// After shutDownAllDC: the next getDCScheduleManager builds a new pool with the current size
	public synchronized void resetDcScheduleManager()
	{
		dcScheduleManager = null;
	}

	public synchronized ScheduleManager getSerialDCScheduleManager()
	{
		if(serialDCScheduleManager == null)
		{
			serialDCScheduleManager = new ScheduleManager(1);
		}
		return serialDCScheduleManager;
	}

	public synchronized ScheduleManager getTaskSuspendScheduleManager()
	{
		if(taskSuspendScheduleManager == null)
		{
			taskSuspendScheduleManager = new ScheduleManager(1);
		}
		return taskSuspendScheduleManager;
	}

	// One manager per APM server, for its data and report threads
	public synchronized ScheduleManager getAMScheduleManager(String host, String port)
	{
		String key = host + ":" + port;
		ScheduleManager sm = amScheduleManagers.get(key);
		if(sm == null)
		{
			sm = new ScheduleManager(2);
			amScheduleManagers.put(key, sm);
		}
		return sm;
	}

	public AMServerManager getAPPServerManager()
	{
		return appServerManager;
	}

	public void setAPPServerManager(AMServerManager manager)
	{
		appServerManager = manager;
	}

	public Properties getMailServerProps()
	{
		return mailServerProps;
	}

	public void setMailServerProps(Properties props)
	{
		mailServerProps = props;
	}

	// conf/agent.conf
	public Properties getAgentProps()
	{
		if(agentProps == null)
		{
			agentProps = readProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "agent.conf");
		}
		return agentProps;
	}

	public void addRequestIds(int reqId)
	{
		requestIds.add(reqId);
	}

	public Queue<Integer> getRequestIds()
	{
		return requestIds;
	}

	public ScheduledFuture<?> getPluginTask()
	{
		return pluginTask;
	}

	public void setPluginTask(ScheduledFuture<?> task)
	{
		pluginTask = task;
	}

	public boolean isThreadPollNeeded()
	{
		return threadPollNeeded;
	}

	public void setThreadPollNeeded(boolean needed)
	{
		threadPollNeeded = needed;
	}

	// Milliseconds to add to the local clock to get the data center's time
	public long getServerAgentTimeDiff()
	{
		return serverAgentTimeDiff;
	}

	public void setServerAgentTimeDiff(long diff)
	{
		serverAgentTimeDiff = diff;
	}

	public static boolean isProbe()
	{
		return isProbe;
	}

	public static void setProbe(boolean probe)
	{
		isProbe = probe;
	}

	public static boolean isSite24x7()
	{
		return isSite24x7;
	}

	public static void setSite24x7(boolean site24x7)
	{
		isSite24x7 = site24x7;
	}

	public static int getThreadPoolSize()
	{
		return threadPoolSize;
	}

	// Used by the next DC schedule manager that is built
	public static void setThreadPoolSize(int size)
	{
		threadPoolSize = size;
	}

	public static int getFailedDataLimit()
	{
		return failedDataLimit;
	}

	public static void setFailedDataLimit(int limit)
	{
		failedDataLimit = limit;
	}

	public static boolean getPpmUpdationCheck()
	{
		return ppmUpdationCheck;
	}

	public static void setPpmUpdationCheck(boolean check)
	{
		ppmUpdationCheck = check;
	}

	public static String getAgentIP()
	{
		return agentIP;
	}

	public static void setAgentIP(String ip)
	{
		agentIP = ip;
	}

	public static String getAgentName()
	{
		return agentName;
	}

	public static void setAgentName(String name)
	{
		agentName = name;
	}

	public static void setErrorMessage(String message)
	{
		errorMessage = message;
	}

	public static String[] getPollernetworkcheckurls()
	{
		return pollernetworkcheckurls;
	}

	public static void setPollernetworkcheckurls(String[] urls)
	{
		pollernetworkcheckurls = urls;
	}

	// Empty when the file cannot be read
	public static Properties readProperties(String fileName)
	{
		Properties props = new Properties();
		try(InputStream in = new FileInputStream(fileName))
		{
			props.load(in);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "[ ObjectHolder ] Unable to read " + fileName + " : " + e);
		}
		return props;
	}

	private static void writeProperties(String fileName, Properties props)
	{
		try(OutputStream out = new FileOutputStream(fileName))
		{
			props.store(out, null);
		}
		catch(Exception e)
		{
			EUMLog.log("AGENT", "[ ObjectHolder ] Unable to write " + fileName + " : " + e);
		}
	}

	// conf/modules.conf: module name = ServerInterface class
	public static synchronized Properties getModules()
	{
		if(modules == null)
		{
			modules = readProperties(MODULES_CONF_PATH);
		}
		return modules;
	}

	public static synchronized void setModules(Properties props)
	{
		modules = props;
		writeProperties(MODULES_CONF_PATH, props);
	}

	// conf/PluginModules.conf: <code>.moduleName, <code>.moduleClass, <code>.homeDir, ...
	public static synchronized Properties getpluginModules()
	{
		if(pluginModules == null)
		{
			pluginModules = readProperties(PLUGINMODULES_CONF_PATH);
		}
		return pluginModules;
	}

	public static synchronized void writePluginModules(Properties props)
	{
		pluginModules = props;
		writeProperties(PLUGINMODULES_CONF_PATH, props);
	}

	// The network plugin is downloaded at most once a day (OPM.lastDownloadTime is the last attempt)
	public static boolean checkCanDownloadOPMPlugin()
	{
		String lastDownloadTime = getpluginModules().getProperty("OPM.lastDownloadTime");
		if(lastDownloadTime == null)
		{
			return true;
		}
		try
		{
			return System.currentTimeMillis() - Long.parseLong(lastDownloadTime.trim()) > 24L * 60 * 60 * 1000;
		}
		catch(NumberFormatException e)
		{
			return true;
		}
	}

	// Loads modules and plugins: the jars in lib/ of each plugin's home folder (<code>.homeDir)
	public static synchronized URLClassLoader getUrlClassLoader()
	{
		if(urlClassLoader == null)
		{
			ArrayList<URL> urls = new ArrayList<URL>();
			Properties plugins = getpluginModules();
			for(String key : plugins.stringPropertyNames())
			{
				if(!key.endsWith(".homeDir"))
				{
					continue;
				}
				File[] jars = new File(System.getProperty("eum.home") + File.separator + plugins.getProperty(key) + File.separator + "lib").listFiles();
				if(jars == null)
				{
					continue;
				}
				for(File jar : jars)
				{
					if(jar.getName().endsWith(".jar"))
					{
						try
						{
							urls.add(jar.toURI().toURL());
						}
						catch(Exception e)
						{
							EUMLog.log("AGENT", "[ ObjectHolder ] Skipping " + jar + " : " + e);
						}
					}
				}
			}
			urlClassLoader = new URLClassLoader(urls.toArray(new URL[0]), ObjectHolder.class.getClassLoader());
		}
		return urlClassLoader;
	}

	// conf/classes.conf maps the monitor type to its collector class; a new collector per call
	private static Object getCollector(String mt) throws Exception
	{
		String className = readProperties(CLASSES_CONF_PATH).getProperty(mt);
		if(className == null)
		{
			throw new ClassNotFoundException("No data collector class for monitor type " + mt + " in " + CLASSES_CONF_PATH);
		}
		return getUrlClassLoader().loadClass(className.trim()).getDeclaredConstructor().newInstance();
	}

	public static DataCollectorInterface getDCInstance(String mt) throws Exception
	{
		return (DataCollectorInterface) getCollector(mt);
	}

	public static DiscoveryInterface getDiscoveryInstance(String mt) throws Exception
	{
		return (DiscoveryInterface) getCollector(mt);
	}
}

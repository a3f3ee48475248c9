/*
 * Manages one connection object per configured application server for the agent, keyed by a
 * "host_port" string. The constructor registers a shutdown hook, resolves the local hostname and
 * IP, optionally appends the IP to the name when agent.conf allows duplicate hostnames, and
 * registers itself in the ObjectHolder singleton. startServer calls initAllServer, which reads
 * AppServer.xml, copies each new entry's settings into static Util fields and starts each
 * connection on its own thread. updateAndStartServer replaces one connection after a host or port
 * change, and shutDown, run by the hook, stops every connection and notifies each one.
 */
package com.calvodex.eum.agent.commframework.am;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class AMServerManager implements ServerInterface
{
	public ObjectHolder objectHolder = ObjectHolder.getInstance();
	/**
	 * Maps "host_port" strings to AMServerConnection objects; the worker threads in initAllServer
	 * and the snapshot in shutDown lock on this map itself when touching it.
	 */
	public HashMap serverVsConObj = new HashMap();
	String module = "AGENT";
	public boolean isStarted = false;

	public AMServerManager()
	{
		// Registered at construction, so shutDown runs at JVM exit even if startServer is never
		// called; with an empty map it then stops nothing.
		addShutdownHook();
		String agentName = "";
		String agentIP = "";
		try
		{
			// If either lookup fails, the stack trace is printed and that value stays an empty
			// string.
			agentName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		try
		{
			agentIP = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		Properties prop = Util.getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "agent.conf");
		EUMLog.log(module, "[ AMServerManager ] prop="+prop);
		if(prop != null && prop.containsKey("agent.allow.samehostname") && "true".equalsIgnoreCase(prop.getProperty("agent.allow.samehostname"))){
			if(agentName != null && !"".equals(agentName))
				agentName = agentName + "#IP-" + agentIP;
			else
				agentName = agentIP;
		}
		ObjectHolder.setAgentName(agentName);
		ObjectHolder.setAgentIP(agentIP);
		objectHolder.setAPPServerManager(this);
	}

	public boolean isStarted() {
		return isStarted;
	}
	public void startServer(String[] args) throws Exception{
		EUMLog.log(module, "[ AMServerManager ][ APPMANAGER AGENT ] [ STARTING ]");
		initAllServer();
		// Set as soon as initAllServer returns; the connection threads may still be starting,
		// since initAllServer does not wait for them.
		isStarted = true;
		EUMLog.log(module, "[ AMServerManager ][ APPMANAGER AGENT ] [ STARTED ]");
		EUMLog.consolePrintln("[ START ][  APPMANAGER AGENT ] [ Started ]");
	}

	public void shutDown()
	{
		try
		{
			EUMLog.log(module, "[ AMServerManager ] [ Going to Shutdown AMServer Agents ]");

			AMServerConnection t = null;

			HashMap copy;
			synchronized (serverVsConObj)
			{
				// Copying under the lock lets stop and notification run without holding the map
				// lock, so worker threads adding entries are not blocked, and the loop is not
				// affected by concurrent changes.
				copy = new HashMap(serverVsConObj);
			}
			Set set = copy.keySet();
			Iterator itr = set.iterator();

			while (itr.hasNext())
			{
				// The per-entry try keeps one failing connection from preventing the rest from
				// being stopped.
				try
				{
					t = (AMServerConnection) (copy.get((String) itr.next()));
					t.stop();
					t.sendShutdownNotification();
					t = null;
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void initAllServer()
	{
		try
		{
			HashMap details = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
			final Set set = details.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext())
			{
				String key = ""+itr.next(); //getting ip_port as key
				final Hashtable props = (Hashtable) (details.get(""+key));
				// Entries whose key is already in the map are skipped, as are keys with no
				// properties.
				if (props != null && !serverVsConObj.containsKey(key))
				{
					// These static Util fields are overwritten for each new entry, so after the
					// loop they hold the last one's values; a missing value becomes an empty
					// string, or "false" for useRunTime.
					Util.hostname = props.get("host") != null ? ("" + props.get("host")) : "";
					Util.portNo = props.get("port") != null ? ("" + props.get("port")) : "";
					Util.apiKey = props.get("apiKey") != null ? ("" + props.get("apiKey")) : "";
					Util.useRunTime = props.get("useRunTime") != null ? ("" + props.get("useRunTime")) : "false";
					// Only "manualProxy" sets proxyType "1" and the proxy fields; any other value,
					// including none, sets "0" and leaves the other proxy fields as they were.
					if("manualProxy".equals(props.get("proxyType"))){
						Util.proxyType = "1";
						Util.proxyHost = props.get("proxy_host") != null ? ("" + props.get("proxy_host")) : "";
						Util.proxyPort = props.get("proxy_port") != null ? ("" + props.get("proxy_port")) : "";
						Util.proxyUsername = props.get("proxy_user") != null ? ("" + props.get("proxy_user")) : "";
						Util.proxyPassword = props.get("encryptedProxyPassword") != null ? ("" + props.get("encryptedProxyPassword")) : "";
						Util.proxyBypass = props.get("proxy_bypass") != null ? ("" + props.get("proxy_bypass")) : "";
					}else{
						Util.proxyType = "0";
					}
					final Thread t = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								AMServerConnection obj = null;
								obj = new AMServerConnection();
								obj.setProperties(props);
								synchronized(serverVsConObj)
								{
									// The entry is stored before startAgent runs, so shutDown can
									// already find and stop a connection that is still starting.
									serverVsConObj.put(""+props.get("host")+"_"+props.get("port"), obj);
								}
								obj.startAgent();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					};
					t.start();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public AMServerConnection getAPPServer(String host, String port)
	{
		if (serverVsConObj.containsKey(host+"_"+port))
		{
			return (AMServerConnection) serverVsConObj.get(host+"_"+port);
		}else
		{
			return null;
		}
	}

	public AMServerConnection removeAPPServer(String host, String port)
	{
		if (serverVsConObj.containsKey(host+"_"+port))
		{
			return (AMServerConnection) serverVsConObj.remove(host+"_"+port);
		}else
		{
			return null;
		}
	}
	
	public void updateAndStartServer(String host, String port, String newHost, String newPort){
		try
		{
			AMServerConnection obj = null;
			HashMap details = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
			Set set = details.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext())
			{
				String key = ""+itr.next();
				
				// Only the XML entry matching the new host and port is used; if none matches,
				// nothing changes and the old connection keeps running.
				if (key.equals(""+newHost+"_"+newPort))
				{
					Hashtable props = (Hashtable) (details.get(""+key));
					if (props != null)
					{
						if (serverVsConObj.containsKey(""+host+"_"+port))
						{
							// The old connection is removed and stopped before its replacement is
							// started, so both are never held in the map at once.
							obj = removeAPPServer(""+host, ""+port);
							if(obj != null){
								obj.stop();
							}
							obj = null;
							obj = new AMServerConnection();
							obj.setProperties(props);
							obj.startAgent();
							serverVsConObj.put(newHost+"_"+newPort, obj);
						}else
						{
							obj = new AMServerConnection();
							obj.setProperties(props);
							obj.startAgent();
							serverVsConObj.put(newHost+"_"+newPort, obj);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void addShutdownHook()
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					EUMLog.log(module, "[ AMServerManager ] [ Shutdown Hook Called ] ");
					shutDown();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public static void main(String[] args)
	{
        ObjectHolder.getInstance().getAPPServerManager();
	}
}

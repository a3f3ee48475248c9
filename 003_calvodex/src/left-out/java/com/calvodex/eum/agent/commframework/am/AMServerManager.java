/*
 * Starts and tracks one AMServerConnection for each application server listed in
 * conf/AppServer.xml under the server.dir system property, keyed by "host_port" in serverVsConObj.
 * The constructor registers a JVM shutdown hook, records the local host name and IP in the shared
 * ObjectHolder, and publishes the manager there. startServer runs initAllServer, which starts each
 * connection on its own thread, then marks the manager started. updateAndStartServer later swaps
 * one connection for a reconfigured one, and shutDown, which the hook also runs, stops every
 * registered connection.
 */
package com.calvodex.eum.agent.commframework.am;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class AMServerManager implements ServerInterface
{
	public ObjectHolder objectHolder = ObjectHolder.getInstance();
	/**
	 * Maps "host_port" strings to their AMServerConnection. getAPPServer and removeAPPServer build
	 * the same key, so host "h" and port "8080" look up "h_8080".
	 */
	public HashMap serverVsConObj = new HashMap();
	
	
	String module = "AGENT";
	public boolean isStarted = false;

	public AMServerManager()
	{
		// Each instance constructed adds its own hook, which calls that instance's shutDown on JVM
		// exit.
		addShutdownHook();
		
		//Setting the AgentName and AgentIP
		String agentName	= "";
		String agentIP  	= "";
		
		try 
		{
			// If the lookup fails, the stack trace is printed and the name stays empty. The IP
			// lookup below is tried separately, so one lookup can succeed while the other fails.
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
		this.objectHolder.setAgentName(agentName);
		this.objectHolder.setAgentIP(agentIP);
		
		// publish this manager in ObjectHolder
		objectHolder.setAPPServerManager(this);
		
	}

	public boolean isStarted()
	{
		return this.isStarted;
	}
	
	public void startServer(String[] args) throws Exception
	{
		EUMLog.log(module,"[ AMServerManager ][ APPMANAGER AGENT ] [ STARTING ]");
		initAllServer();
		// Set once initAllServer returns, but that method only launches connection threads, so
		// connections may still be starting when isStarted reports true.
		this.isStarted = true;
		EUMLog.log(module,"[ AMServerManager ][ APPMANAGER AGENT ] [ STARTED ]");
		EUMLog.consolePrintln("[ START ][  APPMANAGER AGENT ] [ Started ]");
	}

	public void shutDown()
	{
		try
		{
			EUMLog.log(module,"[ AMServerManager ] [ Going to Shutdown AMServer Agents ]");
			
			 Set set = serverVsConObj.keySet();
			 Iterator itr = set.iterator();
			 while(itr.hasNext())
			 {
				 try
				 {
					 // Each connection is stopped before its shutdown notification is sent. An
					 // exception from one connection is caught here, so the loop still reaches the
					 // rest.
					 AMServerConnection t = (AMServerConnection)serverVsConObj.get((String)itr.next());
					 t.stop();
					 t.sendShutdownNotification();
					 t=null;
				 }
				 catch(Exception exp)
				 {
					 exp.printStackTrace();
				 }
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void initAllServer()
	{
		try
		{
			// Any failure reading or parsing the file lands in the outer catch, and no connection
			// is started.
			HashMap details = XMLParser.parseAPPServer(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"AppServer.xml");
			
			Set set = details.keySet();
			Iterator itr  = set.iterator();
			while(itr.hasNext())
			{
				String key = ""+itr.next();
				
				final Hashtable props = (Hashtable)details.get(""+key);
				
				if(props != null)
				{
					
					//Start a connection only if the server is not in the HashMap yet
					if(!serverVsConObj.containsKey(key))
					{
						//Create Multi Thread process
						Thread t = new Thread()
						{
							public void run()
							{
								try
								{
									//Initialize the Server Connection Object
									AMServerConnection obj = new AMServerConnection();
									obj.setProperties(props);
									// The connection is registered before startAgent runs, so
									// getAPPServer can return it while it is still starting. The
									// lock serialises puts from the parallel start threads.
									synchronized(serverVsConObj)
									{
										serverVsConObj.put(""+props.get("host")+"_"+props.get("port"), obj);
									}
									obj.startAgent();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						};
						t.start();
					}					
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	public AMServerConnection getAPPServer(String host,String port)
	{
		if(serverVsConObj.containsKey(host+"_"+port))
		{
			return (AMServerConnection)serverVsConObj.get(host+"_"+port);
		}
		return null;
	}
	
	public AMServerConnection removeAPPServer(String host,String port)
	{
		if(serverVsConObj.containsKey(host+"_"+port))
		{
			return (AMServerConnection)serverVsConObj.remove(host+"_"+port);
		}
		return null;
	}
	
	
	/**
	 * Re-reads AppServer.xml and acts only on the entry keyed newHost_newPort. The replacement is
	 * started before the old connection is removed and stopped, then stored under the new key. For
	 * example, moving h:80 to h:81 stops the h_80 connection and stores the new one as h_81.
	 */
	public void updateAndStartServer(String host,String port,String newHost,String newPort)
	{
		try
		{
			HashMap details = XMLParser.parseAPPServer(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"AppServer.xml");
			Set set = details.keySet();
			Iterator itr  = set.iterator();
			while(itr.hasNext())
			{
				String key = ""+itr.next();
				
				if(key.equals(""+newHost+"_"+newPort))
				{
				
					final Hashtable props = (Hashtable)details.get(""+key);
					
					if(props != null)										
					{													
						AMServerConnection obj = null;
						//Check the object is there in the HashMap or not
						if(serverVsConObj.containsKey(""+host+"_"+port))
						{
							obj = new AMServerConnection();
							obj.setProperties(props);
						 	obj.startAgent();
							AMServerConnection old = removeAPPServer(""+host, ""+port);
							if(old != null)
								old.stop();
							serverVsConObj.put(newHost+"_"+newPort, obj);							
						}
						else
						{												
							// When host_port is not registered, any connection already stored
							// under the new key is stopped and replaced instead.
							obj = new AMServerConnection();
							obj.setProperties(props);
							obj.startAgent();
							AMServerConnection old = removeAPPServer(""+newHost, ""+newPort);
							if(old != null)
								old.stop();
							serverVsConObj.put(newHost+"_"+newPort, obj);
						}						
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
    public void addShutdownHook()
    {
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
            	try
            	{
            		EUMLog.log(module,"[ AMServerManager ] [ Shutdown Hook Called ] ");
            		shutDown();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        });
    }	
    
	/**
	 * Only asks ObjectHolder for the manager it already holds; nothing is constructed or started
	 * here.
	 */
	public static void main(String[] args)
	{
		ObjectHolder.getInstance().getAPPServerManager();
	}
    
}

/*
 * Opens a JDBC connection on a worker thread so the caller waits at most a fixed time instead of
 * blocking inside the driver. connect starts the worker and joins it with a timeout. The worker
 * stores its Connection or exception in the shared con field under a lock on the outer instance.
 * If the worker is still running when the wait ends, connect marks it abandoned and stores a
 * timeout exception instead, and a connection the worker gets later is closed rather than stored.
 */
package com.calvodex.eum.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class DBSocketConnection {
    String urlName          				= null;
    String userName         				= null;
    String passWord         				= null;
    String driverName         				= null;
	String servername                    	= null;
	int connectTimeout       				= 5;
	int socketTimeOut       				= 15;
	Object con               				= null;

    public Connection connect(Properties connectProp) throws SQLException {
		// With socketTimeOut at 15 this is 3 * 15 * 1000 = 45000 ms.
		int timeout = 3*socketTimeOut * 1000;
		urlName			= connectProp.getProperty("url");
		userName		= connectProp.getProperty("userName");
		passWord		= connectProp.getProperty("passWord");
		driverName		= connectProp.getProperty("driverName");
		this.connectTimeout = timeout;
		if(connectProp.getProperty("servername")!=null)
		servername      = connectProp.getProperty("servername");


		// Cleared so a result from an earlier call on this instance is not returned.
		con = null;
		dbSoketThread thread = new dbSoketThread();
		thread.setName("DBConnection -"+driverName+"-Time-"+System.currentTimeMillis());
		thread.start();
		long starttime=System.currentTimeMillis();
		try {
		  thread.join(timeout,1);
		}catch(Exception e) {
			 e.printStackTrace();
		}

		try {
            // Same monitor the worker uses when storing, so either its result is already in con or
            // it will see abandoned and close a late connection.
            synchronized (this) {
            if (thread.isAlive() && con == null) {
                thread.abandoned = true;
            	EUMLog.log("DBSocketConnection interrupting the thread which is alive more than "+timeout+" ms. for urlname:" +  urlName+" with userName::"+userName); 
                thread.interrupt();
               
                // Stored in con so the code below throws it.
                con = new SQLException("Login timed out");
             
            }
            }
	   }catch(Exception e) {
		   e.printStackTrace();
	   }
	   try {
	     thread=null;
	   }catch(Exception e) {
		   e.printStackTrace();
	   }

		// con holds a Connection or whatever the worker caught. A non-SQLException yields
		// null rather than a throw.
		if (con != null) {
			if (con instanceof SQLException) throw (SQLException)con;
			if (con instanceof Connection) return (Connection)con;
			return null;
		}
		return null;
    }

    class dbSoketThread  extends Thread {
		boolean abandoned = false;
		@Override
		public void run() {
				Driver d = null;
				Object result = null;
				try {
				    // On failure d stays null, connect is skipped and this SQLException becomes
				    // the result.
				    d = (Driver) Class.forName (driverName).newInstance ();
				}catch(Exception e) {
					e.printStackTrace();
					result = new SQLException("Driver could not be loaded: " + driverName, e);
			    }
			    Properties p1 = new Properties();
				p1.put ("user", userName);
	
				// The literal "NULL" sends an empty password; a null password sends no password
				// property.
				if (passWord != null) {
					if (passWord.equals ("NULL"))
					  p1.put ("password", "");
					else
					  p1.put ("password", passWord);
				}
				if(servername != null) {
	    			p1.put("servername",servername);	    			
	    		}
				if (driverName.indexOf("postgresql")!=-1)
				{
					// Postgres Driver do not Support connectTimeout & socketTimeout properties
					EUMLog.log("Postgres Driver do not Support connectTimeout & socketTimeout properties");
				}else
				{
					// 15 * 1000 = 15000 ms, stored as Integer values.
					p1.put ("connectTimeout", socketTimeOut*1000);
					p1.put ("socketTimeout", socketTimeOut*1000);
				}
	
				// URLs containing "sqlserver" always get ssl=request, and NTLMv2 only when the URL
				// has "domain=".
				if (urlName.indexOf("sqlserver")!=-1) {
					if (urlName.indexOf("domain=")!=-1) {
						p1.put ("useNTLMv2", "true");
					}
					p1.put ("ssl", "request");
				}
	
			    try {

			        // Driver.connect returns null when the driver does not accept the URL, which
			        // makes the outer connect return null.
			        if (d != null) result = d.connect (urlName, p1);
					
			    }catch(Exception e) {
			    	 result=e;
			    }
			    synchronized (DBSocketConnection.this) {
			    	if (abandoned) {
			    		if (result instanceof Connection) {
			    			try { ((Connection) result).close(); } catch (SQLException e) { e.printStackTrace(); }
			    		}
			    	} else {
			    		con = result;
			    	}
			    }
		}
	}
}

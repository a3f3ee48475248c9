/*
 * Starts the RBM server in this process: it sets the system properties the server reads, loads an
 * optional runtime properties file, then calls MainServer.main with RBM agent flags. startServer
 * sets isStarted and then blocks its calling thread until that thread is interrupted. shutDown
 * only sends a shutdown notice to MainServer.
 */
package com.calvodex.eum.agent.startup;

import com.adventnet.qengine.serverfwk.jsp.core.MainServer;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Properties;

public class RBMStartup implements ServerInterface{
	
	String module = "RBM";
	Object tomcat = null;
	public boolean isStarted = false;
	public void startServer(String[] args) throws Exception {
		EUMLog.log(module, "[ RBMStartup ] RBM Server starting");
		
		Properties prop = new Properties();
		// test.dir must be set first, because runTimeProp is built from it just below.
		System.setProperty("test.dir", System.getProperty("server.dir"));
	    System.setProperty("python.path", ".\\lib\\jars");
	    System.setProperty("webserver.port", System.getProperty("eum.http.port"));
	    System.setProperty("mainserver.port", "5001");
	    String runTimeProp = System.getProperty("test.dir")+File.separator+"conf"+File.separator+"qeruntime.properties";
	        
	    if(new File(runTimeProp).exists()){
			prop = ObjectHolder.readProperties(runTimeProp);
		}
	    
	    // If readProperties returns null, an empty set is used so the lookups below still work.
	    if(prop == null){
	    	prop  = new Properties();
	    }
	    
	    String qe_port = (String)prop.get("qeport");
        
        if(qe_port == null){
        	qe_port = "5001";
        } 
        
        prop.put("RBMAGENT", "true");
        prop.put("qeport", qe_port);
        
        System.setProperty("RBMAGENT", "true");
     
        String [] arg = {"RBM", "true", "RBMAGENT", "true"};
        MainServer.main(arg);
        
        isStarted = true;
		EUMLog.log(module, "[ TomcatStartup ] RBM Server Started");
		EUMLog.consolePrintln("[ START ][     RBM SERVER    ] [ Started ]");
		
		// A thread joining itself waits for its own end, so this call returns only on
		// interruption.
		Thread.currentThread().join();
	}
	public boolean isStarted() {
		return isStarted;
	}
	@Override
	public void shutDown() {
		try{
			EUMLog.log(module, "Sending RBM Servet shutdown notification");
			MainServer.notifyShutDown();
			
		}catch(Exception e){
			EUMLog.log(module, Util.getStackTrace(e));
		}
	}
	
	

}

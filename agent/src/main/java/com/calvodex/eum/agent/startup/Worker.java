/*
 * Serves one traceroute request per socket as a pooled worker thread. Another thread hands it a
 * socket through setSocket, and run wakes, reads a request table from the peer, runs a traceroute
 * script with the requested host, probe count and packet size, and writes the script's formatted
 * output back. The socket field is the hand-off point between setSocket and run, both synchronized
 * on this worker. After each request the worker either rejoins the shared pool or ends its thread.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

class Worker extends TraceRouteGenerator implements Runnable{
    final static int BUF_SIZE = 2048;
    final static byte[] EOL = {(byte)'\r', (byte)'\n' };
    private Socket s=null;

    byte[] buf = new byte[BUF_SIZE];

    /**
     * Both this method and run lock this object, so notify wakes run's wait; passing null wakes it
     * and makes run return.
     */
    synchronized void setSocket(Socket s) {
	this.s=s;
	notify();
    }

    public synchronized void run() {
	while(true) {
	    if (s == null) {
		try {
		    wait();
		} catch (InterruptedException e) {
		    // An interrupt goes back to the top, so a worker with no socket waits again instead of
		    // ending.
		    continue;
		}
	    } if (s == null) {
		return;
	    }
	    try {
		    handleClient();
	    } catch (Exception e) {
		    e.printStackTrace();
	    } 
	
	    // Cleared before rejoining the pool so the next pass waits for a new socket instead of
	    // reusing the closed one.
	    s=null;
	    Vector pool = getInstance().getThreads();
	    EUMLog.log(module, "Pool Size = " + pool.size());
	    
	    // The size check and the add run under the pool's lock, so this path never grows the pool
	    // past getWorkers(); a worker that finds it full ends its thread.
	    synchronized (pool) {
		if(pool.size()>=getInstance().getWorkers()){
			EUMLog.log(module,"Returne as Poll size is greater than "+getInstance().getWorkers());
			break;
		}
		EUMLog.log(module,"Returning worker to the pool");
		pool.addElement(this);
	    }
	}
    }

    

    void handleClient()
	throws IOException {
	    s.setSoTimeout(getTimeout());
	    s.setTcpNoDelay(true);
	    ObjectInputStream ois = null;
	    ObjectOutputStream oos = null;
	    try {
	        ois = new ObjectInputStream( new BufferedInputStream(s.getInputStream())) {
	            @Override
	            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	                String name = desc.getName();
	                // Only Hashtable and String may be deserialized; any other class fails with
	                // InvalidClassException, an IOException that handleClient lets reach run's
	                // catch after the finally block closes the socket.
	                if (!Hashtable.class.getName().equals(name) && !String.class.getName().equals(name)) {
	                    throw new InvalidClassException(name, "Unexpected class in request");
	                }
	                return super.resolveClass(desc);
	            }
	        };
	        oos = new ObjectOutputStream( new BufferedOutputStream(s.getOutputStream()));
	        Hashtable<String, String> comhash = null;
	        try{
		     comhash = (Hashtable) ois.readObject();
	        } catch (ClassNotFoundException e) {
	            throw new IOException(e);
	        }
	        // A missing probes or packetSize value falls back to 3 or 40; host has no default.
	        String hostname = comhash.remove("host");
	        String probes = "3";
	        if(comhash.get("probes") != null){
	        	probes = comhash.remove("probes");
	        }
	        String packetSize = "40"; //default packet size 40 bytes.
	        if(comhash.get("packetSize") != null){
	        	packetSize = comhash.remove("packetSize");
	        }
		executeAndSendTraceroute(hostname, probes, packetSize, oos);
	    }finally {
		if (ois != null) {
	        ois.close();
		}
		if (oos != null)
		oos.close();
		s.close();
	    }
    }

	private void executeAndSendTraceroute(String hostname, String probes, String packetSize, ObjectOutputStream oos) {
		try {
	          long startTime = System.currentTimeMillis();
	          String scriptPath = System.getProperty("server.dir") + File.separator +
				  "site24x7scripts" + File.separator + "executeTraceroute.sh";
	          String parameters[] = new String[] {scriptPath, probes, hostname, packetSize};
		  CmdExecutor cmdExe = new CmdExecutor();
		  cmdExe.setParameters(parameters, new Properties());
		  CMDProcess cmdProcess = cmdExe.executeTask();
	          long endTime = System.currentTimeMillis();
		  // Seconds use integer division, so 2500 ms is logged as 2 seconds.
		  EUMLog.log(module, "TraceRoute executed for \"" + hostname + "\". Started - " + new Date(startTime) + ", Completed - " + new Date(endTime) + ", Total time taken - " + (endTime - startTime)+"ms ("+((endTime - startTime) / 1000)+"Seconds)");
	          // writeUTF fails with an IOException when the encoded output exceeds 65535 bytes;
	          // like other send errors it is logged, not rethrown.
	          oos.writeUTF(cmdProcess.getFormattedOutput());
	          oos.flush();
	        } catch (IOException e) {
	          EUMLog.log(module,"Exception sending data back to server "+e);
	          EUMLog.log(module,Util.getStackTrace(e));
	        }
	}

}

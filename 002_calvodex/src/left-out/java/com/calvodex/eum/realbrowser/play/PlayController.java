/*
 * Serves one socket connection from the controller side. run reads a single Hashtable of monitor
 * properties and then does one of two things: it stores the key and iv that the table carries, or
 * it hands the table to RealBrowserExecutorPool and writes the resulting map back. sendResponse
 * closes the streams and the socket in its finally block, so an instance handles one request. The
 * static inProgressMonitors list holds the mid of each request from the moment it is read until
 * sendResponse or the cleanup in run removes it.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlayController implements Runnable {
	
	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	/**
	 * Shared by all instances, and Vector methods are synchronized, so handler threads can add and
	 * remove ids at the same time. The mid is stored as a string, so a missing mid is stored as
	 * "null".
	 */
	public static Vector<String> inProgressMonitors = new Vector<String>();
	
	Socket clientSocket = null;
	Hashtable<Object, Object> monitorProperties = null;
	Map responseMap = null;
	RealBrowserAgent agent = null;
	
	ObjectOutputStream objectOutputStream = null;
	ObjectInputStream objectInputStream = null;
	int timeout = 130000;
	
	public PlayController(){ }
	
	public PlayController(RealBrowserAgent parent) {
		this.agent = parent;
	}

	public void setMonitorProperties(Properties monProps){
		monitorProperties = monProps;
	}

	/**
	 * Does nothing unless setSocket was called first.
	 */
	public void run(){
		String mid = null;
		try {
			if(clientSocket != null){
				// The input stream is created first because its constructor reads the stream
				// header, which RBMAgentController writes and flushes before it waits for a reply.
				objectInputStream = new ObjectInputStream(new BufferedInputStream(clientSocket.getInputStream()));
				// The filter accepts classes from the java.base module, such as Hashtable, String
				// and boxed numbers, and rejects every other class.
				objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
				objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
				monitorProperties = (Hashtable) objectInputStream.readObject();
				
				mid = monitorProperties.get("mid")+"";
				inProgressMonitors.add(mid);
				
				// Logs a copy with key and iv removed, so those values stay out of the log while
				// monitorProperties keeps them.
				Hashtable<Object, Object> loggedProperties = new Hashtable<Object, Object>(monitorProperties);
				loggedProperties.remove("key");
				loggedProperties.remove("iv");
				LOG.log(Level.SEVERE, "RBM PlayContrller : Receieved properties - "+loggedProperties);
				
				if(monitorProperties != null){
					// A key message only passes the key, and the iv if present, to Constants.
					// responseMap stays null here, so sendResponse writes nothing and only removes
					// the mid and closes the connection.
					if(monitorProperties.containsKey("key")){
						Constants.setFileKey((String)monitorProperties.get("key"));
						if(monitorProperties.containsKey("iv"))
							Constants.setFileIV((String)monitorProperties.get("iv"));
						sendResponse();
					} else{
						RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
						responseMap = executorPool.execute(monitorProperties);
						sendResponse();
						// The shutdown message sent by RBMAgentController.shutDown has no key, so
						// it takes this branch, and the agent is stopped after the reply.
						if(monitorProperties.containsKey("shutdown")){
							agent.shutDown();
						}
					}
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// sendResponse normally closes the socket, so this cleanup applies when run failed
			// before reaching it.
			if(clientSocket != null && !clientSocket.isClosed()){
				if(mid != null){
					inProgressMonitors.remove(mid);
				}
				try{
					clientSocket.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setSocket(Socket socket){
		this.clientSocket = socket;
	}
	
	public void sendResponse(){
		try {
			if(objectOutputStream != null){
				if(responseMap!=null && !responseMap.isEmpty() ){
					objectOutputStream.writeObject(responseMap);
					objectOutputStream.flush();
				}
				// Runs even when nothing was written, for key messages and for executions that
				// returned a null or empty map.
				inProgressMonitors.remove(monitorProperties.get("mid")+"");
			}
		}
		catch(IOException e){
			LOG.log(Level.SEVERE, "RBM PlayContrller : Exception occured while waiting/sending response - "+e);
			e.printStackTrace();
		}
		finally{
			try{
				if(objectInputStream != null){
					objectInputStream.close();
				}
				if(objectOutputStream != null){
					objectOutputStream.close();
				}
				if(clientSocket != null){
					clientSocket.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public Map<Object, Object> getResponse(){
		return this.responseMap;
	}
}

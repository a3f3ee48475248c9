/*
 * Serves one loopback connection. It reads a single serialized Hashtable of monitor properties,
 * runs web page data collection when its mt entry is HOMEPAGE, writes the result map back, then
 * closes the streams and the socket. Deserialization is limited by isAcceptedClass, and a request
 * holding a shutdown key ends the agent afterwards.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class GeckoController implements Runnable {
	String module = "GECKO";
	Socket clientSocket = null;
	Hashtable monProp = null;
	Map responseMap = null;
	GeckoAgent controller = null;
	ObjectOutputStream oos = null;
	ObjectInputStream ois = null;
	int timeout = 130000;

	public GeckoController() {
	}

	GeckoController(GeckoAgent controller) {
		this.controller = controller;
	}

	public void setMonitorProperties(Properties prop) {
		monProp = prop;
	}

	public void run() {
		try {
			if (clientSocket == null) {
				return;
			}
			// The input stream is built first, so it blocks until the client sends its
			// serialization header; the output header stays buffered until the flush in
			// sendResponse.
			ois = new ObjectInputStream(new BufferedInputStream(clientSocket
					.getInputStream())) {
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAcceptedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in monitor request");
					}
					return super.resolveClass(desc);
				}
			};
			oos = new ObjectOutputStream(new BufferedOutputStream(clientSocket
					.getOutputStream()));

			// An object that is not a Hashtable throws ClassCastException, which is caught below,
			// and the socket is closed without a reply.
			monProp = (Hashtable) ois.readObject();
			EUMLog.log(module,"GECKO CONTROLLER PROPS="+monProp);
			if (monProp != null) {
				Object monitorType = monProp.get("mt");
				if (monitorType != null) {
					if (monitorType.toString().equals("HOMEPAGE")) {
						WebPageDataCollector wpdc = new WebPageDataCollector();
						// The collector receives the live socket through the property map.
						monProp.put("clientSocket",clientSocket);
						responseMap = wpdc.doDataCollection(monProp);
					}
					// When mt is not HOMEPAGE, responseMap is still null and a null object is
					// sent; when there is no mt at all, nothing is sent.
					setResponse(responseMap);
                    sendResponse(responseMap);
			    }
								   
				// Checked after the response is sent, so the client gets its reply before shutDown
				// exits the process.
				if(monProp.containsKey("shutdown"))
				controller.shutDown();
			}
		}catch (Exception e) {
            e.printStackTrace();
        }finally {
        	try{
		        if(clientSocket != null)
			    	clientSocket.close();
		    }catch(Exception e) {
			    e.printStackTrace();
			}
        }
	}
    public void setSocket(Socket socket) {
	   clientSocket = socket;
		
	}

	private static boolean isAcceptedClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[') {
			i++;
		}
		if (i > 0) {
			if (i >= name.length() || name.charAt(i) != 'L') {
				return true;
			}
			name = name.substring(i + 1, name.length() - 1);
		}
		if (name.startsWith("java.lang.")) {
			return name.indexOf('.', "java.lang.".length()) < 0;
		}
		return name.startsWith("java.util.") || name.startsWith("com.calvodex.eum.");
	}
    /**
     * Closes both streams and the socket whether or not the write succeeded, so each controller
     * can answer only once.
     */
    public void sendResponse(Map m) {
		try {			           
            if (oos != null) {
            	oos.writeObject(m);
				oos.flush();
				
			}
        } catch (IOException e) {
        	EUMLog.log(module,"Exception while waiting/sending response"+Util.getStackTrace(e));
        }finally {
        	try{
			    if (ois != null)
			    	ois.close();
		        if (oos != null) 
			    	oos.close();
		        if(clientSocket != null)
			    	clientSocket.close();
		    }catch(Exception e) {
			    e.printStackTrace();
			}
		}
	}
	public void setResponse(Map responseMap) {
		this.responseMap = responseMap;
	}
	public Map getResponse() {
		return responseMap;
	}
	

}

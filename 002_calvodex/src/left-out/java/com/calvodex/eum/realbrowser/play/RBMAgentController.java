/*
 * Manages a local agent process and talks to it over a socket on a given port. startAgent runs the
 * platform start script and then sendKey delivers the key and iv. getResponse sends one monitor's
 * properties and waits for the result map, and shutDown sends a shutdown message. The static flags
 * is_AGENT_STARTED and is_AGENT_RUNNING track whether a start is under way and whether the key
 * reached the agent. Every getResponse call adds to pollCount, and once the count passes
 * pollRestartThreshold with no request in flight, the agent is shut down and started again.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class RBMAgentController implements ServerInterface {

	/**
	 * Set true only once sendKey has written the key. Failed connections in sendKey or getResponse
	 * set it false again.
	 */
	private static boolean is_AGENT_RUNNING=false;
	/**
	 * Prevents a second launch while one is under way; isAgentRunning sets it and startAgent
	 * clears it when it finishes.
	 */
	private static boolean is_AGENT_STARTED=false;
	/**
	 * The default restart threshold, replaced by the static block when the config file holds a
	 * parsable threshold value.
	 */
	private static int pollRestartThreshold = 50;
	private static int pollCount = 0;
	/**
	 * Resource ids of getResponse calls in progress; a restart waits until this list is empty.
	 * Like pollCount, it is only changed under the class lock.
	 */
	private static ArrayList<String> resourceQueue = new ArrayList<String>();
	
	static {
		// Reads conf/geckoprops.conf under the eum.home system property. A missing file, a read
		// error or a non-numeric threshold leaves the default of 50.
		File file = new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"geckoprops.conf");
		if(file.exists()){
			FileInputStream fileInputStream = null;
			Properties rbmProps = new Properties();
			try {
				fileInputStream = new FileInputStream(file);
				rbmProps.load(fileInputStream);
				
			}
			catch(FileNotFoundException e){
				e.printStackTrace();
			} catch(IOException io){
				io.printStackTrace();
			}finally {
				try {
				if(fileInputStream!=null)
					fileInputStream.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			String threshold = rbmProps.getProperty("threshold");
			if(threshold!=null){
				try {
					pollRestartThreshold = Integer.parseInt(threshold);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns true only after the key has been delivered. When nothing is started, the call
	 * launches the agent on the calling thread and still returns false. Later calls return false
	 * until that start finishes, and after a failed start the next call launches it again.
	 */
	public boolean isAgentRunning(int port){
		if(is_AGENT_RUNNING){
			return true;
		}
		else if(is_AGENT_STARTED){
			return false;
		}
		is_AGENT_STARTED=true;
		startAgent(port, false);
		return false;
		
	}
	
	@Override
	public void startServer(String[] arg0) throws Exception {
		// nothing to do here
	}

	@Override
	public boolean isStarted() {
		return is_AGENT_RUNNING;
	}

	@Override
	public void shutDown() {
		//no port given, so using the port number from RealBrowserAgent
		int port = 9595;
		// The literal 9595 is always overwritten by the port RealBrowserAgent reports.
		port = RealBrowserAgent.getPort();
		shutDown(port);
	}
	
	/**
	 * Sends a Hashtable whose only entry is shutdown, which makes PlayController stop the agent
	 * after replying. pollCount is reset in the finally block even when the send fails.
	 */
	public void shutDown(int port) {
		EUMLog.log("REALBROWSERDC", "Poll count : "+pollCount+"     ::::::::::    Poll threshold : "+pollRestartThreshold+"      :::::::::   Shutdown Called");
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		// send shutdown
		try {
			Socket socket = new Socket("localhost", port);
			Hashtable monitorProperties = new Hashtable();
			monitorProperties.put("shutdown", "shutdown");
			bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(monitorProperties);
			objectOutputStream.flush();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronized (RBMAgentController.class) {
				pollCount = 0;
			}
		}
	}

	/**
	 * Connects with retries, then sends a Hashtable holding key and iv, which PlayController
	 * stores in Constants. Each attempt first sleeps 5 seconds and then connects with a 10 second
	 * timeout, so ten failed attempts take at least 50 seconds. From the fifth failure on, a
	 * connection without a timeout is also tried.
	 */
	private void sendKey(int port) {
		EUMLog.log("REALBROWSERDC","Sending key to the agent after startup");
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		Socket socket = new Socket();
		int retrycount = 0;
		boolean retry = false;
		do{
			try {
				Thread.sleep(5000);//Wait for 5 seconds for the RBM agent to start
				socket.connect(new InetSocketAddress("localhost",port),10*1000);
				break;
			} catch (Exception e) {
				retry = true;
				retrycount += 1;
				// A socket whose connect failed can't be connected again, so the next attempt uses
				// a new one.
				socket = new Socket();
				EUMLog.log("REALBROWSERDC", "Retry #"+retrycount+" : Connection refused. This could be because the RBM agent hasn't started listening yet so retrying after 3 seconds.");
				e.printStackTrace();
				
				if(retrycount >=5){
					try {
						EUMLog.log("REALBROWSERDC", "Trying without connection timeout since the connection failed 5 times");
						socket = new Socket("localhost", port);
						break;
					} catch(Exception ex){
						if(retrycount >=10){
							is_AGENT_RUNNING = false;
						}
						EUMLog.log("REALBROWSERDC", "RBM agent is not running");
						e.printStackTrace();
					}
				}
			}
		}while(retry && retrycount < 10);
		
		try {
			Hashtable monitorProperties = new Hashtable();
			monitorProperties.put("key",Constants.getFileKey());
			monitorProperties.put("iv", Constants.getFileIV());
			socket.setSoTimeout(30000);
			bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(monitorProperties);
			objectOutputStream.flush();
			EUMLog.log("REALBROWSERDC","Key sent successfully");
			is_AGENT_RUNNING = true;
		}catch(Exception e){
			is_AGENT_RUNNING = false;
			e.printStackTrace();
		}
		finally {
			try {
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Registers the call for the restart check, sends the properties and blocks until the agent
	 * returns a map. It returns null when the agent can't be reached, and a failure map when the
	 * read times out.
	 */
	public Map getResponse(Hashtable monitorProperties, int port, String resourceid) {
		
		synchronized (RBMAgentController.class) {
			pollCount++;
			resourceQueue.add(resourceid);
		}
		
		Map response = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;
		Socket socket = null;
		try {
			try {
				socket = new Socket("localhost", port);
			}
			catch(IOException ex){
				is_AGENT_RUNNING = false;
				EUMLog.log("REALBROWSERDC", "RBM agent is not running");
				return null;
			}
			// The read timeout is 450000 ms (7.5 minutes), raised to 630000 ms (10.5 minutes) when
			// isTestPlayBack holds the string true.
			int timeout = 450000;
			if(monitorProperties.containsKey("isTestPlayBack") && monitorProperties.get("isTestPlayBack").equals("true")){
				timeout = 630000;
			}
			socket.setSoTimeout(timeout);

			bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
			objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(monitorProperties);
			objectOutputStream.flush();
			// Creates a new ObjectInputStream on each pass; the loop repeats only if the agent
			// sent a null object.
			do {
				bufferedInputStream = new BufferedInputStream(socket.getInputStream());
				objectInputStream = new ObjectInputStream(bufferedInputStream);
				objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
				response = (Map) objectInputStream.readObject();
			} while (response == null);
			EUMLog.log("REALBROWSERDC", "["+resourceid+"] Response received in RealBrowserWorker is "+response);
		} catch (Exception e) {
			e.printStackTrace();
			String errMsg = "";
			// An exception without a message leaves response as it was, possibly null. Only a
			// message containing Read timed out, which a socket read timeout produces, yields the
			// failure map below.
			if (e.getMessage() != null){
				if(response == null){
					response = new Properties();
				}
				errMsg = e.getMessage();
			}
			if(errMsg.indexOf("Read timed out") != -1){
				// The failure map reports error code 9012 with availability false, empty steps and
				// variables, and the reason key eum.dc.errorcode.9012 built from the code.
				int errorcode = 9012; 
				response.put("errorCode", errorcode);
				response.put("availability", false);
				response.put("errorVariables", new HashMap());
				response.put("failedStepId", 0L);
				response.put("failedActionId", 0);
				response.put("failedURL", "");
				response.put("reason", "eum.dc.errorcode." + errorcode);
				response.put("steps", new ArrayList());
			}
		} finally {
			try {
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
				if (objectInputStream != null) {
					objectInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// With the default threshold of 50, the call that finds pollCount at 51 or more
			// triggers the restart, provided resourceQueue is empty once its own id is removed.
			// shutDown resets pollCount to 0. The restart runs under the class lock, so other
			// calls wait at their counter update until it ends.
			synchronized (RBMAgentController.class) {
				resourceQueue.remove(resourceid);
				if(pollCount > pollRestartThreshold && resourceQueue.isEmpty()){
					shutDown(port);
					startAgent(port,true);
				}
			}
		}
		return response;
	}
	
	/**
	 * Runs the start script in the RealBrowser folder of the current directory, using cmd on
	 * Windows and sh elsewhere. When killRealBrowserAgent is set, an argument of that name is
	 * appended. It then sends the key and, after a further second, clears is_AGENT_STARTED.
	 */
	private void startAgent(int port, boolean killRealBrowserAgent) {
		try {
			File f = new File("."+File.separator+"RealBrowser");
			Process process = null;
			String cmd = System.getProperty("os.name").contains("Windows") ? "cmd /c start startRealBrowserAgent.bat" : "sh startRealBrowserAgent.sh";
			
			if(killRealBrowserAgent){
			
				EUMLog.log("REALBROWSERDC", "Restarting the agent at : "+System.currentTimeMillis());
				cmd=cmd+" killRealBrowserAgent";
			}
			process = Runtime.getRuntime().exec(cmd, null, f);
			int count = 0;
			while(count < 10){
				try {
					int exitCode = process.exitValue();
					EUMLog.log("REALBROWSERDC", "Exit code is "+exitCode);
					if(exitCode==0){
						EUMLog.log("REALBROWSERDC", "RBM Agent started sucessfully");
					}
					// the start script has finished, so its exit code will not change
					break;
				}catch(IllegalThreadStateException e){
					EUMLog.log("REALBROWSERDC", "Starting RBM Agent......");
					try {
						Thread.sleep(1000);
						count += 1;
					}
					catch(Exception e1){
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
			if(process == null){
				EUMLog.log("REALBROWSERDC", "Process to start RBM Agent is not created!");
				is_AGENT_RUNNING = false;
			} else{
				sendKey(port);
			}
			Thread.sleep(1000);
			is_AGENT_STARTED = false;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

/*
 * Runs a local browser agent as a separate process and talks to it over localhost sockets, each
 * message being one Java-serialized Hashtable. It starts the agent with a batch or shell script,
 * then sends it a key and IV once it accepts connections. It forwards monitor properties and reads
 * back a result map, and it can ask the agent to stop. Static flags shared by all instances record
 * whether the agent is running or starting. A static poll counter and a list of in-flight resource
 * ids, both guarded by the class lock, decide when getResponse restarts the agent.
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
	 * Set true only by sendKey after the key is flushed. Set false when a connection fails or no
	 * process exists.
	 */
	private static boolean is_AGENT_RUNNING = false;
	/**
	 * Set by isAgentRunning before a start and cleared at the end of startAgent, so only one start
	 * runs at a time through isAgentRunning.
	 */
	private static boolean is_AGENT_STARTED = false;
	/**
	 * Defaults to 50; the static block replaces it with the integer "threshold" from
	 * geckoprops.conf when that file exists and parses.
	 */
	private static int pollRestartThreshold = 50;
	/**
	 * Counts getResponse calls since the last shutDown, which resets it to zero.
	 */
	private static int pollCount = 0;
	static {
		File file = new File(System.getProperty("eum.home") + File.separator+"conf"+File.separator+"geckoprops.conf");
		if (file.exists()) {
			FileInputStream fileInputStream = null;
			Properties rbmProps = new Properties();
			try {
				fileInputStream = new FileInputStream(file);
				rbmProps.load(fileInputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException io) {
				io.printStackTrace();
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A missing key, unreadable file or non-numeric value leaves the default threshold
			// unchanged.
			String threshold = rbmProps.getProperty("threshold");
			if (threshold != null) {
				try {
					pollRestartThreshold = Integer.parseInt(threshold);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The agent starts on the calling thread, including the key handshake, yet this call still
	 * returns false. A caller sees true only on a later call after sendKey succeeded.
	 */
	public boolean isAgentRunning(int port, int browserType) {
		if (is_AGENT_RUNNING == true) {
			return is_AGENT_RUNNING;
		} else if (is_AGENT_STARTED == true) {
			return is_AGENT_RUNNING;
		} else {
			is_AGENT_STARTED = true;
			startAgent(port, false, browserType);
			return false;
		}
	}

	@Override
	public void startServer(String[] args) throws Exception {
	}

	@Override
	public boolean isStarted() {
		return is_AGENT_RUNNING;
	}

	@Override
	public void shutDown() {
		int port = 9595;
		// The port the agent uses comes from RealBrowserAgent, not from the literal above.
		port = RealBrowserAgent.getPort();
		shutDown(port);
	}

	/**
	 * Failures to connect or write are only printed, and pollCount is reset in finally whether or
	 * not the agent received the request.
	 */
	public void shutDown(int port) {
		EUMLog.log("REALBROWSERDC", "Poll count : "+pollCount+"     ::::::::::    Poll threshold : "+pollRestartThreshold+"      :::::::::   Shutdown Called");

		Socket socket = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			socket = new Socket("localhost", port);
			Hashtable monitorProperties = new Hashtable();
			monitorProperties.put("shutdown", "shutdown");
			bufferedOutputStream = new BufferedOutputStream(
					socket.getOutputStream());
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
			// Taken under the class lock because getResponse increments pollCount under the same
			// lock.
			synchronized (RBMAgentController.class) {
				pollCount = 0;
			}
		}
	}

	/**
	 * Blocks for at least 5 seconds before the first attempt. It sends the key and IV over a fresh
	 * connection and marks the agent running only when that write succeeds.
	 */
	private void sendKey(int port) {
		EUMLog.log("REALBROWSERDC", "Sending key to the agent after startup");

		Socket socket = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		socket = new Socket();
		int retrycount = 0;
		boolean retry = false;
		// Wait for the agent to listen; after 5 failures connect without timeout, give up after 10
		while (true) {
			try {
				Thread.sleep(5000);
				EUMLog.log("REALBROWSERDC", "Received port number: "+port);
				socket = new Socket();
				socket.connect(new InetSocketAddress("localhost", port),  10000);
				break;
			} catch (Exception e) {
				retry = true;
				retrycount++;
				EUMLog.log("REALBROWSERDC", "Retry #"+retrycount+" : Connection refused. This could be because the RBM agent hasn't started listening yet so retrying after 3 seconds.");
				e.printStackTrace();
				// From the fifth failure on, each round also tries a connect without timeout.
				// Failures 5 through 9 retry, and the tenth clears the running flag.
				if(retrycount >= 5){
					try {
						EUMLog.log("REALBROWSERDC", "Trying without connection timeout since the connection failed 5 times");
						socket = new Socket("localhost", port);
						break;
					} catch (Exception ex) {
						if(retrycount>=10){
							is_AGENT_RUNNING = false;
						}
						EUMLog.log("REALBROWSERDC", "RBM agent is not running");
						e.printStackTrace();
					}
				}
				// Retry is always true inside the catch, so the loop makes at most 10 rounds, each
				// with a 5-second sleep and a 10-second connect timeout.
				if(retry && retrycount<10){
					continue;
				}
				break;
			}
		}

		try {
			Hashtable monitorProperties = new Hashtable();
			monitorProperties.put("key", Constants.getFileKey());
			monitorProperties.put("iv", Constants.getFileIV());
			// Bounds any blocking read on this socket to 30 seconds.
			socket.setSoTimeout(30 * 1000);
			bufferedOutputStream = new BufferedOutputStream( socket.getOutputStream());
			objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(monitorProperties);
			objectOutputStream.flush();
			is_AGENT_RUNNING = true;

			EUMLog.log("REALBROWSERDC", "Key sent successfully");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
	 * Holds ids of requests still waiting for the agent, guarded by the class lock. A duplicate id
	 * is added twice, and remove drops one occurrence.
	 */
	private static ArrayList<String> resourceQueue = new ArrayList<String>();
	
	/**
	 * Returns the agent's map, a synthetic failure map on a read timeout, or null when the agent
	 * cannot be reached or another error has no failure map built.
	 */
	public Map getResponse(Hashtable monitorProperties, int port,
			String resourceid, int browserType) {
		synchronized (RBMAgentController.class) {
			pollCount++;
			resourceQueue.add(resourceid);
		}

		Socket socket = null;
		BufferedOutputStream bufferedOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;
		Map response = null;

		try {
			try {
				socket = new Socket("localhost", port);
			} catch (IOException ex) {
				// The finally block still runs on this return, so the id is removed and the
				// restart check applies.
				is_AGENT_RUNNING = false;
				EUMLog.log("REALBROWSERDC", "RBM agent is not running");
				return null;
			}
			// The default read timeout is 7 min plus 30 s, which is 450000 ms. Test playback
			// raises it to 10 min plus 30 s, 630000 ms.
			int timeout = 1000 * 60 * 7 + 30000;
			if (monitorProperties.containsKey("isTestPlayBack")) {
				if (monitorProperties.get("isTestPlayBack").equals("true")) {
					timeout = 1000 * 60 * 10 + 30000;
				}
			}
			socket.setSoTimeout(timeout);
			bufferedOutputStream = new BufferedOutputStream(
					socket.getOutputStream());
			objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(monitorProperties);
			objectOutputStream.flush();
			// Reads objects until a non-null map arrives, creating a new ObjectInputStream over
			// the same socket stream each time.
			do {
				bufferedInputStream = new BufferedInputStream(
						socket.getInputStream());
				objectInputStream = new ObjectInputStream(bufferedInputStream);
				response = (Map) objectInputStream.readObject();
			} while (response == null);
			EUMLog.log("REALBROWSERDC", "[" + resourceid + "] Response received in RealBrowserWorker is " + response);

		} catch (Exception e) {
			 e.printStackTrace();
			 // A Properties response is created only when the exception has a message. Without a
			 // message, errMsg stays empty, nothing matches below and null is returned.
			 String errMsg = "";
			 if(e.getMessage()!=null){
				 if(response==null){
				 	response = new Properties();				 	
				 }
			 	errMsg = e.getMessage();
			 }
			 // A socket timeout reports "Read timed out". It becomes an unavailable result with
			 // error code 9012, reason "eum.dc.errorcode.9012", zero step and action ids and empty
			 // steps.
			 if(errMsg.indexOf("Read timed out")!=-1){
				 int errorcode = 9012;
				 response.put("errorCode", errorcode);
     			response.put("availability", false);
     			response.put("errorVariables", new HashMap());
     			response.put("failedStepId", (long)0);
     			response.put("failedActionId", 0);
     			response.put("failedURL", "");
     			response.put("reason", "eum.dc.errorcode."+errorcode);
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
			// The restart runs while holding the class lock, so other requests block until the
			// agent is back. With threshold 50, the 51st request finishing alone triggers it. On
			// non-Windows the 21st does as well.
			synchronized (RBMAgentController.class) {
				resourceQueue.remove(resourceid);
				// Restart the agent once no request is pending and the poll count passed the limit
				boolean isWindows = System.getProperty("os.name").toLowerCase()
						.contains("windows");
				if (pollCount > pollRestartThreshold && resourceQueue.isEmpty()) {
					shutDown(port);
					startAgent(port, true, browserType);
				} else if(!isWindows && pollCount > 20 && resourceQueue.isEmpty()) {
					shutDown(port);
					startAgent(port, true, browserType);
				}
			}
		}
		return response;
	}

	/**
	 * Runs the start script from the RealBrowser directory under the current directory. On
	 * non-Windows it passes Constants.displayVariable, and it adds "killRealBrowserAgent" when
	 * restarting.
	 */
	private void startAgent(int port, boolean killRealBrowserAgent, int browserType) {
		File f;
		try {
			f = new File("." + File.separator + "RealBrowser");
			String windowsCommand = "cmd /c start startRealBrowserAgent.bat";
			String linuxCommand = "sh startRealBrowserAgent.sh";
			Process process = null;
			String cmd = System.getProperty("os.name").contains("Windows") ? windowsCommand : linuxCommand+" "+Constants.displayVariable;
			if (killRealBrowserAgent) {
				EUMLog.log("REALBROWSERDC", "Restarting the agent at : "+System.currentTimeMillis());
				cmd = cmd + " killRealBrowserAgent";
			}
			process = Runtime.getRuntime().exec(cmd, null, f);

			int count = 0;
			int maxRetry = 10;
			// exitValue throws IllegalThreadStateException while the script is still running, so
			// this waits up to 10 rounds of 1 second for it to exit.
			while (count < maxRetry) {
				try {
					int exitCode = process.exitValue();
					EUMLog.log("REALBROWSERDC", "Exit code is "+exitCode);
					if (exitCode == 0) {
                        EUMLog.log("REALBROWSERDC", "RBM Agent started sucessfully");
					}
					break;
				} catch (IllegalThreadStateException ie) {
                    EUMLog.log("REALBROWSERDC", "Starting RBM Agent......");
					try {
						Thread.sleep(1000);
						count++;
					} catch (Exception e) {
						e.printStackTrace();
					}
					ie.printStackTrace();
				}
			}
			if (process == null) {
				EUMLog.log("REALBROWSERDC", "Process to start RBM Agent is not created!");
				is_AGENT_RUNNING = false;
			} else {
				// The key handshake follows whether the script exited, failed or is still running.
				sendKey(port);
			}
			Thread.sleep(1000);
			// Cleared only after the handshake and a 1-second pause, so a later isAgentRunning
			// call may start the agent again if it is not yet marked running.
			is_AGENT_STARTED = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

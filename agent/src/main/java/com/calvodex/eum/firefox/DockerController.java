/*
 * Serves one request that arrives on a socket inside a container. run() reads a Hashtable of
 * monitor properties with size and class limits, sends data collection to a Firefox or Chrome/Edge
 * handler based on "bt", and always ends in sendResponse(). sendResponse() writes back either the
 * result map or a plain true, closes the stream and socket, and may exit the JVM. Request state
 * lives in fields that are never reset, so setSocket() must be called before run() and a
 * controller serves one request. Coordination with DockerAgent goes through its static timer calls
 * and its totalDC/currentDC counters, while separate helpers launch Xvfb on display :5 and confirm
 * it with pgrep.
 */
package com.calvodex.eum.firefox;

import com.calvodex.eum.chrome.ChromeBrowserSupport;
import com.calvodex.eum.chrome.ChromeLogger;
import com.calvodex.eum.util.EUMSecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DockerController implements Runnable{

	private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");
	/**
	 * These three values go to EUMSecurityUtil.safeReadObject as the object-count limit, the byte
	 * limit and the allowed class list for the incoming request.
	 */
	private static final long DOCKER_REQUEST_MAX_OBJECTS = 10000;
	private static final long DOCKER_REQUEST_MAX_BYTES = 10 * 1024 * 1024;  // 10MB limit
	private static final List<Class<?>> DOCKER_REQUEST_SAFE_CLASSES = Arrays.asList(
		    Hashtable.class,
		    Properties.class,
		    HashMap.class,
		    ArrayList.class,
		    Vector.class,
		    Boolean.class, Integer.class, String.class);
	
	
	/**
	 * Shared between run() and sendResponse(), which closes it. The Xvfb helpers also read its
	 * port for logging, so it must be set before they are called.
	 */
	Socket clientSocket = null;
	Hashtable<Object,Object> monitorProperties = null;
	Map responseMap = null;
	DockerAgent agent = null;
	ObjectOutputStream oos = null;
	/**
	 * forDataCollection decides whether sendResponse writes the result map or just true, and
	 * whether the counter and exit checks run. killDockerCalled makes sendResponse exit the JVM.
	 */
	Boolean forDataCollection = false, killDockerCalled = false;
	int xvfbTries = 0;
	/**
	 * Defaults used in log prefixes, restored if parsing the request fails.
	 */
	String  mid = "1000", colTime="1000";
	String monitorType = "";
	
	public DockerController() {
	}

	public DockerController(DockerAgent dockerAgent) {
		this.agent = dockerAgent;
	}
	
	/**
	 * The cast works because Properties extends Hashtable<Object,Object>. run() replaces this
	 * value with whatever it reads from the socket.
	 */
	public void setMonitorProperties(Properties monProps)
	{
		 monitorProperties = (Hashtable)monProps;
	}
	
	public void run() {
		try {
			// Returning inside the try still runs the finally block. sendResponse then has no
			// stream to write to and only restarts the timer.
			if (clientSocket == null) {
				return;
			}
			
			// A null result is logged and the method returns. Because oos is still null, the
			// finally block closes the socket and restarts the timer without replying.
			monitorProperties = (Hashtable<Object, Object>) EUMSecurityUtil.safeReadObject(Hashtable.class, DOCKER_REQUEST_SAFE_CLASSES, 
                    DOCKER_REQUEST_MAX_OBJECTS, DOCKER_REQUEST_MAX_BYTES, 
                    new BufferedInputStream(clientSocket.getInputStream()), false);

			if (monitorProperties == null) {
				LOG.log(Level.SEVERE, "DockerController : Empty or unauthorized request received from docker socket "+ clientSocket.getLocalPort());
				return;
			}
			// The output stream is opened only once a request has been read, so every later exit
			// path can reply.
			oos = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
			if (monitorProperties != null) {
				
				// Stop the timer while datacollection takes place 
				DockerAgent.stopTimer();
				
				// Both control requests return before forDataCollection is set, so the reply is a
				// single true. For killDocker, sendResponse exits the JVM after closing the
				// socket.
				if(monitorProperties.containsKey("checkDockerAvailability"))
				{
					LOG.log(Level.SEVERE, "DockerController : checkDockerAvailability is called for port "+monitorProperties.getOrDefault("dockerPort", "")+" "+monitorProperties.getOrDefault("browserKey", ""));
					return;
				}
				else if(monitorProperties.containsKey("killDocker"))
				{
					LOG.log(Level.SEVERE, "DockerController : killDocker is called for port "+monitorProperties.getOrDefault("dockerPort", "")+" "+monitorProperties.getOrDefault("browserKey", ""));
					killDockerCalled = true;
					return;
				}
				
				long stTs = System.currentTimeMillis();
				long dcTime = 0;
				
				Integer bType = 1;
				Integer bVersion = 10_10_1;
				
				try {
				
				// forDataCollection is set next, so any failure from here on still gets the
				// default error map as its reply.
				monitorProperties.put("dockerInitializedTime", stTs);
				
				// A response is flushed back only for datacollection requests
				forDataCollection = true;
				
				// Increase the DC count
				DockerAgent.totalDC.incrementAndGet();
				DockerAgent.currentDC.incrementAndGet();
				
				LOG.log(Level.SEVERE, "DockerController : Total DC -> "+DockerAgent.totalDC.get()+" Current DC -> "+DockerAgent.currentDC.get());

				// A missing "bt" falls back to 1, the Firefox path. A missing "ct" throws on
				// toString(), and the catch resets mid and colTime to "1000" even though the
				// counters were already incremented.
				bType = Integer.parseInt(monitorProperties.getOrDefault("bt", "1").toString());
				bVersion = Integer.parseInt(monitorProperties.getOrDefault("bv", "10101").toString());
				mid = (String) monitorProperties.get("mid");
				colTime = monitorProperties.get("ct").toString();
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "[DockerController : "+mid+"_"+colTime+"] : Exception occured while parsing props before initiating datacollection - " + e);
					
					// Fall back to default values
					mid = "1000";
					colTime="1000";
				}
				
				// Stop the timer while datacollection takes place 
				DockerAgent.stopTimer(mid, colTime);
				
				// A missing "mt" throws to the outer catch. The finally block then sends the
				// default error map because forDataCollection is already true.
				monitorType = monitorProperties.get("mt").toString();

				LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Receieved properties - monitorId "+monitorProperties.get("mid") + " monitorType "+monitorType + " collection time is "+colTime + " Browser Type is "+bType + " Browser Version is "+bVersion + " Timestamp "+stTs);

				if (monitorProperties != null) {
					
					
					ChromeBrowserSupport.setRequiredSystemProperties("linux");
					
					// A value of 3 shares the Chrome path and differs only in the log label. Any
					// other value leaves responseMap null, so sendResponse replaces it with the
					// error map.
					if(bType == 1)
					{
						LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Going to do Firefox DC ");

						DockerRequestHandler dckrReqHandler = new DockerRequestHandler();

						responseMap = dckrReqHandler.getResponse(monitorProperties);

						LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Printing response Map for details firefox " + responseMap);

					}
					else if (bType == 2 || bType == 3)
					{
						LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Going to do "+ (bType == 2 ? "CHROME" : "EDGE" ) + " DC ");

						ChromeBrowserSupport cbs = new ChromeBrowserSupport();

						responseMap = cbs.getResponse(monitorProperties);

						LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Printing response Map for details browserType " + responseMap);
					}
	            
					dcTime = System.currentTimeMillis() - stTs;
					
					// dcTime is only added to a non-empty map, because an empty one is replaced in
					// sendResponse. For example, starting at stTs 1000 and finishing at 4500
					// stores 3500.
					if(responseMap != null && !responseMap.isEmpty())
					{
						responseMap.put("dcTime", dcTime);
					}
				

				}
				
				LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : GD Stats -  Time taken for getting response in DockerController class -> "+dcTime + " Response " + responseMap);
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Exception occured while initiating datacollection - " + e);
		} finally {
			sendResponse();
		}
	}
	
	/**
	 * Runs up to five pgrep probes with a 200 ms sleep after each miss. Each probe also waits 100
	 * ms, so an Xvfb that never appears returns false after roughly 1.5 s plus process start time.
	 */
	public boolean isXvfbRunning() {
	    try {
	        int maxAttempts = 5;
	        long timeoutMillis = 200;
	        int attempts = 0;

	        while (attempts < maxAttempts) {
	            if (checkXvfbRunning()) {
	                return true; // Xvfb found, exit early
	            }

	            attempts++;
	            sleepThread(200l);
	        }

	        return false; // not found after max attempts
	    }catch (Exception e) {
	    	LOG.log(Level.SEVERE, "DockerController : Exception occured while checking Xvfb status in container "+ clientSocket.getLocalPort()+ " Exception "+e);
	        return false;
	    }
	}

	/**
	 * Returns true when pgrep prints at least one line, meaning some process matched. Only the
	 * first line is read.
	 */
	public boolean checkXvfbRunning() {
		try {
	        ProcessBuilder pb = new ProcessBuilder("pgrep", "Xvfb");

	        Process process = pb.start();
	        sleepThread(100l);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line = reader.readLine();

	        LOG.log(Level.SEVERE, "DockerController : Xvfb status in container "+ clientSocket.getLocalPort()+ " output "+line);

	        return line != null;
    	}catch (Exception e) {
	        LOG.log(Level.SEVERE, "DockerController : Exception occured while checking Xvfb status in container "+ clientSocket.getLocalPort()+ " Exception "+e);
	        return false;
    	}
	 }
	
	/**
	 * Launches Xvfb at most twice. commandXvfb already probes after launching, and a second launch
	 * happens only if a fresh probe still fails.
	 */
	public void startXvfb() {
	    try {
	        LOG.log(Level.SEVERE, "DockerController : Going to start Xvfb "+ clientSocket.getLocalPort()+ " output ");

	        commandXvfb();
		        
	        if(!isXvfbRunning())
	        {
	        	commandXvfb();
	        }
	    }catch (Exception e) {
	    	 LOG.log(Level.SEVERE, "DockerController : Exception occured while starting Xvfb in container "+ clientSocket.getLocalPort()+ "Exception"+e);
	    }
	}

	
	public void commandXvfb() {
		try {
			xvfbTries++;
			// Display :5 matches the DISPLAY value set below. xvfbTries counts every launch across
			// calls and appears in the logs.
			ProcessBuilder pb = new ProcessBuilder("Xvfb", ":5", "-screen", "0", "1920x1080x24");
	     
	        pb.start();
	        System.setProperty("DISPLAY", "localhost:5.0");
	        
	        if(!isXvfbRunning())
			{
	        	 LOG.log(Level.SEVERE, "DockerController : Xvfb not started in container "+ clientSocket.getLocalPort()+ " retries "+xvfbTries);
			}
			else
			{
				 LOG.log(Level.SEVERE, "DockerController : Xvfb started in container "+ clientSocket.getLocalPort()+ " retries "+xvfbTries);
			}
		}catch (Exception e) {
	    	 LOG.log(Level.SEVERE, "DockerController : Exception occured while executing Xvfb commands in container "+ clientSocket.getLocalPort()+ "Exception"+e);
	    }
	}
	
	/**
	 * An interruption is logged and not rethrown. Thread.sleep clears the interrupt status when it
	 * throws, so callers do not see it.
	 */
	public void sleepThread(Long sleepMilis) {
		try {
			Thread.sleep(sleepMilis);
		} catch (InterruptedException e) {
			LOG.log(Level.SEVERE, "DockerController : Exception occured while Xvfb checkin function sleep "+ clientSocket.getLocalPort()+" Exception "+e);
		}
    }
	
	public void setSocket(Socket clientSocket) 
	{
		this.clientSocket = clientSocket;
	}

	public void sendResponse() {
		try {
			if (forDataCollection) {
				// Builds the fallback error reply. The HOMEPAGE monitor type gets both "errorcode"
				// and "errorCode" keys.
				if (responseMap == null || responseMap.isEmpty()) {
					responseMap = new HashMap();
					if("HOMEPAGE".equals(monitorType))
						responseMap.put("errorcode", 45003);
					responseMap.put("errorCode", 45003);
					responseMap.put("availability", false);
					responseMap.put("errorVariables", new HashMap());
					responseMap.put("failedStepId", 0l);
					responseMap.put("failedActionId", 0);
					responseMap.put("failedURL", "");
					responseMap.put("reason", "Docker Socket DC No Response");
					responseMap.put("steps", new ArrayList());
					LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Empty or Null response for response inside the docker ");
				} else {
					responseMap.put("respSentFromDocker", System.currentTimeMillis());
				}
			}
		} catch (Exception e1) {
			LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Exception occurred while checking for empty response - " + e1);
		}
		try {
			if (oos != null) {
				if (forDataCollection) {
					oos.writeObject(responseMap);
					LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Going to flush data to the main agent", responseMap.size()
							+ " flush started at " + System.currentTimeMillis());
				} else {
					// Control requests and requests that failed before data collection get a plain
					// true as the reply.
					oos.writeObject(true);
				}
				
				oos.flush();
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Exception occurred while waiting/sending response - ", e);
		} finally {
			try {
				// Data collection replies are flushed a second time before closing. The stream is
				// then closed before the socket.
				if (forDataCollection && oos != null) {
					try {
						oos.flush();
					} catch (IOException ioe) {
						LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Exception occurred while flushing response - ", ioe);
					}
				}

				if (oos != null) {
					try {
						oos.close();
					} catch (IOException ioe) {
						LOG.log(Level.SEVERE, "[DockerController : "+ mid+"_"+colTime+"] : Exception occurred while closing response stream - ", ioe);
					}
				}

				if (clientSocket != null) {
					clientSocket.close();
				}

				// This decrement pairs with the increment in run(). With maxDc at 50, the fiftieth
				// collection exits after its reply is flushed and the socket closed.
				if (forDataCollection) {
					DockerAgent.currentDC.decrementAndGet();
					if (DockerAgent.totalDC.get() >= DockerAgent.maxDc) {
						LOG.log(Level.SEVERE, "DockerController : Reached Max Limit of DC "+ DockerAgent.maxDc+" killing docker now on "+ clientSocket.getLocalPort() );
						System.exit(0);
					}

					// A forcedIps value starting with "--add-host" also ends the JVM once the
					// reply has been sent.
					if (monitorProperties.containsKey("forcedIps") && monitorProperties.get("forcedIps") != null && monitorProperties.get("forcedIps").toString().startsWith("--add-host")) {
						LOG.log(Level.SEVERE,
								"DockerController : Forced Ips datacollection killing docker now on "+ clientSocket.getLocalPort());
						System.exit(0);
					}
				} else if (killDockerCalled) {
					// Every path that does not call System.exit continues to
					// DockerAgent.startTimer().
					System.exit(0);
				}

				// Start the timer as the datacollection component is done
				DockerAgent.startTimer();

			} catch (Exception e) {
				LOG.log(Level.SEVERE, "DockerController : Exception occured while clearing streams - ", e);
			}
		}
	}
	
	/**
	 * After run(), this is the handler's map, the error map, or null if no data collection took
	 * place.
	 */
	public Map<Object, Object> getResponse() {
		return responseMap;
	}

}

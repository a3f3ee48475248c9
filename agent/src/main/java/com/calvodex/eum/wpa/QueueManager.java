/*
 * Queues monitor data-collection requests and runs them on a fixed thread pool against two
 * external agents: a XUL agent for every monitor type except REALBROWSER, and a real browser agent
 * for REALBROWSER. processRequest puts requests on ssQueue or realBrowserQueue. The run() loop
 * moves them to WorkerClass or RealBrowserWorkerClass tasks. It only dispatches when a pool
 * thread, a per-kind worker slot and a running agent are available, and for XUL requests only
 * while the JS lock is free. Workers report through updateCompletedRequest, which stores each
 * result in completedRequestMap for callers polling isRequestComplete and then getResponse. The
 * ssQueue monitor guards both queues and both worker counters and is the signal that wakes run().
 * CrashHandler replays crashed real browser requests one at a time. After threshold dispatches
 * have all completed, both agents are restarted.
 */
package com.calvodex.eum.wpa;

import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.gecko.XULAgentRequestHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 
 * Class Purpose : Main Class for the Gecko Agent.
 * Request for agent are queue'd here and are assigned to worker threads.
 * 
 */
 @SuppressWarnings({ "rawtypes", "unchecked" })
public class QueueManager extends Thread{

	// Creates the singleton on the first call and starts its dispatcher thread and its
	// crash-handler thread. Because the method is static synchronized, concurrent first calls
	// still build only one instance and start each thread once.
	public static synchronized QueueManager getInstance(){
		if(queueManager == null){
			// The configuration has to be loaded before the constructor, because the constructor
			// sizes the thread pool from threadPoolSize.
			setAgentProps();
			queueManager = new QueueManager();
			queueManager.start();
			//starting crash handling thread
			crashHandler = queueManager.new CrashHandler();
			crashHandler.start();
		}
		return queueManager;
	}
	
	//global instance of the agent
	private static QueueManager queueManager = null ;
	private static CrashHandler crashHandler = null;
	// Default thread pool size. setAgentProps overwrites it with the required "poolsize" property
	// when the configuration file exists.
	private static int threadPoolSize = 10;	
	private ThreadPoolExecutor threadPoolExecutor = null;
	// ssQueue holds every request type except REALBROWSER, realBrowserQueue holds REALBROWSER
	// requests, and crashQueue holds crashed real browser requests waiting for replay. Every add
	// to or removal from the first two happens while holding ssQueue's monitor, including for
	// realBrowserQueue.
	private final LinkedList ssQueue, realBrowserQueue, crashQueue;
	// Holds the mids (as Strings) of monitors that crashed once and are being replayed. If a mid
	// is already here, a second crash drops the monitor instead of queueing it again.
	private final Vector crashedURLVec = new Vector();
	
	// Socket read timeout in ms for real browser requests. Twice this value (350000 ms) is also
	// how long run() waits at the threshold before forcing a restart.
	private static int socketTimeout = 175000;
	private static int testPlayTimeout = 300000;
	// counter counts dispatches since the last restart, and completedTaskCount counts completions
	// of ids still in progress. Once counter reaches threshold, dispatching stops until the two
	// are equal or the wait times out.
	private static int counter = 0, threshold = 50, completedTaskCount=0;
	// Time of the latest dispatch, used to measure how long completions have been pending at the
	// threshold.
	private static long lastTaskDispatchedTime=0l;
	
	// Maps a mid to the output map its worker reported. It is created as a synchronized map in the
	// constructor and is emptied entry by entry through getResponse.
	private Map completedRequestMap = null;
	private CmdExecutor realBrowserExec = null;
	private static String mod="HOMEPAGE";
	
	private boolean realBrowserAgentStarted = false;
	// Default ports and the XUL script delay in ms. startXULServer may move xulAgentPort upward to
	// the first port that Util.checkPort reports as free.
	private static int realBrowserPort = 9595, xulAgentPort = 9494, xulScriptDelay = 5000;
	// restartRealBrowserFlag and xulServerRestartFlag mark a start in progress.
	// realBrowserAgentCrashed is set on a connection reset or an IOException without a message,
	// and forces a restart in checkRealBrowserAgent.
	private boolean restartRealBrowserFlag = false, realBrowserAgentCrashed = false, xulServerStarted=false;
	private int lastRealBrowserErrorCode = 0;
	// Mids that have been dispatched but not yet counted as complete. Both WPA and real browser
	// dispatches go into inProgressIDVec.
	private Vector inProgressIDVec = new Vector(), inProgressRealBrowserIDVec = new Vector();
	// The JS lock. It is false while a dispatched XUL request awaits its ack, so at most one XUL
	// request is dispatched per ack. updateCompletedRequest, startXULServer and the maxDelay
	// timeout in run() set it back to true.
	private static boolean isJSAckRecieved=Boolean.TRUE;
	// The mid that holds the JS lock. It starts as "0", and getCurrentJSMonId parses it as a
	// number.
	private String curJSMonId="0";//to store the monitor id which is either getting dc or in wait queue for jsonAck
	private long curJSMonIdAssgndTime=System.currentTimeMillis();
	private boolean xulServerRestartFlag=false;
	// Counts XUL collections that did not come from tools. The constructor resets it.
	private static long useJSWPADCCounter=0l;
	
	// Per-kind limits on concurrently running workers. The pool size caps how many workers run at
	// once; the max size caps how many requests can wait in the queue.
	private static int wpaPoolSize=10, rbmPoolSize=10;
	// Queue caps enforced by processRequest. A cap is recomputed as pool size times
	// queueSizeMultiplier only when the matching pool-size property is present, and otherwise
	// stays at 50.
	private static int wpaPoolMaxSize=50, rbmPoolMaxSize=50;
	private int wpaWorkerCounter=0, rbmWorkerCounter=0;
	// The default of 5 gives a cap of 10 * 5 = 50 for the default pool size of 10.
	private static int queueSizeMultiplier = 5;//wpaPoolMaxSize=wpaPoolSize*multiplier,rbmPoolMaxSize=rbmPoolSize*multiplier
	// pool sizes as read from geckoprops.conf, for the agent metrics
	public static int tempThreadPoolSize = threadPoolSize, tempWpaPoolSize = wpaPoolSize, tempRbmPoolSize = rbmPoolSize;
	// starts of the real browser agent and SCREENSHOT requests since the metrics were last sent
	public int noOfTimesRealBrowserStart = 0, noOfUrlSceenShotData = 0;
	
	// Called after both agents restart. Replacing inProgressIDVec means ids dispatched before the
	// restart are no longer counted by incrementCompletedTask. The worker counters are not touched
	// here.
	private void resetValues() {
		counter = 0;
		completedTaskCount=0;
		inProgressIDVec = new Vector();
	}

	public int getRbmQSize() {
		return realBrowserQueue.size();
	}

	public int getWPAQSize() {
		return ssQueue.size();
	}
	
	public int getRbmWorkerSize() {
		return rbmWorkerCounter;
	}
	
	public int getCompletedTaskCount() {
		return completedTaskCount;
	}

	public int getThreshold() {
		return threshold;
	}

	public int getPort() {
		return realBrowserPort;
	}

	public static int getThreadPoolSize() {
		return threadPoolSize;
	}

	public static int getWpaPoolSize() {
		return wpaPoolSize;
	}

	public static int getRbmPoolSize() {
		return rbmPoolSize;
	}

	public static int getWpaPoolMaxSize() {
		return wpaPoolMaxSize;
	}

	// A dedicated RBM agent runs no WPA pool.
	public static boolean getIsDedicatedRBMServer() {
		// Boolean.getBoolean reads the system property "dedicatedRBMAgent" and is true only when
		// its value is "true", ignoring case.
		return Boolean.getBoolean("dedicatedRBMAgent");
	}

	// Returns the age limit in seconds for a queued XUL request. Without a "retry" value of "true"
	// it is wpaTimeOut minus 20, so 440 gives 420. For a retry it is retryDelay, raised to 250 if
	// below 200, minus 20. For example, retryDelay 100 becomes 250 and then 230, and retryDelay
	// 300 gives 280.
	private int getTimeout(Hashtable config) {
		Object isRecheckObj = config.get("retry");
		boolean isRecheck = isRecheckObj != null && isRecheckObj.toString().equals("true");
		int timeout = QueueManager.wpaTimeOut;
		if (isRecheck) {
		    timeout = Integer.parseInt(Util.getProperty(config, "retryDelay", "200"));
		    if (timeout < 200) {
		        timeout = 250;
		    }
		}
		return timeout - 20;
	}
	
	// Both limits are in seconds, because run() divides the elapsed ms by 1000 before comparing.
	private static int realBrowserTimeout = 420;
	private static int wpaTimeOut = 440;
	
	// Loads geckoprops.conf from eum.home/conf when the file exists and is non-empty; otherwise
	// writes the current defaults to it. Each parse failure throws into the catch below and skips
	// every property after it. For example, a non-numeric "xulscriptdelay" leaves realBrowserPort,
	// the timeouts and the pool sizes at their defaults.
	private static void setAgentProps() {
		Properties props = new Properties();
		String value = null;
		FileInputStream fi = null;
		FileOutputStream fo = null;

		try {
			File f = new File(System.getProperty("eum.home") + File.separator + "conf"+ File.separator+"geckoprops.conf");
			if (f.exists() && f.length() > 0l) {
				fi = new FileInputStream(f);
				props.load(fi);

				value = props.getProperty("threshold");
				// "poolsize" is parsed with no null check. If it is missing,
				// Integer.parseInt(null) throws NumberFormatException, and threshold and
				// everything after it keep their defaults.
				threadPoolSize = Integer.parseInt(props.getProperty("poolsize"));
				if(value !=null){
					threshold = Integer.parseInt(value);
				}
				
				value = props.getProperty("xulagentport");
				if(value != null){
				    xulAgentPort = Integer.parseInt(value);
				}

				value = props.getProperty("xulscriptdelay");
				if(value != null){
				    xulScriptDelay = Integer.parseInt(value);
				}

				value = props.getProperty("realBrowserPort");
				if(value !=null){
					realBrowserPort = Integer.parseInt(value);
				}

				value = props.getProperty("queueSizeMultiplier");
				if(value != null){
					queueSizeMultiplier = Integer.parseInt(value);
					EUMLog.log(mod, "queue size is === = "+queueSizeMultiplier);
				}
				
				value = props.getProperty("rbmTimeOut");
				if(value != null){
					realBrowserTimeout = Integer.parseInt(value);
					EUMLog.log(mod, "rbm time out is === = "+realBrowserTimeout);
				}
				
				value = props.getProperty("wpaTimeOut");
				if(value != null){
					wpaTimeOut = Integer.parseInt(value);
					EUMLog.log(mod, "wpa timeout is === = "+wpaTimeOut);
				}
				
				//we have to set 0 to WPA, if dedicatedRBM Agent present.
				if(Boolean.getBoolean("dedicatedRBMAgent")){
					wpaPoolSize = 0;
					rbmPoolSize = Integer.parseInt(props.getProperty("poolsize"));
					rbmPoolMaxSize = rbmPoolSize*queueSizeMultiplier;
				}else{
					value = props.getProperty("wpaPoolSize");
					if(value != null){
						wpaPoolSize = Integer.parseInt(value);
						wpaPoolMaxSize=wpaPoolSize*queueSizeMultiplier;
						EUMLog.log(mod, " Setting WPA Pool MAX Size as "+wpaPoolMaxSize);
					}
					value = props.getProperty("rbmPoolSize");
					if(value != null){
						rbmPoolSize = Integer.parseInt(value);
						rbmPoolMaxSize=rbmPoolSize*queueSizeMultiplier;
						EUMLog.log(mod, " Setting RBM Pool MAX Size as "+rbmPoolMaxSize);
					}
				}
				
				// These copies are the values reported in the agent metrics. They are set only
				// when the file was read without an exception before this point.
				tempThreadPoolSize = threadPoolSize;
				tempWpaPoolSize = wpaPoolSize;
				tempRbmPoolSize = rbmPoolSize;
				EUMLog.log(mod, "Gecko Conf File Exists(from QUEUE MGR) & Properties = " + props);
			} else {
				// Only these seven defaults are written. queueSizeMultiplier, rbmTimeOut and
				// wpaTimeOut are absent from a generated file.
				props.put("xulagentport", xulAgentPort + "");
				props.put("poolsize", threadPoolSize + "");
				props.put("threshold", threshold + "");
				props.put("realBrowserPort", realBrowserPort + "");
				props.put("xulscriptdelay", xulScriptDelay + "");
				props.put("wpaPoolSize", wpaPoolSize + "");//wpa
				props.put("rbmPoolSize", rbmPoolSize + "");//rbm
				EUMLog.log(mod, "Gecko Conf File not exists");
				// If the conf directory does not exist, opening the file throws; the exception is
				// logged and the defaults stay in memory.
				fo = new FileOutputStream(f);
				props.store(fo, null);
				EUMLog.log(mod, "Gecko Conf File NOT Exists & entered Properties = "+props);
			}
		} catch (Exception e) {
			EUMLog.log(mod, "QUEUE MGR Exception occured while getting the port from the conf file : "+ Util.getStackTrace(e));
		} finally {
			try {
				if (fo != null)
					fo.close();
			} catch (IOException e) {
				EUMLog.log(mod, Util.getStackTrace(e));
			}
			try {
				if (fi != null)
					fi.close();
			} catch (IOException e) {
				EUMLog.log(mod, Util.getStackTrace(e));
			}
		} // end finally
	}

	// Restarts the real browser agent when it appears down, unless a restart is already flagged or
	// the agent is marked started. The method sleeps 10 s while holding this object's lock, so
	// other synchronized methods such as processRequest block meanwhile.
	public synchronized void checkRealBrowserAgent(String from) {
		if (restartRealBrowserFlag == false && realBrowserAgentStarted == false) {
			try {
				Thread.sleep(10 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			EUMLog.log(mod, " QueueManager : checkRealBrowserAgent Called from "+ from);
			// In this class Util.checkPort returning true is treated as the port being free,
			// meaning no agent is listening on it.
			boolean portAvailable = Util.checkPort(realBrowserPort);
			EUMLog.log(mod, "QueueManager : Port " + realBrowserPort + " :Available" + portAvailable);
			// A free port or a recorded crash leads to a restart with the kill argument, so any
			// leftover agent process is stopped first.
			if (portAvailable || realBrowserAgentCrashed) {
				restartRealBrowserFlag = true;
				realBrowserAgentStarted = false;
				EUMLog.log(mod, "Goint to start RealBrowserAgent on port "+realBrowserPort);
				startRealBrowserAgent("killRealBrowserAgent");
			}else if(!portAvailable && lastRealBrowserErrorCode == Constants.DC_CONNECTION_REFUSED){
				lastRealBrowserErrorCode=0;
				startRealBrowserAgent("killRealBrowserAgent");
			}
		}else{
			EUMLog.log(mod, "QueueManager : Ignore checkRealBrowserAgent as restartRealBrowserFlag flag set or realBrowserAgent Started");
		}
	}

	public void startRealBrowserAgent() {
		startRealBrowserAgent(null);
	}

	// Runs startRealBrowserAgent.sh and waits for the agent's port. A non-null argument of any
	// value adds "killRealBrowserAgent" to the script's arguments.
	public void startRealBrowserAgent(String killRealBrowserAgent) {
		String separator = "_SEP_";
		String realBrowserParams = System.getProperty("eum.home")+File.separator+"site24x7scripts"+File.separator+"startRealBrowserAgent.sh";
		// Arguments are joined with _SEP_ and then split. With javaagent set and a kill request,
		// parameters becomes [script, "javaAgent", "killRealBrowserAgent"]; String.split drops the
		// trailing empty string left by the final separator.
		realBrowserParams = realBrowserParams + separator;

		String javaagent = System.getProperty("javaagent");
		if (javaagent != null) {
			realBrowserParams = realBrowserParams + "javaAgent";
			realBrowserParams = realBrowserParams + separator;
		}

		if (killRealBrowserAgent != null) {
			realBrowserParams = realBrowserParams + "killRealBrowserAgent";
			realBrowserParams = realBrowserParams + separator;
		}
		
		String[] parameters = realBrowserParams.split(separator);
		EUMLog.log(mod,"QueueManager : realBrowserParams=====>"+realBrowserParams);
		realBrowserExec = new CmdExecutor(parameters, false);

		try {
			EUMLog.log(mod,"QueueManager : Going to execute startRealBrowserAgent.sh");
			realBrowserExec.executeTask();
			// Counts agent starts for the metrics. It is reached only if executeTask returns
			// without throwing.
			noOfTimesRealBrowserStart++;
			EUMLog.log(mod,"QueueManager : startRealBrowserAgent.sh executed successfully");
			Thread.sleep(500);
			EUMLog.log(mod,"QueueManager : RealBrowser Agent Started on Port "+realBrowserPort);
		} catch (Exception e) {
			RBMConsoleUtil.rbmErrorCause="Exception while starting RBMAgent. Reason : "+e.getMessage();
			e.printStackTrace();
		}

		try {
			// Polls once a second for up to 30 s while the port is still free, then pads the total
			// wait to at least 10 s. For example, if the agent starts listening after 3 s, the
			// method sleeps 7 s more; after 30 s without a listener it stops waiting.
			long checkDuration = 30000l, loopDuration = 0l;
			RBMConsoleUtil.rbmPort=realBrowserPort;
			while(Util.checkPort(realBrowserPort) && loopDuration < checkDuration){
				Thread.sleep(1000);
				loopDuration += 1000;
			}
			EUMLog.log(mod,"QueueManager : RealBrowser Agent Availability : "+(Util.checkPort(realBrowserPort) == false)+" Check Duration "+loopDuration);
			if(loopDuration < 10000){
				Thread.sleep(10000 - loopDuration);
			}
		} catch (InterruptedException e) {
			RBMConsoleUtil.rbmErrorCause="Exception while starting RBMAgent. Reason : "+e.getMessage();
			e.printStackTrace();
		}

		// If the executor status is not "started", the method calls itself without the kill
		// argument, and repeats until the status is "started".
		if (!realBrowserExec.getExecStatus().equals("started")) {
			realBrowserAgentStarted = false;
			restartRealBrowserFlag = true;
			startRealBrowserAgent();
		} else {
			realBrowserAgentStarted = true;
			restartRealBrowserFlag = false;
			realBrowserAgentCrashed = false;
			// Wakes run() so that real browser requests queued while the agent was down can be
			// dispatched.
			synchronized (ssQueue) {
				ssQueue.notify();
			}
		}
		// The RBM slot count is reset to 0 on every path, under the ssQueue lock that guards it.
		// This is why RealBrowserWorkerClass decrements it only when it is above 0.
		synchronized (ssQueue) {
			rbmWorkerCounter = 0;
		}
	}

	public synchronized boolean isRealBrowserAgentStarted() {
		return realBrowserAgentStarted;
	}

	/** 
	 * Constructor for singleton class. Call getInstance to 
	 * get the current object 
	 * 	
	 */
	protected QueueManager(){
		//resetting 
		useJSWPADCCounter=0l;
		
		crashQueue = new LinkedList();
		ssQueue = new LinkedList();
		realBrowserQueue = new LinkedList(); //real Browser queue
		completedRequestMap = Collections.synchronizedMap(new HashMap());
		// newFixedThreadPool uses threadPoolSize as both core and maximum size. run() compares
		// getActiveCount against getCorePoolSize to detect a free thread.
		threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
	}
	
	/**
	 * Handle incoming request by adding to queue and assigning it to worker thread. 
	 * 
	 */
	public void run() {
		// The first pass starts both agents before any dispatching, in parallel, and waits for
		// both.
		if(xulServerStarted==false && realBrowserAgentStarted==false){
			EUMLog.log(mod,"QM: Restarting both the agents");
			queueManager.restartBothAgents();
		}
			
		while (true) {
			EUMLog.log(mod,"QM "+counter+" completed TC= "+completedTaskCount+" Thres= "+threshold);
			// Threshold gate, shown here for threshold 50. After 50 dispatches nothing more is
			// dispatched. When all 50 have completed, both agents restart and resetValues zeroes
			// counter. If they have not all completed after 350000 ms since the last dispatch, the
			// in-progress ids are dropped and the agents restart anyway. Otherwise the loop waits
			// on ssQueue.
			if (counter >= threshold) {
				EUMLog.log(mod,"QM counter= "+counter+" THRESHOLD= "+threshold);
				if(completedTaskCount == counter) {
					EUMLog.log(mod,"Threshold reached. Restart Agents called...");
					queueManager.restartBothAgents();
					// continue re-runs the gate check, which passes because restartBothAgents ends
					// with resetValues.
					continue;
				}else {
					long timeWaitedForCompletion =System.currentTimeMillis()- lastTaskDispatchedTime;
					if(timeWaitedForCompletion>2*socketTimeout){
						EUMLog.log(mod," Tasks not completed for longer time.. Restart the agents ");
						inProgressIDVec.clear();
						queueManager.restartBothAgents();
					}else {
						EUMLog.log(mod,"Waiting for Scheduled Monitors Completion-->In Prog="+getInProgressIDVec());
					}
				    // This wait follows both the forced restart and the still-waiting case. The
				    // loop resumes at the next notify on ssQueue, such as a new request in
				    // processRequest or a completion in updateCompletedRequest.
				    try {

				    	synchronized (ssQueue) {
							ssQueue.wait();
						}
					} catch (Exception e) {
						EUMLog.log(mod,"QM: Waiting for Scheduled Monitors Completion exception--"+e);
					}
				    continue;
				}
			}
			
			try {
				// Spaces successive dispatch attempts 100 ms apart.
				Thread.sleep(100);//TASK_TIME_SPACE
			} catch (Exception e) {
				EUMLog.log(mod,"Queue Manager exception"+e.getMessage());
			}
			
			// startXULServer returns at once if a start is already in progress, so calling it on
			// every pass while the server is down does not start several servers at once.
			if(xulServerStarted==false){
				EUMLog.log(mod,"XULServer not Running at xulAgentPort="+xulAgentPort+" . So restarting.");
				xulServerStarted=false;
				startXULServer("QM_RUN_METH_1");
			}
			
			EUMLog.log(mod,"QM Active threadPoolExecutor Thread Count : "+threadPoolExecutor.getActiveCount() +"  , isJSAckRecieved="+isJSAckRecieved+" , rbmQ.size="+realBrowserQueue.size()+" , ssqsize="+ssQueue.size()+" , xulServerStarted="+xulServerStarted+" ,realBrowserAgentStarted="+realBrowserAgentStarted);
			// A XUL request is dispatched only when all five hold: a pool thread is free, the
			// queue is non-empty, the JS lock is free, the XUL server is up, and wpaWorkerCounter
			// is below wpaPoolSize.
			if(threadPoolExecutor.getActiveCount() < threadPoolExecutor.getCorePoolSize() && !ssQueue.isEmpty()) {
				if(isJSAckRecieved==true && xulServerStarted==true && wpaWorkerCounter<wpaPoolSize){
    				//Monitors count is assigned to array, removed from queue and assigned to worker thread.
    				Hashtable ssProps=null;	 
    				synchronized (ssQueue) {
    					// The queue is checked for emptiness outside the lock. In this class only
    					// run() removes from ssQueue, so the list is still non-empty here.
    					ssProps = (Hashtable) ssQueue.removeFirst();
    				}
    				if (ssProps != null) {
    					// Every queued props must carry "startTime" in ms, as a value whose
    					// toString is a long.
    					Long startTime = Long.parseLong(ssProps.get("startTime").toString());
						EUMLog.log(mod,"QueueManager : time taken by WPA to come to worker class"
								+ (System.currentTimeMillis() - startTime) + " in ms .. and time out for wpa mon is "+getTimeout(ssProps));
    					// Requests that waited too long are dropped with a log only, and no
    					// response is stored for them. For example, with a limit of 420 s, a
    					// request queued 400 s ago is dispatched and one queued 425 s ago is
    					// dropped.
    					if ((System.currentTimeMillis() - startTime) / 1000 < getTimeout(ssProps)) {
							EUMLog.log(mod,"[" + ssProps.get("mid") + "] [" + ssProps.get("mt") + "] " + ":JSWPA:QM monitor assigned to WC ");
							// This flag tells WorkerClass, on a connection refused, to mark its
							// output as not to be stored, because a retry follows.
							ssProps.put("useJSWPADC", true);
							WorkerClass worker = new WorkerClass(this,ssProps);
							// Takes the JS lock before starting the worker, so no second XUL
							// request can be dispatched until this one is acknowledged or the lock
							// times out.
							isJSAckRecieved=Boolean.FALSE;//set the lock
							curJSMonId=ssProps.get("mid").toString();//setting to know whose lock it is
							curJSMonIdAssgndTime=System.currentTimeMillis();
							this.inProgressIDVec.add(ssProps.get("mid").toString());
							threadPoolExecutor.execute(worker);
							counter++;
							lastTaskDispatchedTime = System.currentTimeMillis();
							synchronized (ssQueue) {
								wpaWorkerCounter++;
							}
						} else {
							EUMLog.log(mod,"QueueManager : ["	+ ssProps.get("mid")+ "] ["+ ssProps.get("mt")+ "] "+ "Monitor not added to queue because of time constraint ");
						}
    				}
				}else if(isJSAckRecieved==false){//WE ARE WAITING FOR JS TO GET UNLOCK
					// The lock timeout is xulScriptDelay, plus 5000 ms while the XUL port is still
					// free. With the defaults that is 5000 ms, or 10000 ms if the server is not
					// listening.
					long maxDelay=xulScriptDelay;
					boolean xulServerAlreadyStarted=!Util.checkPort(xulAgentPort);
					if(xulServerAlreadyStarted==false){//xulServer is not up yet, add default restart time = 5 sec in this case
						maxDelay=maxDelay+5000;
					}
					
					EUMLog.log(mod,  "WAITING FOR JS LOCKKKKKK--->curJSMonId="+curJSMonId+" assgndtime="+(System.currentTimeMillis()-curJSMonIdAssgndTime));
					// The JS lock is dropped once maxDelay ms (xulScriptDelay, default 5000, plus
					// 5000 while the XUL server port is not listening) have passed since the last
					// WPA dispatch, even with no ack. The polling at the end of
					// run() re-checks this about every 100 ms.
					if((System.currentTimeMillis()-curJSMonIdAssgndTime) >= maxDelay){//we have to clear the jslock.
						EUMLog.log(mod, curJSMonId+" : QM: JSWPA : RELEASING JS LOCK AS WAIT TIME("+(System.currentTimeMillis()-curJSMonIdAssgndTime)+") CROSSED MAX DELAY TIME("+maxDelay+")");
						isJSAckRecieved=true;
					}
					
				}else if(xulServerStarted==false){//XUL server is not running, start it
					startXULServer("QM_RUN_METH_2");
				}else if (wpaWorkerCounter>=wpaPoolSize){
					EUMLog.log(mod, curJSMonId+" : QM: JSWPA : wpaWorkerCounter>wpaPoolSize--> wpaWorkerCounter="+wpaWorkerCounter+" ,wpaPoolSize="+wpaPoolSize);
				}
			}

			if(threadPoolExecutor.getActiveCount() < threadPoolExecutor.getCorePoolSize() && !realBrowserQueue.isEmpty()){
        		//Monitors count is assigned to array, removed from queue and assigned to worker thread.
				
				if(realBrowserAgentStarted == true && rbmWorkerCounter<rbmPoolSize){
					Hashtable prop = null;
					synchronized (ssQueue) {
						// realBrowserQueue is changed under the ssQueue monitor, the same lock
						// used in processRequest and in the workers' requeueing.
						prop = (Hashtable) realBrowserQueue.removeFirst();
					}

					if (prop != null) {
					    Long startTime = Long.parseLong(prop.get("startTime").toString());
						EUMLog.log(mod,"QueueManager : time taken by RBM to come to worker class "+ (System.currentTimeMillis() - startTime) + " in ms..  and time out for rbm is "+QueueManager.realBrowserTimeout);
						// For example, with realBrowserTimeout 420, a request queued 419 s ago is
						// dispatched and one queued 421 s ago is dropped.
						if ((System.currentTimeMillis() - startTime) / 1000 < QueueManager.realBrowserTimeout) {
							EUMLog.log(mod,"QueueManager : [" + prop.get("mid")+ "] ["+ prop.get("mt")+ "] "+ ":RealBrowser monitor assigned to WC ");
							RealBrowserWorkerClass worker = new RealBrowserWorkerClass(this,prop);
							// Real browser dispatches also go into inProgressIDVec and counter, so
							// they count toward the threshold restart.
							this.inProgressIDVec.add(prop.get("mid").toString());
							threadPoolExecutor.execute(worker);
							counter++;
							lastTaskDispatchedTime = System.currentTimeMillis();
							synchronized (ssQueue) {
								rbmWorkerCounter++;
							}
						} else {
							EUMLog.log(mod,"QueueManager : ["+ prop.get("mid")+ "] ["+ prop.get("mt")+ "]RBM Monitor not added to queue because of time constraint ");
						}
					}
				}else if(realBrowserAgentStarted == false){
					EUMLog.log(mod, "realBrowserAgentStarted not started.So Starting");
					// The flag is checked again under this object's lock, because
					// checkRealBrowserAgent, which is also synchronized, may have started the
					// agent meanwhile. The start runs on the dispatcher thread and blocks
					// dispatching for at least 10 s.
					synchronized (this) {
						if (realBrowserAgentStarted == false) {
							startRealBrowserAgent();
						}
					}
				}else if (rbmWorkerCounter>=rbmPoolSize){
					EUMLog.log(mod, curJSMonId+" : QM: RBM : rbmWorkerCounter>rbmPoolSize--> rbmWorkerCounter="+rbmWorkerCounter+" ,rbmPoolSize="+rbmPoolSize);
				}
			}

			//WAITING
			if (threadPoolExecutor.getActiveCount() != threadPoolExecutor.getCorePoolSize() &&
					(!realBrowserQueue.isEmpty() || !ssQueue.isEmpty()) ) {
				continue;
			}
			
			if(realBrowserQueue.isEmpty()){
				EUMLog.log(mod,"QM waiting on empty realBrowserQueue");
			}else if(ssQueue.isEmpty()){
				EUMLog.log(mod,"QM waiting on SS empty queue");
			}else if(threadPoolExecutor.getActiveCount() == threadPoolExecutor.getCorePoolSize()){
				EUMLog.log(mod,"QM Waiting for free threadPoolExecutor. threadPoolExecutor.getActiveCount="+threadPoolExecutor.getActiveCount());
			}
			
			try {
				synchronized (ssQueue) {
					EUMLog.log(mod, "QM: Entered to waiting block");
					// The condition is checked again under the lock before waiting. A request
					// added by processRequest before this point makes a queue non-empty, so its
					// notify cannot be missed while the pool has room.
					if (threadPoolExecutor.getActiveCount() == threadPoolExecutor.getCorePoolSize() || (realBrowserQueue.isEmpty() && ssQueue.isEmpty())) {
						ssQueue.wait();
					}
				}
			} catch (Exception e) {
				EUMLog.log(mod, "QM: Entered to waiting block exception" + e.getMessage());
			}
		}//while
	}//end run


	// Returns the first port, counting up from the given one, that Util.checkPort reports as free,
	// checking one port per recursive call. For example, 9494 busy and 9495 free gives 9495.
	private int getAvailableFreePort(int port){
		boolean portCheck = Util.checkPort(port);
		if(portCheck){
			return port;
		}else{
			port++;
			port = getAvailableFreePort(port);
		}
		return port;
	}
	
	/** 
	 * Kills all xulrunner instances and executes the startXulServer script on a free port.
	 * 
	 * @param from identifies the caller. A request from QM_RESTART_PROCESS restarts the server
	 * even if it is already running.
	 */
	public void startXULServer(String from){
		// Kills all XUL runner processes, then starts the XUL server on a free port and waits for
		// it to listen. A caller id containing "QM_RESTART_PROCESS" restarts it even when it is
		// already marked started.
		long restarttime=System.currentTimeMillis();
		try{
			boolean fromRestart=from.indexOf("QM_RESTART_PROCESS")!=-1;//if this method is triggered from QM_RESTART_PROCESS it will be "true"
			if(xulServerRestartFlag || (fromRestart==false && xulServerStarted==true)){
				EUMLog.log("DEBUG","QM: startXULServer: Already it is being started/started already.So return.from="+from+" ,fromRestart="+fromRestart+" ,xulServerRestartFlag="+xulServerRestartFlag+" , xulServerStarted="+xulServerStarted);
				return;
			}else{
				EUMLog.log("DEBUG","startXULServer : xulServerRestartFlag : allow --> from="+from);
			}
			EUMLog.log(mod," QM: startXULServer: Request from="+from);
			// xulServerStarted is set to false first, so run() dispatches no XUL request while the
			// server is down.
			xulServerRestartFlag=true;
			xulServerStarted=false;
			String separator="_SEPA_";
			String paramStr="";
			String fileSep = File.separator;
			String shellScriptPath = System.getProperty("eum.home")+fileSep+"site24x7scripts"+File.separator+"killAllXulRunnerInstances.sh";
			paramStr=paramStr+shellScriptPath;
			paramStr=paramStr+separator;
			EUMLog.log(mod," QM: GOING TO KILL ALL XULRUNNER INSTANCES BEFORE RESTART , paramStr="+paramStr);

			// The argument array is just [kill script], because the trailing separator leaves an
			// empty string that split drops.
			String[] params = paramStr.split(separator);
			//calling killXUL shellScript
			CmdExecutor cmdExe = new CmdExecutor(params, false);
			cmdExe.executeTask();
			Thread.sleep(500);

			//Getting free port to start Xulrunner
			xulAgentPort=getAvailableFreePort(xulAgentPort);
			EUMLog.log(mod,"QM: Avail Free Port for XULSERVER = "+xulAgentPort);

			paramStr="";
			//calling start script
			shellScriptPath = System.getProperty("eum.home")+fileSep+"site24x7scripts"+File.separator+"startXULServer.sh";
			paramStr=paramStr+shellScriptPath;
			// Start arguments are [script, port], plus "javaagent" when that system property is
			// set.
			paramStr=paramStr+separator+xulAgentPort;
			String javaagent = System.getProperty("javaagent");
			if (javaagent != null) {
				paramStr=paramStr+separator+ "javaagent";
			}
			EUMLog.log(mod," QM: GOING TO RESTART XULAGENT at xulAgentPort="+xulAgentPort+" , shellScriptPath="+shellScriptPath);
			params = paramStr.split(separator);
			cmdExe = new CmdExecutor(params, false);
			cmdExe.executeTask();
			Thread.sleep(1000);//WAITING
			// After 1 s, a port that is no longer free means the server is listening. Otherwise
			// the port is polled every 500 ms for up to about 10 s.
			boolean portCheck=Util.checkPort(xulAgentPort);
			if(!portCheck){//means the port restarted already.resetting flag
				EUMLog.log(mod, "QM: XUL SERVER NOW STARTED1.");
				Thread.sleep(500);
				xulServerStarted=true;
				return;
			}else{
				long startTime=System.currentTimeMillis();
				while(portCheck && (System.currentTimeMillis()-startTime)<=10000){//waiting for 10 seconds
					portCheck=Util.checkPort(xulAgentPort);
					EUMLog.log(mod, "QM: waiting for xulserver restart"+portCheck);
					if(!portCheck){//means the port restarted already.resetting flag
						EUMLog.log(mod, "QM: XUL SERVER NOW STARTED2.");
						Thread.sleep(500);
						xulServerStarted=true;
						return;
					}
					Thread.sleep(500);
				}
			}
			// Reached only when the server never listened within the wait. The WPA slot count is
			// zeroed, and xulServerStarted stays false, so run() calls startXULServer again on its
			// next pass.
			wpaWorkerCounter=0; 
		}catch(Exception e){
				RBMConsoleUtil.wpaErrorCause="Exception while starting XULServer. Reason : "+e.getMessage();
				EUMLog.log(mod, "QM: XUL SERVER RESTART EXCEP="+Util.getStackTrace(e));
		}finally{
			// On every exit, including the early return, the JS lock and the restart flag are
			// released and the elapsed ms is stored for the console.
			isJSAckRecieved=true;//reset jslock
			xulServerRestartFlag=false;
			RBMConsoleUtil.xulServerStartTime= System.currentTimeMillis() - restarttime;
		}
	}

	/**
	 * This method restarts both the agents at a time.
	 */
	private void restartBothAgents(){
		// Restarts the real browser agent (with kill) and the XUL server on two parallel threads,
		// and waits for both. Only then does it record the total time and reset counter,
		// completedTaskCount and inProgressIDVec.
		long startTime=System.currentTimeMillis();
		Thread t1=new Thread(){
			public void run(){
				EUMLog.log(mod, "QM: restartProcess of RealBrowser Agent started");
				startRealBrowserAgent("killRealBrowserAgent");
			}
		};

		Thread t2=new Thread(){
			public void run(){
				EUMLog.log(mod, "QM: restartProcess of XUL Agent started");
				startXULServer("QM_RESTART_PROCESS");
			}
		};
		t1.start();//1st start RB Agent
		t2.start();//then start XUL Agent

		EUMLog.log(mod, "QM: restartProcess Waiting for restart agents");
		try {
			t1.join();
			t2.join();
		} catch (InterruptedException e) {
			EUMLog.log(mod, "QM: restartProcess Interrupted Exception"+e);
		}
		EUMLog.log(mod, "QM: restartProcess finished.Resetting values");
		RBMConsoleUtil.avgServerStartTime = System.currentTimeMillis() - startTime;
		resetValues();
	}

	private void restartRealBrowserProcess() {
		restartRealBrowserFlag = true;
		shutDownRealBrowserProcess();
	}

	/**
	 * This method is used to restart the RealBrowser Agents
	 */
	public void shutDownRealBrowserProcess() {
		EUMLog.log(mod,"QueueManager : RealBrowser ShutDownProcess called");
		try {
			startRealBrowserAgent("killRealBrowserAgent");
		} catch (Exception e) {
			EUMLog.log(mod, "QueueManager : Exception while RealBrowser shutDownProcess "+ Util.getStackTrace(e));
		}
	}

	/*
	 * Public method to get the currently crashed urls
	 * @return crashedURLVec
	 */
	public Vector getCrashedUrls(){
		// Returns the live vector held by this instance, so changes made by a caller change the
		// crash state.
		return crashedURLVec;
	}

	/**
	 * Returns the ids of the monitors whose data collection is in progress.
	 */
	public Vector getInProgressIDVec(){
		return this.inProgressIDVec;
	}

	public Vector getInProgressRealBrowserIDVec(){
		return this.inProgressRealBrowserIDVec;
	}

    /**
     * This method is used to add crashed urls to crashed list
     * parameter - props is the Hashtable consisting of the URL and properties used for the monitor
     */
    public synchronized void addCrashedURLs(Hashtable prop){
		// The first crash of a mid queues its props for replay and records the mid. A second crash
		// while the mid is still recorded forgets the mid and queues nothing. Either way the crash
		// handler is woken.
		String mid=prop.get("mid").toString();
		if(crashedURLVec.contains(mid)){
			EUMLog.log(mod, "["+mid+"] QM removing the "+mid+" from crash queue for second crash");
			crashedURLVec.remove(mid);
			synchronized (this.crashQueue) {
				this.crashQueue.notify();
			}
			return;
		}

		EUMLog.log(mod, "["+mid+"] QM adding crashed URL into queue");
		synchronized (this.crashQueue) {
			this.crashQueue.addLast(prop);
			crashedURLVec.add(mid);
			this.crashQueue.notify();
		}
	}

    // Takes a crashed monitor out of the crash handling so it can be queued again at once.
    // Returns whether it was there.
    public synchronized boolean removeMonitorFromCrashQueue(String mid) {
		// Removes the mid from crashedURLVec and every queued props carrying that mid. The return
		// value reports only the vector removal.
		boolean removed = crashedURLVec.remove(mid);
		synchronized (this.crashQueue) {
			Iterator it = this.crashQueue.iterator();
			while (it.hasNext()) {
				// String.valueOf turns a missing mid into "null", so such entries never match a
				// real mid.
				if (mid.equals(String.valueOf(((Hashtable) it.next()).get("mid")))) {
					it.remove();
				}
			}
		}
		return removed;
	}

    // Parses the mid that holds the JS lock; before any XUL dispatch this gives 0. A mid that is
    // not a decimal number throws NumberFormatException.
    public Long getCurrentJSMonId(){
    	if(curJSMonId!=null){
    		return Long.parseLong(curJSMonId);
    	}else{
    		return null;
    	}
    }

   /**
    * This method is used to process new incoming request
    * parameter - prop is the Hashtable consisting of the URL and properties used for the monitor
    */
	public synchronized void processRequest(Hashtable prop) throws Exception{	
		processRequest(prop,false);
	}
   
	/**
	 * This method is used to process new incoming request; tools requests are added to first of queue.
	 * parameter - prop is the Hashtable consisting of the URL and properties used for the monitor
	 */
	public synchronized void processRequest(Hashtable prop,boolean addFirst) throws Exception{
		// Routing by "mt": REALBROWSER goes to realBrowserQueue, any other non-null type to
		// ssQueue. A null type is only logged and dropped, with no exception.
		String monitorType = (String) prop.get("mt");
		EUMLog.log(mod,"["+monitorType+"] : QM: processRequest prop="+prop);
		
		if (monitorType!=null && monitorType.equals("REALBROWSER")) {//if it is real browser test
			// Ordinary requests are rejected with "DC_QUEUE_FULL" once the queue holds its cap,
			// for example 50 with rbmPoolMaxSize 50. Front-of-queue tools requests bypass the cap.
			if((realBrowserQueue.size() >= rbmPoolMaxSize) && addFirst==false){
				throw new Exception("DC_QUEUE_FULL");
			}

			synchronized (ssQueue) {
				// Playback requests, where isTestPlayBack reads true, also go to the front even
				// when addFirst is false.
				if(addFirst==false && (prop.get("isTestPlayBack")==null || Boolean.parseBoolean(prop.get("isTestPlayBack").toString())==false)){
					realBrowserQueue.addLast(prop);
				}else{
					//it is a tool request.add to array's first place to eliminate waiting
					realBrowserQueue.addFirst(prop);
				}
				// run() is the only waiter on ssQueue in this class, so notify wakes the
				// dispatcher.
				ssQueue.notify();
			}
		} else if (monitorType!=null) {
			if((ssQueue.size() >= wpaPoolMaxSize) && addFirst==false){
				throw new Exception("DC_QUEUE_FULL");
			}
			if (monitorType.equals("SCREENSHOT")) {
				// Counts SCREENSHOT requests for the metrics, including ones that are then
				// rejected by the cap check.
				noOfUrlSceenShotData++;
			}
			
			synchronized (ssQueue) {
				if(addFirst==true)//if it is true add to first place of queue
					ssQueue.addFirst(prop);
				else 
					ssQueue.addLast(prop);
				ssQueue.notify();
			}
		}
	}

	/**
	 * This method is used to process new tools request, so added to first of queue.
	 * parameter - prop is the Hashtable consisting of the URL and properties used for the monitor
	 */
	public synchronized void processToolsRequest(Hashtable prop) {
		try {
			// Tools requests go to the front and skip the cap. Any exception, such as one from a
			// null "mid" or "startTime" later on, is only logged here.
			processRequest(prop,Boolean.TRUE);
		} catch (Exception e) {
		    EUMLog.log(mod, " Exception occured while adding tools request ");
		}
	}



	/**
	 * this method is used to gradually increment the completedTaskCount.
	 * If the completedTaskCount==counter, we are safe to restart, then only XULServer and RBM will restart due to counter.
	 * Otherwise, we wait for 'x' seconds and then restart the agents.
	 */
	public void incrementCompletedTask(String firebugid) {
		// Counts a completion only for ids still in progress, and removes them, so a repeated
		// report or an id dropped by resetValues is not counted twice. For example, two reports
		// for mid 7 raise completedTaskCount once.
		if (this.inProgressIDVec.contains(firebugid)) {
			completedTaskCount++;
			this.inProgressIDVec.remove(firebugid);
		}
	}


	/**
	 * Called from worked threads. Attempts to notify the queue
	 * that data collection for the monitor has completed and updates the completedRequestMap.
	 * 
	 * Sample usage : updateCompletedRequest(firebugid, output);
	 * The first parameter(firebugid) should come as the monitor id
	 * The second parameter(output) should come as the Map(output) consisting of the necessary 
	 * url and properties needed for monitoring the URL.
	 */
	public synchronized void updateCompletedRequest(String firebugid,Map output) {

		try{
			// The JS lock is released only by the monitor that holds it, so a late report from
			// another mid cannot free it.
			if(curJSMonId.equals(firebugid) && isJSAckRecieved==false){//RELEASING LOCK
				EUMLog.log(mod, "["+firebugid + "] : JSWPA : In updateCompletedRequest RELEASE LOC");
				isJSAckRecieved=true;
			}

			//the monitor was retried after a crash
			if (crashedURLVec.contains(firebugid+"")) {
				EUMLog.log(mod, "["+firebugid + "] [Crash Handling]After Crash handling monitor completion notified ");
				
				if (output.containsKey("xmlResponse")) {
					incrementCompletedTask(firebugid);
					EUMLog.log(mod, "["+firebugid + "] [Crash Handling] updating completed request in the map for proper response");
					completedRequestMap.put(firebugid, output);
					EUMLog.log(mod, "["+firebugid + "] [Crash Handling] removing the url from crashedURLVec for proper response ");
					crashedURLVec.remove(firebugid+"");
				}else if(output.containsKey("errorcode") && !output.get("errorcode").toString().equals("5304")) {
					incrementCompletedTask(firebugid);
					EUMLog.log(mod, "["+firebugid + "] [Crash Handling] updating completed request in the map for error response");
					completedRequestMap.put(firebugid, output);
					EUMLog.log(mod, "["+firebugid + "] [Crash Handling] removing the url from crashedURLVec for error response ");
					crashedURLVec.remove(firebugid+"");
				}
			}else {
					EUMLog.log(mod, "["+firebugid+"] Updating Completed request in map");
					incrementCompletedTask(firebugid);
					// For ordinary monitors the completion is always counted. The output is stored
					// unless it carries updateCompletedRequestMap false, which workers set when
					// they have requeued the request for a retry.
					boolean updateCompletedRequestMap=Boolean.TRUE;
					Object updateCompletedRequestMapObj=output.get("updateCompletedRequestMap");
					if(updateCompletedRequestMapObj!=null){
						updateCompletedRequestMap=(Boolean)updateCompletedRequestMapObj;
					}
					if(updateCompletedRequestMap){
						completedRequestMap.put(firebugid, output);
					}else{
						EUMLog.log(mod, "["+firebugid+"] NOTTTTT Updating Completed request in map.Going to do retry using XULSCRIPT.");
					}
				
			}
			
			// Wakes the crash handler so it can re-check whether its current replay has finished,
			// and then wakes run() to dispatch into the freed slot.
			synchronized (crashQueue) {	
				crashQueue.notify();
			}
			//wakeup the Queue Manager.
			synchronized (ssQueue) {	
				ssQueue.notify();
			}
			EUMLog.log(mod, firebugid + " updated CompletedRequest. completedTaskCount is ="+completedTaskCount);
		}catch(Exception e){
			EUMLog.log(mod, firebugid + " : QM:Exception in  updateCompletedRequest="+e+" , "+Util.getStackTrace(e));
		}
		
	}


	/**
	 * Check if datacollection is complete for a request.
	 * Sample usage : isRequestComplete(firebugid);
	 * @return true or false based on whether the dc is complete for the id mentioned in the argument
	 */
	public boolean isRequestComplete(String firebugid) {
		// Does not remove the result. For a crash replay it also nudges the crash handler, so the
		// next crashed request can start once this one's result is visible.
		if (completedRequestMap!=null && completedRequestMap.get(firebugid)!=null) {
			if (crashedURLVec.contains(firebugid+"")) {
				synchronized (crashQueue) {	crashQueue.notify();}
			}
			return true;
		}
		return false;

	}

	/**
	 * Removes the response from the completedRequestMap and returns to the calling thread.
	 * Sample usage : Map response = getResponse(firebugid);
	 * @return completed map for the id mentioned in the argument 
	 */
	public Map getResponse(String firebugid) {
		Map response = null;
		// The result is removed as it is returned, so a second call for the same id gives null
		// until a new result is stored.
		if (completedRequestMap!=null && completedRequestMap.get(firebugid)!=null) {
			response = (Map) completedRequestMap.remove(firebugid);
		}
		return response;
	}

	/**
	 * executing any runtime task from the Queue Manager
	 */
	public void executeRuntimeTask(String[] parameters) throws Exception{

		// Starts the given command and drains its stdout and stderr on two threads, so the child
		// does not block on full pipe buffers. The method returns without waiting for the process
		// to exit.
		try{
			StringBuffer errorMsg = new StringBuffer();
			StringBuffer outMsg = new StringBuffer();
			ProcessBuilder ps = new ProcessBuilder(parameters);
			Process process = ps.start(); 

			// The local handler thread starts itself from its constructor, so constructing one is
			// enough to begin draining.
			class StreamHandler extends Thread {
				private InputStream m_stream;
				private StringBuffer m_captureBuffer;

				StreamHandler(StringBuffer captureBuffer, InputStream stream) {
					m_stream = stream;
					m_captureBuffer = captureBuffer;
					start();
				}

				public void run() {
					try {
						int nextChar;
						// Reads one byte at a time and appends each byte as one char, with no
						// charset decoding.
						while ((nextChar = m_stream.read()) != -1)
							m_captureBuffer.append((char) nextChar);
					} catch (IOException ioe) {
						EUMLog.log(mod, Util.getStackTrace(ioe));
					}
				}
			}//end StreamHandler

			new StreamHandler(outMsg, process.getInputStream());
			new StreamHandler(errorMsg, process.getErrorStream());

		}catch(Exception e){
			EUMLog.log(mod, "Unable to process the WinCmdExecutor task ...!");
			e.printStackTrace();
		}
	}
	
	
	/*
	 * Worker class that actually does the job of data collection.
	 */
	class WorkerClass implements Runnable {
																	
		Hashtable firebugprops = null;// props being handled by worker class -
											// instance variable, not synchronized
		QueueManager manager = null;
		Long firebugid = null;
		String threadName = "HOMEPAGE-WC-";
	
		/**
		 * Expects "mid" as a String holding a decimal number, because it is cast to String and
		 * parsed by new Long.
		 */
		WorkerClass(QueueManager owner, Hashtable prop) {
			this.manager = owner;
			this.firebugprops = prop;
			if (firebugprops != null && firebugprops.get("mid") != null) {
				this.setFirebugId(new Long((String) firebugprops.get("mid")));
				this.threadName += (" [" + this.firebugid + "] ");
			}
		}

		public void setFirebugId(Long id) {
			this.firebugid = id;
		}

		/**
		 * Collects data through the XUL agent, frees the WPA slot, and records timing metrics
		 * unless the error is DC_QUEUE_FULL. On connection refused it requeues the request at the
		 * front. Finally it reports to updateCompletedRequest.
		 */
		public void run() {
		    Thread.currentThread().setName(threadName);
		    long startTime = System.currentTimeMillis();
			Map output = getWorkerResponse();
			synchronized (ssQueue) {
				// The slot is released before reporting, so the notify inside
				// updateCompletedRequest finds the slot free when run() wakes.
				QueueManager.this.wpaWorkerCounter--;
			}
			int errorcode = 0;
			if(output != null) {
				if(output.get("errorcode") != null) {
					// "errorcode" in the output must be an Integer, because it is unboxed with a
					// cast.
					errorcode = (Integer) output.get("errorcode");
					if(errorcode != Constants.DC_QUEUE_FULL) {
						RBMConsoleUtil.wpaOriginalDCTime.addAndGet(System.currentTimeMillis() - startTime);
						RBMConsoleUtil.wpaOriginalDCCount.incrementAndGet();
					}
				}
				EUMLog.log(mod,  threadName+" getWorkerResponse errorcode="+errorcode);
				if(errorcode==Constants.DC_CONNECTION_REFUSED){//CONNREFUSED
					EUMLog.log(mod,  threadName+" Retrying datacollection on connection refused");
					// The retry goes to the front of ssQueue and skips the cap. When useJSWPADC
					// reads as true, the output is flagged so that updateCompletedRequest counts
					// it but does not store it, leaving the retry to supply the stored result.
					processToolsRequest(firebugprops);
					boolean useXULScriptDCMethod = Boolean.parseBoolean(Util.getProperty(firebugprops, "useJSWPADC", "false"));
					if(useXULScriptDCMethod){//USING_XULSCRIPT_DC_METHOD
					output.put("updateCompletedRequestMap",Boolean.FALSE);//NOT_UPDATING XULSCRIPT agent RESPONSES, AS IT IS STILL IN PROCESS OF RETRY.
					}
				}
			}
			manager.updateCompletedRequest(firebugid.toString(), output);
		}
		
		/**
		 * Collects the data for the monitor through the XUL agent.
		 * @return the response map(Map) to the Client Agent
		 */
		private Map getWPAJSResponse(){
			// Only non-tools collections raise useJSWPADCCounter.
			boolean fromTools = Boolean.parseBoolean(Util.getProperty(firebugprops, "fromTools", "false"));
			if(fromTools==false) {
				useJSWPADCCounter++;
				EUMLog.log(mod, firebugid + " : useJSWPADCCounter="+useJSWPADCCounter);
			}
			
			// A new handler is created for each request, so handlers share no state between
			// collections.
			XULAgentRequestHandler xularh = new XULAgentRequestHandler();
			return xularh.startDatacollection(firebugprops);
		}
		private Map getWorkerResponse() {
			return getWPAJSResponse();
		
		}//end getWorkerResponse
	}//end WorkerClass


	class RealBrowserWorkerClass implements Runnable {
		
		/**
		 * Set by the catch blocks in getRealBrowserWorkerResponse. run() declares its own local
		 * errorcode, which hides this field.
		 */
		int errorcode = 0;
		/**
		 * getRealBrowserWorkerResponse copies this value into the response while it is still "0".
		 * run() sets it to "1" only afterwards.
		 */
		String pollStatus = "0";
		
		Hashtable realBrowserProps = null;// props being handled by worker class -
											// instance variable, not
											// synchronized
		QueueManager manager = null;
		String monitorId =  null;

		String threadName = "RealBrowser-WC-";
		String rbmmod = "REALBROWSERDC";
		String debug = "DEBUG";
		boolean retry=false;

		RealBrowserWorkerClass(QueueManager owner, Hashtable prop) {
			EUMLog.log(rbmmod, "QueueManager : Inside RealBrowserWorkerClass Constructor, Received props ====>"+prop);
			this.manager = owner;
			this.realBrowserProps = prop;
			if (realBrowserProps != null && realBrowserProps.get("mid") != null) {
				this.setMonitorId((String) realBrowserProps.get("mid"));
				this.threadName += (" [" + this.monitorId + "] ");
			}
		}

		public void setMonitorId(String id) {
			this.monitorId = id;
		}

		/**
		 * Sends the request to the real browser agent, frees an RBM slot, and records timing
		 * metrics unless the error is DC_QUEUE_FULL. It requeues the request at the front for
		 * retryable errors, marking the output as not to be stored, and then reports to
		 * updateCompletedRequest.
		 */
		public void run() {
			EUMLog.log(rbmmod, "QueueManager : Inside RealBrowserWorkerClass run, threadName ====>" + threadName);
			Thread.currentThread().setName(threadName);

			long startTime = System.currentTimeMillis();
			Map output = getRealBrowserWorkerResponse();
			synchronized (ssQueue) {
				// The counter may already be 0, because startRealBrowserAgent zeroes it on every
				// start while workers are still running.
				if (QueueManager.this.rbmWorkerCounter > 0) {
					QueueManager.this.rbmWorkerCounter--;
				}
			}

			int errorcode = 0;
			if(output != null) {
				if(output.get("errorcode") != null) {
					errorcode = (Integer) output.get("errorcode");
					if(errorcode != Constants.DC_QUEUE_FULL) {
						RBMConsoleUtil.rbmOriginalDCTime.addAndGet(System.currentTimeMillis() - startTime);
						RBMConsoleUtil.rbmOriginalDCCount.incrementAndGet();
					}
				}
				retry = false;
				EUMLog.log(rbmmod, "QueueManager[" + threadName + "] getWorkerResponse errorcode=" + errorcode);
				// A read timeout counts only when the code is DC_INTERUPTEDIO_ERR and "errorMsg",
				// trimmed, is exactly "READ_TIMED_OUT".
				boolean isReadTimedOutError =  errorcode == Constants.DC_INTERUPTEDIO_ERR && (output.get("errorMsg") != null && output.get("errorMsg").toString().trim().equals("READ_TIMED_OUT"));
				// Connection refused and read timeouts are requeued every time they occur, with no
				// retry mark and no limit.
				if(isReadTimedOutError || errorcode == Constants.DC_CONNECTION_REFUSED){//READ TIMED OUT or CONNREFUSED
					retry = true;
					EUMLog.log(rbmmod,  threadName+" Retrying datacollection on connection refused");
					EUMLog.log(debug,threadName+" Retrying data collection for "+errorcode);
				    synchronized (ssQueue) {
	                    realBrowserQueue.addFirst(realBrowserProps);
	                    ssQueue.notify();
				    }
				}else if(errorcode == Constants.REALBROWSER_SCRIPT_TIMEOUT && !realBrowserProps.containsKey("retry2")) {
				    retry = true;
				    EUMLog.log(rbmmod,  threadName+"Retrying DC on Script Timeout error");
				    if(realBrowserProps.containsKey("retry")) {
				        realBrowserProps.put("retry2", "true");
				    }
                    EUMLog.log(debug,threadName+" Retrying data collection for "+errorcode);
                    realBrowserProps.put("retry","true");
                    synchronized (ssQueue) {
                        realBrowserQueue.addFirst(realBrowserProps);
                        ssQueue.notify();
                    }
				}else if(isDCError(errorcode) && !realBrowserProps.containsKey("retry")) {
				    retry = true;
				    EUMLog.log(rbmmod,  threadName+"Retrying DC on Unable To Locate Element");
				    realBrowserProps.put("retry","true");
                    EUMLog.log(debug,threadName+" Retrying data collection for "+errorcode);
				    synchronized (ssQueue) {
                        realBrowserQueue.addFirst(realBrowserProps);
                        ssQueue.notify();
                    }
				}
			}
			
			if(retry) {
			    // retry is set only inside the non-null output branch, so output is not null here.
			    output.put("updateCompletedRequestMap",Boolean.FALSE);//NOT_UPDATING REALBROWSER RESPONSES, AS IT IS STILL IN PROCESS OF RETRY.
			}
			pollStatus = "1";
			manager.updateCompletedRequest(monitorId, output);
		}

		/**
		 * Returns false for 0 and the seven listed codes and true for every other code, so an
		 * unlisted code gets one retry in run().
		 */
		private boolean isDCError(int errorcode) {
		    if(errorcode == 0 || 
		            errorcode == 5301 || //RBM_COMPN_RESPONSE
		            errorcode == 5306 || //RBM_COMPN_INVALID_URL
		            errorcode == 5405 || //RBM_XML_DOM_PARSER_FAILURE
		            errorcode == 5404 || //RBM_XML_FORWARDER_FAILURE
		            errorcode == 5406 || //RBM_XML_INVALID_RESPONSE
		            errorcode == 5403 || //RBM_INTERNAL_ERROR
		            errorcode == 5314) { //RBM_COMPN_EMPTY_RESPONSE
		        return false;
		    }
		    return true;
		}
		/**
		 * Obtains a response from the RealBrowser Agent through a socket connection.
		 * The response received is sent to the client.
		 * @return Map type response
		 */
		private HashMap getRealBrowserWorkerResponse() {
			Map response = null;
			FileInputStream fileInputStream = null;
			Socket socket = null;
			BufferedOutputStream bufferedOutputStream = null ;
			ObjectOutputStream objectOutputStream = null;
			BufferedInputStream bufferedInputStream = null;
			ObjectInputStream objectInputStream = null;
			try {
				String serverDir = System.getProperty("eum.home");
				// The port is re-read from geckoprops.conf on every call, and 9595 is used only
				// when the file is absent or empty. If the file lacks "realBrowserPort",
				// parseInt(null) throws, and the generic catch gives DC_EXCEPTION_ERR.
				int port = 9595;
				File file = new File(serverDir + File.separator + "conf"+File.separator+"geckoprops.conf");
				if (file.exists() && file.length() > 0L) {
					fileInputStream = new FileInputStream(file);
					Properties rbmProps = new Properties();
					rbmProps.load(fileInputStream);
					String rbmPort = rbmProps.getProperty("realBrowserPort");
					port = Integer.parseInt(rbmPort);
				}
				socket = new Socket("localhost",port);
				boolean testPlay = false;
			    if(realBrowserProps.get("isTestPlayBack") != null) {
			        try {
			            // isTestPlayBack must be a Boolean here. Any other type throws
			            // ClassCastException, which is logged, and the request gets the 175 s
			            // timeout.
			            testPlay = (Boolean) realBrowserProps.get("isTestPlayBack");	
			        }catch(Exception e ) {
			            EUMLog.log(rbmmod,"["+monitorId+"] Exception while finding test play - "+Util.getStackTrace(e));
			        }
			    }
			    if(testPlay) {
			        socket.setSoTimeout(testPlayTimeout);//300 seconds
			    }else {
			        socket.setSoTimeout(socketTimeout);//175 seconds
			    }
				bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
				objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
				// The whole Hashtable is sent with Java serialization, so every value in it must
				// be Serializable.
				objectOutputStream.writeObject(realBrowserProps);
				objectOutputStream.flush();

				//Reading from the agent
				do{
					bufferedInputStream = new BufferedInputStream(socket.getInputStream());
					objectInputStream = new ObjectInputStream(bufferedInputStream);
					response = (Map) objectInputStream.readObject();
				}while(response == null);

				EUMLog.log(rbmmod,"["+monitorId+"] Response received in RealBrowserWorker is "+response);
			}catch (IOException io) {
				String errMsg = null;
				if(io.getMessage() != null) {
				    if(response == null) {
				        response = new HashMap();
				    }
    				errMsg = io.getMessage();
    				if(errMsg.indexOf("Connection refused") != -1) {
    				    EUMLog.log(rbmmod,"["+monitorId+"] Connection refused: connect");
    					errorcode = Constants.DC_CONNECTION_REFUSED;
    					realBrowserAgentStarted = false;
    					// checkRealBrowserAgent sleeps 10 s under the manager's lock, so this
    					// worker's report is delayed at least that long.
    					checkRealBrowserAgent(monitorId);
    					EUMLog.log(rbmmod,"["+monitorId+"] Connection refused: connect 111111111");
    				}else if(errMsg.indexOf("Read timed out") != -1) {
    					errorcode = Constants.REALBROWSER_SCRIPT_TIMEOUT;
    					response.put("errorCode",errorcode);
    					response.put("availability",false);
    					response.put("errorVariables",new HashMap());
    					response.put("failedStepId",0L);
    					response.put("failedActionId",0);
    					response.put("failedURL","");
    					response.put("reason","Script Playback Timedout");
    					response.put("steps",new ArrayList());
    				}else if(errMsg.indexOf("Connection reset") != -1){
    				    realBrowserAgentCrashed = true;
						EUMLog.log(rbmmod, "["+monitorId+"] Real Browser Crashed..");
						realBrowserAgentStarted = false;
						errorcode = Constants.DC_EOF_ERR;
						//Real Browser Agent has crashed.So it has to start up
						checkRealBrowserAgent(monitorId);
						// The crashed props go to the crash handler. A second crash of the same
						// mid drops it instead (see addCrashedURLs).
						queueManager.addCrashedURLs(realBrowserProps);
    				}
				}else if (io.getMessage() != null && !io.getMessage().equals("Connection reset") ){
					errorcode = Constants.DC_EOF_ERR;
				}else {
					realBrowserAgentCrashed = true;
					EUMLog.log(rbmmod, "["+monitorId+"] 2Real Browser Crashed...");
					realBrowserAgentStarted = false;
					errorcode = Constants.DC_EOF_ERR;
					//Real Browser Agent has crashed.So it has to start up
					checkRealBrowserAgent(monitorId);
					queueManager.addCrashedURLs(realBrowserProps);
				}
			}catch(Exception e) {
				// Covers non-IO failures such as ClassNotFoundException from readObject or
				// NumberFormatException from the conf port.
				errorcode = Constants.DC_EXCEPTION_ERR;
				EUMLog.log(rbmmod,"QM Exception in WC ="+Util.getStackTrace(e));
			}finally {
				EUMLog.log(rbmmod, "WC"+monitorId);

				try {
					if (fileInputStream!=null) {
						fileInputStream.close();
					}
					if (bufferedInputStream!=null) {
						bufferedInputStream.close();
					}
					if (bufferedOutputStream!=null) {
						bufferedOutputStream.close();
					}
					if (objectOutputStream!=null) {
						objectOutputStream.close();
					}
					if (objectInputStream!=null) {
						objectInputStream.close();
					}
					if (socket!=null) {
						socket.close();
					}
				}catch (IOException e) {
					e.printStackTrace();
				}
				// Whenever a monitor id is set, a response map is returned carrying pollstatus,
				// plus errorcode as an Integer when it is positive. Without a monitor id the
				// response may be null.
				if(monitorId != null) {
				    if(response == null) {
				        response = new HashMap();
				    }
					response.put("pollstatus", pollStatus);
					if(errorcode > 0) {
						response.put("errorcode", errorcode);
					}
				}
			}
			return (HashMap)response;
		}	
	}
	
	// Replays crashed real browser requests one at a time through processToolsRequest. The next
	// request is taken when no replay is current (fid "0"), when the current one's result is
	// stored, or when more than 120 s have passed since it started. After each pass the thread
	// waits for the next notify.
	class CrashHandler extends Thread {
		
		String threadName = "HOMEPAGE-WC";
		String fid = "0";
		long stime = 0l;
		
		public void run() {
		    Thread.currentThread().setName(threadName);
	          EUMLog.log(mod, "Starting Crash Handler thread");
	          while(true) {
	        	  if(crashQueue.isEmpty()) {
	        		  try {
		                   synchronized (crashQueue) {
		                          EUMLog.log(mod, "[Crash Handling] waiting on empty crash queue");
		                          // Woken by addCrashedURLs, updateCompletedRequest and
		                          // isRequestComplete. After waking, fid is reset to "0", so the
		                          // first crashed request is taken straight away.
		                          crashQueue.wait();
		                          try {
		                        	  if(crashQueue.size() > 0) {
		                        		  EUMLog.log(mod, "[Crash Handling] waiting 5 secs before starting crash queue.");
		                        		  // The 5 s pause holds the crashQueue lock, so
		                        		  // addCrashedURLs blocks until it ends.
		                        		  Thread.sleep(5 * 1000);
		                        	  }
		                          }catch(Exception ex) {
		                        	  EUMLog.log(mod,Util.getStackTrace(ex));
		                          }
		                          EUMLog.log(mod, "[Crash Handling] Crash handler invoked");
		                          fid = "0";
		                          stime = System.currentTimeMillis();
		                   }
	        		  }catch(Exception e) {
	        			  EUMLog.log(mod,Util.getStackTrace(e));
	        		  }
	        	  }else {
	        		  Hashtable props = null;
	        		  try {
	        			  EUMLog.log(mod, "Current FID ==== "+fid+" is request complete = "+isRequestComplete(fid));
	        			  // For example, with fid "123" started at time t and still incomplete,
	        			  // the next crashed request is taken at the first notify after t + 120 s.
	        			  if(fid.equals("0") || isRequestComplete(fid) || System.currentTimeMillis() - stime > 120 * 1000) {
		        			  EUMLog.log(mod, "Pending CrashQueue "+crashQueue.size());
		        			  EUMLog.log(mod, "[Crash Handling] ["+fid+"] DC Completion notified. Time Taken  "+(System.currentTimeMillis() - stime));
		        			  synchronized (crashQueue) {
		        				  // If removeMonitorFromCrashQueue emptied the queue after the
		        				  // isEmpty check, removeFirst throws NoSuchElementException. It
		        				  // is caught and logged below.
		        				  props = (Hashtable)crashQueue.removeFirst();
		        			  }
		        			  if (props != null) {
		        				  fid = (String)props.get("mid");
		        				  EUMLog.log(mod, "[Crash Handling] ["+fid+"] Retrying data collection after crash");
		        				  stime =  System.currentTimeMillis();
		        				  // The replay goes to the front of its queue and skips the cap.
		        				  processToolsRequest(props);
		        			  }
		        			  EUMLog.log(mod, "[Crash Handling] ["+fid+"] Props added to queue and waiting for dc completion");
		        			  EUMLog.log(mod, "[Crash Handling] Pending Crashed URL's to handle "+crashedURLVec);
	        			  }
	        			  synchronized (crashQueue) {
	        				  // The wait has no timeout, so the 120 s limit above is checked only
	        				  // when something notifies crashQueue.
	        				  crashQueue.wait();
		        		  }
	        		  }catch(Exception e) {
	        			  EUMLog.log(mod,"QM Exception in Crash Handler ="+Util.getStackTrace(e));
	        		  }
	        	  }
	          }
		}
	}

    public int getXulAgentPort() {
        return xulAgentPort;
    }

    public boolean isJSAckRecieved() {
        return isJSAckRecieved;
    }

    // The field is static, so this changes the JS lock that run() checks before dispatching XUL
    // requests.
    public void setJSAckRecieved(boolean isJSAckRecieved) {
        QueueManager.isJSAckRecieved = isJSAckRecieved;
    }

    public boolean getXulServerRestartFlag() {
        return xulServerRestartFlag;
    }

    // Setting this to true makes startXULServer return without starting, until it is cleared.
    public void setXulServerRestartFlag(boolean xulServerRestartFlag) {
        this.xulServerRestartFlag = xulServerRestartFlag;
    }

    public boolean isXulServerStarted() {
        return xulServerStarted;
    }

    // Setting this to false makes run() call startXULServer on its next pass.
    public void setXulServerStarted(boolean xulServerStarted) {
        this.xulServerStarted = xulServerStarted;
    }
	

}

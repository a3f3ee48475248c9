/*
 * Queues monitor requests and hands them, through two fixed thread pools, to a local agent process
 * reached over a loopback socket on a configurable port. getInstance creates one instance and
 * starts it as a dispatcher thread, which launches the agent through a platform script. It then
 * loops, taking Hashtable requests from the main queue and the SCREENSHOT queue whenever a pool
 * has an idle thread and the agent is flagged started, and otherwise waiting on the main queue's
 * monitor. Each WorkerClass writes its request as a serialized object, reads back a Map, and
 * reports it through updateCompletedRequest into completedRequestMap, which callers poll with
 * isRequestComplete and drain with getResponse. Connection failures trigger agent restarts,
 * CrashHandler retries a crashed request once, and after threshold dispatches have all completed
 * the agent is shut down and relaunched.
 */
package com.calvodex.eum.wpa;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Extends Thread so the dispatch loop in run has its own thread; getInstance constructs and starts
 * it.
 */
public class QueueManager extends Thread{
	private static QueueManager queueManager = null;
	private static CrashHandler crashHandler = null;
	/**
	 * Defaults used when geckoprops.conf is absent. getInstance calls setGeckoAgentProps before
	 * the constructor, so pool sizes read from the file are in place when the pools are built.
	 */
	private static int threadPoolSize = 10, ssThreadPoolSize = 5, openWindowDelay = 100;
	private ThreadPoolExecutor executor=null, ssExecutor = null;
	/**
	 * queue holds normal requests, plus tools and retry requests pushed to its front; ssQueue
	 * holds SCREENSHOT requests; crashQueue holds requests waiting for a crash retry. The
	 * dispatcher guards both queue and ssQueue, waits and notifies, with queue's monitor.
	 */
	private final LinkedList queue, ssQueue, crashQueue;
	/**
	 * mids, as strings, of requests that crashed once. A second crash of the same mid removes it
	 * instead of requeuing it, so a request is replayed at most once after a crash.
	 */
	private final Vector crashedURLVec = new Vector();
	/**
	 * Read timeout in milliseconds for each worker socket; a timeout is reported as errorcode
	 * 5102.
	 */
	public static int socketTimeout = 150000; //150 secs
	/**
	 * counter counts dispatches since the last reset and completedTaskCount counts matching
	 * completions. When counter reaches threshold and the two are equal, run restarts the agent.
	 */
	private static int counter = 0, threshold = 10, completedTaskCount = 0;
	Thread runner=null, shutDownThread = null;
	public Object runningProcess=null;
	
	/**
	 * Keyed by the Long request id. It is a synchronized map because workers write to it while
	 * callers read and remove on other threads.
	 */
	private Map completedRequestMap=null;
	CmdExecutor exec = null;
	private static String mod = "HOMEPAGE";
	boolean geckoAgentStarted = false;
	/**
	 * Overwritten from the "port" property each time setGeckoAgentProps reads the config file.
	 */
	private static int port = 9292;
	
	/**
	 * restartFlag makes checkAgent ignore calls while a restart is in progress. recheckAgent
	 * allows one extra launch when the non-Windows executor status is not "started". agentCrashed
	 * forces a restart even when the port is still busy.
	 */
	boolean isWindows = false, recheckAgent = true, startAgent = false, restartFlag = false, agentCrashed = false;
	/**
	 * Set to 5109 by a worker whose connection was refused; checkAgent consumes it to relaunch
	 * with the kill option while the port is still taken.
	 */
	int lastErrorCode = 0;
	/**
	 * Ids, as strings, of dispatched requests that have not completed. resetValues replaces the
	 * vector, so completions of requests dispatched before a reset are not counted.
	 */
	private Vector inProgressIDVec = new Vector();
	
	/**
	 * synchronized so that concurrent first calls create only one instance. Config is loaded
	 * first, then the dispatcher thread starts, then the crash handler starts.
	 */
	public static synchronized QueueManager getInstance(){
		if(queueManager==null){
			setGeckoAgentProps();
			queueManager = new QueueManager();
			queueManager.start();
			crashHandler = queueManager.new CrashHandler();
			crashHandler.start();
		}
		return queueManager;
	}
	
	/**
	 * Starts a watchdog thread that runs forever and every 110 seconds calls checkAgent while the
	 * agent is flagged started. On non-Windows it also requires the executor status to be
	 * "started". Interruptions are printed and the loop continues.
	 */
	private void checkGeckoAgent(){
		Runnable r = new Runnable() {
		    public void run() {
		    	while(true){
	    		boolean checkAgent = true;
	    		if(!isWindows){
	    			checkAgent = exec!=null && exec.getExecStatus().equals("started");
	    		}
	    		if(geckoAgentStarted && checkAgent){
	    			checkAgent("checkGeckoAgent");
	    		}
	    		try {
					Thread.sleep(110000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	}
		    }
		  };
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Acts only when no restart is running and the agent is not flagged started. It sleeps 10 s
	 * while holding this monitor, so concurrent callers wait in turn. When Util.checkPort reports
	 * the port available, as in the startup wait, or a crash was flagged, it resets the counters
	 * and relaunches with the kill option. If the port is busy but the last worker error was 5109,
	 * it clears that code and relaunches.
	 */
	public synchronized void checkAgent(String from){
		if(!restartFlag && !geckoAgentStarted){
			try {
				Thread.sleep(10000);
			} catch (Exception e) {
				e.printStackTrace();
			}
	   		EUMLog.log(mod, " Check Agent Called from "+from);
			boolean portAvailable = Util.checkPort(port);
			EUMLog.log(mod, "QM IOException port "+port+" :Available"+portAvailable);
			if(portAvailable || agentCrashed){
				restartFlag = true;
				EUMLog.log(mod, "QM IOException goint to start geckocontroller\t "+port+" :Available"+portAvailable);
				geckoAgentStarted = false;
				recheckAgent = true;
				resetValues();
				startGeckoController("killGecko");
			}else if(!portAvailable && lastErrorCode == 5109){
				lastErrorCode = 0;
				startGeckoController("killGecko");
			}
		}else{
			EUMLog.log(mod, "Ignore checkAgent as restart flag set or geckoAgentStarted");
		}
	}

	/**
	 * Starts threshold counting again from zero after a restart or relaunch.
	 */
	private void resetValues() {
		counter=0;
		completedTaskCount=0;
		inProgressIDVec = new Vector();
	}
	
	public void startGeckoController(){
		startGeckoController(null);
	}
	
	/**
	 * Builds the script arguments by joining with _SEP_ and splitting, and split drops the
	 * trailing empty piece. For example, with javaagent set and killGecko non-null the string
	 * "…/geckorunner.sh_SEP_javaagent_SEP_killGecko_SEP_" becomes three arguments.
	 */
	public void  startGeckoController(String killGecko){
		
		String geckoPath = System.getProperty("server.dir")+File.separator+"site24x7scripts"+File.separator+"geckorunner.sh";
		String geckoPathStr = geckoPath;
		String sepa = "_SEP_";
		geckoPathStr = geckoPathStr+sepa;
		String javaagent = System.getProperty("javaagent");
		String[] parameters = new String[]{geckoPath};
		if(javaagent!=null){
			geckoPathStr = geckoPathStr +"javaagent"+ sepa;
		}
		if(killGecko!=null){
			geckoPathStr = geckoPathStr +"killGecko"+ sepa;
		}
		parameters = geckoPathStr.split(sepa);
		EUMLog.log(mod, "SERVER DIR="+System.getProperty("server.dir")+"---server home="+System.getProperty("server.home")+"GECKO PATH=="+geckoPath+", javaagent="+javaagent);
		// The Windows branch runs bin/geckorunner.bat through executeRuntimeTask with no extra
		// arguments. The other branch runs the built array through CmdExecutor, then sleeps 5 s
		// and rereads the config, which may change port.
		if(System.getProperty("os.name").toLowerCase().startsWith("windows")){
			isWindows = true;
			
			try { 
				String[] params = new String[]{System.getProperty("server.dir")+File.separator+"bin"+File.separator+"geckorunner.bat"}; 
				EUMLog.log(mod, "QMANAGER CMDEXEC started1"+params);
				try {
					executeRuntimeTask(params);
					setGeckoAgentProps();
				}catch (Exception e) {
					EUMLog.log(mod, "QMANAGER CMDEXEC problem"+e.getMessage()); 
					e.printStackTrace();
				}
			}catch (Exception e) {
				EUMLog.log(mod, "Prob in startGeckoController"+Util.getStackTrace(e));
			}
		}else{
			isWindows = false;
			exec = new CmdExecutor();
			exec.setParameters(parameters, new Properties());
			try { 
				EUMLog.log(mod, "Going to run geckorunner.sh");
				CMDProcess cmdProcess=exec.executeTask();
				EUMLog.log(mod, "Gecko Runner Started Successfully");
				Thread.sleep(5000);
				setGeckoAgentProps();
				EUMLog.log(mod, "Port used to start Gecko Agent is "+port);
				if(cmdProcess!=null){
					EUMLog.log(mod, "QMANAGER CMDEXEC O/P="+cmdProcess.getFormattedOutput());
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Polls once a second, for up to 30 s, until checkPort turns false, then pads the total
		// wait to at least 10 s. Ready after 3 s gives 7 more seconds of sleep; ready after 15 s
		// adds nothing.
		try {
			long checkDuration = 30*1000l;
			long loopDuration = 0l;
			while(Util.checkPort(port) && loopDuration < checkDuration ){
				Thread.sleep(1000);
				loopDuration += 1000;
			}
			EUMLog.log(mod, "[GECKO AGENT START] Agent Availability : "+ !Util.checkPort(port) + " Check Duration "+loopDuration);
			if(loopDuration < 10000){
				Thread.sleep(10000-loopDuration);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// If the non-Windows executor is not "started" and a recheck is still allowed, this
		// launches once more without the kill option. Because recheckAgent is cleared first, the
		// nested call always takes the else branch.
		if(!isWindows && recheckAgent && !exec.getExecStatus().equals("started")){
			recheckAgent = false;
			geckoAgentStarted = false;
			restartFlag = true;
			startGeckoController();
		}else{
		
			// Marks the agent usable and wakes the dispatcher, which waits on queue while
			// geckoAgentStarted is false.
			geckoAgentStarted = true;
			restartFlag = false;
			agentCrashed = false;
			
			synchronized(queue){
				queue.notify();
			}
		}
		
	}
	
	public synchronized boolean isGeckoAgentStarted(){
		return geckoAgentStarted;
	}
	
	/**
	 * A missing poolsize or sspoolsize makes parseInt throw. The exception is logged, and port may
	 * already have been updated by then. When the file is missing or empty, the current values are
	 * written out with threshold 50, while the threshold field keeps its current value for this
	 * run.
	 */
	private static void setGeckoAgentProps() {
		Properties props = new Properties();
		FileInputStream fi=null;
		FileOutputStream fo=null;
		try {
			File f = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"geckoprops.conf");
			if(f.exists() && f.length()>0){
				fi = new FileInputStream(f);
				props.load(fi);
				String portstr = props.getProperty("port");
				port = Integer.parseInt(portstr);
				String thresholdStr = props.getProperty("threshold");
				threadPoolSize = Integer.parseInt(props.getProperty("poolsize"));
				ssThreadPoolSize = Integer.parseInt(props.getProperty("sspoolsize"));
				if(thresholdStr!=null){
					threshold = Integer.parseInt(thresholdStr);
				}
				EUMLog.log(mod, "Gecko Conf File Exists(from QUEUE MGR) & Properties = "+props+"---port="+port);
			}else{
				props.put("port", port+"");
				props.put("poolsize", threadPoolSize+"");
				props.put("sspoolsize", ssThreadPoolSize+"");
				props.put("openwindowdelay", openWindowDelay+"");
				props.put("threshold", "50");
				EUMLog.log(mod, "Gecko Conf File not exists");
				fo = new FileOutputStream(f);
				props.store(fo, null);
				EUMLog.log(mod, "Gecko Conf File NOT Exists & entered Properties = "+props);
			}
		} catch (Exception e) {
			EUMLog.log(mod, "QUEUE MGR Exception occured while getting the port from the conf file : "+Util.getStackTrace(e));
		}finally{
			try {
				if(fo!=null)fo.close();
			} catch (IOException e) {
				EUMLog.log(mod, Util.getStackTrace(e)); 
			};
			try {
				if(fi!=null)fi.close();
			} catch (IOException e) {
				EUMLog.log(mod, Util.getStackTrace(e)); 
			}
		}  
	}
	
	/**
	 * Pool sizes are fixed here from the static fields, so later config rereads do not resize the
	 * pools.
	 */
	protected QueueManager(){
		queue = new LinkedList();
		crashQueue = new LinkedList();
		ssQueue =  new LinkedList();
		completedRequestMap = Collections.synchronizedMap(new HashMap());
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
		ssExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(ssThreadPoolSize);
	}
	
	/**
	 * When counter has reached threshold, nothing new is dispatched. The loop polls every 5 s
	 * until completions equal dispatches, then restarts the agent. Otherwise each pass sleeps 100
	 * ms and dispatches at most one screenshot request and one main request.
	 */
	public void run(){
		startGeckoController();
		checkGeckoAgent();
		while(true){
		EUMLog.log(mod, "QM "+counter+" completed TC= "+completedTaskCount+" Thres= "+threshold);
			if(counter>=threshold){
				EUMLog.log(mod, "QM counter= "+counter+" THRESHOLD= "+threshold);
				if(completedTaskCount==counter){
					EUMLog.log(mod,"Threshold reached. restart GeckoRunner called");
					restartProcess();
					EUMLog.log(mod,"GeckoRunner restarted ");
				}else{
					EUMLog.log(mod,"Waiting for Scheduled Monitors Completion"); 
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						EUMLog.log(mod,"QM exception"+e.getMessage());
					}
				}
			}else{
			
				//work on making this sleep or wait on same queue
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					EUMLog.log(mod,"Queue Manager exception"+e.getMessage());
				}
				
				//for singlescreenshot WC
			EUMLog.log(mod,"QM Active SS Thread Count : "+ ssExecutor.getActiveCount());
				// Removal happens under queue's lock because processRequest appends to ssQueue
				// under that same lock.
				if(ssExecutor.getActiveCount() < ssExecutor.getCorePoolSize() && !ssQueue.isEmpty() && geckoAgentStarted){
					Hashtable ssProps = null;
					synchronized (queue) {
						ssProps = (Hashtable)ssQueue.removeFirst();
					}
					if(ssProps!=null){
						EUMLog.log(mod,"["+ssProps.get("mid")+"] ["+ssProps.get("mt")+"] QM monitor assigned to WC ");
						WorkerClass worker = new WorkerClass(this, ssProps);
						// The id is recorded before execute so that incrementCompletedTask can
						// match the worker's completion.
						inProgressIDVec.add(ssProps.get("mid").toString());
						ssExecutor.execute(worker);
						counter++;
					}
				}
				//screenshot worker class ends
				
				//for waterfall report
			EUMLog.log(mod,"QM Active WPA Thread Count : "+ executor.getActiveCount());	
				if(executor.getActiveCount() < executor.getCorePoolSize() && !queue.isEmpty() && geckoAgentStarted){
					Hashtable prop = null;
					
					synchronized (queue) {
						// Emptiness is checked again under the lock because removeRequest may have
						// emptied the queue after the unlocked check.
						prop = queue.isEmpty() ? null : (Hashtable)queue.removeFirst();
					}
					
					if(prop!=null){
						EUMLog.log(mod,"["+prop.get("mid")+"] ["+prop.get("mt")+"] QM monitor assigned to WC ");
						WorkerClass worker = new WorkerClass(this, prop);
						inProgressIDVec.add(prop.get("mid").toString());
						executor.execute(worker);
						counter++;
					}
					
				}//worker class ends
				
				// If either pool has spare threads and matching work is pending while the agent is
				// up, the loop goes round again instead of waiting.
				if((executor.getActiveCount() != executor.getCorePoolSize() && !queue.isEmpty()) || (ssExecutor.getActiveCount() != ssExecutor.getCorePoolSize() && !ssQueue.isEmpty()) ){
					if(geckoAgentStarted){
						continue;
					}
				}
				
				if(queue.isEmpty()){
					EUMLog.log(mod,"QM waiting on WPA empty queue");
				}else if(ssQueue.isEmpty()){
					EUMLog.log(mod,"QM waiting on SS empty queue");
				}else if(executor.getActiveCount() == executor.getCorePoolSize()){
					EUMLog.log(mod,"QM Waiting for WPA worker thread " +queue.size());
				}else if(ssExecutor.getActiveCount() == ssExecutor.getCorePoolSize()){
					EUMLog.log(mod,"QM Waiting for SS worker thread " +queue.size());
				}else if(!geckoAgentStarted){
					EUMLog.log(mod,"QM Waiting for WPA worker thread as Gecko Agent Not Started " +queue.size());
				}
				
				try{ 
					synchronized (queue) {
						// Evaluated inside the lock, so an append that processRequest makes under
						// the same lock cannot land between this check and the wait. Each notify
						// on queue in this class wakes the loop.
						if(!geckoAgentStarted || ((executor.getActiveCount() >= executor.getCorePoolSize() || queue.isEmpty()) && (ssExecutor.getActiveCount() >= ssExecutor.getCorePoolSize() || ssQueue.isEmpty()))){
							queue.wait();
						}
					}
				}catch (Exception e) {
					EUMLog.log(mod,"Queue Manager exception"+e.getMessage());
				}
				
			}
			
		}
	}
	
	/**
	 * restartFlag is set first, so checkAgent calls made during the shutdown and relaunch are
	 * ignored.
	 */
	private void restartProcess(){
			restartFlag=true;
			shutDownProcess();
			resetValues();
	}
	
	/**
	 * The shutdown request has no mid, so its worker reads no reply. The port is then polled up to
	 * 5 times, 10 s apart. If the port never frees up, an alert mail is sent and the agent is
	 * relaunched with the kill option; otherwise it is relaunched normally.
	 */
	public void shutDownProcess(){
		EUMLog.log(mod, "shutDownProcess called");
		try{
			Hashtable prop = new Hashtable();
			prop.put("shutdown","true");
			WorkerClass worker = new WorkerClass(this, prop);
			executor.execute(worker);
			geckoAgentStarted = false;
			recheckAgent = true;
			boolean portAvailable=false;
			try{
				for(int i=0;i<5;i++){
					portAvailable = Util.checkPort(port);
					EUMLog.log(mod, "QM GA Port Check Available:"+portAvailable);
					if(portAvailable){
						break;
					}
					EUMLog.log(mod, "QM GeckoAgent Port not shutdown. so Wait for another 10secs");
					Thread.sleep(10000);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if(!portAvailable){
				EUMLog.log(mod, "QM GeckoAgent Port not shutdown even after waiting for 1 min");
				try {
					Util.sendMail("Problem in shutdown of GeckoAgent.", "Problem in shutdown of GeckoAgent. GeckoAgent Port not shutdown even after waiting for 1 min at time"+System.currentTimeMillis(), "alerts@mail.example", "alerts@mail.example");;
				} catch (Exception e) {
					EUMLog.log(mod, "QM Prob in sending mail");
				}
				startGeckoController("killGecko");
			}else{
				startGeckoController();
			}
			
		}catch(Exception e){
			EUMLog.log(mod, "Exception while shutDownProcess "+Util.getStackTrace(e));
		}
	}
	
	/**
	 * Returns the live shared vector, not a copy.
	 */
	public Vector getCrashedUrls(){
		return this.crashedURLVec;
	}
	
	public Vector getInProgressIDVec(){
		return this.inProgressIDVec;
	}
	
	/**
	 * On a first crash it appends the request to crashQueue, records its mid and wakes
	 * CrashHandler. On a second crash of the same mid it only drops the mid, so the request is not
	 * replayed again.
	 */
	public synchronized void addCrashedURLs(Hashtable prop){
		String mid = (String)prop.get("mid");
		if(crashedURLVec.contains(mid)){
			EUMLog.log(mod, "["+mid+"] QM removing the "+mid+" from crash queue for second crash");
			this.crashedURLVec.remove(mid);
			synchronized(crashQueue){
				crashQueue.notify();
			}
		}else{
			EUMLog.log(mod, "["+mid+"] QM adding crashed URL into queue");
			synchronized(crashQueue){
				this.crashQueue.addLast(prop);
				this.crashedURLVec.add(mid);
				crashQueue.notify();
			}
		}
	}
	
	//add record to queue
	public synchronized void processRequest(Hashtable prop){
		String mid = (String)prop.get("mid");
		String monitorType = (String) prop.get("mt");
		EUMLog.log(mod,"["+mid+"] ["+monitorType+"] QM processRequest prop="+prop);
		if(monitorType != null){
			if(monitorType.equals("SCREENSHOT")){
				synchronized(queue){
					ssQueue.addLast(prop);
					queue.notify();
				}
			}else{
				synchronized(queue){
					queue.addLast(prop);
					queue.notify();
				}
			}
		}
	}
	
	/**
	 * Pushes to the front of the main queue, so tools requests run ahead of queued monitors
	 * whatever their mt.
	 */
	public synchronized void processToolsRequest(Hashtable prop){
		String mid = (String)prop.get("mid");
		EUMLog.log(mod,"["+mid+"] QM processToolsRequest prop="+prop);
		synchronized(queue){
			queue.addFirst(prop);
			queue.notify();
		}
	}
	
	/**
	 * Matches by Hashtable equality, so it removes the first waiting request with identical
	 * contents. Requests already dispatched are unaffected.
	 */
	public synchronized void removeRequest(Hashtable prop){
		synchronized(queue){
			if(queue.contains(prop)){
				queue.remove(prop);
				EUMLog.log(mod,"["+prop.get("mid")+"] QM removeD Request");
				queue.notify();
			}
		}
	}
	
	/**
	 * Counts only ids dispatched since the last reset, and removing the id prevents double
	 * counting. For example, if id 42 is dispatched and a reset follows, its later completion is
	 * not counted.
	 */
	public void incrementCompletedTask(Long firebugid){
		if( inProgressIDVec.contains(firebugid+"")){
			completedTaskCount++;
			inProgressIDVec.remove(firebugid+"");
		}
	}
	
	/**
	 * For a crash-tracked id, the result is stored only if it has xmlResponse or an errorcode
	 * other than 5104. Trace for a first crash: the worker calls addCrashedURLs, then reports
	 * 5104, which is not stored, so callers keep polling. On a second crash, the mid is dropped
	 * first, this takes the else branch and the 5104 result is stored. Both waiting threads are
	 * always woken.
	 */
	public synchronized void updateCompletedRequest(Long firebugid, Map output){
		if(crashedURLVec.contains(firebugid+"")){
			EUMLog.log(mod,"["+firebugid+"] [Crash Handling]After Crash handling monitor completion notified ");
			if(output.containsKey("xmlResponse")){
				incrementCompletedTask(firebugid);
				EUMLog.log(mod,"["+firebugid+"] [Crash Handling] updating completed request in the map for proper response");
				completedRequestMap.put(firebugid, output);
				EUMLog.log(mod,"["+firebugid+"] [Crash Handling] removing the url from crashedURLVec for proper response ");
				crashedURLVec.remove(firebugid+"");
			}else if(output.containsKey("errorcode") && !output.get("errorcode").toString().equals("5104")){
				incrementCompletedTask(firebugid);
				EUMLog.log(mod,"["+firebugid+"] [Crash Handling] updating completed request in the map for error response");
				completedRequestMap.put(firebugid, output);
				EUMLog.log(mod,"["+firebugid+"] [Crash Handling] removing the url from crashedURLVec for error response ");
				crashedURLVec.remove(firebugid+"");
			}
		}else{
			EUMLog.log(mod,"["+firebugid+"] Updating Completed request in map");
			incrementCompletedTask(firebugid);
			completedRequestMap.put(firebugid, output);
		}
		synchronized(crashQueue){
			crashQueue.notify();
		}
		synchronized(queue){
			queue.notify();
		}
		EUMLog.log(mod, firebugid+" updated CompletedRequest. completedTaskCount is ="+completedTaskCount);
	}
	
	/**
	 * A stored result means complete. For a crash-tracked id this also wakes CrashHandler, letting
	 * it move on to the next crashed request.
	 */
	public boolean isRequestComplete(Long firebugid){
		if(completedRequestMap!=null && completedRequestMap.get(firebugid)!=null){
			if(crashedURLVec.contains(firebugid+"")){
				synchronized(crashQueue){
					crashQueue.notify();
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Removes the result, so each response is handed out once and a second call returns null.
	 */
	public Map getResponse(Long firebugid){
		Map response = null;
		if(completedRequestMap!=null && completedRequestMap.get(firebugid)!=null){
			response = (Map)completedRequestMap.remove(firebugid);
		}
		return response;
	}
	
	//Start worker thread
	class WorkerClass implements Runnable{
		Hashtable firebugprops=null;
		QueueManager manager = null;
		Long firebugid = null;
		String threadName = "HOMEPAGE-WC-";
		/**
		 * mid is parsed as a Long, and a non-numeric mid makes the constructor throw
		 * NumberFormatException on the dispatcher thread. Requests without mid, such as shutdown,
		 * keep a null id.
		 */
		WorkerClass(QueueManager owner, Hashtable prop){
			manager = owner;
			firebugprops = prop;
			if(firebugprops!=null && firebugprops.get("mid")!=null){
				setFirebugId(new Long((String)firebugprops.get("mid")));
				threadName = threadName+" ["+firebugid+"] ";
			}
		}
		
		public void setFirebugId(Long id){
			firebugid 	=	id;
		}
		
		/**
		 * errorcode 5109 puts the same request back at the front of the queue for another attempt.
		 * The current result is still reported.
		 */
		public void run(){
			Thread.currentThread().setName(threadName);
			Map output = getWorkerResponse();
			boolean doRecheck = true;
			int errorcode=0;
			if(output!=null){
				if(output.get("errorcode")!=null){
					errorcode = (Integer)output.get("errorcode");
				}
				EUMLog.log(mod,threadName+" getWorkerResponse errorcode="+errorcode);
				if(errorcode == 5109){
					EUMLog.log(mod,threadName+" Retrying datacollection on connection refused");
					synchronized(queue){
						queue.addFirst(firebugprops);
						queue.notify();
					}
				}
			}
			manager.updateCompletedRequest(firebugid, output);
		}

		/**
		 * Opens a new socket to localhost per request and writes the Hashtable. A reply Map is
		 * read only when there is an id, and pollStatus becomes "1" only after it is read.
		 */
		private HashMap getWorkerResponse() {
			
			QueueManager manager = this.manager;
			int port = QueueManager.port;
			EUMLog.log(mod, ": WC CONNECTING GA WITH PORT="+port);
			Socket s = null;
			ObjectOutputStream oos =null;
			ObjectInputStream ois = null;
			long time = System.currentTimeMillis();
			Map output = null;
			String pollStatus = "0";
			int errorcode = 0;
			try {
				s = new Socket("localhost", port);
				s.setSoTimeout(socketTimeout);
				oos = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
				EUMLog.log(mod, "B4444 FLUSHHHHHHH---"+firebugprops);
				EUMLog.log(mod, firebugid + " Worker Socket isConnected="+ s.isConnected() + " Bound="+s.isBound()+ " isOutputShutdown="+s.isOutputShutdown()+ " isInputShutdown="+s.isInputShutdown());
				oos.writeObject(firebugprops);
				oos.flush();
				if(firebugid!=null){
					ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
					output = (Map)ois.readObject();
					EUMLog.log(mod, firebugid+"Time taken by WC Thread "+Util.format(System.currentTimeMillis()-time));
					pollStatus = "1";
				}
			}catch (IOException io) {
				pollStatus = "0";
				EUMLog.log(mod, "["+firebugid+"] QM IOException in WC ="+Util.getStackTrace(io)+ "Error Message "+io.getMessage());
				String errMsg = null;
				if(io.getMessage()!=null){
					errMsg = io.getMessage();
					if(errMsg.indexOf("Connection refused")!=-1){
						EUMLog.log(mod, "["+firebugid+"] Connection refused: connect");
						errorcode = 5109;
						geckoAgentStarted = false;
						lastErrorCode = 5109;
						checkAgent(firebugid+"");
						EUMLog.log(mod, "["+firebugid+"] Connection refused: connect 111111111");
					}else if(errMsg.indexOf("Read timed out")!=-1){
						errorcode = 5102;
					}else if(errMsg.indexOf("Connection reset")!=-1){
						agentCrashed = true;
						EUMLog.log(mod, "["+firebugid+"] XPCOM Browser Crashed..");
						geckoAgentStarted = false;
						errorcode = 5104;
						checkAgent(firebugid+"");
						queueManager.addCrashedURLs(firebugprops);
					}
				}else if(io.getMessage()==null || io.getMessage().equals("Connection reset")){
					agentCrashed = true;
					EUMLog.log(mod, "["+firebugid+"] XPCOM Browser Crashed...");
					geckoAgentStarted = false;
					errorcode = 5104;
					checkAgent(firebugid+"");
					queueManager.addCrashedURLs(firebugprops);
				}else	{
					errorcode = 5104;
				}
			}catch(Exception e) {
				pollStatus = "0";
				errorcode = 5000;
				EUMLog.log(mod, "QM Exception in WC ="+Util.getStackTrace(e));
			}finally{
				EUMLog.log(mod, "WC"+firebugid);		
				try{
					if(oos!=null)oos.close(); if(ois!=null)	ois.close();
					if(s!=null){s.close();}
				}catch (IOException e) {
					e.printStackTrace();
				}
				// Only requests with an id get a result map; shutdown workers return null. A
				// refused connection yields {pollstatus="0", errorcode=5109}.
				if(firebugid!=null){
					if(output==null){
						output = new HashMap();
					}
					output.put("pollstatus", pollStatus );
					if(errorcode>0){
						output.put("errorcode", errorcode);
					}
				}
			}
			return (HashMap)output;
		}
		
	}
	//end worker thread
	
	class CrashHandler extends Thread{
		String threadName = "HOMEPAGE-WC";
		Long fid = 0L;
		long stime = 0l;
		
		public void run(){
			Thread.currentThread().setName(threadName);
			EUMLog.log(mod, "Starting Crash Handler thread");
			while(true){
				if(!crashQueue.isEmpty()){
					try{
						EUMLog.log(mod, "Current FID ==== "+fid + " is request complete = "+isRequestComplete(fid));
						if((fid==0) || (isRequestComplete(fid)) || System.currentTimeMillis() - stime > 120000){
							EUMLog.log(mod, "Pending CrashQueue "+crashQueue.size());
							EUMLog.log(mod,"[Crash Handling] ["+fid+"] DC Completion notified. Time Taken  " + (System.currentTimeMillis() - stime));
							Hashtable props = null;
							synchronized(crashQueue){
								props = (Hashtable)crashQueue.removeFirst();
							}
							if(props!=null){
								fid = Long.parseLong((String)props.get("mid"));
								EUMLog.log(mod,"[Crash Handling] ["+fid+"] Retrying data collection after crash");
								synchronized(queue){
									stime = System.currentTimeMillis();
									queue.addFirst(props);
									queue.notify();
								}
							}
							EUMLog.log(mod,"[Crash Handling] ["+fid+"] Props added to queue and waiting for dc completion");
							EUMLog.log(mod, "[Crash Handling] Pending Crashed URL's to handle "+crashedURLVec);
						}
						// Waits after every check. It is woken by addCrashedURLs,
						// updateCompletedRequest and isRequestComplete.
						synchronized(crashQueue){
							crashQueue.wait();
						}
					}catch(Exception e){
						EUMLog.log(mod, "QM Exception in Crash Handler ="+Util.getStackTrace(e));
					}
				}else{
					// Waits for the first crash, then sleeps 5 s while holding the crashQueue
					// monitor, so threads adding crashes block meanwhile. fid is reset to 0 so the
					// next pass dispatches at once.
					try{
						synchronized(crashQueue){
							EUMLog.log(mod,"[Crash Handling] waiting on empty crash queue");
							crashQueue.wait();
							try{
								if(crashQueue.size()>0){
									EUMLog.log(mod,"[Crash Handling] waiting 5 secs before starting crash queue.");
									Thread.sleep(5000);
								}
							}catch(Exception e){}
							EUMLog.log(mod,"[Crash Handling] Crash handler invoked");
							fid = 0L;
							stime = System.currentTimeMillis();
						}
					}catch(Exception e){}
				}
			}
		}
	}//end CrashHandler
	
	
	/**
	 * Starts the process and two threads that drain its stdout and stderr into buffers, so the
	 * child cannot block on full pipes. It returns without waiting for the process to exit.
	 */
	public void executeRuntimeTask(String[] parameters) throws Exception {
		StringBuffer errorMsg;
		StringBuffer outMsg;
		try {
			errorMsg = new StringBuffer();
			outMsg = new StringBuffer();
			ProcessBuilder ps = new ProcessBuilder(parameters);
	    Process process = ps.start();
			
			// Starts itself in its constructor and appends each byte read to the buffer as a char.
			class StreamHandler extends Thread {
				private InputStream m_stream;

				private StringBuffer m_captureBuffer;

				StreamHandler(final StringBuffer captureBuffer,
						final InputStream stream) {
					m_stream = stream;
					m_captureBuffer = captureBuffer;
					start();
				}

				public void run() {
					try {
						int nextChar;
						while ((nextChar = m_stream.read()) != -1) {
							m_captureBuffer.append((char) nextChar);
						}
					} catch (final IOException ioe) {
					}
				}
			}
			new StreamHandler(outMsg, process.getInputStream());
			new StreamHandler(errorMsg, process.getErrorStream());
		} catch (Exception e) {
			EUMLog.log("Unable to process the WinCmdExecutor task ...!");
			e.printStackTrace();
		}
	}


	/**
	 * Returns the static port, which setGeckoAgentProps may change after each launch.
	 */
	public int getPort() {
		return port;
	}
}

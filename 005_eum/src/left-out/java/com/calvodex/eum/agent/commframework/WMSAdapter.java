/*
 * Keeps a long-polling link to a WMS server and hands the data messages it delivers to
 * MessageProcessor tasks on a bounded thread pool. initialize must run first: it builds the pool
 * and registers. The register reply (mtype 0) stores uid and sid, builds the shared poll
 * parameters and starts the ZohoEvent worker. The worker polls repeatedly and feeds each reply
 * back into handleWmsEvent. handleWmsEvent answers error codes by stopping the worker, waiting and
 * re-registering on a separate thread. Static fields hold the session, worker, pool and retry
 * count, and all these threads share them.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMSAdapter {
	
	private static String uid = null;
	private static String sid = null;
	
	private static ZohoEvent wmsWorker = null;
	
	private static ThreadPoolExecutor taskExec = null;
	
	private static int retryCount = 0;
	
	public static void initialize(){
		try{
			 BlockingQueue<Runnable> msgQ = new ArrayBlockingQueue<Runnable>(10);
			 // The pool has four core threads and up to ten. Idle extra threads end after 20
			 // seconds. With ten threads running and ten tasks queued, execute throws
			 // RejectedExecutionException under the default policy.
			 taskExec = new ThreadPoolExecutor(4,10,20L,TimeUnit.SECONDS,msgQ);
			 registerWMS();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public static ZohoEvent getWMSWorker(){
		return wmsWorker;
	}
	
	public static ZohoEvent getNewWMSWorker(){
		wmsWorker = new ZohoEvent();	
		return wmsWorker;
	}
	
	private static String getParams(){
		StringBuffer params = new StringBuffer(ServerAgentConstants.getWmsparams());
		// Adds the current time in milliseconds as a, after the parameters built by
		// constructParams, so each poll request carries a different value.
		params.append("a=").append(System.currentTimeMillis()).append("&");
		return params.toString();
	}
	
	private static String getWMSServer(){
		return "https://"+ServerAgentConstants.getWmsServer()+"/wmsevent";
	}
	
	private static String getRegisterParams(){
		StringBuilder rparams = new StringBuilder("");
		rparams.append("prd=").append(ServerAgentConstants.getProductId()).append("&");
		rparams.append("zuid=").append(ServerAgentConstants.getMonAgentID()).append("&");
		rparams.append("key=").append(ServerAgentConstants.getCustomerID()).append("_category_").append(ServerAgentConstants.getCategory()).append("&");
		rparams.append("config=").append("16").append("&");
		return rparams.toString();
	}
	
	
	/**
	 * Stores the session parameters in ServerAgentConstants, where getParams reads them on every
	 * poll. It must run after uid and sid are set from a register reply.
	 */
	private static void constructParams(){
		StringBuilder params = new StringBuilder("");
		params.append("prd=").append(ServerAgentConstants.getProductId()).append(":").append(uid).append("&");
		params.append("i=").append(URLEncoder.encode(sid)).append("&");
		params.append("key=").append(ServerAgentConstants.getCustomerID()).append("_category_").append(ServerAgentConstants.getCategory()).append("&");
		ServerAgentConstants.setWmsparams(params.toString());
	}
	
	public static void processReconnectRequest(String msg){
		EUMLog.log("SYSOUT", "[WMS ] [ PROCESS RECONNECT ] ["+msg+" ]");
		handleReconnect();
	}
	
	private static void handleReconnect(){
		// Runs on its own thread, so the caller returns without blocking for the one-minute wait.
		// The caller is often the worker thread itself, through handleWmsEvent.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT] [ STOP THE WMSWORKER ]");
				WMSAdapter.StopEvent();
				try{
					Thread.sleep(60 * 1000); // waiting for 1 min;
				}
				catch(Exception e){
					e.printStackTrace();
				}
				EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT] [ WMSWORKER ] [STOPPED]");
				// Clearing the worker before re-registering makes the next mtype 0 reply start a
				// fresh worker through StartEvent instead of triggering another reconnect.
				wmsWorker = null;
				EUMLog.log("SYSOUT", "[ WMS ] [ RE-REGISTER ]");
				try{
					WMSAdapter.registerWMS();
				}
				catch(Exception e){
					EUMLog.log("SYSOUT", "[ WMS ] [ RE-REGISTERATION FAILED ]");
					e.printStackTrace();
				}
			}
		});
			thread.start();
	}
	
	private static boolean StopEvent(){
		ZohoEvent wms = getWMSWorker();
		if(wms != null){
			// Only clears the flag. The worker leaves its loop once the poll in progress returns.
			wms.active = Boolean.FALSE;
		}
		return true;
	}
	
	private static boolean StartEvent(){
		ZohoEvent wms = getNewWMSWorker();
		wms.active = Boolean.TRUE;
		wms.start();
		retryCount = 0;
		EUMLog.log("SYSOUT", "[ WMS ] [ WORKER ] [STARTED]");
		return true;
	}
	
	private static void registerWMS() throws Exception {
		WMSCommunicationClient cli = new WMSCommunicationClient();
		try{
			String url = "https://"+ServerAgentConstants.getWmsServer()+"/register";
			byte[] response = cli.get(url, getRegisterParams());			
			ArrayList resarr = (ArrayList)HttpDataWraper.getObject(new String (response));
			handleWmsEvent(resarr);
		}
		catch(Exception ex){
			// Failures propagate to the caller. That is initialize, which prints them, or the
			// reconnect thread, which logs a failed re-registration.
			throw ex;
		}
	}
	public static void handleWmsEvent(ArrayList msgarr) throws Exception {
		for (Iterator it = msgarr.iterator(); it.hasNext();) {
			try{
			Hashtable msg = (Hashtable)it.next();
			EUMLog.log("SYSOUT", "Received Msg :: "+msg);
			int mtype = Integer.parseInt(msg.get("mtype")+"");
			if( mtype == 0){ //REGISTER           
				Hashtable<String,String> details = (Hashtable)msg.get("msg");
				uid = details.get("uid");
				String zuid = details.get("zuid");
				String nname = details.get("nname");
				sid = details.get("sid");
				EUMLog.log("SYSOUT", "[WMS Register ] [Succcess] [Gng to Start Worker]");
				constructParams();
				ZohoEvent wmsworker = getWMSWorker();
				// A register reply while a worker exists goes through the stop, wait and
				// re-register path. That path nulls the worker first, so its own register reply
				// lands in the else branch.
				if(wmsworker != null){
					EUMLog.log("SYSOUT", "[WMS Register ] [Succcess] [ Reconnect Event] ");
					handleReconnect();
				}
				else {
					EUMLog.log("SYSOUT", "[WMS Register ] [Succcess] [Start Event] ");
					StartEvent();				
				}
			} 
			else if((mtype == -2) || (mtype == -5)){
				retryCount++;
				EUMLog.log("SYSOUT", "[WMS] [MTYPE : "+mtype+"] Wms Authentication failure/Unauthorized user. Retry : "+retryCount);
				// retryCount values 1 to 4 each trigger a reconnect. From the fifth failure on,
				// only a log line is written until StartEvent resets the count to zero.
				if(retryCount < 5){processReconnectRequest("Reconnect Due to WMS Response is -2 or -5 | Retrying : "+retryCount);}
				else{
					EUMLog.log("SYSOUT", "[WMS] [MTYPE : "+mtype+"] Wms Authentication failure/Unauthorized user. Retry : "+retryCount+". All Retries Done. Going to Stop WMS.");
				}
				
			}
			else if(mtype == -1){
				EUMLog.log("SYSOUT", "[WMS] [MTYPE : "+mtype+"]. Re-Registering");
				processReconnectRequest("Reconnect Due to WMS Response is -1 | Re-Registering ");
			}
			else {
				EUMLog.log("SYSOUT", "Processing WMS Data ");
				Hashtable msgTab = (Hashtable)msg.get("msg");
				Hashtable dataTab = (Hashtable)msgTab.get("data");
				MessageProcessor msgProc = MessageProcessor.getMessageProcessor(dataTab);
				// Any other mtype is a data message. Its msg.data table is turned into a
				// MessageProcessor and run on the pool.
				taskExec.execute(msgProc);
			}
		}
		catch(Exception exp){
			// An exception from one message leaves the rest of the list unprocessed.
			throw exp;
		}
		
		}
		
	}
	
	static class ZohoEvent extends Thread {
		
		volatile boolean active = Boolean.FALSE;
		
		public ZohoEvent(){
			super("ZohoEvent");
		}
		
		@Override
		public void run(){
			
			// Each pass makes one blocking GET. A null or empty reply, which includes a socket
			// timeout swallowed by the client, just starts the next poll.
			while (active) {
				try {
					WMSCommunicationClient cli = new WMSCommunicationClient();
					byte[] res = cli.get(WMSAdapter.getWMSServer(), WMSAdapter.getParams());
					if(res != null && res.length > 0){
						ArrayList response = (ArrayList)HttpDataWraper.getObject(new String(res));
						WMSAdapter.handleWmsEvent(response);
					}
				} catch (SocketTimeoutException se) {
					EUMLog.log("SYSOUT", "[ WMS Connections socket timeout reconnect ]");
					se.printStackTrace();
				} catch (Exception ex) {
					try{
						// Pauses 30 seconds after any other failure, so an unreachable server is
						// not polled in a tight loop.
						sleep(30 * 1000);
					}
					catch(Exception ee){ee.printStackTrace();}
					EUMLog.log("SYSOUT", "[WMS Connections "+ ex.getMessage() + " reconnect ]");						
					ex.printStackTrace();
				}
			} 
			EUMLog.log("SYSOUT", "[ WMS ] [ WORKER ] [STOPPED]");
			
		}
	}
	
	public static void handleFailedWMSResponse(String data) {
		try {
			JSONArray json = new JSONArray (data);
			// Request IDs already dispatched are kept in ObjectHolder. A task whose
			// AGENT_REQUEST_ID is already present is skipped, so repeated delivery runs it once.
			Queue<Integer> reqIdQueue = ObjectHolder.getInstance().getRequestIds();
			for(int j=0; j< json.length(); j++){
				try{
				 JSONObject taskObj = json.getJSONObject(j);
					EUMLog.log("UPLOAD", "[==== TASK INFO ====]"+taskObj);
					int reqId = taskObj.getInt("AGENT_REQUEST_ID");
					if(!reqIdQueue.contains(reqId)){
						if (taskObj != null){
                            MessageProcessor msgProc = MessageProcessor.getMessageProcessor(taskObj);
                            taskExec.execute(msgProc);
                        }
						// The ID is recorded only after execute returns. A task rejected by the
						// pool throws into the catch below and is not marked as seen.
						ObjectHolder.getInstance().addRequestIds(reqId);
					} else{
						EUMLog.log("UPLOAD", "====== Request Id already Present so ignoring this task ======="+reqId);
					}
				}
				catch(Exception taskExp){
					// A malformed or failing task is only printed, and the loop moves on to the
					// next entry.
					taskExp.printStackTrace();
				}
			}
		}catch (JSONException jexp){
			jexp.printStackTrace();
	    }
		catch(Exception e){
			e.printStackTrace();
		}
	}
}

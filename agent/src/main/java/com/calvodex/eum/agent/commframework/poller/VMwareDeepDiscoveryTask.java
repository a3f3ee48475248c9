/*
 * Runs VMware deep discovery on a background thread, one job at a time, and posts any JSON result
 * to the poller's result receiver. beginTask stores the config and starts a thread over the shared
 * singleton. run passes that config to VMwareDeepDiscovery.start and hands a non-null result to
 * the inner sender. It then clears the job reference so a later call can start a new job, which
 * makes the job field the running flag.
 */
package com.calvodex.eum.agent.commframework.poller;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.agent.deepdiscovery.VMwareDeepDiscovery;
import com.calvodex.eum.poller.datacenter.DataCenterHttpConnection;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import org.json.JSONObject;

public class VMwareDeepDiscoveryTask implements Runnable {

	/**
	 * The field is volatile so the unsynchronized isTaskRunning sees the null that the worker
	 * thread writes in its finally block.
	 */
	private volatile Thread discoverJob;
	private static VMwareDeepDiscoveryTask instance = new VMwareDeepDiscoveryTask();
	private JSONObject configProps;
	/**
	 * Private constructor for singleton pattern
	 */
	private VMwareDeepDiscoveryTask() {
	}

	public static VMwareDeepDiscoveryTask getInstance() {
		return instance;
	}
	
	/**
	 * Cleans the job, so that new job can be accepted
	 */
	private void clearTask() {
		discoverJob = null;
	}

	/**
	 * Used for checking whether already a job is running.
	 * 
	 * @return boolean
	 */
	public Boolean isTaskRunning() {
		if (discoverJob != null)
			return true;
		return false;
	}

	/**
	 * The method is synchronized so two concurrent callers cannot both see null and start two
	 * threads. A call made while a job runs is only logged, and its props are dropped.
	 */
	public synchronized void beginTask(JSONObject props) throws Exception {
		if (discoverJob == null) {
			discoverJob = new Thread(getInstance());
			// The config is stored before start() so the new thread reads these props.
			this.configProps = props;
			discoverJob.start();
			EUMLog.logDeepDiscovery("Starting new Thread. " + discoverJob.getName()+" Thread id : "+discoverJob.getId());
		} else {
			EUMLog.logDeepDiscovery(discoverJob.getName() + " is already running: "+discoverJob.getId());
		}
	}
	
	@Override
	public void run() {
		try {
			EUMLog.logDeepDiscovery(getClass().getName()+" => CONFIG : "+configProps);
			
			JSONObject jsonObject = VMwareDeepDiscovery.start( configProps );
			
			EUMLog.logDeepDiscovery(getClass().getName()+" => JSONDATA : "+jsonObject);
			if (jsonObject != null) {
				new PollerVMwareDeepDiscoveryDataSender(jsonObject).run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clearing in finally frees the slot even when discovery throws; otherwise beginTask
			// would never start another job.
			clearTask();
		}
	}
	
	class PollerVMwareDeepDiscoveryDataSender extends AbstractDataSender {
		private JSONObject jsonData;

		PollerVMwareDeepDiscoveryDataSender(JSONObject json) {
			super(DataCenterHttpConnection.DataCenter.PLUS_POLLER, "/poller/VMwareDeepDiscoveryResultReceiver");
			this.jsonData = json;
		}
		
		@Override
		protected int transferData(HttpClientInterface httpClientConnection) throws Exception {
			
			headersPair = ServerCommunicationUtil.getInstance().getHeaders() ;
			EUMLog.logDeepDiscovery(getClass().getName()+" => url : "+url);
			try {
				Response rsp = httpClientConnection.PostXml(url.getFile(),jsonData.toString(), headersPair);
				EUMLog.logDeepDiscovery(getClass().getName()+" => Response : "+rsp.getStatusCode() +" : "+rsp.getData());
				// The raw HTTP status code is returned to the caller in AbstractDataSender.
				return rsp.getStatusCode();
			}catch(Exception e){
			    e.printStackTrace();
			    throw e;
			}
		}

	}

}

/*
 * Runs VDI or Nutanix discovery for one configuration on its own thread and posts the result as
 * JSON. scheduleNow builds a key from the credential fields, asks DiscoveryRequestSentCache
 * whether a request is due, and only then starts a thread on this object. run uses the same key to
 * skip work already under way in RunningThreadsCache, performs the discovery, and hands non-empty
 * JSON to VMWareDiscoveryDataSender. run reads the key that scheduleNow sets, so scheduleNow must
 * come first.
 */
package com.calvodex.eum.vservers.discovery;

import com.calvodex.eum.util.EUMLog;

public class DiscoveryTask implements Runnable  {

	private DiscoveryConfiguration discoveryConfig;
	private boolean isVdiDiscovery;
	private boolean isNutanixDiscovery;
	private String discoveryKey;
	private volatile Thread task;

	public DiscoveryTask(DiscoveryConfiguration config) {
		this.discoveryConfig = config;
		// String.matches needs the whole monitor type to equal one alternative, so "HORIZONVIEW"
		// matches but "HORIZONVIEW_X" does not; the VDI flag is tested before the Nutanix flag
		// both here and in run.
		this.isVdiDiscovery = config.getDiscoveringMonitorType().matches("HORIZONVIEW|CONNECTIONSERVER|VIRTUALDESKTOP");
		this.isNutanixDiscovery = config.getDiscoveringMonitorType().matches(DiscoveryUtil.NUTANIX_MONITORTYPES);
	}

	public void scheduleNow() {

		boolean discoveryNeeded = false;

		if(isVdiDiscovery){
			// With name "lab", host "h1" and domain "corp" the key is "lab_h1_corp"; the same key
			// later names the thread and the running-thread entry.
			discoveryKey = discoveryConfig.getVdiCredential().getName()+"_"+discoveryConfig.getVdiCredential().getHostName()+"_"+discoveryConfig.getVdiCredential().getDomain();
			discoveryNeeded = DiscoveryRequestSentCache.isDiscoveryRequestNeedToBeSent(discoveryKey);
		} 
		else if (isNutanixDiscovery) {
			if (discoveryConfig.getCredential().isVCenterCredential()) {
				discoveryKey = discoveryConfig.getCredential().getvCenterHostName()+"_"+discoveryConfig.getCredential().getHostName()+"_"
						+discoveryConfig.getCredential().getPort();
			}
			else {
				discoveryKey = discoveryConfig.getCredential().getHostName()+"_"+discoveryConfig.getCredential().getPort();
			}
			discoveryNeeded = DiscoveryRequestSentCache.isDiscoveryRequestNeedToBeSent(discoveryKey);
		}
		else {
			discoveryKey = discoveryConfig.getCredential().getHostName()+"_"+discoveryConfig.getCredential().getPort();
			discoveryNeeded = DiscoveryRequestSentCache.isDiscoveryRequestNeedToBeSent(discoveryKey);
		}
		
		// When the cache reports no request is due, no thread is created and run never executes.
		if(!discoveryNeeded){
			return;
		}

		task = new Thread(this);
		task.setName("DiscoveryTask_"+discoveryKey);
		task.start();
	}

	@Override
	public void run() {
		String json = null;
		// Guards against a second thread for the same key running while an earlier discovery for
		// it is still in progress.
		if(RunningThreadsCache.isAlreadyRunningThread(discoveryKey)){
			EUMLog.log("debug", "Ignoring DiscoveryTask as the thread:"+discoveryKey+" is already running.");
			return;
		}
		RunningThreadsCache.addRunningThread(discoveryKey);
		try {
			if(isVdiDiscovery){
				VdiDiscovery discovery = new VdiDiscovery();
				discovery.doDiscovery(discoveryConfig);
				json = discovery.getDiscoveredResources().toJSON();
			} else if (isNutanixDiscovery) {
				NutanixDiscovery discovery = new NutanixDiscovery();
				discovery.doDiscovery(discoveryConfig);
				json = discovery.getDiscoveredResources().toJSON();
			}
			// A null or empty result sends nothing; the key is still released in finally.
			if(json!=null && !"".equals(json)){
				Thread dataSender = new Thread(new VMWareDiscoveryDataSender(json, isVdiDiscovery, isNutanixDiscovery));
				// run() is called directly rather than start(), so the post completes on this
				// discovery thread before the key is removed.
				dataSender.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Removing the key in finally, even after an exception, keeps later runs for this
			// target from being skipped.
			RunningThreadsCache.removeRunningThread(discoveryKey);
		}

	}

}

/*
 * Lets NetUtils.startOpManager run as a Runnable task, logging around the call and discarding its
 * result.
 */
package com.calvodex.eum.network.datacollection;

import com.calvodex.eum.util.EUMLog;

class StartOpManager implements Runnable {
	@Override
	public void run() {
		EUMLog.log("AGENT"," startopmanager thread called");
		NetUtils.startOpManager();
		EUMLog.log("AGENT"," startopmanager thread end");
	}

}

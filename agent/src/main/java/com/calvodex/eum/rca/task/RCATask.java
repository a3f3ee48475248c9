package com.calvodex.eum.rca.task;

import com.calvodex.eum.mtr.datacollection.MTRTask;
import com.calvodex.eum.rca.datacollection.RCADataCollector;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one root-cause analysis off the request thread; RCADataCollector stores or posts the
 * result itself.
 */
public class RCATask extends TimerTask {

	private Hashtable config = null;
	private Logger logger = null;

	public RCATask(Hashtable config)
	{
		this.config = config;
		logger = Logger.getLogger("COMMONDC");
	}

	public void run()
	{
		try
		{
			logger.log(Level.INFO, "Running RCATask for mid : " + config.get("mid") + ", config : " + MTRTask.getFilteredConfig(config));
			HashMap rcaData = new RCADataCollector().startDatacollection(config);
			logger.log(Level.INFO, "RCATask completed for mid : " + config.get("mid") + ", collectionTime : " + config.get("collectionTime") + ", response : " + rcaData);
		}
		catch(Exception e)
		{
			// Catching everything keeps an exception from killing the java.util.Timer thread.
			logger.log(Level.INFO, "Exception while running RCATask for mid : " + config.get("mid") + ", config : " + MTRTask.getFilteredConfig(config) + " " + Util.getStackTrace(e));
		}
	}
}

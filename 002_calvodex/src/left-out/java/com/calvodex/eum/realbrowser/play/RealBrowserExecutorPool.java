/*
 * Builds a RealBrowserExecutor from a monitor's property table, registers it in a static map under
 * a script id, and runs it to produce the response map that PlayController sends back. Entries are
 * read by casting, so a missing or wrongly typed required entry throws; execute logs the exception
 * and returns null. getExecutorInstance looks up a registered executor by the same script id.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.python.core.PySystemState;

public class RealBrowserExecutorPool {

	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	PySystemState pySystemState;

	/**
	 * Keyed by the script id built in execute. The two static methods lock on the class, but
	 * direct use of this public field does not.
	 */
	public static HashMap<String, RealBrowserExecutor> executorPool = new HashMap<String, RealBrowserExecutor>();

	public static synchronized void addToRBMExecutorPool(String scriptId,
			RealBrowserExecutor rbmExecutor) {
		executorPool.put(scriptId, rbmExecutor);
	}

	/**
	 * Returns null when no executor is registered under the id.
	 */
	public static synchronized RealBrowserExecutor getExecutorInstance(String script_id) {
		if (executorPool.containsKey(script_id)) {
			return executorPool.get(script_id);
		} else {
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public Map<String, String> execute(Hashtable<Object, Object> monitorProperties) {
		Map<String, String> responseMap = null;
		RealBrowserExecutor rbm = new RealBrowserExecutor();
		try {
			LOG.log(Level.SEVERE,
					"Starting script execution with monitorProperties - "
							+ monitorProperties);
			String monitorId = monitorProperties.get("mid") + "";
			rbm.setMonitorId(monitorId);
			int browserType = (Integer) monitorProperties.get("bt");
			rbm.setBrowserType(browserType);
			int browserVersion = (Integer) monitorProperties.get("bv");
			rbm.setBrowserVersion(browserVersion);
			Long thinkTime = (Long) monitorProperties.get("tt");
			rbm.setThinkTime(thinkTime);
			int pageLoadTimeout = (Integer) monitorProperties.get("pglt");
			rbm.setPageLoadTimeout(pageLoadTimeout);
			boolean captureJSErrors = (Boolean) monitorProperties.get("jserr");
			rbm.captureJSErros(captureJSErrors);
			boolean isTestPlayBack = (Boolean) monitorProperties
					.get("isTestPlayBack");
			rbm.setTestPlayBack(isTestPlayBack);
			String locId = monitorProperties.get("locId") + "";
			rbm.setLocId(locId);
			Long collectionTime = (Long) monitorProperties.get("ct");
			rbm.setCollectionTime(collectionTime);
			// Example: mid 10000, locId 3 and ct 12379234239 give 10000_3_12379234239, so another
			// location or collection time gets its own entry, while a repeated id replaces the
			// earlier executor.
			String scriptId = monitorId + "_" + locId + "_" + collectionTime;
			rbm.setScriptId(scriptId);
			String scriptFileName = (String) monitorProperties.get("sfn");
			rbm.setScriptFileName(scriptFileName);
			Boolean isScreenShotDC = (Boolean) monitorProperties.get("ssDc");
			rbm.setScreenShotDc(isScreenShotDC);
			// Optional entries call their setter only when present and leave the executor
			// untouched otherwise.
			if (monitorProperties.get("scriptUpdated") != null) {
				Boolean isScriptUpdated = (Boolean) monitorProperties
						.get("scriptUpdated");
				rbm.setScriptUpdated(isScriptUpdated);
			}
			Boolean storeHTMLResponse = (Boolean) monitorProperties
					.get("storeHtmlResp");
			rbm.isHTMLResponseRequired(storeHTMLResponse);
			Boolean storeTroubleScreenShot = (Boolean) monitorProperties
					.get("storeTroubleScrnSht");
			rbm.isTroubleScreenShotRequired(storeTroubleScreenShot);

			// a current status of 5 maps to 1, anything else to 0
			if (monitorProperties.containsKey("currStat")) {
				int currentStatus = (Integer) monitorProperties.get("currStat");
				currentStatus = (currentStatus == 5) ? 1 : 0;
				rbm.setCurrentStatus(currentStatus);
			} else {
				rbm.setCurrentStatus(0);
			}

			if (monitorProperties.get("blockDomains") != null) {
				String blockDomains = (String) monitorProperties
						.get("blockDomains");
				rbm.setBlockDomains(blockDomains);
			}
			if (monitorProperties.get("postUrl") != null) {
				String postUrl = (String) monitorProperties.get("postUrl");
				rbm.setPostURL(postUrl);
			}
			String resolution = (String) monitorProperties.get("resolution");
			rbm.setResolution(resolution);
			// The local default of true is not passed to the executor, because the setter is
			// called only when the entry is present.
			String acceptUntrustedCertificates = "true";
			if (monitorProperties.get("acceptUntrustedCertificates") != null) {
				acceptUntrustedCertificates = (String) monitorProperties
						.get("acceptUntrustedCertificates");
				rbm.setAcceptUntrustedCertificates(acceptUntrustedCertificates);
			}
			// Registered before execute starts, so getExecutorInstance can find the executor
			// during the run.
			addToRBMExecutorPool(scriptId, rbm);
			responseMap = rbm.execute();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception occured in main method : " + e);
			e.printStackTrace();
		}
		return responseMap;
	}

	/**
	 * Sets the jython module path and eum.home, fills a property table with fixed values and runs
	 * one execution, ignoring the result.
	 */
	public static void main(String[] args) {
		// module search path for jython
		System.setProperty("python.path", "D:" + File.separator + "Site24x7"
				+ File.separator + "build" + File.separator + "RBM"
				+ File.separator + "AdventNet" + File.separator + "Sas"
				+ File.separator + "RealBrowser" + File.separator + "scripts");
		System.setProperty("eum.home", "D:" + File.separator + "Site24x7"
				+ File.separator + "build" + File.separator + "RBM"
				+ File.separator + "AdventNet" + File.separator + "Sas");
		Hashtable<Object,Object> monitorProperties = new Hashtable<Object, Object>();
		monitorProperties.put("mid", "10000");
		monitorProperties.put("bt", 1);
		monitorProperties.put("tt", 1000l);
		monitorProperties.put("pglt", 1000);
		monitorProperties.put("jserr", false);
		monitorProperties.put("isTestPlayBack", false);
		monitorProperties.put("locId", "3");
		monitorProperties.put("ct", 12379234239l);
		monitorProperties.put("sfn", "D:/Site24x7/build/RBM/AdventNet/Sas/testrun.py");
		monitorProperties.put("ssDc", true);
		monitorProperties.put("currStat",1);

		RealBrowserExecutorPool pool = new RealBrowserExecutorPool();
		pool.execute(monitorProperties);

	}

}

package com.calvodex.eum.vservers.vdi.horizonview;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.vdi.util.ScriptResponseBean;
import com.calvodex.eum.vservers.vdi.util.VDIUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects the Horizon View sessions in the background, as the session script can run for long.
 * Each call hands out the output of the last session run that finished for the monitor (once) and
 * starts the next run unless one is still going.
 */
public class HorizonSessionCollectionManager {

	private static final Map<String, String> RESULTS = new ConcurrentHashMap<String, String>();

	private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

	/**
	 * Null when no session run has finished since the last call.
	 */
	public static String getResult(final String mid, final String args) {
		String result = RESULTS.remove(mid);
		if (RUNNING.add(mid)) {
			Thread collector = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ScriptResponseBean scriptResponse = VDIUtil.executeScript(VDIUtil.HORIZONVIEW_SESSION_SCRIPT_PATH, args);
						if (scriptResponse.getExceptionMessage() == null && !scriptResponse.getResponse().isError()) {
							RESULTS.put(mid, scriptResponse.getResponse().getCommandOutput());
						} else {
							EUMLog.log("DEBUG", "HorizonSessionCollectionManager: session collection failed for mid=" + mid + " : " + scriptResponse.getExceptionMessage());
						}
					} finally {
						RUNNING.remove(mid);
					}
				}
			}, "HorizonSessionCollection_" + mid);
			collector.setDaemon(true);
			collector.start();
		}
		return result;
	}
}

/*
 * Deletes files whose names start with "RCA_" from the temp folder under the eum.home or
 * webnms.rootdir system property. It uses the threshold from OnPremisePollerConfig and logs any
 * failure instead of throwing.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerConfig;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;

public class TempFilePurger implements Runnable {

	@Override
	public void run() {
		try {
			File rootDir = new File((ObjectHolder.isSite24x7() || ObjectHolder.isProbe() ? System.getProperty("eum.home")
					: System.getProperty("webnms.rootdir")) + File.separator + "temp");
			Util.deleteOldFiles(rootDir,"RCA_",OnPremisePollerConfig.getTempFilePurgeThreshhold());
		} catch (Exception e) {
			EUMLog.log( "Exception on purging 1 day old RCA files");
		}
	}
}

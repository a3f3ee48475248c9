package com.calvodex.eum.testplatform.datacollection;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.reports.utilities.PollerReportStorageUtil;
import com.calvodex.eum.agent.reports.utilities.ReportConstants;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.testplatform.messageloop.TestPlatformMessageLoop;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs a test platform request: every check listed under "tests" (each with its own mt and
 * configuration) runs once, in parallel, on the run's pool in TestPlatformMessageLoop. The results
 * come back as one DC element (mt TESTPLATFORM, testId, ct) holding each check's DC; on a poller
 * they also go out as an immediate report.
 */
public class TestPlatformDataCollector implements DataCollectorInterface {

	private static final String MODULE = "AGENT";

	@Override
	public HashMap startDatacollection(Hashtable config) {
		long testId = Util.parseLong("" + config.get("testId"), 0L);
		long testTime = Util.parseLong("" + config.get("ct"), System.currentTimeMillis());
		List<Hashtable> tests = config.get("tests") instanceof List ? (List<Hashtable>) config.get("tests") : new ArrayList<Hashtable>();

		ExecutorService pool = TestPlatformMessageLoop.getInstance().createThreadPool(testId, testTime, tests.size());
		List<Future<HashMap>> results = new ArrayList<>();
		try {
			for (Hashtable test : tests) {
				results.add(pool.submit(() -> ObjectHolder.getDCInstance("" + test.get("mt")).startDatacollection(test)));
			}
			StringBuilder xml = new StringBuilder("<DC mt=\"TESTPLATFORM\" testId=\"").append(testId).append("\" ct=\"").append(testTime).append("\">");
			for (Future<HashMap> result : results) {
				try {
					HashMap report = result.get();
					if (report != null) {
						xml.append(AgentExecutor.fetchXMLResponseFromDCResult(report));
					}
				} catch (Exception e) {
					EUMLog.log(MODULE, "[ TestPlatform ] " + testId + " check failed or cancelled : " + e);
				}
			}
			xml.append("</DC>");

			if (ObjectHolder.isProbe()) {
				PollerReportStorageUtil.saveImmediateReport(ReportConstants.REPORT_COLLECTOR_APP_NAME + ServerAgentConstants.getAgentUniqueID() + "___TESTPLATFORM_" + testId, xml.toString());
			}
			HashMap response = new HashMap();
			response.put("xmlResponse", xml.toString());
			return response;
		} finally {
			TestPlatformMessageLoop.getInstance().removeThreadPool(testId, testTime);
		}
	}
}

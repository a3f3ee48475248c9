/*
 * Uploads metric reports to the server's "/plus/PollerFileCollector" path as multipart zip-file
 * posts, in a mode chosen by the constructor: an immediate send of a given report, a resend run
 * that posts one stored report file, or a default run that saves pending reports to files and
 * schedules a resend run. Resend results go to postResponseActions, which applies commands from
 * response headers, deletes the file on status 200 and reschedules while reports remain. A flag
 * held in ObjectHolder records whether a resend task is scheduled; initiateResendingOfData sets it
 * and resend runs clear it when they stop.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

class MetricDataSender extends AbstractDataSender {
	/**
	 * Set only by the one-argument constructor, and selects the resend path in transferData.
	 */
	private boolean sendReport = false;
	private boolean immediateDelivery = false;
	private String  immediateReport = "";
	MetricDataSender() {
		super();
		EUMLog.log("UPLOAD","[ Metric Sender - Reports Task Called ] ");
		// The collector path is appended to the base url inherited from AbstractDataSender.
		url = url + "/plus/PollerFileCollector";
	}
	
	/**
	 * The argument's value is not read; any call to this constructor turns on resend mode.
	 */
	MetricDataSender(boolean failedReports) {
		EUMLog.log("UPLOAD","[ Metric Sender - Reports Sending task initiated ] ");
		url = url + "/plus/PollerFileCollector";
		this.sendReport = true;
	}

	/**
	 * Only reports is read; any call to this constructor turns on immediate mode.
	 */
	MetricDataSender(boolean immediateSending,String reports) {
		EUMLog.log("UPLOAD","[ Metric Sender - Immediate sending of reports ] ");
		url = url + "/plus/PollerFileCollector";
		immediateDelivery = Boolean.TRUE;
		immediateReport = reports;
		
	}
	
	protected void transferData(HttpConnection conn) throws Exception {
		String report="";
		String filename="";
		String url="";
		Response rsp = null;
		try {
			params = ServerCommunicationUtil.getInstance().getRequestParams();
			URL urlobj = new URL(this.url);
			// getFile keeps the path and query string, so the post targets a path on the
			// connection's host rather than a full URL.
			url = urlobj.getFile();
			if(immediateDelivery) {
				report = immediateReport;
				// The report is written to a file first because uploads send a zip file; if the
				// post fails the file is not deleted here and a resend is requested.
				filename= ReportCollector.getInstance().
							saveReportData(report.toString(),true);
				rsp = postResponseToServer(filename,url, conn);
				if (rsp != null && rsp.getStatusCode() == 200) {
					ProbeUpdator.deleteIfFileExists(filename);
				} else {
					initiateResendingOfData();
				}
				// Returning here means immediate sends never reach postResponseActions, so their
				// response headers are not acted on.
				return;
			}
		
			if (sendReport) {
				if(!ReportCollector.isReportsAvailable()) {
					// Clearing the flag when nothing is stored lets a later failure schedule a new
					// resend task.
					ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
					return;
				}
				filename =ReportCollector.getInstance().
												getReportFileName();
				rsp = postResponseToServer(filename,url,conn);
			} else {
				// Each pending report is only saved to a file here; a resend task scheduled 1000
				// ms later uploads them, and rsp stays null on this path.
				ArrayList<String> reports = ReportCollector.getInstance()
						.getReportForHostinArray("s24x7+", "");
				if (reports.size() > 0) {					
					EUMLog.log("UPLOAD","========= Reports saved =========" + reports.size());
					for (int i = 0; i < reports.size(); i++) {
						filename= ReportCollector.getInstance().saveReportData(reports.get(i).toString(),false);
					}
					ObjectHolder.getInstance().getFailedReportSenderScheduleManager()
						.scheduleTask(new MetricDataSender(true), 1000, 0);
					return;
				}
			}
			if (sendReport) {
				// Only resend mode gets here with a response; the default path has either returned
				// or found no reports.
				postResponseActions(rsp,filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("UPLOAD","[ Metric Sender <==== Exception occured in sending data to server block ====> ]");
		}
	}

	/*
	 * handles the failed WMS Request Type if the Response is consolidated
	 */
	private void performFailedWMSTasks(Response rsp) {
		try {
			// The body is decoded with the platform default charset, and an empty body is skipped.
			String data = new String(rsp.getData());
			if(!data.equals("")){
				EUMLog.log("UPLOAD","<===== Metric Sender - Failed WMS Requests Handling  =====>");
				WMSAdapter.handleFailedWMSResponse(data);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Applies the actions requested in the response headers. On success the uploaded
	 * zip file is deleted and sending is rescheduled while reports remain; otherwise
	 * a resend of the data is initiated.
	 */
	private void postResponseActions(Response rsp,String filename) {
	
		// Each header check repeats the null test because rsp is null when the zip was corrupt.
		if(rsp != null && rsp.getHeader("currenttime") != null
				&& rsp.getHeader("tz") != null )
		Util.setServerAgentTimeDiff(rsp.getHeader("currenttime"),rsp.getHeader("tz"));
		
		// Server asked to disable the agent service
			if (rsp != null && rsp.getHeader("DISABLE_AGENT_SERVICE") != null
					&& rsp.getHeader("DISABLE_AGENT_SERVICE").equals("true")) {
				ProbeUpdator.shutDownAgent();
			}

			if (rsp != null && rsp.getHeader("RESTART_POLLER_SERVICE") != null
					&& rsp.getHeader("RESTART_POLLER_SERVICE").equals("true")) {
				ProbeUpdator.restartAgent();
			}
			
			if (rsp != null && rsp.getHeader("WMS_REINITIALIZE") != null
					&& rsp.getHeader("WMS_REINITIALIZE").equals("true")) {
				WMSAdapter.processReconnectRequest("WMS_REINITIALIZE");
			}

			if (rsp != null && rsp.getHeader("CONSOLIDATED_REQUESTS") != null 
					&& rsp.getHeader("CONSOLIDATED_REQUESTS").equals("true")) {
				performFailedWMSTasks(rsp);
			}
			
			// With status 200, a resend run that still finds reports schedules another run with no
			// delay, so each run uploads one file until none remain.
			if (rsp != null && rsp.getStatusCode() == 200) {
				ProbeUpdator.deleteIfFileExists(filename);
				// If failed reports task initiated and reports available After sending data.
				if (sendReport && ReportCollector.isReportsAvailable()) {
					try{
						EUMLog.log("UPLOAD","<===== Metric Sender - Reports available after posting to server so again scheduling =====>");
						ObjectHolder.getInstance()
							.getFailedReportSenderScheduleManager()
							.scheduleTask(new MetricDataSender(true), 0,0);
					}catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
					EUMLog.log("UPLOAD","[ Metric Sender]  All Reports Sending completed. So quit the sending Task");

				}
			} else {
				EUMLog.log("UPLOAD","[ Metric Sender - Problem in Sending report Response is null ]");
				if (rsp != null) {
					EUMLog.log("UPLOAD","[ Status Code - "+rsp.getStatusCode());
				}
				// The flag is cleared first so that initiateResendingOfData schedules a new task
				// 60000 ms later instead of finding one already marked.
				ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.FALSE);
				initiateResendingOfData();
			}
		}

	private Response postResponseToServer(String filename, String url,
			HttpConnection conn) {
		Response rsp;
		// A corrupt zip is deleted and null is returned, which postResponseActions treats as a
		// failed send.
		boolean isZipFileValid = Util.isValidZipFile(new File(filename));
		if (!isZipFileValid) {
			EUMLog.log("UPLOAD","[<======= Metric Data Sender - Zip file corrupted so removing =======>]" + filename );
			ProbeUpdator.deleteIfFileExists(filename);
			return null;
		}
		headersPair = ServerCommunicationUtil.getInstance().getHeaders();
		MultipartNVPair multiPartEntity[] = new MultipartNVPair[1];
		// The request carries one file part, named ZIP_FILE, beside the form fields and headers
		// from ServerCommunicationUtil.
		multiPartEntity[0] = new MultipartNVPair("ZIP_FILE", new File(filename));
		NVPair[] formPair = ServerCommunicationUtil.getInstance().getFormPair();
		rsp = conn.PostMultipart(url, formPair, multiPartEntity, headersPair);
		return rsp;
	}

	// Schedules the failed report sender unless it is already scheduled
	public void initiateResendingOfData() {
		try {
			EUMLog
					.log("UPLOAD","[ Metric Sender Save and initiate Data Resend Called ======> ]");
			if (!ObjectHolder.getInstance()
					.isFailedReportSenderTaskInitiated()) {	
				ObjectHolder.getInstance().setFailedReportSenderTaskInitiated(Boolean.TRUE);
				ObjectHolder.getInstance().getFailedReportSenderScheduleManager()
					.scheduleTask(new MetricDataSender(true), 60000L,0);
				EUMLog.log("UPLOAD","[ Metric Sender Failed report Sending Task scheduled Newly ========>]");
			}else {
				EUMLog.log("UPLOAD","[ Metric Sender Failed report Sending Task Scheduled Already ========>]");
			}
		} catch (Exception e) {
			// If reading or setting the flag throws, a resend task is still scheduled, without
			// touching the flag.
			try {
				ObjectHolder.getInstance()
					.getFailedReportSenderScheduleManager().scheduleTask(
							new MetricDataSender(true), 60000L,0);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
}

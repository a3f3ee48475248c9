/*
 * Builds, stores, finds, uploads and cleans up the zipped XML reports that the agent sends to its
 * server. saveReportToFile writes a report under a temporary ".lck" name and then renames it, so
 * the directory scans, which only match names starting with "s24_" and ending in ".zip", never see
 * a half-written file. A sender picks the oldest matching file with
 * getEarliestModifiedFileFromDirectory, and sendReportToServer posts it as a multipart form built
 * by getHeaders and getFormData. The server's status code and response headers then drive
 * postResponseActions, which can delete the report, adjust the agent's clock, or shut down,
 * restart or reconfigure the agent. The only shared mutable state is metricStatsLastSentTime,
 * which limits directory statistics to at most one upload per hour.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.commframework.WMSMessageProcessor;
import com.calvodex.eum.agent.reports.models.FileCountEarliestModifiedFile;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.DirectoryStream.Filter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Holds only static helpers and is never instantiated; callers use the class name directly.
 */
public class ReportUtil {

	/**
	 * Starts at the synchronized poller time when the class loads, so the first metric stats go
	 * out no sooner than one hour after load; getFormData reads and resets it.
	 */
	private static AtomicLong metricStatsLastSentTime = new AtomicLong(
			OnPremisePollerUtil.getPollerSynchronizedCurrentTime());

	/**
	 * Read once from the system property at class load, so it is null when the property is not
	 * set.
	 */
	public static final String EUM_HOME = System.getProperty("eum.home");
	private static final String PARAMETERS_VALUE_SEPERATOR = ";";
	private static final String EQUALS = "=";

	private static final String UNKNOWN_PARAM_VALUE = "UNKNOWN";

	/**
	 * The entry name is the file name up to its first dot, so "s24_a_1.zip.lck" stores a single
	 * entry named "s24_a_1"; a name with no dot makes substring(0, -1) throw, and that exception
	 * is logged and rethrown.
	 */
	public static void writeReportToFile(String zipFileName, String reportXMLString) throws Exception {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		boolean written = false;

		try {
			File reportFile = new File(zipFileName);
			fos = new FileOutputStream(zipFileName); // locked file
			zos = new ZipOutputStream(fos);

			String name = reportFile.getName();
			// Only the portion before the first dot is used, so every extension, including a
			// trailing ".lck", is dropped from the entry name.
			ZipEntry zipEntry = new ZipEntry(name.substring(0, name.indexOf(".")));
			zos.putNextEntry(zipEntry);
			zos.write(reportXMLString.getBytes());
			zos.closeEntry();
			written = true;
		} catch (Exception e) {
			LoggerUtil.REPORT_SENDER_LOGGER.error("Error writing report to zip file:" + zipFileName);
			LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
			throw e;
		} finally {
			// Nested finally blocks make the file stream close even if closing the zip stream
			// throws; a close failure is rethrown only when the write succeeded, so an earlier
			// write exception is not replaced by it.
			try {
				try {
					if (zos != null) zos.close();  //Zip stream and File stream have to be closed to release the lock on file.
				} finally {
					if (fos != null) fos.close();
				}
			} catch (Exception e) {
				LoggerUtil.REPORT_SENDER_LOGGER.error("ReportUtil : Error closing Output Streams");
				LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
				if (written) {
					throw e;
				}
			}
		}
	}

	/**
	 * Writing to "<name>.lck" first keeps the report invisible to ZIP_FILE_FILTER until the
	 * rename, because the temporary name ends in ".lck" rather than ".zip".
	 */
	public static void saveReportToFile(String fileName, String reportXMLString) throws Exception {
		String lockedZipFileName = new StringBuilder(fileName).append(".lck").toString();

		writeReportToFile(lockedZipFileName, reportXMLString);

		ReportUtil.renameFile(lockedZipFileName, fileName);
	}



	/**
	 * The boolean from renameTo is discarded, so callers get no signal when the rename does not
	 * happen.
	 */
	public static void renameFile(String originalFilename, String newFilename){
		File originalFile = new File(originalFilename);
		File renamedFile = new File(newFilename);
		originalFile.renameTo(renamedFile);
	}
	
	public static void moveFile(String originalFilePath, String newFilePath) {
		renameFile(originalFilePath, newFilePath);
	}	
	/**
	 * Accepts an entry by its name alone, with no check of whether it is a directory; for example
	 * "s24_x_5.zip" passes, while "s24_x_5.zip.lck" and "r_5.zip" do not.
	 */
	public static final Filter<Path> ZIP_FILE_FILTER=new Filter<Path>() {
		@Override
		public boolean accept(Path entry) throws IOException {
			String fileName=entry.getFileName().toString();
			if((fileName.startsWith("s24_"))&&(fileName.endsWith(".zip"))) {				
				return true;
			}
			return false;
		}		
	};

	public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(File directory) throws Exception {
		String directoryPath = directory.getAbsolutePath();
		return getEarliestModifiedFileFromDirectory(directoryPath);		
	}
	
	public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(File directory,int reportFileFetchIdentifier) throws Exception {
		String directoryPath = directory.getAbsolutePath();
		return getEarliestModifiedFileFromDirectory(directoryPath,reportFileFetchIdentifier);		
	}

	/**
	 * The count includes every matching file, and the file with the smallest lastModified is
	 * returned; because the comparison is a strict less-than, the first file seen wins a tie, in
	 * whatever order the directory stream returns entries. An empty directory yields a null file
	 * and a count of 0.
	 */
	public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(String directoryPath) throws Exception {	
		File earliestModifiedFile = null;
		int directoryFileCount=0;
		Path dir = FileSystems.getDefault().getPath(directoryPath);		
		DirectoryStream<Path> stream =  Files.newDirectoryStream(dir, ZIP_FILE_FILTER);
		try {
			long earliestModifiedTime = Long.MAX_VALUE;
			for (Path path : stream) {
				File currentfile = path.toFile();
				long currentLastModified = currentfile.lastModified();
				if (currentLastModified < earliestModifiedTime) {
					earliestModifiedTime = currentLastModified;
					earliestModifiedFile = currentfile;
				}
				directoryFileCount++;
			}
		} 
		finally 
		{
			stream.close();
		}
		FileCountEarliestModifiedFile directoryFileAndCount = new FileCountEarliestModifiedFile();
		directoryFileAndCount.setFile(earliestModifiedFile);
		directoryFileAndCount.setDirectoryfileCount(directoryFileCount);
		return directoryFileAndCount;
	}
	/**
	 * Assigns each file to one sender thread by a number taken from its name, using the number
	 * modulo the sender thread count. Example: "s24_abc_123456.zip" splits on "_" into a last part
	 * of "123456.zip", which gives 123456; with 4 threads, 123456 % 4 = 0, so only identifier 0
	 * may pick that file. Files whose number cannot be parsed are skipped and not counted, while
	 * files that belong to other identifiers are still counted.
	 */
	public static FileCountEarliestModifiedFile getEarliestModifiedFileFromDirectory(String directoryPath,int reportFileFetchIdentifier) throws Exception {	

		File earliestModifiedFile = null;
		int directoryFileCount=0;
		Path dir = FileSystems.getDefault().getPath(directoryPath);		
		DirectoryStream<Path> stream =  Files.newDirectoryStream(dir, ZIP_FILE_FILTER);
		try {
			long earliestModifiedTime = Long.MAX_VALUE;
			for (Path path : stream) {
				File currentfile = path.toFile();
				String fileName = currentfile.getName();
				Long nanoTime = null;
				try {
					String[] fileNameSplits = fileName.split("_");
					String nanoTimeString = fileNameSplits[fileNameSplits.length-1];
					// split takes a regular expression, so the dot in ".zip" matches any
					// character; here it removes the trailing extension from the numeric part.
					nanoTimeString = nanoTimeString.split(".zip")[0];
					nanoTime = Long.parseLong(nanoTimeString);
				}
				catch(Exception e){
					LoggerUtil.REPORT_SENDER_LOGGER.error("Error while getting nanotime from file :"+fileName+". Checking next file");
					e.printStackTrace();
					continue;
				}
				long currentLastModified = currentfile.lastModified();
				// The age test comes before the identifier test, so only files that belong to this
				// identifier can become the earliest file, but all parsed files are still counted.
				if (currentLastModified < earliestModifiedTime) {
					if(nanoTime%ReportConfigurationConstants.getReportSenderThreadCount() == reportFileFetchIdentifier) {
						earliestModifiedTime = currentLastModified;
						earliestModifiedFile = currentfile;
					}
				}
				directoryFileCount++;
			}
		} 
		finally 
		{
			stream.close();
		}
		FileCountEarliestModifiedFile directoryFileAndCount = new FileCountEarliestModifiedFile();
		directoryFileAndCount.setFile(earliestModifiedFile);
		directoryFileAndCount.setDirectoryfileCount(directoryFileCount);
		return directoryFileAndCount;
	}

	/**
	 * Only status 200 counts as valid; a null response or any other code, including other 2xx
	 * codes, returns false.
	 */
	public static boolean isResponseValid(Response response) {
		if (response != null && response.getStatusCode() == 200) {
			return true;
		}
		return false;
	}

	/**
	 * Steps run in a fixed order: report deletion on status 500 or a DELETE_REPORT header, clock
	 * sync from the currenttime and tz headers, then shutdown, restart, WMS reconnect,
	 * consolidated requests and config update, each triggered only by its header being exactly
	 * "true". Only the deletion step catches its own exceptions; a failure in a later step skips
	 * the steps after it and reaches the caller.
	 */
	public static void postResponseActions(Response response,File report) {
		if (response == null) {
			LoggerUtil.REPORT_SENDER_LOGGER.error("ReportUtil: response object obtained is null ");
			return;
		}
		try {
			int statusCode = response.getStatusCode();
			if (statusCode == 500) {
				LoggerUtil.REPORT_SENDER_LOGGER.info("Response obtained with status 500. Deleting report file:"+report);
				report.delete();
			}
			// This header is checked even after a 500 response has already removed the file; a
			// second delete of a missing file simply returns false.
			String deleteFileHeader = response.getHeader("DELETE_REPORT");
			if("true".equals(deleteFileHeader)){
				LoggerUtil.REPORT_SENDER_LOGGER.info("Response obtained with DELETE_REPORT in header. deleting report file:"+report);
				report.delete();
			}
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception deleting report file:"+report.getName());
			LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
		}

		String currentTimeHeader=response.getHeader("currenttime");
		String tzHeader=response.getHeader("tz");
		// Both headers must be present, because the time difference is computed from the server
		// time together with its time zone.
		if(currentTimeHeader!=null&&tzHeader!=null){
			Util.setServerAgentTimeDiff(currentTimeHeader, tzHeader);
		}

		String disableAgentHeader=response.getHeader("DISABLE_AGENT_SERVICE");
		if("true".equals(disableAgentHeader)){
			LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: DISABLE_AGENT_SERVICE is true. Shutting down agent.");
			ProbeUpdator.shutDownAgent();
		}

		String restartPollerServiceHeader=response.getHeader("RESTART_POLLER_SERVICE");
		if("true".equals(restartPollerServiceHeader)){
			LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: RESTART_POLLER_SERVICE is true. restarting agent.");
			ProbeUpdator.restartAgent();
		}

		String reinitWMSConnectionHeader=response.getHeader("WMS_REINITIALIZE");
		if("true".equals(reinitWMSConnectionHeader)){
			LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: WMS_REINITIALIZE is true. reinitializing agent.");
			WMSAdapter.getInstance().processReconnectRequest("WMS_REINITIALIZE");
		}

		String consolidatedRequestsHeader=response.getHeader("CONSOLIDATED_REQUESTS");
		if("true".equals(consolidatedRequestsHeader)){
			LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: CONSOLIDATED_REQUESTS is true. handling consolidated requests.");
			executeConsolidatedWMSRequests(response);
		}

		String updateConfigHeader=response.getHeader("UPDATE_CONFIG");
		if("true".equals(updateConfigHeader)){
			LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil: UPDATE_CONFIG is true. Contacting server for new config");
			WMSMessageProcessor.updateConfig();
		}
	}

	/**
	 * Executes the consolidated WMS requests carried in the response body.
	 */
	private static void executeConsolidatedWMSRequests(Response response) {
		// The body is decoded with the platform default charset; an empty body skips the WMS
		// handling entirely.
		String data = new String(response.getData());
		if(!"".equals(data)){
			LoggerUtil.REPORT_SENDER_LOGGER.info("ReportUtil - executing Consolidated WMS Requests");
			WMSAdapter.handleFailedWMSResponse(data);
		}
	}

	/**
	 * Fixed identity fields always come first, then optional fields taken from the file name and
	 * the hourly stats. Example: for "s24_PPK_key1_DC_5_9.zip", the text from "PPK_" splits to
	 * give key1 as propagatedPollerGroupKey, and the text from "DC_" gives 5 as dcCount.
	 */
	public static NVPair[] getFormData(File reportFile) throws Exception {

		ArrayList<NVPair> formPairArray=new ArrayList<NVPair>();
		formPairArray.add(new NVPair("custID",ServerAgentConstants.getCustomerID()));
		formPairArray.add(new NVPair("action","DATA_COLLECTION_ZIP"));
		formPairArray.add(new NVPair("category",""+ServerAgentConstants.getCategory()));
		formPairArray.add(new NVPair("agentUniqueID",""+ServerAgentConstants.getAgentUniqueID()));
		formPairArray.add(new NVPair("bno",Util.getBuildNo(ServerAgentConstants.getAgentVersion())));

		String reportFileName = reportFile.getName();
		int startIndex = reportFileName.indexOf("PPK_");
		if(startIndex != -1) {
			String mspUserKey = reportFileName.substring(startIndex, reportFileName.length()).split("_")[1];
			formPairArray.add(new NVPair("propagatedPollerGroupKey", mspUserKey));
		}

		try{
			long currentTime=OnPremisePollerUtil.getPollerSynchronizedCurrentTime();
			// Uses the synchronized poller clock, so it follows the server-adjusted time rather
			// than the raw local clock. The timestamp is reset only after the stats are added, so
			// a failure lets the next call try again.
			if(currentTime-metricStatsLastSentTime.get() >= TimeUnit.HOURS.toMillis(1)){
				LoggerUtil.REPORT_SENDER_LOGGER.info("Sending metric stats");
				String metricStats=getPollerMetricStats(reportFile);
				NVPair metricStatsFormPair=new NVPair("metricStats", metricStats);
				formPairArray.add(metricStatsFormPair);
				metricStatsLastSentTime.set(OnPremisePollerUtil.getPollerSynchronizedCurrentTime());
			}
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception adding metric stats to form data");
			LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
		}

		try{
			// When "DC_" is absent, indexOf returns -1 and substring(-1) throws; the catch logs
			// this and the form is sent without a dcCount pair.
			String dcCount = reportFileName.substring(reportFileName.indexOf("DC_"), reportFileName.length()).split("_")[1];
			formPairArray.add(new NVPair("dcCount", dcCount));
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception adding dc count to form data");
			LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
		}

		NVPair[] formPair=new NVPair[formPairArray.size()];
		formPair=formPairArray.toArray(formPair);
		return formPair;
	}

	/**
	 * Returns a fixed array of eight slots; the last slot is set only when the file name contains
	 * "PPK_", using the same extraction as getFormData.
	 */
	public static NVPair[] getHeaders(File file) {

		NVPair[] headersPair = new NVPair[8];
		headersPair[0] = new NVPair("Pragma", "no-cache");
		headersPair[1] = new NVPair("Accept",
				"text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
		headersPair[2] = new NVPair("Connection", "Keep-Alive");
		headersPair[3] = new NVPair("Accept-Language", "en-us");
		headersPair[4] = new NVPair("custID",ServerAgentConstants.getCustomerID());
		headersPair[5] = new NVPair("agentUniqueID",ServerAgentConstants.getMonAgentID());
		headersPair[6] = new NVPair("category",""+ServerAgentConstants.getCategory());

		String reportFileName = file .getName();
		int startIndex = reportFileName.indexOf("PPK_");
		if(startIndex != -1) {
			String mspUserKey = reportFileName.substring(startIndex, reportFileName.length()).split("_")[1];
			headersPair[7] = new NVPair("propagatedPollerGroupKey", mspUserKey);
		}

		return headersPair;
	}

	/**
	 * Proxy settings are applied only when proxying is enabled; a proxy port that is not numeric
	 * makes Integer.parseInt throw NumberFormatException out of this method.
	 */
	public static HttpConnection getConnection(String url) {
		HttpConnection httpConnection = new HttpConnection(url);
		httpConnection.setContext("probe");
		if (ServerAgentConstants.isProxyNeeded()) {
			String proxyHost = ServerAgentConstants.getProxyHost();
			int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
			String proxyUser = ServerAgentConstants.getProxyUser();
			String proxyPassword = ServerAgentConstants.getProxyPwd();
			httpConnection.setProxyDetails(proxyHost, proxyPort, proxyUser, proxyPassword);
		}
		return httpConnection;
	}	

	/**
	 * The agent counts as registered only when its ID is non-null and differs from both fixed
	 * strings tested here.
	 */
	public static boolean isAgentRegistered() {
		String agentUniqueID = ServerAgentConstants.getAgentUniqueID();
		if (agentUniqueID != null && !agentUniqueID.equals("SITE24X7") && !agentUniqueID.equals("SITE24X7NEW")) {
			return true;
		}
		return false;
	}
	/**
	 * Passes the same agent ID as both arguments of the server-down XML builder.
	 */
	public static String getPollerShutdownReport(String agentUniqueID) {
		return Util.getServerDownXml(agentUniqueID, agentUniqueID);
	}

	/**
	 * Counts the zip reports in each of the ten general, ten general-failed and two immediate
	 * directories, then joins them as "IR=n;GR0=n;...;GR9=n;IFR=n;GRF0=n;...;GRF9=n;", followed by
	 * the report's last-modified time and the poller process ID, each preceded by its label and
	 * separated by ";".
	 */
	private static String getPollerMetricStats(File reportFile) throws Exception {

		String generalReportDirectoryCount[] = new String[10]; 
		String generalFailedReportsDirectoryCount[] = new String[10]; 


		try{
			FileCountEarliestModifiedFile generalReportDirectoryFileCount = null;
			File generalReportDirectoryArray[] = ReportConfigurationConstants.getGeneralReportsDirectory();
			// An exception on any directory ends this loop, so that slot and the slots after it
			// stay null and are appended as the text "null".
			for(int i=0;i<10;i++) {
				generalReportDirectoryFileCount = getEarliestModifiedFileFromDirectory(generalReportDirectoryArray[i]);
				generalReportDirectoryCount[i] = String.valueOf(generalReportDirectoryFileCount.getDirectoryfileCount());
			}
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of general reports directory: "+ Util.getStackTrace(e));
		}

		String immediateReportsDirectoryCount="";
		try{
			FileCountEarliestModifiedFile immediateReportsDirectoryFileCount = getEarliestModifiedFileFromDirectory(ReportConfigurationConstants.getImmediateReportsDirectory());
			immediateReportsDirectoryCount=String.valueOf(immediateReportsDirectoryFileCount.getDirectoryfileCount());
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of immediate reports directory: "+ Util.getStackTrace(e));
			// An immediate-directory failure is reported as UNKNOWN, unlike the general
			// directories, whose failed slots stay null.
			immediateReportsDirectoryCount=UNKNOWN_PARAM_VALUE;
		}

		try{
			FileCountEarliestModifiedFile generalFailedReportDirectoryFileCount = null;
			File generalFailedReportDirectoryArray[] =ReportConfigurationConstants.getGeneralReportsFailedDirectory();
			for(int i=0;i<10;i++) {
				generalFailedReportDirectoryFileCount = getEarliestModifiedFileFromDirectory(generalFailedReportDirectoryArray[i]);
				generalFailedReportsDirectoryCount[i] = String.valueOf(generalFailedReportDirectoryFileCount.getDirectoryfileCount());
			}
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of general reports directory: "+ Util.getStackTrace(e));
		}

		String immediateFailedReportsDirectoryCount="";
		try{
			FileCountEarliestModifiedFile immediateFailedReportsDirectoryFileCount = getEarliestModifiedFileFromDirectory(ReportConfigurationConstants.getImmediateReportsFailedDirectory());
			immediateFailedReportsDirectoryCount= String.valueOf(immediateFailedReportsDirectoryFileCount.getDirectoryfileCount());
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception getting file count of immediate failed reports directory: "+ Util.getStackTrace(e));
			immediateFailedReportsDirectoryCount =UNKNOWN_PARAM_VALUE;
		}

		String agentDirectory=reportFile.getParentFile().getName();
		long lastModifiedTime=reportFile.lastModified();
		
		String processID = OnPremisePollerUtil.getOnPremisePollerProcessID();
		
		StringBuilder metricStatsStringBuilder=new StringBuilder();
		
		metricStatsStringBuilder.append("IR");
		metricStatsStringBuilder.append(EQUALS);
		metricStatsStringBuilder.append(immediateReportsDirectoryCount);
		metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		for(int i=0;i<10;i++) {
			metricStatsStringBuilder.append("GR"+i);
			metricStatsStringBuilder.append(EQUALS);
			metricStatsStringBuilder.append(generalReportDirectoryCount[i]);
			metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		}
		metricStatsStringBuilder.append("IFR");
		metricStatsStringBuilder.append(EQUALS);
		metricStatsStringBuilder.append(immediateFailedReportsDirectoryCount);
		metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		for(int i=0;i<10;i++) {
			metricStatsStringBuilder.append("GRF"+i);
			metricStatsStringBuilder.append(EQUALS);
			metricStatsStringBuilder.append(generalFailedReportsDirectoryCount[i]);
			metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		}
		metricStatsStringBuilder.append("ReportFileLastModifiedTime");
		metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		metricStatsStringBuilder.append(lastModifiedTime);
		metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		metricStatsStringBuilder.append("PollerProcessID");
		metricStatsStringBuilder.append(PARAMETERS_VALUE_SEPERATOR);
		metricStatsStringBuilder.append(processID);
		
		String metricStatsValue=metricStatsStringBuilder.toString();

		return metricStatsValue;	

	}

	/**
	 * The connection is shut down in the finally block before the response is handled, so
	 * postResponseActions works only on the data already held in the Response. If the post itself
	 * throws, the exception propagates and no post-response action runs.
	 */
	public static Response sendReportToServer(File file, String serverURL)
			throws Exception {

		Response rsp=null;
		HttpConnection conn=ReportUtil.getConnection(serverURL);
		try{
			conn.setTimeout(80000);
			conn.setSOTimeOut(80);
			MultipartNVPair[] multiPartEntity = new MultipartNVPair[1];
			multiPartEntity[0] = new MultipartNVPair("ZIP_FILE",file);//send file
			NVPair[] headersPair = ReportUtil.getHeaders(file);//headers
			NVPair []formData=ReportUtil.getFormData(file);//formdata
			rsp=conn.postMultipart(formData,multiPartEntity,headersPair);
		}
		finally{
			if(conn!=null){
				conn.shutdown("probe");//connection object has to be closed.
			}	
		}
		// Errors from the response actions are logged rather than thrown, so the caller still gets
		// the response after, for example, a failed restart call.
		try{
			//This method has to be called within try catch block. Because, in case of any exception, the code executing response has to continue.
			ReportUtil.postResponseActions(rsp,file);
		}
		catch(Exception e){
			LoggerUtil.REPORT_SENDER_LOGGER.error("Exception executing report sender post response actions.");
			LoggerUtil.REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
		}
		return rsp;
	}



	/**
	 * Returns true only when this call created the directory; a directory that already exists, a
	 * false return from mkdirs, or a caught exception all give false.
	 */
	public static boolean createDirectoryIfNotExists(File directory){
		if(!directory.exists()){
			LoggerUtil.REPORT_SENDER_LOGGER.info("Directory does not exist. Creating new directory:"+directory.getAbsolutePath());
			try{
				return directory.mkdirs();
			}catch(Exception e){
				LoggerUtil.REPORT_SENDER_LOGGER.error("Exception creating directory"+directory.getAbsolutePath());
			}
		}
		return false;
	}


	/**
	 * Accepts regular entries whose age on the local wall clock, not the synchronized poller
	 * clock, is greater than the threshold in milliseconds; for example, a threshold of 86400000
	 * accepts files last modified more than 24 hours ago.
	 */
	private static Filter<Path> getDirectoryStreamLastModifiedFilter(final Long threshold){
		final Long thresholdValue=threshold;
		final Filter<Path> lastModifiedDirectoryStreamFilter=new Filter<Path>() {

			public boolean accept(Path entry) throws IOException{
				FileTime fileTime=Files.getLastModifiedTime(entry);
				long fileTimemillis=fileTime.to(TimeUnit.MILLISECONDS);
				return (System.currentTimeMillis()-fileTimemillis)>thresholdValue&&(!Files.isDirectory(entry));
			}
		};
		return lastModifiedDirectoryStreamFilter;
	}

	public static void deleteReportFiles(File directory, Long lastModifiedThreshold) throws IOException{
		String filePath=directory.getAbsolutePath();
		deleteReportFiles(filePath, lastModifiedThreshold);
	}

	/**
	 * Deletes the aged files directly in the directory, without recursing into subdirectories; a
	 * failure on one file is logged and the loop moves on to the next.
	 */
	public static void deleteReportFiles(String directoryPath, Long lastModifiedThreshold) throws IOException{
		Path dir = FileSystems.getDefault().getPath(directoryPath);	
		Filter<Path> lastModifiedFilter = getDirectoryStreamLastModifiedFilter(lastModifiedThreshold);
		DirectoryStream<Path> stream =  Files.newDirectoryStream(dir,lastModifiedFilter);
		try {
			for (Path path : stream) {
				File reportFile=path.toFile();
				try{
					// The filter already rejects directories, so this branch is only a guard: it
					// logs and dumps a stack trace rather than deleting anything.
					if(reportFile.isDirectory()){
						LoggerUtil.REPORT_SENDER_LOGGER.error("ReportUtil : Obtained directory instead of a file to delete:"+reportFile.getName());
						Thread.dumpStack();								
					}
					else{
						reportFile.delete();
					}
				}catch(Exception e){
					//This catch block has been added to continue the deletion of other files in case of any problem deleting a file.
					LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error("Unable to delete file:"+reportFile.getName()+"Continuing with other files");
					LoggerUtil.FAILED_REPORT_SENDER_LOGGER.error(Util.getStackTrace(e));
				}
			} 
		} finally {
			stream.close();
		}
	}


	/**
	 * Empties all 22 report directories but keeps the directories themselves; the first
	 * cleanDirectory failure stops the method, leaving the remaining directories untouched.
	 */
	public static void deleteAllReportFiles() throws IOException{
		File generalReportDirectories[] = ReportConfigurationConstants.getGeneralReportsDirectory();
		File generalFailedReportDirectories[] = ReportConfigurationConstants.getGeneralReportsFailedDirectory();

		for(int i=0;i<10;i++) {
			FileUtils.cleanDirectory(generalReportDirectories[i]);
			FileUtils.cleanDirectory(generalFailedReportDirectories[i]);
		}
		
		FileUtils.cleanDirectory(ReportConfigurationConstants.getImmediateReportsDirectory());
		FileUtils.cleanDirectory(ReportConfigurationConstants.getImmediateReportsFailedDirectory());
	}

	/**
	 * Report number 0 maps to the base folder "reports_general", and any other number is appended
	 * to it, for example 3 gives "reports_general3".
	 */
	public static String getGeneralReportFolderFromReportNumber(int reportNumber) {
		return reportNumber != 0 ? "reports_general"+reportNumber : "reports_general";

	}
}

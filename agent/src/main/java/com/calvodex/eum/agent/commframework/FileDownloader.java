/*
 * Downloads one file through a fixed pipeline and runs it as a Runnable. It builds an HTTP client
 * and an empty destination file. It may query a download recorder endpoint for a source URL, a
 * checksum URL or the content itself, then streams the content to disk. It can then compare a
 * remote checksum, unzip the file, and finally delete it. Subclasses add headers and params to
 * each of the three requests and receive a Status callback at each stage. Settings and results
 * live in public fields set before run and read afterwards, and each step reads flags left by the
 * steps before it.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.http5lite.Http5Client;
import com.calvodex.eum.agent.http5lite.Http5Request;
import com.calvodex.eum.agent.http5lite.Http5Response;
import com.calvodex.eum.agent.util.BufferSize;
import com.calvodex.eum.agent.util.Downloader;
import com.calvodex.eum.agent.util.ProgressSize;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZipUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Each instance carries the settings and results of one run in its fields, so callers configure
 * the public fields before run and read the getters after it.
 */
public abstract class FileDownloader implements Runnable{

	private static final String LOG_MODULE = "DOWNLOAD";
	private static final String LOG_PREFIX = "[FileDownloader] : ";

	// Download Variables.
	public String presentWorkingDirectory = System.getProperty("eum.home");
	public String updateDirectory = "update";
	/**
	 * When true, the first request goes to the recorder endpoint, and its body becomes the
	 * download if no source URL header overrides it.
	 */
	public boolean useDownloadRecorder = true;
	public String sourceURL = null;
	/**
	 * Name of the recorder response header that carries the source URL; a matching field names the
	 * checksum URL header.
	 */
	public String sourceURLHeader = "headerurl";
	public InputStream sourceContentStream = null;
	public String destinationFileName = "update.zip";
	public File destinationFile = null;
	public BufferSize bufferSize = BufferSize.KB_5;
	public ProgressSize progressSize = ProgressSize.MB_25;
	/**
	 * Only positive values run the download on the shared scheduler with a time limit; zero or
	 * negative values run it on the calling thread with no limit.
	 */
	public long maxDownloadTimeInSeconds = -1;
	public boolean isFileDownloaded = false;

	// CheckSum Variables.
	public boolean validateCheckSum = false;
	/**
	 * Decides validity when the checksum URL returns an empty body, because then there is nothing
	 * to compare.
	 */
	public boolean allowEmptyCheckSum = false;
	public String checkSumUrl = null;
	public String checkSumURLHeader = "checksumurl";
	public String checkSumValue = null;
	public boolean isValidCheckSum = false;

	// UnZip Variables.
	public boolean unzipAfterDownload = false;
	/**
	 * Copied from presentWorkingDirectory when the field initializers run, so changing that field
	 * later does not move the unzip location.
	 */
	public String unzipLocation = presentWorkingDirectory;
	public String unzipFolderInSource = null;
	public String unzipToNewFolder = null;
	public boolean unzipCompleted = false;

	/**
	 * Kept open across steps because its body stream may be the download source; performAction
	 * closes it at the end.
	 */
	public Http5Response downloadRecorderResponse = null;

	private Http5Client http5Client = null;

	/**
	 * Both timeouts are applied to each of the three requests.
	 */
	public long connectTimeoutInSeconds = 30;
	public long responseTimeoutInSeconds = 120;
	public boolean trustAllCertificates = false;

	// Abstract methods

	// For Download Recorder
	public abstract List<Header> getDownloadRecorderHeadersFromChild();
	public abstract List<NameValuePair> getDownloadRecorderParamsFromChild();

	// For Downloading File
	public abstract List<Header> getDownloadFileHeadersFromChild();
	public abstract List<NameValuePair> getDownloadFileParamsFromChild();

	// For CheckSum URL
	public abstract List<Header> getCheckSumHeadersFromChild();
	public abstract List<NameValuePair> getCheckSumParamsFromChild();

	// Status Update
	public abstract void updateStatus(Status status);

	// Download TimeOut
	public abstract void setMaxDownloadTimeInSeconds(long maxDownloadTimeInSeconds);

	// update statuses
	public enum Status {
		STARTED,
		COMPLETED,
		DOWNLOAD_START,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
		CHECKSUM_START,
		CHECKSUM_VALID,
		CHECKSUM_INVALID,
		UNZIP_START,
		UNZIP_COMPLETE,
		UNZIP_FAILED
	}

	@Override
	public void run() {
		performAction();
	}

	/**
	 * The order matters: the client and file must exist before downloading, and the delete in
	 * postDownloadActions must come after unzip has read the archive.
	 */
	public void performAction(){
		try{
			updateStatus(Status.STARTED);
			preDownloadActions();
			downloadActions();
			postDownloadActions();
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in performAction : " + e.getMessage());
			e.printStackTrace();
		}finally{
			if(Objects.nonNull(http5Client)){
				http5Client.close();
			}
			if(Objects.nonNull(downloadRecorderResponse)){
				downloadRecorderResponse.close();
			}
			// Sent from the finally block, so listeners get COMPLETED even when a step threw.
			updateStatus(Status.COMPLETED);
		}
	}

	private void preDownloadActions(){
		buildHttp5Client();
		createDestinationFile();
	}

	private void buildHttp5Client(){
		// The client is created only while the field is null, so repeated calls in one run share a
		// single connection pool.
		if(Objects.isNull(http5Client)) {
			try{
				http5Client = new Http5Client();
				http5Client.build(trustAllCertificates);
			}catch (Exception e){
				EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in buildHttp5Client : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private void createDestinationFile(){
		// With the defaults this is <eum.home>/update/update.zip, so the parent directory is never
		// null.
		destinationFile = new File(presentWorkingDirectory, updateDirectory + File.separator + destinationFileName);
		try{
			// createNewFile returns false for an existing file, so any leftover from an earlier
			// run is deleted first.
			if(destinationFile.exists()) deleteDestinationFile();

			if(!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()){
				throw new Exception("Failed to create parent directories");
			}

			if(!destinationFile.createNewFile()){
				throw new Exception("Failed to create destination file");
			}
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in createDestinationFile : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void downloadActions(){
		fetchFromDownloadRecorder();
		performDownload();
		performCheckSum();
		performUnzip();
	}

	private void fetchFromDownloadRecorder(){
		if(!useDownloadRecorder) {
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Skipping : fetchFromDownloadRecorder");
			return;
		}

		try{
			Http5Request request = new Http5Request(Method.GET,
					S247PollerCommunicationUtil.getPlusServerURL() + ServerAgentConstants.dr_url, getDownloadRecorderHeaders(),
					getDownloadRecorderParams());
			request.setConnectTimeout(connectTimeoutInSeconds, TimeUnit.SECONDS);
			request.setResponseTimeout(responseTimeoutInSeconds, TimeUnit.SECONDS);
			// Headers are read even from a non-success response, but its body becomes the source
			// stream only on success.
			downloadRecorderResponse = new Http5Response(http5Client.executeHttpRequest(request.build()));
			extractDownloadURL();
			if(validateCheckSum) extractCheckSumURL();
			if(downloadRecorderResponse.isSuccess()) setSourceContentStream(downloadRecorderResponse.getInputStream());
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in fetchFromDownloadRecorder : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void extractDownloadURL(){
		sourceURL = downloadRecorderResponse.getHeader(sourceURLHeader);
	}

	public void extractCheckSumURL(){
		checkSumUrl = downloadRecorderResponse.getHeader(checkSumURLHeader);
	}

	public void setSourceContentStream(InputStream inputStream){
		sourceContentStream = inputStream;
	}

	private void performDownload(){

		// Starts as the recorder response, so when no source URL is used the finally block closes
		// the response whose body was just streamed.
		Http5Response tempResponse = downloadRecorderResponse;

		try{
			updateStatus(Status.DOWNLOAD_START);

			// A non-empty source URL replaces the recorder body; a failed fetch sets the stream to
			// null, so nothing is written and DOWNLOAD_FAILED is reported.
			if(Objects.nonNull(sourceURL) && !sourceURL.isEmpty()){
				Http5Request tempRequest = new Http5Request(Method.GET, sourceURL, getDownloadFileHeaders(),
						getDownloadFileParams());
				tempRequest.setConnectTimeout(connectTimeoutInSeconds, TimeUnit.SECONDS);
				tempRequest.setResponseTimeout(responseTimeoutInSeconds, TimeUnit.SECONDS);
				tempResponse = new Http5Response(http5Client.executeHttpRequest(tempRequest.build()));
				setSourceContentStream(tempResponse.isSuccess() ? tempResponse.getInputStream() : null);
			}

			if(Objects.nonNull(sourceContentStream)){
				Downloader downloader = new Downloader(bufferSize, progressSize, sourceContentStream, destinationFile);
				// For example, a limit of 600 logs "600 Seconds | 10 Minutes" and waits at most
				// 600 seconds for the scheduled Downloader.
				if(maxDownloadTimeInSeconds > 0){
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "-----------------------------------------------------------------");
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "MAX DOWNLOAD TIME : " + maxDownloadTimeInSeconds + " Seconds | " + TimeUnit.SECONDS.toMinutes(maxDownloadTimeInSeconds) + " Minutes");
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "-----------------------------------------------------------------");
					boolean isTaskDoneWithinMaxDownloadTime = processFuture(ServerCommunicationService.getCommunicationScheduler().scheduleTask(downloader, 1000, -1));
					// The file counts as downloaded only if the wait ended in time without
					// cancellation and the Downloader itself reports success.
					isFileDownloaded = isTaskDoneWithinMaxDownloadTime && downloader.isDownloaded();
				}else{
					downloader.run();
					isFileDownloaded = downloader.isDownloaded();
				}
			}
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in performDownload : " + e.getMessage());
			e.printStackTrace();
		}finally {
			if(Objects.nonNull(tempResponse)){
				tempResponse.close();
				EUMLog.log(LOG_MODULE, LOG_PREFIX + "tempResponse closed.");
			}
			// Closed here as well, so the stream cannot be reused by later steps.
			if(Objects.nonNull(sourceContentStream)){
				try{
					sourceContentStream.close();
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "sourceContentStream closed.");
				}catch (Exception e){
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in closing Response Content Stream : " + e.getMessage());
					e.printStackTrace();
				}
			}
			updateStatus(isFileDownloaded ? Status.DOWNLOAD_COMPLETE : Status.DOWNLOAD_FAILED);
		}
	}

	/**
	 * Returns true only when get finishes within maxDownloadTimeInSeconds and the future was not
	 * cancelled. A timeout or any other failure, such as an execution error or an interrupt, falls
	 * through to cancel(true), which interrupts the running download, and returns false.
	 */
	private boolean processFuture(final ScheduledFuture<?> future){
		try{
			future.get(maxDownloadTimeInSeconds, TimeUnit.SECONDS);
			return !future.isCancelled();
		}catch (TimeoutException toe){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "-----------------------------------------------------------------");
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "MAX DOWNLOAD TIME EXCEEDED : " + System.currentTimeMillis());
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "-----------------------------------------------------------------");
			toe.printStackTrace();
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in processFuture : " + e.getMessage());
			e.printStackTrace();
		}
		EUMLog.log(LOG_MODULE, LOG_PREFIX + "-----------------------------------------------------------------");
		EUMLog.log(LOG_MODULE, LOG_PREFIX + "CANCEL SIGNAL SENT TO DOWNLOAD PROCESS : " + future.cancel(true));
		EUMLog.log(LOG_MODULE, LOG_PREFIX + "-----------------------------------------------------------------");
		return false;
	}

	private void performCheckSum(){
		if(!validateCheckSum) {
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Skipping : performCheckSum");
			return;
		}

		Http5Response tempResponse = null;

		try{
			updateStatus(Status.CHECKSUM_START);

			// When the download failed or no checksum URL arrived, no request is made and
			// isValidCheckSum keeps its value (false on a fresh instance), so the finally block
			// reports CHECKSUM_INVALID.
			if(isFileDownloaded && Objects.nonNull(checkSumUrl) && !checkSumUrl.isEmpty()){
				Http5Request tempRequest = new Http5Request(Method.GET, checkSumUrl, getCheckSumHeaders(),
						getCheckSumParams());
				tempRequest.setConnectTimeout(connectTimeoutInSeconds, TimeUnit.SECONDS);
				tempRequest.setResponseTimeout(responseTimeoutInSeconds, TimeUnit.SECONDS);
				tempResponse = new Http5Response(http5Client.executeHttpRequest(tempRequest.build()));
				if(tempResponse.isSuccess()){
					checkSumValue = tempResponse.getContentString();
					EUMLog.log(LOG_MODULE, LOG_PREFIX + "CheckSum obtained from URL : " + checkSumValue);
					// A null body is invalid, an empty body defers to allowEmptyCheckSum, and
					// anything else must equal the local checksum exactly. findCheckSum returns ""
					// on failure, so a non-empty remote value never matches a file that could not
					// be read.
					isValidCheckSum = Objects.nonNull(checkSumValue) && (checkSumValue.isEmpty() ?
							allowEmptyCheckSum :
							checkSumValue.equals(findCheckSum(destinationFile.getAbsolutePath())));

					if(!isValidCheckSum) {
						// Removing the rejected file and clearing the flag keeps performUnzip from
						// extracting it.
						deleteDestinationFile();
						isFileDownloaded = false;
					}
				}
			}
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in performCheckSum : " + e.getMessage());
			e.printStackTrace();
		}finally {
			if(Objects.nonNull(tempResponse)){
				tempResponse.close();
			}
			// Covers the skipped-fetch and exception paths too, so any invalid outcome disables
			// the unzip step.
			if(!isValidCheckSum) isFileDownloaded = false;
			updateStatus(isValidCheckSum ? Status.CHECKSUM_VALID : Status.CHECKSUM_INVALID);
		}
	}

	public String findCheckSum(String filePath){
		try{
			String checkSum = Util.findCheckSum(filePath);
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "CheckSum obtained from file : " + checkSum);
			return checkSum;
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in findCheckSum : " + e.getMessage());
			e.printStackTrace();
		}
		// An empty string marks failure, so a caller cannot tell it apart from an empty checksum.
		return "";
	}

	public void performUnzip(){
		if(!unzipAfterDownload) {
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Skipping : performUnzip");
			return;
		}
		try{
			updateStatus(Status.UNZIP_START);
			// Extraction runs only after a successful download that passed the checksum when one
			// was required; otherwise unzipCompleted stays false and UNZIP_FAILED is reported.
			if(isFileDownloaded) unzipCompleted = unzipDownloadedFile();
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in performUnzip : " + e.getMessage());
			e.printStackTrace();
		}finally {
			updateStatus(unzipCompleted ? Status.UNZIP_COMPLETE : Status.UNZIP_FAILED);
		}
	}

	public boolean unzipDownloadedFile(){
		// Public and non-private, so a subclass can replace the extraction; performUnzip takes the
		// returned boolean as unzipCompleted.
		return ZipUtil.decompress(destinationFile.getAbsolutePath(),  unzipFolderInSource, unzipLocation, unzipToNewFolder);
	}

	private void postDownloadActions(){
		// The archive is removed once the steps have finished, so after a successful run only the
		// unzipped content stays on disk.
		deleteDestinationFile();
	}

	private boolean deleteDestinationFile(){
		try{
			boolean deleted = destinationFile.delete();
			// If the first delete fails while the file still exists, the thread sleeps 10 seconds
			// and tries once more, so this can block the caller for that long.
			if (!deleted && destinationFile.exists()) {
				Thread.sleep(10000);
				deleted = destinationFile.delete();
			}
			return deleted;
		}catch (Exception e){
			EUMLog.log(LOG_MODULE, LOG_PREFIX + "Exception in deleteDestinationFile : " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	private List<Header> getHeaders(List<Header> additionalHeaders){
		// The four common headers come first and child headers are appended; duplicate names are
		// not merged.
		List<Header> headers = new ArrayList<>(getCommonHeaders());
		if(additionalHeaders != null) headers.addAll(additionalHeaders);
		return headers;
	}

	private List<NameValuePair> getParams(List<NameValuePair> additionalParams){
		// For now no common params. Just formatting additionalParams to List if its not already initialized.
		List<NameValuePair> params = new ArrayList<>();
		if(additionalParams != null) params.addAll(additionalParams);
		return params;
	}

	private List<Header> getCommonHeaders(){
		List<Header> commonHeaders = new ArrayList<>();
		commonHeaders.add(new BasicHeader("Pragma", "no-cache"));
		commonHeaders.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,application/gzip;q=0.9,*/*;q=0.8"));
		commonHeaders.add(new BasicHeader("Connection", "Keep-Alive"));
		commonHeaders.add(new BasicHeader("Accept-Language", "en-us"));
		return  commonHeaders;
	}

	private List<Header> getDownloadRecorderHeaders(){
		return getHeaders(getDownloadRecorderHeadersFromChild());
	}

	private List<NameValuePair> getDownloadRecorderParams(){
		List<NameValuePair> params = new ArrayList<>();
		// These fixed params identify the customer, agent, platform, JVM data model and Java
		// version; child params are appended after them.
		params.add(new BasicNameValuePair("custID", ServerAgentConstants.getCustomerID()));
		params.add(new BasicNameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID()));
		params.add(new BasicNameValuePair("platform", ServerAgentConstants.getAgentPlatform()));
		params.add(new BasicNameValuePair("bitsize", System.getProperty("sun.arch.data.model")));
		params.add(new BasicNameValuePair("jreversion", System.getProperty("java.version")));
		params.addAll(getDownloadRecorderParamsFromChild());
		return getParams(params);
	}

	private List<Header> getDownloadFileHeaders(){
		return getHeaders(getDownloadFileHeadersFromChild());
	}

	private List<NameValuePair> getDownloadFileParams(){
		return getParams(getDownloadFileParamsFromChild());
	}

	private List<Header> getCheckSumHeaders(){
		return getHeaders(getCheckSumHeadersFromChild());
	}

	private List<NameValuePair> getCheckSumParams(){
		return getParams(getCheckSumParamsFromChild());
	}

	/**
	 * These getters report the outcome only after run has finished; before that they return the
	 * initial false values.
	 */
	public boolean isFileDownloaded(){
		return isFileDownloaded;
	}

	public boolean isValidCheckSum(){
		return isValidCheckSum;
	}

	public boolean isUnzipCompleted(){
		return unzipCompleted;
	}
}

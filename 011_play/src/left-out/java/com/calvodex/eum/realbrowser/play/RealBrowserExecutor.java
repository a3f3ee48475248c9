/*
 * Runs a recorded browser script through an embedded Jython interpreter and turns the step results
 * it leaves behind into a report map. executeScript gets the Python source from readScriptContent,
 * which is a fixed driver preamble built from the setters' values plus the decrypted script lines,
 * each prefixed with "driver.". It runs that source on its own thread and polls the thread once a
 * second. postResults stores the step list, content-check properties and JS errors in fields.
 * generateReport then combines those with the availability, errorCode and reason fields that the
 * script thread may have set, so execute calls executeScript and then generateReport, and the
 * setters must be called before either. Screenshot, HTML and JSON files under the RealBrowser
 * folders are collected, zipped, reported and deleted as part of building the report.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.util.FileEncryptUtil;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.PyTraceback;
import org.python.util.PythonInterpreter;

public class RealBrowserExecutor {

	/**
	 * Root of every output path below. If the eum.home property is unset, string concatenation
	 * makes these paths begin with "null".
	 */
	private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR+"RealBrowser"+File.separator+"ScreenShots"+File.separator;
	private static final String HTML_DIRECTORY = SERVER_DIR+"RealBrowser"+File.separator+"HTMLContent"+File.separator;
	private static final String JSON_DIRECTORY = SERVER_DIR+"RealBrowser"+File.separator+"Json"+File.separator;

	/**
	 * Starts true and is only ever set to false: by the first unavailable step in generateReport,
	 * or by a script or setup failure in executeScript. The Jython thread can write it while the
	 * caller reads it later.
	 */
	private boolean availability = true;
	/**
	 * 0 means no error recorded yet. executeScript's handlers only assign 9011 or 9014 while it is
	 * still 0, so their first assignment wins, but generateReport overwrites it with the failed
	 * step's own code.
	 */
	private int errorCode = 0;
	private HashMap<String,String> errorVariables;
	private Long responseTime = 0L;
	private String screenShotfilePath = null;
	private String content;
	/**
	 * Collects one stats object per reported step and becomes urlStats in the stat JSON file.
	 * Because it is a field, its entries accumulate for the life of this object.
	 */
	private JSONArray stepStatsArray = new JSONArray();
	private Long failedStepId;
	private int failedActionId;
	private String failedURL;
	private String reason;
	private String jsErrors;
	private boolean updateScriptFromIntelligentPlay = false;
	private Properties contentCheckProps;
	private Thread jythonThread;
	/**
	 * volatile so that the poll loop in executeScript sees a value written by postResults on
	 * another thread.
	 */
	private volatile boolean killForcefully = false;

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public void setBrowserType(int browserType) {
		this.browserType = browserType;
	}

	public void setBrowserVersion(int browserVersion) {
		this.browserVersion = browserVersion;
	}

	public void setThinkTime(Long thinkTime) {
		this.thinkTime = thinkTime;
	}

	private String monitorId;
	private int browserType;
	private int browserVersion;
	private Long thinkTime;
	private int pageLoadTimeout = 30;

	public void setPageLoadTimeout(int pageLoadTimeout) {
		this.pageLoadTimeout = pageLoadTimeout;
	}

	private String locId;
	public void setLocId(String locId) {
		this.locId = locId;
	}

	private Long collectionTime;
	public void setCollectionTime(Long collectionTime) {
		this.collectionTime = collectionTime;
	}

	private String scriptId;
	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	private String scriptFileName;
	public void setScriptFileName(String scriptFileName) {
		this.scriptFileName = scriptFileName;
	}

	private boolean isScreenShotDC = false;
	public void setScreenShotDc(boolean isScreenShotDC) {
		this.isScreenShotDC = isScreenShotDC;
	}

	private boolean storeHTMLResponse = false;
	/**
	 * A setter despite its name: it stores the flag that lets generateReport write the HTML
	 * content file, and the flag is also passed to the script.
	 */
	public void isHTMLResponseRequired(boolean storeHTMLResponse) {
		this.storeHTMLResponse = storeHTMLResponse;
	}

	private boolean storeTroubleScreenShot = false;
	public void isTroubleScreenShotRequired( boolean storeTroubleScreenShot) {
		this.storeTroubleScreenShot = storeTroubleScreenShot;
	}

	private boolean captureJSErros = false;
	public void captureJSErros(boolean captureJSErrors) {
		this.captureJSErros = captureJSErrors;
	}

	private boolean isTestPlayBack = false ;
	public void setTestPlayBack(boolean isTestPlayBack) {
		this.isTestPlayBack = isTestPlayBack;
	}

	/**
	 * Default 1. generateReport writes the HTML file or picks a single trouble screenshot only
	 * when this is 1.
	 */
	private int currentStatus = 1;
	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	private String blockDomains = "";
	public void setBlockDomains(String blockDomains) {
		this.blockDomains = blockDomains;
	}

	private String postURL = "";
	public void setPostURL(String postURL) {
		this.postURL = postURL;
	}
	
	private String resolution = "";
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	
	/**
	 * Set through Boolean.parseBoolean, so any value other than a case-insensitive "true", null
	 * included, turns it false.
	 */
	private boolean acceptUntrustedCertificates = true; 
	
	public boolean isAcceptUntrustedCertificates() {
		return acceptUntrustedCertificates;
	}
	
	public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
		this.acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
	}	

	/**
	 * Builds the report only after executeScript returns, which happens once the script thread has
	 * ended or been interrupted. It returns null if generateReport throws or returns null itself.
	 */
	public Map<String, String> execute(){

		Map response = null;

		try {
			executeScript();
			response = generateReport();
			RBMLog.log(monitorId + " Final Error Code is  " + errorCode);
		} catch (Exception e) {
			RBMLog.log(monitorId + " Exception occured in main method : " + e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Stays at -1 until an available step is seen. Each step's getStepResponseTime receives it,
	 * and it is replaced by that step's time unless the returned map marks the value as isSame.
	 */
	private long prevRespTime = -1;
	ArrayList<TransactionStep> transactionResult = null;

	/**
	 * Same as the five-argument form with killForcefully false, so the poll loop keeps waiting for
	 * the script thread.
	 */
	public void postResults(ArrayList<TransactionStep> transactionResult, Properties contentCheckProps, String jsErrors,
			boolean updateScriptFromIntelligentPlay) {
		postResults(transactionResult, contentCheckProps, jsErrors, updateScriptFromIntelligentPlay, false);
	}

	/**
	 * Only stores its arguments. generateReport reads them, so this must run before the report is
	 * built. Passing killForcefully true makes the poll loop in executeScript start interrupting
	 * the script thread.
	 */
	public void postResults(ArrayList<TransactionStep> transactionResult, Properties contentCheckProps, String jsErrors,
			boolean updateScriptFromIntelligentPlay, boolean killForcefully) {

		this.transactionResult = transactionResult;
		this.jsErrors = jsErrors;
		this.updateScriptFromIntelligentPlay = updateScriptFromIntelligentPlay;
		this.contentCheckProps = contentCheckProps;
		this.killForcefully = killForcefully;
	}

	/**
	 * The poll loop calls this on each pass while killForcefully is true, so the script thread is
	 * interrupted about every two seconds. This continues until the thread dies or reports itself
	 * as interrupted. An interrupt of the sleeping caller is only printed.
	 */
	private void killDriver() {

		try {
			Thread.sleep(2000);
			jythonThread.interrupt();

		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Turns transactionResult into the response map. It reads the fields set by executeScript and
	 * postResults, sets availability, errorCode and the failure fields from the first failed step,
	 * zips collected files, and in finally deletes the collected files when the run was available
	 * or a test playback. Any exception is logged and yields null, and the finally block still
	 * runs.
	 */
	public Map generateReport() {

		ArrayList<String> screenShotFiles = new ArrayList<>();
		boolean stepAvailability;
		// Boolean.getBoolean is true only when the system property isAPM equals "true", ignoring
		// case.
		boolean isAPM = Boolean.getBoolean("isAPM");

		try {

			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("updateScriptFromIntelligentPlay", updateScriptFromIntelligentPlay);

			ArrayList<Properties> steps = new ArrayList<Properties>();

			if (transactionResult != null) {

				// Walks the steps in order and breaks at the first unavailable one, so later steps
				// are neither reported nor added to the response time.
				for (TransactionStep step : transactionResult) {

					Properties stepProperties = new Properties();
					// Each text status starts at 1 and changes only when its text check failed.
					// finalAssertStatus is their product.
					int finalAssertStatus = 1;
					int tbps = 1;
					int tnbps = 1;

					JSONObject stepStats = new JSONObject();
					Long stepId = step.getStepId();
					stepStats.put("urlid", stepId);
					RBMLog.log(monitorId + " RealBrowserExecutor :: generateReport() :: isScreenShotDC - " + isScreenShotDC
							+ "  : step.isScreenShotPresent() - " + step.isScreenShotPresent());

					// Screenshot and HTML files share the name pattern ss_/hr_ plus
					// stepId_locId_collectionTime. A file is only collected if it exists on disk.
					if ( isScreenShotDC && step.isScreenShotPresent()) {

						String fileName = SCRENNSHOT_DIRECTORY+"ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
						File file = new File(fileName);
						if (file.exists()) {
							screenShotFiles.add(fileName);
						}

						fileName = HTML_DIRECTORY+"hr_" + stepId + "_" + locId + "_" + collectionTime + ".html";
						file = new File(fileName);
						if (file.exists()) {
							screenShotFiles.add(fileName);
						}

					}

					// Test playback screenshots live in a per-monitor tp subfolder, which the
					// finally block later tries to remove.
					if(isTestPlayBack && step.isScreenShotPresent()) {
						String fileName = SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorId + File.separator + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
						File file = new File(fileName);
						if (file.exists()) {
							screenShotFiles.add(fileName);
						}
					}

					stepAvailability = step.getAvailability();
					stepStats.put("avail", stepAvailability);
					stepStats.put("url", step.getStepUrl());
					RBMLog.log(monitorId + " Step ID = "+step.getStepId() + " AVailability = "+ step.getAvailability());
					if (stepAvailability) {
						if(isTestPlayBack) {
							String removeCmds = "";
							ArrayList<StepAction> actions = step.getActions();
							StepAction act;
							// Joins the sequence numbers of the actions flagged for removal, each
							// followed by a comma; flagged actions 3 and 7 give "3,7,".
							for(int i = 0;i<actions.size();i++) {
								act = actions.get(i);
								if(act.getRemoveFlag()) {
									removeCmds += act.getSeqNumber() + ",";
								}
							}
							RBMLog.log(" Remove Commands in isTestPlayBack is !@#$%^&*() " + removeCmds);
							stepProperties.put("removecmds", removeCmds);
						}
						stepStats.put("errorCode", 0);
						stepProperties.put("stepId", stepId);

						if(isTestPlayBack && step.getCandidate() != null) {

							stepProperties.put("candidate", step.getCandidate());
							stepProperties.put("intelligentPlayCandidates", step.getIntelligentPlayCandidates());

						}

						Map stepResponseTimeDetails = step.getStepResponseTime(prevRespTime);

						Long responseTime = (Long)stepResponseTimeDetails.get("responseTime");

						if (!((Boolean)stepResponseTimeDetails.get("isSame"))) {
							prevRespTime = responseTime;
						}

						stepStats.put("responseTime", responseTime);
						stepProperties.put("responseTime", responseTime);

						// Adds this step's time to the run total reported as responseTime; here
						// responseTime is the step-local variable.
						this.responseTime += responseTime;

						boolean availableTextStatus = step.getAvailableTextStatus();
						stepProperties.put("availableTextStatus", availableTextStatus);
						if (!availableTextStatus) {
							String failedAvailableKeyWord = step.getAvailableText();
							stepProperties.put("failedAvailableKeyWord", failedAvailableKeyWord);
							tbps = step.getTextToBepresentStatus();
						}
						boolean unAvailableTextStatus = step.getUnAvailableTextStatus();
						stepProperties.put("unAvailableTextStatus", unAvailableTextStatus);
						if (!unAvailableTextStatus) {
							String failedUnavailableKeyWord = step.getUnavailableText();
							stepProperties.put("failedUnavailableKeyWord", failedUnavailableKeyWord);
							tnbps = step.getTextNotToBepresentStatus();
						}


						// Worked example: tbps 2 and tnbps 1 give 2, so 2 is stored below; tbps 0
						// gives 0, so 0 is stored; both at 1 give 1, and nothing is stored.
						finalAssertStatus = tbps * tnbps;

						/*
						 * Only a failed assertion status is put; a passed one is left out.
						 */

						if (finalAssertStatus != 1) {
							stepProperties.put("finalAssertStatus", finalAssertStatus > 1 ? 2 : 0);
						}
						
						stepProperties.put("dnsL", step.getDnsLatancy());
						stepProperties.put("fbt", step.getnetworkLatancy());
						
						// Performance metrics are attached only when the isAPM property is set and
						// browserType is not 4. A failure here is only logged, and the step is
						// still added.
						if(Boolean.getBoolean("isAPM") && this.browserType != 4){								
							try {
									HashMap stepPerfMap = step.getPerformanceMetrics();
									stepPerfMap.put("resourceMetrics", step.getResourceMetrics());
									
									JSONObject stepPerf = new JSONObject(step.getPerformanceMetrics());
									stepProperties.put("perfMetrics", stepPerf.toString());
							}
							catch(Exception e){
									RBMLog.log("Error in adding performance or resource metrics : "+e.getMessage());
							}
						}
						steps.add(stepProperties);
						stepStatsArray.put(stepStats);

					} else {

						// The failure fields come from this single step. errorVariables is
						// replaced only when the step supplies a non-empty map. failedActionId is
						// the step's action count, not an index.
						availability = false;
						errorCode = step.getErrorCode();
						if(step.getErrorVariables() != null && !step.getErrorVariables().isEmpty()) {
							errorVariables = step.getErrorVariables() ; 
						}
						
						failedStepId = step.getStepId();
						failedActionId = step.getActions().size();
						failedURL = step.getStepUrl();
						reason = step.getFailureReason();

						// No local responseTime is in scope here, so this clears the accumulated
						// field total. Error codes 5408 and 5410 keep the sum of the earlier
						// available steps.
						if (errorCode != 5408 && errorCode != 5410) {
							responseTime = 0L;
						}

						stepStats.put("errorCode", errorCode);
						stepStats.put("responseTime", 0L);

						// The failed step's screenshot is collected even when isScreenShotDC is
						// off, so it can be reported as the trouble screenshot below.
						if (!availability && step.isScreenShotPresent()) {
							String fileName = SCRENNSHOT_DIRECTORY+"ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
							File file = new File(fileName);
							if (file.exists()) {
								screenShotFiles.add(fileName);
							}
						}

						break;
					}
				}

				// These four values come from the last element of the list, not from the step that
				// failed. An empty list makes get(-1) throw, which the outer catch turns into a
				// null result.
				response.put("firefoxAvg",
						(transactionResult.get(transactionResult.size() - 1).getAvgBrowserVal()));
				response.put("noOfPlayBack",
						(transactionResult.get(transactionResult.size() - 1).getNoOfPlayBack()));

				response.put("instanceCreationErrorCount",
						transactionResult.get(transactionResult.size() - 1).getInstanceCreationError());
				response.put("rbmProfileCreationTime",
						transactionResult.get(transactionResult.size() - 1).getRbmProfileCreationTime());

				response.put("availability", availability);
				response.put("errorCode", errorCode);

				// The content-check values are reported only when the "status" property holds a
				// Boolean true. With storeHTMLResponse on, the page HTML is taken from htmlContent
				// for the file written later.
				if (contentCheckProps != null && contentCheckProps.get("status") != null
						&& (Boolean)(contentCheckProps.get("status"))) {

					if (storeHTMLResponse) {
						content = contentCheckProps.getProperty("htmlContent");
					}

					response.put("contentCheckError", true);
					response.put("accStr", contentCheckProps.getProperty("accStr"));
					response.put("uccStr", contentCheckProps.getProperty("uccStr"));
					response.put("failedPresentStr", contentCheckProps.getProperty("failedPresentStr"));
					response.put("failedNotPresentStr", contentCheckProps.getProperty("failedNotPresentStr"));

				}

				JSONObject dcStats = new JSONObject();
				dcStats.put("avail", availability);
				dcStats.put("ct", collectionTime);
				dcStats.put("urlStats", stepStatsArray);

				if (!availability) {
					response.put("errorVariables", errorVariables);
					response.put("failedStepId", failedStepId);
					response.put("failedActionId", failedActionId);
					response.put("failedURL", failedURL);
					response.put("reason", reason);
				}

				response.put("responseTime", responseTime);
				response.put("steps", steps);

				// Zipping happens only for screenshot data collection or test playback, and only
				// when at least one file was found. The stat JSON is written only outside test
				// playback and joins the zip if the write left a file.
				if ((isScreenShotDC || isTestPlayBack) && screenShotFiles.size() > 0) {
					if(!isTestPlayBack) {
						String destFileName = JSON_DIRECTORY+"stat_" + monitorId + "_" + locId + "_" + collectionTime + ".json";
						FileWriter fileWriter = null;
						try {
							fileWriter = new FileWriter(destFileName);
							fileWriter.write(dcStats.toString());

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fileWriter != null) {
								try {
									fileWriter.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}


						File jsonResponseObj = new File(destFileName);
						if(jsonResponseObj.exists()) {
							screenShotFiles.add(destFileName);
						}
					}
					// The zip is named after scriptId. It is not in screenShotFiles, so the
					// finally block does not delete it.
					String screenShotZipFilePath = SCRENNSHOT_DIRECTORY+scriptId+".zip";

					removeDuplicateValues(screenShotFiles);

					boolean isZipSuccessful = false;
					try {
						isZipSuccessful = Util.createZipFile(screenShotFiles, screenShotZipFilePath);
					}catch (Exception e) {
						e.printStackTrace();
					}
					RBMLog.log(monitorId + " RealBrowserExecutor :: generateReport() :: isZipSuccessful - " + isZipSuccessful);
					// Under APM the zip path is reported even if zipping failed. Otherwise it is
					// reported for normal runs and failed test playbacks only when zipping
					// succeeded.
					if(isAPM){
						screenShotfilePath = screenShotZipFilePath;
					}
					else if(!isTestPlayBack || (isTestPlayBack && !availability) ) {
						if(isZipSuccessful) {
							screenShotfilePath = screenShotZipFilePath;
						}
					}
				}

				// Outside APM, this replaces the zip path with the first collected file for a
				// failed normal run, or when only the trouble screenshot was requested. After
				// removeDuplicateValues, "first" follows HashSet order.
				if (currentStatus == 1 && screenShotFiles.size()>0) {
						if((!availability && !isTestPlayBack) || (!isScreenShotDC && storeTroubleScreenShot)) {
							if(!isAPM)
								screenShotfilePath = screenShotFiles.get(0);
						}
				}

				// HTML content is written only for an available run with currentStatus 1 and
				// storeHTMLResponse on. In that case the screenshot file is deleted and
				// screenShotfilePath is not put in the response.
				if (content != null && !content.isEmpty() && availability && currentStatus == 1 && storeHTMLResponse) {
					// Write this content to a file
					String destFile = HTML_DIRECTORY+"hr_" + scriptId + ".html";
					FileWriter fileWriter = null;
					try {
						fileWriter = new FileWriter(destFile);
						fileWriter.write(content.toString());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fileWriter != null) {
							try {
								fileWriter.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					response.put("contentfilePath", destFile);
					if (screenShotfilePath != null) {
						File file = new File(screenShotfilePath);
						if (file.exists()) {
							file.delete();
						}
					}
				} else {
					if (screenShotfilePath != null) {
						response.put("screenShotfilePath", screenShotfilePath);
					}
				}

			} else {

				// Without step results, the failure fields get fixed defaults, and availability,
				// errorCode and reason carry whatever executeScript set.
				response.put("availability", availability);
				response.put("errorCode", errorCode);
				response.put("errorVariables", errorVariables);
				response.put("failedStepId", 0L);
				response.put("failedActionId", 0);
				response.put("failedURL", "");
				response.put("reason", reason);
				response.put("steps", new ArrayList<Properties>());
			}

			if( jsErrors != null && !jsErrors.isEmpty() ) {
				response.put("jserr",jsErrors);
			}

			return response;

		} catch (Exception e) {
			RBMLog.log(monitorId + " Exception while posting response " + e.getMessage());
			e.printStackTrace();
			return null;
		}finally {

			// Runs after the return value is built. Collected files are kept for failed normal
			// runs, because one of them may be the reported screenshot path.
			if(availability || isTestPlayBack) {
				for (String fileName : screenShotFiles) {
					File file = new File(fileName);
					if (file.exists()) {
						RBMLog.log(monitorId + " Deleting file \"" + fileName + "\", Status - " + file.delete());
					}
				}

				if(isTestPlayBack) {
					// File.delete removes a directory only when it is empty, so the tp folder
					// remains if any file in it was not deleted.
					File f = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorId);
					if(f.exists())
						f.delete();
				}
			}

		}
	}

	/**
	 * Deduplicates in place through a HashSet. Afterwards the list's order follows HashSet
	 * iteration, not insertion order.
	 */
	private void removeDuplicateValues(ArrayList<String> screenShotFiles) {
		try{

			Set set = new HashSet();
			set.addAll(screenShotFiles);
			screenShotFiles.clear();
			screenShotFiles.addAll(set);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the generated script on a separate thread and blocks the caller until that thread ends
	 * or is interrupted. Every failure is recorded in availability, errorCode and reason instead
	 * of being thrown.
	 */
	public void executeScript() {

		PySystemState pySystemState =null;
		try {
			Properties systemProps = System.getProperties();
			Properties prop = new Properties();


			PySystemState.initialize();

			PyDictionary pyDict = new PyDictionary();

			// The interpreter uses pyDict as its namespace. The same instance is used by the
			// script thread and cleaned up afterwards.
			final PythonInterpreter pythonInterpreter = new PythonInterpreter(pyDict, pySystemState);

			PythonInterpreter.initialize(systemProps, prop, null);

			RBMLog.log(monitorId + " script file name is "+scriptFileName);

			String content = readScriptContent(scriptFileName);

			// The script may carry auth credentials, so only its length is logged
			RBMLog.log(monitorId + " script content length is " + (content != null ? content.length() : 0));

			// readScriptContent returns null when decryption or line processing throws, so that
			// case is reported as "Script is empty.".
			if (content != null && !"null".equalsIgnoreCase(content)) {

				final byte[] bytes = content.getBytes("UTF-8");
				final InputStream is = new ByteArrayInputStream(bytes);

				try {

					// The Jython thread and the caller share availability, errorCode, reason and
					// locId. The caller reads them only after the poll loop below ends.
					jythonThread  = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								pythonInterpreter.execfile(is, "");
							}catch (PyException pye) {

								PyObject type = pye.type;
								PyObject value = pye.value;
								PyTraceback traceback = pye.traceback;
								RBMLog.log(monitorId + " Exception type and value are " + type.toString() + " - " + value.toString());

								RBMLog.log(monitorId + " Exception in interpreting " + pye);

								availability = false;

								// Only the first error is recorded. A later PyException leaves an
								// existing code and reason unchanged.
								if(errorCode == 0) {

									// On an OutOfMemoryError, locId values "1" or "2" are replaced
									// by the local host address, and then System.exit(0) ends the
									// whole JVM. No report is generated in that case.
									if (type.toString().contains("class java.lang.OutOfMemoryError")) {

										if (locId.equals("1") || locId.equals("2")) {
											try {
												locId = (InetAddress.getLocalHost().getHostAddress());
											} catch (Exception e) {
												RBMLog.log(monitorId + " Exception while getting IPAddress - "
														+ Util.getStackTrace(e));
											}
										}
										errorCode = 9014;
										System.exit(0);
									} else {
										errorCode = 9011;
										reason = Util.getStackTrace(pye);
									}
								}
							}
						}
					});

					jythonThread.setName("Jython_" + monitorId + "_" + System.currentTimeMillis());
					jythonThread.start();

					// Polls once a second. When killForcefully is set, each pass instead calls
					// killDriver, which sleeps two seconds and interrupts the thread.
					while (jythonThread.isAlive() && !jythonThread.isInterrupted()) {
						if(killForcefully) {
							RBMLog.log(monitorId + "The web driver must have hanged while waiting for page to load so killing the RBMDriver thread " + jythonThread.getName());
							killDriver();
						}else {
							Thread.sleep(1000);
						}
					}
					
				}  catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						is.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

				pythonInterpreter.cleanup();

			} else {

				// A null result, or the text "null" in any case, counts as an empty script.
				availability = false;
				errorCode = 9011;
				reason = "Script is empty.";
			}

		} catch (Exception e1) {
			// Reached by setup failures and by exceptions thrown from readScriptContent outside
			// its own try, such as a resolution without a comma.
			e1.printStackTrace();
			availability = false;
			if (errorCode == 0) {
				errorCode = 9011;
				reason = Util.getStackTrace(e1);
			}

		}

	}

	/**
	 * Drops the first seven characters, the length of "##Step:"; "##Step:Login" gives "Login". A
	 * line shorter than seven characters throws.
	 */
	public String getStepName(String line) {

		String step_name = line.substring(7 , line.length());
		return step_name;
	}

	/**
	 * Builds the Python source: a preamble that creates an RBMDriver and passes each setting as a
	 * quoted string, then the decrypted script lines as driver calls, then a shutdown call. It
	 * returns null if decryption or processing throws.
	 */
	public String readScriptContent(String fileName) {

		StringBuffer scriptBuf = new StringBuffer();
		scriptBuf.append("from functions import RBMDriver");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver = RBMDriver()");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_locId(\""+locId+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_collectionTime(\""+collectionTime+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_script_file_name(\""+scriptFileName+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_scriptid(\""+scriptId+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_monitorid(\""+monitorId+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_screenshot_dc(\""+isScreenShotDC+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_store_html(\""+storeHTMLResponse+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_store_screenshot(\""+storeTroubleScreenShot+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.captureJSError(\""+captureJSErros+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.isTestPlay(\""+isTestPlayBack+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_Current_Status(\""+currentStatus+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_block_domains(\""+blockDomains+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		// Marks where any set_auth_credentials lines from the script are inserted, so they run
		// before the resolution, browser and timeout settings.
		String authStrPlaceHolder = "###AUTH_DETAILS###";
		scriptBuf.append(authStrPlaceHolder);
		scriptBuf.append(System.getProperty("line.separator"));
		// resolution must contain a comma; the default "" splits into one element, so index 1
		// throws here, outside the try, and the exception propagates to executeScript.
		scriptBuf.append("driver.set_resolution(\""+resolution.split(",")[0]+"\", \""+resolution.split(",")[1]+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_browser_version(\""+browserVersion+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_accept_untrusted_certificate(\""+acceptUntrustedCertificates+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		// Only types 1 to 4 write a set_browser call; any other value leaves only the line
		// separator.
		if (browserType == 1) {
			scriptBuf.append("driver.set_browser(\"firefox\")");
		}
		else if(browserType == 2){
			scriptBuf.append("driver.set_browser(\"chrome\")");
		}
		else if(browserType == 3){
			scriptBuf.append("driver.set_browser(\"internet explorer\")");
		}
		else if(browserType == 4){
			scriptBuf.append("driver.set_browser(\"MicrosoftEdge\")");
		}
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_think_time(\"" +thinkTime+"\")");
		scriptBuf.append(System.getProperty("line.separator"));

		scriptBuf.append("driver.set_page_load_timeout(\""+pageLoadTimeout+"\")");
		
		scriptBuf.append(System.getProperty("line.separator"));

		String scriptContent = null;
		
		String authContent = "";

		try {
			boolean checkJsError = false;
			String jsLine = "";
			boolean pageLoadVerificationAdded = false;
			// Lines are split on "\n" only. Each kept line is prefixed with "driver." and so must
			// be a driver method call.
			String fileContent = FileEncryptUtil.decryptFile(fileName);
			String[] fileLines = fileContent.split("\n");
			for (String line : fileLines) {

				// begin_step resets the flag and verify_page_load_status sets it, so after the
				// loop the flag tells whether the last step verified its page load.
				if (line.startsWith("begin_step")) {
						pageLoadVerificationAdded = false;
				}

				if (line.startsWith("verify_page_load_status")) {
						pageLoadVerificationAdded = true;
				}
				// Resolution lines from the script are dropped because the preamble already sets
				// it from the resolution field.
				if (line.startsWith("set_resolution")) {
					continue;
				}
				// Held back rather than appended, so that it can replace the preamble's
				// captureJSError call after the loop.
				if (line.startsWith("captureJSError")) {
					jsLine = line;
					checkJsError = true;
					continue;
				} else if (line.startsWith("##Step:")) {

					// A step header such as "##Step:Login" becomes "#begin("Login")", which is
					// later turned into a begin_step call when the script has none of its own.
					String step_name = getStepName(line);
					line = "#begin(\"" + step_name + "\")";
				}
				
				// Credential lines are collected separately for the placeholder and never appended
				// in their original position.
				if(line.startsWith("set_auth_credentials")){
					
					authContent = authContent + "driver." + line + "\n";
					
				}else{
					scriptBuf.append("driver." + line);
					scriptBuf.append(System.getProperty("line.separator"));
				}

			}

			// Adds a wait and a load check when the last step lacks verify_page_load_status,
			// including the case where the script has no steps at all.
			if (!pageLoadVerificationAdded) {
				
					scriptBuf.append("driver.wait_for_page_to_load()");
					scriptBuf.append(System.getProperty("line.separator"));
					scriptBuf.append("driver.verify_page_load_status()");
					scriptBuf.append(System.getProperty("line.separator"));

			}
			
			scriptBuf.append("driver.shutdown()");
			scriptContent = scriptBuf.toString();
			
			// The replacement matches only the exact preamble text with "false". When
			// captureJSErros was true, that text is absent and the script's line is dropped.
			if (checkJsError) {
				jsLine = "driver." + jsLine;
				RBMLog.log(monitorId + " jsError function "+jsLine);

				scriptContent = scriptContent.replace("driver.captureJSError(\"false\")", jsLine);
			}
			
			// With no credential lines, the placeholder is removed so that no bare marker line
			// reaches Jython.
			if(!authContent.isEmpty()){
				
				scriptContent = scriptContent.replace(authStrPlaceHolder, authContent);
				
			}else{
				
				scriptContent = scriptContent.replaceAll(authStrPlaceHolder, "");
			}

			// Explicit begin_step calls take priority; only when there are none are the "#begin"
			// step markers turned into begin_step calls.
			if ((scriptContent.indexOf("begin_step") == -1) && (scriptContent.indexOf("#begin") != -1)) {

				scriptContent = scriptContent.replaceAll("#begin", "begin_step");
			} 

		} catch (Exception e) {
			e.printStackTrace();
		}

		return scriptContent;
	}

}

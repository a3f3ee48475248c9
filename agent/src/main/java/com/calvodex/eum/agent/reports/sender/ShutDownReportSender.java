/*
 * Builds this agent's shutdown report, writes it to a file in a report directory, and uploads that
 * file to the server. The file is deleted only when the server's response is judged valid. The
 * constructors fix the directory and a file-name prefix. processReport then runs the whole flow:
 * it saves the report first and passes the saved file name to the send step, and it does nothing
 * at all if the agent is not registered. Progress is written both to the root logger and straight
 * to standard output.
 */
package com.calvodex.eum.agent.reports.sender;

import com.calvodex.eum.agent.reports.utilities.ReportConfigurationConstants;
import com.calvodex.eum.agent.reports.utilities.ReportUtil;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ShutDownReportSender {

	private String reportFilePrefix;
	private File reportDirectory;

	/**
	 * Uses the configured immediate-reports directory.
	 */
	public ShutDownReportSender() throws Exception {
		this(ReportConfigurationConstants.getImmediateReportsDirectory());
	}

	/**
	 * The directory is created before the prefix is derived, so a later save has somewhere to
	 * write. The prefix is the absolute path, then the separator, then "s24_".
	 */
	public ShutDownReportSender(File directory) throws Exception {
		reportDirectory = directory;
		createReportDirectoryIfNotExists();

		String reportFileLocation = directory.getAbsolutePath();
		reportFilePrefix = new StringBuilder(reportFileLocation).append(File.separator).append("s24_").toString();
	}

	private void createReportDirectoryIfNotExists() throws Exception {
		ReportUtil.createDirectoryIfNotExists(reportDirectory);
	}

	public void processReport() throws Exception {

		LoggerUtil.ROOT_LOGGER.info("Processing shutdown report");
		// An unregistered agent returns here, before any file is written or sent.
		if (!ReportUtil.isAgentRegistered()) {
			LoggerUtil.ROOT_LOGGER.error("Agent is not registered. Hence shut down report is not sent.");
			return;
		}

		LoggerUtil.ROOT_LOGGER.info("Saving shutdown Report to File");
		String reportFilename = saveReportToFile();

		sendFileToServer(reportFilename);

	}

	private String saveReportToFile() throws Exception {

		// For example, prefix "/r/s24_" and nanoTime 123 give "/r/s24_123-shutdown.zip". The
		// nanoTime part lets repeated shutdown files sit side by side in the directory.
		String reportFileName = new StringBuilder(reportFilePrefix).append(System.nanoTime()).append("-shutdown").append(".zip").toString();
		
		// get agent unique id
		String agentUniqueid = ServerAgentConstants.getAgentUniqueID();

		// get shutdown report
		String report = ReportUtil.getPollerShutdownReport(agentUniqueid);

		// save log to file
		ReportUtil.saveReportToFile(reportFileName, report);

		LoggerUtil.ROOT_LOGGER.info("Saved Shutdown report to file :" + reportFileName);

		return reportFileName;
	}

	private void sendFileToServer(String reportFileName) throws Exception {
		// Writes to the raw stdout descriptor rather than System.out, so any reassignment of
		// System.out is bypassed. The stream is never closed, because closing it would close the
		// process's stdout; the finally block only flushes it.
		FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
        PrintStream out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
            
            try {
                LoggerUtil.ROOT_LOGGER.info("Sending On-Premise Poller Shut down information to Site24x7 Server");
                out.println("Sending On-Premise Poller Shut down information to Site24x7 Server");
                
            	File shutDownReport = new File(reportFileName);

        		// A missing file is only logged, and nothing is sent.
        		if (shutDownReport.exists()) {

        			Response response = ReportUtil.sendReportToServer(shutDownReport, "/poller/PollerShutdownReportCollector");

        			// On an invalid response the file is left on disk.
        			if (ReportUtil.isResponseValid(response)) {

        				// deleting the file
        				LoggerUtil.ROOT_LOGGER.info("Status OK Reponse received from server .Deleting shut down report file :" + shutDownReport.getName());
                        out.println("Shutdown Message Sent to Server successfully");
        				try {
        					// A failure while deleting is logged and swallowed, so processReport
        					// still completes normally. The boolean that delete returns is
        					// ignored.
        					if (shutDownReport.isDirectory()) {
        						LoggerUtil.ROOT_LOGGER.error("Obtained directory instead of a file as param :" + shutDownReport.getName());
        						Thread.dumpStack();
        					} else {
        						shutDownReport.delete();
        					}
        				} catch (Exception e) {
        					LoggerUtil.ROOT_LOGGER.error("Exception deleting shutdown report file.");
        					LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
        				}
        			} else {
        				LoggerUtil.ROOT_LOGGER.error("Shut down report sending failed:" + shutDownReport.getName());
                        out.println("Shutdown message sending failed");
        			}

        		} else {
        			LoggerUtil.ROOT_LOGGER.error("Shutdown report does not exist:" + reportFileName);
        		}
            } finally {
                out.flush();
            }
	}
}

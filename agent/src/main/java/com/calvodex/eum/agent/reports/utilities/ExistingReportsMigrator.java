/*
 * Runnable that moves zip reports left in the report folder under eum.home into the
 * immediate-reports failed directory. It takes zips directly in that folder first, then zips in
 * each subfolder whose name contains tempreport. Each file is moved on its own, so a failed move
 * is logged and the rest continue. Deleting the old folder is a separate method that run does not
 * call.
 */
package com.calvodex.eum.agent.reports.utilities;

import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class ExistingReportsMigrator implements Runnable{

	/**
	 * System.getProperty gives null when eum.home is unset, and string concatenation then produces
	 * the path "null/report", which usually does not exist, so nothing is moved.
	 */
	private static final String EUM_HOME = System.getProperty("eum.home");
	
	private static final File OLD_REPORTS_DIRECTORY = new File(EUM_HOME+File.separator+"report");
	
	private static final String SUB_FOLDER_PREFIX = "tempreport";
	
	/**
	 * The root and subfolder passes are caught separately, so a failure in the first pass still
	 * lets the subfolders be processed.
	 */
	private void moveExistingOldReports() throws Exception {
		String immediateReportsFailedDirectory = ReportConfigurationConstants.getImmediateReportsFailedDirectory().getAbsolutePath();
		if(OLD_REPORTS_DIRECTORY.exists()) {
			
			try {
				moveFolderReports(OLD_REPORTS_DIRECTORY, immediateReportsFailedDirectory);
			} catch (Exception e) {
				LoggerUtil.ROOT_LOGGER.error("Exception moving old root folder reports");
				LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
			}
			try {
				moveSubFolderReports(OLD_REPORTS_DIRECTORY, immediateReportsFailedDirectory);
			}catch(Exception e) {
				LoggerUtil.ROOT_LOGGER.error("Exception moving old sub folder reports");
				LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Deletes the whole old folder, including any file that was not moved, because the move passes
	 * only take zip files.
	 */
	private void removeOldReportDirectory() throws Exception{
		FileUtils.deleteDirectory(OLD_REPORTS_DIRECTORY);
	}

	private void moveSubFolderReports(File oldReportsDirectory,
			String newReportsDirectory) throws Exception {
		// listFiles returns null if the folder cannot be read; the loop then throws, and
		// moveExistingOldReports logs it.
		File [] subReportsDirectories = oldReportsDirectory.listFiles(subDirectoryFilter);
		for (File subDirectory: subReportsDirectories) {
			moveFolderReports(subDirectory, newReportsDirectory);
		}
	}
	
	private	void moveFolderReports(File oldReportsDirectory,
			String newReportsDirectory) throws Exception {
		/** getting zip files from directory **/
		Path dir = FileSystems.getDefault().getPath(oldReportsDirectory.getAbsolutePath());
		// Only files accepted by ReportUtil.ZIP_FILE_FILTER are listed, and try-with-resources
		// closes the directory stream even if a move throws.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, ReportUtil.ZIP_FILE_FILTER)) {
		for (Path path : stream) {
			File report = path.toFile();
			String oldreportFilePath = report.getAbsolutePath();
			String fileName = report.getName();
			String newReportFilePath = newReportsDirectory + File.separator + fileName;
			// Keeps the file name and changes only the parent folder, so reports from the root and
			// from all subfolders end up side by side in one destination.
			try {
				LoggerUtil.ROOT_LOGGER.info("Moving existing report "+ fileName +
						" from directory:"+oldReportsDirectory);
				ReportUtil.moveFile(oldreportFilePath, newReportFilePath);
			}
			catch(Exception e) {
				LoggerUtil.ROOT_LOGGER.error("Exception moving existing report :"+ fileName +
						". Continuing with other reports in the directory :"+oldReportsDirectory);
				LoggerUtil.ROOT_LOGGER.error(Util.getStackTrace(e));
			}
		}
		}
	}
	

	private FileFilter subDirectoryFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			String fileName = file.getName();
			// Matches any directory whose name contains tempreport anywhere, not only as a prefix;
			// for example "oldtempreport2" also matches.
			if (file.isDirectory() && fileName.contains(SUB_FOLDER_PREFIX)) {
				return true;
			}
			return false;
		}
	};
	
	@Override
	public void run() {
		// Exceptions stop here and are printed to standard error, so a failed migration does not
		// reach the thread that runs this task.
		try {
			moveExistingOldReports();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

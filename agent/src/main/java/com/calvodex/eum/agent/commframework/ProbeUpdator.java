/*
 * Handles the poller's self-maintenance: downloading and applying agent upgrades, restarting or
 * stopping the process, installing the server monitoring agent, editing conf files and zipping
 * logs. An upgrade runs in two phases. updateAgent downloads and, for upgrade commands, stages the
 * files, then ends the JVM, or on Windows runs the startup script with "update". When main runs as
 * a program, it either hands a staged directory to OnPremisePollerUpdater or extracts
 * update/update.zip between a backup and a merge of the retained conf files. All methods are
 * static and share only files under eum.home and system properties. Most failures are logged
 * rather than thrown, and callers see them as false, 0, a sentinel string or the upgrade-failed
 * file.
 */
package com.calvodex.eum.agent.commframework;

import com.google.common.io.Files;
import com.calvodex.eum.agent.commframework.exception.InsufficientDiskSpaceException;
import com.calvodex.eum.agent.commframework.pollerupgrade.OnPremisePollerPreUpgradeAction;
import com.calvodex.eum.agent.commframework.pollerupgrade.OnPremisePollerUpdater;
import com.calvodex.eum.agent.poller.integration.AbstractServerAgent;
import com.calvodex.eum.agent.poller.integration.LinuxServerAgent;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.agent.util.PollerUpgradeFailureErrorCode;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;

public class ProbeUpdator {

	/**
	 * Read once when the class loads, so a later change to eum.home does not move
	 * CONFIG_FILE_PATH, which ends with a separator so a bare file name can be appended.
	 */
	private static final String EUM_HOME = System.getProperty("eum.home");
	private static final String CONFIG_FILE_PATH = EUM_HOME + File.separator + "conf" + File.separator;
	private static final String BACKUP_FILE_SUFFIX = ".backup";
	/**
	 * Files whose existing values survive an in-place upgrade: backupAndGetConfigFileContent reads
	 * them before extraction and replaceOldConfigFileContent writes them back after.
	 */
	private static final String[] POLLER_UPGRADE_CONFIG_FILE_RETAIN_LIST = {"vmware_monitoring.conf", "report.conf"};
	// For these keys the value from the newly extracted config file is kept instead of the old one
	private static final String[] POLLER_CONFIGKEYS_IGNORE_LIST = {"DISABLE_VIM_25", "VMWARE_TASKANDEVENTS_COLLECTION"};
	
	/**
	 * Download comes first, and nothing is staged or restarted unless it reports success; for the
	 * two upgrade commands, a failed staging step also stops before the restart.
	 */
	public static void updateAgent(String probeUpdate) {
		OnPremisePollerUtil.setSuppressReportSystemProperty();
		boolean doDownload = downloadProbe(probeUpdate);
		if(doDownload) {
			// A poller upgrade is staged first; the restart backs up and replaces the installation
			if((probeUpdate.equals("INITIATE_AGENT_UPGRADE") || probeUpdate.equals("INITIATE_STABLE_AGENT_UPGRADE")) && !executePollerPreUpgradeAction())
				return;
			if(Util.isWindows())
				updateWinAgent();
			else
				updateLinuxAgent();
		}else
			EUMLog.log("AGENT","Problem in downloading Latest Probe Agent - Update Agent Failed ");
	}
	
	/**
	 * With isPollerUpdate false, the command only goes to a DataDownloader built with true, and no
	 * restart follows here.
	 */
	public static void updateAgent(String probeUpdate, boolean isPollerUpdate) {
		if (isPollerUpdate) {
			updateAgent(probeUpdate);
		} else {
			DataDownloader download = new DataDownloader(probeUpdate, true);
			download.remoteConnection();
		}
	}
	
	/**
	 * Nothing after System.exit runs; status 99 goes to whatever launched this JVM, and the catch
	 * can only see an exception thrown while exiting.
	 */
	public static void updateLinuxAgent() {
		try
		{
			EUMLog.log("AGENT","Download Completed . Going to Update - Restart Action");
			System.exit(99);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The 5-second pause comes before the script starts; cmd's "&" runs the copied script only
	 * after the copy command finishes.
	 */
	public static void updateWinAgent() {
		 try {
          EUMLog.log("AGENT","Download Completed . Going to Update - Restart Action");
          Thread.sleep(5000);
			Process p = Runtime.getRuntime().exec("cmd /c copy StartServer.bat StartServerCopy.bat & StartServerCopy.bat update");
			BufferedReader reader = new BufferedReader(new   InputStreamReader(p.getInputStream()));
			String s = "";
			// readLine returns null only when the script closes its output, so this call blocks
			// until then and logs each line it prints.
			while ((s=reader.readLine())!= null)
			{
				 EUMLog.log("AGENT",s);
			}
			reader.close();
		} catch(Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Restart into the staged upgrade or, with isRollback, into the staged backup. The restart
	 * itself is the same; the flag only tells the log which one it is.
	 */
	public static void updateLinuxAgent(boolean isRollback) {
		EUMLog.log("AGENT", (isRollback ? "Rollback" : "Upgrade") + " files staged. Restarting the On-Premise Poller");
		updateLinuxAgent();
	}

	/**
	 * Same as the Linux overload: the flag only changes the log text before updateWinAgent runs.
	 */
	public static void updateWinAgent(boolean isRollback) {
		EUMLog.log("AGENT", (isRollback ? "Rollback" : "Upgrade") + " files staged. Restarting the On-Premise Poller");
		updateWinAgent();
	}

	/**
	 * Stages update/update.zip for the restart. Returns false when staging failed; the reason is
	 * written to the upgrade-failed file.
	 */
	public static boolean executePollerPreUpgradeAction() {
		try {
			// A disk-space failure gets its own error code; any other exception from staging is
			// recorded as an extraction failure, and both paths return false.
			OnPremisePollerPreUpgradeAction.execute();
			return true;
		} catch (InsufficientDiskSpaceException e) {
			OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.INSUFFICIENT_DISK_SPACE_ERROR);
			EUMLog.log("AGENT", "Poller pre-upgrade action failed : " + e.getMessage());
		} catch (Exception e) {
			OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.EXTRACTION_FAILED);
			EUMLog.log("AGENT", "Poller pre-upgrade action failed : " + Util.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Deletes eum.home/update/update.zip before restarting, so when main runs from eum.home it
	 * finds no zip, logs that it is missing and extracts nothing. Windows runs StartServer.bat
	 * directly, not the copy that updateWinAgent uses.
	 */
	public static void restartAgent() {
		 try {
			OnPremisePollerUtil.setSuppressReportSystemProperty();
		     EUMLog.log("AGENT","Restart Action Called");
		     File updateFile=new File(System.getProperty("eum.home") + File.separator + "update" + File.separator + "update.zip");
		     if(updateFile.exists())
		       updateFile.delete();
		     Thread.sleep(5000);
		     if(Util.isWindows()){
		        	Process p = Runtime.getRuntime().exec("cmd /c StartServer.bat update");
		           	BufferedReader reader = new BufferedReader(new   InputStreamReader(p.getInputStream()));
		            String s = "";
		            while ((s=reader.readLine())!= null)
		            {
						 EUMLog.log("AGENT",s);
					}
		            reader.close();
			}else {
				updateLinuxAgent();
			}
		} catch(Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Returns whether the download can be used. "1500" selects the network module, which must both
	 * arrive and match its checksum. The two upgrade commands return DataDownloader's checksum
	 * result. Any other command returns true once remoteConnection returns, and any exception
	 * returns false.
	 */
	public static boolean downloadProbe(String probeUpdate) {
		try
        {
			boolean isNetworkPlusUpdate = probeUpdate.equals("1500");
			if (isNetworkPlusUpdate) {
				EUMLog.log("AGENT", "Going to download Network Module.");
				String homeDir = (String) ObjectHolder.getpluginModules().get("OPM.homeDir");
				boolean isNetworkPlus = true;
				// With no OPM.homeDir, nothing is deleted and the downloader gets a null directory
				// name; otherwise the old module folder is removed first so the download starts
				// empty.
				if (homeDir != null) {
					isNetworkPlus = "NetworkPlus".equals(homeDir);
					File networkFolder = new File(System.getProperty("eum.home") + File.separator + homeDir);
					if (networkFolder.exists()) {
						boolean status = deleteFile(networkFolder);
						EUMLog.log("NETWORK", "Trying to delete Networkplus before starting download - Status: " + status);
					}
				}
				NetworkFileDownloader downloadObj = new NetworkFileDownloader(homeDir);
				Object maxDownloadTime = ObjectHolder.getpluginModules().get("OPM.maxDownloadTime");
				if (Objects.nonNull(maxDownloadTime)) {
					// The setting is in minutes: "30" becomes 1800 seconds. A value that is not a
					// number throws and ends in the catch, which returns false.
					int networkDownloadTime = Integer.parseInt((String) maxDownloadTime);
					downloadObj.setMaxDownloadTimeInSeconds(TimeUnit.MINUTES.toSeconds(networkDownloadTime));
				}
				downloadObj.run();
				return downloadObj.isFileDownloaded() && downloadObj.isValidCheckSum();
			}
			DataDownloader download = new DataDownloader(probeUpdate, false);
        	download.remoteConnection();
			if(probeUpdate.equals("INITIATE_AGENT_UPGRADE") || probeUpdate.equals("INITIATE_STABLE_AGENT_UPGRADE"))
				return download.isFileDownloadedChecksumVerified();
			else
				return true;
        } catch(Exception e) {
        	EUMLog.log("AGENT","Problem in downloading Latest Probe Agent. Exception : " + e.getMessage());
            e.printStackTrace();
            return false;
       }
	}
	
	/**
	 * Recursively deletes the given file or directory.
	 * @param f -> input file as parameter
	 */
	public static boolean deleteFile(File f) {
		if (Objects.nonNull(f) && f.exists()) {
			// listFiles returns null for a plain file, which skips the loop.
			File[] children = f.listFiles();
			if (Objects.nonNull(children)) {
				for (File child : children) {
					deleteFile(child);
				}
			}
			return f.delete();
		}
		return true;
	}

	/**
	 * Extracts only the entry named folderPathInZip, through zip4j. The header loop then logs
	 * every entry in the archive, not just the extracted one. A null or missing zipPath only logs,
	 * and the STOPPED line logs the clock time, not the elapsed time.
	 */
	public static void extractFolderFromZip(String zipPath, String folderPathInZip, String extractLocation) {
		String moduleName = "AGENT";
	    long timestamp = System.currentTimeMillis();
	    EUMLog.log(moduleName, "[ Extracting - " + zipPath + "] [ START ] [ TIME : " + timestamp + "]");
	    ZipFile zipFile = null;
	    try {
	        if (zipPath != null && new File(zipPath).exists()) {
	        	zipFile = new ZipFile(zipPath);
	        	zipFile.extractFile(folderPathInZip, ".", extractLocation);
	    		List<?> fileHeaderList = zipFile.getFileHeaders();
	    		for (Object object : fileHeaderList)
	    		{
	    			EUMLog.log(moduleName,"Extracting " + object.toString());
	    		}
	        } else {
	        	EUMLog.log(moduleName, "[ Extracting - " + zipPath + "] File not found.");
	    	}
	        timestamp = System.currentTimeMillis();
	        EUMLog.log(moduleName, "[ Extracting - " + zipPath + "] [ STOPPED ] [ TIME : " + timestamp + "]");
	    } catch (Exception e) {
	        EUMLog.log(moduleName, "[ProbeUpdator] Exception while extracting downloaded file");
	        e.printStackTrace(System.out);
	    } finally {
	        try {
	        		// Closed in finally so the archive is released even when extraction threw.
	        		if(zipFile != null)
	        			zipFile.close();
	        } catch (Exception e) {
	        	EUMLog.log(moduleName, "[ProbeUpdator] Exception while extracting downloaded file");
	            e.printStackTrace(System.out);
	        }
	    }
	}
	
	/**
	 * Only the five listed names are accepted, matched without regard to case, but the path uses
	 * the name as sent. VALUES has the form "a=1;b=2". A pair without "=" aborts the call before
	 * anything is written, and "u=a=b" stores "a=b".
	 */
	public static void updateFileConfig(JSONObject data) {
	    List<String> filesList = new ArrayList<>(Arrays.asList("report.conf", "vmware_monitoring.conf", "serveragent.config", "install.txt", "classes.conf"));
	    try {
			String confFileName = data.getString("FILE_NAME");
			if (filesList.contains(confFileName.toLowerCase())) {
				HashMap<String, String> keyValues = new HashMap<>();
				String values = data.getString("VALUES");
				String[] pairs = values.split(";");
				for(String pair : pairs){
					String[] kv=pair.split("=", 2);
					// Pairs are collected in full before the file is opened, so one bad pair
					// leaves the file unchanged.
					keyValues.put(kv[0], kv[1]);
				}
					 
			    String path = System.getProperty("eum.home") + File.separator + "conf" + File.separator + confFileName;
			    Properties prop = new Properties();
			    
			    try (FileInputStream fis=new FileInputStream(new File(path))) {
			    	
			        // If loading fails, the new values are not applied and the file is not
			        // rewritten. Properties.store also drops the
			        // file's comments and its key order.
			        prop.load(fis);
			        
					for (Map.Entry<String, String> me : keyValues.entrySet()) {
						prop.setProperty(me.getKey(), me.getValue());
					}
				}
			    catch (Exception e){
			    	EUMLog.log("AGENT", "Error in uploading file as properties");
			    	e.printStackTrace(System.out);
			    	return;
			    }
			    
			    try (FileOutputStream fos=new FileOutputStream(new File(path))) {
			    	
			    	// The header comment holds epoch milliseconds, and keys are written in the
			    	// Properties table's own order.
			    	prop.store(fos, "Values got updated on " + System.currentTimeMillis());
			    }
			    catch (Exception e){
			    	EUMLog.log("AGENT", "Error in updating file configuration");
			    		e.printStackTrace(System.out);
			    }
			}
	    } catch (Exception e) {
			e.printStackTrace(System.out);
		}
  }
	
	/**
	 * Writes each entry of zipPath under extractLocation in archive order, overwriting files that
	 * already exist. Any exception, including the outside-home check, stops at that entry: files
	 * written so far stay, and the upgrade-failed file gets EXTRACTION_FAILED. That also happens
	 * for rbm.zip when main calls this.
	 */
	public static void extractFiles(String zipPath, String extractLocation) {
		String moduleName = "AGENT";
	    long timestamp = System.currentTimeMillis();
		EUMLog.log(moduleName, "[ Extracting - " + zipPath + "] [ START ] [ TIME : " + timestamp + "]");
	    boolean isCorePollerUpgradeZip = false;
		final String JAR_FOLDER_PATH = File.separator + "lib" + File.separator + "jars";
		// Jars deleted from lib/jars after a core upgrade, so a copy left from the old
		// installation does not remain beside the new jars.
		List<String> unusedJarList = new ArrayList<>(Arrays.asList("log4j-1.2.17.jar"));
		String canonicalDestinationFilePath;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		InputStream in = null;
		java.util.zip.ZipFile zipfile = null;
	    try {
	        File f = new File(zipPath);
	        File df = new File(extractLocation);
	        if (!df.exists()) {                               
	        	df.mkdirs();
	        }
	        if (f.exists()) {
	            File eumhome = new File(System.getProperty("eum.home"));
	            // The canonical form resolves "..", and on most systems symbolic links, so the
	            // prefix test below compares real locations. Appending the separator stops a
	            // sibling such as "home2" from matching "home".
	            String probeDirectory = eumhome.getCanonicalPath();
	            zipfile = new java.util.zip.ZipFile(f);
	            final Enumeration<?> entries = zipfile.entries();
	            byte data[] = null;
	            while (entries.hasMoreElements()) {
	                final ZipEntry entry = (ZipEntry) entries.nextElement();
	                File enFile = new File(df.getPath() + File.separator + entry.getName());

	                // Reject entries that would be written outside the probe home directory
	                canonicalDestinationFilePath = enFile.getCanonicalPath();
	                if (!canonicalDestinationFilePath.startsWith(probeDirectory + File.separator)) {
	                    throw new Exception("Entry is outside of the target directory: " + entry.getName());
	                }
	                EUMLog.log(moduleName, "Extracting " + enFile.getPath() + "");
	                if (entry.isDirectory()) {
	                	enFile.mkdirs();
	                } else {
	                	// createNewFile needs the parent directory to exist already, so a file
	                	// entry listed before its directory entry throws here.
	                	enFile.createNewFile();
	                	in = zipfile.getInputStream(entry);
	                    fos = new FileOutputStream(enFile);
	                    bos = new BufferedOutputStream(fos);
	                    data = new byte[1024];
	                    int len = 0;
	                    // read returns -1 at the end of the entry; a 0-length read just writes
	                    // nothing and loops.
	                    while ((len = in.read(data)) >= 0) {
	                        bos.write(data, 0, len);
	                    }
	                    in.close();
	                    bos.flush();
	                    bos.close();
	                    if(!isCorePollerUpgradeZip) {
	                    	// Latches true on the first file entry under lib/jars/ in a zip whose
	                    	// name ends with update.zip. Zip entry names use "/" on every
	                    	// platform, so the test uses a literal slash.
	                    	isCorePollerUpgradeZip = zipPath.endsWith("update.zip") && entry.getName().contains("lib/jars/");
	                    }
	                }
	            }
	            zipfile.close();
	            if(isCorePollerUpgradeZip) {
	            	for(String jar : unusedJarList) {
		            	File unUsedJar = new File(df.getPath()+JAR_FOLDER_PATH+File.separator+jar);
		            	if(unUsedJar.exists()) {
		            		EUMLog.log(moduleName, "Unused jar path : "+unUsedJar.getPath());
		            		if(unUsedJar.delete()) {
		            			EUMLog.log(moduleName, "Unused jar "+jar+" is deleted successfully");
		            		} else {
		            			EUMLog.log(moduleName, "Failed to delete the unused jar "+jar);
		            		}
		            	}
	            	}
	            }
	        } else {
	        	EUMLog.log(moduleName, "Zip file "+zipPath+" not exists!!!!!");
	        }
	        // The start time is reused to hold the elapsed time: a start of 1000 ms and an end of
	        // 1750 ms log 750.
	        timestamp = System.currentTimeMillis() - timestamp;
	        EUMLog.log(moduleName, "[ Extracting - " + zipPath + "] [ STOPPED ] [ TOTAL TIME : " + timestamp + "]");
	    } catch (Exception e) {
	    	OnPremisePollerUtil.writePollerUpgradeFailedFile(PollerUpgradeFailureErrorCode.EXTRACTION_FAILED);
	        e.printStackTrace(System.out);
	    } finally {
	        try {
	            if (in != null) {in.close();}
	            if (fos != null) {fos.close();}
	            if (bos != null) {bos.close();}
	            if (zipfile != null) {zipfile.close();}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Same as the three-argument form without name filtering.
	 */
	public static double viewlogs(boolean customlogs, String destpath) {
		return viewlogs(customlogs,destpath,null);
	}
	/**
	 * Zips the entries of destpath into destpath/custom-logs.zip or data.zip and returns the
	 * archive size in megabytes. With a filter, names must match the regex text followed by
	 * digits, ".txt" and an optional "." plus digits: for "serverout", "serverout0.txt" and
	 * "serverout0.txt.1" match. Any exception returns 0.
	 */
	public static double viewlogs(boolean customlogs, String destpath, String specificFileRegex)
	{
		boolean doFileNameFilteration=specificFileRegex!=null;
		// The caller's text is inserted into the pattern unescaped, so its regex metacharacters
		// take effect.
		Pattern pp=doFileNameFilteration?Pattern.compile(specificFileRegex+"\\d+\\.txt\\.?\\d*"):null;
		int BUFFER = 2048;
		
		FileOutputStream dest = null;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		double size = 0;
		File f;
		String[] files = null;
		String path ="";
		FileInputStream fi = null;
        try
        {
	        double KILOBYTE = 1024;
	        f = new File(destpath + File.separator);
	        // Both old archives go before listing, and the new one is only created after the list
	        // is taken, so an archive never contains itself or the previous one.
	        deleteIfFileExists(destpath+File.separator+"custom-logs.zip");
	        deleteIfFileExists(destpath+File.separator+"data.zip");
	        if (customlogs)
	        {
	            path = destpath + File.separator + "custom-logs.zip";
	            files = f.list(textFilter);
	        }
	        else
	        {
	            path = destpath + File.separator + "data.zip";
	            // list() also returns subdirectory names; opening one as a stream throws, which
	            // ends the loop and leaves size at 0.
	            files = f.list();
	        }
	        dest = new FileOutputStream(path);
	        out = new ZipOutputStream(new BufferedOutputStream(dest));
	        byte data[] = new byte[BUFFER];

	        EUMLog.log("AGENT", "Adding files");
	        for (int i = 0; i < files.length; i++)
	        {
	        	// Lock files are skipped in both modes; textFilter already drops them in custom
	        	// mode.
	        	if(files[i].endsWith(".lck")) continue;
				if(!doFileNameFilteration || pp.matcher(files[i]).matches())
				{
					fi = new FileInputStream(destpath + File.separator + files[i]);
					origin = new BufferedInputStream(fi, BUFFER);
					ZipEntry entry = new ZipEntry(files[i]);
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1)
					{
						out.write(data, 0, count);
					}
					origin.close();
					fi.close();
				}
	        }
	        
	        out.close();
        	File logFile =new File(path);
        	if(logFile.exists()){
		        double kb = logFile.length() / KILOBYTE;
		        // Bytes divided by 1024 twice: 3,145,728 bytes gives 3072 KB and then 3.0.
		        size = kb / KILOBYTE;
        	}
        	else
        		EUMLog.log("AGENT","[ Zip File Not Exists ]"+path);
        }
        catch (Exception e)
        {
            EUMLog.log("AGENT","Problem in downloading Latest Probe Agent");
            e.printStackTrace();
        }
        finally
        {
	        try
	        {
		        dest.close();
		        origin.close();
		        out.close();
		        fi.close();
            }
            catch (Exception e)
	        {
		        e.printStackTrace();
	        }
        }
        return size;
	}
	
	/**
	 * Replaces fileNames with the given text, copied 128 chars at a time, and returns the path of
	 * eum.home/filenames.zip holding it. A write failure is only printed, and whatever file exists
	 * is still zipped.
	 */
	public static String writeContentAndCreateZip(String fileNames, String filesizeContent) throws IOException{
		FileWriter writer = null;
		deleteIfFileExists(fileNames);
	    try {
			 writer = new FileWriter(fileNames);
			 StringReader sr = new StringReader(filesizeContent);
			 char[] cbuf=new char[128];  
			 int i;
			 while((i=sr.read(cbuf,0,128))>0){  
				writer.write(cbuf,0,i);  
			 }  
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(writer!=null)
				writer.close();
		}
		return zipMyFile(new File(fileNames), "filenames.zip");
	}

	/**
	 * Builds a listing of the plain files directly inside newFile, each with its size in KB (1536
	 * bytes gives 1.5), writes it to eum.home/fileNames.txt and returns the zip path. If newFile
	 * is not a readable directory, listFiles gives null, and the call returns
	 * "directoryActionFailed".
	 */
	public static String doDirectoryAction(File newFile) {
		StringBuffer sbf = new StringBuffer();
		String newLineSeparator = System.getProperty("line.separator");
		try {
			// The header lines end with the platform separator, but each file line ends with "\n".
			sbf.append("Folder Name -->"+newFile.getAbsolutePath()).append(newLineSeparator).append(newLineSeparator).append("[ FileName ").append("(VS)").append(" Size[in Kb] ]").append(newLineSeparator).append(newLineSeparator);
			for (File f : newFile.listFiles()) {
				if (!f.isDirectory()) {
					String fileName = f.getName();
					double kb = f.length() / (double) 1024;
					sbf.append("["+fileName + "-" + kb+"]").append("\n").append("\n");
				}
			}
			String file = System.getProperty("eum.home") + File.separator + "fileNames.txt";
			return writeContentAndCreateZip(file, sbf.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "directoryActionFailed";
	}
	
    /**
     * Writes one entry, named after the file, into eum.home/zip, replacing any earlier archive.
     * The path is returned even if zipping failed, so a caller cannot tell the two apart.
     */
    public static String zipMyFile(File tobeZipped, String zip) {
		byte[] buffer = new byte[1024];
		String zipFileName = System.getProperty("eum.home") + File.separator + zip;
		deleteIfFileExists(zipFileName);
		ZipOutputStream zos  = null;
		FileInputStream in = null;
    	FileOutputStream  fos = null;
    	try {
    		
			fos = new FileOutputStream(zipFileName);
			zos = new ZipOutputStream(fos);

			ZipEntry ze= new ZipEntry(tobeZipped.getName());
			zos.putNextEntry(ze);
			in = new FileInputStream(tobeZipped);
			int len;
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				zos.closeEntry();
				zos.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return zipFileName;
	}
	
    /**
     * Accepts every name except those containing ".lck", "urldatacollector" or "debug", compared
     * in lower case, so "Debug.txt" is rejected too.
     */
    static FilenameFilter textFilter = new FilenameFilter(){
		public boolean accept(File dir, String name) {
			String lowercaseName = name.toLowerCase();
			if (lowercaseName.contains(".lck") || lowercaseName.contains("urldatacollector") || lowercaseName.contains("debug")) {
				return false;
			} else {
				return true;
			}
		}
	};
    
	/**
	 * The result of delete is not checked, so a file that could not be removed stays, with only
	 * the log line to show for it.
	 */
	public static void deleteIfFileExists(String filename) {
		File tobeDeleted = null;
		try {
			tobeDeleted = new File(filename);
			if(tobeDeleted.exists()) {
				EUMLog.log("AGENT", "Deleting the file: "+filename);
				tobeDeleted.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void shutDownAgent() {
		try {
			OnPremisePollerUtil.setSuppressReportSystemProperty();
			EUMLog.log("On-Premise Poller is shutting down - Disable Agent Service");
			// Prints the current call stack to standard error before exiting, which records which
			// path asked for the shutdown.
			Thread.dumpStack();
			System.exit(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Steps run from the working directory, since "update" paths are relative. On Linux, rbm.zip
	 * is extracted and given permissions first. A staging directory then takes over the whole
	 * upgrade and returns, skipping the conf merge. Otherwise the retained conf files are read and
	 * backed up before update.zip overwrites them, and merged back after, and this order must
	 * hold.
	 */
	public static void main(String[] args) {
		Properties props = System.getProperties();
		if (props.containsKey("java.util.logging.manager"))
			props.remove("java.util.logging.manager");
		if (props.containsKey("java.util.logging.manager"))
			props.remove("java.util.logging.manager");
		if (props.containsKey("java.util.logging.config.class"))
			props.remove("java.util.logging.config.class");
		System.setProperties(props);
		try
		{
			String rbmPath = ServerCommunicationService.getRbmPath();
			File rbmZipFile = new File("update" + File.separator + "rbm.zip");
			if (rbmZipFile.exists() && ServerCommunicationService.isLinux()) 
			{
				EUMLog.log("On-Premise Poller is shutting down - Extracting rbm.zip and rbm path is " + rbmPath);
				extractFiles("update" + File.separator + "rbm.zip", ".");
				ServerCommunicationService.setPermission(rbmPath);
			}
		}
		catch (Exception er)
		{	er.printStackTrace();
		}
		// A staged upgrade or rollback (poller_upgrade_temp/staging) replaces the installation
		if (OnPremisePollerPreUpgradeAction.POLLER_UPGRADE_TEMP_STAGING_DIR.toFile().isDirectory()) {
			OnPremisePollerUpdater.update();
			return;
		}
		HashMap<String, Properties> configFileContent = backupAndGetConfigFileContent();
		extractFiles("update" + File.separator + "update.zip", ".");
		replaceOldConfigFileContent(configFileContent);
	}
	
	/**
	 * Rewrites each extracted conf file line by line. Comments and blank lines are kept. A key on
	 * the ignore list keeps the new value, another key takes the old value if there was one, and
	 * otherwise keeps the new value. Matched keys are removed from the old Properties, so whatever
	 * remains is appended. Example: old a=1, b=2 with new a=5, c=3 gives a=1, c=3, b=2. The passed
	 * Properties are emptied of matched keys.
	 */
	public static void replaceOldConfigFileContent(HashMap<String, Properties> configFileContent) {
		for (Map.Entry<String, Properties> configFileEntry : configFileContent.entrySet()) {
			BufferedReader br = null;
			try {
				String fileName = configFileEntry.getKey();
				Properties configFileProperty = configFileEntry.getValue();
				File newConfigFile = new File(CONFIG_FILE_PATH + fileName);
				// A retained file missing from the new installation throws here; that file is
				// skipped and the others are still merged.
				br = new BufferedReader(new FileReader(newConfigFile));
				String line;
				StringBuffer fileContent = new StringBuffer();
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#") || line.trim().isEmpty()) {
						fileContent.append(line);
					} else {
						// Everything after the first "=" is taken from the new
						// line, so "url=a=b" keeps "a=b". A line without "=" can throw here, which
						// leaves that file exactly as extracted.
						String[] keyValue = line.split("=", 2);
						String key = keyValue[0].trim();
						fileContent.append(key);
						fileContent.append('=');
						Object value = configFileProperty.get(key);
						if (Arrays.stream(POLLER_CONFIGKEYS_IGNORE_LIST).anyMatch(x -> key.equals(x))) {
							// The old key is removed here too, so it is not appended a second time
							// at the end.
							fileContent.append(keyValue[1].trim());
							configFileProperty.remove(key);
						} else if (value != null) {
							fileContent.append(value.toString());
							configFileProperty.remove(key);
						} else {
							fileContent.append(keyValue[1].trim());
						}
					}
					fileContent.append('\n');
				}
				br.close();
				// Old keys not present in the new file are appended at the end
				for (Map.Entry<Object, Object> configFilePropertyEntry : configFileProperty.entrySet()) {
					try {
						String key = configFilePropertyEntry.getKey().toString();
						String value = configFilePropertyEntry.getValue().toString();
						fileContent.append(key);
						fileContent.append('=');
						fileContent.append(value);
						fileContent.append('\n');
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The file is only rewritten after it has been read to the end, because this
				// writer truncates it on open.
				BufferedWriter out = new BufferedWriter(new FileWriter(newConfigFile));
				out.write(fileContent.toString());
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Returns each retained file's current contents as Properties, keyed by file name, and copies
	 * each file to "name-yyyy_MM_dd__HH_mm_ss.backup" in conf. One timestamp is shared by all
	 * files in a call. A file that cannot be read is left out of the map and so keeps its
	 * extracted version. A failed copy is only logged, and the file still gets merged.
	 */
	public static HashMap<String, Properties> backupAndGetConfigFileContent(){
		HashMap<String, Properties> configFileContent = new HashMap<String, Properties>();
		String currentDateTime = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(new Date());
		for (int i = 0; i < POLLER_UPGRADE_CONFIG_FILE_RETAIN_LIST.length; i++) {
			try {
				String fileName = POLLER_UPGRADE_CONFIG_FILE_RETAIN_LIST[i];
				File configFile = new File(CONFIG_FILE_PATH + fileName);
				Properties configFileProperties = Util.getFileAsProperties(CONFIG_FILE_PATH + fileName);
				configFileContent.put(fileName, configFileProperties);
				try {
					File backupConfigFile = new File(CONFIG_FILE_PATH + fileName + "-" + currentDateTime + BACKUP_FILE_SUFFIX);
					Files.copy(configFile, backupConfigFile);
				} catch (Exception e) {
					EUMLog.log("AGENT", "Exception while backing up config file :" + POLLER_UPGRADE_CONFIG_FILE_RETAIN_LIST[i]);
				}
			} catch (Exception e) {
				EUMLog.log("AGENT", "Exception while retreiving config file as properties :" + POLLER_UPGRADE_CONFIG_FILE_RETAIN_LIST[i]);
			}
		}
		return configFileContent;
	}

    
	/**
	 * Logs a fixed explanation for each known code; 401 and 2801 print the same three lines, and
	 * any other code, 404 for example, logs "Unable to connect the Server."
	 */
	public static void printLog(int errorCode) {
		EUMLog.log("AGENT"," Error Code Obtained - "+errorCode);
        switch (errorCode) {
		    case 200:
		        EUMLog.log("AGENT","Status Code Recieved  ----> 200");
		        break;
		    case 401:
		        EUMLog.log("AGENT","User Not Exists. Probably Wrong API Key is entered" );
		        EUMLog.log("AGENT","Kindly check the CUSTOMERID in the file " + new File("."+File.separator+"conf"+File.separator+"serveragent.config").getAbsolutePath() );
		        EUMLog.log("AGENT","CUSTOMERID value should be taken from Site24x7 account. Update the CUSTOMERID and restart Agent" );
		        break;
		    case 500:
		    	EUMLog.log("AGENT","An Exception occured in the server side. - Internal Server Error");
		        break;
		    case 501:
		        EUMLog.log("AGENT","Exception occured in Processing the xml nodes block.");
		        break;
		    case 502:
		        EUMLog.log("AGENT","Bad Gateway - Server may be down");
		        break;
		    case 613:
		        EUMLog.log("AGENT","Request Connection Timed Out");
		        break;
		    case 623:
		        EUMLog.log("AGENT","Poller Not exists. Monitor is Deleted from Server.");
		        break;
		    case 2801:
		        EUMLog.log("AGENT","User Not Exists. Probably Wrong API Key is entered" );
		        EUMLog.log("AGENT","Kindly check the CUSTOMERID in the file " + new File("."+File.separator+"conf"+File.separator+"serveragent.config").getAbsolutePath() );
		        EUMLog.log("AGENT","CUSTOMERID value should be taken from Site24x7 account. Update the CUSTOMERID and restart Agent" );
		        break;
		    case 2803:
		    	EUMLog.log("AGENT", "On-Premise Poller not supported for the user");
		    	break;
		    default:
		    	EUMLog.log("AGENT", "Unable to connect the Server.");
		}
	}
	
	/**
	 * Records whether this poller integrates the server monitoring agent and, when it should and
	 * the agent is not installed yet, downloads the agent installer, which DataDownloader runs.
	 */
	public static void checkAndInstallServerAgent(boolean installServerAgent) {
		try {
			AbstractServerAgent serverAgent = AbstractServerAgent.getInstance();
			// The setting is written before the early returns, so false is recorded too.
			serverAgent.updateInstallAgentConfig(String.valueOf(installServerAgent));
			if (!installServerAgent) {
				return;
			}
			if (serverAgent.isAgentInstalled()) {
				EUMLog.log("AGENT", " [ProbeUpdator] : Server Monitoring Agent already installed");
				return;
			}
			EUMLog.log("AGENT", " [ProbeUpdator] : ========== Download and install Server Monitoring Agent ==========");
			// The download result is not checked here.
			downloadProbe("INSTALL_SERVER_MONITOR");
		} catch (Exception e) {
			EUMLog.log("AGENT", " [ProbeUpdator] : checkAndInstallServerAgent : problem in installing Server Monitoring Agent " + Util.getStackTrace(e));
		}
	}

	/**
	 * Windows: records the poller's installed directory in the registry, where the Windows server
	 * agent looks for the poller.
	 */
	public static void registerInstalledDirectoryPath(String installedDirectory) {
		try {
			// Each argument is passed to reg separately, so a directory with spaces stays one
			// value; /f overwrites an existing value without prompting.
			Process p = new ProcessBuilder("reg", "add", "HKLM\\SOFTWARE\\CalvoDex\\OnPremisePoller", "/v", "InstalledDirectory", "/t", "REG_SZ", "/d", installedDirectory, "/f")
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s = "";
			while ((s = reader.readLine()) != null) {
				EUMLog.log("AGENT", s);
			}
			reader.close();
			EUMLog.log("AGENT", " [ProbeUpdator] : Installed directory registered, exit code : " + p.waitFor());
		} catch (Exception e) {
			EUMLog.log("AGENT", " [ProbeUpdator] : Problem in registering installed directory " + Util.getStackTrace(e));
		}
	}

	/**
	 * Zips the poller logs into eum.home/temp/logs.zip; its time is reported with the poller's
	 * self-monitoring data.
	 */
	public static void zipLogs() {
		try {
			String logsDirectory = System.getProperty("eum.home") + File.separator + "logs";
			// viewlogs(false) zips everything in the logs directory into logs/data.zip, which is
			// then moved out.
			viewlogs(false, logsDirectory);
			File logsZip = new File(System.getProperty("eum.home") + File.separator + "temp" + File.separator + "logs.zip");
			// Files.move does not create missing parent directories, so temp is created first;
			// REPLACE_EXISTING overwrites the previous logs.zip.
			logsZip.getParentFile().mkdirs();
			java.nio.file.Files.move(new File(logsDirectory + File.separator + "data.zip").toPath(), logsZip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			EUMLog.log("AGENT", " [ProbeUpdator] : Logs zipped to " + logsZip.getAbsolutePath());
		} catch (Exception e) {
			EUMLog.log("AGENT", " [ProbeUpdator] : Problem in zipping logs " + Util.getStackTrace(e));
		}
	}

	/**
	 * Hands the poller logs to the server monitoring agent, which uploads them for the support
	 * ticket; only the Linux agent offers this.
	 */
	public static void uploadLogs(String emailId, String ticketId) {
		if (Util.isWindows()) {
			EUMLog.log("AGENT", " [ProbeUpdator] : Uploading poller logs through the server agent is not available on Windows");
			return;
		}
		// On Linux, delegates the email and ticket id to the Linux server agent.
		LinuxServerAgent.uploadPollerLogs(emailId, ticketId);
	}

	public static void installServerAgent() {
		
		try {
			// Only the exact string "true" enables this; the installer runs only after a
			// successful download.
			if("true".equals(ServerAgentConstants.getInstallServerMonitor())){
        		EUMLog.log("AGENT"," [ProbeUpdator] : ========== Download Server Monitoring Agent ==========");
        		boolean doDownload = downloadProbe("INSTALL_SERVER_MONITOR");
        		if(doDownload) {
        			if(Util.isWindows())
        				installWinAgent();
        			else
        				installLinuxAgent();
        		}
        	}
		} catch (Exception e) {
			EUMLog.log("AGENT"," [ProbeUpdator] : InstallServerAgent : Some problem in installing Server Monitoring Agent");
			e.printStackTrace();
		}
		
	}
	
	public static void installWinAgent() {
		 try {
          EUMLog.log("AGENT"," [ProbeUpdator] : Download Completed . Going to installWinAgent");
          Thread.sleep(3000);
          // Only whether a key is set is logged; the key itself goes to the installer as a
          // command-line argument.
          EUMLog.log("AGENT"," [ProbeUpdator] : Api Key : "+(ServerAgentConstants.getCustomerID() != null ? "********" : "null"));
          Process p = Runtime.getRuntime().exec("cscript s247_server_agentinstall.vbs "+ServerAgentConstants.getCustomerID());
			BufferedReader reader = new BufferedReader(new   InputStreamReader(p.getInputStream()));
			String s = "";
			while ((s=reader.readLine())!= null)
			{
				 EUMLog.log("AGENT",s);
			}
			reader.close();
		} catch(Exception e) {
			 EUMLog.log("AGENT"," [ProbeUpdator] : ========== Problem in installing windows agent ============");
			 e.printStackTrace();
		}
	}
	
	public static void installLinuxAgent() {
		try
        {
			EUMLog.log("AGENT"," [ProbeUpdator] : Download Completed . Going to installLinuxAgent");
			Thread.sleep(3000);
			EUMLog.log("AGENT"," [ProbeUpdator] : Api Key : "+(ServerAgentConstants.getCustomerID() != null ? "********" : "null"));
			EUMLog.log("AGENT"," [ProbeUpdator] : OS Architecture : "+System.getProperty("os.arch"));
			EUMLog.log("AGENT"," [ProbeUpdator] : Location of script : "+System.getProperty("eum.home"));
			Process p = null;
			// Any os.arch containing "64" selects the 64-bit installer: "amd64" and "aarch64" do,
			// "x86" and "i386" get 32bit.
			if(System.getProperty("os.arch").contains("64")){
				p = Runtime.getRuntime().exec("sh InstallLinuxAgent.sh "+System.getProperty("eum.home")+" "+ServerAgentConstants.getCustomerID()+" 64bit");
			} else {
				p = Runtime.getRuntime().exec("sh InstallLinuxAgent.sh "+System.getProperty("eum.home")+" "+ServerAgentConstants.getCustomerID()+" 32bit");
			}
           	BufferedReader reader = new BufferedReader(new   InputStreamReader(p.getInputStream()));
            String s = "";
            EUMLog.log("AGENT"," [ProbeUpdator] : ");
            while ((s=reader.readLine())!= null){
            	EUMLog.log("AGENT",s);
            }
            reader.close();
        }
	    catch(Exception e){
	    	EUMLog.log("AGENT"," [ProbeUpdator] : ========== Problem in installing Linux agent ============");
	        e.printStackTrace();
	    }
	}
}

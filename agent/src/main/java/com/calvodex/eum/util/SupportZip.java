/*
 * Builds a support bundle from the agent's logs and configuration. main first clears log folders
 * copied by an earlier run, then picks a time-stamped name and calls createSupportZip. That method
 * copies conf files, project logs and, on Windows, qelog folders into the logs directory, zips
 * that directory into a temporary folder under support, and gzips the zip beside it. The copy
 * helpers and zipRecursively/getFileContents walk the file tree recursively. All paths go through
 * eumHome and resolve against the working directory's parent, and the static isLogEnabled flag,
 * set by main, decides whether swallowed exceptions print stack traces.
 */
package com.calvodex.eum.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportZip {

	/**
	 * Resolved against the process's working directory, so the conf, logs, projects and support
	 * paths only line up when the tool runs from a folder one level below the installation root.
	 */
	private static String eumHome = ".."+File.separator;
	private static String logsDirectory = eumHome+"logs"+File.separator;	
	private static boolean isLogEnabled = false;

	//entry point for the application
	public static void main(String ... args) {
		
		// Any command-line argument, whatever its value, turns on stack-trace output.
		if(args.length > 0) {
			isLogEnabled = true;
		}
		
		FileInputStream amfis = null;
		try {
			printStr("\nZipping the log files. Please wait for some time...");	
			String fileName = getFileName();
			// Cleanup runs before the zip so that qelog and rbmsuite copies left by an earlier run
			// are removed before fresh copies land in the logs directory.
			cleanupLogs();
			String file = createSupportZip("Creating support from command prompt. ", fileName);
			// createSupportZip returns null only when an IOException stopped the bundle, and other
			// failures throw into the catch below, so the location is printed only for a finished
			// file.
			if(file != null) {
				printStr("\nA support information file has been created and is located in " + eumHome+"support"+File.separator+fileName+".zip.gz\n");
			}
			
		}	
		catch (Exception e) {
			printStr("Error occured while creating support zip file");
		} finally {
			if(amfis != null) {
				try {
					amfis.close();
				} catch (Exception ex) {
					if(isLogEnabled)
						ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds up file lengths recursively, starting from totalsize; non-existent paths add nothing.
	 */
	public static long getFileSize(File dir, long totalsize) {
	   if(dir.isDirectory())
	   {
	       String[] children = dir.list();
	       int maxlen = (children == null)? 0 : children.length;
	       // The 50 MiB cap (52,428,800 bytes) is checked before each child, so the walk stops
	       // early but can overshoot: at one byte under the cap, a further 10 MB file is still
	       // added and the larger total is returned.
	       for (int i=0; (i<maxlen) && (totalsize <= (50 * 1024 * 1024)); i++)
	           totalsize = getFileSize(new File(dir, children[i]), totalsize);
	   } else if(dir.isFile()) {
	       totalsize += dir.length();
       }
       return totalsize;
	}

	/**
	 * Deletes the three folders that createSupportZip fills with copied logs; a missing folder
	 * just makes deleteDirectory return false, which is ignored here.
	 */
	public static void cleanupLogs() {
		try {
			printStr("cleanup old rbm logs : start");
			deleteDirectory(new File(logsDirectory+File.separator+"qelogs_non_service"));
			deleteDirectory(new File(logsDirectory+File.separator+"qelogs_service"));
			deleteDirectory(new File(logsDirectory+File.separator+"rbmsuite"));
			printStr("cleanup old rbm logs : end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//creates the zip file
	public static synchronized String createSupportZip(String messageToSupport, String fileName) throws Exception {

		// The result is this web-style path plus the .gz name, such as
		// /support/eum_logs_<stamp>.zip.gz, not a file-system path.
		String downLoadLink = "/support/";
		
		try {
			// Each conf file is copied into the logs directory so it is zipped with the logs;
			// copyFile signals failure by returning false, so one missing file does not stop the
			// others.
			copyFile(new File(eumHome+File.separator+"conf"+File.separator+"agent.conf"), new File(logsDirectory));
			copyFile(new File(eumHome+File.separator+"conf"+File.separator+"AppServer.xml"), new File(logsDirectory));			
			copyFile(new File(eumHome+File.separator+"conf"+File.separator+"eumPorts.conf"), new File(logsDirectory));
			copyFile(new File(eumHome+File.separator+"conf"+File.separator+"qeruntime.properties"), new File(logsDirectory));
			copyFile(new File(eumHome+File.separator+"conf"+File.separator+"EUMServer.properties"), new File(logsDirectory));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		GZIPOutputStream out = null;
		FileInputStream in = null;
		try {
			String outFilename = fileName + ".zip.gz";
			
			//Copying the rbmsuite project logs into the logs directory.
			try{
				// copyDirectory appends the source folder's name, so the project logs land in
				// logs/rbmsuite, one of the folders cleanupLogs removes first.
				copyDirectory(eumHome+"projects"+File.separator+"rbmsuite", logsDirectory);
			}catch(Exception ex){
				if(isLogEnabled)
					ex.printStackTrace();
			}
			
			// Treats the host as Windows when os.name is not set.
			if (System.getProperty("os.name", "windows").toLowerCase().contains("windows")) {
				try {
					String systemPath = System.getenv("SystemRoot");
					// Uses SysWOW64 when the JVM reports a 64-bit data model and System32
					// otherwise; the copied folder ends up as logs/qelogs_service/qelog.
					if(System.getProperty("sun.arch.data.model").equals("64")) {					
						systemPath+="\\SysWOW64";
					} else {					
						systemPath+="\\System32";
					}
					
					if(isLogEnabled) {
						printStr("SupportZip.createSupportZip() systemPath : " + systemPath);
					}
					
					copyDirectory(systemPath+File.separator+"qelog", logsDirectory + File.separator+"qelogs_service");
				} catch (Exception ex) {
					if(isLogEnabled)
						ex.printStackTrace();
				} 
				
				try {
					String desktopPath = getDesktopPath();
					if(isLogEnabled) {
						printStr("SupportZip.createSupportZip() desktopPath : " + desktopPath);
					}
					// When getDesktopPath times out or finds no value it returns an empty string,
					// so the source path starts with the separator and copyDirectory returns false
					// unless such a folder exists.
					copyDirectory(desktopPath+File.separator+"qelog", logsDirectory + File.separator+"qelogs_non_service");
				} catch (Exception ex) {
					if(isLogEnabled)
						ex.printStackTrace();
				} 
			}
			
			// Resolves to a support folder beside logs, not inside it, so the archive being
			// written is not part of the tree zipRecursively walks.
			File supportDir = new File(logsDirectory + File.separator+".."+File.separator+"support");
			supportDir.mkdirs();
			String directoryName = "temp_"+fileName;
			//Creating temp folder
			File tempDir = new File(supportDir+File.separator+directoryName);
			tempDir.mkdirs();
			fileName = tempDir + File.separator+fileName;
			
			// The zip is written first as a plain file at support/temp_<name>/<name> and closed in
			// finally, which writes its central directory before the file is read back for
			// compression.
			ZipOutputStream jos = new ZipOutputStream(new FileOutputStream(fileName));
			try {
				zipRecursively(jos, logsDirectory);
			} finally {
				jos.close();
			}
			
			// Gzips the finished zip into support/<name>.zip.gz in 1 KB chunks; finish writes the
			// gzip trailer before close.
			out = new GZIPOutputStream(new FileOutputStream(supportDir + File.separator+outFilename));
			in = new FileInputStream(fileName);
			
			byte []buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf,0,len);
			}
			in.close();

			out.finish();
			out.close();
			
			//Delete the zip file
			new File(fileName).delete();
			//Delete the temp folder
			tempDir.delete();
			
			// Reached only after the temp zip and folder are removed; tempDir.delete succeeds only
			// if nothing else is left in that folder.
			downLoadLink+=outFilename;
		} catch(IOException e) {
			e.printStackTrace();
			printStr("There was a problem in creating the support file. Please zip it manually.");
			// IOExceptions from any step after the conf copies end here; other exception types
			// propagate to the caller.
			return null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					if(isLogEnabled)
						ex.printStackTrace();
				}
			}
		}
		return downLoadLink;
	}
	
	
	
	//prepares the zip file
	public static void zipRecursively(ZipOutputStream jos, String directory)
	{
		// The directory must exist and be listable, since listFiles returns null otherwise.
		// Entries are named by each file's absolute path, so the archive mirrors the full location
		// on disk.
		File dir = new File(directory);
		File[] files = dir.listFiles();
		ZipEntry je = null;
		String fi = null;
		File file = null;

		for (int i = 0; i < files.length; i++)
		{
			file = files[i];
			fi = file.getAbsolutePath();
			if (file.isDirectory())
			{	
				// A trailing separator marks the entry as a folder before its children are added
				// after it.
				je = new ZipEntry(fi+File.separator);
				try
				{
					jos.putNextEntry(je);
				}
				catch (IOException ioe)
				{	
					if(isLogEnabled)
						ioe.printStackTrace();	
				}
				zipRecursively(jos,file.getAbsolutePath());
			}
			else
			{
				je = new ZipEntry(fi);
				try
				{
					jos.putNextEntry(je);
				}
				catch (IOException ioe)
				{
					if(isLogEnabled)
						ioe.printStackTrace();	
				}
				// Bytes go into the entry just opened; a file that cannot be opened leaves its
				// entry empty because getFileContents returns false and that result is ignored.
				getFileContents(file.getAbsolutePath(), jos);
			}
		}
	}

	//gets the zip file name
	public static String getFileName() {
		String fileName;
		String[] Months={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec" };
		Calendar rightNow = Calendar.getInstance();
		// Calendar.MONTH is zero-based, matching the array order. Fields are not zero-padded,
		// giving eum_logs_<Mon>_<day>_<year>_<hour>_<minute>_<second>, so two runs within the same
		// second get the same name.
		String uniqueTimeStr =  Months[rightNow.get(Calendar.MONTH)]
		                                +"_" +rightNow.get(Calendar.DAY_OF_MONTH)
		                                +"_"+ rightNow.get(Calendar.YEAR)
		                                +"_"+ rightNow.get(Calendar.HOUR_OF_DAY)
		                                +"_"+ rightNow.get(Calendar.MINUTE)
		                                +"_"+ rightNow.get(Calendar.SECOND);
		fileName = "eum_logs_"+uniqueTimeStr;
		return fileName;
	}


	/**
	 * Copies one byte per call through a BufferedInputStream into ous and returns false if the
	 * file cannot be opened or a read or write fails; ous is left open for the caller.
	 */
	public static boolean getFileContents(String fileName, OutputStream ous)
	{
		File fi = new File(fileName);
		FileInputStream fis 	= 	null;
		BufferedInputStream bis = 	null;
		int	i					=	0;
		try 
		{
			fis =	new FileInputStream(fi);
			bis =	new BufferedInputStream(fis);
		}
		catch (FileNotFoundException fnfe) 
		{
			if(isLogEnabled)
				fnfe.printStackTrace();	
			return false;
		}

		try
		{
			while ((i= bis.read()) != -1)
			{
				ous.write(i);
			}
		}
		catch (IOException ioe)
		{
			return false;
		}
		finally 
		{
			if(fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					if(isLogEnabled)
						e.printStackTrace();
				}
			}
			if(bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					if(isLogEnabled)
						e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Copies source into destination/<source name>, so ../projects/rbmsuite with ../logs/ becomes
	 * ../logs/rbmsuite; returns false without copying when source is missing or not a folder.
	 */
	public static boolean copyDirectory(String source,String destination)
	{
		File src = new File(source);
		if(!src.exists() || !src.isDirectory())
		{	
			return false;
		}
		
		File dest = new File(destination);
		File destsrc = new File(dest.getPath()+File.separator+src.getName());
		copyRecursively(getListOfFiles(src), destsrc.getPath());
		return true;
	}

	public static File[] getListOfFiles(File src)
	{
		String tmpStr = src.getAbsolutePath()+File.separator;
		// src must be a directory, because list returns null otherwise.
		String [] fileArr = src.list();
		File [] file = new File [fileArr.length];
		for(int i=0;i<fileArr.length;i++)
		{
			file[i] = new File(tmpStr+fileArr[i]);
		}
		return file;
	}

	public static void copyRecursively(File [] files,String dest)
	{	
		File f = new File(dest);
		// Creating dest first means copyFile below sees an existing directory and places each file
		// inside it under its own name.
		if(!f.exists())
			f.mkdirs();
		for(int i=0;i<files.length;i++)
		{	
			f = files[i];
			if(f.isDirectory())
			{
				copyRecursively(getListOfFiles(f),appendFileSeparator(dest)+f.getName());
			}
			else
			{
				copyFile(f, new File(dest));
			}
		}
	}

	public static String appendFileSeparator(String path)
	{
		// null yields the separator alone, so a name appended by the caller becomes a
		// root-relative path.
		if(path == null)
			return File.separator;
		if(!path.endsWith(File.separator))
			path=path+File.separator;
		return path;
	}


	public static boolean copyFile(File sourceFile, File destFile)
	{
		PrintStream ps = null;
		BufferedOutputStream bos = null;
		FileInputStream fr = null;
		BufferedInputStream bis=null;
		try
		{
			// Returns false instead of throwing for null arguments or any IOException; the outcome
			// shows only in the return value and optional stack traces.
			if(sourceFile == null || destFile == null)
				return false;
			File parentDestFile=new File(destFile.getParent());
			if(parentDestFile!=null){
				if(!parentDestFile.exists())
					parentDestFile.mkdirs();
			}
			// When the target is an existing folder the file keeps its source name inside it;
			// otherwise destFile is the exact output path and any existing file there is
			// overwritten.
			if(destFile.isDirectory())
				destFile=new File(appendFileSeparator(destFile.getAbsolutePath())+sourceFile.getName());
			fr = new FileInputStream(sourceFile);
			ps = new PrintStream(new FileOutputStream(destFile));
			bos = new BufferedOutputStream(ps);
			bis = new BufferedInputStream(fr); 
			int i;
			while ((i=bis.read())!=-1)
			{
				bos.write(i);
			}
			bos.flush();
		}
		catch(IOException io)
		{
			if(isLogEnabled)
				io.printStackTrace();
			return false;
		}
		finally
		{
			if(bis != null)
				try {bis.close();} catch (IOException e) {if(isLogEnabled)e.printStackTrace();}
			if(fr != null)
				try {fr.close();} catch (IOException e) {if(isLogEnabled)e.printStackTrace();}
			if(bos != null)
				try {bos.close();} catch (IOException e) {if(isLogEnabled)e.printStackTrace();	}
			if(ps != null)
				ps.close();
		}
		return true;
	}
	
	//to get the desktop path
	public static String getDesktopPath(){
		
		String location = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
		String key = "Desktop";
		// Runs reg query for the Desktop value under the current user's Shell Folders key, then
		// polls the executor's finished flag.
		EUMProcessExecutor prsExecutor = new EUMProcessExecutor("reg query \"" + location + "\" /v " + key);
		prsExecutor.start();
		
		int tempCount=1;long pingTimeOut=100;
		// tempTimout is 200 polls; tempCount starts at 1 and rises after each 100 ms sleep, so the
		// wait ends after about 199 sleeps, close to 20 seconds.
		long tempTimout=pingTimeOut+100;
		
		while(!prsExecutor.finished){
			try{
				Thread.sleep(100);
				tempCount++;
			}catch(Exception e){
				if(isLogEnabled)
					e.printStackTrace();
			}finally{
				if(tempCount>=tempTimout){
					try {
						prsExecutor.stopCommand();
						if(prsExecutor.isAlive()){prsExecutor.interrupt();}
						if(prsExecutor.isAlive()){prsExecutor.interrupt();}
					}catch (Exception e) {
						if(isLogEnabled)
							e.printStackTrace();
					}finally{
						  // Setting the executor to null is the timeout signal checked after the
						  // loop, which then returns an empty string.
						  prsExecutor = null;
					}
					break;
				}
			}
		}
		
		if(prsExecutor == null){
			return "";
		}
		StringBuilder stdout = prsExecutor.stdout;
			
		// Takes the text after the value type in the command output as the path.
		String output = stdout.toString();
		int typeIndex = output.indexOf("REG_SZ");
		if (typeIndex >= 0)
			return output.substring(typeIndex + "REG_SZ".length()).trim();
		
		return "";
	}

	public static void printStr(String s){
		System.out.println(s);
	}

	
	/**
	 * Deletes children depth-first so each folder is empty before its own delete; failures on
	 * children are ignored and only the final delete decides the result, which is false for a
	 * directory that does not exist.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}
}

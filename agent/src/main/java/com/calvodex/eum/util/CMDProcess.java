/*
 * Wraps the output file written by a shell command run and a stream over it. The constructors
 * build the file path under a home directory chosen from ObjectHolder flags. They then poll for
 * the file to appear and open it. getFormattedOutput reads the stream once, keeps the non-blank
 * lines and, on success, calls closeResources, which closes the stream and deletes the file. The
 * setters let a caller such as CmdExecutor attach an already opened file and stream.
 */
package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.calvodex.eum.agent.util.ObjectHolder;

public class CMDProcess {
	
	String		mod			=	"CMDEXEC";
	private	String	fileName	=	null;
	private InputStream	is			=	null;
	private	File	file		=	null;

	// Opens the output file CmdExecutor named, waiting up to 30 s for the command to write it
	public CMDProcess(String monitorid, String fileName, String mod, boolean printLogs) {
		// Delegates with a 30000 ms wait and the probe flag taken from ObjectHolder.
		this(monitorid, fileName, 30000, ObjectHolder.isProbe(), mod, printLogs);
	}

	public CMDProcess(String monitorid, String fileName, long waitTime, boolean isProbe, String mod, boolean printLogs) {
		this.mod = mod;
		this.fileName = fileName;
		// Because || binds tighter than ?:, eum.home is used when either isSite24x7 or isProbe is
		// true, otherwise webnms.rootdir.
		this.file = new File((ObjectHolder.isSite24x7() || isProbe ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir")) + File.separator + "temp" + File.separator + fileName);
		try {
			long end = System.currentTimeMillis() + waitTime;
			// Checks every 100 ms, so a 30000 ms wait allows about 300 checks; if the file never
			// appears, FileInputStream throws, the catch swallows it and is stays null.
			while (!file.exists() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			this.is = new FileInputStream(file);
		} catch (Exception e) {
			if (printLogs) {
				EUMLog.log(mod, monitorid + " :File reading failed - " + fileName + " : " + e);
			}
		}
	}
	
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param is the is to set
	 */
	public void setInputStream(InputStream is) {
		this.is = is;
	}
	/**
	 * @return the is
	 */
	public InputStream getInputStream() {
		return is;
	}
	/**
	 * @param file the file to set
	 */
	public void setFileObject(File file) {
		this.file = file;
	}
	/**
	 * @return the file
	 */
	public File getFileObject() {
		return file;
	}
	
	public String getFilePath() {
		return file.getAbsolutePath();
	}
	
	public String getFormattedOutput() {
		BufferedReader br		=	null;
		StringBuilder sb		=	new StringBuilder();
		try {
			// With a null stream this throws, the catch logs it, and the method returns "".
			br	=	new BufferedReader(new InputStreamReader(is));
			String line		=	"";
			while((line = br.readLine()) != null) {
				// Whitespace-only lines are dropped and each kept line gets "\n"; e.g. "a", "  ",
				// "b" becomes "a\nb\n".
				if(line.trim().equals(""))
					continue;
				sb.append(line).append("\n");
			}
			// Runs only after a full read; if reading throws, the finally still closes the reader,
			// but the file is not deleted.
			closeResources();
		}catch(Exception e) {
			EUMLog.log(mod,"Exception occured in CMDProcess/getFormattedOutput - "+e);
			EUMLog.log(mod,Util.getStackTrace(e));
		}finally {
			try {
				if(br != null)
					br.close();
			}catch (Exception e){}
		}
		EUMLog.log(mod,"Formatted output from CMDProcess; file - "+fileName+" : "+sb.toString());
		return sb.toString();
	}
	
	public void closeResources() {
		try {
			if(is != null)
				is.close();
		}catch (Exception e) {
			EUMLog.log(mod,"Exception occured in CMDProcess/closeResources/IS close - "+e);
			EUMLog.log(mod,Util.getStackTrace(e));
		}
		
		try {
			// The boolean result of delete is not checked, so a failed delete goes unlogged.
			if(file != null && file.exists())
				file.delete();
		}catch (Exception e) {
			EUMLog.log(mod,"Exception occured in CMDProcess/closeResources/File close - "+e);
			EUMLog.log(mod,Util.getStackTrace(e));
		}
	}
	
}

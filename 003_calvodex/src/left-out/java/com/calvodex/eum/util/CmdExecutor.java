/*
 * Runs a shell command through a native JNI library and hands back its output file as a
 * CMDProcess. The static block picks and loads the native library once, when the class loads.
 * Callers call setParameters first, then executeTask, which builds the argument list: /bin/sh,
 * each caller parameter, then a random output file name. When the native call returns 0 and the
 * file exists under server.home/temp, a stream over it is returned. Every other outcome returns
 * null, and execStatus tracks progress as notstarted, starting, started or failed.
 */
package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

public class CmdExecutor {
	/**
	 * Holds the native return code and starts at 1, so it reads as a failure until a call returns
	 * 0.
	 */
	private int		state			=	1;
	private String 	filePath 		=	null;
	private String 	monitorid		=	"";
	private String[] parameters 	=	null;
	private Random 	random 			=	new Random();
	/**
	 * Picked once per instance from 0 to 999999, e.g. "CmdExec-42.txt", so repeated executeTask
	 * calls on one instance reuse the same name.
	 */
	private String 	fileName 		=	"CmdExec-"+random.nextInt(1000000)+".txt";
	String 			mod				=	"CMDEXEC";
	private String execStatus 		= 	"notstarted";
	
	public native int jniExecuteCommand(Object[] args);
	
	/**
	 * The array is stored as given, and the trimmed "mid" property is used only as a log prefix;
	 * without it monitorid stays "".
	 */
	public void setParameters(String[] param,Properties props) {
		this.parameters= param;
		if(props!=null && props.get("mid")!=null){
			monitorid = Util.trim(props.get("mid")+"");
		}
	}
	
	public CMDProcess executeTask() {
		try{
			execStatus = "starting";
			ArrayList<String> args = new ArrayList<String>(); 
			StringBuilder sb = new StringBuilder();
			args.add(File.separator+"bin"+File.separator+"sh");
			// A null parameters array throws here, which the catch turns into execStatus "failed"
			// and a null return.
			for(int i=0;i<parameters.length;i++){
				args.add(parameters[i]);
				sb.append("[").append(parameters[i]).append("], ");
			}
			EUMLog.log(mod,"Executing JNI with following parameters - "+sb.toString());
			// The file name goes last, after logging, so the log shows only the caller's
			// parameters.
			args.add(fileName);
			// The temp directory must exist before the native call writes the file into it; mkdirs
			// simply returns false when it is already there.
			File fileDirectory = new File(System.getProperty("server.home")+File.separator+"temp");
			fileDirectory.mkdirs();
			/*Exit state of the native command; 0 means success*/
			state = jniExecuteCommand(args.toArray());
			execStatus = "started";
			if (state == 0) {
				EUMLog.log(mod,monitorid+" :JNI Executed Successfully. Results are with file - "+fileName);
				File file = new File(System.getProperty("server.home")+File.separator+"temp"+File.separator+fileName);
				if (file.exists()) {
					// The stream opened here belongs to the returned CMDProcess, which closes it
					// and deletes the file in closeResources.
					InputStream is = new FileInputStream(file);
					CMDProcess cmdProcess = new CMDProcess();
					cmdProcess.setFileName(fileName);
					cmdProcess.setFileObject(file);
					cmdProcess.setInputStream(is);
					return cmdProcess;
				} else {
					EUMLog.log(mod,monitorid+" :File reading failed. File not found- "+fileName);
				}
			} else {
				EUMLog.log(mod,monitorid+" :JNI Execution Failed. State - "+state);
			}
		}catch(Exception e){
			execStatus = "failed";
			EUMLog.log(mod,monitorid+" :Exception in CmdExecutor - "+e);
			EUMLog.log(mod,Util.getStackTrace(e));
		}
		// Reached for a nonzero state, a missing output file or any caught exception.
		return null;
	}
	
	public String getExecStatus() {
		return execStatus;
	}
	
	static {
		try {
			String fileSeparator = File.separator;
			String libPath = System.getProperty("server.home") + fileSeparator + "lib" + File.separator + "native";
			// Defaults to the 32-bit build; only an architecture value of exactly "64" swaps it,
			// so "32" and unrecognised values both keep jniexec-32.so.
			File lib =	new File(libPath+ File.separator + "jniexec-32.so");
			
			// On Windows, or when sun.arch.data.model is absent, nothing is loaded and only a log
			// line is written.
			if(!System.getProperty("os.name").toLowerCase().startsWith("windows")){
				// Makes sense only for Linux servers
				if(System.getProperty("sun.arch.data.model") !=  null ) {
					String architecture =	System.getProperty("sun.arch.data.model");
					EUMLog.log("CMDEXEC","Architecture----->"+architecture);
					if(architecture.equals("64")) {
						EUMLog.log("CMDEXEC","Identified Arcitecture ---> 64-bit");
						lib = new File(libPath + fileSeparator + "jniexec-64.so");
					} else if(architecture.equals("32")) {
						EUMLog.log("CMDEXEC","Identified Arcitecture ---> 32-bit");
					} else {
						EUMLog.log("CMDEXEC","Unable to identify arcitecture.");
					}
					
			 
					// System.load requires an absolute path, hence getAbsolutePath.
					String libFile	=	lib.getAbsolutePath();
					EUMLog.log("CMDEXEC"," Going to load library file \"" + libFile + "\"....");
					System.load(libFile);
					
					EUMLog.log("CMDEXEC", "Library File-\"" + libFile + "\" Loaded Sucessfully....");
				} else {
					EUMLog.log("CMDEXEC","Unable to retrive arcitecture info.");
				}
			} else {
				EUMLog.log("CMDEXEC","Unable to retrive arcitecture info.");
			}
		} catch (Exception e) {
			EUMLog.log("CMDEXEC","Exception in Loading Library..."+e);
			EUMLog.log("CMDEXEC",Util.getStackTrace(e));
		}	    
	}
}

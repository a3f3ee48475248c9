/*
 * Runs external commands through native JNI methods whose library the static block loads from
 * lib/native. The library is loaded only on non-Windows systems, and the 64-bit file is chosen
 * when sun.arch.data.model is "64". The constructors set the parameters, the wait flag, the
 * monitor id, the wait time and an output file name. executeTask prefixes an interpreter, removes
 * a trailing "&", appends the file name and calls one native method. On a zero state with waiting
 * enabled, it returns a CMDProcess for that file. state and executionStatus record the outcome for
 * callers to query afterwards.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class CmdExecutor {
	/**
	 * Starts at 1, so before executeTask runs, getExecResultState reports a nonzero value, the
	 * same as a failure.
	 */
	private int state = 1;
	private String[] parameters = null;
	private String monitorid = "";
	private boolean waitUntillExecutionComplete = false;
	private String mod = "CMDEXEC";
	/**
	 * Moves through "notstarted", "starting", "started" or "failed" as executeTask runs;
	 * setExecStatus can also force "started".
	 */
	private String executionStatus = "notstarted";

	/**
	 * Both natives need the library from the static block; if it was not loaded, calls throw
	 * UnsatisfiedLinkError.
	 */
	public native int jniExecuteCommand(Object[] parameters);
	public native int jniPingExecuteCommand(Object[] parameters);

	public void setExecStatus() {
		executionStatus = "started";
	}

	/**
	 * Every constructor assigns this, so it is fixed for the object's life; the millisecond
	 * timestamp keeps names distinct only across different milliseconds for the same monitor id.
	 */
	private final String fileName;
	/**
	 * /bin/sh is the default; it changes only through the three-argument constructor or
	 * useBashScript.
	 */
	private boolean isShellScript = true;
	private boolean isBashScript = false;
	private long waitTime =0;
	/**
	 * When true, executeTask calls jniPingExecuteCommand instead of jniExecuteCommand.
	 */
	private boolean useWaitMethodWithChildId=Boolean.FALSE;
	private boolean printLogs=Boolean.TRUE;

	public String getFileName() {
		return fileName;
	}

	// Parameters come through setParameters; executeTask hands back the output, as the callers expect
	public CmdExecutor()
	{
		// Waiting is on by default here; parameters stays null until setParameters is called, and
		// if it is not called, executeTask's loop throws, which is caught and gives null.
		this.waitUntillExecutionComplete = true;
		fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
	}

	public void setParameters(String[] param,Properties props) {
		this.parameters= param;
		// Only the monitor id for logging changes; fileName keeps the timestamp-only form set by
		// the constructor.
		if(props!=null && props.get("mid")!=null){
			monitorid = Util.trim(props.get("mid")+"");
		}
	}

	public CmdExecutor(String[] parameters)
	{
		// The wait flag keeps its false default, so executeTask returns null even when the command
		// succeeds.
		this.parameters = parameters;
		fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete, boolean script) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		this.isShellScript = script;
		fileName = "CmdExec-"+System.currentTimeMillis()+".txt";

	}

	public CmdExecutor(String[] parameters,Long monitorid) {
		this.parameters = parameters;
		// Example: monitor id 42 at time t gives "CmdExec-42-t.txt"; a null id gives
		// "CmdExec-t.txt" and the placeholder text in the logs.
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid.toString() : "MonitorId not Specified";
	}

	public Long startTime = 0L;

	static {
		// The root is eum.home or webnms.rootdir, depending on ObjectHolder's mode; if that
		// property is null, the StringBuilder constructor throws, and the exception is only
		// logged, so nothing is loaded.
		try {
			String nativePathtemp = ObjectHolder.isSite24x7() || ObjectHolder.isProbe()? System.getProperty("eum.home") : System.getProperty("webnms.rootdir");
			String libPath = new StringBuilder(nativePathtemp).append(File.separator).append("lib")
					.append(File.separator).append("native").toString();
			File lib = new File(libPath+File.separator+"jniexec-32.so");
			if(!System.getProperty("os.name").toLowerCase().startsWith("windows") && System.getProperty("sun.arch.data.model")!=null) {			//No I18N
				String architecture = System.getProperty("sun.arch.data.model");
				EUMLog.log("CMDEXEC","Architecture----->"+architecture);		//No I18N
				// Only "64" switches files; "32" or any other value keeps jniexec-32.so.
				if(architecture.equals("64")) {		//No I18N
					EUMLog.log("CMDEXEC","Identified Arcitecture ---> 64-bit");		//No I18N
					lib = new File(libPath+File.separator+"jniexec-64.so");			//No I18N
				}
				else if(architecture.equals("32")) {
					EUMLog.log("CMDEXEC","Identified Arcitecture ---> 32-bit");	//No I18N
				}
				else {
					EUMLog.log("CMDEXEC","Unable to identify arcitecture.");	//No I18N
				}
				String libFile = lib.getAbsolutePath();
				EUMLog.log("CMDEXEC", " Going to load library file \""+libFile+"\"....");	//No I18N
				System.load(libFile);
				EUMLog.log("CMDEXEC", "Library File-\""+libFile+"\" Loaded Sucessfully....");	//No I18N
			}	
			else {
				EUMLog.log("CMDEXEC","Unable to retrive arcitecture info.");	//No I18N
			}
		}
		catch(Exception e) {
			EUMLog.log("CMDEXEC","Exception in Loading Library..."+e);	//No I18N
			EUMLog.log("CMDEXEC", Util.getStackTrace(e));
		}
	}

	public Long getCmdExecutionStartTime() {

		return this.startTime;
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,Long monitorid) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid.toString() : "MonitorId not Specified";
	}
	
	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,Long monitorid,boolean useWaitMethodWithChildId) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid.toString() : "MonitorId not Specified";
		this.useWaitMethodWithChildId=useWaitMethodWithChildId;
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,String monitorid) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid : "MonitorId not Specified";
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,Long monitorid,long waitTime) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		this.waitTime=waitTime;
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid.toString() : "MonitorId not Specified";
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,String monitorid,long waitTime,boolean useWaitMethodWithChildId) {
		// Delegates to the String-id constructor with a wait time, then sets the child-id flag
		// that constructor leaves false.
		this(parameters, waitUntillExecutionComplete, monitorid, waitTime);
		this.useWaitMethodWithChildId=useWaitMethodWithChildId;
	}
	
	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,Long monitorid,long waitTime,boolean useWaitMethodWithChildId) {
		// A null Long stays null here, so the delegated constructors apply their placeholder and
		// timestamp-only file name.
		this(parameters, waitUntillExecutionComplete, (monitorid != null)? String.valueOf(monitorid): null, waitTime, useWaitMethodWithChildId);
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,String monitorid,boolean useWaitMethodWithChildId) {
		this(parameters, waitUntillExecutionComplete, monitorid);
		this.useWaitMethodWithChildId=useWaitMethodWithChildId;
	}
	
	/**
	 * Same effect as the (String, long) constructor, with the argument order swapped.
	 */
	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,long waitTime,String monitorid) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		this.waitTime=waitTime;
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid.toString() : "MonitorId not Specified";
	}

	public CmdExecutor(String[] parameters,boolean waitUntillExecutionComplete,String monitorid,long waitTime) {
		this.parameters = parameters;
		this.waitUntillExecutionComplete = waitUntillExecutionComplete;
		this.waitTime=waitTime;
		if(monitorid != null) {
			this.fileName = "CmdExec-" + monitorid + "-" + System.currentTimeMillis() + ".txt";
		}
		else {
			this.fileName = "CmdExec-"+System.currentTimeMillis()+".txt";
		}
		this.monitorid = (monitorid != null) ? monitorid : "MonitorId not Specified";
	}

	public void useBashScript(){
		this.isBashScript = true;
		// The sh branch in executeTask is checked first, so it must be cleared for bash to take
		// effect.
		this.isShellScript=false;
	}

	public CMDProcess executeTask(){


		try {

			this.executionStatus = "starting";

			ArrayList<String> args = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			// With neither flag set, a single space is passed as the first argument.
			String arg = " ";
			if(isShellScript){
				EUMLog.log("use /bin/sh for shell script execution ");
				arg = File.separator+"bin"+File.separator+"sh";
			}
			else if(isBashScript) {
				EUMLog.log("use /bin/bash for shell script execution ");
				arg = File.separator+"bin"+File.separator+"bash";
			}

			args.add(arg);
			for(int i=0;i<parameters.length;i++)
			{
				// Only the last parameter is changed, and the caller's array is modified in place:
				// "run.sh &" becomes "run.sh".
				if(i == parameters.length-1 && parameters[i] != null && parameters[i].trim().endsWith("&")) {
					parameters[i] = Util.trim(parameters[i].trim().substring(0, parameters[i].trim().length()-1));
				}
				args.add(parameters[i]);
				sb.append("[").append(parameters[i]).append("]").append(", ");
			}

			EUMLog.log(mod,"Executing JNI with following parameters - "+sb.toString());
			// The output file name is always the final argument, after the user parameters.
			args.add(fileName);
			File fileDirectory = new File(new StringBuilder(ObjectHolder.isSite24x7() || ObjectHolder.isProbe() ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir")).append(File.separator).append("temp").toString());
			// Creates the temp directory under the chosen root if it does not exist yet.
			fileDirectory.mkdirs();

			// Taken just before the native call, so getCmdExecutionStartTime and the logged
			// duration cover only the JNI call.
			startTime = System.currentTimeMillis();
			EUMLog.log(mod,"JNI Command "+Arrays.asList(args.toArray()));
			
			// choose the ping executable when the child-id wait method is requested
			if(useWaitMethodWithChildId){
				state = jniPingExecuteCommand(args.toArray());
			}
			else {
				AppLogEvents.addEvent("JNI", "Remove: "+fileName+" : "+String.join(" ", args));
				state = jniExecuteCommand(args.toArray());
			}

			executionStatus = "started";
			EUMLog.log(mod,monitorid+" :JNI Executed Successfully and state is "+state+" time took to execute "+(System.currentTimeMillis()-startTime));

			// A nonzero native result returns null; callers can read the code through
			// getExecResultState.
			if(state != 0)
			{
				EUMLog.log(mod,monitorid + " :JNI Execution Failed. State - "+state);
				return null;
			}
			else
			{
				if(waitUntillExecutionComplete)
				{
					// The threshold is 30,000 ms: a waitTime of 45000 uses the constructor that
					// takes a wait time, while 10000 or the default 0 uses the shorter one.
					if(waitTime >= 30000) {
						CMDProcess cmdProcess =  new CMDProcess(monitorid,fileName,waitTime,ObjectHolder.isProbe(), mod,printLogs);
						EUMLog.log(mod, monitorid + " returning cmdProcess with waitTime");
						return cmdProcess;
					}
					CMDProcess cmdProcess =  new CMDProcess(monitorid,fileName,mod,printLogs);
					EUMLog.log(mod, monitorid + " returning cmdProcess without waitTime");
					return cmdProcess;
				}
				// Without waiting, success also returns null, so null alone does not tell success
				// from failure.
				return null;
			}
		}
		catch(Exception e)
		{
			// Any exception in the steps above ends here and gives null, with the status marked
			// "failed".
			executionStatus = "failed";
			EUMLog.log(mod,monitorid + " :Exception in CmdExecutor - "+e);
			EUMLog.log(mod,Util.getStackTrace(e));
			return null;
		}
	}

	public String getExecStatus() {
		return this.executionStatus;
	}

	public int getExecResultState() {

		return this.state;
	}

	public void setLoggerModule(String mod) {

		this.mod = mod;
	}

	public void setPrintLogs(boolean printLogs) {
		this.printLogs = printLogs;
	}
}

/*
 * Runs an external command through one of two native JNI entry points and, on request, wraps the
 * resulting output file in a CMDProcess. A static initializer picks and loads a 32- or 64-bit
 * native library from the lib/native directory under a home path chosen by ObjectHolder flags. The
 * constructors fix the output file name, monitor label, wait mode and wait time once per instance.
 * executeTask then builds the argument list as interpreter, caller parameters, output file name,
 * and records the native return code in state and a progress string in executionStatus for the
 * getters to read afterwards.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CmdExecutor {

    /**
     * State is 0 if success, 1 if failed...
     */
    private int state = 1;
    /**
     * Held by reference, so executeTask's stripping of a trailing "&" changes the caller's array
     * too.
     */
    private String parameters[] = null;
    /**
     * Label used in log lines and passed to CMDProcess; left empty by the constructors that take
     * no monitor id, and "MonitorId not Specified" when a null id is passed.
     */
    private String monitorid = "";

    // Progress of the execution: notstarted, starting, started or failed
    private String executionStatus = "notstarted";

    // When true, a CMDProcess for the output file is returned after a successful JNI execution.
    private boolean waitUntillExecutionComplete = false;

    /**
     * Logging module name, also handed to CMDProcess; changed through setLoggerModule.
     */
    private String mod = "CMDEXEC";

    /**
     * Interpreter choice: sh by default, bash after useBashScript, and neither when the
     * three-argument constructor passes false without useBashScript being called.
     */
    private boolean isShellScript = true;
    private boolean isBashScript = false;
    
    /**
     * Only values of 30000 or more select the CMDProcess constructor that takes a wait time; 0 and
     * smaller values use the one without it.
     */
    private long waitTime =0;
    /**
     * Selects jniPingExecuteCommand instead of jniExecuteCommand in executeTask.
     */
    private boolean useWaitMethodWithChildId = Boolean.FALSE;
    private boolean printLogs = Boolean.TRUE;
    /**
     * Passed as the last native argument and to CMDProcess; built as
     * "CmdExec-[monitorId-]millis.txt", so two instances for the same monitor created in the same
     * millisecond get the same name.
     */
    private final String fileName;

    public String getFileName() {
        return fileName;
    }

    public CmdExecutor(String[] params) {
        parameters = params;
        this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
    }

    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";

    }

    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, boolean script) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        isShellScript = script;
        this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
    }

    /**
     * Leaves waitUntillExecutionComplete false, so executeTask returns null even after a
     * successful run.
     */
    public CmdExecutor(String[] params, Long monitorId) {
        parameters = params;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId.toString() : "MonitorId not Specified";
    }

    /**
     * Set just before the native call; stays 0 until executeTask runs.
     */
    public Long startTime = 0l;

    public native int jniExecuteCommand(Object[] params);

    public native int jniPingExecuteCommand(Object[] params);

    static {
        try {
            StringBuilder sb = new StringBuilder();
            // The same home-path choice is repeated in executeTask for the temp directory.
            sb.append(ObjectHolder.isSite24x7() || ObjectHolder.isProbe() ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir")).append(File.separator);
            sb.append("lib").append(File.separator);
            sb.append("native");
            // Defaults to the 32-bit library and is replaced only when the reported data model is
            // exactly "64".
            File jniExecFile = new File(sb.toString() + File.separator + "jniexec-32.so");
            // On Windows, or when the data model property is absent, no library is loaded and only
            // a message is logged.
            if (System.getProperty("os.name").toLowerCase().startsWith("windows") || (System.getProperty("sun.arch.data.model") == null)) {
                EUMLog.log("CMDEXEC", "Unable to retrive arcitecture info.");
            } else {
                String architecture = System.getProperty("sun.arch.data.model");
                EUMLog.log("CMDEXEC", "Architecture----->" + architecture);

                if (architecture.equals("64")) {
                    EUMLog.log("CMDEXEC", "Identified Arcitecture ---> 64-bit");
                    jniExecFile = new File(sb.toString() + File.separator + "jniexec-64.so");
                }
                else if (architecture.equals("32")) {
                    EUMLog.log("CMDEXEC", "Identified Arcitecture ---> 32-bit");
                } else {
                    // An unrecognized data model still falls through to load the 32-bit library.
                    EUMLog.log("CMDEXEC", "Unable to identify arcitecture.");
                }

                String libFile = jniExecFile.getAbsolutePath();
                EUMLog.log("CMDEXEC", " Going to load library file \"" + libFile + "\"....");
                System.load(libFile);
                EUMLog.log("CMDEXEC", "Library File-\"" + libFile + "\" Loaded Sucessfully....");
            }
        } catch (Exception e) {
            EUMLog.log("CMDEXEC", "Exception in Loading Library..." + e);
            EUMLog.log("CMDEXEC", Util.getStackTrace(e));
        }
    }

    public Long getCmdExecutionStartTime() {
        return this.startTime;
    }

    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, Long monitorId) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId.toString() : "MonitorId not Specified";
    }

    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, Long monitorId, boolean useWaitMethodWithChildId) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId.toString() : "MonitorId not Specified";
        this.useWaitMethodWithChildId = useWaitMethodWithChildId;
    }

    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, String monitorId) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId : "MonitorId not Specified";
    }
    
    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, Long monitorId,long waitTime) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        this.waitTime = waitTime;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId.toString() : "MonitorId not Specified";
    }
    
    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, String monitorId,long waitTime,boolean useWaitMethodWithChildId) {
        // Delegates to the (String, long) constructor, then adds the wait-method choice.
        this(params, waitUntillExecutionComplete, monitorId,waitTime);
        this.useWaitMethodWithChildId = useWaitMethodWithChildId;
    }
    
    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, Long monitorId,long waitTime,boolean useWaitMethodWithChildId) {
        // Converts the Long id to a String, keeping null as null, so the null label and file-name
        // rules of the String constructors apply.
        this(params, waitUntillExecutionComplete, (monitorId!=null)?String.valueOf(monitorId):null,waitTime,useWaitMethodWithChildId);
    }

    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, String monitorId,boolean useWaitMethodWithChildId) {
        // Delegates to the three-argument String constructor, which leaves waitTime at 0.
        this(params, waitUntillExecutionComplete, monitorId);
        this.useWaitMethodWithChildId = useWaitMethodWithChildId;
    }
    
    /**
     * Sets the same fields as the constructor that follows; only the order of the waitTime and
     * monitorId parameters differs.
     */
    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, long waitTime,String monitorId) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        this.waitTime = waitTime;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId.toString() : "MonitorId not Specified";
    }
    
    public CmdExecutor(String[] params, boolean waitUntillExecutionComplete, String monitorId,long waitTime) {
        parameters = params;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        this.waitTime = waitTime;
        if (monitorId != null) {
            this.fileName = "CmdExec-" + monitorId + "-" + System.currentTimeMillis() + ".txt";
        } else {
            this.fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = (monitorId != null) ? monitorId : "MonitorId not Specified";
    }
    
    

    /**
     * Both flags are set so the sh branch in executeTask, which is checked first, no longer wins.
     */
    public void useBashScript() {
        isBashScript = true;
        isShellScript = false;
    }

    public CMDProcess executeTask() {
        try {
            this.executionStatus = "starting";
            ArrayList<String> args = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            // Stays a single space when neither script flag is set, and is still added as the
            // first argument.
            String arg = " ";
            if (isShellScript) {
                EUMLog.log("use /bin/sh for shell script execution ");
                // Built with File.separator, giving "/bin/sh" on Unix-like systems.
                arg = File.separator + "bin" + File.separator + "sh";
            } else if (isBashScript) {
                EUMLog.log("use /bin/bash for shell script execution ");
                arg = File.separator + "bin" + File.separator + "bash";
            }
            args.add(arg);
            for (int i=0; i<parameters.length; i++) {
                // Only the last parameter is checked; for example "run.sh &" becomes "run.sh"
                // before being added.
                if (i == (parameters.length-1) && parameters[i] != null && parameters[i].trim().endsWith("&")) {
                    parameters[i] = Util.trim(parameters[i].trim().substring(0,parameters[i].trim().length()-1));
                }
                args.add(parameters[i]);
                sb.append("[").append(parameters[i]).append("], ");
            }
            EUMLog.log(mod, "Executing JNI with following parameters - "+sb.toString());

            // The output file name always follows the caller's parameters.
            args.add(fileName);

            File fileDirectory = new File(
                    new StringBuilder(ObjectHolder.isSite24x7() || ObjectHolder.isProbe() ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir"))
                            .append(File.separator).append("temp").toString());
            // Makes sure the temp directory under the home path exists before the native call;
            // mkdirs does nothing if it already exists.
            fileDirectory.mkdirs();
            startTime = System.currentTimeMillis();
            EUMLog.log(mod, "JNI Command "+Arrays.asList(args.toArray()));
            if(useWaitMethodWithChildId){
            state = jniPingExecuteCommand(args.toArray());
            } else{
            state = jniExecuteCommand(args.toArray());
            }
            // Marked started whenever the native call returns, whatever the return code; only an
            // exception sets "failed".
            this.executionStatus = "started";
            EUMLog.log(mod, monitorid + " :JNI Executed Successfully and state is " + this.state + " time took to execute " + (System.currentTimeMillis() - startTime));
            
            // A non-zero return code gives null; a zero code with no waiting requested also ends
            // at the final null, so callers tell the two apart through getExecResultState.
            if (state != 0) {
                EUMLog.log(mod, monitorid + " :JNI Execution Failed. State - " + state);
                return null;
            } else if (waitUntillExecutionComplete) {
                
            	// For example waitTime 45000 uses this constructor, while 20000 or the default 0
            	// use the one below.
            	if( waitTime >= 30000){
            		CMDProcess cmdProcess = new CMDProcess(monitorid, fileName, waitTime, ObjectHolder.isProbe(), mod, printLogs);
            		EUMLog.log(mod, monitorid + " returning cmdProcess with waitTime");
            		return cmdProcess;
            	}
                CMDProcess cmdProcess = new CMDProcess(monitorid, fileName, mod, printLogs);
                EUMLog.log(mod, monitorid + " returning cmdProcess without waitTime");
                return cmdProcess;
            }
        } catch (Exception e) {
            // state keeps its prior value here, 1 unless an earlier run set it.
            executionStatus = "failed";
            EUMLog.log(mod, monitorid + " :Exception in CmdExecutor - " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        }
        return null;
    }

    /**
     * Lets a caller force the status to "started" without running executeTask.
     */
    public void setExecStatus() {
        executionStatus = "started";
    }

    public String getExecStatus() {
        return executionStatus;
    }

    public int getExecResultState() {
        return state;
    }

    public void setLoggerModule(String module) {
        mod = module;
    }

    public void setPrintLogs(boolean printLogs) {
        this.printLogs = printLogs;
    }
}

/*
 * Routes agent log messages either to java.util.logging file loggers or, by reflection, to an
 * external logger object whose class is named by the logger.class system property. The static
 * initializer picks the route and then calls initializeLog. initializeLog builds one rotating
 * FileHandler logger per configured module through getnewLogger and stores each in ObjectHolder,
 * where log looks it up by module name at call time. The reflective methods (logInServer,
 * getLogLevel, the logURL ones) call same-named methods on logObj and print any failure instead of
 * throwing it.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class EUMLog {
	
	
	/**
	 * True sends log calls to the ObjectHolder file loggers; false sends them to logObj through
	 * logInServer.
	 */
	public static boolean useJavaLog = true;
	public static Object logObj = null;
	/**
	 * Read once, when the class loads.
	 */
	private static String loggerClass = System.getProperty("logger.class");
	

	public static PrintStream out;
	
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int DEFAULT_FILE_COUNT = 10;
	public static final int FILE_SIZE_IN_BYTES = 10000000; //10 MB
	private static final String LOGGER_PROPS_FILE_PATH = System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + "logger.prop";
	private static final String LOG_MODULES_FILE_PATH = System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + "logModules.conf";
    static{
    	// Wraps the process's own standard output descriptor, so consolePrint keeps writing to the
    	// terminal even after getnewLogger replaces System.out with a logger-backed stream.
    	FileOutputStream fdOut = new FileOutputStream( FileDescriptor.out );
		out = new PrintStream( new BufferedOutputStream( fdOut, 128 ), true );
    	// A nonempty logger.class clears useJavaLog before loading is tried; if loading fails the
    	// catch turns it back on, so initializeLog below builds the file loggers.
    	if(loggerClass != null && !loggerClass.equals("")){
    		useJavaLog = false;
    		try{
    			 // The cast expects the context class loader to be a URLClassLoader; any other
    			 // loader throws ClassCastException, which ends in the catch below just as a
    			 // missing class does.
    			 URLClassLoader cl = (URLClassLoader) Thread.currentThread().getContextClassLoader();
    			 logObj = cl.loadClass(loggerClass).newInstance();
    			 logInServer("Logger in Agent DC Initiated");
    		}
    		catch(Exception e){
    			e.printStackTrace();
    			logObj = null;
    			useJavaLog = true;
    		}
    	}
    	else{
    		useJavaLog = true;
    	}
    	try{
    		initializeLog();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
		
    }
    public static void initializeLog() {
    	// When this system property equals "true", no file loggers are built, whatever useJavaLog
    	// holds.
    	if(System.getProperty("useZohoLogs") != null && System.getProperty("useZohoLogs").equals("true")) {
    		return;
    	}
    	try{
    		// The ObjectHolder flag makes repeat calls do nothing, so each module's logger gets
    		// its FileHandler once.
    		if(!ObjectHolder.isLoggerInitialized && useJavaLog) {
    			Properties nameVsFile = null;
    			if(System.getProperty("log.prop.file") != null) {
    				nameVsFile = Util.getFileAsProperties(System.getProperty("log.prop.file"));
    			}
    			else{
    				nameVsFile = Util.getFileAsProperties(LOGGER_PROPS_FILE_PATH);
    			}
    			// A missing or empty mapping falls back to two modules: AGENT writing agentlog
    			// files and default writing serverout files.
    			if(nameVsFile == null || nameVsFile.size() ==  0) {
    				nameVsFile = new Properties();
    				nameVsFile.put("AGENT", "agentlog");
    				nameVsFile.put("default", "serverout");
    			}
    			// console is always added, so its logger is always built and getnewLogger always
    			// redirects System.err.
    			nameVsFile.put("console", "console");
    			
	    		// Holds per-module rotation settings: the bare module name gives the file count
	    		// and name.size gives the byte limit.
	    		Properties logFileProps = Util.getFileAsProperties(LOG_MODULES_FILE_PATH);

	    		int fileCount = DEFAULT_FILE_COUNT;
	    		int fileSize = FILE_SIZE_IN_BYTES;
	    		Enumeration en=nameVsFile.keys(); 
	 	    	while(en.hasMoreElements()){ 
	 	    		String name=(String)en.nextElement(); 
	 	    		// fileCount and fileSize live outside the loop, so a module with no entries
	 	    		// keeps the values parsed for an earlier module, or 10 files of 10 MB.
	 	    		// parseInt of a null property throws, as does a null logFileProps. If only the
	 	    		// count parses, the count changes and the size carries over.
	 	    		try{
	 	    			fileCount = Integer.parseInt(logFileProps.getProperty(name));
	 	    			fileSize=Integer.parseInt(logFileProps.getProperty(name+".size"));
	 	    		}catch(Exception ex){
	 	    			ex.printStackTrace();
	 	    		}
	 	    		
		    		Logger l = getnewLogger(name,nameVsFile.getProperty(name), fileSize, fileCount);
	    			ObjectHolder.getInstance().setLogger(name,l);
	 	    	}
	    		// Set only after every module is registered; an exception earlier leaves it false,
	    		// so a later call runs the loop again.
	    		ObjectHolder.isLoggerInitialized=true;
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
     * This method will return log level from eum logger
     */
    public static int getLogLevel() {
	   Object obj = null;
	   try {
		   Method method = logObj.getClass().getMethod("getLogLevel");
		   obj = method.invoke(logObj);
	   }catch(Exception e) {
			e.printStackTrace();
	   }
	   // Falls back to INFO (4) when logObj is null, has no getLogLevel, or the call fails or
	   // returns null.
	   return obj != null ? (Integer)obj : INFO;
    }
    
	/**
	 * Prefixes "[ EUM ]" and calls debug(Object) on logObj; with no logObj the lookup throws, the
	 * message is dropped and the stack trace printed.
	 */
	public static void logInServer(String msgStr) {
	    try {
	    	Method method = logObj.getClass().getMethod("debug", new Class[] { Object.class });
			Object msg[] = {"[ EUM ]"+msgStr};
			method.invoke(logObj, msg);
	    }catch(Exception e) {
			e.printStackTrace();
	    }
	}
	
    /**
     * In external-logger mode the module name is not passed on; only msg reaches logInServer.
     */
    public static void log(String module,String msg){
    	try {
    		if(useJavaLog) {
    			try{
    				ObjectHolder.getInstance().getLogger(module).info(msg);
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
    			
    		}
    		else {
    			logInServer(msg);
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Uses the "default" module, which exists when the mapping file defines it or when the
	 * built-in fallback mapping is used.
	 */
	public static void log(String msg) {
		try {
			if(useJavaLog) {
				try{
					ObjectHolder.getInstance().getLogger("default").info(msg);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			else {
				logInServer(msg);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reflective pattern as logInServer, calling logURLInfo; logURLdebug and
	 * logURLResponseDebug differ only in the method name they call.
	 */
	public static void logURLinfo(String msgStr) {
	    try {
	    	Method method = logObj.getClass().getMethod("logURLInfo", new Class[] { Object.class });
			Object msg[] = {"[ EUM ]"+msgStr};
			method.invoke(logObj, msg);
	    }catch(Exception e) {
			e.printStackTrace();
	    }
	}
	
	public static void logURLdebug(String msgStr) {
	    try {
	    	Method method = logObj.getClass().getMethod("logURLDebug", new Class[] { Object.class });
			Object msg[] = {"[ EUM ]"+msgStr};
			method.invoke(logObj, msg);
	    }catch(Exception e) {
			e.printStackTrace();
	    }
	}
	
	public static void logURLResponseDebug(String msgStr) {
	    try {
	    	Method method = logObj.getClass().getMethod("logURLResponseDebug", new Class[] { Object.class });
	    	StringBuilder log = new StringBuilder();
	    	log.append("[ EUM ]");
	    	log.append(msgStr);
			Object msg[] = {log.toString()};
			method.invoke(logObj, msg);
	    }catch(Exception e) {
			e.printStackTrace();
	    }
	}
	
	public static void consolePrint(String msg) {
		out.print(msg);
	}
	
	public static void consolePrintln(String msg) {
		out.println(msg);
	}
	
	/**
	 * Logger.getLogger returns one shared instance per name, so each call adds one more
	 * FileHandler to that module's logger.
	 */
	public static Logger getnewLogger(String module,String fName,int fileSize,int fileCount){
		Logger logg=null;
	  try{
		String serverHome=System.getProperty("eum.home");
		if(serverHome==null){
			serverHome=".";
		}
		
		File f = new File(serverHome+File.separator+"logs");
		if(!f.exists()){
			f.mkdir();
		}
		boolean append = true;
		// The CONFIG module's files are truncated at each start instead of appended to.
		if("CONFIG".equals(module)) {
			append = false;
		}

		// %g is the rotation generation: with fName serverout and a count of 10, files run from
		// logs/serverout0.txt to serverout9.txt, each capped at fileSize bytes.
		FileHandler hand = new FileHandler(serverHome+File.separator+"logs"+File.separator+fName+"%g.txt", fileSize, fileCount, append);
		hand.setFormatter(new EUMLogFormatter());
		logg=Logger.getLogger(module);
		logg.addHandler(hand);
		// Keeps records away from the root logger's console handler, so they appear only in this
		// module's files.
		logg.setUseParentHandlers(false);
		// For console, System.err becomes a PrintStreamFormatter that wraps the previous
		// System.err and is tied to this logger; stdout does the same with System.out.
		if(module.equalsIgnoreCase("console")){
			PrintStreamFormatter psferr=new PrintStreamFormatter(System.err);
			psferr.setLogger(logg);
			System.setErr(psferr);
		}
		if(module.equalsIgnoreCase("stdout")){
			PrintStreamFormatter psfout=new PrintStreamFormatter(System.out);
			psfout.setLogger(logg);
			System.setOut(psfout);
		}
	  }catch(Exception e){
		  e.printStackTrace();
	  }
	  // Null when creating the FileHandler fails, because getLogger is never reached.
	  return logg;
	}
	
	public static void main(String[] args) {
	}
}

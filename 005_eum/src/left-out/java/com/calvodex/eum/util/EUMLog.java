/*
 * Routes the agent's log messages either to a logger object loaded by name from the "logger.class"
 * system property, called reflectively through its debug(Object) method, or to java.util.logging
 * loggers built from a name-to-file properties map. The static block picks the route once at class
 * load and then runs initializeLog, which registers one Logger per configured name in ObjectHolder
 * so log(module, msg) can fetch it by name. The "console" logger also takes over System.out and
 * System.err.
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
	public static boolean useJavaLog =   true;
    public static Object logObj      =   null;
    private static String loggerClass=   System.getProperty("logger.class");
    
    /**
     * Bound to the original standard output descriptor before any redirect, so consolePrint text
     * still reaches the terminal after the console logger replaces System.out; with autoflush on,
     * text without a newline can wait in the 128-byte buffer.
     */
    public static PrintStream out    =  new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 128), true);
    
	static{
	    if(loggerClass != null && !loggerClass.equals("")){
	        // Any failure in loading or instantiating the named class falls back to java logging,
	        // so useJavaLog stays false only when the instance was created.
	        useJavaLog = false;
	        try{
	            // A context loader that is not a URLClassLoader throws here. The catch below
	            // then falls back to java logging.
	            URLClassLoader cl = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		    	logObj = cl.loadClass(loggerClass).newInstance();
		    	logInServer("Logger in Agent DC Initiated");
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		logObj = null;
	    		useJavaLog = true;
	    	}
	    }else{
	        useJavaLog = true;
	    }
	    
	    try{
	    	initializeLog();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	
	public static void initializeLog(){
		// Returns before anything else when this system property is exactly "true", leaving no
		// Java loggers registered.
		if(System.getProperty("useZohoLogs") != null && System.getProperty("useZohoLogs").equals("true")){
			return;
		}
		try{
			// The holder flag makes repeated calls a no-op once the loggers are registered; in
			// server-logger mode nothing is set up.
			if(!ObjectHolder.isLoggerInitialized && useJavaLog){
				Properties nameVsFile;
				if(System.getProperty("log.prop.file") != null){
				    nameVsFile = Util.getFileAsProperties(System.getProperty("log.prop.file"));
				} else{
				    nameVsFile = Util.getFileAsProperties(System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + "logger.prop");
				}		
				// A null or empty map gets two defaults: module "AGENT" writes to agentlog files
				// and "default", used by log(String), writes to serverout files.
				if( nameVsFile == null || nameVsFile.size() == 0){
					nameVsFile	=	new Properties();
					nameVsFile.put("AGENT", "agentlog");
					nameVsFile.put("default", "serverout");
				}
				// Always added, so every initialization redirects System.out and System.err
				// through the console logger in getnewLogger.
				nameVsFile.put("console", "console");
				Enumeration en = nameVsFile.keys();
				while(en.hasMoreElements()){
					String name = (String) en.nextElement();
					Logger l = getnewLogger(name, nameVsFile.getProperty(name));
					ObjectHolder.getInstance().setLogger(name, l);
				}
				ObjectHolder.isLoggerInitialized = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Using the logger class configured through the "logger.class" property
	 * @param msgStr
	 */
	public static void logInServer(String msgStr){
		try{
			// Looked up on each call; if logObj is null or lacks a public debug(Object), the
			// exception is printed and the message is lost.
			Method debugMethod = logObj.getClass().getMethod("debug", new Class[]{Object.class});
	    	debugMethod.invoke(logObj, new Object[] {"[ EUM ]"+msgStr});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Using JAVA default Logger
	 * @param module
	 * @param msg
	 */
	public static void log(String module, String msg){
		try{
			if(useJavaLog){
				try{
				        ObjectHolder.getInstance().getLogger(module).info(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				// The module name is dropped here; only the message reaches the server logger.
				logInServer(msg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Using JAVA default Logger
	 * @param msg
	 */
	public static void log(String msg){
		try{
			if(useJavaLog){
				try{
					ObjectHolder.getInstance().getLogger("default").info(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				logInServer(msg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void consolePrint(String msg){
		out.print(msg);
	}
	public static void consolePrintln(String msg){
		out.println(msg);
	}

	public static Logger getnewLogger(String module,String fName){
		Logger logg = null;
		try{
			String serverHome = System.getProperty("eum.home");
			if(serverHome == null){
				serverHome = ".";
			}
			File f = new File(serverHome+File.separator+"logs");
    		if(!f.exists()){
    			f.mkdir();
    		}
    		int logfileCount	=	10;
    		if(System.getProperty("log.filecount") != null){
    		    try{
    		        logfileCount	=	Integer.parseInt(System.getProperty("log.filecount"));
    		    }catch(Exception e){
    		        logfileCount	=	10;
    		    }
    		}
			// The %g slot holds the rotation generation, so with fName "agentlog" and the default
			// count of 10 the files run agentlog0.txt to agentlog9.txt, each capped near
			// 10,000,000 bytes, and append=true keeps content across restarts.
			FileHandler hand = new FileHandler(serverHome+File.separator+"logs"+File.separator+ fName+"%g.txt",10000000,logfileCount,true);
			hand.setFormatter(new EUMLogFormatter());
			logg        =   Logger.getLogger(module); 
			logg.addHandler(hand);
			logg.setUseParentHandlers(false);
			if(module.equalsIgnoreCase("console")){
			    PrintStreamFormatter psfout = new PrintStreamFormatter(System.out);
			    psfout.setLogger(logg);
			    PrintStreamFormatter psferr = new PrintStreamFormatter(System.err);
			    psferr.setLogger(logg);
			    System.setOut(psfout);
			    System.setErr(psferr);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return logg;
	}
	public static void main(String[] args) {
    }
}

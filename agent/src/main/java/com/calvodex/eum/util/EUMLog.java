/*
 * Routes agent log messages either to an external logger object loaded by reflection or to
 * java.util.logging loggers kept per module in ObjectHolder. The static initializer picks the
 * route from the logger.class property, then calls initializeLog, which reads a
 * module-to-file-name map and per-module rotation settings from the conf directory and builds one
 * file-backed Logger per module through getnewLogger. The log methods check useJavaLog on each
 * call, while logInServer and the logURL methods always go through the reflected object.
 * consolePrint writes straight to the process's standard output descriptor.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class EUMLog
{
	public static boolean	useJavaLog		= true;
	public static Class<?>	clz				= null;
	public static Object	logObj			= null;
	private static String	loggerClass		= System.getProperty("logger.class");
	public static PrintStream out;
	    
	public static final int	DEBUG				= 3;
	public static final int	INFO				= 4;
	public static final int	DEFAULT_FILE_COUNT	= 10;
	public static final int	FILE_SIZE_IN_BYTES	= 10000000; // 10 MB files

	private static final String LOGGER_PROPS_FILE_PATH = System.getProperty("eum.home", ".")
	        + File.separator + "conf" + File.separator + "logger.prop";
	private static final String LOG_MODULES_FILE_PATH = System.getProperty("eum.home", ".")
	        + File.separator + "conf" + File.separator + "logModules.conf";

	static 
	{
		FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
		// Writes to the raw standard-output descriptor rather than System.out, so console text
		// still reaches the terminal after getnewLogger swaps System.out for a logging stream;
		// autoflush pushes each println past the 128-byte buffer at once.
		out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);

		if(loggerClass!=null && !loggerClass.equals(""))
		{
			// Cleared before loading; the catch below turns it back on if the class cannot be
			// loaded or built.
			useJavaLog = false;
			try
			{
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				clz = cl.loadClass(loggerClass);
				// Needs an accessible no-argument constructor; any failure in loading or building
				// falls into the catch below.
				logObj = clz.getDeclaredConstructor().newInstance();
				// logInServer catches its own errors, so a missing debug(Object) method only
				// prints a trace and leaves useJavaLog false.
				logInServer("Logger in Agent DC Initiated");
			}
			catch(Exception e)
			{
				e.printStackTrace();	
				logObj = null;
				useJavaLog = true;
			}
		}
		else
		{
			useJavaLog = true;
		}
		try 
		{
		    // Runs on both routes, but does nothing when the external logger was chosen because
		    // useJavaLog is then false.
		    initializeLog();
		}
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
	}
	public static void initializeLog()
	{
	    // A system property set to true skips all setup, leaving ObjectHolder without these module
	    // loggers.
	    if(System.getProperty("useZohoLogs") != null && System.getProperty("useZohoLogs").equals("true"))
	    {
	        return;
	    }
		try
		{
		    // The ObjectHolder flag turns repeat calls into no-ops, so no second handler is added
		    // to the same named loggers.
		    if(!ObjectHolder.isLoggerInitialized && useJavaLog)
		    {
		        Properties nameVsFile;
		        if(System.getProperty("log.prop.file")!=null)
		        {
		            nameVsFile = Util.getFileAsProperties(System.getProperty("log.prop.file"));
		        }
		        else
		        {
		            nameVsFile = Util.getFileAsProperties(LOGGER_PROPS_FILE_PATH);
		        }
		        if(nameVsFile==null || nameVsFile.size()==0)
		        {
		            nameVsFile = new Properties();
		            nameVsFile.put("AGENT", "agentlog");
		            nameVsFile.put("default", "serverout");
		        }
		        // Added on every run, so getnewLogger always builds the console module and
		        // redirects System.err.
		        nameVsFile.put("console", "console");
		        Properties logFileProps = Util.getFileAsProperties(LOG_MODULES_FILE_PATH);
		        // initialize modules 
		        Logger l = null;
		        // Declared outside the loop: a module whose settings are missing or not numeric
		        // keeps the values of the module handled before it, and only modules handled
		        // before any successful parse get the defaults of 10 files of 10,000,000 bytes.
		        int fileCount = DEFAULT_FILE_COUNT;
		        int fileSize = FILE_SIZE_IN_BYTES;
		        for (Enumeration en = nameVsFile.keys(); en.hasMoreElements();)
		        {
		            String name = (String) en.nextElement();
		            try
		            {
		                // The count sits under the module name and the byte limit under name.size,
		                // for example AGENT and AGENT.size; if the count parses but the size does
		                // not, the new count is paired with the old size.
		                fileCount = Integer.parseInt(logFileProps.getProperty(name));
		                fileSize = Integer.parseInt(logFileProps.getProperty(name+".size"));
		            }
		            catch (Exception ex) 
		            {
		                ex.printStackTrace();
		            }
		            l = getnewLogger(name, nameVsFile.getProperty(name), fileSize, fileCount);		            
		            ObjectHolder.getInstance().setLogger(name, l);
		        }
		        // Set only after the loop ends; if anything throws first, the flag stays false and
		        // a later call runs setup again.
		        ObjectHolder.isLoggerInitialized = true;
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static int getLogLevel()
	{
		Object obj = null;
		try
		{
			Method init = clz.getMethod("getLogLevel");
			obj = init.invoke(logObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		// A null result, including the case where clz is null and the lookup threw, gives INFO
		// (4); any other result must be an Integer.
		return obj != null ? (Integer)obj : INFO;
	}
	public static void logInServer(String msgStr)
	{
		try
		{
			// Every message goes to debug(Object) with the [ EUM ] prefix; with no external object
			// this throws and only a stack trace is printed.
			Method init = clz.getMethod("debug", Object.class);
			Object[] msg = {"[ EUM ]"+msgStr};
			init.invoke(logObj, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void log(String module, String msg)
	{
		try {

			// The external route drops the module and sends the text through logInServer; the
			// java.util.logging route writes it at INFO to the logger registered under module.
			if (useJavaLog) {
				try {
					ObjectHolder.getInstance().getLogger(module).info(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				logInServer(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public static void log(String msg)
	{
		try {

			if (useJavaLog) {
				try {
					// Uses the default key, which the fallback map in initializeLog ties to
					// serverout files.
					ObjectHolder.getInstance().getLogger("default").info(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				logInServer(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	// Deep discovery messages go to their own module, or to the default log when none is set up
	public static void logDeepDiscovery(String msg)
	{
		log("DEEPDISCOVERY", msg);
	}
	// Poller upgrade messages go to their own module, or to the default log when none is set up
	public static void logPollerUpgrade(String msg)
	{
		log("POLLERUPGRADE", msg);
	}
	// Writes the stack trace of e to the module's log.
	public static void printStackTrace(String module, Exception e)
	{
		log(module, Util.getStackTrace(e));
	}
	public static void logURLinfo(String msgStr)
	{
		try
		{
			// Unlike log, this never takes the java.util.logging route, so with no external object
			// loaded it only prints a trace; the two methods below behave the same way.
			Method init = clz.getMethod("logURLInfo", Object.class);
			Object[] msg = {"[ EUM ]"+msgStr};
			init.invoke(logObj, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	public static void logURLdebug(String msgStr)
	{
		try
		{
			Method init = clz.getMethod("logURLDebug", Object.class);
			Object[] msg = {"[ EUM ]"+msgStr};
			init.invoke(logObj, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void logURLResponseDebug(String msgStr)
	{
		try
		{
			Method init = clz.getMethod("logURLResponseDebug", Object.class);
			StringBuilder log =new StringBuilder("[ EUM ]");
			log.append(msgStr);
			Object[] msg={log.toString()};
			init.invoke(logObj, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void consolePrint(String msg)
	{
		out.print(msg);
	}
	public static void consolePrintln(String msg)
	{
		out.println(msg);
	}
	/***
	 * Used for getting new logger objects with specified file name
	 */
	public static Logger getnewLogger(String module, String fName, int fileSize, int fileCount)
	{
		Logger logg = null;
		try 
		{
			//Get the server home
			String serverHome =System.getProperty("eum.home");
			if(serverHome == null)
		      	 serverHome =".";
			File f = new File(serverHome+File.separator+"logs");
			// mkdir creates only the last level, so if eum.home does not exist the FileHandler
			// below cannot open its file and null is returned.
			if(!f.exists())
			{
				f.mkdir();
			}
			
			// The FileHandler below rotates through files fName0.txt to fName(fileCount-1).txt,
			// each capped at fileSize bytes; a count below 1 or a negative size makes its
			// constructor throw.
			boolean append = true;
			// The CONFIG module truncates its current file on each start instead of appending.
			if ("CONFIG".equals(module)) {
				append = false;
			}

			//Create a file handler
			FileHandler hand =new FileHandler(serverHome+File.separator+"logs"+File.separator+fName+"%g.txt",fileSize,fileCount,append);
			
			EUMLogFormatter formatter =new EUMLogFormatter();
			//Set the formatter
			hand.setFormatter(formatter);
			// getLogger returns the same instance for a name, so each call adds one more handler;
			// parent handlers are turned off so records stay out of the root logger's console
			// output on System.err.
			logg =Logger.getLogger(module);
			logg.addHandler(hand);
			logg.setUseParentHandlers(false);
			// Only the console and stdout names, compared ignoring case, replace the process-wide
			// streams.
			if(module.equalsIgnoreCase("console"))
			{
				PrintStreamFormatter psferr=new PrintStreamFormatter(System.err);
				psferr.setLogger(logg);
				System.setErr(psferr);
			}
			if(module.equalsIgnoreCase("stdout"))
			{
				PrintStreamFormatter psfout=new PrintStreamFormatter(System.out);
				psfout.setLogger(logg);
				System.setOut(psfout);
			}
			
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Null when any step failed; initializeLog still stores that null for the module.
		return logg;		
	}

    public static void main(String[] args)
	{
		
	}
}

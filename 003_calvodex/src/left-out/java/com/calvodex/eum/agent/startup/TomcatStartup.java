/*
 * Runs an embedded Tomcat as an agent module through reflection. startServer restores
 * conf/server.xml from its backup with the resolved ports. It loads the Bootstrap class through
 * the thread's context class loader, invokes init and start, marks itself started and then blocks
 * its thread. shutDown invokes stop on that same instance; it is called from this class's own
 * shutdown hook and from Starter.shutDownAllModule.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

public class TomcatStartup implements ServerInterface {
    public final String tomcatClass = "org.apache.catalina.startup.Bootstrap";

    String module = "default";
    Object tomcat = null;
    public boolean isStarted = false;

    /**
     * The hook is added per instance, as soon as the instance is created.
     */
    public TomcatStartup() {
	addShutdownHook();
	EUMLog.log(module, "[ TomcatStartup ] TomcatStartUp new Instance");
    }

    public void startServer(String args[]) throws Exception {
	EUMLog.log(module, "[ TomcatStartup ] Tomcat Server starting");
	updateTomcatPorts();
	
	// The context loader must be a URLClassLoader or the cast throws; Starter sets one before
	// calling.
	URLClassLoader cl = (URLClassLoader) Thread.currentThread()
		.getContextClassLoader();
	tomcat = cl.loadClass(tomcatClass).newInstance();
	Method init = tomcat.getClass().getMethod("init");
	init.invoke(tomcat);
	
	Method start = tomcat.getClass().getMethod("start");
	start.invoke(tomcat);
	// Set only after both init and start return; Starter polls it through isStarted.
	isStarted = true;
	EUMLog.log(module, "[ TomcatStartup ] Tomcat Server Started");
	EUMLog.consolePrintln("[ START ][   TOMCAT SERVER   ] [ Started ]");
	// Joining the current thread never returns; it keeps the module thread alive until it is
	// interrupted, which throws InterruptedException to the caller.
	Thread.currentThread().join();
	
    }

    public boolean isStarted() {
	return isStarted;
    }

    public void addShutdownHook() {
	Runtime.getRuntime().addShutdownHook(new Thread() {
	    public void run() {
		try {
		    EUMLog.log(module, "[ Starter ] Tomcat Shutdown Hook Started");
		    shutDown();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
    }

    public void shutDown() {
	try {
	    EUMLog.log(module, "[ TomcatStartup ] Sending Tomcat shutdown notification");
	    // If startServer never loaded Bootstrap, tomcat is null and the exception is only logged.
	    Method stop = tomcat.getClass().getMethod("stop");
	    stop.invoke(tomcat);
	} catch (Exception e) {
	    EUMLog.log(Util.getStackTrace(e));
	}
    }

    public void updateTomcatPorts() throws Exception {
	try {
	    // The backup is copied over server.xml on every start so the WEBSERVER_*_PORT placeholders
	    // are present again. Unset or empty ports fall back to 9090 and 9443. Errors are printed,
	    // not rethrown.
	    String src = System.getProperty("server.dir") + File.separator
		    + "conf" + File.separator + "backup" + File.separator
		    + "server.xml";
	    String dest = System.getProperty("server.dir") + File.separator
		    + "conf" + File.separator + "server.xml";
	    Util.doFileCopy(src, dest);
	    String httpPort = System.getProperty("eum.http.port");
	    if (httpPort == null || httpPort.equals("")) {
		httpPort = "9090";
	    }
	    String httpsPort = System.getProperty("eum.https.port");
	    if (httpsPort == null || httpsPort.equals("")) {
		httpsPort = "9443";
	    }
	    String valueChangeArr[][] = {
		    { "WEBSERVER_HTTPS_PORT", httpsPort },
		    { "WEBSERVER_HTTP_PORT", httpPort } };
	    Util.replaceParamsInFile(dest, valueChangeArr);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}	
    }

    public static void main(String[] args) {

    }
}

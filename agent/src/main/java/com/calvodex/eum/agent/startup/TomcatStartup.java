/*
 * Starts an embedded Tomcat server from the eum.home directory and keeps it running until the JVM
 * exits. startServer first rewrites conf/server.xml with the configured ports. It then loads
 * Bootstrap from bin/bootstrap.jar and bin/tomcat-juli.jar and calls init, then start, by
 * reflection. The shutdown hook added by the constructor calls shutDown, which invokes stop on
 * that same Bootstrap object.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class TomcatStartup implements ServerInterface {
	public final String tomcatClass = "org.apache.catalina.startup.Bootstrap";
	String module = "default";
	/**
	 * Null until startServer creates the Bootstrap object; if shutDown runs before that, its
	 * getClass call throws and the catch only logs it.
	 */
	Object tomcat=null;
	public boolean isStarted=false;

	public TomcatStartup() {
		this.addShutdownHook();
		EUMLog.log(module, "[ TomcatStartup ] TomcatStartUp new Instance");

	}


	public void startServer(String[] args) throws Exception {
		EUMLog.log(module, "[ TomcatStartup ] Tomcat Server starting");

		updateTomcatPorts();

		String eumHome = System.getProperty("eum.home");
		String tomcat_install_dir = eumHome;
		final String tomcatBinDir = new File(tomcat_install_dir, "bin").toString();

		URL[] bootstrapUrls={new File(tomcatBinDir, "bootstrap.jar").toURI().toURL(),new File(tomcatBinDir, "tomcat-juli.jar").toURI().toURL()};

		// Looks in the system class loader first, so only classes missing there are read from the
		// two bin jars.
		ClassLoader bootstrapCL = new URLClassLoader(bootstrapUrls,ClassLoader.getSystemClassLoader());

		Class<?> bootstrapClass = bootstrapCL.loadClass(tomcatClass);
		Constructor<?> bootstrapConstructor = bootstrapClass.getDeclaredConstructor();
		bootstrapConstructor.setAccessible(true);
		tomcat = bootstrapConstructor.newInstance();

		Method init = tomcat.getClass().getMethod("init");
		init.invoke(tomcat);

		Method start = tomcat.getClass().getMethod("start");
		start.invoke(tomcat);
		isStarted=true;
		EUMLog.log(module, "[ TomcatStartup ] Tomcat Server Started");
		EUMLog.consolePrintln("[ START ][   TOMCAT SERVER   ] [ Started ]");
		// A thread joining itself waits until it is interrupted, so this call does not return
		// normally and the caller stays blocked while the server runs.
		Thread.currentThread().join();

	}


	public boolean isStarted()
	{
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



	public void shutDown()

	{
		try{

			EUMLog.log(module, "[ TomcatStartup ] Sending Tomcat shutdown notification");

			Method stop = tomcat.getClass().getMethod("stop");
			stop.invoke(tomcat);



		}catch(Exception e){
			EUMLog.log(Util.getStackTrace(e));
		}
	}

	public static void main(String arg[]) {

	}

	public void updateTomcatPorts() throws Exception{
		try{

			// Copying the backup over conf/server.xml on each start gives the replacement below a
			// fresh copy to work on.
			String src=System.getProperty("eum.home") +File.separator+ "conf"+File.separator+"backup"+File.separator+"server.xml";
			String dest= System.getProperty("eum.home") +File.separator+"conf"+File.separator+"server.xml";
			Util.doFileCopy(src, dest);

			String httpPort=System.getProperty("eum.http.port");
			// Unset or empty properties fall back to defaults, e.g. no eum.http.port gives 9090
			// and no eum.https.port gives 9443.
			if(httpPort==null || httpPort.equals(""))
				httpPort="9090";

			String httpsPort=System.getProperty("eum.https.port");
			if(httpsPort==null  || httpsPort.equals(""))
				httpsPort="9443";

			String [][] valueChangeArr={{"WEBSERVER_HTTPS_PORT",httpsPort},{"WEBSERVER_HTTP_PORT",httpPort}};
			Util.replaceParamsInFile(dest, valueChangeArr);

		}catch(Exception ex){

			// Failures are only printed, so startServer goes on with whatever server.xml is on
			// disk.
			ex.printStackTrace();
		}

	}
}

/*
 * Runs a loopback TCP server and hands each accepted connection to a new GeckoController on a
 * fixed thread pool. main first loads port and pool settings from a properties file, or writes the
 * defaults when the file is missing or empty, then moves to the next free port if the configured
 * one is taken. Because getInstance sizes the pool from poolSize on its first call, the
 * configuration must be read before that call. shutDown is called by a controller: it dumps
 * threads, closes the server socket, which ends the accept loop, stops the pool and exits the JVM.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class GeckoAgent extends Thread {
	private static String module = "GECKO";
	private ThreadPoolExecutor worker = null;
	/**
	 * When the conf file is read, poolSize becomes poolsize plus sspoolsize; with the defaults
	 * that is 10 + 5 = 15 threads. When the file is written fresh, poolSize stays 10.
	 */
	private static int poolSize = 10, ssPoolSize = 5, openWindowDelay = 100;
	private static GeckoAgent controller = null;
	ServerSocket ss = null;
	private static int port = 9292;

	public static GeckoAgent getInstance() {
		// The instance is created lazily, so poolSize only matters up to the first call; later
		// changes do not resize the pool.
		if (controller == null) {
			controller = new GeckoAgent(GeckoAgent.poolSize);
		}
		return GeckoAgent.controller;
	}

	protected GeckoAgent(final int size) {
		this.registerForShutDown();
		EUMLog.log(GeckoAgent.module, "New Thread Pool created. Size of pool " + size);
		// Each accepted connection becomes one task in this pool; connections beyond its size wait
		// in the executor's queue.
		this.worker = (ThreadPoolExecutor) Executors.newFixedThreadPool(size);
	}

	public static void setThreadPoolSize(final int size) {
		// This only takes effect if called before the first getInstance.
		GeckoAgent.poolSize = size;
	}

	// For getting an available free port if the port is already in use.
	public static int getAvailableFreePort(int port) {
		// The method recurses upward one port at a time until Util.checkPort returns true. For
		// example, if 9292 fails the check and 9293 passes, it returns 9293.
		final boolean portCheck = Util.checkPort(port);
		if (portCheck) {
			return port;
		} else {
			port = port + 1;
			port = GeckoAgent.getAvailableFreePort(port);
			return port;
		}
	}

	public static void main(final String[] args) {
		final Properties props = new Properties();
		FileInputStream fi = null;
		FileOutputStream fo = null;
		try {
			EUMLog.log(GeckoAgent.module,
					"server dir=" + System.getProperty("server.dir") + "HOME" + System.getProperty("server.home"));
			final File f = new File(
					System.getProperty("server.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
			if (f.exists() && f.length() > 0) {
				fi = new FileInputStream(f);
				props.load(fi);
				final String portstr = props.getProperty("port");
				// Port has no fallback value here, so a missing or non-numeric entry throws. The
				// catch below logs it, and startup goes on with whatever static values were
				// already set, skipping the free-port check.
				GeckoAgent.port = Integer.parseInt(portstr);
				GeckoAgent.poolSize = Integer.parseInt(Util.getProperty(props, "poolsize", GeckoAgent.poolSize + ""));
				GeckoAgent.ssPoolSize = Integer
						.parseInt(Util.getProperty(props, "sspoolsize", GeckoAgent.ssPoolSize + ""));
				GeckoAgent.poolSize += GeckoAgent.ssPoolSize;
				GeckoAgent.openWindowDelay = Integer
						.parseInt(Util.getProperty(props, "openwindowdelay", GeckoAgent.openWindowDelay + ""));
				EUMLog.log(GeckoAgent.module, " : Gecko Conf File Exists (from GECKO AGENT) & Properties = " + props
						+ "---port=" + GeckoAgent.port);
			} else {
				// The defaults are written out so that the next start finds a populated file.
				props.put("port", GeckoAgent.port + "");
				props.put("poolsize", GeckoAgent.poolSize + "");
				props.put("sspoolsize", GeckoAgent.ssPoolSize + "");
				props.put("openwindowdelay", GeckoAgent.openWindowDelay + "");
				props.put("threshold", "50");
				EUMLog.log(GeckoAgent.module, "Gecko Conf File not exists");
				fo = new FileOutputStream(f);
				props.store(fo, null);
				EUMLog.log(GeckoAgent.module, "Gecko Conf File NOT Exists & entered Properties = " + props);
			}
			final boolean portCheck = Util.checkPort(GeckoAgent.port);
			if (!portCheck) {
				// When the configured port is taken, the port actually chosen is saved back to the
				// file.
				GeckoAgent.port = GeckoAgent.getAvailableFreePort(GeckoAgent.port);
				EUMLog.log(GeckoAgent.module, "Avail Free Port for Gecko Agent " + GeckoAgent.port);
				props.put("port", GeckoAgent.port + "");
				// The stream from the defaults branch is closed before the file is reopened for
				// the rewrite.
				if (fo != null) {
					fo.close();
				}
				fo = new FileOutputStream(f);
				props.store(fo, null);
			}
		} catch (final Exception e) {
			EUMLog.log(GeckoAgent.module,
					"Gecko Agent - Exception occured while getting the port from the conf file :"
							+ Util.getStackTrace(e));
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (final IOException e) {
				EUMLog.log(GeckoAgent.module, Util.getStackTrace(e));
			}
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (final IOException e) {
				EUMLog.log(GeckoAgent.module, Util.getStackTrace(e));
			}
		}
		try {
			final GeckoAgent agent = GeckoAgent.getInstance();
			// This calls the private start(int), not Thread.start, so the server runs and blocks
			// on the main thread.
			agent.start(GeckoAgent.port);
		} catch (final Exception e) {
			EUMLog.log(GeckoAgent.module, " : Exception while gecko agent starting=" + Util.getStackTrace(e));
		}
	}

	public void shutDown() {
		this.takeThreadDump();
		EUMLog.log(GeckoAgent.module, "shutDown called");
		try {
			// Closing the socket makes the blocked accept in start throw, which breaks its loop.
			this.ss.close();
			EUMLog.log(GeckoAgent.module, "Server Socket Successfully closed.");
		} catch (final Exception x) {
			EUMLog.log(GeckoAgent.module, " : Exception while closing server socket " + Util.getStackTrace(x));
		}
		this.worker.shutdown();
		EUMLog.log(GeckoAgent.module, "socket closed & worker pool shutdown called successfully");
		GeckoBrowser.getInstance();
		// The exit ends the JVM whatever the pool is still running, and it triggers the hook
		// registered in the constructor.
		System.exit(0);
	}

	private void takeThreadDump() {
		final String filePath = System.getProperty("server.dir") + File.separator + "site24x7scripts" + File.separator
				+ "threaddump.sh";
		final File f = new File(filePath);
		// The script is written only once and is reused on later calls.
		if (!f.exists()) {
			try {
				final BufferedWriter out = new BufferedWriter(new FileWriter(filePath));
				out.write(
						"kill -3 `ps -u $USER -ww -o pid,user,args  | grep java | grep GeckoAgent | awk '{print $1}'`");
				out.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		if (!Util.isWindows()) {
			final CmdExecutor exec = new CmdExecutor();
			final String[] parameters = { filePath };
			exec.setParameters(parameters, new Properties());
			try {
				final CMDProcess cmdProcess = exec.executeTask();
				if (cmdProcess != null) {
					EUMLog.log(GeckoAgent.module, "QMANAGER CMDEXEC O/P=" + cmdProcess.getFormattedOutput());
				}
			} catch (final Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Registers a shutdown hook that logs when the JVM exits.
	 */
	public void registerForShutDown() {
		EUMLog.log(GeckoAgent.module, "Shutdown hook Registered for GA");
		// The hook runs on any normal JVM exit, including the System.exit in shutDown.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				EUMLog.log(GeckoAgent.module, "shutDown Hook called");
			}
		});
	}

	private void start(final int port) throws Exception {
		GeckoBrowser.getInstance();
		// The browser is initialised first, then the method waits two seconds before listening.
		Thread.sleep(2000);
		// The socket is bound to the loopback address only, with a backlog of 50 pending
		// connections.
		this.ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		EUMLog.log(GeckoAgent.module, "Gecko Agent started on port" + port);
		while (true) {
			Socket s = null;
			try {
				s = this.ss.accept();
			} catch (final Exception e) {
				EUMLog.log(GeckoAgent.module,
						"Exception in Gecko Agent serversocket = \n" + Util.getStackTrace(e));
				// Any accept failure, including the one caused by shutDown closing the socket,
				// ends the loop and returns from start.
				break;
			}
			Thread.sleep(10);
			// Each connection gets its own controller, which holds a reference back to this agent
			// so it can call shutDown.
			final GeckoController gc = new GeckoController(this);
			gc.setSocket(s);
			this.worker.execute(gc);
		}
	}
}

/*
 * Runs a local loopback server that reads its port and pool settings from a conf file under the
 * server.home system property, writing defaults when that file is missing or empty. It then hands
 * each accepted connection to a GeckoController on a fixed thread pool. main must settle poolSize
 * before the first getInstance call, because the constructor sizes the pool from it. A controller
 * can end the whole process through shutDown.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * It listens on the port and opens pool of threads (size given in properties file)
 * When socket request comes a thread is allocated to accept the connection.
 */
public class GeckoAgent extends Thread {

    private static String module = "GECKO";

    /**
     * Fixed-size pool that runs one GeckoController per accepted socket; it is shut down when
     * accept fails or in shutDown.
     */
    private ThreadPoolExecutor worker = null;

    /**
     * Read by getInstance only when the agent is first created; main adds ssPoolSize to it, so the
     * defaults give 10 + 5 = 15 threads.
     */
    private static int poolSize = 10;

    private static int ssPoolSize = 5;

    private static int openWindowDelay = 100;

    private static GeckoAgent controller = null;

    /**
     * Listening socket, set by start and closed by shutDown or by an accept failure.
     */
    ServerSocket ss = null;

    private static int port = 9292;

    /**
     * Creates the agent on the first call using the current poolSize; later calls return the same
     * object and ignore any later change to poolSize.
     */
    public static GeckoAgent getInstance() {
        if (controller == null) {
            controller = new GeckoAgent(poolSize);
        }
        return controller;
    }

    protected GeckoAgent(int size) {
        registerForShutDown();
        EUMLog.log(module, "New Thread Pool created. Size of pool " + size);
        worker = (ThreadPoolExecutor) Executors.newFixedThreadPool(size);
    }

    /**
     * Changes the pool only if it is called before the first getInstance.
     */
    public static void setThreadPoolSize(int size) {
        poolSize = size;
    }

    /**
     * Tries ports upward by one, recursing until Util.checkPort accepts one; if 9292 and 9293 are
     * rejected and 9294 passes, 9294 is returned.
     */
    public static int getAvailableFreePort(int port) {
        boolean portCheck = Util.checkPort(port);
        if (portCheck) {
            return port;
        }
        port++;
        port = getAvailableFreePort(port);
        return port;
    }

    public static void main(String args[]) {
        Properties props = new Properties();
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            EUMLog.log(module, "server dir=" + System.getProperty("server.dir") + "HOME" + System.getProperty("server.home"));
            // The config path is server.home/conf/geckoprops.conf; a missing or empty file takes
            // the else branch, which writes the defaults to it.
            File f = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
            if (f.exists() && f.length() > 0) {
                fi = new FileInputStream(f);
                props.load(fi);
                String portstr = Util.getProperty(props, "port", port + "");
                port = Integer.parseInt(portstr);
                // Each setting falls back to its current static value when absent; a non-numeric
                // value throws NumberFormatException, which skips the port check below and leaves
                // the rest at their defaults.
                poolSize = Integer.parseInt(Util.getProperty(props, "poolsize", poolSize + ""));
                ssPoolSize = Integer.parseInt(Util.getProperty(props, "sspoolsize", ssPoolSize + ""));
                // The pool size is the sum of both settings; both branches add them so that
                // getInstance sees the total.
                poolSize = poolSize + ssPoolSize;
                openWindowDelay = Integer.parseInt(Util.getProperty(props, "openwindowdelay", openWindowDelay + ""));
                EUMLog.log(module, " : Gecko Conf File Exists (from GECKO AGENT) & Properties = " + props + "---port=" + port);
            } else {
                //use default
                props.put("port", port + "");
                props.put("poolsize", poolSize + "");
                props.put("sspoolsize", ssPoolSize + "");
                props.put("openwindowdelay", openWindowDelay + "");

                // threshold is written with the defaults but is not read by this class.
                props.put("threshold", "50");
                EUMLog.log(module, "Gecko Conf File not exists");
                fo = new FileOutputStream(f);
                props.store(fo, null);
                EUMLog.log(module, "Gecko Conf File NOT Exists & entered Properties = " + props);
                poolSize = poolSize + ssPoolSize;
            }
            // If the configured port is rejected, the next accepted port is used and the file is
            // rewritten with it, so the next run starts from that port.
            boolean portCheck = Util.checkPort(port);
            if (!portCheck) {
                port = getAvailableFreePort(port);
                EUMLog.log(module, "Avail Free Port for Gecko Agent " + port);
                props.put("port", port + "");
                // Closes the stream left by the default-writing branch before reopening the file,
                // which truncates it and stores the updated properties.
                if (fo != null) {
                    fo.close();
                }
                fo = new FileOutputStream(f);
                props.store(fo, null);
            }
        } catch (Exception e) {
            EUMLog.log(module, "Gecko Agent - Exception occured while getting the port from the conf file :" + Util.getStackTrace(e));
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (IOException e) {
                EUMLog.log(module, Util.getStackTrace(e));
            }
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                EUMLog.log(module, Util.getStackTrace(e));
            }

        }
        // Runs even when reading the config failed, using whatever port and pool size were set by
        // then.
        try {
            GeckoAgent agent = getInstance();
            agent.start(port);
        } catch (Exception e) {
            EUMLog.log(module, " : Exception while gecko agent starting=" + Util.getStackTrace(e));

        }
    }

    /**
     * Called from a GeckoController worker when a request carries a shutdown key. Closing ss makes
     * the blocked accept in start throw, and System.exit then runs the hook added by
     * registerForShutDown.
     */
    public void shutDown() {
        EUMLog.log(module, "shutDown called");
        try {
            ss.close();
            EUMLog.log(module, "Server Socket Successfully closed.");
        } catch (Exception x) {
            EUMLog.log(module, " : Exception while closing server socket " + Util.getStackTrace(x));
        }
        worker.shutdown();
        EUMLog.log(module, "socket closed & worker pool shutdown called successfully");
        GeckoBrowser.getInstance();
        System.exit(0);
    }

    public void registerForShutDown() {
        EUMLog.log(module, "Shutdown hook Registered for GA");
        // The hook only logs; it releases no resources.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                EUMLog.log(module, "shutDown Hook called");
            }
        });
    }

    /**
     * An overload, not Thread.start: the accept loop runs on the calling thread and does not
     * return until accept fails. GeckoBrowser is set up and given two seconds before the socket
     * opens.
     */
    private void start(int port) throws Exception {
        GeckoBrowser.getInstance();
        Thread.sleep(2000);
        // Bound to the loopback address only, with a backlog of 50 pending connections.
        ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        EUMLog.log(module,"Gecko Agent started on port"+port );
        while (true) {
            Socket s = null;
            try {
                s = ss.accept();
            } catch (Exception e) {
                EUMLog.log(module, "Exception in Gecko Agent serversocket = \n" + Util.getStackTrace(e));
                worker.shutdown();
                ss.close();
                break;
            }
            Thread.sleep(10);
            // Each connection gets its own controller, so the stream state for one request is not
            // shared between threads.
            GeckoController gc = new GeckoController(this);
            gc.setSocket(s);
            worker.execute(gc);
        }
    }
}

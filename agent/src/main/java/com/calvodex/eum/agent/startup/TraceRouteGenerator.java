/*
 * Serves connections on the port from conf/traceroute.conf using a pool of Worker runnables. start
 * launches the pool, then accepts sockets and hands each one to the first idle worker, which it
 * removes from the shared threads vector. When no worker is idle it starts an extra one. The same
 * instance is registered as a shutdown hook: its run closes the server socket, which makes accept
 * throw and ends the loop.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class TraceRouteGenerator extends Thread {
    String module = "TRACEROUTE";
    ServerSocket ss = null;
    private static Properties props = new Properties();

    /**
     * Idle workers waiting for a socket; hand-off locks on this vector, and getThreads returns the
     * same vector, not a copy.
     */
    private Vector<Worker> threads = new Vector<Worker>();

    /**
     * @return the threads
     */
    public Vector<Worker> getThreads() {
	return threads;
    }

    public static TraceRouteGenerator trg = null;

    public static TraceRouteGenerator getInstance() {
	if (trg == null) {
	    trg = new TraceRouteGenerator();
	}
	return trg;
    }

    /**
     * These static values are set by loadProps and read by start. If port was never set,
     * ServerSocket(0) binds any free port.
     */
    private static int port = 0;
    private static int timeout = 0;
    private static int workers = 15;

    /**
     * Reads conf/traceroute.conf. A timeout at or below 1000 becomes 5000. workers defaults to 15.
     * A missing or non-numeric port throws after the timeout adjustment, and the exception is
     * logged, leaving the values read so far.
     */
    static void loadProps() {
	File f = new File(System.getProperty("server.dir") + File.separator
		+ "conf" + File.separator + "traceroute.conf");
	if (f.exists()) {
	    InputStream is = null;
	    try {
		is = new BufferedInputStream(new FileInputStream(f));
		props.load(is);
		EUMLog.log("TRACEROUTE", "TraceRoute Config Props " + props);
		String r = props.getProperty("timeout");

		if (r != null) {
		    setTimeout(Integer.parseInt(r));
		}

		r = props.getProperty("workers");

		if (r != null) {
		    workers = Integer.parseInt(r);
		}

		if (getTimeout() <= 1000) {
		    setTimeout(5000);
		}
		// A missing port gives parseInt(null), which throws after workers and timeout are already
		// set.
		port = Integer.parseInt(props.getProperty("port"));
	    } catch (Exception e) {
		EUMLog.log("TRACEROUTE", "Error reading TraceRoute Conf file(" + f
			+ "): " + e);
	    } finally {
		if (is != null) {
		    try {
			is.close();
		    } catch (Exception e) {
		    }
		}
	    }
	} else {
	    EUMLog.log("TRACEROUTE", "TraceRoute Conf file(" + f
		    + ") not Exists");

	}

    }

    /**
     * @return the workers
     */
    public int getWorkers() {
	return workers;
    }

    /**
     * set the Timeout
     * 
     * @param timeout
     */
    public static void setTimeout(int timeout) {
	TraceRouteGenerator.timeout = timeout;
    }

    /**
     * get the Timeout
     * 
     * @return timeout int
     */
    public static int getTimeout() {
	return timeout;
    }

    /**
     * Runs as the shutdown hook. If start has not yet bound the socket, ss is null and the
     * exception is logged.
     */
    public void run() {
	EUMLog.log(module, "Closing the TraceRouteGenerator socket");
	setName("Thread-TraceRouteGenerator");
	try {
	    ss.close();
	} catch (Exception e) {
	    EUMLog.log(module, "Error during shutdown of TraceRouteGenerator ");
	    e.printStackTrace();
	}
    }

    public void start(int port) throws Exception {
	// Pre-starts one thread per configured worker, named with its index.
	for (int i = 0; i < workers; i++) {

	    Worker w = new Worker();
	    (new Thread(w, "TraceRouteGenerator-Worker#" + i)).start();
	    threads.addElement(w);
	}
	// Bound only after the workers start, so if binding fails those threads are already running.
	ss = new ServerSocket(port);

	// accept connections and hand each one to a waiting worker
	while (true) {
	    Socket s = null;
	    try {
		// Any accept failure, including the one caused when the hook closes ss, ends the loop and
		// start returns.
		s = ss.accept();
	    } catch (Exception e) {
		break;
	    }
	    Worker w = null;
	    synchronized (threads) {
		if (threads.isEmpty()) {
		    // The extra worker gets its socket directly and is not added to the vector here.
		    Worker ws = new Worker();
		    ws.setSocket(s);
		    (new Thread(ws, "TraceRouteGenerator-ExtraWorker")).start();
		} else {
		    w = threads.elementAt(0);
		    threads.removeElementAt(0);
		    w.setSocket(s);
		}
	    }
	}

    }

    public static void main(String args[]) throws Exception {
	// Must run before start, which reads the static workers and port values.
	loadProps();
	TraceRouteGenerator ws = getInstance();
	EUMLog.log("TRACEROUTE", "Shutdown hook added...");
	Runtime.getRuntime().addShutdownHook(ws);
	try {
	    ws.start(port);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Logged only after start returns, that is, after the accept loop has ended.
	EUMLog.log("TRACEROUTE", "Server started...");
    }

}

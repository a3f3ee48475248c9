package com.calvodex.eum.firefox;

import com.calvodex.eum.chrome.ChromeLogger;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the browser image: listens on a port for data collection requests of the agent
 * and serves each connection with a DockerController. The process ends after maxDc collections,
 * or when no collection has run for ten minutes. Argument: the port.
 */
public class DockerAgent {

    private static final Logger LOG = ChromeLogger.getLogger("REALBROWSER");

    public static final AtomicInteger totalDC = new AtomicInteger(0);
    public static final AtomicInteger currentDC = new AtomicInteger(0);
    public static int maxDc = 50;
    private static final long idleTimeout = 10 * 60 * 1000L;

    private static final Timer timer = new Timer("DockerAgent-idle", true);
    private static TimerTask idleTask = null;

    public static void main(String[] args) throws Exception {
        ChromeLogger.initializeLog();
        int port = Integer.parseInt(args[0]);
        DockerAgent agent = new DockerAgent();
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            LOG.log(Level.SEVERE, "DockerAgent : listening on port " + port + " max DC " + maxDc + " idle timeout " + idleTimeout + " ms");
            startTimer();
            while (true) {
                Socket socket = serverSocket.accept();
                DockerController controller = new DockerController(agent);
                controller.setSocket(socket);
                new Thread(controller).start();
            }
        }
    }

    // (re)starts the idle countdown; it runs only while no collection is in progress
    public static synchronized void startTimer() {
        stopTimer();
        if (currentDC.get() > 0) {
            return;
        }
        idleTask = new TimerTask() {
            public void run() {
                LOG.log(Level.SEVERE, "DockerAgent : idle for " + idleTimeout + " ms, exiting after " + totalDC.get() + " DC");
                System.exit(0);
            }
        };
        timer.schedule(idleTask, idleTimeout);
    }

    public static synchronized void stopTimer() {
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
    }

    public static void stopTimer(String mid, String collectionTime) {
        stopTimer();
        LOG.log(Level.SEVERE, "[DockerAgent : " + mid + "_" + collectionTime + "] : idle timer stopped for the data collection");
    }
}

// Stands in for the vendor's browser-test server (com.adventnet.qengine.serverfwk.jsp.core), a host
// that can't be had here: a plain stand-in that lets the real-browser module start and stop. main
// records that the server runs (with the arguments and the port from the system property
// mainserver.port) and returns; notifyShutDown records that it stopped.
package com.adventnet.qengine.serverfwk.jsp.core;

import java.util.Arrays;

public class MainServer {

    private static volatile boolean running = false;

    public static void main(String[] args) {
        running = true;
        System.out.println("[MainServer stand-in] started, args=" + Arrays.toString(args) + ", port=" + System.getProperty("mainserver.port"));
    }

    public static void notifyShutDown() {
        if (running) {
            running = false;
            System.out.println("[MainServer stand-in] stopped");
        }
    }
}

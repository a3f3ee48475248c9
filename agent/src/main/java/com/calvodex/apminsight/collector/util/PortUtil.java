package com.calvodex.apminsight.collector.util;

import java.io.IOException;
import java.net.ServerSocket;

public class PortUtil {

    private PortUtil() {
    }

    /**
     * Returns the given port when it can be bound, else the next port above it that can.
     */
    public static int checkAndGetAvailablePort(int port) {
        for (int p = port; p <= 65535; p++) {
            try {
                new ServerSocket(p).close();
                return p;
            } catch (IOException ex) {
                // in use, try the next one
            }
        }
        throw new RuntimeException("No free port from " + port + " upwards");
    }
}

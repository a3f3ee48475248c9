package com.calvodex.eum.url.wsdatacollection;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class WsUtil {

    public static long getMilliseconds(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * The port written in the URI, else the default port of its scheme: 443 for wss/https, 80
     * otherwise.
     */
    public static int getPort(URI uri) {
        int port = uri.getPort();
        if (port == -1) {
            port = isSecuredProtocol(uri.getScheme()) ? 443 : 80;
        }
        return port;
    }

    public static boolean isSecuredProtocol(String protocol) {
        return "wss".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }
}

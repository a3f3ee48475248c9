// Stands in for com.site24x7.poller.midserver.MidServerStats, which the agent loads by name
// (MidServerHandler.getMidServerStats) for the mid server's self-monitoring: whether the stand-in
// mid server (MidServer) runs, and how many requests it handled in the last minute. getInstance()
// returns it as the agent's MidServerStatsInterface, built by name (this module cannot see the
// agent's classes).
package com.site24x7.poller.midserver;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

public class MidServerStats {

    private static final MidServerStats STATS = new MidServerStats();
    private static Object instance;

    volatile boolean running;
    private final Deque<Long> requestTimes = new ArrayDeque<>();

    static MidServerStats stats() {
        return STATS;
    }

    public static synchronized Object getInstance() throws ClassNotFoundException {
        if (instance == null) {
            Class<?> type = Class.forName("com.calvodex.eum.poller.midserver.MidServerStatsInterface");
            instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getReqPerMin":
                    return STATS.requestsInLastMinute();
                case "getStatus":
                    return STATS.running;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "stand-in mid server stats";
                }
            });
        }
        return instance;
    }

    synchronized void count() {
        requestTimes.addLast(System.currentTimeMillis());
    }

    synchronized long requestsInLastMinute() {
        long since = System.currentTimeMillis() - 60000;
        while (!requestTimes.isEmpty() && requestTimes.peekFirst() < since) {
            requestTimes.removeFirst();
        }
        return requestTimes.size();
    }
}

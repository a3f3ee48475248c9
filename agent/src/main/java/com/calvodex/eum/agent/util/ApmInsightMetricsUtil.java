package com.calvodex.eum.agent.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Custom metrics of the agent itself (DNS resolution, Puppeteer runs): counters and running
 * averages kept by name.
 */
public class ApmInsightMetricsUtil {

    private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> TOTALS = new ConcurrentHashMap<>();

    public static void incrementMetrics(String name) {
        incrementMetrics(name, 1);
    }

    public static void incrementMetrics(String name, long value) {
        COUNTS.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(value);
    }

    // adds one sample to the average of name
    public static void averageMetrics(String name, long value) {
        synchronized (TOTALS) {
            TOTALS.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(value);
            COUNTS.computeIfAbsent(name + ".count", k -> new AtomicLong()).incrementAndGet();
        }
    }

    // one Puppeteer run that started at startTime has ended
    public static void addPuppeteerMetrics(long startTime) {
        incrementMetrics("Puppeteer-Count");
        averageMetrics("Puppeteer-TimeTaken", System.currentTimeMillis() - startTime);
    }

    public static void addPuppeteerScreenshotMetrics(long startTime) {
        incrementMetrics("Puppeteer-Screenshot-Count");
        averageMetrics("Puppeteer-Screenshot-TimeTaken", System.currentTimeMillis() - startTime);
    }
}

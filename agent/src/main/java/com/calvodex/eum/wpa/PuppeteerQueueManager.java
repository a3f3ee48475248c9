package com.calvodex.eum.wpa;

import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.DefacementContainerClient;
import com.calvodex.eum.wpa.datacollection.PuppeteerRequestHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Queue of the browser requests run through Puppeteer (homepage and screenshot) and Playwright
 * (Lighthouse): a fixed pool of workers runs them, so only so many browsers are open at once.
 * A homepage request carries its "responseLock"; the worker stores the response by monitor id
 * and notifies the lock.
 */
public class PuppeteerQueueManager {

    private static volatile PuppeteerQueueManager queueManager = null;

    private static final int POOL_SIZE = 5;
    private static final int MAX_QUEUE_SIZE = 50;

    private final LinkedBlockingQueue<Runnable> queue;
    private final ThreadPoolExecutor threadPoolExecutor;
    private final Map<String, Map> responses = new ConcurrentHashMap<>();

    private PuppeteerQueueManager() {
        queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
        threadPoolExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0, TimeUnit.MILLISECONDS, queue);
    }

    public static PuppeteerQueueManager getInstance() {
        if (queueManager == null) {
            synchronized (PuppeteerQueueManager.class) {
                if (queueManager == null) {
                    queueManager = new PuppeteerQueueManager();
                }
            }
        }
        return queueManager;
    }

    // A full queue rejects the request (RejectedExecutionException).
    public void processRequest(Hashtable config) {
        String monitorId = Util.getProperty(config, "mid", "");
        responses.remove(monitorId);
        threadPoolExecutor.execute(() -> {
            HashMap response = null;
            try {
                response = new PuppeteerRequestHandler().startDatacollection(config);
            } finally {
                if (response != null) {
                    responses.put(monitorId, response);
                }
                Object lock = config.get("responseLock");
                if (lock != null) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });
    }

    // the response of the last request of the monitor, null while it has not finished
    public Map getResponse(String monitorId) {
        return responses.remove(monitorId);
    }

    public int getPuppeteerQSize() {
        return queue.size();
    }

    /**
     * Runs Lighthouse in the Playwright browser container: the request goes out as JSON, the JSON
     * reply (lighthouseFilname, or errorCode) comes back as a map. Waits at most the request's
     * timeout "t" in seconds.
     */
    public Map startPlaywrightLighthouseDataCollection(Hashtable config) throws Exception {
        int timeoutMs = Util.parseInt(Util.getProperty(config, "t", null), 440) * 1000;
        JSONObject spec = new JSONObject();
        for (Object key : config.keySet()) {
            Object value = config.get(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                spec.put(key.toString(), value);
            }
        }
        String reply = threadPoolExecutor.submit(() -> DefacementContainerClient.sendBatch(spec.toString(), timeoutMs)).get(timeoutMs, TimeUnit.MILLISECONDS);
        return reply == null || reply.isEmpty() ? null : new JSONObject(reply).toMap();
    }
}

/*
 * Runs defacement and header-scan data collection on two bounded, fixed-size thread pools, one for
 * asynchronous requests and one for synchronous ones, behind a lazily created singleton.
 * addRequest wraps the caller's property table in a worker that picks a collector by its mt value
 * and calls discover or startDatacollection. For synchronous requests the pool's afterExecute hook
 * stores the result in a shared table keyed by monitor id and collection time and then notifies
 * the lock object the caller put in the properties; getResponse removes that entry. Pool and queue
 * sizes come from puppeteer.conf, read once when the singleton is built.
 */
package com.calvodex.eum.websitedefacement;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.headerscan.datacollection.HeaderScanDataCollector;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.datacollection.WebsiteDefacementDataCollector;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton Class to handle the big request queues before submission.
 */
public class DefacementQueueManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static DefacementQueueManager queueManager = null;
    private ThreadPoolExecutor threadPoolExecutor;
    private ThreadPoolExecutor syncThreadPoolExecutor;
    private final BlockingQueue<Runnable> queue;
    private final BlockingQueue<Runnable> syncQueue;
    /**
     * Keyed by monitor id, then collection time; filled by afterExecute on pool threads and
     * emptied by getResponse on callers' threads, hence the synchronized wrapper.
     */
    private Table<Long, Long, HashMap> responseTable;
    /**
     * These four sizes are the defaults used when puppeteer.conf is absent, unreadable or lacks a
     * key; setAgentProps overwrites them before the constructor sizes the queues.
     */
    private static int poolSize = 10;
    private static int maxQueueSize = 50;
    private static int syncPoolSize = 5;
    private static int syncMaxQueueSize = 50;
    private Object lock = new Object();

    private DefacementQueueManager() {
        // Must run before the queues and pools are built, since they are sized from the values it
        // loads.
        setAgentProps();
        queue = new LinkedBlockingQueue<Runnable>(maxQueueSize);
        syncQueue = new LinkedBlockingQueue<Runnable>(syncMaxQueueSize);
        // Core and maximum sizes are equal and keep-alive is zero, so each pool holds a fixed
        // number of threads; extra work waits in the bounded queue, and anything past that goes to
        // the rejection handler, which only logs.
        threadPoolExecutor = new DefacementTaskHandler(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, queue, new DefacementRejectedExecutionHandler());
        syncThreadPoolExecutor = new DefacementTaskHandler(syncPoolSize, syncPoolSize, 0, TimeUnit.MILLISECONDS, syncQueue, new DefacementRejectedExecutionHandler());
        responseTable = Tables.synchronizedTable(HashBasedTable.create());
        // Outside the Docker flow a Puppeteer process is started here, once, when the singleton is
        // first built.
        if (!WebsiteDefacementUtil.IS_DOCKER_FLOW) {
            PuppeteerExecutor executor = new PuppeteerExecutor();
            executor.startPuppeteer(1L);
        }
    }

    /**
     * Method used to get instance of DefacementQueueManager
     */
    public static DefacementQueueManager getInstance() {
        if (queueManager == null) {
            synchronized(DefacementQueueManager.class) {
                if (queueManager == null) {
                    queueManager = new DefacementQueueManager();
                }
            }
        }
        return queueManager;
    }

    /**
     * Method to put agent pros to the fields.
     */
    private static void setAgentProps() {
        Properties props = new Properties();
        // The path is eum.home/conf/puppeteer.conf; a missing or empty file keeps every default.
        File file = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "puppeteer.conf");
        if (file.exists() && file.length() > 0) {
            try(FileInputStream fi = new FileInputStream(file)) {
                props.load(fi);
                // Each key is read on its own with the current value as fallback, so any subset of
                // keys can be set.
                poolSize = Util.parseInt(props.getProperty("defacementPoolSize"), poolSize);
                maxQueueSize = Util.parseInt(props.getProperty("defacementMaxQueueSize"), maxQueueSize);
                syncPoolSize = Util.parseInt(props.getProperty("headerscanPoolSize"), syncPoolSize);
                syncMaxQueueSize = Util.parseInt(props.getProperty("headerscanMaxQueueSize"), syncMaxQueueSize);
                WebsiteDefacementUtil.log("defacementPoolSize=" + poolSize + ", defacementMaxQueueSize=" + maxQueueSize + ", syncPoolSize=" + syncPoolSize + ", syncMaxQueueSize=" + syncMaxQueueSize);
            } catch (Exception e) {
                // A failure partway through keeps whatever values were already assigned.
                WebsiteDefacementUtil.log("Exception occured while reading the puppeteer conf file : ", e);
            }
        } else {
            WebsiteDefacementUtil.log("puppeteer.conf file not exists.");
        }
    }

    /**
     * Method to add the request to the Executor queue
     */
    public synchronized boolean addRequest(Hashtable prop, boolean syncReq) {
        // Synchronized so one call's queue-size check and submission are not interleaved with
        // another's; returns false without submitting when the chosen queue already holds its
        // maximum, e.g. 50 of 50 queued, though the property table has still been modified.
        boolean isAdded = false;
        // Writes the submitting thread's name into the caller's table; beforeExecute uses it to
        // prefix the pool thread's name.
        prop.put("threadName", Thread.currentThread().getName());
        DefacementWorkerThread defacementWorkerThread = new DefacementWorkerThread(prop);
        // The sync flag alone picks the pool; the kind of collection is decided later from mt.
        if (syncReq) {
            if (syncQueue.size() < syncMaxQueueSize) {
                syncThreadPoolExecutor.execute(defacementWorkerThread);
                isAdded = true;
            }
        } else {
            if (queue.size() < maxQueueSize) {
                threadPoolExecutor.execute(defacementWorkerThread);
                isAdded = true;
            }
        }
        if(isAdded) {
            WebsiteDefacementUtil.log("Request added " + Util.getProperty(prop, "mt", null) + " isDiscovery " + Util.getBooleanValue(Util.getProperty(prop, "discovery", "false"), false) + " mid " + Util.parseLong(Util.getProperty(prop, "mid", "-1"), -1l));
        }
        return isAdded;
    }

    /**
     * Method to get the response map from the table based on the monitor ID and Collection time
     */
    public synchronized HashMap getResponse(Long mid, Long ct) {
        // Removes as it reads, so each response can be fetched once; returns null when the pair
        // has no entry, including when the collector produced no map.
        return responseTable.remove(mid, ct);
    }

    /**
     * The worker thread which is used by the Executor to handle the request.
     */
    private class DefacementWorkerThread implements Runnable {

        private Hashtable prop;
        private Long monitorId;
        private Long collectionTime;
        private Object syncRespLock = null;
        private String monType;
        /**
         * Stays null until run finishes; afterExecute reads it afterwards on the same pool thread.
         */
        private HashMap responseMap = null;
        private boolean discovery;
        private String threadName;

        public DefacementWorkerThread(Hashtable prop) {
            this.prop = prop;
            // mid and ct default to -1 when missing or unparseable, so such requests share the -1
            // keys in the response table.
            this.monitorId = Util.parseLong(Util.getProperty(this.prop, "mid", "-1"), -1l);
            this.monType = Util.getProperty(this.prop, "mt", null);
            this.collectionTime = Util.parseLong(Util.getProperty(prop, "ct", "-1"), -1l);
            this.discovery = Util.getBooleanValue(Util.getProperty(prop, "discovery", "false"), false);
            this.threadName = (String) prop.get("threadName");
            // Only requests carrying this key are treated as synchronous by afterExecute; the
            // object is used only for synchronized and notify.
            if (this.prop.containsKey("syncRespLock")) {
                this.syncRespLock = this.prop.get("syncRespLock");
            }
        }

        public Long getMonitorId() {
            return monitorId;
        }

        public Hashtable getProp() {
            return prop;
        }

        public Object getSyncRespLock() {
            return syncRespLock;
        }

        public HashMap getResponseMap() {
            return responseMap;
        }

        public Long getCollectionTime() {
            return collectionTime;
        }

        public String getMonType() {
            return monType;
        }

        public boolean isDiscovery() {
            return discovery;
        }

        public String getThreadName() {
            return threadName;
        }

        @Override
        public void run() {
            // An mt of null, or any value other than the two handled types, leaves responseMap
            // null, so nothing is stored and a synchronous caller is still notified.
            if(monType != null) {
                DiscoveryInterface dataCollector = null;
                if("WEBSITEDEFACEMENT".equals(monType)) {
                    dataCollector = new WebsiteDefacementDataCollector();
                } else if ("HEADERSCAN".equals(monType)) {
                    dataCollector = new HeaderScanDataCollector();
                }
                if(dataCollector != null) {
                    // The discovery flag chooses between discover and startDatacollection on the
                    // same collector; both receive the full property table.
                    if(discovery) {
                        responseMap = dataCollector.discover(this.prop);
                    } else {
                        responseMap = dataCollector.startDatacollection(this.prop);
                    }
                }
            }
        }
    }

    /**
     * Class which extends the ThreadPoolExecutor
     */
    private class DefacementTaskHandler extends ThreadPoolExecutor {

        public DefacementTaskHandler(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, DefacementRejectedExecutionHandler defacementRejectedExecutionHandler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, defacementRejectedExecutionHandler);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable t) {
            super.afterExecute(runnable, t);
            // The cast holds because addRequest is the only place that submits to these pools, and
            // it submits only DefacementWorkerThread instances.
            DefacementWorkerThread defacementWorkerThread = (DefacementWorkerThread)runnable;
            String logPrefix = defacementWorkerThread.getMonType() + " isDiscovery " + defacementWorkerThread.isDiscovery() + " mid " + defacementWorkerThread.getMonitorId();
            // t is non-null when run threw; it is logged, and a synchronous caller is still
            // notified below.
            if (t != null) {
                WebsiteDefacementUtil.log("Exception in thread " + logPrefix, t);
            }
            // Only synchronous requests carry a lock. A non-null response is stored before notify, so the
            // woken caller finds it through getResponse.
            if(defacementWorkerThread.getSyncRespLock() != null) {
                if (defacementWorkerThread.getResponseMap() != null) {
                    responseTable.put(defacementWorkerThread.getMonitorId(), defacementWorkerThread.getCollectionTime(), defacementWorkerThread.getResponseMap());
                }
                Object syncRespLock = defacementWorkerThread.getSyncRespLock();
                synchronized(syncRespLock){
                    syncRespLock.notify();
                }
            }

            WebsiteDefacementUtil.log("Data collection ended " + logPrefix);
            // Strips the submitter prefix added in beforeExecute, restoring the pool's own thread
            // name. Both steps depend on the default "pool-N-thread-M" names; without "pool-" in
            // the name, lastIndexOf returns -1 and substring throws.
            Thread.currentThread().setName(Thread.currentThread().getName().substring(Thread.currentThread().getName().lastIndexOf("pool-")));
        }

        @Override
        protected void beforeExecute(Thread t, Runnable runnable) {
            super.beforeExecute(t, runnable);
            DefacementWorkerThread defacementWorkerThread = (DefacementWorkerThread)runnable;
            // Prefixes the submitter's name, e.g. submitter main on pool-2-thread-3 gives
            // main-pool-2-thread-3; indexOf keeps only the pool part of the current name, so a
            // prefix left over from an earlier task is dropped rather than stacked.
            t.setName(defacementWorkerThread.getThreadName() + "-" + t.getName().substring(t.getName().indexOf("pool-")));
            String logPrefix = defacementWorkerThread.getMonType() + " isDiscovery " + defacementWorkerThread.isDiscovery() + " mid " + defacementWorkerThread.getMonitorId();
            WebsiteDefacementUtil.log("Data collection stated " + logPrefix );
        }
    }

    /**
     * Class which implements RejectedExecutionHandler for handling rejected task of ThreadPoolExecutor.
     */
    private class DefacementRejectedExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // A rejected task never runs, so afterExecute neither stores a response nor notifies
            // its lock.
            DefacementWorkerThread defacementWorkerThread = (DefacementWorkerThread)runnable;
            WebsiteDefacementUtil.log("Task rejected " + defacementWorkerThread.getMonitorId());
        }
    }

}

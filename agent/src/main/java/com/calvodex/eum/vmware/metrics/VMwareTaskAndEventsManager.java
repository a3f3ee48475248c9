/*
 * Endless scheduler that collects task and event data for every configured key, one key at a time.
 * After an initial wait it iterates the shared key-to-configuration map. It runs a collector for
 * each key on that key's own single-thread executor with a 15-minute limit. It then stores the
 * response in the shared key-to-result map and pauses a minute before the next key. A full pass is
 * followed by a 45-minute pause. It returns at once if collection is disabled in configuration.
 */
package com.calvodex.eum.vmware.metrics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.events.VMwareTaskAndEventsConfigurationBean;
import com.calvodex.eum.vservers.events.VMwareTaskAndEventsKey;
import com.calvodex.eum.vservers.events.VMwareTaskAndEventsKeyManager;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VMwareTaskAndEventsManager implements Runnable {

    @Override
    public void run() {
        if (!VMWareConfigUtil.isVMwareTaskAndEventsEnabled()) {
            EUMLog.log("debug", "VMwareTaskAndEventsDataCollection: VMware Task and Events Collection is Disabled in vmware_monitoring.conf file.");
            return;
        } 
        
        //initial delay of 15 minutes before the first collection round
        try {
            Thread.sleep(TimeUnit.MINUTES.toMillis(15));
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        
        while (true) {
            // Keys are handled strictly in sequence on this thread, so one pass lasts at least one
            // minute per key plus each key's collection time.
            for (Iterator<VMwareTaskAndEventsKey> keyIterator = VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSCONFIG.keySet().iterator(); keyIterator.hasNext();) {
                VMwareTaskAndEventsKey key = keyIterator.next();
                try {
                    long starttime = System.currentTimeMillis();
                    HashMap<String, String> response = null;

                    // A fresh named pool per key makes each collection thread identifiable by its
                    // key and lets it be torn down on its own.
                    ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("VMWARE_TASKANDEVENTS_" + key + "-%d").build();
                    ExecutorService threadpool = Executors.newFixedThreadPool(1, namedThreadFactory);

                    VMwareTaskAndEventsConfigurationBean config = VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSCONFIG.get(key);
                    VMwareTaskAndEventsDataCollector task = new VMwareTaskAndEventsDataCollector(config);
                    Future<HashMap<String, String>> result = threadpool.submit(task);

                    try {
                        // Just after submit the future is usually not done, so the timed get is
                        // the normal path; on any failure the response stays null.
                        if (!result.isDone()) {
                            try {
                                //wait for 15 min to get the result
                                response = result.get(TimeUnit.MINUTES.toMillis(15), TimeUnit.MILLISECONDS);
                            } catch (TimeoutException timeoutEx) {
                                timeoutEx.printStackTrace();
                                // cancel(true) interrupts the running collector and leaves the
                                // response null.
                                result.cancel(true);
                            }
                        } else {
                            response = result.get();
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        //marking the task closed so it will not run if it has not started yet
                        task.close();
                    }
                    /*
                    This block will shutdown the thread, called task in executor service explicitly 
                    */
                    if (threadpool != null) {
                        try {
                            // shutdownNow interrupts a worker that is still busy, and the 5-second
                            // wait bounds how long this loop stays on the key.
                            threadpool.shutdownNow();
                            threadpool.awaitTermination(5, TimeUnit.SECONDS);
                        } catch (InterruptedException ex) {
                            EUMLog.log("VMwareTaskAndEventsDataCollection: Unexpected error when shutting down thread pool." + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }

                    long timeTaken = System.currentTimeMillis() - starttime;
                    // The result is stored even when it is null, so a timed-out or failed key
                    // replaces its previous response with null.
                    VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSRESULTS.put(key, response);
                    EUMLog.log("debug", "VMwareTaskAndEventsDataCollection: key=" + key + " timeTaken=" + timeTaken + "ms current Map size=" + VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSRESULTS.size() + " response=" + response);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                
                //Intentionally waiting for 1 min to collect next key data
                try {
                    Thread.sleep(TimeUnit.MINUTES.toMillis(1));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            
            //waiting for 45 minutes before the next collection round
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(45));
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Manages a pool of Docker browser containers, each reached over a local TCP port at or above a
 * configured base. dockerManager is the entry point. A GET hands out a pooled port for the
 * requested browser version after a socket health check, or creates a container through
 * createContainerInstance while the total stays under the pool size. A SET returns a port, which
 * is then pooled, passed to a cleanup script or removed. The queue dockerQ, the checked-out port
 * set and the counters are static and guarded by locking dockerQ, while port selection is
 * serialized by portLock. getInstance loads settings once; clearDockerQueue resets all state so
 * the next request reloads them; reconcileContainers, when enabled, kills responding ports that
 * nothing tracks.
 */
package com.calvodex.eum.wpa;

import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DockerDriver {

    /**
     * Base of the container port range; reconciliation scans upward from here and the creation
     * cursor is kept within 2000 ports above it. Overridden by dockerSocketPort in
     * geckoprops.conf.
     */
    static private Integer dockerSocketPort = 40000;
    static private String mod = "HOMEPAGE";
    /**
     * Cursor for the next free-port search, read and written only under portLock in
     * createContainerInstance.
     */
    static private Integer lastUpdatedPort = 40000;
    private static final Object portLock = new Object();
    /**
     * When true, a SET passes the port to checkDockerMemoryUsage.sh instead of pooling it.
     */
    private static Boolean ramBasedDockerCleaning = false;
    /**
     * When true, getTotalContainers counts containers with docker ps -aq instead of summing the
     * counters.
     */
    private static Boolean dockerContainerCountUsingCommand = false;
    /**
     * Budget in seconds for createContainer's health-check polling of a new container.
     */
    private static int dockerReadinessTimeoutSec = 15;
    private static boolean enableDockerReconciliation = false;
    /**
     * Number of consecutive ports, starting at dockerSocketPort, that reconcileContainers probes
     * per pass.
     */
    private static int dockerReconScanPorts = 500;
    /**
     * Upper bound on how many orphans one reconcileContainers pass kills.
     */
    private static int dockerReconMaxKillPerCycle = 50;

    /**
     * One cap shared by every browser version; it is 5 only until getGeckoProps recomputes it from
     * the QueueManager pool sizes.
     */
    static private int totalPoolSize = 5;

    /**
     * Keyed by the browser version as a string, such as "145". Ports are appended on SET and taken
     * from the front on GET. The map object is the lock for every compound check-and-update on the
     * lists, which ConcurrentHashMap alone would not make atomic.
     */
    static private Map<String,LinkedList<Integer>> dockerQ = new ConcurrentHashMap<String,LinkedList<Integer>>(); //queue for reusing the containers
    /**
     * Ports leased to a caller or still being created. Reconciliation treats these ports as known,
     * and reconcileContainers rebuilds runningInstances from the size of this set.
     */
    private static Set<Integer> checkedOutPorts = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    private static AtomicInteger createdInstances = new AtomicInteger(0); //total created Intances
    /**
     * runningInstances plus idealInstances is the counter total compared with totalPoolSize
     * whenever command counting is off or fails.
     */
    private static AtomicInteger runningInstances = new AtomicInteger(0); //actively used instances
    private static AtomicInteger idealInstances = new AtomicInteger(0);   //pooled (reusable) instances

    /**
     * Set once getInstance has loaded settings, and cleared by clearDockerQueue so the next
     * request reloads them.
     */
    private static AtomicBoolean driverState = new AtomicBoolean(false);
    private static DockerDriver dockerDriver = null;
    /**
     * Largest docker ps count seen since the last read; updated only in command-count mode.
     */
    private static AtomicInteger maxContainerCount = new AtomicInteger(0);

    /**
     * Returns the peak and resets it to 0, so each caller gets the maximum over the interval since
     * the previous call.
     */
    public static int getMaxContainerCount(){
        return maxContainerCount.getAndSet(0);
    }

    private static void updateContainerCount(int totalContainers){
        // Raises the peak atomically without a lock; for example, a peak of 7 and a new count of 4
        // keeps 7.
        maxContainerCount.accumulateAndGet(totalContainers, Math::max);
    }

    /**
     * Synchronized on the class, as clearDockerQueue is, so a reset and a reload cannot
     * interleave. Settings are read before the instance is published, and every field is static,
     * so the instance holds no state of its own.
     */
    synchronized public static DockerDriver getInstance() {
        if (!driverState.get() && dockerDriver == null) {
            driverState.set(true);
            getGeckoProps();
            EUMLog.log(mod, "[dockerDriver] :::::::: There are no instances, so creating one, with totalPoolSize " + totalPoolSize);
            dockerDriver = new DockerDriver();
            // The shared queue map, emptied by clearDockerQueue, is kept so every thread locks the same map.
        }
        return dockerDriver;
    }

    /**
     * GET returns a pooled port, or null when nothing reusable answers and the pool is full. When
     * creation is attempted, GET returns whatever createContainerInstance gives, which is 0 when
     * creation is refused or fails. SET always returns null.
     */
    public static Integer dockerManager(String reqMethod, Integer port, String monId, String colTime, Integer browerType, Integer browserVersion) {
        // Unlocked fast path; getInstance checks the state again under the class lock.
        if (!driverState.get()) { //to ensure for the first request, if the instance is not created
            getInstance();
        }
        //bvId 145 - v145, 125 - v125
        String browserKey = browserVersion.toString();
        Integer freeDocker;
        if ("GET".equals(reqMethod)) {
            freeDocker = null;
            synchronized (dockerQ) {
                // Ports are taken from the head, in the order they were pooled. Each candidate is
                // health-checked while dockerQ is held, so concurrent GETs and SETs wait. A dead
                // candidate is removed with docker rm and the next one is tried; idealInstances
                // drops for every port taken, alive or not.
                while (!dockerQ.isEmpty() && dockerQ.containsKey(browserKey) && !dockerQ.get(browserKey).isEmpty()) {
                    Integer candidate = dockerQ.get(browserKey).removeFirst();
                    idealInstances.decrementAndGet();
                    if (checkDockerResponse(candidate, monId, colTime, browserKey)) {
                        freeDocker = candidate;
                        runningInstances.incrementAndGet();
                        // Claim the port under the dockerQ lock so reconciliation does not treat it as an orphan.
                        checkedOutPorts.add(freeDocker);
                        break;
                    }else {
                        EUMLog.log(mod, "[dockerDriver : " + monId + "_" + colTime + "] Docker response is false in " + candidate + " , dockerQ " + dockerQ.size());
                        removeDockerContainer(candidate, browserKey);
                    }
                }
            }
            if (freeDocker != null) {
                capLog("GET-reuse", monId, colTime, freeDocker);
                EUMLog.log(mod, "[dockerDriver:" + monId + "_" + colTime + "] :returning docker port " + freeDocker + ", dockerQ size " + dockerQ.size() + ", createdInstances " + createdInstances.get());
                return freeDocker;
            }
            // Strict less-than: with a pool of 5, a total of 4 allows a fifth container and a
            // total of 5 makes the GET return null. This count is read outside the dockerQ lock,
            // so createContainerInstance checks it again under the lock.
            if (canCreateOnGet(getTotalContainers(), totalPoolSize)) {  //creates a new instance and returns
                EUMLog.log(mod, "[dockerDriver:" + monId + "_" + colTime + "] Creating new Instance " + createdInstances.get() + ", dockerQ size " + dockerQ.size());
                capLog("GET-create", monId, colTime, 0);
                return getInstance().createContainerInstance(monId, colTime, browserKey);
            }
            //returns null if the max limit is reached
        } else if ("SET".equals(reqMethod) && port != null && !port.toString().isEmpty()) {  //checking if the docker can be used again and again
            // The lease ends here whichever branch follows, so reconciliation no longer counts the
            // port as checked out.
            checkedOutPorts.remove(port);
            Long initTime = System.currentTimeMillis();
            // In this mode the port is handed to the memory-check script and is never pooled, so
            // it stops counting as running.
            if(ramBasedDockerCleaning){
                // The script result is not checked, and the port is neither pooled nor removed on
                // this path.
                cleanupDocker(port);
                runningInstances.decrementAndGet();
                EUMLog.log(mod, "[dockerDriver:" + monId + "_" + colTime + "] Time taken in for cleanupDocker function is " + (System.currentTimeMillis() - initTime));
                return null;
            }
            else if (checkDockerResponse(port, monId, colTime, browserKey)) {
                //if the instance adds to instanceQ
                synchronized (dockerQ) {
                    // The returning port is still counted as running at this point, which is why
                    // the test below uses less-or-equal.
                    int totalContainers = getTotalContainers();
                    // With a pool of 5, a total of 5 pools the port, while a total of 6 shuts the
                    // container down over the socket and lowers runningInstances instead.
                    if (totalContainers <= totalPoolSize) {
                        if (!dockerQ.containsKey(browserKey)) {
                            dockerQ.put(browserKey, new LinkedList<Integer>());
                        }
                        // A second SET of a port already in the queue leaves the queue and both
                        // counters unchanged, so idealInstances is not counted twice.
                        if (!dockerQ.get(browserKey).contains(port)) {
                            dockerQ.get(browserKey).addLast(port);
                            EUMLog.log(mod, "[dockerDriver:" + monId + "_" + colTime + "] Added Port:" + port);
                            idealInstances.incrementAndGet();
                            runningInstances.decrementAndGet();
                            capLog("SET-idle", monId, colTime, port);
                        }
                    } else {
                        EUMLog.log(mod, "[dockerDriver " + monId + "_" + colTime + "] :::::::: Total Containers exceed Total Pool Size when going to set as ideal docker "+totalPoolSize+ " Total containers " + totalContainers);
                        killDocker(port, monId, colTime, browserKey);
                        runningInstances.decrementAndGet();
                        return null;
                    }
                }
            } else {
                //kills the docker
                killDockerContainer(port, browserKey);
                // Reached after killDockerContainer has lowered runningInstances and force-removed
                // the container by its port and version name.
                capLog("SET-kill", monId, colTime, port);
            }
        }
        // Reached by a GET when the pool is full and nothing is reusable, by a SET after pooling
        // or removal, and by a SET with a null port.
        EUMLog.log(mod, "[dockerDriver:" + monId + "_" + colTime + "] : returning null for " + reqMethod + " dockerQ:" + dockerQ.size() + ", createdInstances:" + createdInstances.get());
        return null;
    }

    /**
     * Gives the total that creation and pooling compare with totalPoolSize. In command mode it
     * counts docker containers. A timeout or an exception in command mode falls back to the
     * counter sum, as does counter mode.
     */
    private static int getTotalContainers() {
        if (dockerContainerCountUsingCommand) {
            Process process = null;
            BufferedReader reader = null;
            int totalContainers = 0;
            try {
                long processStartTime = System.currentTimeMillis();
                // The -a flag includes stopped containers, so exited ones still count toward the
                // cap.
                ProcessBuilder processBuilder = new ProcessBuilder("docker", "ps", "-aq");
                process = processBuilder.start();

                // Output is read only after the process exits; if it runs past 500 ms it is killed
                // and the counter sum is used.
                boolean completed = process.waitFor(500, TimeUnit.MILLISECONDS);

                if (!completed) {
                    process.destroyForcibly();
                    return runningInstances.get() + idealInstances.get();
                }

                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // One container ID per non-empty line, so three IDs give 3.
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        totalContainers++;
                    }
                }
                EUMLog.log(mod, "[dockerDriver] : Time taken to get total containers " + (System.currentTimeMillis() - processStartTime));
                updateContainerCount(totalContainers);
                return totalContainers;
            } catch (Exception e) {
                EUMLog.log(mod, "[dockerDriver] : Exception occurred while getting Docker container count " + e);
            } finally {
                try {
                    if (process != null) {
                        // Runs on every path, including the early return after a timeout.
                        process.destroyForcibly();
                    }
                } catch (Exception e) {
                    EUMLog.log(mod, "[dockerDriver] : Exception while closing process in docker count " + e);
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    EUMLog.log(mod, "[dockerDriver] : Exception while closing IOException the reader" + e);
                }
            }
        }
        // Counter-based total, also reached after an exception in command mode.
        return runningInstances.get() + idealInstances.get();
    }

    // Ports that are either pooled in dockerQ or checked out by a caller.
    static Set<Integer> getKnownPorts() {
        // Returns a new set the caller may change. The checked-out ports are copied before dockerQ
        // is locked, so the two parts are not one atomic snapshot.
        Set<Integer> known = new HashSet<Integer>(checkedOutPorts);
        synchronized (dockerQ) {
            for (LinkedList<Integer> q : dockerQ.values()) {
                known.addAll(q);
            }
        }
        return known;
    }

    // A new container may be created on GET only while the total is below the pool size.
    static boolean canCreateOnGet(int totalContainers, int totalPoolSize) {
        return totalContainers < totalPoolSize;
    }

    // With reconciliation enabled, creation is refused once the total reaches the pool size.
    static boolean shouldRefuseCreate(int totalContainers, int totalPoolSize) {
        return totalContainers >= totalPoolSize;
    }

    // Ports that answer on the socket but are not tracked by the driver.
    static Set<Integer> computeOrphans(Set<Integer> knownPorts, Set<Integer> respondingPorts) {
        // Set difference: known {40000, 40001} and responding {40001, 40003} give orphans {40003}.
        Set<Integer> orphans = new HashSet<Integer>(respondingPorts);
        orphans.removeAll(knownPorts);
        return orphans;
    }


    /**
     * Logs the counters, lease count and pooled total tagged with the call site; the printed total
     * is always running plus ideal, even in command mode. Counters are read without the lock, so
     * the values may come from slightly different moments, and any exception is swallowed.
     */
    private static void capLog(String where, String monId, String colTime, Integer port) {
        try {
            int running = runningInstances.get();
            int ideal = idealInstances.get();
            int checkedOut = checkedOutPorts.size();
            int qsize = 0;
            synchronized (dockerQ) {
                for (LinkedList<Integer> q : dockerQ.values()) {
                    qsize += q.size();
                }
            }
            EUMLog.log(mod, "GDCAPCHK [" + where + " " + monId + "_" + colTime + "] port=" + port
                    + " running=" + running + " ideal=" + ideal + " total=" + (running + ideal)
                    + " checkedOut=" + checkedOut + " dockerQ=" + qsize
                    + " cap=" + totalPoolSize);
        } catch (Exception ignore) {
            // never let a log helper break the caller
        }
    }

    /**
     * Probes every port in the scan range and kills those that answer but are neither pooled nor
     * checked out. It then overwrites runningInstances and idealInstances from the tracked sets,
     * which corrects counter drift. Exceptions are logged and end the pass.
     */
    public static void reconcileContainers() {
        // No-op unless enableDockerReconciliation is set.
        if (!enableDockerReconciliation) {
            return;
        }
        try {
            if (!driverState.get()) {
                return;
            }
            Set<Integer> known = getKnownPorts();
            // The known-port snapshot and the socket scan below are not atomic; a port leased during
            // the scan can be reported as an orphan. dockerReconScanPorts limits the scanned range.
            Set<Integer> responding = new HashSet<Integer>();
            int base = dockerSocketPort;
            // With the defaults this probes ports 40000 to 40499 one after another, and each probe
            // can wait on socket reads with a 1 s timeout.
            for (int p = base; p < base + dockerReconScanPorts; p++) {
                // Probes send an empty version key.
                if (checkDockerResponse(p, "reaper", "reaper", "")) {
                    responding.add(p);
                }
            }
            Set<Integer> orphans = computeOrphans(known, responding);
            int reaped = 0;
            for (Integer port : orphans) {
                // With a cap of 50 and 60 orphans, 50 are killed in this pass and 10 wait for the
                // next; HashSet order, not port order, decides which ones are deferred.
                if (reaped >= dockerReconMaxKillPerCycle) {
                    EUMLog.log(mod, "[reaper] per-cycle kill cap " + dockerReconMaxKillPerCycle
                            + " reached, " + (orphans.size() - reaped) + " orphans deferred to next cycle");
                    break;
                }
                EUMLog.log(mod, "[reaper] killing untracked container on port " + port);
                // Shut down over the socket only; no docker rm follows on this path.
                killDocker(port, "reaper", "reaper", "");
                reaped++;
            }
            // Running is reset to the lease count and ideal to the total queue length.
            runningInstances.set(checkedOutPorts.size());
            int ideal = 0;
            synchronized (dockerQ) {
                for (LinkedList<Integer> q : dockerQ.values()) {
                    ideal += q.size();
                }
            }
            idealInstances.set(ideal);
            EUMLog.log(mod, "GDCAPCHK [reaper] known " + known.size() + " responding " + responding.size()
                    + " reaped " + reaped + " running " + runningInstances.get() + " ideal " + idealInstances.get());
        } catch (Exception ex) {
            EUMLog.log(mod, "[reaper] exception " + ex);
        }
    }

    private static void cleanupDocker(Integer port) {
        // The script path comes from the eum.home system property. The port is joined with a
        // double space and split back out, so the script receives it as a separate argument.
        String command = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "checkDockerMemoryUsage.sh";
        command = command + "  " + port;
        CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, System.currentTimeMillis(), true);
        cmdExe.executeTask();
    }

    /**
     * Resets every counter, lease and queue and drops the singleton, but stops no container;
     * containers that still exist stay untracked until reconciliation or docker ps counting sees
     * them.
     */
    public static synchronized void clearDockerQueue() {
        createdInstances.set(0);
        runningInstances.set(0);
        idealInstances.set(0);
        checkedOutPorts.clear();
        driverState.set(false);
        synchronized (dockerQ) {
            dockerQ.clear();
        }
        dockerDriver = null;
    }

    /**
     * Checks capacity and raises the counters under dockerQ, picks a port under portLock, then
     * starts the container and waits for it with no lock held. Returns the port, or 0 when
     * creation is refused, no port is free, startup fails or an exception occurs.
     */
    public Integer createContainerInstance(String monId, String colTime, String browserKey, String forcedIps) {
        try {
            Integer freePort = 0;
            synchronized (dockerQ) {
                int totalContainers = getTotalContainers();
                int unusedCount = 0;
                // At or above the cap, every pooled container is removed to make room before the
                // count is taken again.
                if (totalContainers >= totalPoolSize) {
                    unusedCount = killUnusedDockerContainer();
                    // recount after the pooled containers have been removed
                    totalContainers = getTotalContainers();
                    // With neither mode on, creation goes ahead even above the cap. Command mode
                    // refuses only when the count is strictly above the cap, and reconciliation
                    // mode refuses at or above it. For example, with a pool of 5 and a count of 5
                    // after the purge, command mode proceeds and reconciliation mode refuses.
                    boolean commandModeRefuse = dockerContainerCountUsingCommand && totalContainers > totalPoolSize;
                    boolean reconciledRefuse = enableDockerReconciliation && shouldRefuseCreate(totalContainers, totalPoolSize);
                    if (commandModeRefuse || reconciledRefuse) {
                        EUMLog.log(mod, "GDCAPCHK [dockerDriver " + monId + "_" + colTime + "] :::::::: Refusing create - Total Containers " + totalContainers + " cap " + totalPoolSize + " Unused containers " + unusedCount);
                        capLog("CREATE-refuse", monId, colTime, 0);
                        return 0;
                    }
                }
                // count the new container as created and running while still holding the lock
                createdInstances.incrementAndGet();
                // Both counters rise before the lock is released, so a concurrent GET already sees
                // this container in the counter total.
                runningInstances.incrementAndGet();
                EUMLog.log(mod, "[dockerDriver:" + monId + "_" + colTime + "] :::::::: going to create docker container " + createdInstances.get() + " running instance " + runningInstances.get());
                capLog("CREATE-commit", monId, colTime, 0);
            }

            synchronized (portLock) {
                // Keeps the cursor within 2000 ports of the base: with a base of 40000, a cursor
                // of 41990 is kept and one of 42001 resets to 40000.
                lastUpdatedPort = (dockerSocketPort <= lastUpdatedPort && lastUpdatedPort <= dockerSocketPort + 2000) ? lastUpdatedPort : dockerSocketPort;
                EUMLog.log(mod, "[dockerDriver " + monId + "_" + colTime + "] :::::::: lastUpdatedPort " + lastUpdatedPort);
                // Searches 50 ports from the cursor, such as 40010 to 40059. If none is free, the
                // second call searches 40060 to 40109.
                freePort = getAvailableFreePort(lastUpdatedPort);
                if (freePort == 0) {
                    freePort = getAvailableFreePort(lastUpdatedPort + 50);//Try after 50 ports
                }
                if (freePort > 0) {
                    // The next search starts just after this port, so successive creations move up
                    // the range.
                    lastUpdatedPort = freePort + 1;
                    // The port counts as leased while the container is created, so reconciliation keeps it.
                    checkedOutPorts.add(freePort);
                }
                EUMLog.log(mod, "[dockerDriver " + monId + "_" + colTime + "] :::::::: freeport " + freePort + " nextPort " + lastUpdatedPort + " current ms " + System.currentTimeMillis() + " current thread " + Thread.currentThread());
            }
            if (freePort == 0) {
                EUMLog.log(mod, "[dockerDriver " + monId + "_" + colTime + "] :::::::: no free port found, container not created");
                // Undoes the running increment made under dockerQ; createdInstances is not
                // lowered.
                runningInstances.decrementAndGet();
                return 0;
            }
            Integer createdPort = 0;
            try {
                createdPort = createContainer(freePort, monId, colTime, browserKey, forcedIps);
            } finally {
                // createdPort stays 0 when createContainer throws, so the lease is dropped on
                // failure and on exceptions alike.
                if (createdPort <= 0) {
                    checkedOutPorts.remove(freePort);
                }
            }
            freePort = createdPort;
            if (freePort > 0) {
                // The port was already leased before creation, so adding it again leaves the set
                // unchanged.
                checkedOutPorts.add(freePort);
                capLog("CREATE-ok", monId, colTime, freePort);
                EUMLog.log(mod, "[dockerDriver " + monId + "_" + colTime + "] :::::::: container created succesfully with port " + freePort);
            }
            // Incremented on every path that reaches this line, including a 0 result from
            // createContainer.
            RealBrowserDataCollector.changeDockerCreated.incrementAndGet();
            return freePort;
        } catch (Exception e) {
            EUMLog.log(mod, monId + "_" + colTime + " Exception occurred while creating container instance " + e);
            // A failed readiness wait inside createContainer has already lowered runningInstances
            // through killDockerContainer and returned 0 rather than throwing. This decrement
            // covers exceptions instead, such as an interrupt during the port-wait sleep.
            runningInstances.decrementAndGet();
            return 0;
        }
    }

    /**
     * Empties every version queue and returns how many pooled ports were handled. The caller
     * already holds dockerQ, so the inner lock is reentrant.
     */
    private int killUnusedDockerContainer() {
        int unusedCount = 0;
        synchronized (dockerQ) {
            for (Map.Entry<String, LinkedList<Integer>> entry : dockerQ.entrySet()) {
                // Iterates over a copy because the live list is changed inside the loop.
                LinkedList<Integer> ports = new LinkedList<Integer>(entry.getValue());
                for (Integer port : ports) {
                    unusedCount++;
                    // Responsive containers are told to shut down over the socket and unresponsive
                    // ones are force-removed. Every pooled port is counted either way.
                    if (checkDockerResponse(port, "Unused", "Unused", entry.getKey())) {
                        killDocker(port, "Unused", "Unused", entry.getKey());
                    } else {
                        removeDockerContainer(port, entry.getKey());
                    }
                    entry.getValue().remove(port);
                }
            }
            // All queues are now empty, so the pooled counter is set to 0. runningInstances is
            // untouched because pooled ports were not counted as running.
            idealInstances.set(0);
        }
        return unusedCount;
    }

    public Integer createContainerInstance(String monId, String colTime, String browserKey) {
        // An empty string means no extra host options are passed to openContainer.sh.
        return createContainerInstance(monId, colTime, browserKey, "");
    }


    /**
     * Starts a container on the port through openContainer.sh, waits while Util.checkPort reports
     * true for it, then polls the health check until it answers or the readiness budget runs out.
     * Returns the port on success, or 0 after removing the container on timeout or interrupt.
     */
    private Integer createContainer(int dockerPort, String monId, String colTime, String browserKey, String forcedIps) throws InterruptedException {
        String imageName = "docker-wpa-rbm-v4";
        // The image follows the version key, with 125 tested before 145; any other key uses the
        // default image.
        if (browserKey.contains(String.valueOf(125))) {
            imageName = "docker-wpa-rbm-v125";
        } else if (browserKey.contains(String.valueOf(145))) {
            imageName = "docker-wpa-rbm-v145";
        }

        String command = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "openContainer.sh";
        command = command + "  " + dockerPort + "  " + imageName;
        // Extra options are appended only when they start with --add-host; anything else is
        // ignored.
        if (forcedIps != null && !forcedIps.isEmpty() && forcedIps.startsWith("--add-host")) {
            command = command + "  " + forcedIps;
        }
        // The command is split on double spaces, so each piece becomes one argument and a value
        // containing a double space would be split apart.
        CmdExecutor cmdExe = new CmdExecutor(command.split("  "), false, System.currentTimeMillis(), true);
        cmdExe.executeTask();
        int recheck = 0;

        long startTime = System.currentTimeMillis();
        // Sleeps 250 ms per pass while the check is true, at most 31 times (about 7.75 s), then
        // continues whatever the result.
        while (Util.checkPort(dockerPort)) {
            Thread.sleep(250);
            if (recheck >= 30) {
                break;
            }
            recheck++;
        }
        recheck = 0;
        long readinessStart = System.currentTimeMillis();
        // The default of 15 s gives 15000 ms. Each pass is one health check plus a 500 ms sleep,
        // so about 30 passes fit in the budget when checks fail quickly.
        long readinessBudgetMs = (long) dockerReadinessTimeoutSec * 1000L;
        while (!checkDockerResponse(dockerPort, monId, colTime, browserKey)) {

            // Logs only on rechecks 0, 5, 10 and so on, to keep the log short.
            if (recheck % 5 == 0) {
                EUMLog.log(mod, monId + "_" + colTime + " Expecting docker to respond on port " + dockerPort + " current Recheck is " + recheck + " elapsed " + (System.currentTimeMillis() - readinessStart) + "ms");
            }
            if (System.currentTimeMillis() - readinessStart >= readinessBudgetMs) {
                EUMLog.log(mod, "GDCAPCHK [dockerDriver " + monId + "_" + colTime + "] :::::::: unable to create docker container within " + dockerReadinessTimeoutSec + "s - Going to call kill from cmdexecutor since the docker may still exist");
                killDockerContainer(dockerPort, browserKey);
                return 0;
            }

            try {
                Thread.sleep(500);
                recheck++;
            } catch (InterruptedException ie) {
                // Removes the container that never became ready, restores the interrupt flag and stops waiting.
                killDockerContainer(dockerPort, browserKey);
                // Restores the interrupt status so callers can still see it.
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        EUMLog.log(mod, "GDCAPCHK readiness-ok port " + dockerPort + " elapsed " + (System.currentTimeMillis() - readinessStart) + "ms rechecks " + recheck);
        EUMLog.log(mod, "[" + monId + "_" + colTime + "] : GD Stats - Time taken for checking docker creation " + (System.currentTimeMillis() - startTime));
        // The returned port is the one requested, now answering its health check.
        return dockerPort;
    }

    public static boolean checkDockerResponse(int dockerPort, String monId, String colTime) {
        // Health check with an empty version key.
        return checkDockerResponse(dockerPort, monId, colTime, "");
    }

    /**
     * Sends config as one serialized object over a localhost socket, then reads Boolean replies
     * until one is true. Up to 100 replies are read, with a 10 ms pause after each false one. End
     * of stream, a 1 s read timeout, a refused connection or any other exception gives false. The
     * elapsed time is logged and the streams and socket are closed on every path.
     */
    public static boolean sendRequestToDocker(int dockerPort, String monId, String colTime, String browserKey, Hashtable<Object, Object> config) {
        final int SOCKET_TIMEOUT_MILLIS = 1000;
        final int MAX_ITERATIONS = 100;
        final int RETRY_DELAY_MILLIS = 10;

        Boolean returned = null;
        BufferedOutputStream bufferedOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        Socket socket = null;
        Long startTime = System.currentTimeMillis();
        try {
            socket = new Socket("localhost", dockerPort);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
            objectOutputStream = new ObjectOutputStream(bufferedOutputStream);

            // The request is written and flushed before the ObjectInputStream is built, because
            // that constructor blocks until it reads the peer's stream header.
            objectOutputStream.writeObject(config);
            objectOutputStream.flush();

            bufferedInputStream = new BufferedInputStream(socket.getInputStream());
            objectInputStream = new ObjectInputStream(bufferedInputStream);


            int iterationCount = 0;
            while (iterationCount < MAX_ITERATIONS) {
                try {
                    returned = (Boolean) objectInputStream.readObject();
                    // The reply is cast to Boolean and unboxed; any non-Boolean reply throws and
                    // is caught below as false.
                    if (returned) {
                        return true;
                    }
                    Thread.sleep(RETRY_DELAY_MILLIS);
                    iterationCount++;
                } catch (EOFException eof) {
                    EUMLog.log(mod, monId + "_" + colTime + " Connection closed from the docker Docker for availability check " + eof + " Docker Port " + dockerPort);
                    break;
                }
            }
            EUMLog.log(mod, monId + "_" + colTime + " Exceeded maximum iterations for docker availability check. Docker Port " + dockerPort);
            return false; // Return false if max iterations reached

        } catch (SocketTimeoutException ste) {
            EUMLog.log(mod, monId + "_" + colTime + " Socket read timed out " + ste + " Docker Port " + dockerPort);
            return false; // Return false in case of socket timeout exception
        } catch (ConnectException ce) {
            EUMLog.log(mod, monId + "_" + colTime + " Connection refused by the docker for availability check " + ce + " Docker Port " + dockerPort);
            return false; // Return false if the connection is refused
        } catch (Exception e) {
            EUMLog.log(mod, monId + "_" + colTime + " Exception while using socket programming of Docker for availability check " + e + " Docker Port " + dockerPort);
            return false;
        } finally {
            EUMLog.log(mod, monId + "_" + colTime + "] : GD Stats - Time taken for checking availability of Docker container -> " + (System.currentTimeMillis() - startTime));
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                EUMLog.log(mod, monId + "_" + colTime + " Exception while closing sockets and streams " + e);
            }
        }

    }

    public static boolean checkDockerResponse(int dockerPort, String monId, String colTime, String browserKey) {
        // The availability request carries a flag, the version key and the port in a Hashtable.
        Hashtable<Object, Object> config = new Hashtable<Object, Object>();
        config.put("checkDockerAvailability", true);
        config.put("browserKey", browserKey);
        config.put("dockerPort", dockerPort);
        return sendRequestToDocker(dockerPort, monId, colTime, browserKey, config);
    }

    public static boolean killDocker(int dockerPort, String monId, String colTime, String browserKey) {
        // Uses the same socket protocol as the health check, with the killDocker flag; the return
        // value is the container's reply.
        Hashtable<Object, Object> config = new Hashtable<Object, Object>();
        config.put("killDocker", true);
        config.put("browserKey", browserKey);
        config.put("dockerPort", dockerPort);
        EUMLog.log(mod, monId + "_" + colTime + " Sending request to docker socket connection on Port " + dockerPort + "_" + browserKey + " for killing");
        return sendRequestToDocker(dockerPort, monId, colTime, browserKey, config);
    }

    public static void killDockerContainer(int dockerPort, String browserKey) {
        //kills the running container also called on unhealthy docker
        runningInstances.decrementAndGet();
        // runningInstances is lowered on every call, so this belongs only on paths where the port
        // was counted as running.
        removeDockerContainer(dockerPort, browserKey);
    }

    private static void removeDockerContainer(int dockerPort, String browserKey) {
        Process process = null;
        try {
            // The container name is port_version: port 40005 with key "145" gives 40005_145, and
            // keys containing neither 145 nor 125 use 101. Here 145 is tested before 125, the
            // reverse of createContainer.
            String containerName = dockerPort + "_" + (browserKey.contains(String.valueOf(145)) ? 145 : browserKey.contains(String.valueOf(125)) ? 125 : 101);
            String command = "docker rm -f " + containerName;
            process = Runtime.getRuntime().exec(command);
            // Blocks until docker rm exits, with no timeout; failures are only logged.
            process.waitFor();
        } catch (Exception e) {
            EUMLog.log(mod, "Exception occurred while removing Docker container: " + dockerPort + " " + browserKey + " " + e);
        } finally {
            try {
                if (process != null) {
                    process.destroyForcibly();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static int getAvailableFreePort(int port) {
        // Scans up to 50 consecutive ports, starting with the one given.
        return getAvailableFreePort(port, 50);
    }

    /**
     * Returns the first port for which Util.checkPort is true, or 0 after 50 misses. For example,
     * starting at 40000, if 40000 and 40001 fail and 40002 passes, it returns 40002. The counter
     * bounds the recursion depth.
     */
    private static int getAvailableFreePort(int port, int counter) {  //tries for 50 times if its not free.
        if (counter <= 0) {  //max tries is 50;
            return 0;
        }
        boolean portCheck = Util.checkPort(port);
        if (portCheck) {
            return port;
        }
        port++;
        counter--;
        port = getAvailableFreePort(port, counter);
        return port;
    }

    /**
     * Reads optional settings from conf/geckoprops.conf under eum.home when the file exists and is
     * non-empty, and a missing key keeps its current value. A malformed number jumps to the catch,
     * skipping the later keys and the pool-size calculation, so totalPoolSize keeps its earlier
     * value.
     */
    private static void getGeckoProps() {
        Properties props = new Properties();
        FileInputStream fi = null;
        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
            if (f.exists() && f.length() > 0) {
                fi = new FileInputStream(f);
                props.load(fi);
                String str = "";
                str = props.getProperty("dockerSocketPort");
                if (str != null) {
                    dockerSocketPort = Integer.parseInt(str);
                    // The port cursor moves to the new base as well.
                    lastUpdatedPort = dockerSocketPort;
                }
                str = props.getProperty("ramBasedDockerCleaning");
                if (str != null) {
                    ramBasedDockerCleaning = Boolean.parseBoolean(str);
                }
                str = props.getProperty("dockerContainerCountUsingCommand");
                if (str != null) {
                    dockerContainerCountUsingCommand = Boolean.parseBoolean(str);
                }
                str = props.getProperty("dockerReadinessTimeoutSec");
                if (str != null) {
                    dockerReadinessTimeoutSec = Integer.parseInt(str);
                }
                str = props.getProperty("enableDockerReconciliation");
                if (str != null) {
                    enableDockerReconciliation = Boolean.parseBoolean(str);
                }
                str = props.getProperty("dockerReconScanPorts");
                if (str != null) {
                    dockerReconScanPorts = Integer.parseInt(str);
                }
                str = props.getProperty("dockerReconMaxKillPerCycle");
                if (str != null) {
                    dockerReconMaxKillPerCycle = Integer.parseInt(str);
                }
            }
            int rbmPoolSize = QueueManager.getRbmPoolSize();
            int wpaPoolSize = QueueManager.getWpaPoolSize();
            // A dedicated RBM server uses only the RBM pool size; otherwise both pools share one
            // cap, so sizes 3 and 4 give 7. This runs even when the file is absent.
            totalPoolSize = QueueManager.getIsDedicatedRBMServer() ? rbmPoolSize : (rbmPoolSize + wpaPoolSize);
            EUMLog.log(mod, "getGeckoProps values >>> totalPoolSize : " + totalPoolSize);
        } catch (Exception ex) {
            EUMLog.log(mod, "DockerDriver Exception occured while getting the port from the conf file : " + ex);
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException ei) {
                EUMLog.log(mod, "IOException " + ei);
            }
        }
    }

}

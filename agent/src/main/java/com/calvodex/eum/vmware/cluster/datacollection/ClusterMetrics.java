/*
 * Holds one snapshot of a cluster's collected state: host names, VM records and datastores; CPU,
 * memory and storage figures; VM status and colour tallies; VM event counts; and DRS and HA
 * settings together with the vim25 recommendation, action-history and DRS-fault arrays. The class
 * has no logic of its own. Values go in through setters, add methods and increment methods, and
 * come out through getters. Scalar fields start at zero, false or the empty string, while the
 * three vim25 arrays start as null. The list and map getters return the live collections rather
 * than copies, so changes made through them show up in this object.
 */
package com.calvodex.eum.vmware.cluster.datacollection;

import com.vmware.vim25.ArrayOfClusterActionHistory;
import com.vmware.vim25.ArrayOfClusterDrsFaults;
import com.vmware.vim25.ArrayOfClusterRecommendation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterMetrics {

    /**
     * Stays 0 unless setErrorcode is called; nothing else in this class writes it.
     */
    private int errorcode = 0;

    //Cluster general details
    private String clusterName = "";
    /**
     * Filled only by addConnectedEsx. Entries keep insertion order and duplicates are kept, so the
     * same host added twice appears twice.
     */
    private List<String> connectedEsx = new ArrayList<String>();
    /**
     * Appended to by addConnectedVMs; its size is tracked separately from connectedVMCount and the
     * other status tallies below.
     */
    private List<VirtualMachine> connectedVMs = new ArrayList<VirtualMachine>();
    /**
     * There is no put method for this map, so entries are added by writing into the map that
     * getConnectedDatastores returns. A repeated key replaces the earlier Datastore rather than
     * adding a second one.
     */
    private Map<String, Datastore> connectedDatastores = new HashMap<String, Datastore>();

    /**
     * CPU figures are stored exactly as given by their setters, with no unit conversion or range
     * check here.
     */
    private int totalCpu;
    private int effectiveCPUused;
    private int effectiveHostsCount;
    private int hostsCount;
    private int cpuCapacity;
    private int cpuUsed;

    /**
     * These status tallies change only through their increment methods, start at zero and have no
     * reset, so reusing one instance carries the counts forward. For example, three
     * incrementOrphanedVMCount calls give 3.
     */
    private int connectedVMCount;
    private int disconnectedVMcount;
    private int orphanedVMCount;
    private int inaccessiableVMCount;
    private int invalidVMCount;

    /**
     * The colour tallies follow the same increment-only rule. They are independent of the status
     * tallies above, so the two groups need not sum to the same total.
     */
    private int greyVMCount;
    private int redVMCount;
    private int greenVMCount;
    private int yelloVMCount;

    /**
     * Kept as short, so a caller must narrow any wider count before setting it; values above 32767
     * cannot be stored.
     */
    private short cpuCoresCount;
    private short cpuThreadsCount;

    /**
     * Stays false until setDataAvailability(true) is called; a fresh instance therefore reports no
     * data.
     */
    private boolean dataAvailability = false;

    /**
     * Memory and storage figures are long and are stored exactly as given, so units are whatever
     * the caller passes in.
     */
    private long totalMemory;
    private long effectiveMemory;
    private long memoryCapcity;
    private long memoryUsed;

    private long storageUsed;
    private long storageCapacity;

    private long ballonedMemory;

    /**
     * Unlike the status tallies, these event counts are replaced wholesale by their setters rather
     * than incremented, so each call overwrites the previous value.
     */
    private long vmPowerOnCount;
    private long vmPowerOffCount;
    private long vmSuspendedCOunt;
    private long vmResetCount;

    private long vmGuestRebootCount;
    private long vmGuestStandbyCount;
    private long vmGuestShutdownCount;

    private long vmCreateCount;
    private long vmDeleteCount;

    private long vmRegisterCount;
    private long vmUnRegisterCount;
    private long vmReconfigureCount;

    private long vmCloneCount;
    private long vmTemplateDeployCount;

    private long vmNonPoweredOnHostChange;
    private long vmNonPoweredOnDatastoreChange;
    private long vmNonPoweredOnHostAndDatastoreChange;
    private long vmotionCount;
    private long storageVmotionCount;
    private long vmPoweredOnHostAndDatastoreCount;

    /**
     * Held as long, while dasFailoverLevel below is an int; the two are set independently and
     * nothing here compares them.
     */
    private long currentFailOverLevel;

    //CLuster configuration details
    private boolean drsEnabled;
    private boolean overridDRS;
    private boolean highavailability;
    private boolean admissionContorl;

    private int drsVmotionRate;
    private int dasFailoverLevel;
    private int dasRestartPriorityTimeout;

    /**
     * These strings start empty rather than null, so reading them before any setter runs gives "".
     */
    private String defaultDrsBehaviour = "";
    private String dasIsolationResponse = "";
    private String dasRestartPriority = "";

    /**
     * The three vim25 arrays stay null until their setters run, so every reader must check for
     * null before use.
     */
    private ArrayOfClusterRecommendation clusterRecommendations = null;
    private ArrayOfClusterActionHistory clusterActionHistory = null;
    private ArrayOfClusterDrsFaults clusterDRSFaults = null;

    public int getErrorcode() {
        return errorcode;
    }

    /**
     * Stores any int, including negatives; no code here reads the value back except getErrorcode.
     */
    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public boolean isHighavailability() {
        return highavailability;
    }

    public void setHighavailability(boolean highavailability) {
        this.highavailability = highavailability;
    }

    public boolean isAdmissionContorl() {
        return admissionContorl;
    }

    public void setAdmissionContorl(boolean admissionContorl) {
        this.admissionContorl = admissionContorl;
    }

    public int getDasFailoverLevel() {
        return dasFailoverLevel;
    }

    public void setDasFailoverLevel(int dasFailoverLevel) {
        this.dasFailoverLevel = dasFailoverLevel;
    }

    public int getDasRestartPriorityTimeout() {
        return dasRestartPriorityTimeout;
    }

    public void setDasRestartPriorityTimeout(int dasRestartPriorityTimeout) {
        this.dasRestartPriorityTimeout = dasRestartPriorityTimeout;
    }

    public String getDasIsolationResponse() {
        return dasIsolationResponse;
    }

    public void setDasIsolationResponse(String dasIsolationResponse) {
        this.dasIsolationResponse = dasIsolationResponse;
    }

    public String getDasRestartPriority() {
        return dasRestartPriority;
    }

    public void setDasRestartPriority(String dasRestartPriority) {
        this.dasRestartPriority = dasRestartPriority;
    }

    /**
     * May return null if setClusterDRSFaults was never called or was passed null.
     */
    public ArrayOfClusterDrsFaults getClusterDRSFaults() {
        return clusterDRSFaults;
    }

    public void setClusterDRSFaults(ArrayOfClusterDrsFaults clusterDRSFaults) {
        this.clusterDRSFaults = clusterDRSFaults;
    }

    public ArrayOfClusterActionHistory getClusterActionHistory() {
        return clusterActionHistory;
    }

    public void setClusterActionHistory(ArrayOfClusterActionHistory clusterActionHistory) {
        this.clusterActionHistory = clusterActionHistory;
    }

    /**
     * May return null when no recommendations were set.
     */
    public ArrayOfClusterRecommendation getClusterRecommendations() {
        return clusterRecommendations;
    }

    public void setClusterRecommendations(ArrayOfClusterRecommendation clusterRecommendations) {
        this.clusterRecommendations = clusterRecommendations;
    }

    public boolean isDrsEnabled() {
        return drsEnabled;
    }

    public void setDrsEnabled(boolean drsEnabled) {
        this.drsEnabled = drsEnabled;
    }

    public boolean isOverridDRS() {
        return overridDRS;
    }

    public void setOverridDRS(boolean overridDRS) {
        this.overridDRS = overridDRS;
    }

    public int getDrsVmotionRate() {
        return drsVmotionRate;
    }

    public void setDrsVmotionRate(int drsVmotionRate) {
        this.drsVmotionRate = drsVmotionRate;
    }

    public String getDefaultDrsBehaviour() {
        return defaultDrsBehaviour;
    }

    public void setDefaultDrsBehaviour(String defaultDrsBehaviour) {
        this.defaultDrsBehaviour = defaultDrsBehaviour;
    }

    public boolean isDataAvailability() {
        return dataAvailability;
    }

    public void setDataAvailability(boolean dataAvailability) {
        this.dataAvailability = dataAvailability;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Returns the internal list itself, so a caller that adds or removes entries changes this
     * object's host list directly.
     */
    public List<String> getConnectedEsx() {
        return connectedEsx;
    }

    public int getTotalCpu() {
        return totalCpu;
    }

    public void setTotalCpu(int totalCpu) {
        this.totalCpu = totalCpu;
    }

    public int getEffectiveCPUused() {
        return effectiveCPUused;
    }

    public void setEffectiveCPUused(int effectiveCPUused) {
        this.effectiveCPUused = effectiveCPUused;
    }

    public int getEffectiveHostsCount() {
        return effectiveHostsCount;
    }

    public void setEffectiveHostsCount(int effectiveHostsCount) {
        this.effectiveHostsCount = effectiveHostsCount;
    }

    public int getHostsCount() {
        return hostsCount;
    }

    public void setHostsCount(int hostsCount) {
        this.hostsCount = hostsCount;
    }

    public int getCpuCapacity() {
        return cpuCapacity;
    }

    public void setCpuCapacity(int cpuCapacity) {
        this.cpuCapacity = cpuCapacity;
    }

    public int getCpuUsed() {
        return cpuUsed;
    }

    public void setCpuUsed(int cpuUsed) {
        this.cpuUsed = cpuUsed;
    }

    public short getCpuCoresCount() {
        return cpuCoresCount;
    }

    public void setCpuCoresCount(short cpuCoresCount) {
        this.cpuCoresCount = cpuCoresCount;
    }

    public short getCpuThreadsCount() {
        return cpuThreadsCount;
    }

    public void setCpuThreadsCount(short cpuThreadsCount) {
        this.cpuThreadsCount = cpuThreadsCount;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public long getEffectiveMemory() {
        return effectiveMemory;
    }

    public void setEffectiveMemory(long effectiveMemory) {
        this.effectiveMemory = effectiveMemory;
    }

    public long getMemoryCapcity() {
        return memoryCapcity;
    }

    public void setMemoryCapcity(long memoryCapcity) {
        this.memoryCapcity = memoryCapcity;
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public void setMemoryUsed(long memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public long getStorageUsed() {
        return storageUsed;
    }

    public void setStorageUsed(long storageUsed) {
        this.storageUsed = storageUsed;
    }

    public long getStorageCapacity() {
        return storageCapacity;
    }

    public void setStorageCapacity(long storageCapacity) {
        this.storageCapacity = storageCapacity;
    }

    /**
     * Accepts any string, including null and duplicates, because ArrayList allows both.
     */
    public void addConnectedEsx(String connectedEsx) {
        this.connectedEsx.add(connectedEsx);
    }

    /**
     * Returns the internal list rather than a copy, so callers see later additions.
     */
    public List<VirtualMachine> getConnectedVMs() {
        return connectedVMs;
    }

    /**
     * Appends the record without checking for an existing VM with the same UUID.
     */
    public void addConnectedVMs(VirtualMachine connectedVMs) {
        this.connectedVMs.add(connectedVMs);
    }

    /**
     * Returns the internal HashMap itself. This is the only way to add datastores, so callers put
     * into and remove from the returned map directly.
     */
    public Map<String, Datastore> getConnectedDatastores() {
        return connectedDatastores;
    }

    public long getBallonedMemory() {
        return ballonedMemory;
    }

    public void setBallonedMemory(long ballonedMemory) {
        this.ballonedMemory = ballonedMemory;
    }

    public long getVmPowerOnCount() {
        return vmPowerOnCount;
    }

    /**
     * Each event-count setter stores the value unchecked; a negative count is kept as is.
     */
    public void setVmPowerOnCount(long vmPowerOnCount) {
        this.vmPowerOnCount = vmPowerOnCount;
    }

    public long getVmPowerOffCount() {
        return vmPowerOffCount;
    }

    public void setVmPowerOffCount(long vmPowerOffCount) {
        this.vmPowerOffCount = vmPowerOffCount;
    }

    public long getVmSuspendedCOunt() {
        return vmSuspendedCOunt;
    }

    public void setVmSuspendedCOunt(long vmSuspendedCOunt) {
        this.vmSuspendedCOunt = vmSuspendedCOunt;
    }

    public long getVmResetCount() {
        return vmResetCount;
    }

    public void setVmResetCount(long vmResetCount) {
        this.vmResetCount = vmResetCount;
    }

    public long getVmGuestRebootCount() {
        return vmGuestRebootCount;
    }

    public void setVmGuestRebootCount(long vmGuestRebootCount) {
        this.vmGuestRebootCount = vmGuestRebootCount;
    }

    public long getVmGuestStandbyCount() {
        return vmGuestStandbyCount;
    }

    public void setVmGuestStandbyCount(long vmGeustStandbyCount) {
        this.vmGuestStandbyCount = vmGeustStandbyCount;
    }

    public long getVmGuestShutdownCount() {
        return vmGuestShutdownCount;
    }

    public void setVmGuestShutdownCount(long vmGuestShutDownCount) {
        this.vmGuestShutdownCount = vmGuestShutDownCount;
    }

    public long getVmCreateCount() {
        return vmCreateCount;
    }

    public void setVmCreateCount(long vmCreateCount) {
        this.vmCreateCount = vmCreateCount;
    }

    public long getVmDeleteCount() {
        return vmDeleteCount;
    }

    public void setVmDeleteCount(long vmDeleteCount) {
        this.vmDeleteCount = vmDeleteCount;
    }

    public long getVmRegisterCount() {
        return vmRegisterCount;
    }

    public void setVmRegisterCount(long vmRegisterCount) {
        this.vmRegisterCount = vmRegisterCount;
    }

    public long getVmUnRegisterCount() {
        return vmUnRegisterCount;
    }

    public void setVmUnRegisterCount(long vmUnRegisterCount) {
        this.vmUnRegisterCount = vmUnRegisterCount;
    }

    public long getVmReconfigureCount() {
        return vmReconfigureCount;
    }

    public void setVmReconfigureCount(long vmReCOnfigureCount) {
        this.vmReconfigureCount = vmReCOnfigureCount;
    }

    public long getVmCloneCount() {
        return vmCloneCount;
    }

    public void setVmCloneCount(long vmCloneCount) {
        this.vmCloneCount = vmCloneCount;
    }

    public long getVmTemplateDeployCount() {
        return vmTemplateDeployCount;
    }

    public void setVmTemplateDeployCount(long vmTemplateDeployCount) {
        this.vmTemplateDeployCount = vmTemplateDeployCount;
    }

    public long getVmNonPoweredOnHostChange() {
        return vmNonPoweredOnHostChange;
    }

    public void setVmNonPoweredOnHostChange(long vmNonPoweredOnHostChange) {
        this.vmNonPoweredOnHostChange = vmNonPoweredOnHostChange;
    }

    public long getVmNonPoweredOnDatastoreChange() {
        return vmNonPoweredOnDatastoreChange;
    }

    public void setVmNonPoweredOnDatastoreChange(long vmNonPoweredOnDatastorcChange) {
        this.vmNonPoweredOnDatastoreChange = vmNonPoweredOnDatastorcChange;
    }

    public long getVmNonPoweredOnHostAndDatastoreChange() {
        return vmNonPoweredOnHostAndDatastoreChange;
    }

    public void setVmNonPoweredOnHostAndDatastoreChange(long vmNonPoweredOnHostAndDatastoreChange) {
        this.vmNonPoweredOnHostAndDatastoreChange = vmNonPoweredOnHostAndDatastoreChange;
    }

    public long getVmotionCount() {
        return vmotionCount;
    }

    public void setVmotionCount(long vmotionCount) {
        this.vmotionCount = vmotionCount;
    }

    public long getStorageVmotionCount() {
        return storageVmotionCount;
    }

    public void setStorageVmotionCount(long storageVmotionCount) {
        this.storageVmotionCount = storageVmotionCount;
    }

    public long getVmPoweredOnHostAndDatastoreCount() {
        return vmPoweredOnHostAndDatastoreCount;
    }

    public void setVmPoweredOnHostAndDatastoreCount(long vmPoweredOnHostAndDatastoreCount) {
        this.vmPoweredOnHostAndDatastoreCount = vmPoweredOnHostAndDatastoreCount;
    }

    /**
     * Returns 0 until setCurrentFailOverLevel is called.
     */
    public long getCurrentFailOverLevel() {
        return currentFailOverLevel;
    }

    public void setCurrentFailOverLevel(long currentFailOverLevel) {
        this.currentFailOverLevel = currentFailOverLevel;
    }

    public int getConnectedVMCount() {
        return connectedVMCount;
    }

    /**
     * Each call adds one to an int. After Integer.MAX_VALUE calls the counter wraps to a negative
     * number.
     */
    public void incrementConnectedVMCount() {
        connectedVMCount++;
    }

    public int getDisconnectedVMcount() {
        return disconnectedVMcount;
    }

    /**
     * Adds one to disconnectedVMcount, which getDisconnectedVMcount returns.
     */
    public void incrementDisonnectedVMCount() {
        this.disconnectedVMcount++;
    }

    public int getOrphanedVMCount() {
        return orphanedVMCount;
    }

    public void incrementOrphanedVMCount() {
        this.orphanedVMCount++;
    }

    public int getInaccessiableVMCount() {
        return inaccessiableVMCount;
    }

    public void incrementInaccessiableVMCount() {
        this.inaccessiableVMCount++;
    }

    public int getInvalidVMCount() {
        return invalidVMCount;
    }

    public void incrementInvalidVMCount() {
        this.invalidVMCount++;
    }

    public int getGreyVMCount() {
        return greyVMCount;
    }

    public void incrementGreyVMCount() {
        this.greyVMCount++;
    }

    public int getRedVMCount() {
        return redVMCount;
    }

    public void incrementRedVMCount() {
        this.redVMCount++;
    }

    public int getGreenVMCount() {
        return greenVMCount;
    }

    public void incrementGreenVMCount() {
        this.greenVMCount++;
    }

    public int getYelloVMCount() {
        return yelloVMCount;
    }

    /**
     * Adds one to yelloVMCount, which getYelloVMCount returns.
     */
    public void incrementYellowVMCount() {
        this.yelloVMCount++;
    }

    /**
     * Static nested class with package-private fields, so code in this package can set the fields
     * directly without going through the setters.
     */
    static class Datastore {

        String datastoreName = "";
        String datastoreUUID = "";
        String datastoreType = "";

        /**
         * Filled only by addConnectedEsxiHosts or through the live list that getConnectedEsxiHosts
         * returns. Duplicates and insertion order are kept.
         */
        List<String> connectedEsxiHosts = new ArrayList<String>();

        public String getDatastoreName() {
            return datastoreName;
        }

        public void setDatastoreName(String datastoreName) {
            this.datastoreName = datastoreName;
        }

        public String getDatastoreUUID() {
            return datastoreUUID;
        }

        public void setDatastoreUUID(String datastoreUUID) {
            this.datastoreUUID = datastoreUUID;
        }

        /**
         * Returns the internal list, not a copy.
         */
        public List<String> getConnectedEsxiHosts() {
            return connectedEsxiHosts;
        }

        /**
         * Appends without checking for a host already in the list.
         */
        public void addConnectedEsxiHosts(String connectedEsxiHost) {
            connectedEsxiHosts.add(connectedEsxiHost);
        }

        public String getDatastoreType() {
            return datastoreType;
        }

        public void setDatastoreType(String datastoreType) {
            this.datastoreType = datastoreType;
        }

    }

    /**
     * Static nested record for one VM. Its package-private fields can be read or written directly
     * from this package, and each one defaults to the empty string.
     */
    static class VirtualMachine {

        String vmName = "";
        String vmUUID = "";

        /**
         * The status and guest OS strings are stored as given; no values are checked or normalised
         * here.
         */
        String runningStatus = "";
        String connectionStatus = "";
        String guestOSName = "";

        public String getVmName() {
            return vmName;
        }

        public void setVmName(String vmName) {
            this.vmName = vmName;
        }

        public String getVmUUID() {
            return vmUUID;
        }

        public void setVmUUID(String vmUUID) {
            this.vmUUID = vmUUID;
        }

        public String getRunningStatus() {
            return runningStatus;
        }

        public void setRunningStatus(String runningStatus) {
            this.runningStatus = runningStatus;
        }

        public String getConnectionStatus() {
            return connectionStatus;
        }

        public void setConnectionStatus(String connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public String getGuestOSName() {
            return guestOSName;
        }

        /**
         * Stores the name unchanged; a null argument replaces the empty-string default with null.
         */
        public void setGuestOSName(String guestOSName) {
            this.guestOSName = guestOSName;
        }

    }

}

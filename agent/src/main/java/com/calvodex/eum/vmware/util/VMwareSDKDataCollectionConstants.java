/*
 * Collects the names used for VMware data collection: dotted property paths such as
 * "summary.hardware.uuid", and performance counter keys shaped group.counter.SUFFIX, where the
 * suffix is AVERAGE or SUMMATION. The top-level strings are shared counter keys, which the nested
 * classes reuse to build per-object arrays for ESX hosts, host hardware, VMs, datastores,
 * snapshots, resource pools and clusters. Interface fields are implicitly public static final and
 * nested classes implicitly static, so each array is reached as
 * VMwareSDKDataCollectionConstants.VMwareVM.VM_METRICS and so on. Every nested class pairs a full
 * array with a shorter UPTIME array, and each UPTIME array is a subset of its full counterpart.
 */
package com.calvodex.eum.vmware.util;

public interface VMwareSDKDataCollectionConstants {

    int MAX_CONNECTIONS = 20;

    /**
     * Same text as the config key that VMwareUtil reads the managed object id from.
     */
    String MOR_ID = "morId";

    String IS_MOR_CHANGED = "isMORChanged";

    /**
     * Memory counter keys; each one ends in AVERAGE, as do the disk, network and CPU keys right
     * after them.
     */
    String MEMORY_USAGE_AVERAGE = "mem.usage.AVERAGE";
    String MEMORY_CONSUMED_AVERAGE = "mem.consumed.AVERAGE";
    String MEMORY_ACTIVE_AVERAGE = "mem.active.AVERAGE";
    String MEMORY_OVERHEAD_AVERAGE = "mem.overhead.AVERAGE";
    String MEMORY_RESERVED_CAPACITY_AVERAGE = "mem.reservedCapacity.AVERAGE";
    String MEMORY_SHARED_AVERAGE = "mem.shared.AVERAGE";
    String MEMORY_GRANTED_AVERAGE = "mem.granted.AVERAGE";
    String MEMORY_SWAP_USED_AVERAGE = "mem.swapused.AVERAGE";
    String MEMORY_HEAP_AVERAGE = "mem.heap.AVERAGE";
    String MEMORY_SYSTEMUSAGE_AVERAGE = "mem.sysUsage.AVERAGE";
    String DISK_USAGE_AVERAGE = "disk.usage.AVERAGE";
    String NET_USAGE_AVERAGE = "net.usage.AVERAGE";
    String CPU_USAGE_MHZ_AVERAGE = "cpu.usagemhz.AVERAGE";
    /**
     * These two are host property paths rather than counter keys; ESX_METRICS spells out the same
     * strings literally instead of referring to these names.
     */
    String CONFIG_NETWORK_PNIC = "config.network.pnic";
    String CONFIG_NETWORK_VNIC = "config.network.vnic";

    /**
     * All three appear in both the ESX and the VM performance arrays.
     */
    String CPU_USED_SUMMATION = "cpu.used.SUMMATION";
    String CPU_DEMAND_AVERAGE = "cpu.demand.AVERAGE";
    String MEMORY_VMMEMCTL_AVERAGE = "mem.vmmemctl.AVERAGE";

    /**
     * Also shared by both performance arrays.
     */
    String CPU_USAGE_AVERAGE = "cpu.usage.AVERAGE";

    /**
     * Ready and wait appear only in the VM performance array.
     */
    String CPU_READY_SUMMATION = "cpu.ready.SUMMATION";
    String CPU_WAIT_SUMMATION = "cpu.wait.SUMMATION";

    /**
     * Only the VM array uses swapped memory; the ESX array uses MEMORY_SWAP_USED_AVERAGE instead.
     */
    String MEMORY_SWAPPED_AVERAGE = "mem.swapped.AVERAGE";

    class VMwareESX {
        /**
         * Equals ESX_UPTIME_METRICS plus "datastore"; neither uptime list contains "vm".
         */
        public static final String[] ESX_UPTIME_METRICS_EXCLUDING_VMS = new String[]{"name", "summary.hardware.uuid", "datastore", "runtime"};
        /**
         * Full host list of twenty-four paths. It is the only ESX array with "vm", and it also
         * carries the memory-allocation path named by MEMORY_UPPER_LIMIT, plus thread, package,
         * HBA and NIC counts, osType and otherIdentifyingInfo.
         */
        public static final String[] ESX_METRICS = new String[]{"name", "summary.hardware.cpuMhz", "summary.config.product.vendor", "summary.config.product.version", "summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel",
                "summary.hardware.numCpuCores", "summary.hardware.uuid", "summary.hardware.memorySize", "summary.quickStats.uptime", "summary.config.product.build", "vm", "datastore", "config.network.pnic", "config.network.vnic",
                "runtime", "systemResources.config.memoryAllocation", "summary.hardware.otherIdentifyingInfo", "summary.hardware.numCpuThreads", "summary.hardware.numCpuPkgs", "summary.config.product.osType",
                "summary.hardware.numHBAs", "summary.hardware.numNics"};
        /**
         * Same first twelve paths as ESX_METRICS, then datastore, both NIC paths and runtime. It
         * has no "vm" and no memory-allocation path, so MEMORY_UPPER_LIMIT's path is not in it.
         */
        public static final String[] ESX_METRICS_EXCLUDING_VMS = new String[]{"name", "summary.hardware.cpuMhz", "summary.config.product.vendor", "summary.config.product.version", "summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel",
                "summary.hardware.numCpuCores", "summary.hardware.uuid", "summary.hardware.memorySize", "summary.quickStats.uptime", "summary.config.product.build", "datastore", "config.network.vnic", "config.network.pnic", "runtime"};
        public static final String[] ESX_UPTIME_METRICS = new String[]{"name", "summary.hardware.uuid", "runtime"};
        /**
         * Thirty counter keys: the shared memory, CPU, disk and network constants, plus literal
         * counters for CPU idle, network bytes and packets, disk throughput and operation counts,
         * read/write latency, aborted commands and bus resets.
         */
        public static final String[] VMWARE_ESX_PERFORMANCE_METRICS = new String[]{MEMORY_USAGE_AVERAGE, MEMORY_CONSUMED_AVERAGE, MEMORY_ACTIVE_AVERAGE, MEMORY_OVERHEAD_AVERAGE, MEMORY_RESERVED_CAPACITY_AVERAGE, MEMORY_SHARED_AVERAGE, MEMORY_GRANTED_AVERAGE, MEMORY_SWAP_USED_AVERAGE, MEMORY_HEAP_AVERAGE, MEMORY_SYSTEMUSAGE_AVERAGE, MEMORY_VMMEMCTL_AVERAGE, CPU_USED_SUMMATION, CPU_DEMAND_AVERAGE, CPU_USAGE_MHZ_AVERAGE, DISK_USAGE_AVERAGE, NET_USAGE_AVERAGE, CPU_USAGE_AVERAGE, "cpu.idle.SUMMATION", "net.received.AVERAGE", "net.transmitted.AVERAGE", "net.packetsRx.SUMMATION", "net.packetsTx.SUMMATION", "disk.read.AVERAGE", "disk.write.AVERAGE", "disk.numberRead.SUMMATION", "disk.numberWrite.SUMMATION",
                "disk.totalReadLatency.AVERAGE", "disk.totalWriteLatency.AVERAGE", "disk.commandsAborted.SUMMATION", "disk.busResets.SUMMATION"};
        /**
         * Repeats one ESX_METRICS entry so that this single property has a name of its own.
         */
        public static final String MEMORY_UPPER_LIMIT = "systemResources.config.memoryAllocation";
    }

    class ESXHardware {
        /**
         * Requests the whole "config" and "hardware" objects, rather than the individual summary
         * sub-paths that VMwareESX lists one by one.
         */
        public static final String[] HARDWARE_METRICS = new String[]{"name", "config", "hardware", "runtime"};
        public static final String[] HARDWARE_UPTIME_METRICS = new String[]{"name", "runtime"};
    }

    class VMwareVM {
        /**
         * Mixes whole objects ("guest", "summary.guest", "summary.runtime") with leaf paths under
         * them, such as "summary.runtime.bootTime"; each of the three single-string constants
         * below matches one entry here.
         */
        public static final String[] VM_METRICS = new String[]{"name", "summary.guest", "summary.config.vmPathName", "config.guestFullName", "guest.net", "guest.disk", "datastore", "summary.runtime", "summary.quickStats.uptimeSeconds",
                "summary.runtime.bootTime", "summary.config.vmPathName", "summary.config.annotation", "summary.config.numCpu", "summary.config.memorySizeMB", "summary.config.numVirtualDisks",
                "summary.config.memoryReservation", "summary.runtime.maxMemoryUsage", "summary.quickStats.overallCpuDemand", "guest", "config.uuid"};
        /**
         * Identifies the VM by "config.uuid", whereas the Snapshots and resourcePool VM arrays use
         * "summary.config.uuid".
         */
        public static final String[] VM_UPTIME_METRICS = new String[]{"name", "summary.runtime", "config.uuid"};

        /**
         * Twenty-five counter keys. Unlike the ESX array, it adds CPU ready, CPU wait and swapped
         * memory, and it has no latency, idle, consumed, heap, reserved-capacity or system-usage
         * counters.
         */
        public static final String[] VMWARE_VM_PERFORMANCE_METRICS = new String[]{CPU_USAGE_AVERAGE, CPU_USAGE_MHZ_AVERAGE, CPU_READY_SUMMATION, CPU_WAIT_SUMMATION, CPU_DEMAND_AVERAGE, CPU_USED_SUMMATION, MEMORY_USAGE_AVERAGE, MEMORY_ACTIVE_AVERAGE, MEMORY_OVERHEAD_AVERAGE, MEMORY_SWAPPED_AVERAGE, MEMORY_SHARED_AVERAGE, MEMORY_VMMEMCTL_AVERAGE, MEMORY_GRANTED_AVERAGE, NET_USAGE_AVERAGE, "net.received.AVERAGE", "net.transmitted.AVERAGE", "net.packetsRx.SUMMATION", "net.packetsTx.SUMMATION", DISK_USAGE_AVERAGE, "disk.read.AVERAGE", "disk.write.AVERAGE", "disk.numberRead.SUMMATION", "disk.numberWrite.SUMMATION", "disk.commandsAborted.SUMMATION", "disk.busResets.SUMMATION"};
        /**
         * Each of these three repeats a VMwareVM.VM_METRICS path word for word.
         */
        public static final String RESERVED_MEMORY = "summary.config.memoryReservation";
        public static final String MAX_MEMORY_LIMIT = "summary.runtime.maxMemoryUsage";
        public static final String CPU_DEMAND = "summary.quickStats.overallCpuDemand";
    }

    class Datastore {

        /**
         * Asks for both the whole "info" object and its child "info.url", plus "host", "vm" and
         * "browser" references alongside the summary leaves.
         */
        public static final String[] DS_METRICS = new String[]{"capability", "host", "summary.name", "summary.capacity", "summary.freeSpace", "summary.accessible", "summary.type", "summary.maintenanceMode", "info.url", "info", "vm", "browser"};
        public static final String[] DS_UPTIME_METRICS = new String[]{"summary.name", "summary.type", "info.url", "summary.accessible", "summary.maintenanceMode"};
        /**
         * Six datastore counters; each one is repeated by exactly one of the named constants that
         * follow.
         */
        public static final String[] DS_VM_LATENCY_METRICS = new String[]{"datastore.totalReadLatency.AVERAGE", "datastore.numberWriteAveraged.AVERAGE", "datastore.numberReadAveraged.AVERAGE", "datastore.read.AVERAGE", "datastore.totalWriteLatency.AVERAGE", "datastore.write.AVERAGE"};
        public static final String READ_REQUESTS_PER_SECOND = "datastore.numberReadAveraged.AVERAGE";
        public static final String WRITE_REQUESTS_PER_SECOND = "datastore.numberWriteAveraged.AVERAGE";
        public static final String READ_RATE = "datastore.read.AVERAGE";
        public static final String WRITE_RATE = "datastore.write.AVERAGE";
        public static final String READ_LATENCY = "datastore.totalReadLatency.AVERAGE";
        public static final String WRITE_LATENCY = "datastore.totalWriteLatency.AVERAGE";

    }

    class Snapshots {

        /**
         * Every path here also appears in Datastore.DS_METRICS.
         */
        public static final String[] SNAPSHOT_METRICS = new String[]{"summary.name", "summary.capacity", "summary.freeSpace", "summary.type", "vm", "browser"};
        public static final String[] SNAPSHOT_UPTIME_METRICS = new String[]{"summary.name"};
        /**
         * One of three different arrays named VM_METRICS (the others are in VMwareVM and
         * resourcePool), so references must go through the nested class. This one asks for the
         * snapshot tree, its root list, the current snapshot, the host reference, both layout
         * views and per-datastore usage.
         */
        public static final String[] VM_METRICS = new String[]{"name", "summary.config.uuid", "snapshot", "snapshot.rootSnapshotList", "snapshot.currentSnapshot", "runtime.host", "layout", "layoutEx", "storage.perDatastoreUsage"};

    }

    class resourcePool {
        /**
         * Reads shares as the whole "...shares" object, whereas the child and VM arrays below read
         * the nested "shares.shares" value; it also fetches the "resourcePool" and "vm"
         * references.
         */
        public static final String[] RESOURCE_POOL_METRICS = new String[]{"summary.config.cpuAllocation.reservation", "summary.config.cpuAllocation.limit", "summary.config.cpuAllocation.expandableReservation", "summary.config.cpuAllocation.shares", "summary.config.memoryAllocation.reservation", "summary.config.memoryAllocation.limit", "summary.config.memoryAllocation.expandableReservation", "summary.config.memoryAllocation.shares", "summary.runtime", "summary.runtime.cpu.maxUsage", "summary.runtime.cpu.reservationUsed", "summary.runtime.cpu.reservationUsedForVm", "summary.runtime.cpu.unreservedForVm", "summary.runtime.cpu.unreservedForPool", "summary.runtime.cpu.overallUsage", "summary.runtime.memory.maxUsage", "summary.runtime.memory.reservationUsed", "summary.runtime.memory.reservationUsedForVm", "summary.runtime.memory.unreservedForVm", "summary.runtime.memory.unreservedForPool", "summary.runtime.memory.overallUsage", "summary.quickStats.balloonedMemory", "summary.quickStats.overallCpuDemand", "summary.quickStats.overallCpuUsage", "summary.quickStats.hostMemoryUsage", "summary.quickStats.swappedMemory", "summary.quickStats.compressedMemory", "summary.quickStats.privateMemory", "summary.quickStats.sharedMemory", "resourcePool", "vm"};
        public static final String[] RESOURCE_POOL_UPTIME_METRICS = new String[]{"resourcePool", "vm"};
        public static final String[] CHILD_RESOURCE_POOL_METRICS = new String[]{"summary.name", "summary.runtime", "vm", "summary.config.cpuAllocation.reservation", "summary.config.cpuAllocation.expandableReservation", "summary.config.cpuAllocation.shares.shares", "summary.config.memoryAllocation.reservation", "summary.config.memoryAllocation.expandableReservation", "summary.config.memoryAllocation.shares.shares", "summary.runtime.cpu.overallUsage", "summary.runtime.cpu.maxUsage", "summary.runtime.memory.maxUsage", "summary.runtime.memory.overallUsage"};
        public static final String[] CHILD_RESOURCE_POOL_UPTIME_METRICS = new String[]{"summary.name", "summary.runtime", "vm"};
        /**
         * Allocation paths here begin at "config." without the "summary." prefix used by the pool
         * arrays above.
         */
        public static final String[] VM_METRICS = new String[]{"name", "runtime", "runtime.powerState", "summary.config.uuid", "config.cpuAllocation.expandableReservation", "config.cpuAllocation.reservation", "config.cpuAllocation.shares.shares", "config.memoryAllocation.expandableReservation", "config.memoryAllocation.reservation", "config.memoryAllocation.shares.shares", "summary.quickStats.overallCpuDemand", "summary.quickStats.overallCpuUsage", "summary.quickStats.hostMemoryUsage", "summary.quickStats.guestMemoryUsage", "summary.quickStats.balloonedMemory", "summary.quickStats.swappedMemory"};
        public static final String[] VM_UPTIME_METRICS = new String[]{"name", "runtime", "runtime.powerState", "summary.config.uuid"};
    }

    class Cluster {
        /**
         * Pulls the whole "configuration" and "summary" objects plus the "host" references; the
         * uptime array keeps only "host" and "name".
         */
        public static final String[] CLUSTER_METRICS = new String[]{"host", "name", "configuration", "summary"};
        public static final String[] CLUSTER_UPTIME_METRICS = new String[]{"host", "name"};
    }
}

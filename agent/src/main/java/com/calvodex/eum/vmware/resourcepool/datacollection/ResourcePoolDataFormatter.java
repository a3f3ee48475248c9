/*
 * Turns one resource-pool data-collection result into an XML string with JAXB, in two steps on the
 * same instance: format copies a ResourcePoolDCData into a private tree of JAXB-annotated classes
 * held in the dc field, and getXMLString marshals that tree. The root DC element carries the
 * metadata and pool-wide figures as attributes. It has CPUConfig and MemoryConfig child elements
 * and repeated VirtualMachine and ResourcePool child elements. The children are built from the
 * ResourcePoolResourceData list, sorted by each entry's resourceType. format must run before
 * getXMLString, and each format call replaces the previous tree.
 */
package com.calvodex.eum.vmware.resourcepool.datacollection;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class ResourcePoolDataFormatter {

    /**
     * Holds the tree built by the latest format call and read by getXMLString. It stays null until
     * format runs.
     */
    DC dc = null;

    @XmlRootElement(name = "DC")
    @SuppressWarnings("unused")
    private static class DC {
        //meta-data
        private String mid;
        private String locid;
        private long ct;
        private String mt;
        private int availability;
        private int script_availability;
        private long script_responsetime;
        private int error_code;
        private String script_message;
        private long responseTime;
        /**
         * A wrapper Boolean rather than a primitive, so a null value leaves the discovery
         * attribute out. The primitive check fields, by contrast, are always written, as 0 when
         * format returned before setting them.
         */
        private Boolean discovery;
        private String name;
        private String moid;

        //checks (exposed as attributes of root element)
        private int totalVMs;
        private int activeVMs;
        private int inactiveVMs;
        private int totalRPs;
        private int treeState;
        private long overallCPU;
        private double overallCpuPercent;
        private long maxCPU;
        private long reservedCPUUsed;
        private long unreservedCPU;
        private double overallMemory;
        private double overallMemoryPercent;
        private double maxMemory;
        private double reservedMemoryUsed;
        private double unreservedMemory;
        private long reservationCpuUsedForVm;
        private long unreservedCpuForPool;
        private double reservationMemoryUsedForVm;
        private double unreservedMemoryForPool;
        private long overallCPUDemand;
        private long overallCpuUsage;
        private long consummedHostMemory;
        private long balloonedMemory;
        private long swappedMemory;
        private double compressedMemory;
        private long privateMemory;
        private long sharedMemory;

        //sub-elements
        private CPUConfig cpuConfig;
        private MemoryConfig memoryConfig;
        /**
         * Stays null when format returns early, in which case no VirtualMachine elements are
         * written.
         */
        private List<VirtualMachine> virtualMachine;
        private List<ResourcePool> resourcePool;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getMt() {
            return mt;
        }

        @XmlAttribute
        public int getAvailability() {
            return availability;
        }

        @XmlAttribute
        public int getScript_availability() {
            return script_availability;
        }

        @XmlAttribute
        public long getScript_responsetime() {
            return script_responsetime;
        }

        /**
         * The explicit name fixes the attribute as error_code, whatever name JAXB would derive
         * from the getter.
         */
        @XmlAttribute(name = "error_code")
        public int getError_code() {
            return error_code;
        }

        @XmlAttribute
        public String getScript_message() {
            return script_message;
        }

        @XmlAttribute
        public long getResponseTime() {
            return responseTime;
        }

        /**
         * Returns the Boolean wrapper, so null is passed through to the marshaller unchanged.
         */
        @XmlAttribute
        public Boolean isDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getMoid() {
            return moid;
        }

        @XmlAttribute
        public int getTotalVMs() {
            return totalVMs;
        }

        @XmlAttribute
        public int getActiveVMs() {
            return activeVMs;
        }

        @XmlAttribute
        public int getInactiveVMs() {
            return inactiveVMs;
        }

        /**
         * The attribute name comes from this getter, totalRps, not from the field spelling
         * totalRPs. Renaming the getter changes the XML attribute.
         */
        @XmlAttribute
        public int getTotalRps() {
            return totalRPs;
        }

        @XmlAttribute
        public int getTreeState() {
            return treeState;
        }

        @XmlAttribute
        public long getOverallCPU() {
            return overallCPU;
        }

        @XmlAttribute
        public long getMaxCPU() {
            return maxCPU;
        }

        @XmlAttribute
        public long getReservedCPUUsed() {
            return reservedCPUUsed;
        }

        @XmlAttribute
        public long getUnreservedCPU() {
            return unreservedCPU;
        }

        @XmlAttribute
        public double getOverallMemory() {
            return overallMemory;
        }

        @XmlAttribute
        public double getMaxMemory() {
            return maxMemory;
        }

        @XmlAttribute
        public double getReservedMemoryUsed() {
            return reservedMemoryUsed;
        }

        @XmlAttribute
        public double getUnreservedMemory() {
            return unreservedMemory;
        }

        @XmlAttribute
        public long getOverallCPUDemand() {
            return overallCPUDemand;
        }

        @XmlAttribute
        public long getOverallCpuUsage() {
            return overallCpuUsage;
        }

        @XmlAttribute
        public long getConsummedHostMemory() {
            return consummedHostMemory;
        }

        @XmlAttribute
        public long getBalloonedMemory() {
            return balloonedMemory;
        }

        @XmlAttribute
        public long getSwappedMemory() {
            return swappedMemory;
        }

        @XmlAttribute
        public long getPrivateMemory() {
            return privateMemory;
        }

        @XmlAttribute
        public long getSharedMemory() {
            return sharedMemory;
        }

        @XmlAttribute
        public double getCompressedMemory() {
            return compressedMemory;
        }

        @XmlAttribute
        public double getOverallCpuPercent() {
            return overallCpuPercent;
        }

        @XmlAttribute
        public double getOverallMemoryPercent() {
            return overallMemoryPercent;
        }

        @XmlAttribute
        public long getReservationCpuUsedForVm() {
            return reservationCpuUsedForVm;
        }

        @XmlAttribute
        public long getUnreservedCpuForPool() {
            return unreservedCpuForPool;
        }

        @XmlAttribute
        public double getReservationMemoryUsedForVm() {
            return reservationMemoryUsedForVm;
        }

        @XmlAttribute
        public double getUnreservedMemoryForPool() {
            return unreservedMemoryForPool;
        }

        /**
         * The element name is set explicitly, so the XML keeps the upper-case CPUConfig tag.
         */
        @XmlElement(name = "CPUConfig")
        public CPUConfig getCPUConfig() {
            return cpuConfig;
        }

        public void setCPUConfig(CPUConfig cPUConfig) {
            this.cpuConfig = cPUConfig;
        }

        @XmlElement(name = "MemoryConfig")
        public MemoryConfig getMemoryConfig() {
            return memoryConfig;
        }

        public void setMemoryConfig(MemoryConfig memoryConfig) {
            this.memoryConfig = memoryConfig;
        }

        /**
         * Without a wrapper annotation, each list item is written as its own VirtualMachine
         * element directly under DC. A null or empty list writes none.
         */
        @XmlElement(name = "VirtualMachine")
        public List<VirtualMachine> getVirtualMachine() {
            return virtualMachine;
        }

        public void setVirtualMachine(List<VirtualMachine> virtualMachine) {
            this.virtualMachine = virtualMachine;
        }

        @XmlElement(name = "ResourcePool")
        public List<ResourcePool> getResourcePool() {
            return resourcePool;
        }

        public void setResourcePool(List<ResourcePool> resourcePool) {
            this.resourcePool = resourcePool;
        }

    }

    @SuppressWarnings("unused")
    private static class CPUConfig {
        private String mid;
        private String locid;
        private long ct;
        /**
         * A long here, while the matching reservation and limit in MemoryConfig are doubles,
         * following the types ResourcePoolDCData returns.
         */
        private long reservation;
        private long limit;
        private boolean expandable;
        private String sharelevel;
        private int shares;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public long getReservation() {
            return reservation;
        }

        @XmlAttribute
        public long getLimit() {
            return limit;
        }

        @XmlAttribute
        public boolean isExpandable() {
            return expandable;
        }

        @XmlAttribute
        public String getSharelevel() {
            return sharelevel;
        }

        @XmlAttribute
        public int getShares() {
            return shares;
        }
    }

    /**
     * Same attribute set as CPUConfig, but reservation and limit are doubles, and all values come
     * from the memory-side getters of ResourcePoolDCData.
     */
    @SuppressWarnings("unused")
    private static class MemoryConfig {
        private String mid;
        private String locid;
        private long ct;
        private double reservation;
        private double limit;
        private boolean expandable;
        private String sharelevel;
        private int shares;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public double getReservation() {
            return reservation;
        }

        @XmlAttribute
        public double getLimit() {
            return limit;
        }

        @XmlAttribute
        public boolean isExpandable() {
            return expandable;
        }

        @XmlAttribute
        public String getSharelevel() {
            return sharelevel;
        }

        @XmlAttribute
        public int getShares() {
            return shares;
        }
    }

    /**
     * One of these is built for each input resource whose resourceType is exactly VirtualMachine.
     */
    @SuppressWarnings("unused")
    private static class VirtualMachine {
        private String mid;
        /**
         * resourceid identifies the child resource. mid, locid and ct are copied from the parent
         * record, so every child carries the same three values as DC.
         */
        private String resourceid;
        private String locid;
        private long ct;
        private String name;
        private String uuid;
        private String powerState;
        private long cpuReservation;
        private int cpuShares;
        private long overallCpuDemand;
        private long overallCpuUsage;
        private double memoryReservation;
        private int memoryShares;
        private long guestMemoryUsage;
        private long hostMemoryUsage;
        private long balloonedMemory;
        private long swappedMemory;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getResourceid() {
            return resourceid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute
        public String getPowerState() {
            return powerState;
        }

        @XmlAttribute
        public long getCpuReservation() {
            return cpuReservation;
        }

        @XmlAttribute
        public int getCpuShares() {
            return cpuShares;
        }

        @XmlAttribute
        public long getOverallCpuDemand() {
            return overallCpuDemand;
        }

        @XmlAttribute
        public long getOverallCpuUsage() {
            return overallCpuUsage;
        }

        @XmlAttribute
        public double getMemoryReservation() {
            return memoryReservation;
        }

        @XmlAttribute
        public int getMemoryShares() {
            return memoryShares;
        }

        @XmlAttribute
        public long getGuestMemoryUsage() {
            return guestMemoryUsage;
        }

        @XmlAttribute
        public long getHostMemoryUsage() {
            return hostMemoryUsage;
        }

        @XmlAttribute
        public long getBalloonedMemory() {
            return balloonedMemory;
        }

        @XmlAttribute
        public long getSwappedMemory() {
            return swappedMemory;
        }
    }

    /**
     * One of these is built for each input resource whose resourceType is exactly ResourcePool. It
     * reads the pool-specific subset of ResourcePoolResourceData, such as moid, treeState and the
     * expandable flags, which VirtualMachine does not read.
     */
    @SuppressWarnings("unused")
    private static class ResourcePool {
        private String mid;
        private String resourceid;
        private String locid;
        private long ct;
        private String name;
        private String moid;
        private int treeState;
        private int totalVMs;
        private int activeVMs;
        private long cpuReservation;
        private boolean cpuExpandable;
        private long overallCpuUsage;
        private long maxCpuUsage;
        private int cpuShares;
        private double memoryReservation;
        private boolean memoryExpandable;
        private double overallMemoryUsage;
        private double maxMemoryUsage;
        private int memoryShares;

        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getResourceid() {
            return resourceid;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        @XmlAttribute
        public String getMoid() {
            return moid;
        }

        @XmlAttribute
        public int getTreeState() {
            return treeState;
        }

        @XmlAttribute
        public int getTotalVMs() {
            return totalVMs;
        }

        @XmlAttribute
        public int getActiveVMs() {
            return activeVMs;
        }

        @XmlAttribute
        public long getCpuReservation() {
            return cpuReservation;
        }

        @XmlAttribute
        public boolean isCpuExpandable() {
            return cpuExpandable;
        }

        @XmlAttribute
        public long getOverallCpuUsage() {
            return overallCpuUsage;
        }

        @XmlAttribute
        public long getMaxCpuUsage() {
            return maxCpuUsage;
        }

        @XmlAttribute
        public int getCpuShares() {
            return cpuShares;
        }

        @XmlAttribute
        public double getMemoryReservation() {
            return memoryReservation;
        }

        @XmlAttribute
        public boolean isMemoryExpandable() {
            return memoryExpandable;
        }

        @XmlAttribute
        public double getOverallMemoryUsage() {
            return overallMemoryUsage;
        }

        @XmlAttribute
        public double getMaxMemoryUsage() {
            return maxMemoryUsage;
        }

        @XmlAttribute
        public int getMemoryShares() {
            return memoryShares;
        }
    }

    /**
     * Builds a fresh DC from dcData in stages. Metadata is always copied. The check values and
     * both config elements follow only when availability is not 0. The VM and pool lists are
     * filled only when the resource list is non-null.
     */
    public void format(ResourcePoolDCData dcData) {
        // Replaces any earlier tree, so values from a previous call never leak into this one.
        this.dc = new DC();
        this.dc.mid = dcData.getMid();
        this.dc.locid = dcData.getLocid();
        this.dc.ct = dcData.getCt();
        this.dc.mt = dcData.getMt();
        this.dc.availability = dcData.getAvailability();
        this.dc.script_availability = dcData.getScript_availability();
        this.dc.script_responsetime = dcData.getScript_responsetime();
        this.dc.error_code = dcData.getError_code();
        this.dc.script_message = dcData.getScript_message();
        this.dc.responseTime = dcData.getResponseTime();
        this.dc.discovery = dcData.isDiscovery();
        this.dc.name = dcData.getName();
        this.dc.moid = dcData.getMoid();
        // With availability 0 only the metadata is kept. For example, a record with availability 0
        // marshals to a DC element whose check attributes all read 0 and which has no child
        // elements.
        if (dcData.getAvailability() == 0) {
            return;
        }
        this.dc.totalVMs = dcData.getTotalVMs();
        this.dc.activeVMs = dcData.getActiveVMs();
        this.dc.inactiveVMs = dcData.getInactiveVMs();
        this.dc.totalRPs = dcData.getTotalRPs();
        this.dc.treeState = dcData.getTreeState();
        this.dc.overallCPU = dcData.getOverallCPU();
        this.dc.overallCpuPercent = dcData.getOverallCpuPercent();
        this.dc.maxCPU = dcData.getMaxCPU();
        this.dc.reservedCPUUsed = dcData.getReservedCPUUsed();
        this.dc.unreservedCPU = dcData.getUnreservedCPU();
        this.dc.overallMemory = dcData.getOverallMemory();
        this.dc.overallMemoryPercent = dcData.getOverallMemoryPercent();
        this.dc.maxMemory = dcData.getMaxMemory();
        this.dc.reservedMemoryUsed = dcData.getReservedMemoryUsed();
        this.dc.unreservedMemory = dcData.getUnreservedMemory();
        this.dc.reservationCpuUsedForVm = dcData.getReservationCpuUsedForVm();
        this.dc.unreservedCpuForPool = dcData.getUnreservedCpuForPool();
        this.dc.reservationMemoryUsedForVm = dcData.getReservationMemoryUsedForVm();
        this.dc.unreservedMemoryForPool = dcData.getUnreservedMemoryForPool();
        this.dc.overallCPUDemand = dcData.getOverallCPUDemand();
        this.dc.overallCpuUsage = dcData.getOverallCpuUsage();
        this.dc.consummedHostMemory = dcData.getConsummedHostMemory();
        this.dc.balloonedMemory = dcData.getBalloonedMemory();
        this.dc.swappedMemory = dcData.getSwappedMemory();
        this.dc.compressedMemory = dcData.getCompressedMemory();
        this.dc.privateMemory = dcData.getPrivateMemory();
        this.dc.sharedMemory = dcData.getSharedMemory();
        //cpu_config
        CPUConfig cpuConfig = new CPUConfig();
        // The config element takes the parent's mid, locid and ct rather than values of its own.
        cpuConfig.mid = dcData.getMid();
        cpuConfig.locid = dcData.getLocid();
        cpuConfig.ct = dcData.getCt();
        cpuConfig.reservation = dcData.getCpuReservation();
        cpuConfig.limit = dcData.getCpuLimit();
        cpuConfig.expandable = dcData.isCpuExpandable();
        cpuConfig.sharelevel = dcData.getCpuSharelevel();
        cpuConfig.shares = dcData.getCpuShares();
        // The config is attached before the resource-list null check, so a record with no resource
        // list still gets CPUConfig and MemoryConfig.
        this.dc.setCPUConfig(cpuConfig);
        //memory_config
        MemoryConfig memoryConfig = new MemoryConfig();
        memoryConfig.mid = dcData.getMid();
        memoryConfig.locid = dcData.getLocid();
        memoryConfig.ct = dcData.getCt();
        memoryConfig.reservation = dcData.getMemoryReservation();
        memoryConfig.limit = dcData.getMemoryLimit();
        memoryConfig.expandable = dcData.isMemoryExpandable();
        memoryConfig.sharelevel = dcData.getMemorySharelevel();
        memoryConfig.shares = dcData.getMemoryShares();
        this.dc.setMemoryConfig(memoryConfig);
        //Also handle VM's and RP's
        List<VirtualMachine> vms = new LinkedList<>();
        // LinkedList keeps insertion order, so child elements follow the order of dcData's
        // resource list.
        List<ResourcePool> rps = new LinkedList<>();
        //For each DataObject check the type VM or RP and do accordingly
        if (dcData.getResourcePoolResources() == null){
            // Returning here leaves both list fields null, and the XML then has no VirtualMachine
            // or ResourcePool elements.
            return;
        }
        // Sorts each resource by its type string. Any type other than the two handled here is
        // skipped without error. For example, an input of one ResourcePool, two VirtualMachine and
        // one Datastore entry yields rps of size 1 and vms of size 2.
        for (ResourcePoolResourceData resource : dcData.getResourcePoolResources()) {
            // Calling equals on the literal means a null resourceType simply fails the match
            // instead of throwing.
            if ("ResourcePool".equals(resource.getResourceType())) {
                //handle RP
                ResourcePool rp = new ResourcePool();
                // mid, locid and ct come from dcData, not from the resource. Everything else comes
                // from the resource.
                rp.mid = dcData.getMid();
                rp.resourceid = resource.getResourceid();
                rp.locid = dcData.getLocid();
                rp.ct = dcData.getCt();
                rp.name = resource.getName();
                rp.moid = resource.getMoid();
                rp.treeState = resource.getTreeState();
                rp.totalVMs = resource.getTotalVMs();
                rp.activeVMs = resource.getActiveVMs();
                rp.cpuReservation = resource.getCpuReservation();
                rp.cpuExpandable = resource.isCpuExpandable();
                rp.overallCpuUsage = resource.getOverallCpuUsage();
                rp.maxCpuUsage = resource.getMaxCpuUsage();
                rp.cpuShares = resource.getCpuShares();
                rp.memoryReservation = resource.getMemoryReservation();
                rp.memoryExpandable = resource.isMemoryExpandable();
                rp.overallMemoryUsage = resource.getOverallMemoryUsage();
                rp.maxMemoryUsage = resource.getMaxMemoryUsage();
                rp.memoryShares = resource.getMemoryShares();
                // Duplicate resources are not detected, so each occurrence in the input adds its
                // own element.
                rps.add(rp);
            } else if ("VirtualMachine".equals(resource.getResourceType())) {
                //handle VM
                VirtualMachine vm = new VirtualMachine();
                // As for pools, the shared identifiers come from the parent record and the
                // VM-specific values from the resource.
                vm.mid = dcData.getMid();
                vm.resourceid = resource.getResourceid();
                vm.locid = dcData.getLocid();
                vm.ct = dcData.getCt();
                vm.name = resource.getName();
                vm.uuid = resource.getUuid();
                vm.powerState = resource.getPowerState();
                vm.cpuReservation = resource.getCpuReservation();
                vm.cpuShares = resource.getCpuShares();
                vm.overallCpuDemand = resource.getOverallCpuDemand();
                vm.overallCpuUsage = resource.getOverallCpuUsage();
                vm.memoryReservation = resource.getMemoryReservation();
                vm.memoryShares = resource.getMemoryShares();
                vm.guestMemoryUsage = resource.getGuestMemoryUsage();
                vm.hostMemoryUsage = resource.getHostMemoryUsage();
                vm.balloonedMemory = resource.getBalloonedMemory();
                vm.swappedMemory = resource.getSwappedMemory();
                vms.add(vm);
            }
        }
        // The lists are attached only after the loop, so they hold every matched resource by the
        // time they become part of dc.
        this.dc.setResourcePool(rps);
        this.dc.setVirtualMachine(vms);
    }

    /**
     * Marshals the tree from the last format call and returns the XML text, or null if JAXB
     * throws.
     */
    public String getXMLString() {
        String xmlString = null;
        try {
            // A new JAXBContext is built on every call. Only DC is passed, and its nested types
            // are reached through its properties.
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Asks JAXB for indented, line-broken output instead of a single line.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter sw = new StringWriter();
            // Writes the whole tree under dc, including the child elements, into the in-memory
            // writer.
            jaxbMarshaller.marshal(this.dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            // The exception is only printed, and xmlString keeps its initial null, so callers must
            // handle a null result.
            e.printStackTrace();
        }
        return xmlString;
    }

}

/*
 * Turns a VxRail data-collection bean and its lists of clusters, hosts, disks and virtual machines
 * into an XML string. format fills every field of private JAXB-annotated mirror classes from the
 * incoming beans and keeps the resulting tree in the dc field. getXMLString then marshals that
 * tree under a root element named DC. The two methods share dc, so format must run before
 * getXMLString, and each format call throws away the tree built by the call before it. The mirror
 * classes have read-only annotated getters that fix the attribute and element names in the output.
 */
package com.calvodex.eum.vmware.vxrail;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VMwareVxRailDataFormatter {

    /**
     * Holds the tree built by the latest format call and is read by getXMLString. It stays null
     * until format first runs, so before then there is nothing to marshal.
     */
    DC dc = null;

    @XmlRootElement(name = "DC")
    private static class DC {

        private String mid;
        private String mt;
        private long ct;
        private String locid;
        private String name;
        private String uuid;
        private String description;
        private String version;
        private long installedTime;
        private String upgradeStatus;
        private String networkConnected;
        private String vcConnected;
        /**
         * Boxed, so it can be null, and JAXB leaves a null attribute out of the XML. The primitive
         * long and int fields, by contrast, always appear, showing 0 when nothing else was set.
         */
        private Boolean discovery;
        private int availability;
        private int errorCode;

        /**
         * These lists start empty, so when format meets a null source list the field is still a
         * non-null list and the document just has no children of that kind.
         */
        private List<Cluster> clusters = new ArrayList<>();
        private List<Host> hosts = new ArrayList<>();
        private List<Disk> disks = new ArrayList<>();
        private List<VirtualMachine> vms = new ArrayList<>();


        /**
         * Only the getters drive the mapping. The class has no setters, so format writes the
         * fields directly.
         */
        @XmlAttribute
        public String getMid() {
            return mid;
        }

        @XmlAttribute
        public String getMt() {
            return mt;
        }

        @XmlAttribute
        public long getCt() {
            return ct;
        }

        @XmlAttribute
        public String getLocid() {
            return locid;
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
        public String getDescription() {
            return description;
        }

        @XmlAttribute
        public String getVersion() {
            return version;
        }

        @XmlAttribute
        public long getInstalledTime() {
            return installedTime;
        }

        @XmlAttribute
        public String getUpgradeStatus() {
            return upgradeStatus;
        }

        @XmlAttribute
        public String getNetworkConnected() {
            return networkConnected;
        }

        @XmlAttribute
        public String getVcConnected() {
            return vcConnected;
        }

        @XmlAttribute
        public Boolean getDiscovery() {
            return discovery;
        }

        @XmlAttribute
        public int getAvailability() {
            return availability;
        }

        @XmlAttribute
        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Named in lower case, unlike the capitalised Host, Disk and VirtualMachine children, so
         * consumers must match the name cluster exactly.
         */
        @XmlElement(name = "cluster")
        public List<Cluster> getClusters() {
            return clusters;
        }

        @XmlElement(name = "Host")
        public List<Host> getHosts() {
            return hosts;
        }

        @XmlElement(name = "Disk")
        public List<Disk> getDisks() {
            return disks;
        }

        @XmlElement(name = "VirtualMachine")
        public List<VirtualMachine> getVms() {
            return vms;
        }
    }

    private static class Cluster {

        private String productType;
        private String uuid;
        private String mid;
        private long ct;
        private String locid;
        private String health;
        private String vcConnected;
        private String deviceType;
        private String operationalStatus;
        private String cid;
        private int clusterHealthStatus;

        @XmlAttribute(name = "productType")
        public String getProductType() {
            return productType;
        }

        @XmlAttribute(name = "uuId")
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute(name = "mid")
        public String getMid() {
            return mid;
        }

        @XmlAttribute(name = "ct")
        public long getCt() {
            return ct;
        }

        @XmlAttribute(name = "locid")
        public String getLocid() {
            return locid;
        }

        @XmlAttribute(name = "Health")
        public String getHealth() {
            return health;
        }

        @XmlAttribute(name = "vcConnected")
        public String getVcConnected() {
            return vcConnected;
        }

        @XmlAttribute(name = "deviceType")
        public String getDeviceType() {
            return deviceType;
        }

        @XmlAttribute(name = "operationalStatus")
        public String getOperationalStatus() {
            return operationalStatus;
        }

        @XmlAttribute(name = "cid")
        public String getCid() {
            return cid;
        }

        @XmlAttribute(name = "clusterHealthStatus")
        public int getClusterHealthStatus() {
            return clusterHealthStatus;
        }
    }

    /**
     * One host entry. collectionTime is written under the shorter name ct, so hosts, disks and
     * virtual machines share the attribute name used by clusters and the root.
     */
    private static class Host {

        private String name;
        private String uuid;
        private String mid;
        private String manufacturer;
        private String nodeType;
        private long collectionTime;
        private String locid;
        private String health;
        private String chassisHealth;
        private String powerSupply;
        private long slot;
        private String cid;
        private int hostHealthStatus;

        @XmlAttribute(name = "Name")
        public String getName() {
            return name;
        }

        @XmlAttribute(name = "uuId")
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute(name = "mid")
        public String getMid() {
            return mid;
        }

        @XmlAttribute(name = "manufacturer")
        public String getManufacturer() {
            return manufacturer;
        }

        @XmlAttribute(name = "nodeType")
        public String getNodeType() {
            return nodeType;
        }

        /**
         * Marshalled as ct; for example, a collectionTime of 1000 appears as ct="1000".
         */
        @XmlAttribute(name = "ct")
        public long getCollectionTime() {
            return collectionTime;
        }

        @XmlAttribute(name = "locid")
        public String getLocid() {
            return locid;
        }

        @XmlAttribute(name = "Health")
        public String getHealth() {
            return health;
        }

        @XmlAttribute(name = "chassisHealth")
        public String getChassisHealth() {
            return chassisHealth;
        }

        @XmlAttribute(name = "powerSupply")
        public String getPowerSupply() {
            return powerSupply;
        }

        /**
         * A primitive long, so the slot attribute is always written as a number, 0 included.
         */
        @XmlAttribute(name = "slot")
        public long getSlot() {
            return slot;
        }

        @XmlAttribute(name = "cid")
        public String getCid() {
            return cid;
        }

        @XmlAttribute(name = "hostHealthStatus")
        public int getHostHealthStatus() {
            return hostHealthStatus;
        }
    }

    /**
     * One disk entry. diskState is emitted as a number, while maxSpeed and maxCapacity pass
     * through as whatever text the source bean holds.
     */
    private static class Disk {

        private String name;
        private String uuid;
        private String mid;
        private String manufacturer;
        private String diskType;
        private long collectionTime;
        private String locid;
        private long diskState;
        private String protocol;
        private String maxSpeed;
        private String maxCapacity;
        private String diskClaimType;
        private String cid;

        @XmlAttribute(name = "Name")
        public String getName() {
            return name;
        }

        @XmlAttribute(name = "uuId")
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute(name = "mid")
        public String getMid() {
            return mid;
        }

        @XmlAttribute(name = "manufacturer")
        public String getManufacturer() {
            return manufacturer;
        }

        @XmlAttribute(name = "diskType")
        public String getDiskType() {
            return diskType;
        }

        @XmlAttribute(name = "ct")
        public long getCollectionTime() {
            return collectionTime;
        }

        @XmlAttribute(name = "locid")
        public String getLocid() {
            return locid;
        }

        @XmlAttribute(name = "diskState")
        public long getDiskState() {
            return diskState;
        }

        @XmlAttribute(name = "protocol")
        public String getProtocol() {
            return protocol;
        }

        @XmlAttribute(name = "maxSpeed")
        public String getMaxSpeed() {
            return maxSpeed;
        }

        @XmlAttribute(name = "maxCapacity")
        public String getMaxCapacity() {
            return maxCapacity;
        }

        @XmlAttribute(name = "diskClaimType")
        public String getDiskClaimType() {
            return diskClaimType;
        }

        @XmlAttribute(name = "cid")
        public String getCid() {
            return cid;
        }
    }

    /**
     * One virtual machine entry. hostName is copied as given, so the output links a machine to its
     * host only by that text.
     */
    private static class VirtualMachine {

        private String name;
        private String uuid;
        private String vmId;
        private String mid;
        private long collectionTime;
        private String locid;
        private String powerState;
        private String hostName;
        private String cid;

        @XmlAttribute(name = "Name")
        public String getName() {
            return name;
        }

        @XmlAttribute(name = "uuId")
        public String getUuid() {
            return uuid;
        }

        @XmlAttribute(name = "vmId")
        public String getVmId() {
            return vmId;
        }

        @XmlAttribute(name = "mid")
        public String getMid() {
            return mid;
        }

        @XmlAttribute(name = "ct")
        public long getCollectionTime() {
            return collectionTime;
        }

        @XmlAttribute(name = "locid")
        public String getLocid() {
            return locid;
        }

        @XmlAttribute(name = "powerState")
        public String getPowerState() {
            return powerState;
        }

        @XmlAttribute(name = "hostName")
        public String getHostName() {
            return hostName;
        }

        @XmlAttribute(name = "cid")
        public String getCid() {
            return cid;
        }
    }

    /**
     * Builds dc from scratch on each call, so repeated calls never mix data from two beans. The
     * scalars are copied first, then each non-null list is converted entry by entry in source
     * order. For example, a bean with two hosts and a null cluster list yields two Host elements
     * and no cluster elements. A null entry inside a list throws a NullPointerException at its
     * first getter call, leaving dc partly filled.
     */
    public void format(VMwareVxRailDCBean vxRailBean) {
        dc = new DC();
        dc.ct = vxRailBean.getCt();
        dc.mt = vxRailBean.getMt();
        dc.mid = vxRailBean.getMid();
        dc.uuid = vxRailBean.getUuid();
        dc.name = vxRailBean.getName();
        dc.locid = vxRailBean.getLocid();
        dc.version = vxRailBean.getVersion();
        // If the bean yields null here, the discovery attribute is left out of the XML.
        dc.discovery = vxRailBean.getDiscovery();
        dc.description = vxRailBean.getDescription();
        dc.installedTime = vxRailBean.getInstalledTime();
        dc.upgradeStatus = vxRailBean.getUpgradeStatus();
        dc.networkConnected = vxRailBean.getNetworkConnected();
        dc.vcConnected = vxRailBean.getVcConnected();
        dc.availability = vxRailBean.getAvailability();
        dc.errorCode = vxRailBean.getErrorCode();

        // A null list leaves the empty ArrayList from the field initializer in place.
        if (vxRailBean.getClusters() != null) {
            // The new list replaces the default one only after the loop ends. JAXB writes the
            // children in the LinkedList's insertion order, which is the source order.
            List<Cluster> clusterList = new LinkedList<>();
            for (VMwareVxRailClusterDCBean clusterBean : vxRailBean.getClusters()) {
                Cluster cluster = new Cluster();
                cluster.productType = clusterBean.getProductType();
                cluster.uuid = clusterBean.getUuid();
                cluster.mid = clusterBean.getMid();
                cluster.ct = clusterBean.getCt();
                cluster.locid = clusterBean.getLocid();
                cluster.health = clusterBean.getHealth();
                cluster.vcConnected = clusterBean.getVcConnected();
                cluster.deviceType = clusterBean.getDeviceType();
                cluster.operationalStatus = clusterBean.getOperationalStatus();
                cluster.cid = clusterBean.getCid();
                // Stored in an int field, so the clusterHealthStatus attribute is always written,
                // even when it is 0.
                cluster.clusterHealthStatus = clusterBean.getClusterHealthStatus();
                clusterList.add(cluster);
            }
            dc.clusters = clusterList;
        }

        if (vxRailBean.getHosts() != null) {
            List<Host> hostList = new LinkedList<>();
            for (VMwareVxRailHostDCBean hostBean : vxRailBean.getHosts()) {
                Host host = new Host();
                host.name = hostBean.getName();
                host.uuid = hostBean.getUuid();
                host.mid = hostBean.getMid();
                host.manufacturer = hostBean.getManufacturer();
                host.nodeType = hostBean.getNodeType();
                host.collectionTime = hostBean.getCollectionTime();
                host.locid = hostBean.getLocid();
                host.health = hostBean.getHealth();
                host.chassisHealth = hostBean.getChassisHealth();
                host.powerSupply = hostBean.getPowerSupply();
                host.slot = hostBean.getSlot();
                host.cid = hostBean.getCid();
                host.hostHealthStatus = hostBean.getHostHealthStatus();
                hostList.add(host);
            }
            dc.hosts = hostList;
        }

        if (vxRailBean.getDisks() != null) {
            List<Disk> diskList = new LinkedList<>();
            for (VMwareVxRailDiskDCBean diskBean : vxRailBean.getDisks()) {
                Disk disk = new Disk();
                disk.name = diskBean.getName();
                disk.uuid = diskBean.getUuid();
                disk.mid = diskBean.getMid();
                disk.manufacturer = diskBean.getManufacturer();
                disk.diskType = diskBean.getDiskType();
                disk.collectionTime = diskBean.getCollectionTime();
                disk.locid = diskBean.getLocid();
                disk.diskState = diskBean.getDiskState();
                disk.protocol = diskBean.getProtocol();
                disk.maxSpeed = diskBean.getMaxSpeed();
                disk.maxCapacity = diskBean.getMaxCapacity();
                disk.diskClaimType = diskBean.getDiskClaimType();
                disk.cid = diskBean.getCid();
                diskList.add(disk);
            }
            dc.disks = diskList;
        }

        if (vxRailBean.getVms() != null) {
            List<VirtualMachine> vmList = new LinkedList<>();
            for (VMwareVxRailVmDCBean vmBean : vxRailBean.getVms()) {
                VirtualMachine vm = new VirtualMachine();
                vm.name = vmBean.getName();
                vm.uuid = vmBean.getUuid();
                vm.vmId = vmBean.getVmId();
                vm.mid = vmBean.getMid();
                vm.collectionTime = vmBean.getCollectionTime();
                vm.locid = vmBean.getLocid();
                vm.powerState = vmBean.getPowerState();
                vm.hostName = vmBean.getHostName();
                vm.cid = vmBean.getCid();
                vmList.add(vm);
            }
            dc.vms = vmList;
        }
    }

    /**
     * Marshals the current dc into indented XML. A new JAXBContext is built for DC on every call,
     * and it also picks up the nested types reachable from DC's getters. If marshalling fails with
     * a JAXBException, the stack trace is printed and null is returned, so callers must treat null
     * as failure. Other runtime exceptions propagate to the caller.
     */
    public String getXMLString() {
        String xmlString = null;
        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(DC.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Adds line breaks and indentation; without this setting the whole document comes out
            // on one line.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // The root element name DC comes from the @XmlRootElement annotation, not from the
            // field name.
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            // The exception stops here: xmlString keeps its initial null, and that null is what
            // the caller receives.
            e.printStackTrace();
        }
        return xmlString;
    }
}

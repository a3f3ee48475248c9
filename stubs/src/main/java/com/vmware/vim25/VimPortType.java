// Stands in for the vSphere web-services bindings (vim25): the port of the vSphere web service, with the operations the agent calls.
package com.vmware.vim25;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public interface VimPortType {
    ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    UserSession login(ManagedObjectReference _this, String userName, String password, String locale) throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;
    void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    void terminateSession(ManagedObjectReference _this, List<String> sessionId) throws RuntimeFaultFaultMsg;
    XMLGregorianCalendar currentTime(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;
    void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
    List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
    List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg;
    ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;
    ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;
    List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;
    List<Event> readPreviousEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;
    List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;
    List<TaskInfo> readPreviousTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;
    void resetCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    ManagedObjectReference searchDatastoreSubFoldersTask(ManagedObjectReference _this, String datastorePath, HostDatastoreBrowserSearchSpec searchSpec) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg;
    ClusterResourceUsageSummary getResourceUsage(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    HostConnectInfo queryHostConnectionInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
    ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;
    ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;
    ManagedObjectReference resetVMTask(ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;
}

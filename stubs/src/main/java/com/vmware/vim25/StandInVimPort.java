// Stands in for a vCenter server behind the vSphere web-services bindings (vim25): the port that VimService hands out.
// No vCenter is reachable here, so every operation answers with a RuntimeFaultFaultMsg that says so.
package com.vmware.vim25;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.xml.ws.Binding;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.EndpointReference;

class StandInVimPort implements VimPortType, BindingProvider {

    private final Map<String, Object> requestContext = new HashMap<String, Object>();
    private final Map<String, Object> responseContext = new HashMap<String, Object>();

    private RuntimeFaultFaultMsg notAvailable(String operation) {
        return new RuntimeFaultFaultMsg("vSphere operation " + operation + " is not available: no vCenter server is reachable at "
                + requestContext.get(ENDPOINT_ADDRESS_PROPERTY));
    }

    public Map<String, Object> getRequestContext() { return requestContext; }
    public Map<String, Object> getResponseContext() { return responseContext; }
    public Binding getBinding() { return null; }
    public EndpointReference getEndpointReference() { return null; }
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) { return null; }

    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("RetrieveServiceContent"); }
    public UserSession login(ManagedObjectReference _this, String userName, String password, String locale) throws RuntimeFaultFaultMsg { throw notAvailable("Login"); }
    public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("Logout"); }
    public void terminateSession(ManagedObjectReference _this, List<String> sessionId) throws RuntimeFaultFaultMsg { throw notAvailable("TerminateSession"); }
    public XMLGregorianCalendar currentTime(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("CurrentTime"); }
    public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg { throw notAvailable("CreateContainerView"); }
    public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("DestroyView"); }
    public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options) throws RuntimeFaultFaultMsg { throw notAvailable("RetrievePropertiesEx"); }
    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token) throws RuntimeFaultFaultMsg { throw notAvailable("ContinueRetrievePropertiesEx"); }
    public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg { throw notAvailable("RetrieveProperties"); }
    public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg { throw notAvailable("QueryPerf"); }
    public ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter) throws RuntimeFaultFaultMsg { throw notAvailable("CreateCollectorForEvents"); }
    public ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter) throws RuntimeFaultFaultMsg { throw notAvailable("CreateCollectorForTasks"); }
    public List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { throw notAvailable("ReadNextEvents"); }
    public List<Event> readPreviousEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { throw notAvailable("ReadPreviousEvents"); }
    public List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { throw notAvailable("ReadNextTasks"); }
    public List<TaskInfo> readPreviousTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { throw notAvailable("ReadPreviousTasks"); }
    public void resetCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("ResetCollector"); }
    public void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("DestroyCollector"); }
    public ManagedObjectReference searchDatastoreSubFoldersTask(ManagedObjectReference _this, String datastorePath, HostDatastoreBrowserSearchSpec searchSpec) throws RuntimeFaultFaultMsg { throw notAvailable("SearchDatastoreSubFolders_Task"); }
    public ClusterResourceUsageSummary getResourceUsage(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("GetResourceUsage"); }
    public HostConnectInfo queryHostConnectionInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("QueryHostConnectionInfo"); }
    public ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host) throws RuntimeFaultFaultMsg { throw notAvailable("PowerOnVM_Task"); }
    public ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("PowerOffVM_Task"); }
    public ManagedObjectReference resetVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg { throw notAvailable("ResetVM_Task"); }
}

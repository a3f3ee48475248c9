/*
 * Holds one logged-in session to a vSphere web-services endpoint and answers inventory and
 * property queries over it. The constructor builds the SOAP port, points it at the host's
 * /sdk/vimService endpoint, fetches the ServiceContent and logs in, and every query method depends
 * on the vimPort and serviceContent set up there. Most lookups follow one pattern: create a
 * recursive ContainerView for a type, traverse its "view" property with a PropertyCollector
 * filter, follow the returned token through continueRetrievePropertiesEx page by page, and destroy
 * the view in a finally block. Successful retrievals update lastServerAccessTime, which callers
 * read alongside loginTime and lastConnectionGivenTime. close logs out once and clears isActive.
 */
package com.calvodex.eum.vmware.connection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.exception.ConnectionCouldNotBeCreatedException;
import com.calvodex.eum.vmware.connection.utils.FakeTrustManager;
import com.calvodex.eum.vmware.connection.utils.ObjectUtils;
import com.calvodex.eum.vmware.exception.InvalidManagedObjectReference;
import com.calvodex.eum.vmware.exceptions.ResourceNotFoundException;
import com.calvodex.eum.vmware.util.Cache;
import com.calvodex.eum.vmware.util.CachedStorage;
import com.calvodex.eum.vmware.util.VMwareUtil;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.ArrayOfHostVirtualNic;
import com.vmware.vim25.ArrayOfPhysicalNic;
import com.vmware.vim25.ArrayOfUserSession;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MissingProperty;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import jakarta.xml.ws.BindingProvider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An instance of this class connects to a vCenter/ESX server and establishes a session.
 */
public class VMwareConnection {

    /**
     * One VimService shared by every connection, handed out by createVimService only when the
     * singleton-mode setting is on; otherwise each connection builds its own.
     */
    private static final VimService VIM_SERVICE_CACHE = new VimService();

    private final VimService vimService;
    /**
     * The JAX-WS port that every server call goes through; its request context holds the endpoint,
     * session maintenance, connect timeout and trust setup applied in the constructor.
     */
    private final VimPortType vimPort;
    /**
     * Returned by the first server call; the query methods read the session manager, view manager,
     * property collector and root folder references from it.
     */
    private final ServiceContent serviceContent;
    /**
     * The getters return this and viewManager, while the query methods read the same references
     * again from serviceContent.
     */
    private final ManagedObjectReference propertyCollector;
    private final ManagedObjectReference viewManager;
    private final ManagedObjectReference serviceInstance;
    
    /**
     * Set from login, replaced by getLiveSession when the server returns currentSession, and read
     * by close to log the session key.
     */
    private UserSession session;
    /**
     * Becomes true only after login returns and is cleared by close, so a second close does not
     * send another logout.
     */
    private boolean isActive = false;
    /**
     * Captured just before the login request is sent, not after it completes.
     */
    private final long loginTime;
    private final String url;
    /**
     * Raw HTTP response headers of the retrieveServiceContent call, read from the response context
     * right after that call; null when the context has no such key.
     */
    private final Map headers;
    /**
     * Stays zero until the first query completes a retrieval; login itself does not set it.
     */
    private long lastServerAccessTime;
    private final VMWareCredential credential;
    /**
     * Only stored and returned here; callers decide what it records.
     */
    private long lastConnectionGivenTime;

    /**
     * Builds the URL, configures the port, fetches ServiceContent and then logs in. The order
     * matters: session maintenance and trust must be on the request context before the first HTTPS
     * call, and login needs the session manager reference from ServiceContent. Trust setup
     * failures are wrapped in ConnectionCouldNotBeCreatedException; transport and login faults
     * propagate, leaving isActive false.
     */
    VMwareConnection(final VMWareCredential credential) throws ClientTransportException, IllegalStateException, InvalidLoginFaultMsg, InvalidLocaleFaultMsg, RuntimeFaultFaultMsg, ConnectionCouldNotBeCreatedException {
        this.credential = credential;
        final String serverName = credential.getHostname();
        this.url = "https://" + serverName + ":" + credential.getPort() + "/sdk/vimService";
        // The fixed root object of the vSphere API, with type and value both "ServiceInstance",
        // from which retrieveServiceContent starts.
        final ManagedObjectReference serviceInstance = ObjectUtils.createMoRef("ServiceInstance", "ServiceInstance");

        vimService = createVimService();
        vimPort = vimService.getVimPort();
        final Map<String, Object> context = ((BindingProvider) vimPort).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        // Keeps the HTTP session cookie from login so later calls on this port run inside the same
        // server session.
        context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        // Connect-timeout property of the JAX-WS reference implementation, taken from
        // configuration.
        context.put("com.sun.xml.ws.connect.timeout", VMWareConfigUtil.getSdkConnectionTimeout());
        try {
            // Must run before the first request at the retrieveServiceContent call, because that
            // is the first TLS handshake on this context.
            FakeTrustManager.setupTrust(context);
        } catch (final NoSuchAlgorithmException exception) {
            throw new ConnectionCouldNotBeCreatedException("FakeTrustManager : NoSuchAlgorithmException", exception);
        } catch (final KeyManagementException exception) {
            throw new ConnectionCouldNotBeCreatedException("FakeTrustManager : KeyManagementException", exception);
        }
        // First network call; any transport failure here aborts construction before login.
        serviceContent = vimPort.retrieveServiceContent(serviceInstance);

        propertyCollector = serviceContent.getPropertyCollector();
        viewManager = serviceContent.getViewManager();
        this.serviceInstance = serviceInstance;

        // Read after retrieveServiceContent, so the response context still holds that call's
        // headers.
        this.headers = (Map) ((BindingProvider) vimPort).getResponseContext().get("jakarta.xml.ws.http.response.headers");

        final long createdTime = System.currentTimeMillis();

        // The locale argument is null; the returned UserSession becomes the initial value of
        // session.
        session = vimPort.login(serviceContent.getSessionManager(), credential.getUsername(), credential.getPassword(), null);
        isActive = true;
        loginTime = createdTime;
    }

    public VimService createVimService() {

        // In singleton mode all connections share one VimService, but each still calls getVimPort
        // for its own port and request context.
        return VMWareConfigUtil.isVimServiceSingletonModeEnabled() ? VIM_SERVICE_CACHE : new VimService();
    }
    public VMWareCredential getCredential() {
        return credential;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public long getLastServerAccessTime() {
        return lastServerAccessTime;
    }
    
    /**
     * Returns the server's sessionList when the fetch setting is on and the property is readable;
     * otherwise returns an empty ArrayOfUserSession, logging why. It asks fetchMetrics for one
     * property of the single session manager and assumes the result holds at least one
     * ObjectContent.
     */
    public ArrayOfUserSession fetchAllUserSessions() throws Exception {
        
        ArrayOfUserSession allUserSessions = new ArrayOfUserSession();
        if(VMWareConfigUtil.isFetchAllVCenterSessions()) {
            final ArrayList<ManagedObjectReference> sessionManagerList = new ArrayList<ManagedObjectReference>();
            final ManagedObjectReference sessionManagerMOR = serviceContent.getSessionManager();
            sessionManagerList.add(sessionManagerMOR);
            List<ObjectContent> allUserSessionObjContent = fetchMetrics(sessionManagerList, "sessionList");
            if (allUserSessionObjContent != null) {
                // A non-empty missing set means the server could not return sessionList for this
                // login, which is treated as lacking permission, and the empty result is kept.
                List<MissingProperty> missingProps = allUserSessionObjContent.get(0).getMissingSet();
                List<DynamicProperty> dynamicProperty = allUserSessionObjContent.get(0).getPropSet();
    
                if (missingProps != null && !missingProps.isEmpty()) {
                    EUMLog.log("DEBUG", "No permission to fetch vCenter session info. URL: " + url);
                } else {
                    // Only the sessionList path was requested, so the first property value is that
                    // list.
                    allUserSessions = (ArrayOfUserSession) dynamicProperty.get(0).getVal();
                }
            } else {
                EUMLog.log("DEBUG", "allUserSessionObjContent null while fetching all user sesions" + url);
            }
        }else {
            EUMLog.log("DEBUG", "Fetching vCenter session is turned off by the user. URL: " + url);
        }
        return allUserSessions;
    }

    public String getUrl() {
        return url;
    }

    public Map getHeaders() {
        return headers;
    }

    /**
     * Called after each successful retrieval so callers can tell how recently this connection
     * reached the server.
     */
    private void updateLastAccessedTime() {
        lastServerAccessTime = System.currentTimeMillis();
    }
    
    /**
     * Re-reads the currentSession property of the session manager and stores it in session, which
     * getSession and close also read. When the property is missing or fetchMetrics returns null,
     * the stored session (initially the login result) is returned unchanged. Like
     * fetchAllUserSessions, it assumes the result holds at least one ObjectContent.
     */
    public UserSession getLiveSession() throws Exception {
        
        final ArrayList<ManagedObjectReference> sessionManagerList = new ArrayList<ManagedObjectReference>();
        final ManagedObjectReference sessionManagerMOR = serviceContent.getSessionManager();
        sessionManagerList.add(sessionManagerMOR);
        List<ObjectContent> currentSessionObjContent = fetchMetrics(sessionManagerList, "currentSession");
        if (currentSessionObjContent != null) {
            List<MissingProperty> missingProps = currentSessionObjContent.get(0).getMissingSet();
            List<DynamicProperty> dynamicProperty = currentSessionObjContent.get(0).getPropSet();

            if (missingProps != null && !missingProps.isEmpty()) {
                // Logs the fault message and cause carried by the first missing property.
                String logMsg = "Fault message : " + missingProps.get(0).getFault().getFault().getFaultMessage()
                        + "\nFault cause : " + missingProps.get(0).getFault().getFault().getFaultCause() + ". URL: " + url;
                EUMLog.log("DEBUG", "Issue in fetching current session info : " + logMsg);
                EUMLog.log("DEBUG", "Might be no permission to fetch vCenter session info. URL: " + url);
            } else {
                // Only currentSession was requested, so the first property value is the session.
                session = (UserSession) dynamicProperty.get(0).getVal();
            }
        } else {
            EUMLog.log("DEBUG", "null ObjectContent while fetching current user session URL: "+ url);
        }
        return session;
    }
    
    public UserSession getSession() {
        return session;
    }

    @Override
    protected void finalize() {

        // Lets a connection that was collected without an explicit close still try to log out.
        close();
    }

    /**
     * Logout failures are logged with the credential and session key but never thrown. The finally
     * block clears isActive whether logout succeeded or not, so a failed logout is not retried by
     * a later close.
     */
    public void close() {

        if (isActive) {
            try {
                vimPort.logout(serviceContent.getSessionManager());
                EUMLog.log("DEBUG",  "Service Instance logged out : credential " + credential + " session key : " + session.getKey());
            } catch (final ServerSOAPFaultException exception) {
                EUMLog.log("DEBUG",  "Service Instance logged out with SOAP fault exception : " + exception.getMessage() + "credential " + credential + " session key : " + session.getKey());
            } catch (final Exception exception) {
                EUMLog.log("DEBUG",  "Service Instance logged out with exception : " + exception.getMessage() + "credential " + credential + " session key : " + session.getKey()  + " Trace : " +  Util.getStackTrace(exception));
            } finally {
                isActive = false;
            }
        }
    }

    public boolean isActive() {

        return isActive;
    }

    public VimService getVimService() {

        return vimService;
    }

    public VimPortType getVimPort() {

        return vimPort;
    }

    public ServiceContent getServiceContent() {

        return serviceContent;
    }

    public ManagedObjectReference getPropertyCollector() {

        return propertyCollector;
    }

    public ManagedObjectReference getViewManager() {

        return viewManager;
    }

    public ManagedObjectReference getServiceInstance() {

        return serviceInstance;
    }

    public ObjectContent findObject(final String objectType, final String name, final String... properties) throws Exception {

        // Delegates with isESXPolling false, so no first-host fallback applies.
        return findObject(objectType,name,false,properties);
    }
    
    /**
     * Resolves name to a managed object reference, then fetches the requested properties of that
     * one object and returns the first ObjectContent. Returns null when no reference is found or
     * the property fetch yields null; several results are only logged. For HostSystem an unmatched
     * name can end in ResourceNotFoundException from the NIC search instead of null.
     */
    public ObjectContent findObject(final String objectType, final String name, final boolean isESXPolling, final String... properties) throws Exception {

        final boolean isIpV4Address = Util.isIPV4Address(name);
        List<ObjectContent> props = getRetrieveProperties(objectType, isIpV4Address, name, isESXPolling, properties);
        if (props != null) {
            if (props.size() > 1) {
                EUMLog.log("Debug", "Retrieve Properties gave mulitple results while searching for" + objectType + " name=" + name);
            }
            return props.get(0);
        } else {
            EUMLog.log("Debug", "Retrieve Properties gave Null while searching for" + objectType + " name=" + name);
            return null;
        }
    }

    /**
     * Two steps: resolve the reference, then fetch the properties of that single object; a null
     * reference short-circuits to null.
     */
    private List<ObjectContent> getRetrieveProperties(final String objectType, final boolean isIpV4Address, final String name, final boolean isESXPolling, final String... properties)
            throws Exception {

        final ManagedObjectReference mor = fetchMOROfAssociatedObject(objectType, isIpV4Address, name, isESXPolling);
        if (mor == null) {
            return null;
        }
        return retrieveMultiplePropertiesofMOR(mor, properties);
    }

    /**
     * Searches by name first; only for HostSystem, and only when the name search finds nothing,
     * does it fall back to matching NIC addresses. The total time of both searches is logged.
     */
    private ManagedObjectReference fetchMOROfAssociatedObject(String objectType, boolean isIpV4Address, String name, final boolean isESXPolling) throws Exception {

        final Long startTimeOfSearchMOR = System.currentTimeMillis();
        ManagedObjectReference mor = null;
        mor = searchMORbasedOnName(objectType, isIpV4Address, name, isESXPolling);
        if (mor == null && "HostSystem".equals(objectType)) {
            mor = fetchandSearchHostSystemObjectsBasedOnNICs(name);
        }
        printTimeTakenForCompletionOfTask(startTimeOfSearchMOR, "TimeTaken for overall fetching of MOR of type" + objectType + ", and name=" + name);
        return mor;
    }

    /**
     * Reads the physical and virtual NIC configuration of every HostSystem under the root folder,
     * page by page, and returns the first host with a NIC address exactly equal to name. Returns
     * null when the first page is empty, and throws ResourceNotFoundException when every page is
     * scanned without a match. The view is destroyed in the finally block on every path.
     */
    private ManagedObjectReference fetchandSearchHostSystemObjectsBasedOnNICs(String name) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg, ResourceNotFoundException {

        final Long startTimeOfSearchESXBasedonNIC = System.currentTimeMillis();
        RetrieveResult props = null;
        ManagedObjectReference esxMor = null;

        ManagedObjectReference viewMgrRef = serviceContent.getViewManager();
        ManagedObjectReference propColl = serviceContent.getPropertyCollector();

        List<String> typeList = new ArrayList();
        typeList.add("HostSystem");

        ManagedObjectReference cViewRef = null;
        try {            
            final Long startTimeOfCreateContainerFornicsfunction = System.currentTimeMillis();
            // Recursive (true) view over the root folder limited to HostSystem objects.
            cViewRef = vimPort.createContainerView(viewMgrRef, serviceContent.getRootFolder(), typeList, true);
            printTimeTakenForCompletionOfTask(startTimeOfCreateContainerFornicsfunction, "TimeTaken to create Container view");
            /*
             * Create the Object Spec
             */
            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(cViewRef);
            // Skip true leaves the view itself out of the results; only objects reached through
            // its "view" property are reported.
            oSpec.setSkip(true);
            /*
             * Create the Traversal spec
             */
            TraversalSpec tSpec = new TraversalSpec();
            tSpec.setName("traverseEntities");
            tSpec.setPath("view");
            // Skip false so each host reached through the traversal is reported.
            tSpec.setSkip(false);
            tSpec.setType("ContainerView");

            oSpec.getSelectSet().add(tSpec);
            /*
             * Create the Property Spec
             */
            PropertySpec pSpec = new PropertySpec();
            pSpec.setType("HostSystem");
            // Two paths, so each host's ObjectContent carries up to two DynamicProperty entries:
            // one for virtual and one for physical NICs.
            pSpec.getPathSet().add("config.network.vnic");
            pSpec.getPathSet().add("config.network.pnic");
            /*
             * Create Property Filter Spec
             */
            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            fSpec.getObjectSet().add(oSpec);
            fSpec.getPropSet().add(pSpec);

            List<PropertyFilterSpec> fSpecList = new ArrayList();
            fSpecList.add(fSpec);
            RetrieveOptions retrieveOptions = new RetrieveOptions();
            // Page size from configuration; when more hosts exist the server returns a token for
            // the rest.
            retrieveOptions.setMaxObjects(VMWareConfigUtil.getOffSetvalueToFetchVMwareResources());
            try {
                props = vimPort.retrievePropertiesEx(propColl, fSpecList, retrieveOptions);
                updateLastAccessedTime();
            } catch (Exception ipfm) {
                EUMLog.log("DEBUG", "Exception while retriving properties" + name);
                ipfm.printStackTrace();
                throw ipfm;
            }
            // A null first result or null object list returns null, which the caller passes on as
            // "not found" without throwing.
            if (props == null || props.getObjects() == null) {
                EUMLog.log("DEBUG", "No data available for searching ESX based on NICs, name=" + name);
                return null;
            }
            boolean foundObject = false;
            int iterator = 1;
            // Each pass scans one page, stops on a match, and otherwise follows the token; a null
            // token ends the search.
            while (props != null && !foundObject) {
                EUMLog.log("DEBUG", "NIC Function Iteration count=" + iterator);
                /*
                 * Search in each iteration for particular esx in the provided list
                 */
                for (ObjectContent oc : props.getObjects()) {
                    String path = null;
                    List<DynamicProperty> dps = oc.getPropSet();
                    if (dps == null) {
                        continue;
                    }
                    String registredHostname = null;
                    for (DynamicProperty dp : dps) {
                        path = dp.getName();
                        if (path.equals("config.network.pnic")) {
                            ArrayOfPhysicalNic value = (ArrayOfPhysicalNic) dp.getVal();
                            ArrayList<PhysicalNic> pnics = (ArrayList<PhysicalNic>) value.getPhysicalNic();
                            for (int i = 0; i < pnics.size(); i++) {
                                PhysicalNic pnic = pnics.get(i);
                                // A physical NIC without an IP spec yields null, which never
                                // equals name.
                                String ipAddress = pnic.getSpec().getIp() != null ? pnic.getSpec().getIp().getIpAddress() : null;
                                EUMLog.log("DEBUG", "Debug: ESX IPADDRESS pnic value=" + ipAddress + "  Searching ESX name="+ name);
                                // Exact string comparison, so name must be the address text
                                // exactly as the server reports it.
                                if (name.equals(ipAddress)) {
                                    esxMor = oc.getObj();
                                    foundObject = true;
                                    // This break leaves only the NIC loop; the other NIC property
                                    // of the same host may still be scanned, which can only set
                                    // esxMor to the same host again, and the check below ends the
                                    // host loop.
                                    break;
                                }
                            }
                        } else if (path.equals("config.network.vnic")) {
                            ArrayOfHostVirtualNic value = (ArrayOfHostVirtualNic) dp.getVal();
                            ArrayList<HostVirtualNic> vnics = (ArrayList<HostVirtualNic>) value.getHostVirtualNic();
                            for (int i = 0; i < vnics.size(); i++) {
                                HostVirtualNic vnic = vnics.get(i);
                                String ipAddress = vnic.getSpec().getIp().getIpAddress();
                                EUMLog.log("DEBUG", "Debug: ESX IPADDRESS vnic value=" + ipAddress + "  Searching ESX name="+ name);
                                if (ipAddress.equals(name)) {
                                    esxMor = oc.getObj();
                                    foundObject = true;
                                    break;
                                }
                            }
                        }
                    }// end of esx dps loop
                    if (foundObject) {
                        break;
                    }
                }// end of superloop

                if (foundObject) {
                    EUMLog.log("DEBUG", "Debug: ESX IPADDRESS matched, so returning esxmor " + name);
                    break;
                }
                // A non-null token means the server holds further pages for this retrieval.
                String token = props.getToken();
                if (token == null) {
                    EUMLog.log("DEBUG", "token is null at iteration=" + iterator + "for name-" + name);
                    break;
                }
                EUMLog.log("DEBUG", "Fetching next batch of data using token for NIC search, token=" + token+ ", iteration=" + iterator);
                // Fetches the next page with the token; the loop condition ends the search if this
                // returns null.
                props = vimPort.continueRetrievePropertiesEx(propColl, token);
                updateLastAccessedTime();
                iterator++;//keep track of iteration
            }

        } catch (Exception e) {
            // Logs and rethrows, so the caller sees the original exception after the finally block
            // runs.
            EUMLog.log("DEBUG", "Exception while NIC search, esxmor-"+name+", error-"+e.getMessage());
            throw e;
        } finally {
            // Errors while destroying the view are logged and swallowed so they do not replace the
            // search result or the exception already in flight.
            try {
                if (cViewRef != null) {
                    Long startTimeOfDestroyContainerTask = System.currentTimeMillis();
                    vimPort.destroyView(cViewRef);
                    printTimeTakenForCompletionOfTask(startTimeOfDestroyContainerTask, "TIme TakenTO Destroy container");
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "Exception while destroying the container" + name);
                e.printStackTrace();
            }
        }
        printTimeTakenForCompletionOfTask(startTimeOfSearchESXBasedonNIC, "Time taken for Search esx based on NIcs, name="+name);
        // Unlike the empty-first-page case, scanning every page without a match throws rather than
        // returning null.
        if (esxMor == null) {
            EUMLog.log("DEBUG", "Cannot find ESX MOR in search based on NICs");
            throw new ResourceNotFoundException("VMware resource not found");
        }
        return esxMor;
    }

    /**
     * Scans the objects of one page only; the caller follows tokens. A match is a "name" property
     * equal to name ignoring case, or, for HostSystem, any property value that
     * VMwareUtil.compareESXDetailsWithRegisterHostAddress accepts. The first match wins, and null
     * means no match on this page.
     */
    private ManagedObjectReference searchObjectinReturnedProperties(RetrieveResult props, String name, String objectType) {

        boolean foundObject = false;
        final Long startTime = System.currentTimeMillis();
        ManagedObjectReference mor = null;
        // Counts objects that have properties plus every property seen, starting from -1, and is
        // used only in the log line; two objects with one property each give 3.
        int count = -1;
        for (ObjectContent oc : props.getObjects()) {
            String path = null;
            List<DynamicProperty> dps = oc.getPropSet();
            if (dps != null) {
                count++;
                for (DynamicProperty dp : dps) {
                    path = dp.getName();
                    count++;
                    // Case-insensitive, so "ESX01" matches a host named "esx01"; a null value
                    // never matches.
                    if (path.equals("name") && name.equalsIgnoreCase((String) dp.getVal())) {
                        mor = oc.getObj();
                        foundObject = true;
                        break;
                    } else if ("HostSystem".equals(objectType) && VMwareUtil.compareESXDetailsWithRegisterHostAddress(name,(String) dp.getVal())) {
                        // special case for registered host addresses
                        mor = oc.getObj();
                        foundObject = true;
                        EUMLog.log("Debug","Found match with special case of hostsystem"+dp.getVal());
                        break;
                    }
                }
                if (foundObject) {
                    break;// break outer loop
                }
            }//end of loop for finding mor          
        }
        if(mor == null){
        	EUMLog.log("Debug", "Could not match name from all names of " + objectType+ ", count=" + count);
        }
        printTimeTakenForCompletionOfTask(startTime, "Time taken to Search object from objects of names");
        return mor;
    }

    /**
     * Requests only the "name" property of every object of objectType and returns the first match
     * found by searchObjectinReturnedProperties. With isESXPolling and HostSystem, the first host
     * of the first page is returned when that page has no match. Returns null when the first
     * retrieval is null or the last page is scanned without a match. The view is destroyed right
     * after the first page; later pages are requested by token alone.
     */
    private ManagedObjectReference searchMORbasedOnName(String objectType, boolean isIpV4Address, String name, final boolean isESXPolling) throws RuntimeFaultFaultMsg,
    		 InvalidPropertyFaultMsg {
       
        final Long timeToFetchNamesofAllObjects = System.currentTimeMillis();
        RetrieveResult props = null;
        ManagedObjectReference viewMgrRef = serviceContent.getViewManager();
        ManagedObjectReference propColl = serviceContent.getPropertyCollector();

        List<String> typeList = new ArrayList<String>();
        typeList.add(objectType);
        ManagedObjectReference cViewRef = null;
        try {
            final Long beforeContainerCreation = System.currentTimeMillis();
            cViewRef = vimPort.createContainerView(viewMgrRef, serviceContent.getRootFolder(), typeList, true);
            printTimeTakenForCompletionOfTask(beforeContainerCreation, "creation of Container");
            /*
             * Create the Object Spec
             */
            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(cViewRef);
            oSpec.setSkip(true);

            /*
             * Create the Traversal spec
             */
            TraversalSpec tSpec = new TraversalSpec();
            tSpec.setName("traverseEntities");
            tSpec.setPath("view");
            tSpec.setSkip(false);
            tSpec.setType("ContainerView");

            oSpec.getSelectSet().add(tSpec);

            /*
             * Create the Property Spec
             */
            PropertySpec pSpec = new PropertySpec();
            pSpec.setType(objectType);
            pSpec.getPathSet().add("name");
            /*
             * Create Property Filter Spec
             */
            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            fSpec.getObjectSet().add(oSpec);
            fSpec.getPropSet().add(pSpec);

            List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
            fSpecList.add(fSpec);
            RetrieveOptions retrieveOptions = new RetrieveOptions();
            // Page size from configuration, as in the NIC search.
            retrieveOptions.setMaxObjects(VMWareConfigUtil.getOffSetvalueToFetchVMwareResources());
            try {
                props = vimPort.retrievePropertiesEx(propColl, fSpecList, retrieveOptions);
                updateLastAccessedTime();
            } catch (Exception ipfm) {
                // Logged and rethrown after the finally block destroys the view.
                EUMLog.log("Debug","Exception while retriving properties" + name);
                throw ipfm;
            }
        } finally {
            try {
                if (cViewRef != null) {
                	 final Long destroyingContainer = System.currentTimeMillis();
                     vimPort.destroyView(cViewRef);
                     printTimeTakenForCompletionOfTask(destroyingContainer, "Destroying Container");
                }
            } catch (Exception e) {
            	EUMLog.log("Debug", "Exception while destroying the container" + name);
                e.printStackTrace();
            }
        }
        //keep track of nextpage until Obejct is found

        String sessionToken = props != null ? props.getToken() : null;
        int iterator = 1;
        ManagedObjectReference mor =null;
        try {
            do {
                EUMLog.log("Debug",  objectType + " Iteration count=" + iterator);
                if (props != null) {
                    if (props.getObjects() != null) {
                        EUMLog.log("Debug","Count of " + objectType + "resources is " + props.getObjects().size());
                    } else {
                        EUMLog.log("Debug","Got null inside props.getobject method " + objectType);
                    }
                } else {
                    EUMLog.log("Debug","Got null while searching objects of type " + objectType);
                    // Reached only for a null first result, since continued pages are checked by
                    // the loop condition.
                    return null;
                }
                mor = searchObjectinReturnedProperties(props, name,objectType);
                if (mor != null){
                    EUMLog.log("Debug",  objectType + "Returning MOR" + name);
                    return mor;          		        	           			
                }           		
                // esx polling case
                if ((props != null) && (mor == null) && isESXPolling && objectType.equals("HostSystem")) {
                    EUMLog.log("Debug","considering esxi polling case" + objectType);
                    mor = props.getObjects().get(0).getObj();
                    return mor;        			
                }
                // Measured from the start of the method, so the logged time grows with each page.
                printTimeTakenForCompletionOfTask(timeToFetchNamesofAllObjects, "TimeTaken to fetch all names of " + objectType);
                // No token means the last page has been scanned without a match.
                if (propColl == null || sessionToken == null) {
                    return null;
                }
                // Fetches the next page of names; the loop ends if the server returns null.
                props = vimPort.continueRetrievePropertiesEx(propColl, sessionToken);
                updateLastAccessedTime();
                sessionToken = props.getToken();
            } while (props != null);
        } catch (Exception e) {
        	EUMLog.log("Debug","Exception while trying to get the mor " + name);
            e.printStackTrace();
            throw e;
        }
        return null;
    }

    private void printTimeTakenForCompletionOfTask(Long startTime, String description) {
        // Converts milliseconds to seconds; 1500 ms is logged as "1.5sec".
        EUMLog.log("Debug", "Time taken for " + description + " = " + ((System.currentTimeMillis() - startTime) / 1000.0) + "sec");
    }

    // Finds the host whose NIC address matches the name and caches that host's IP addresses
    private ObjectContent checkHostNameInNic(RetrieveResult props, String name) {
        // Returns the first host that has both a NIC address equal to name and a name property,
        // and only after reading all of that host's properties, so the host name is known for the
        // cache key.
        ObjectContent result = null;
        final HashSet<String> cacheIPAddresses = new HashSet<String>();
        for (ObjectContent oc : props.getObjects()) {
            String path = null;
            List<DynamicProperty> dps = oc.getPropSet();
            if (dps != null) {
            	String registredHostname = null;
                for (DynamicProperty dp : dps) {
                    path = dp.getName();
                    // The name property is held as the cache key; because the key is used only
                    // after all of the host's properties are read, the order in which the server
                    // lists them does not matter.
                    if (path.equals("name")) {
                    	registredHostname = (String)dp.getVal();
                        continue;
                    }
                    if (path.equals("config.network.pnic")) {
                        ArrayOfPhysicalNic value = (ArrayOfPhysicalNic) dp.getVal();
                        ArrayList<PhysicalNic> pnics = (ArrayList<PhysicalNic>) value.getPhysicalNic();
                        for (int i = 0; i < pnics.size(); i++) {
                            PhysicalNic pnic = pnics.get(i);
                            String ipAddress = pnic.getSpec().getIp().getIpAddress();
                            EUMLog.log("Debug", "Debug: ESX IPADDRESS pnic value="+ ipAddress + "  Searching ESX name=" + name);
                            if(ipAddress.equals(name)){
                            	result = oc;                			 
                            }
                            // Empty address strings are not added to the cached set.
                            if(!ipAddress.isEmpty()){
                    			cacheIPAddresses.add(ipAddress);
                    		}
                        }
                    } else if (path.equals("config.network.vnic")) {
                        ArrayOfHostVirtualNic value = (ArrayOfHostVirtualNic) dp.getVal();
                        ArrayList<HostVirtualNic> vnics = (ArrayList<HostVirtualNic>) value.getHostVirtualNic();
                        for (int i = 0; i < vnics.size(); i++) {
                            HostVirtualNic vnic = vnics.get(i);
                            String ipAddress = vnic.getSpec().getIp().getIpAddress();
                            EUMLog.log("Debug", "Debug: ESX IPADDRESS vnic value="+ ipAddress + "  Searching ESX name=" + name);
                            if(ipAddress.equals(name)){
                            	result = oc;
                            }
                            if(!ipAddress.isEmpty()){
                    			cacheIPAddresses.add(ipAddress);
                    		}
                        }
                    }
                }
                // The cache under "ESX_HOST_IP_CACHE" is written only for a match with a known
                // host name, keyed by that name with the collected addresses as the value.
                if(result != null && registredHostname != null){                	
                	Cache<String, HashSet<String>> esxHostIPCache = CachedStorage.getCache("ESX_HOST_IP_CACHE");
                	esxHostIPCache.put(registredHostname, cacheIPAddresses);
                	return result;
                }
            }
        }
        // Reached when no host both matched and had a name; result then holds the last NIC match
        // found, or null.
        return result;
}
    /**
     * Reads one property of every object of objectType and returns a map from each object's
     * reference value to that property's value, keeping only objects whose reference value is in
     * id. Ids absent from the inventory are absent from the map, and a null first result returns
     * null. An InvalidPropertyFaultMsg becomes a plain Exception with a fixed message, and the
     * view is destroyed in the finally block.
     */
    public HashMap<String, String> fetchVirtualMachineNamesfromMORIds(final String objectType, final List<String> id, final String property) throws Exception {
        HashMap<String, String> vmInfo = new HashMap<String, String>();

        ManagedObjectReference viewMgrRef = serviceContent.getViewManager();
        ManagedObjectReference propColl = serviceContent.getPropertyCollector();

        List<String> typeList = new ArrayList<String>();
        typeList.add(objectType);
        ManagedObjectReference cViewRef = null;
        try {
            cViewRef = vimPort.createContainerView(viewMgrRef, serviceContent.getRootFolder(), typeList, true);

            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(cViewRef);
            oSpec.setSkip(true);

            TraversalSpec tSpec = new TraversalSpec();
            tSpec.setName("traverseEntities");
            tSpec.setPath("view");
            tSpec.setSkip(false);
            tSpec.setType("ContainerView");

            oSpec.getSelectSet().add(tSpec);

            PropertySpec pSpec = new PropertySpec();
            pSpec.setType(objectType);
            pSpec.getPathSet().add(property);

            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            fSpec.getObjectSet().add(oSpec);
            fSpec.getPropSet().add(pSpec);

            List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
            fSpecList.add(fSpec);
            // No page size is set, so paging follows the server's default and is handled by the
            // token loop below.
            RetrieveOptions retrieveOptions = new RetrieveOptions();
            RetrieveResult props = null;
            try {
                props = vimPort.retrievePropertiesEx(propColl, fSpecList, retrieveOptions);
                updateLastAccessedTime();
            } catch (InvalidPropertyFaultMsg ipfm) {
                throw new Exception("Property is not found on the object");
            }


            if (props == null) {
                return null;
            } else {
                while (props != null) {
                for (ObjectContent oc : props.getObjects()) {
                    String value = null;
                    String morID = oc.getObj().getValue();
                    List<DynamicProperty> dps = oc.getPropSet();
                    if (dps != null) {
                        for (DynamicProperty dp : dps) {
                            // The property value is cast to String, so it must be string-valued;
                            // id.contains scans the whole list for every object.
                            if (id.contains(morID)) {
                                value = (String) dp.getVal();
                                vmInfo.put(morID, value);
                            }
                        }
                    }

                }
                // Requests the next page while a token remains; a null token ends the loop.
                props = props.getToken() != null ? vimPort.continueRetrievePropertiesEx(propColl, props.getToken()) : null;
                updateLastAccessedTime();
                }
                return vmInfo;
            }

        } finally {
            try {
                if (cViewRef != null) {
                    vimPort.destroyView(cViewRef);
                }
            } catch (Exception e) {
                EUMLog.log("Debug", "Exception while destroying the container");
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches one property of one object and returns its value, or null when the result does not
     * contain that property. Any failure, including a null result from the server, is rethrown as
     * an unchecked RuntimeException wrapping the cause.
     */
    public Object retrieveObjectProperty(final ManagedObjectReference mOR, final String propertyName) {

        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(mOR);
        // Skip false so the object itself is reported, since there is no traversal.
        oSpec.setSkip(Boolean.FALSE);

        PropertySpec propertySpec = new PropertySpec();
        // All false restricts the result to the paths listed in the path set.
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setType(mOR.getType());
        propertySpec.getPathSet().add(propertyName);

        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.getObjectSet().add(oSpec);
        pfSpec.getPropSet().add(propertySpec);

        List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
        fSpecList.add(pfSpec);

        List<ObjectContent> oCont = null;
        try {
            oCont = vimPort.retrievePropertiesEx(serviceContent.getPropertyCollector(), fSpecList, new RetrieveOptions()).getObjects();
            updateLastAccessedTime();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (oCont != null) {
            for (ObjectContent oc : oCont) {
                List<DynamicProperty> dps = oc.getPropSet();
                for (DynamicProperty dp : dps) {
                    if (dp.getName().equals(propertyName)) {
                        return dp.getVal();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches the listed properties of one object in a single call with no paging and returns the
     * server's object list, which may be null. A SOAP fault whose message names this exact object
     * as deleted or not completely created becomes InvalidManagedObjectReference; other SOAP
     * faults are rethrown, and any other exception is wrapped in RuntimeException.
     */
    public List<ObjectContent> retrieveMultiplePropertiesofMOR(final ManagedObjectReference mOR, final String... propertyNames)
            throws InvalidManagedObjectReference, ServerSOAPFaultException, Exception {
        final Long startTimeOfTimetakentoFetchMulitpleProperties = System.currentTimeMillis();
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(mOR);
        oSpec.setSkip(Boolean.FALSE);

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setType(mOR.getType());
        // Every name becomes one path; an empty array leaves the path set empty.
        for (int i = 0; i < propertyNames.length; i++)
            propertySpec.getPathSet().add(propertyNames[i]);

        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.getObjectSet().add(oSpec);
        pfSpec.getPropSet().add(propertySpec);

        List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
        fSpecList.add(pfSpec);
        
        List<ObjectContent> oCont = null;

        try {
            oCont = vimPort.retrievePropertiesEx(serviceContent.getPropertyCollector(), fSpecList, new RetrieveOptions()).getObjects();
            updateLastAccessedTime();
        } catch (ServerSOAPFaultException exception) {
            EUMLog.log("Debug", "Exception occured while fetching mulitple properties" + exception);
            // For type VirtualMachine and value vm-42 this looks for "The object
            // 'vim.VirtualMachine:vm-42' has already been deleted or has not been completely
            // created".
            final String invalidMORMessage = "The object 'vim."+mOR.getType()+":" + mOR.getValue() + "' has already been deleted or has not been completely created";
            if (exception.getMessage().contains(invalidMORMessage)) {
                throw new InvalidManagedObjectReference(exception.getMessage());
            } else {
                throw exception;
            }
        } catch (Exception e) {
            EUMLog.log("Debug", "Exception occured while fetching mulitple properties" + e);
            throw new RuntimeException(e);
        }
        if(oCont == null){
            EUMLog.log("Debug", "properties are null");            
        }
        printTimeTakenForCompletionOfTask(startTimeOfTimetakentoFetchMulitpleProperties, "Timetaken for fetching mulitple properties of SIngle MOR");
        return oCont;
    }

    /**
     * Fetches the same properties for a list of specific objects, one filter spec per reference,
     * all sharing one PropertySpec whose type comes from the first reference. The list must
     * therefore be non-empty, and all references are expected to share the first one's type. All
     * pages are concatenated, and null is returned when the first result is null.
     */
    public List<ObjectContent> fetchMetrics(final List<ManagedObjectReference> objecs,final String... properties) throws Exception {

        ManagedObjectReference viewMgrRef = serviceContent.getViewManager();
        ManagedObjectReference propColl = serviceContent.getPropertyCollector();
             
        PropertySpec pSpec = new PropertySpec();
        // Throws IndexOutOfBoundsException for an empty list before any server call.
        pSpec.setType(objecs.get(0).getType());
        if (properties != null) {
            for (String property : properties) {
                pSpec.getPathSet().add(property);
            }
        }
        List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();

        for (ManagedObjectReference mor : objecs) {

            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(mor);
            oSpec.setSkip(Boolean.FALSE);
            fSpec.getObjectSet().add(oSpec);
            fSpec.getPropSet().add(pSpec);
            fSpecList.add(fSpec);

        }
        RetrieveOptions retrieveOptions = new RetrieveOptions();
        RetrieveResult props = vimPort.retrievePropertiesEx(propColl, fSpecList, retrieveOptions);
        updateLastAccessedTime();
        if (props != null) {
            // Copies the first page into a new list so the following pages can be appended to it.
            final List<ObjectContent> allObjects = new ArrayList<ObjectContent>(props.getObjects());
            while (props.getToken() != null) {
                props = vimPort.continueRetrievePropertiesEx(propColl, props.getToken());
                updateLastAccessedTime();
                allObjects.addAll(props.getObjects());
            }
            return allObjects;
        }
        return null;
    }

    /**
     * Returns every object of objectType under the root folder with the requested properties,
     * gathering all pages through recieveAllPropertiesEx, which returns null rather than an empty
     * list when nothing is found. The view is destroyed in the finally block even when retrieval
     * throws.
     */
    public List<ObjectContent> findAllObjects(final String objectType, final String... properties) throws Exception {

        ManagedObjectReference viewMgrRef = serviceContent.getViewManager();
        ManagedObjectReference propColl = serviceContent.getPropertyCollector();

        List<String> typeList = new ArrayList<String>();
        typeList.add(objectType);
        ManagedObjectReference cViewRef = null;
        try {
            cViewRef = vimPort.createContainerView(viewMgrRef, serviceContent.getRootFolder(), typeList, true);

            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(cViewRef);
            oSpec.setSkip(true);

            TraversalSpec tSpec = new TraversalSpec();
            tSpec.setName("traverseEntities");
            tSpec.setPath("view");
            tSpec.setSkip(false);
            tSpec.setType("ContainerView");

            oSpec.getSelectSet().add(tSpec);

            PropertySpec pSpec = new PropertySpec();
            pSpec.setType(objectType);
            // A null properties array leaves the path set empty instead of failing.
            if (properties != null) {
                for (String property : properties) {
                    pSpec.getPathSet().add(property);
                }
            }

            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            fSpec.getObjectSet().add(oSpec);
            fSpec.getPropSet().add(pSpec);

            List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
            fSpecList.add(fSpec);

            RetrieveOptions retrieveOptions = new RetrieveOptions();
            return recieveAllPropertiesEx(propColl, fSpecList, retrieveOptions);
        } finally {
            try {
                if (cViewRef != null) {
                    vimPort.destroyView(cViewRef);
                }
            } catch (Exception e) {
                EUMLog.log("Debug", "Exception occured while clearing the container");
                e.printStackTrace();
            }
        }
    }


    /**
     * Repeats continueRetrievePropertiesEx while a token is returned and collects every page.
     * Pages of 100, 100 and 37 objects mean three calls, 237 objects and a final iterator of 3.
     * The access time is updated once, after the last page, and an empty collection is returned as
     * null.
     */
    private List<ObjectContent> recieveAllPropertiesEx(final ManagedObjectReference propColl, final List<PropertyFilterSpec> fSpecList, final RetrieveOptions retrieveOptions) throws Exception {
        final List<ObjectContent> allObjects = new ArrayList<ObjectContent>();
        int iterator = 1;
        try {
            RetrieveResult props = vimPort.retrievePropertiesEx(propColl, fSpecList, retrieveOptions);
            while (props != null) {
                allObjects.addAll(props.getObjects());
                EUMLog.log("Debug", "retrievePropertiesEx attempt " + iterator + " size: " + props.getObjects().size());
                String token = props.getToken();
                if (token == null) {
                    /*
                     *  Pagination limit not found.
                     * No more objects
                     */
                    
                    break;
                } else {
                    EUMLog.log("Debug", "Pagination limit detected. Token for additional retrieval found in attempt: " + iterator);
                    props = vimPort.continueRetrievePropertiesEx(propColl, token);
                    iterator++;
                }
            }
            // Runs only when every page was fetched without an exception.
            updateLastAccessedTime();
        } catch (Exception e) {
            EUMLog.log("Debug", "Exception in recieveAllPropertiesEx");
            e.printStackTrace();
            // Logs and rethrows, so the caller's finally block still destroys the view.
            throw e;
        }
        return allObjects.size() > 0 ? allObjects : null;
    }

    /**
     * Like the other findAllObjects, but it takes the view manager and property collector from the
     * given ServiceContent and roots the recursive view at mor instead of the root folder, while
     * still calling through this connection's vimPort. It returns an empty list, not null, when
     * the server returns no objects, and updates the access time after each page.
     */
    public List<ObjectContent> findAllObjects(final String objectType, ServiceContent sc, ManagedObjectReference mor, final String... properties) throws Exception {

        ManagedObjectReference viewMgrRef = sc.getViewManager();
        ManagedObjectReference propColl = sc.getPropertyCollector();

        List<String> typeList = new ArrayList<String>();
        typeList.add(objectType);
        ManagedObjectReference cViewRef = null;
        try {
            cViewRef = vimPort.createContainerView(viewMgrRef, mor, typeList, true);

            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(cViewRef);
            oSpec.setSkip(true);

            TraversalSpec tSpec = new TraversalSpec();
            tSpec.setName("traverseEntities");
            tSpec.setPath("view");
            tSpec.setSkip(false);
            tSpec.setType("ContainerView");

            oSpec.getSelectSet().add(tSpec);

            PropertySpec pSpec = new PropertySpec();
            pSpec.setType(objectType);
            if (properties != null) {
                for (String property : properties) {
                    pSpec.getPathSet().add(property);
                }
            }

            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            fSpec.getObjectSet().add(oSpec);
            fSpec.getPropSet().add(pSpec);

            List<PropertyFilterSpec> fSpecList = new ArrayList<PropertyFilterSpec>();
            fSpecList.add(fSpec);

            RetrieveOptions retrieveOptions = new RetrieveOptions();

            RetrieveResult props = vimPort.retrievePropertiesEx(propColl, fSpecList, retrieveOptions);

            updateLastAccessedTime();
            if (props == null) {
                return null;
            } else {
                // Copies the first page so later pages can be appended.
                final List<ObjectContent> allObjects = new ArrayList<ObjectContent>(props.getObjects());
                while (props.getToken() != null) {
                    props = vimPort.continueRetrievePropertiesEx(propColl, props.getToken());
                    updateLastAccessedTime();
                    allObjects.addAll(props.getObjects());
                }
                return allObjects;
            }
        } finally {
            try {
                if (cViewRef != null) {
                    vimPort.destroyView(cViewRef);
                }
            } catch (Exception e) {
            	EUMLog.log("Debug", "Exception while destroying the container");
                e.printStackTrace();
            }
        }
    }

    public long getLastConnectionGivenTime() {
        return lastConnectionGivenTime;
    }

    /**
     * Stores the caller's timestamp as given, with no checks.
     */
    public void setLastConnectionGivenTime(long lastConnectionGivenTime) {
        this.lastConnectionGivenTime = lastConnectionGivenTime;
    }
}

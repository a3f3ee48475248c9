// Stands in for a vCenter server behind the vSphere web-services bindings (vim25): the port that VimService hands out.
// It answers the operations from the inventory file of the endpoint it is pointed at (see StandInInventory), looked
// up on each call: a server without an inventory file is unreachable, Login checks the user name and password of the
// inventory, and power operations change the virtual machine in the inventory and write it back.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.xml.ws.Binding;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.EndpointReference;

import org.w3c.dom.Element;

class StandInVimPort implements VimPortType, BindingProvider {

    private final Map<String, Object> requestContext = new HashMap<String, Object>();
    private final Map<String, Object> responseContext = new HashMap<String, Object>();
    private StandInInventory inventory;
    private UserSession session;
    private int counter;
    private final Map<String, List<ManagedObjectReference>> views = new HashMap<String, List<ManagedObjectReference>>();
    private final Map<String, HistoryCollector> collectors = new HashMap<String, HistoryCollector>();
    private final Map<String, List<ObjectContent>> pages = new HashMap<String, List<ObjectContent>>();
    private final Map<String, Integer> pageSizes = new HashMap<String, Integer>();

    // The events or tasks a history collector holds, oldest first, and its read position
    private static class HistoryCollector {
        final List<Object> items = new ArrayList<Object>();
        int position;
    }

    public Map<String, Object> getRequestContext() { return requestContext; }
    public Map<String, Object> getResponseContext() { return responseContext; }
    public Binding getBinding() { return null; }
    public EndpointReference getEndpointReference() { return null; }
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) { return null; }

    private StandInInventory inventory() throws RuntimeFaultFaultMsg {
        try {
            inventory = StandInInventory.forEndpoint((String) requestContext.get(ENDPOINT_ADDRESS_PROPERTY));
        } catch (Exception e) {
            throw new RuntimeFaultFaultMsg(e.toString());
        }
        if (inventory == null) {
            throw new RuntimeFaultFaultMsg("No vCenter server is reachable at " + requestContext.get(ENDPOINT_ADDRESS_PROPERTY));
        }
        return inventory;
    }

    private StandInInventory loggedIn() throws RuntimeFaultFaultMsg {
        if (session == null) {
            throw new RuntimeFaultFaultMsg("The session is not authenticated.");
        }
        return inventory();
    }

    private ManagedObjectReference newMor(String type) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.type = type;
        mor.value = "session[" + System.identityHashCode(this) + "]" + (++counter);
        return mor;
    }

    private static RuntimeFaultFaultMsg fault(Exception e) {
        return new RuntimeFaultFaultMsg(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = inventory();
        synchronized (inventory) {
            try {
                ServiceContent content = new ServiceContent();
                Element about = StandInInventory.children(inventory.root(), "about").stream().findFirst().orElse(null);
                content.about = about == null ? new AboutInfo() : (AboutInfo) inventory.build(about, AboutInfo.class);
                for (Element object : inventory.objects()) {
                    if (object.getTagName().equals("Folder") && !object.hasAttribute("parent")) {
                        content.rootFolder = inventory.mor(object);
                        break;
                    }
                }
                content.propertyCollector = manager(inventory, "PropertyCollector", "propertyCollector");
                content.viewManager = manager(inventory, "ViewManager", "ViewManager");
                content.sessionManager = manager(inventory, "SessionManager", "SessionManager");
                content.taskManager = manager(inventory, "TaskManager", "TaskManager");
                content.eventManager = manager(inventory, "EventManager", "EventManager");
                content.perfManager = manager(inventory, "PerfManager", "PerfMgr");
                return content;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    private static ManagedObjectReference manager(StandInInventory inventory, String type, String defaultId) {
        Element object = inventory.objectOfType(type);
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.type = type;
        mor.value = object == null ? defaultId : object.getAttribute("id");
        return mor;
    }

    public UserSession login(ManagedObjectReference _this, String userName, String password, String locale) throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
        StandInInventory inventory = inventory();
        synchronized (inventory) {
            Element root = inventory.root();
            if (userName == null || !userName.equals(root.getAttribute("userName")) || password == null || !password.equals(root.getAttribute("password"))) {
                throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
            }
            session = new UserSession();
            session.key = UUID.randomUUID().toString();
            session.userName = userName;
            session.fullName = userName;
            session.loginTime = StandInInventory.now();
            session.lastActiveTime = session.loginTime;
            session.ipAddress = "127.0.0.1";
            session.userAgent = "JAX-WS RI";
            inventory.liveSessions.add(session);
            return session;
        }
    }

    public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            inventory.liveSessions.remove(session);
            session = null;
        }
    }

    public void terminateSession(ManagedObjectReference _this, List<String> sessionId) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            inventory.liveSessions.removeIf(s -> sessionId.contains(s.key));
            Element manager = inventory.objectOfType("SessionManager");
            if (manager != null) {
                for (Element list : StandInInventory.children(manager, "sessionList")) {
                    for (Element item : StandInInventory.children(list, null)) {
                        if (sessionId.contains(item.getAttribute("key"))) {
                            list.removeChild(item);
                        }
                    }
                }
            }
        }
    }

    public XMLGregorianCalendar currentTime(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        loggedIn();
        return StandInInventory.now();
    }

    public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            Element containerObject = inventory.object(container.getValue());
            List<ManagedObjectReference> view = new ArrayList<ManagedObjectReference>();
            for (Element object : inventory.objects()) {
                if (inventory.isEntity(object) && inventory.isUnder(object, containerObject, !recursive)
                        && (type.isEmpty() || type.stream().anyMatch(t -> StandInInventory.isA(object.getTagName(), t)))) {
                    view.add(inventory.mor(object));
                }
            }
            ManagedObjectReference mor = newMor("ContainerView");
            views.put(mor.getValue(), view);
            return mor;
        }
    }

    public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        loggedIn();
        views.remove(_this.getValue());
    }

    public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        List<ObjectContent> objects = retrieveProperties(_this, specSet);
        if (objects.isEmpty()) {
            return null;
        }
        return page(objects, options == null || options.maxObjects == null ? 0 : options.maxObjects);
    }

    private RetrieveResult page(List<ObjectContent> objects, int maxObjects) {
        RetrieveResult result = new RetrieveResult();
        if (maxObjects <= 0 || objects.size() <= maxObjects) {
            result.getObjects().addAll(objects);
        } else {
            result.getObjects().addAll(objects.subList(0, maxObjects));
            result.token = String.valueOf(++counter);
            pages.put(result.token, new ArrayList<ObjectContent>(objects.subList(maxObjects, objects.size())));
            pageSizes.put(result.token, maxObjects);
        }
        return result;
    }

    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        loggedIn();
        List<ObjectContent> rest = pages.remove(token);
        if (rest == null) {
            throw new InvalidPropertyFaultMsg("Unknown retrieval token " + token);
        }
        return page(rest, pageSizes.remove(token));
    }

    public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                List<ObjectContent> result = new ArrayList<ObjectContent>();
                for (PropertyFilterSpec spec : specSet) {
                    Map<String, ManagedObjectReference> selected = new LinkedHashMap<String, ManagedObjectReference>();
                    for (ObjectSpec objectSpec : spec.getObjectSet()) {
                        Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
                        nameTraversals(objectSpec.getSelectSet(), named);
                        if (!Boolean.TRUE.equals(objectSpec.skip)) {
                            selected.put(objectSpec.obj.getValue(), objectSpec.obj);
                        }
                        traverse(objectSpec.obj, objectSpec.getSelectSet(), named, selected, new java.util.HashSet<String>());
                    }
                    for (ManagedObjectReference mor : selected.values()) {
                        ObjectContent content = content(mor, spec.getPropSet());
                        if (content != null) {
                            result.add(content);
                        }
                    }
                }
                return result;
            } catch (RuntimeFaultFaultMsg e) {
                throw e;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    private static void nameTraversals(List<SelectionSpec> selectSet, Map<String, TraversalSpec> named) {
        for (SelectionSpec spec : selectSet) {
            if (spec instanceof TraversalSpec && spec.name != null && !named.containsKey(spec.name)) {
                named.put(spec.name, (TraversalSpec) spec);
                nameTraversals(((TraversalSpec) spec).getSelectSet(), named);
            }
        }
    }

    private void traverse(ManagedObjectReference from, List<SelectionSpec> selectSet, Map<String, TraversalSpec> named, Map<String, ManagedObjectReference> selected, java.util.Set<String> done) throws Exception {
        for (SelectionSpec spec : selectSet) {
            TraversalSpec traversal = spec instanceof TraversalSpec ? (TraversalSpec) spec : named.get(spec.name);
            if (traversal == null || from.getType() == null || !StandInInventory.isA(from.getType(), traversal.type) || !done.add(from.getValue() + "/" + traversal.path)) {
                continue;
            }
            for (ManagedObjectReference target : references(value(from, traversal.path))) {
                if (!Boolean.TRUE.equals(traversal.skip)) {
                    selected.put(target.getValue(), target);
                }
                traverse(target, traversal.getSelectSet(), named, selected, done);
            }
        }
    }

    private static List<ManagedObjectReference> references(Object value) {
        if (value instanceof ManagedObjectReference) {
            return List.of((ManagedObjectReference) value);
        }
        return value instanceof ArrayOfManagedObjectReference ? ((ArrayOfManagedObjectReference) value).getManagedObjectReference() : List.of();
    }

    private ObjectContent content(ManagedObjectReference mor, List<PropertySpec> propertySpecs) throws Exception {
        List<String> paths = new ArrayList<String>();
        boolean matched = false;
        Element object = inventory.object(mor.getValue());
        for (PropertySpec propertySpec : propertySpecs) {
            if (mor.getType() != null && (StandInInventory.isA(mor.getType(), propertySpec.type)
                    || ("ManagedEntity".equals(propertySpec.type) && object != null && inventory.isEntity(object)))) {
                matched = true;
                paths.addAll(Boolean.TRUE.equals(propertySpec.all) && object != null ? inventory.propertyNames(object) : propertySpec.getPathSet());
            }
        }
        if (!matched) {
            return null;
        }
        ObjectContent content = new ObjectContent();
        content.obj = mor;
        for (String path : paths) {
            Object value = value(mor, path);
            if (value != null) {
                DynamicProperty property = new DynamicProperty();
                property.name = path;
                property.val = value;
                content.getPropSet().add(property);
            }
        }
        return content;
    }

    // A property of an object; the view of a container view, the current session and the session list are the server's own
    private Object value(ManagedObjectReference mor, String path) throws Exception {
        if ("ContainerView".equals(mor.getType())) {
            return path.equals("view") && views.containsKey(mor.getValue()) ? StandInInventory.arrayOf(ManagedObjectReference.class, views.get(mor.getValue())) : null;
        }
        Element object = inventory.object(mor.getValue());
        if ("SessionManager".equals(mor.getType()) && path.equals("currentSession")) {
            return session;
        }
        Object value = object == null ? null : inventory.property(object, path);
        if ("SessionManager".equals(mor.getType()) && path.equals("sessionList")) {
            ArrayOfUserSession sessions = value == null ? new ArrayOfUserSession() : (ArrayOfUserSession) value;
            sessions.getUserSession().addAll(inventory.liveSessions);
            return sessions;
        }
        return value;
    }

    public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                Map<String, Integer> counterKeys = new HashMap<String, Integer>();
                Object counters = value(_this, "perfCounter");
                if (counters != null) {
                    for (PerfCounterInfo counter : ((ArrayOfPerfCounterInfo) counters).getPerfCounterInfo()) {
                        counterKeys.put((counter.groupInfo.key + "." + counter.nameInfo.key + "." + counter.rollupType.value()).toLowerCase(), counter.key);
                    }
                }
                List<PerfEntityMetricBase> result = new ArrayList<PerfEntityMetricBase>();
                for (PerfQuerySpec spec : querySpec) {
                    PerfEntityMetricCSV metric = new PerfEntityMetricCSV();
                    metric.entity = spec.entity;
                    int samples = 0;
                    for (Element sample : StandInInventory.children(inventory.root(), "sample")) {
                        Integer key = counterKeys.get(sample.getAttribute("counter").toLowerCase());
                        String instance = sample.getAttribute("instance");
                        if (key == null || !sample.getAttribute("entity").equals(spec.entity.getValue())
                                || !(spec.getMetricId().isEmpty() || spec.getMetricId().stream().anyMatch(id -> id.counterId == key && ("*".equals(id.instance) || instance.equals(id.instance))))) {
                            continue;
                        }
                        List<String> values = new ArrayList<String>(List.of(sample.getTextContent().trim().split("\\s*,\\s*")));
                        if (spec.maxSample != null && spec.maxSample > 0 && values.size() > spec.maxSample) {
                            values = values.subList(values.size() - spec.maxSample, values.size());
                        }
                        PerfMetricSeriesCSV series = new PerfMetricSeriesCSV();
                        series.id = new PerfMetricId();
                        series.id.counterId = key;
                        series.id.instance = instance;
                        series.value = String.join(",", values);
                        metric.getValue().add(series);
                        samples = Math.max(samples, values.size());
                    }
                    // interval,timestamp pairs of the samples, the newest one now
                    int interval = spec.intervalId == null ? 20 : spec.intervalId;
                    StringBuilder sampleInfo = new StringBuilder();
                    for (int i = samples - 1; i >= 0; i--) {
                        XMLGregorianCalendar time = StandInInventory.now();
                        time.add(javax.xml.datatype.DatatypeFactory.newInstance().newDuration(-1000L * interval * i));
                        sampleInfo.append(sampleInfo.length() == 0 ? "" : ",").append(interval).append(',').append(time.toXMLFormat());
                    }
                    metric.sampleInfoCSV = sampleInfo.toString();
                    result.add(metric);
                }
                return result;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    public ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                HistoryCollector collector = new HistoryCollector();
                for (Element element : StandInInventory.children(inventory.root(), "event")) {
                    Event event = (Event) inventory.build(element, Event.class);
                    boolean ofType = filter.getEventTypeId().isEmpty() || filter.getEventTypeId().contains(event.getClass().getSimpleName());
                    boolean ofEntity = filter.entity == null || concerns(inventory, filter.entity.entity, filter.entity.recursion == null ? "all" : filter.entity.recursion.value(),
                            event.vm == null ? null : event.vm.vm, event.host == null ? null : event.host.host, event.ds == null ? null : event.ds.datastore);
                    if (ofType && ofEntity && (filter.time == null || within(event.createdTime, filter.time.beginTime, filter.time.endTime))) {
                        collector.items.add(event);
                    }
                }
                ManagedObjectReference mor = newMor("EventHistoryCollector");
                collectors.put(mor.getValue(), collector);
                return mor;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    public ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                HistoryCollector collector = new HistoryCollector();
                for (Element task : inventory.objects()) {
                    if (!task.getTagName().equals("Task") || StandInInventory.children(task, "info").isEmpty()) {
                        continue;
                    }
                    TaskInfo info = (TaskInfo) inventory.build(StandInInventory.children(task, "info").get(0), TaskInfo.class);
                    XMLGregorianCalendar time = info.queueTime;
                    if (filter.time != null && filter.time.timeType == TaskFilterSpecTimeOption.STARTED_TIME) {
                        time = info.startTime;
                    } else if (filter.time != null && filter.time.timeType == TaskFilterSpecTimeOption.COMPLETED_TIME) {
                        time = info.completeTime;
                    }
                    if ((filter.entity == null || concerns(inventory, filter.entity.entity, filter.entity.recursion == null ? "all" : filter.entity.recursion.value(), info.entity))
                            && (filter.time == null || within(time, filter.time.beginTime, filter.time.endTime))) {
                        collector.items.add(info);
                    }
                }
                ManagedObjectReference mor = newMor("TaskHistoryCollector");
                collectors.put(mor.getValue(), collector);
                return mor;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    // Whether an item about these objects belongs to the entity, with its children or all below it as the recursion says
    private static boolean concerns(StandInInventory inventory, ManagedObjectReference entity, String recursion, ManagedObjectReference... about) {
        Element wanted = entity == null ? null : inventory.object(entity.getValue());
        for (ManagedObjectReference mor : about) {
            if (mor == null || entity == null) {
                continue;
            }
            Element object = inventory.object(mor.getValue());
            if ((!recursion.equals("children") && mor.getValue().equals(entity.getValue()))
                    || (!recursion.equals("self") && object != null && wanted != null && inventory.isUnder(object, wanted, recursion.equals("children")))) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(XMLGregorianCalendar time, XMLGregorianCalendar begin, XMLGregorianCalendar end) {
        long millis = time == null ? 0 : time.toGregorianCalendar().getTimeInMillis();
        return time != null && (begin == null || millis >= begin.toGregorianCalendar().getTimeInMillis()) && (end == null || millis <= end.toGregorianCalendar().getTimeInMillis());
    }

    private HistoryCollector collector(ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
        loggedIn();
        HistoryCollector collector = collectors.get(mor.getValue());
        if (collector == null) {
            throw new RuntimeFaultFaultMsg("The object '" + mor.getType() + ":" + mor.getValue() + "' has already been deleted or has not been completely created");
        }
        return collector;
    }

    // Reads newer items from the position on, and moves the position past them
    private List<Object> readNext(ManagedObjectReference mor, int maxCount) throws RuntimeFaultFaultMsg {
        HistoryCollector collector = collector(mor);
        int end = Math.min(collector.items.size(), collector.position + maxCount);
        List<Object> page = new ArrayList<Object>(collector.items.subList(collector.position, end));
        collector.position = end;
        return page;
    }

    // Reads older items back from the position, newest first, and moves the position before them
    private List<Object> readPrevious(ManagedObjectReference mor, int maxCount) throws RuntimeFaultFaultMsg {
        HistoryCollector collector = collector(mor);
        int start = Math.max(0, collector.position - maxCount);
        List<Object> page = new ArrayList<Object>(collector.items.subList(start, collector.position));
        java.util.Collections.reverse(page);
        collector.position = start;
        return page;
    }

    @SuppressWarnings("unchecked")
    public List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { return (List<Event>) (List<?>) readNext(_this, maxCount); }
    @SuppressWarnings("unchecked")
    public List<Event> readPreviousEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { return (List<Event>) (List<?>) readPrevious(_this, maxCount); }
    @SuppressWarnings("unchecked")
    public List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { return (List<TaskInfo>) (List<?>) readNext(_this, maxCount); }
    @SuppressWarnings("unchecked")
    public List<TaskInfo> readPreviousTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg { return (List<TaskInfo>) (List<?>) readPrevious(_this, maxCount); }

    // Places the position before the latest page (the newest ten items)
    public void resetCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        HistoryCollector collector = collector(_this);
        collector.position = Math.max(0, collector.items.size() - 10);
    }

    public void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        collector(_this);
        collectors.remove(_this.getValue());
    }

    // The folders of the datastore below the path, with their files, as the result of a finished task
    public ManagedObjectReference searchDatastoreSubFoldersTask(ManagedObjectReference _this, String datastorePath, HostDatastoreBrowserSearchSpec searchSpec) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            Element browser = inventory.object(_this.getValue());
            if (browser == null) {
                throw new InvalidDatastoreFaultMsg("Invalid datastore path '" + datastorePath + "'.");
            }
            Element task = inventory.newTask("SearchDatastoreSubFolders_Task", _this, false);
            Element result = inventory.newElement("result");
            result.setAttribute("class", "ArrayOfHostDatastoreBrowserSearchResults");
            for (Element folder : StandInInventory.children(browser, "searchResults")) {
                if (folder.getAttribute("folderPath").startsWith(datastorePath)) {
                    result.appendChild(result.getOwnerDocument().renameNode(folder.cloneNode(true), null, "hostDatastoreBrowserSearchResults"));
                }
            }
            StandInInventory.children(task, "info").get(0).appendChild(result);
            return inventory.mor(task);
        }
    }

    public ClusterResourceUsageSummary getResourceUsage(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                Element cluster = inventory.object(_this.getValue());
                Element usage = cluster == null ? null : StandInInventory.children(cluster, "resourceUsage").stream().findFirst().orElse(null);
                return usage == null ? new ClusterResourceUsageSummary() : (ClusterResourceUsageSummary) inventory.build(usage, ClusterResourceUsageSummary.class);
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    // The summary of the host, of its virtual machines and of its datastores
    public HostConnectInfo queryHostConnectionInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                HostConnectInfo info = new HostConnectInfo();
                info.host = (HostListSummary) value(_this, "summary");
                for (ManagedObjectReference vm : references(value(_this, "vm"))) {
                    info.getVm().add((VirtualMachineSummary) value(vm, "summary"));
                }
                for (ManagedObjectReference datastore : references(value(_this, "datastore"))) {
                    HostDatastoreConnectInfo datastoreInfo = new HostDatastoreConnectInfo();
                    datastoreInfo.summary = (DatastoreSummary) value(datastore, "summary");
                    info.getDatastore().add(datastoreInfo);
                }
                return info;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    public ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
        return power(_this, "PowerOnVM_Task", "poweredOff", "poweredOn");
    }

    public ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
        return power(_this, "PowerOffVM_Task", "poweredOn", "poweredOff");
    }

    public ManagedObjectReference resetVMTask(ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
        return power(_this, "ResetVM_Task", "poweredOn", "poweredOn");
    }

    // Moves every powerState of the virtual machine from one state to the other and records the task; a machine in
    // another state gets a failed task
    private ManagedObjectReference power(ManagedObjectReference vm, String operation, String from, String to) throws RuntimeFaultFaultMsg {
        StandInInventory inventory = loggedIn();
        synchronized (inventory) {
            try {
                Element object = inventory.object(vm.getValue());
                if (object == null || !object.getTagName().equals("VirtualMachine")) {
                    throw new RuntimeFaultFaultMsg("The object '" + vm.getType() + ":" + vm.getValue() + "' has already been deleted or has not been completely created");
                }
                Object state = inventory.property(object, "runtime.powerState");
                Element task = inventory.newTask(operation, vm, true);
                Element info = StandInInventory.children(task, "info").get(0);
                info.setAttribute("entityName", String.valueOf(inventory.property(object, "name")));
                if (state != null && !from.equals(((VirtualMachinePowerState) state).value())) {
                    info.setAttribute("state", "error");
                    Element error = inventory.newElement("error");
                    error.setAttribute("localizedMessage", "The attempted operation cannot be performed in the current state (" + ((VirtualMachinePowerState) state).value() + ").");
                    info.appendChild(error);
                } else {
                    setPowerState(object, to);
                }
                inventory.save();
                return inventory.mor(task);
            } catch (RuntimeFaultFaultMsg e) {
                throw e;
            } catch (Exception e) {
                throw fault(e);
            }
        }
    }

    private static void setPowerState(Element element, String state) {
        if (element.hasAttribute("powerState")) {
            element.setAttribute("powerState", state);
        }
        for (Element child : StandInInventory.children(element, null)) {
            if (child.getTagName().equals("powerState")) {
                child.setTextContent(state);
            } else {
                setPowerState(child, state);
            }
        }
    }
}

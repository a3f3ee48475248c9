/*
 * Collects recent event data for one VMware virtual machine and returns it inside a
 * MetricsManager. The constructor rejects VMs that are in discovery or unavailable.
 * collectAllMetrics then opens a connection through VMwareConnectionHolder, reads the server's
 * current time, resolves the VM's managed object and runs event collection, and it closes the
 * connection afterwards whatever happens. Event and task collection each build a server-side
 * history collector limited to the VM and to the last poll interval, read up to 100 entries, store
 * a JSON summary in collectedData and destroy the collector in a finally block. Severity lookup
 * tables are cached in static MetricsUtil fields, so every instance shares them.
 */
package com.calvodex.eum.vmware.metrics.virtualmachine;

import com.google.gson.Gson;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.metrics.Configuration;
import com.calvodex.eum.vmware.metrics.MetricsCollector;
import com.calvodex.eum.vmware.metrics.MetricsManager;
import com.calvodex.eum.vmware.metrics.MetricsUtil;
import com.calvodex.eum.vmware.metrics.events.VMwareEventBean;
import com.calvodex.eum.vmware.metrics.events.VMwareEventMetaDataBean;
import com.calvodex.eum.vmware.metrics.task.VMwareTaskInfoBean;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescription;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskDescription;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.TaskInfo;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class VMwareVMMetricsCollector implements MetricsCollector {

    /**
     * Each of these exceptions is a single static instance thrown again on every call, so its
     * stack trace records class initialization rather than the method that threw it.
     */
    private static final Exception NOT_APPLICABLE_EXCEPTION = new Exception("This metrics cannot be collected. It is not applicable for ESXi host right now.");

    private static final Exception VM_IN_DISCOVERY_EXCEPTION = new Exception("Virtual Machine is currently in discovery state, cannot collect this metrics right now.");

    private static final Exception VM_UNAVAILABLE_EXCEPTION = new Exception("Virtual Machine is currently unavailable/in down state, cannot collect this metrics right now.");

    /**
     * Assigned only by openConnection; every other collecting method dereferences it, so they must
     * run after a successful openConnection.
     */
    private VMwareConnection connection;

    /**
     * Holds the constructor argument cast to VMwareVMConfiguration, so a different Configuration
     * subtype fails in the constructor with a ClassCastException.
     */
    private VMwareVMConfiguration configuration;

    // managed object reference for target VM
    private ManagedObjectReference objRef;

    // stores current timestamp of target ESX host
    private XMLGregorianCalendar currentTime;

    // event manager reference object of target ESX host
    private ManagedObjectReference eventManagerRef;

    // event collector reference object of target ESX host. It is used as filter on event manager of target ESX host.
    private ManagedObjectReference eventHistoryCollectorRef;

    // task manager reference of target ESX host
    private ManagedObjectReference taskManagerRef;

    // task collector reference object of target ESX host. It is used as filter on task manager of target ESX host.
    private ManagedObjectReference taskHistoryCollectorRef;

    // stores collected metrics data of target VM
    private HashMap<String, String> collectedData = new LinkedHashMap<>();

    /**
     * Both checks run before any connection is made, so a VM in discovery, or one whose
     * availability is exactly 0, never reaches the server.
     */
    public VMwareVMMetricsCollector(Configuration configuration) throws Exception {
        this.configuration = (VMwareVMConfiguration) configuration;
        if (this.configuration.getIsDiscovery()) {
            throw VM_IN_DISCOVERY_EXCEPTION;
        }
        if (this.configuration.getAvailability() == 0) {
            throw VM_UNAVAILABLE_EXCEPTION;
        }
    }

    /**
     * A vCenter credential connects to the vCenter host name, and any other credential connects to
     * the host name directly; the port string must parse as an int or Integer.parseInt throws
     * NumberFormatException.
     */
    private void openConnection() throws Exception {
        if (configuration.getCredential().isVCenterCredential()) {
            connection = (VMwareConnectionHolder.getInstance().getConnection(VMWareCredential.getCredential(
                    configuration.getCredential().getvCenterHostName(), Integer.parseInt(configuration.getCredential().getPort()),
                    configuration.getCredential().getUserName(), configuration.getCredential().getPassword(),
                    true))).getConnection();
        } else {
            connection = (VMwareConnectionHolder.getInstance().getConnection(VMWareCredential.getCredential(
                    configuration.getCredential().getHostName(), Integer.parseInt(configuration.getCredential().getPort()),
                    configuration.getCredential().getUserName(), configuration.getCredential().getPassword(),
                    false))).getConnection();
        }
        // The poll window is measured from the server's clock, not the local one, so clock drift
        // on the agent does not shift which events are selected.
        currentTime = connection.getVimPort().currentTime(connection.getServiceInstance());
    }

    /**
     * Failures are printed and swallowed so that a close error never replaces the result or
     * exception of the collection; this includes a NullPointerException when openConnection failed
     * before assigning connection.
     */
    private void closeConnection() throws Exception {
        try {
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the VM up by the "VirtualMachine" type and the configured entity name; a null result
     * becomes an exception naming the entity, so later steps can rely on objRef being set.
     */
    private void findVMObject() throws Exception {
        ObjectContent obj = connection.findObject("VirtualMachine", configuration.getEntityName());
        if (obj == null) {
            throw new Exception(configuration.getEntityName() + " not available.");
        }
        objRef = obj.getObj();
    }

    /**
     * Query events of the last poll interval
     *
     * @throws Exception
     */
    private String queryEvents() throws Exception {
        // The collector is reset, then the readNextEvents result is discarded, and only
        // readPreviousEvents feeds the summary, so at most 100 events of the window are counted.
        connection.getVimPort().resetCollector(eventHistoryCollectorRef);
        connection.getVimPort().readNextEvents(eventHistoryCollectorRef, 100);
        List<Event> events = connection.getVimPort().readPreviousEvents(eventHistoryCollectorRef, 100);
        List<VMwareEventBean> myEvents = events.stream().map(MetricsUtil.vmwareEventToVMwareEventBean).collect(Collectors.toList());

        // The static description table is fetched once and then reused by all instances; if the
        // property comes back null it stays null, the lookup is retried on the next call, and this
        // call reports empty maps and zero counts.
        if (MetricsUtil.eventDescriptionEventDetails == null) {
            Object property = connection.retrieveObjectProperty(eventManagerRef, "description");
            if (property != null) {
                EventDescription desc = (EventDescription) property;
                MetricsUtil.eventDescriptionEventDetails = desc.getEventInfo();
            }
        }

        Map<String, VMwareEventBean> eventsMap = new LinkedHashMap<>();
        Map<String, Integer> occurrenceMap = new LinkedHashMap<>();
        Set<String> eventNames = new HashSet<>();
        int unknownEvent = 0;
        int userEvent = 0;
        int infoEvent = 0;
        int warningEvent = 0;
        int errorEvent = 0;

        if (MetricsUtil.eventDescriptionEventDetails != null) {

            for (VMwareEventBean myEvent : myEvents) {

                String eventName = myEvent.getEventClass();
                // Matches the event class against each description key; an event with no matching
                // key keeps the type given to it during bean conversion, and the switch below
                // counts it under that type.
                for (EventDescriptionEventDetail eventInfo : MetricsUtil.eventDescriptionEventDetails) {

                    if (eventInfo.getKey().equals(eventName)) {
                        String severity = eventInfo.getCategory();
                        if ("error".equalsIgnoreCase(severity)) {
                            myEvent.setType("Error");
                        } else if ("warning".equalsIgnoreCase(severity)) {
                            myEvent.setType("Warning");
                        } else if ("info".equalsIgnoreCase(severity)) {
                            myEvent.setType("Info");
                        } else if ("user".equalsIgnoreCase(severity)) {
                            myEvent.setType("User");
                        } else {
                            myEvent.setType("Unknown");
                        }
                        break;
                    }
                }

                // Every classified event adds to a severity total, including events whose name
                // falls outside the 20-name cap below.
                switch (myEvent.getType()) {
                    case "Error":
                        errorEvent++;
                        break;
                    case "Warning":
                        warningEvent++;
                        break;
                    case "Info":
                        infoEvent++;
                        break;
                    case "User":
                        userEvent++;
                        break;
                    default:
                        unknownEvent++;
                }

                // We are choosing only the first 20 distinct events.
                if (eventNames.size() < 20) {
                    eventNames.add(eventName);
                }
                if (eventNames.contains(eventName)) {
                    // A later event with the same name overwrites the earlier one, so eventsMap
                    // holds the last event read for each name, while occurrenceMap counts them
                    // all, for example 3 for a name seen three times.
                    eventsMap.put(eventName, myEvent);
                    AtomicInteger atomic = new AtomicInteger((occurrenceMap.containsKey(eventName)) ? occurrenceMap.get(eventName) : 0);
                    occurrenceMap.put(eventName, atomic.incrementAndGet());
                }
            }
        }

        VMwareEventMetaDataBean metaData = new VMwareEventMetaDataBean();
        // The casts hold because both maps were created as LinkedHashMap, which keeps the
        // first-seen order of event names in the JSON output.
        metaData.setEvents((LinkedHashMap) eventsMap);
        metaData.setOccurrence((LinkedHashMap) occurrenceMap);
        metaData.setErrorEvent(errorEvent);
        metaData.setInfoEvent(infoEvent);
        metaData.setWarningEvent(warningEvent);
        metaData.setUserEvent(userEvent);
        metaData.setUnknownEvent(unknownEvent);
        Gson gson = new Gson();
        return gson.toJson(metaData);
    }

    /**
     * Query tasks of the last poll interval.
     *
     * @throws Exception
     */
    private String queryTasks() throws Exception {
        // Follows the same reset, read-next, read-previous order as queryEvents, so at most 100
        // tasks from the window are serialized.
        connection.getVimPort().resetCollector(taskHistoryCollectorRef);
        connection.getVimPort().readNextTasks(taskHistoryCollectorRef, 100);
        List<TaskInfo> taskInfos = connection.getVimPort()
                .readPreviousTasks(taskHistoryCollectorRef, 100);
        List<VMwareTaskInfoBean> mytaskInfos = taskInfos.stream()
                .map(MetricsUtil.vmwareTaskInfoToVMwareTaskInfoBean)
                .collect(Collectors.toList());

        // Fills the shared static task description table only when it is still null; the JSON
        // returned here is built from the converted task beans alone.
        if (MetricsUtil.taskElementDescription == null) {
            Object property = connection.retrieveObjectProperty(taskManagerRef, "description");
            if (property != null) {
                TaskDescription desc = (TaskDescription) property;
                MetricsUtil.taskElementDescription = desc.getMethodInfo();
            }
        }
        Gson gson = new Gson();
        return gson.toJson(mytaskInfos);
    }

    private void createEventHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
        EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
        entitySpec.setEntity(objRef);
        // Recursion ALL also matches events on entities below the VM, not only on the VM itself.
        entitySpec.setRecursion(EventFilterSpecRecursionOption.ALL);

        // toGregorianCalendar returns a new calendar, so subtracting from it leaves currentTime
        // unchanged; with a server time of 10:15 and a poll interval of 5, the window runs from
        // 10:10 to 10:15.
        java.util.GregorianCalendar calendar = currentTime.toGregorianCalendar();
        calendar.add(java.util.GregorianCalendar.MINUTE, -configuration.getPollInterval());

        XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
        timeSpec.setBeginTime(startTime);
        timeSpec.setEndTime(currentTime);

        EventFilterSpec eventFilter = new EventFilterSpec();
        eventFilter.setEntity(entitySpec);
        eventFilter.setTime(timeSpec);

        // The server creates the collector here, and it must be destroyed later; collectEvents
        // does this in its finally block.
        eventHistoryCollectorRef = connection.getVimPort().createCollectorForEvents(eventManagerRef, eventFilter);
    }

    private void destroyEventHistoryCollector() throws RuntimeFaultFaultMsg {
        connection.getVimPort().destroyCollector(eventHistoryCollectorRef);
    }

    private void createTaskHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
        TaskFilterSpecByEntity entitySpec = new TaskFilterSpecByEntity();
        entitySpec.setEntity(objRef);
        entitySpec.setRecursion(TaskFilterSpecRecursionOption.ALL);

        // The window is computed the same way as for events, so task and event data cover the same
        // minutes when both run against the same currentTime.
        java.util.GregorianCalendar calendar = currentTime.toGregorianCalendar();
        calendar.add(java.util.GregorianCalendar.MINUTE, -configuration.getPollInterval());

        XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
        timeSpec.setBeginTime(startTime);
        timeSpec.setEndTime(currentTime);

        TaskFilterSpec taskFilter = new TaskFilterSpec();
        taskFilter.setEntity(entitySpec);
        taskFilter.setTime(timeSpec);

        taskHistoryCollectorRef = connection.getVimPort().createCollectorForTasks(taskManagerRef, taskFilter);
    }

    private void destroyTaskHistoryCollector() throws RuntimeFaultFaultMsg {
        connection.getVimPort().destroyCollector(taskHistoryCollectorRef);
    }

    @Override
    public void collectTaskAndChainEvents() throws Exception {
        // The same static exception instance is thrown every time, and its message states the
        // metric does not apply.
        throw NOT_APPLICABLE_EXCEPTION;
    }

    @Override
    public void collectSessions() throws Exception {
        throw NOT_APPLICABLE_EXCEPTION;
    }

    @Override
    public void collectEvents() throws Exception {
        // Needs openConnection and findVMObject first, because both connection and objRef are used
        // here.
        try {
            eventManagerRef = connection.getServiceContent().getEventManager();
            createEventHistoryCollector();
            collectedData.put("Events", queryEvents());
        } finally {
            // The null check skips destruction when no collector exists yet, so an exception in
            // creation propagates without a second failure.
            if (eventHistoryCollectorRef != null) {
                destroyEventHistoryCollector();
            }
        }
    }

    @Override
    public void collectTasks() throws Exception {
        try {
            taskManagerRef = connection.getServiceContent().getTaskManager();
            createTaskHistoryCollector();
            // Stored under "Tasks" in the same insertion-ordered map as "Events".
            collectedData.put("Tasks", queryTasks());
        } finally {
            if (taskHistoryCollectorRef != null) {
                destroyTaskHistoryCollector();
            }
        }
    }

    public MetricsManager collectAllMetrics() throws Exception {
        MetricsManager manager = new MetricsManager();

        try {
            // These calls set JVM-wide system properties that point the JAXP factories at the
            // JDK's internal Xerces and Xalan implementations, so they affect all code in the
            // process; any failure is printed and collection continues.
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                    "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
            System.setProperty("javax.xml.transform.TransformerFactory",
                    "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The order matters: the connection supplies currentTime and the service content,
            // findVMObject sets objRef, and collectEvents uses both. Task collection is not
            // invoked in this sequence.
            openConnection();
            findVMObject();
            collectEvents();
            manager.setCollectedData(collectedData);
            manager.setXmlResponse(configuration.getXmlResponse());
        } finally {
            // The finally block closes the connection even when lookup or collection throws; that
            // exception still reaches the caller, and the manager is never returned.
            closeConnection();
        }

        return manager;
    }

}

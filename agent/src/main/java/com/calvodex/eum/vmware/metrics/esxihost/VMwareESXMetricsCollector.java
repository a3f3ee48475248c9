/*
 * Gathers recent vSphere events for one ESXi host and returns them, JSON-encoded, inside a
 * MetricsManager. The constructor rejects hosts that are in discovery or marked unavailable.
 * collectAllMetrics then opens a pooled connection, reads the server clock, finds the host's
 * managed object and builds a server-side event collector limited to the last pollInterval
 * minutes. Later steps read fields set by earlier ones (connection, currentTime, objRef,
 * isVsphereCredential), so the calls must run in that order. Event results are summed per severity
 * and per event name and stored under a key in collectedData, and the connection is closed whether
 * or not collection succeeds.
 */
package com.calvodex.eum.vmware.metrics.esxihost;

import com.google.gson.Gson;
import com.calvodex.eum.util.EUMLog;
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
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;

import java.util.Calendar;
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

public class VMwareESXMetricsCollector implements MetricsCollector {
    /**
     * These are single static instances, so every throw reuses the same object and its stack trace
     * is the one recorded when the class loaded.
     */
    private static final Exception NOT_APPLICABLE_EXCEPTION =
            new Exception("This metrics cannot be collected. It is not applicable for ESXi host right now.");
    private static final Exception ESX_IN_DISCOVERY_EXCEPTION =
            new Exception("ESX host is currently in discovery state, cannot collect this metrics right now.");
    private static final Exception ESX_UNAVAILABLE_EXCEPTION =
            new Exception("ESX host is currently unavailable/in down state, cannot collect this metrics right now.");

    private VMwareConnection connection;
    private VMwareESXConfiguration configuration;
    private ManagedObjectReference objRef;
    private XMLGregorianCalendar currentTime;
    private ManagedObjectReference eventManagerRef;
    private ManagedObjectReference eventHistoryCollectorRef;
    private ManagedObjectReference taskManagerRef;
    private ManagedObjectReference taskHistoryCollectorRef;
    /**
     * Declared as a HashMap but built as a LinkedHashMap, so keys keep insertion order. Each
     * collect method adds one key, and the same map object is handed to the MetricsManager.
     */
    private HashMap<String, String> collectedData = new LinkedHashMap<>();
    private boolean isVsphereCredential;

    /**
     * The cast fails with ClassCastException for any other Configuration type. The discovery check
     * runs first, so a host that is both in discovery and unavailable reports the discovery
     * exception.
     */
    public VMwareESXMetricsCollector(Configuration configuration) throws Exception {
        this.configuration = (VMwareESXConfiguration) configuration;

        if(this.configuration.getIsDiscovery()) throw ESX_IN_DISCOVERY_EXCEPTION;
        if(this.configuration.getAvailability() == 0) throw ESX_UNAVAILABLE_EXCEPTION;
    }

    private void openConnection() throws Exception {
        // A non-null vCenter host name marks the credential as vCenter-based. That flag later
        // decides whether host lookup failure is fatal and whether filters are limited to the host
        // entity.
        isVsphereCredential = configuration.getCredential().getvCenterHostName() != null;
        String serverName = isVsphereCredential ? configuration.getCredential().getvCenterHostName() : configuration.getCredential().getHostName();
        // The branch follows isVCenterCredential, not the flag above. A non-numeric port makes
        // Integer.parseInt throw NumberFormatException before any connection is made.
        if(configuration.getCredential().isVCenterCredential()) {
            connection = VMwareConnectionHolder.getInstance().getConnection(VMWareCredential.getCredential(serverName, Integer.parseInt(configuration.getCredential().getPort()), configuration.getCredential().getUserName(), configuration.getCredential().getPassword(), true)).getConnection();
        }else{
            connection = VMwareConnectionHolder.getInstance().getConnection(VMWareCredential.getCredential(configuration.getCredential().getHostName(), Integer.parseInt(configuration.getCredential().getPort()), configuration.getCredential().getUserName(), configuration.getCredential().getPassword(), false)).getConnection();
        }
        // The server's clock, not the local one, becomes the end of the event and task time
        // windows.
        currentTime = connection.getVimPort().currentTime(connection.getServiceInstance());
    }

    /**
     * Exceptions are printed and not rethrown, so a failing close inside collectAllMetrics's
     * finally cannot hide the original error. A connection that was never assigned lands in this
     * catch too.
     */
    private void closeConnection() {
        try {
            connection.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up by configured name first, then by the address of the host's vmk0 interface. If both
     * lookups fail, a vCenter credential throws. A direct-host credential returns without error
     * and leaves objRef unchanged, which is safe here because only the vCenter path reads objRef.
     */
    private void findHostObject() throws Exception {
        ObjectContent obj = connection.findObject("HostSystem", configuration.getCredential().getHostName(), new String[] {"summary.config.name"});
        if(obj == null) {
            EUMLog.log("DEBUG", "Hostname: " + configuration.getCredential().getHostName() + " cannot be found with the given VMwareConnection object.");
            obj = connection.findObject("HostSystem", configuration.getCredential().getHostName(), new String[] {"config.network.vnic[\"key-vim.host.VirtualNic-vmk0\"].spec.ip.ipAddress"});
        }
        if(obj == null) {
            EUMLog.log("DEBUG", "IpAddress: " + configuration.getCredential().getHostName() + " also cannot be found with the given VMwareConnection object.");
            if(isVsphereCredential) throw new Exception(configuration.getCredential().getHostName() + " not available.");
        } else objRef = obj.getObj();
    }

    private String queryEvents() throws Exception {
        // Resetting before each read gives a fixed starting point on the server-side collector.
        // The forward read's result is thrown away, and only the backward read of at most 100
        // events is kept.
        connection.getVimPort().resetCollector(eventHistoryCollectorRef);
        connection.getVimPort().readNextEvents(eventHistoryCollectorRef, 100);
        List<Event> events = connection.getVimPort().readPreviousEvents(eventHistoryCollectorRef, 100);
        List<VMwareEventBean> myEvents = events.stream().map(MetricsUtil.vmwareEventToVMwareEventBean).collect(Collectors.toList());
        // The event descriptions are cached in a static MetricsUtil field, so the server is asked
        // for them only while that cache is still null.
        if(MetricsUtil.eventDescriptionEventDetails == null) {
            Object property = connection.retrieveObjectProperty(eventManagerRef, "description");
            if(property != null) {
                EventDescription desc = (EventDescription) property;
                MetricsUtil.eventDescriptionEventDetails = desc.getEventInfo();
            }
        }
        Map<String, VMwareEventBean> eventsMap = new LinkedHashMap<>();
        Map<String, Integer> occurrenceMap = new LinkedHashMap<>();

        Set<String> eventNames = new HashSet<>(); //To keep check on the event tags
        int unknownEvent = 0, userEvent = 0, infoEvent = 0, warningEvent = 0, errorEvent = 0;
        // Without descriptions, no events are classified: all counts stay 0 and both maps stay
        // empty.
        if(MetricsUtil.eventDescriptionEventDetails != null) {
            for(VMwareEventBean myEvent : myEvents) {
                String eventName = myEvent.getEventClass();
                String severity;
                for(EventDescriptionEventDetail eventInfo : MetricsUtil.eventDescriptionEventDetails) {
                    // Only the first matching key sets the type. If no description matches, the
                    // type left by the converter decides which counter increments.
                    if(eventInfo.getKey().equals(eventName)) {
                        severity = eventInfo.getCategory();
                        if("error".equalsIgnoreCase(severity)) myEvent.setType("Error");
                        else if("warning".equalsIgnoreCase(severity)) myEvent.setType("Warning");
                        else if("info".equalsIgnoreCase(severity)) myEvent.setType("Info");
                        else if("user".equalsIgnoreCase(severity)) myEvent.setType("User");
                        else myEvent.setType("Unknown");
                        break;
                    }
                }
                switch(myEvent.getType()) {
                    case "Error": errorEvent++; break;
                    case "Warning": warningEvent++; break;
                    case "Info": infoEvent++; break;
                    case "User": userEvent++; break;
                    default: unknownEvent++; break;
                }
                // Tracks at most 20 distinct event names. Once 20 are held, events with a new name
                // still add to the severity totals but are left out of both maps.
                if(eventNames.size() < 20) eventNames.add(eventName);
                if(eventNames.contains(eventName)) {
                    // put overwrites, so eventsMap keeps the last event seen for each name. For
                    // example, three events with the same name give occurrence 3, and eventsMap
                    // holds the third one.
                    eventsMap.put(eventName, myEvent);
                    AtomicInteger atomic = new AtomicInteger(occurrenceMap.containsKey(eventName) ? occurrenceMap.get(eventName) : 0);
                    occurrenceMap.put(eventName, atomic.incrementAndGet());
                }
            }
        }
        VMwareEventMetaDataBean metaData = new VMwareEventMetaDataBean();
        // Both maps were created as LinkedHashMap, so these raw casts succeed and the map order
        // follows first appearance.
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

    private String queryTasks() throws Exception {
        connection.getVimPort().resetCollector(taskHistoryCollectorRef);
        connection.getVimPort().readNextTasks(taskHistoryCollectorRef, 100);
        List<TaskInfo> taskInfos = connection.getVimPort().readPreviousTasks(taskHistoryCollectorRef, 100);
        List<VMwareTaskInfoBean> mytaskInfos = taskInfos.stream().map(MetricsUtil.vmwareTaskInfoToVMwareTaskInfoBean).collect(Collectors.toList());
        // Fills the shared task-description cache once, as the event path does. The serialized
        // output is only the converted task list.
        if(MetricsUtil.taskElementDescription == null) {
            Object property = connection.retrieveObjectProperty(taskManagerRef, "description");
            if(property != null) {
                TaskDescription desc = (TaskDescription) property;
                MetricsUtil.taskElementDescription = desc.getMethodInfo();
            }
        }
        Gson gson = new Gson();
        return gson.toJson(mytaskInfos);
    }

    private void createEventHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
        EventFilterSpec eventFilter = new EventFilterSpec();
        // The entity filter is added only for vCenter credentials, where objRef was found, and
        // recursion ALL also takes in events on child objects. Without it, the collector gets no
        // entity filter.
        if(isVsphereCredential) {
            EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
            entitySpec.setEntity(objRef);
            entitySpec.setRecursion(EventFilterSpecRecursionOption.ALL);
            eventFilter.setEntity(entitySpec);
        }
        GregorianCalendar calendar = currentTime.toGregorianCalendar();
        // Window example: with pollInterval 5 and server time 10:05, events from 10:00 to 10:05
        // are selected. A pollInterval of 0 gives an empty-width window.
        calendar.add(Calendar.MINUTE, -configuration.getPollInterval());
        XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
        timeSpec.setBeginTime(startTime);
        timeSpec.setEndTime(currentTime);
        eventFilter.setTime(timeSpec);

        eventHistoryCollectorRef = connection.getVimPort().createCollectorForEvents(eventManagerRef, eventFilter);
    }

    /**
     * History collectors live on the server, so each one is destroyed after use.
     */
    private void destroyEventHistoryCollector() throws RuntimeFaultFaultMsg {
        connection.getVimPort().destroyCollector(eventHistoryCollectorRef);
    }

    private void createTaskHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
        TaskFilterSpec taskFilter = new TaskFilterSpec();
        if(isVsphereCredential) {
            TaskFilterSpecByEntity entitySpec = new TaskFilterSpecByEntity();
            entitySpec.setEntity(objRef);
            entitySpec.setRecursion(TaskFilterSpecRecursionOption.ALL);
            taskFilter.setEntity(entitySpec);
        }
        GregorianCalendar calendar = currentTime.toGregorianCalendar();
        calendar.add(Calendar.MINUTE, -configuration.getPollInterval());
        XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
        // Tasks are filtered by the time they were queued, not by when they started or finished.
        timeSpec.setTimeType(TaskFilterSpecTimeOption.QUEUED_TIME);
        timeSpec.setBeginTime(startTime);
        timeSpec.setEndTime(currentTime);
        taskFilter.setTime(timeSpec);

        taskHistoryCollectorRef = connection.getVimPort().createCollectorForTasks(taskManagerRef, taskFilter);
    }

    private void destroyTaskHistoryCollector() throws RuntimeFaultFaultMsg {
        connection.getVimPort().destroyCollector(taskHistoryCollectorRef);
    }

    @Override
    public void collectTaskAndChainEvents() throws Exception {
        throw NOT_APPLICABLE_EXCEPTION;
    }

    @Override
    public void collectSessions() throws Exception {
        throw NOT_APPLICABLE_EXCEPTION;
    }

    @Override
    public void collectEvents() throws Exception {
        // Requires openConnection and findHostObject to have run. The finally tries to destroy the
        // collector even when creation failed, and any error from that destroy is only printed.
        try {
            eventManagerRef = connection.getServiceContent().getEventManager();
            createEventHistoryCollector();
            collectedData.put("Events", queryEvents());
        } finally {
            try{
                destroyEventHistoryCollector();
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void collectTasks() throws Exception {
        try {
            // Same pattern as collectEvents, with results stored under "Tasks". collectAllMetrics
            // below does not include this step.
            taskManagerRef = connection.getServiceContent().getTaskManager();
            createTaskHistoryCollector();
            collectedData.put("Tasks", queryTasks());
        } finally {
            try{
                destroyTaskHistoryCollector();
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public MetricsManager collectAllMetrics() throws Exception {
         MetricsManager manager = new MetricsManager();
        try {
            // Sets JVM-wide system properties that choose the JDK's built-in XML parser and
            // transformer factories, so they affect every later JAXP factory lookup in the
            // process.
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
            System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // Order matters: the connection and currentTime must exist before the host lookup and
            // collector creation. closeConnection runs in the finally even if any step throws.
            openConnection();
            findHostObject();
            collectEvents();

            // Set only after collectEvents succeeds; if an exception occurs, it propagates and no
            // manager is returned.
            manager.setCollectedData(collectedData);
            manager.setXmlResponse(configuration.getXmlResponse());

        } finally {
            closeConnection();
        }
        return manager;
    }
}

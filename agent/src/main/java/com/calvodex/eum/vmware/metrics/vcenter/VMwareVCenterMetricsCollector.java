/*
 * Collects one poll interval's worth of vCenter events, tasks and triggered alarms over a VMware
 * connection. It logs each record as one JSON line to a dedicated logger and writes summary counts
 * back into the configuration's Hashtable. collectAllMetrics, which run calls, opens the
 * connection and reads the server's current time, which bounds both history collectors. It then
 * runs events, tasks and alarms in that order and closes the connection in a finally block. The
 * three steps share the metaData JSON object, each adding its own counters, while VM, host and
 * datastore removal events are summarized separately under "vmware_resource_removal_json".
 */
package com.calvodex.eum.vmware.metrics.vcenter;

import com.google.gson.Gson;
import com.calvodex.eum.agent.util.LoggerUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.metrics.Configuration;
import com.calvodex.eum.vmware.metrics.MetricsCollector;
import com.calvodex.eum.vmware.metrics.MetricsUtil;
import com.calvodex.eum.vmware.metrics.alarm.VMwareAlarmBean;
import com.calvodex.eum.vmware.metrics.events.VMwareEventBean;
import com.calvodex.eum.vmware.metrics.events.VMwareEventMetaDataBean;
import com.calvodex.eum.vmware.metrics.task.VMwareTaskInfoBean;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.ArrayOfAlarmState;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescription;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one vCenter configuration and can only be built while that vCenter is out of
 * discovery and available; the per-run state below is overwritten on each collectAllMetrics call.
 */
public class VMwareVCenterMetricsCollector implements MetricsCollector, Runnable {
    private static final Exception NOT_APPLICABLE_EXCEPTION = new Exception("This metrics cannot be collected. It is not applicable for vCenter right now.");
    /**
     * These exceptions are single static instances, so every throw reuses the same object and its
     * stack trace, which is captured once at class initialization rather than at the throw site.
     */
    private static final Exception ESX_IN_DISCOVERY_EXCEPTION = new Exception("vCenter is currently in discovery state, cannot collect this metrics right now.");
    private static final Exception ESX_UNAVAILABLE_EXCEPTION = new Exception("vCenter is currently unavailable/in down state, cannot collect this metrics right now.");

    private VMwareConnection connection;
    private VMwareVCenterConfiguration configuration;
    private ManagedObjectReference objRef;
    /**
     * Server-side time read in openConnection; it is the end of both the event and the task time
     * windows, so those windows follow the vCenter clock, not the agent's.
     */
    private XMLGregorianCalendar currentTime;
    private ManagedObjectReference eventManagerRef;
    private ManagedObjectReference eventHistoryCollectorRef;
    private ManagedObjectReference taskManagerRef;
    private ManagedObjectReference taskHistoryCollectorRef;

    private ManagedObjectReference alarmManagerRef;
    private ManagedObjectReference alarmHistoryCollectorRef;


    /**
     * Shared across the event, task and alarm passes, each putting its own keys; on a repeated run
     * the same keys are overwritten in place.
     */
    private JSONObject metaData = new JSONObject();
    private String mid;
    private String vCenterName;

    private static final String VM_REMOVED_EVENT = "VmRemovedEvent";
    private static final String DATASTORE_DESTROYED_EVENT = "DatastoreDestroyedEvent";
    private static final String HOST_REMOVED_EVENT = "HostRemovedEvent";

    /**
     * Exact event class names whose events are set aside for the resource-removal summary in
     * addDeletionEventsToCache.
     */
    private static final Set<String> VCENTER_REMOVAL_EVENT_TYPES = new HashSet<>(
            Arrays.asList(VM_REMOVED_EVENT, DATASTORE_DESTROYED_EVENT, HOST_REMOVED_EVENT)
    );



    public VMwareVCenterMetricsCollector(Configuration configuration) throws Exception {
        this.configuration =(VMwareVCenterConfiguration) configuration;



        // Both values come from the configuration Hashtable by toString and stay null when the key
        // is absent, in which case every bean is stamped with null.
        mid = this.configuration.getConfig().containsKey("mid") ? this.configuration.getConfig().get("mid").toString() : null;
        vCenterName = this.configuration.getConfig().containsKey("HOSTNAME") ? this.configuration.getConfig().get("HOSTNAME").toString() : null;

        // Discovery is checked before availability, so a vCenter that is both in discovery and
        // unavailable reports the discovery exception.
        if (this.configuration.getIsDiscovery()) {
            throw ESX_IN_DISCOVERY_EXCEPTION;
        } else if (this.configuration.getAvailability() == 0) {
            throw ESX_UNAVAILABLE_EXCEPTION;
        }


    }

    private void openConnection() throws Exception {

        // The port string is parsed with Integer.parseInt, so a non-numeric port fails here with
        // NumberFormatException before any connection is requested.
        connection = VMwareConnectionHolder.getInstance().
                getConnection(VMWareCredential.getCredential(
                        configuration.getCredential().getHostName(),
                        Integer.parseInt(configuration.getCredential().getPort()),
                        configuration.getCredential().getUserName(),
                        configuration.getCredential().getPassword(),
                        true)).getConnection();
        // Must run before any collect method, because both history collectors subtract the poll
        // interval from this value.
        currentTime = connection.getVimPort().currentTime(connection.getServiceInstance());
    }

    /**
     * Called from a finally block, so close errors are printed and swallowed rather than replacing
     * an exception already thrown by a collect step; a null connection after a failed first open
     * also ends up in this catch.
     */
    private void closeConnection() {
        try {
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void queryEvents() throws Exception {
        List<Event> allEvents = new ArrayList<Event>();
        {
            // Reads the collector in pages of up to 100 until it returns null or an empty page, so
            // the whole window is held in memory before any processing.
            List<Event> events;
            while ((events = connection.getVimPort()
                    .readNextEvents(eventHistoryCollectorRef, 100)) != null
                    && !events.isEmpty()) {

                allEvents.addAll(events);
            }
        }

        List<VMwareEventBean> myEvents = allEvents.stream().map(MetricsUtil.vmwareEventToVMwareEventBean).collect(Collectors.toList());

        // Event descriptions are cached in a static MetricsUtil field and fetched once per process
        // from the event manager's "description" property; if that property comes back null, the
        // cache stays null and the next run tries again.
        if (MetricsUtil.eventDescriptionEventDetails == null) {

            Object property = connection.retrieveObjectProperty(eventManagerRef, "description");
            if (property != null) {
                EventDescription desc = (EventDescription) property;
                MetricsUtil.eventDescriptionEventDetails = desc.getEventInfo();
            }
        }

        Map<String, VMwareEventBean> eventsMap = new LinkedHashMap<String, VMwareEventBean>();
        Map<String, Integer> occurrenceMap = new LinkedHashMap<String, Integer>();
        Set<String> eventNames = new HashSet<String>();

        List<VMwareEventBean> deletionEvents = new ArrayList<>();

        int totalEvents = 0;
        int unknownEvent = 0;
        int userEvent = 0;
        int infoEvent = 0;
        int warningEvent = 0;
        int errorEvent = 0;

        // Without descriptions this whole loop is skipped: every counter, including totalEvents,
        // stays 0, no removal events are gathered, and the beans are still logged but without mid
        // or vCenter name.
        if (MetricsUtil.eventDescriptionEventDetails != null) {
            for (VMwareEventBean myEvent : myEvents) {
                myEvent.setMid(mid);
                myEvent.setvCenterName(vCenterName);
                String eventName = myEvent.getEventClass();

                if (VCENTER_REMOVAL_EVENT_TYPES.contains(eventName)) {
                    deletionEvents.add(myEvent);
                }

                totalEvents++;

                // Linear scan for the description whose key equals the event class; the first
                // match sets the type and stops. For example, category "Warning" matches
                // case-insensitively and sets "Warning", which the switch below counts in
                // warningEvent.
                for (EventDescriptionEventDetail eventInfo : MetricsUtil.eventDescriptionEventDetails) {
                    if (!eventInfo.getKey().equals(eventName))
                        continue;

                    String severity = eventInfo.getCategory();

                    if ("error".equalsIgnoreCase(severity))
                        myEvent.setType("Error");
                    else if ("warning".equalsIgnoreCase(severity))
                        myEvent.setType("Warning");
                    else if ("info".equalsIgnoreCase(severity))
                        myEvent.setType("Info");
                    else if ("user".equalsIgnoreCase(severity))
                        myEvent.setType("User");
                    else
                        myEvent.setType("Unknown");
                    break;
                }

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
                        break;
                }

                // At most 20 distinct event names are tracked; events of later names still count
                // toward totalEvents and the severity counters but get no entry in eventsMap or
                // occurrenceMap.
                if (eventNames.size() < 20)
                    eventNames.add(eventName);

                // eventsMap keeps the last event seen per name, at the position of its first
                // appearance; for the sequence A, B, A the maps end as {A: second A, B} and {A: 2,
                // B: 1}.
                if (eventNames.contains(eventName)) {
                    eventsMap.put(eventName, myEvent);
                    AtomicInteger atomic = new AtomicInteger(occurrenceMap.containsKey(eventName) ? occurrenceMap.get(eventName) : 0);
                    occurrenceMap.put(eventName, atomic.incrementAndGet());
                }
            }
        }

        // Called even with an empty list, so each run replaces the removal JSON in the
        // configuration, with empty arrays when nothing was removed.
        addDeletionEventsToCache(deletionEvents);


        VMwareEventMetaDataBean metaData = new VMwareEventMetaDataBean();
        metaData.setEvents(((LinkedHashMap<String, VMwareEventBean>) eventsMap));


        metaData.setOccurrence(((LinkedHashMap<String, Integer>) occurrenceMap));
        metaData.setErrorEvent(errorEvent);
        metaData.setInfoEvent(infoEvent);
        metaData.setWarningEvent(warningEvent);
        metaData.setUserEvent(userEvent);
        metaData.setUnknownEvent(unknownEvent);

        // The explicit this is required because the local metaData above shadows the field;
        // totalEvents is the only event counter written to the shared JSON.
        this.metaData.put("totalEvents", totalEvents);


        Gson gson = new Gson();
        String myEventsJson  = gson.toJson(myEvents);

        // The Gson output is re-parsed with org.json so that each event can be logged as its own
        // single-line JSON record.
        JSONArray eventsJsonArray = new JSONArray(myEventsJson);

        for (int i = 0; i < eventsJsonArray.length(); i++) {
            JSONObject eventObj = eventsJsonArray.getJSONObject(i);
            LoggerUtil.VMWARE_EVENTS_LOGGER.info(eventObj.toString());
        }


    }

    private void createEventHistoryCollector() throws
            RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
        // A null or empty configured type list adds no type filter, so all event types in the time
        // window are collected.
        EventFilterSpec eventFilter = new EventFilterSpec();
        List<String> eventsToBeFetched = configuration.getEventsToBeFetched();
        if (eventsToBeFetched != null && !eventsToBeFetched.isEmpty()) {
            eventFilter.getEventTypeId().addAll(eventsToBeFetched);
        }
        // Window start is the server time minus the poll interval in minutes; with an interval of
        // 5 and server time 10:00 the collector covers 09:55 to 10:00.
        GregorianCalendar calendar = this.currentTime.toGregorianCalendar();
        calendar.add(GregorianCalendar.MINUTE, -(configuration.getPollInterval()));
        XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);

        EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
        timeSpec.setBeginTime(startTime);
        timeSpec.setEndTime(currentTime);
        eventFilter.setTime(timeSpec);

        // The history collector is a server-side object that must be destroyed, which
        // collectEvents does in its finally block.
        this.eventHistoryCollectorRef = connection.getVimPort()
                .createCollectorForEvents(this.eventManagerRef, eventFilter);
    }

    private void destroyEventHistoryCollector() throws RuntimeFaultFaultMsg {
        connection.getVimPort().destroyCollector(this.eventHistoryCollectorRef);
    }

    private void createTaskHistoryCollector() throws
            RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {

        TaskFilterSpec taskFilter = new TaskFilterSpec();

        // Only tasks queued within the last poll interval
        GregorianCalendar calendar = this.currentTime.toGregorianCalendar();
        calendar.add(GregorianCalendar.MINUTE, -(configuration.getPollInterval()));
        XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);

        TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
        // The window is matched on queued time, so a task queued before the window starts is
        // excluded even if it finished inside the window.
        timeSpec.setTimeType(TaskFilterSpecTimeOption.QUEUED_TIME);
        timeSpec.setBeginTime(startTime);
        timeSpec.setEndTime(currentTime);

        taskFilter.setTime(timeSpec);

        this.taskHistoryCollectorRef = connection.getVimPort()
                .createCollectorForTasks(this.taskManagerRef, taskFilter);
    }

    private void destroyTaskHistoryCollector() throws RuntimeFaultFaultMsg {
        connection.getVimPort().destroyCollector(this.taskHistoryCollectorRef);
    }


    /**
     * Requires openConnection to have run first, since it uses connection and currentTime.
     */
    @Override
    public void collectEvents() throws Exception {
        try {
            this.eventManagerRef = connection.getServiceContent().getEventManager();
            createEventHistoryCollector();
            queryEvents();
        } finally {
            // Destruction is skipped when no collector reference was ever set, so a failure before
            // creation does not add a second error.
            if (this.eventHistoryCollectorRef != null) {
                destroyEventHistoryCollector();
            }
        }
    }

    /**
     * Every exception is caught and only logged, so an alarm failure never stops collectAllMetrics
     * from writing the metadata gathered by the event and task passes.
     */
    public void collectAlarms() throws Exception {
        try {
            VimPortType vimPort;

            ServiceContent sc;
            ManagedObjectReference rootFolder;
            ManagedObjectReference propCollector;

            {
                VMwareConnection connection = this.connection;
                vimPort = connection.getVimPort();

                sc = connection.getServiceContent();
                rootFolder = sc.getRootFolder();
                propCollector = sc.getPropertyCollector();
            }


            List<AlarmState> allStates = fetchAllTriggeredAlarms(vimPort, propCollector, rootFolder);

            // With no triggered alarms the method returns early and the three alarm counters are
            // not written to metaData.
            if (allStates == null || allStates.isEmpty()) {
                EUMLog.log("DEBUG", "No active alarms.");
                return;
            }

            EUMLog.log("DEBUG", "Total active alarms: " + allStates.size());

            Set<ManagedObjectReference> alarmMors = new HashSet<>();
            // Gathers the alarm references from all states so their names can be looked up in one
            // property request.
            for (AlarmState s : allStates) alarmMors.add(s.getAlarm());

            // The "ct" configuration value is read as epoch milliseconds and rendered in ISO-8601;
            // 0 becomes "1970-01-01T00:00:00Z". A missing or non-numeric value throws here and
            // ends in the catch below.
            String time = Instant.ofEpochMilli(Long.parseLong(this.configuration.getConfig().get("ct").toString())).toString();
            Map<String, String> alarmNameByMor = fetchAlarmNames(vimPort, propCollector, alarmMors);

            List<VMwareAlarmBean> alarmBeans = allStates.stream().map(MetricsUtil.vmwareAlarmStateToVMwareAlarmBean).collect(Collectors.toList());

            int critical = 0;
            int warning = 0;

            for (VMwareAlarmBean bean : alarmBeans) {

                bean.setMid(mid);
                bean.setVCenterName(vCenterName);
                bean.setCollectedTime(time);
                String morValue = bean.getAlarmMorValue();
                // Falls back to the raw reference value as the alarm name when the lookup returned
                // nothing for it.
                bean.setAlarmName(alarmNameByMor.getOrDefault(morValue, morValue));


                // Only "yellow" and "red" are counted; states with any other status count toward
                // totalAlarms but toward neither warning nor critical.
                if (bean.getOverallStatus().equals("yellow")) {
                    warning++;
                } else if (bean.getOverallStatus().equals("red")) {
                    critical++;
                }
            }

            Gson gson = new Gson();

            String alarmsJson = gson.toJson(alarmBeans);
            JSONArray alarmsArray = new JSONArray(alarmsJson);

            for (int i = 0; i < alarmsArray.length(); i++) {
                JSONObject alarmObj = alarmsArray.getJSONObject(i);
                LoggerUtil.VMWARE_ALARMS_LOGGER.info(alarmObj.toString());
            }

            metaData.put("totalAlarms", allStates.size());
            metaData.put("criticalAlarms", critical);
            metaData.put("warningAlarms", warning);

        } catch (Exception e) {
            EUMLog.log("DEBUG", "Error while collecting alarms: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetch triggeredAlarmState from ManagedEntities using TraversalSpecs from root folder.
     */
    private List<AlarmState> fetchAllTriggeredAlarms(VimPortType vimPort,
                                                     ManagedObjectReference propCollector,
                                                     ManagedObjectReference rootFolder) throws Exception {
        // folder traversal
        TraversalSpec folderTraversal = new TraversalSpec();
        folderTraversal.setType("Folder");
        folderTraversal.setPath("childEntity");
        folderTraversal.setSkip(false);

        // A selection spec that refers back to folderTraversal by name, which lets the traversal
        // recurse into nested folders to any depth.
        SelectionSpec folderSelf = new SelectionSpec();
        folderSelf.setName("folderTraversal");

        folderTraversal.setName("folderTraversal");
        folderTraversal.getSelectSet().add(folderSelf);

        // datacenter traversals
        TraversalSpec dcToHost = new TraversalSpec();
        // Each datacenter spec enters one of the datacenter's four folders and continues with the
        // folder recursion from there.
        dcToHost.setType("Datacenter");
        dcToHost.setPath("hostFolder");
        dcToHost.setSkip(false);
        dcToHost.getSelectSet().add(folderSelf);

        TraversalSpec dcToVm = new TraversalSpec();
        dcToVm.setType("Datacenter");
        dcToVm.setPath("vmFolder");
        dcToVm.setSkip(false);
        dcToVm.getSelectSet().add(folderSelf);

        TraversalSpec dcToNetwork = new TraversalSpec();
        dcToNetwork.setType("Datacenter");
        dcToNetwork.setPath("networkFolder");
        dcToNetwork.setSkip(false);
        dcToNetwork.getSelectSet().add(folderSelf);

        TraversalSpec dcToDatastore = new TraversalSpec();
        dcToDatastore.setType("Datacenter");
        dcToDatastore.setPath("datastoreFolder");
        dcToDatastore.setSkip(false);
        dcToDatastore.getSelectSet().add(folderSelf);

        // compute traversals
        TraversalSpec crToHost = new TraversalSpec();
        // Hosts hang off a compute resource's host property, not a folder's childEntity, so
        // without these two specs host entities would not be visited; they carry no further
        // selection and stop at the hosts.
        crToHost.setType("ComputeResource");
        crToHost.setPath("host");
        crToHost.setSkip(false);

        TraversalSpec clusterToHost = new TraversalSpec();
        clusterToHost.setType("ClusterComputeResource");
        clusterToHost.setPath("host");
        clusterToHost.setSkip(false);
        // from the folders on, into the datacenters' folders and the compute resources' hosts
        folderTraversal.getSelectSet().addAll(Arrays.asList(dcToHost, dcToVm, dcToNetwork, dcToDatastore, crToHost, clusterToHost));

        // object spec from root folder
        ObjectSpec oSpec = new ObjectSpec();
        // The walk starts at the root folder, and skip false means the root's own alarm states are
        // read as well.
        oSpec.setObj(rootFolder);
        oSpec.setSkip(false);
        oSpec.getSelectSet().add(folderTraversal);
        oSpec.getSelectSet().add(dcToHost);
        oSpec.getSelectSet().add(dcToVm);
        oSpec.getSelectSet().add(dcToNetwork);
        oSpec.getSelectSet().add(dcToDatastore);
        oSpec.getSelectSet().add(crToHost);
        oSpec.getSelectSet().add(clusterToHost);

        // only read triggeredAlarmState from ManagedEntity instances
        PropertySpec pSpec = new PropertySpec();
        // Typing the property spec as ManagedEntity matches every kind of entity the traversal
        // reaches, and only triggeredAlarmState is requested from each.
        pSpec.setType("ManagedEntity");
        pSpec.setAll(false);
        pSpec.getPathSet().add("triggeredAlarmState");

        PropertyFilterSpec fSpec = new PropertyFilterSpec();
        fSpec.getPropSet().add(pSpec);
        fSpec.getObjectSet().add(oSpec);

        List<ObjectContent> contents = vimPort.retrieveProperties(propCollector, Collections.singletonList(fSpec));

        // States from all entities are concatenated without de-duplication.
        List<AlarmState> allStates = new LinkedList<>();
        if (contents != null) {
            for (ObjectContent oc : contents) {
                if (oc.getPropSet() == null) continue;
                for (DynamicProperty dp : oc.getPropSet()) {
                    if ("triggeredAlarmState".equals(dp.getName()) && dp.getVal() != null) {
                        // The instanceof check leaves any value of another type as null, so it is
                        // skipped instead of failing a cast.
                        ArrayOfAlarmState alarmStates = dp.getVal() instanceof ArrayOfAlarmState ?
                                (ArrayOfAlarmState) dp.getVal() : null;
                        if (alarmStates != null && alarmStates.getAlarmState() != null) {
                            allStates.addAll(alarmStates.getAlarmState());
                        }
                    }
                }
            }
        }

        return allStates;
    }

    /**
     * Fetch alarm names (Alarm.info.name) for the provided alarm MoRs.
     */
    private static Map<String, String> fetchAlarmNames(VimPortType vimPort,
                                                       ManagedObjectReference propCollector,
                                                       Set<ManagedObjectReference> alarmMors) throws Exception {
        PropertySpec pSpec = new PropertySpec();
        // Only info.name is requested for each alarm object.
        pSpec.setType("Alarm");
        pSpec.setAll(false);
        pSpec.getPathSet().add("info.name");

        PropertyFilterSpec fSpec = new PropertyFilterSpec();
        fSpec.getPropSet().add(pSpec);

        // One object spec per alarm, all in a single filter, so every name comes back in one
        // retrieveProperties call.
        for (ManagedObjectReference mor : alarmMors) {
            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(mor);
            oSpec.setSkip(false);
            fSpec.getObjectSet().add(oSpec);
        }

        List<ObjectContent> contents = vimPort.retrieveProperties(propCollector, Collections.singletonList(fSpec));
        Map<String, String> map = new HashMap<>();
        if (contents != null) {
            for (ObjectContent oc : contents) {
                if (oc.getPropSet() == null) continue;
                for (DynamicProperty dp : oc.getPropSet()) {
                    if ("info.name".equals(dp.getName())) {
                        // Keyed by the reference's value string alone, matching what collectAlarms
                        // reads from getAlarmMorValue.
                        map.put(oc.getObj().getValue(), (String) dp.getVal());
                    }
                }
            }
        }

        return map;
    }


    public void collectAllMetrics() throws Exception {

        try {
            // Order matters: openConnection supplies the connection and server time that every
            // collect step uses, and the connection is closed whether or not a step fails.
            openConnection();
            collectEvents();
            collectTasks();
            collectAlarms();
        } finally {
            closeConnection();
        }

        // Reached only when no exception escaped the steps above; an event or task failure
        // propagates past this point, so the metadata is not written for that run.
        Hashtable conf = configuration.getConfig();
        if (metaData != null && !metaData.isEmpty())
            conf.put("vmware_events_tasks_metadata", metaData.toString());
    }

    @Override
    public void collectTaskAndChainEvents() throws Exception {


    }

    @Override
    public void collectTasks() throws Exception {
        // Like collectEvents, this requires an open connection and currentTime from
        // openConnection.
        try {
            this.taskManagerRef = connection.getServiceContent().getTaskManager();

            createTaskHistoryCollector();
            queryTasks();
        } finally {
            // Destroy is always attempted and anything it throws is only printed, so an exception
            // from creating or querying the collector is what propagates.
            try {
                destroyTaskHistoryCollector();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


    }

    private void queryTasks() throws Exception {

        int totalTasks = 0;
        int successfulTasks = 0;
        int failedTasks = 0;
        int queuedTasks = 0;
        int runningTasks = 0;
        int unknownState = 0;


        List<TaskInfo> taskInfos = new ArrayList<>();
        List<TaskInfo> indvPage = null;
        // Same paging as the event query: pages of up to 100 tasks until an empty or null page.
        while ((indvPage = connection.getVimPort()
                .readNextTasks(taskHistoryCollectorRef, 100)) != null && !indvPage.isEmpty()) {
            taskInfos.addAll(indvPage);
        }


        List<VMwareTaskInfoBean> mytaskInfos = taskInfos.stream().map(MetricsUtil.vmwareTaskInfoToVMwareTaskInfoBean).collect(Collectors.toList());


        for (VMwareTaskInfoBean mytaskInfo : mytaskInfos) {
            mytaskInfo.setMid(mid);
            mytaskInfo.setVCenterName(vCenterName);

            totalTasks++;
            String state = mytaskInfo.getState();
            // States are compared as lowercase strings; any other value counts in
            // unknownStateTasks, for example a mapped state of "cancelled" would land there.
            switch (state) {
                case "success":
                    successfulTasks++;
                    break;
                case "error":
                    failedTasks++;
                    break;
                case "queued":
                    queuedTasks++;
                    break;
                case "running":
                    runningTasks++;
                    break;
                default:
                    unknownState++;
                    break;
            }
        }


        // The task counters are written unconditionally, as zeros when the window held no tasks.
        metaData.put("totalTasks", totalTasks);
        metaData.put("successfulTasks", successfulTasks);
        metaData.put("failedTasks", failedTasks);
        metaData.put("queuedTasks", queuedTasks);
        metaData.put("runningTasks", runningTasks);
        metaData.put("unknownStateTasks", unknownState);


        Gson gson = new Gson();

        // Task beans are logged one JSON object per line, in the same way as the events.
        String myEventsJson  = gson.toJson(mytaskInfos);

        JSONArray tasksJsonArray = new JSONArray(myEventsJson);
        for (int i = 0; i < tasksJsonArray.length(); i++) {
            JSONObject taskObj = tasksJsonArray.getJSONObject(i);
            LoggerUtil.VMWARE_TASKS_LOGGER.info(taskObj.toString());
        }



    }

    private void addDeletionEventsToCache( List<VMwareEventBean> deletionEvents) {

        List<String> deletedVms = new ArrayList<>();
        List<String> deletedHosts = new ArrayList<>();
        List<String> deletedDatastores = new ArrayList<>();

        JSONArray deletionVMwareEvents = new JSONArray();
        JSONObject returnObj = new JSONObject();

        for(VMwareEventBean event : deletionEvents){

            String className = event.getEventClass();

            // An empty string is the default for event classes that match none of the three
            // branches; a null name from a branch leaves the resourceName key out, since
            // org.json's put removes a key given null.
            String resourceName = "";
            String morId = "";

            JSONObject vmInfo = new JSONObject();
            vmInfo.put("eventName", className);

            // The class is matched by substring, with Vm tested first; VmRemovedEvent,
            // HostRemovedEvent and DatastoreDestroyedEvent each fall into their own branch.
            if(className.contains("Vm")) {
                resourceName = event.getVm() != null ? event.getVm().getName() : null;
                String hostname = event.getHost() != null ? event.getHost().getName() : null;

                morId = event.getVm() != null ? event.getVm().getVm().getValue() : null;


                if (hostname != null)
                    vmInfo.put("hostname", hostname);

            } else if(className.contains("Host")){

                morId =  event.getHost() != null ? event.getHost().getHost().getValue() : null;

                resourceName = event.getHost() != null ? event.getHost().getName() : null;

            } else if (className.contains("Datastore") ){


                resourceName = event.getDs() != null ? event.getDs().getName() : null;

                morId = event.getDs() != null ? event.getDs().getDatastore().getValue() : null;

            }

            if(morId != null)
                vmInfo.put("morId", morId);

            vmInfo.put("resourceName", resourceName);

            // VMs and hosts are listed by managed object id, but datastores by name. A VM removal
            // with id "vm-42" and name "web01" yields {eventName, morId "vm-42", resourceName
            // "web01"} and adds "vm-42" to deletedVms.
            if(className.contains("Vm"))
                  deletedVms.add(morId);
            else if(className.contains("Host"))
                deletedHosts.add(morId);
            else if(className.contains("Datastore"))
                deletedDatastores.add(resourceName);

            deletionVMwareEvents.put(vmInfo);
        }
        returnObj.put("deletionEvents", deletionVMwareEvents);

        returnObj.put("deletedVms", deletedVms);
        returnObj.put("deletedHosts", deletedHosts);
        returnObj.put("deletedDatastores", deletedDatastores);

        EUMLog.log("DEBUG", "Deletion events JSON: " + returnObj.toString());

        Hashtable conf = configuration.getConfig();
        // Stored as a string in the shared configuration Hashtable and replaced on every event
        // pass.
        conf.put("vmware_resource_removal_json", returnObj.toString());

    }


    @Override
    public void collectSessions() throws Exception {

    }

    /**
     * Catches every exception so that a failed collection is logged and printed instead of ending
     * the thread running this collector.
     */
    @Override
    public void run() {

        try {
            collectAllMetrics();
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Exception while collecting tasks events and alarms");
            e.printStackTrace();
        }
    }
}

/*
 * Runs one data-collection cycle for an IBM i monitor and returns a map holding the availability
 * flag and the finished XML response. A call to discover or startDatacollection copies the monitor
 * details, then runs init, initResponseXml and doDC in that order, so the context and the XML
 * builder exist before anything uses them. doDC checks the password and connects, and only a
 * successful connect creates the six collectors that share that context and builder. It then runs
 * a fixed, ordered list of tasks, each gated by a component bit mask, timed, and kept separate
 * from the others' failures. The XML is always written into the map at the end.
 */
package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.connection.AS400ConnectionResult;
import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class AS400DataCollector implements DiscoveryInterface {

    private AS400MonitorContext monitorContext;
    /**
     * Map returned to the caller; doDC's finally block fills "xmlResponse", and connect fills
     * "availability" with 1 or 0.
     */
    private HashMap<String, Object> respData;
    private S247XmlResponseBuilder responseBuilder;

    /**
     * These collector fields stay null until connect succeeds, and every task dereferences one of
     * them when it runs.
     */
    private AS400SystemCollector systemCollector;
    private AS400DiskProblemCollector diskProblemCollector;
    private AS400JobCollector jobCollector;
    private AS400QueueCollector queueCollector;
    private AS400MessageCollector messageCollector;
    private AS400PeripheralCollector peripheralCollector;

    /**
     * Named steps for one monitor collection cycle.
     * Each component bit in {@link AS400ComponentSettings} gates a block of tasks; connection
     * setup and XML emission stay fixed in {@link #doDC()}.
     */
    private enum CollectorTask {
        /**
         * The resolver takes the collector instance and binds the method reference only when doDC
         * applies it, after connect has created the collectors; at enum initialisation no instance
         * exists.
         */
        DISK_DATA("diskData", AS400ComponentSettings.DISK, dc -> dc.diskProblemCollector::collectDiskData),
        PROBLEM_DATA("problemData", AS400ComponentSettings.PROBLEM,
                dc -> dc.diskProblemCollector::collectProblemData),
        SYSTEM_STATUS("systemStatus", dc -> dc.systemCollector::collectSystemStatus),
        SYSTEM_CONFIG("systemConfig", dc -> dc.systemCollector::collectSystemConfiguration),
        JOB_COUNTS_BY_TYPE("jobCountsByType", AS400ComponentSettings.JOB,
                dc -> dc.systemCollector::collectJobCountsByType),
        MONITORED_JOBS("monitoredJobs", dc -> dc.jobCollector::collectMonitoredJobsByCriteria),
        TOP_N_JOBS("topNJobs", AS400ComponentSettings.JOB, dc -> dc.jobCollector::collectTopNJobDetails),
        DATA_QUEUES("dataQueues", dc -> dc.queueCollector::collectMonitoredDataQueueDetails),
        JOB_QUEUES("jobQueues", dc -> dc.queueCollector::collectMonitoredJobQueueDetails),
        OUTPUT_QUEUES("outputQueues", dc -> dc.queueCollector::collectMonitoredOutputQueueDetails),
        MESSAGE_QUEUES("messageQueues", AS400ComponentSettings.MESSAGE_QUEUE,
                dc -> dc.messageCollector::collectMessageQueueDetails),
        /**
         * With invert set to true, this task runs only when the MESSAGE_QUEUE bit is off, which is
         * the opposite of MESSAGE_QUEUES just above.
         */
        MESSAGES_NEEDING_REPLY("messagesNeedingReply", AS400ComponentSettings.MESSAGE_QUEUE, true,
                dc -> dc.messageCollector::collectMessagesNeedingReply),
        SPOOLED_FILES("spooledFiles", AS400ComponentSettings.SPOOL,
                dc -> dc.peripheralCollector::collectSpooledFileDetails),
        PRINTERS("printers", AS400ComponentSettings.PRINTER,
                dc -> dc.peripheralCollector::collectPrinterDetails),
        SUBSYSTEMS("subsystems", dc -> dc.peripheralCollector::collectMonitoredSubsystemDetails);

        final String name;
        final AS400ComponentSettings component;
        final boolean invert;
        final Function<AS400DataCollector, Runnable> actionResolver;

        CollectorTask(String name, Function<AS400DataCollector, Runnable> actionResolver) {
            this(name, null, false, actionResolver);
        }

        CollectorTask(String name, AS400ComponentSettings component,
                Function<AS400DataCollector, Runnable> actionResolver) {
            this(name, component, false, actionResolver);
        }

        CollectorTask(String name, AS400ComponentSettings component, boolean invert,
                Function<AS400DataCollector, Runnable> actionResolver) {
            this.name = name;
            this.component = component;
            this.invert = invert;
            this.actionResolver = actionResolver;
        }

        /**
         * A task with no component always runs; otherwise the mask bit decides, flipped by invert.
         * For example, with the MESSAGE_QUEUE bit on, MESSAGE_QUEUES runs and
         * MESSAGES_NEEDING_REPLY is skipped, and with the bit off the reverse happens.
         */
        boolean shouldRun(int componentSettings) {
            if (component == null) {
                return true;
            }
            boolean enabled = component.isEnabled(componentSettings);
            return invert ? !enabled : enabled;
        }
    }

    /**
     * Tasks run in this list order, which is also the order their timings appear in the summary,
     * because phaseTimings is a LinkedHashMap.
     */
    private static final List<CollectorTask> DC_PIPELINE = Collections.unmodifiableList(Arrays.asList(
            CollectorTask.DISK_DATA,
            CollectorTask.PROBLEM_DATA,
            CollectorTask.SYSTEM_STATUS,
            CollectorTask.SYSTEM_CONFIG,
            CollectorTask.JOB_COUNTS_BY_TYPE,
            CollectorTask.MONITORED_JOBS,
            CollectorTask.TOP_N_JOBS,
            CollectorTask.DATA_QUEUES,
            CollectorTask.JOB_QUEUES,
            CollectorTask.OUTPUT_QUEUES,
            CollectorTask.MESSAGE_QUEUES,
            CollectorTask.MESSAGES_NEEDING_REPLY,
            CollectorTask.SPOOLED_FILES,
            CollectorTask.PRINTERS,
            CollectorTask.SUBSYSTEMS
    ));

    @Override
    public HashMap<String, Object> discover(Hashtable hashtable) {
        // Fails fast with a NullPointerException before any per-cycle state is created.
        Objects.requireNonNull(hashtable, "monitorDetails (Hashtable) required");
        return startDatacollection(hashtable);
    }

    public void init(HashMap<String, Object> monitorDetails) {
        // Replaces the context, the builder and the response map, so a reused instance starts each
        // cycle empty.
        this.monitorContext = new AS400MonitorContext(monitorDetails);
        this.responseBuilder = new S247XmlResponseBuilder();
        this.respData = new HashMap<>();
    }

    public void initResponseXml() {
        // Needs init to have run first, because it reads monitorContext and writes to
        // responseBuilder.
        responseBuilder.addAttribute("mid", monitorContext.getMid())
                .addAttribute("mt", "IBM_I")
                .addAttribute("locid", monitorContext.getLocId())
                .addAttribute("HostName", monitorContext.getHostname())
                .addAttribute("ct", monitorContext.getCollectionTime());
    }

    public void initCollectors() {
        this.systemCollector = new AS400SystemCollector(monitorContext, responseBuilder);
        this.diskProblemCollector = new AS400DiskProblemCollector(monitorContext, responseBuilder);
        this.jobCollector = new AS400JobCollector(monitorContext, responseBuilder);
        this.queueCollector = new AS400QueueCollector(monitorContext, responseBuilder);
        this.messageCollector = new AS400MessageCollector(monitorContext, responseBuilder);
        this.peripheralCollector = new AS400PeripheralCollector(monitorContext, responseBuilder);
    }

    @Override
    public HashMap<String, Object> startDatacollection(Hashtable hashtable) {
        // Copies the raw Hashtable into a new typed map, and the context is built from that copy.
        HashMap<String, Object> monitorDetails = new HashMap<>(hashtable);
        init(monitorDetails);
        initResponseXml();
        doDC();
        return respData;
    }

    public void doDC() {
        EnterpriseAppLogger logger = monitorContext.getLogger();
        // The value -1 is a sentinel: it stays -1 when the password is missing or the connect
        // fails, and then no timing summary is logged.
        long dcStartTime = -1L;
        LinkedHashMap<String, Long> phaseTimings = new LinkedHashMap<>();
        List<String> skippedTasks = new ArrayList<>();
        try {
            // An early return here still passes through the finally block, so an XML response is
            // produced with no availability attribute.
            if (!monitorContext.hasPassword()) {
                logger.error("Password missing in monitorDetails — aborting DC");
                return;
            }
            logger.info("Connecting as username=" + monitorContext.getUsername()
                    + ", ssl=" + monitorContext.isUseSSL());

            boolean isConnected = connect();
            if (!isConnected) {
                return;
            }

            dcStartTime = System.currentTimeMillis();
            int componentSettings = monitorContext.getComponentSettings();

            for (CollectorTask task : DC_PIPELINE) {
                if (!task.shouldRun(componentSettings)) {
                    skippedTasks.add(task.name);
                    continue;
                }
                long taskStart = System.currentTimeMillis();
                // The per-task catch lets later tasks run after one fails, and the finally block
                // records the elapsed time even for a task that threw.
                try {
                    task.actionResolver.apply(this).run();
                } catch (Exception e) {
                    // The name fills the {} placeholder, and the trailing exception is passed as
                    // the throwable.
                    logger.error("Collector [{}] failed", task.name, e);
                } finally {
                    phaseTimings.put(task.name, System.currentTimeMillis() - taskStart);
                }
            }
        } catch (Exception ex) {
            // This catch covers failures outside the task loop, such as those from connect or
            // getComponentSettings.
            logger.error("Unexpected error during data collection", ex);
        } finally {
            // Cleanup runs on every exit path, including both early returns, and always before the
            // XML is serialised.
            monitorContext.cleanup();
            String xmlString = responseBuilder.toXmlString();
            respData.put("xmlResponse", xmlString);
            // The supplier builds the message only if trace logging asks for it.
            logger.trace(() -> "Xml String: " + xmlString);
            if (dcStartTime > 0) {
                logger.info(buildDcTimingsSummary(dcStartTime, phaseTimings, skippedTasks));
            }
        }
    }

    /**
     * Elapsed time per executed task; {@code skipped} lists tasks turned off in the component mask.
     */
    private String buildDcTimingsSummary(long dcStartTime, LinkedHashMap<String, Long> phaseTimings,
            List<String> skippedTasks) {
        // The total runs from just after the connect up to this point, so it also covers cleanup
        // and XML serialisation. An example output is "DC timings ms: total=950 [diskData=120,
        // problemData=40] skipped=[jobCountsByType, topNJobs]".
        long totalMs = System.currentTimeMillis() - dcStartTime;
        StringBuilder sb = new StringBuilder(256);
        sb.append("DC timings ms: total=").append(totalMs).append(" [");
        // The first flag keeps a separator from going before the first entry, so an empty map
        // gives "[]".
        boolean first = true;
        for (Map.Entry<String, Long> e : phaseTimings.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        sb.append(']');
        // The skipped list is added only when non-empty, and it prints in List.toString form.
        if (!skippedTasks.isEmpty()) {
            sb.append(" skipped=").append(skippedTasks);
        }
        return sb.toString();
    }

    /**
     * Writes the availability flag, 1 or 0, to both the XML and respData before checking the
     * result, so a failed connect still reports 0.
     */
    private boolean connect() {
        AS400ConnectionResult result = monitorContext.connect();
        responseBuilder.addAttribute("availability", result.isSuccess() ? 1 : 0);
        respData.put("availability", result.isSuccess() ? 1 : 0);

        if (!result.isSuccess()) {
            // Records the error on the response and returns without creating collectors, so doDC
            // stops before the task loop.
            responseBuilder.setError(result.getErrorCode(), result.getErrorMsg());
            return false;
        }
        // The collectors are created only here, once per successful cycle, and each shares the
        // current context and builder.
        initCollectors();

        responseBuilder.addAttribute("responseTime", result.getResponseTimeMs());
        responseBuilder.addAttribute("passwordDaysToExpire", result.getPasswordDaysToExpire());
        return true;
    }
}

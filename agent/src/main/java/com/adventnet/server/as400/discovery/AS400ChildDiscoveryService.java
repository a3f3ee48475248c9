/*
 * Routes a child-discovery request by its type string to a queue collector or a peripheral
 * collector, and returns that collector's JSON result. Both collectors are built lazily from the
 * shared monitor context and reused by later calls on the same instance. Failures reach callers
 * only as EnterpriseAppException. Exceptions already of that type pass through unchanged, while
 * others are logged and rewrapped with the host name and a resolved message.
 */
package com.adventnet.server.as400.discovery;

import com.adventnet.server.as400.datacollection.AS400Constants;
import com.adventnet.server.as400.datacollection.AS400PeripheralCollector;
import com.adventnet.server.as400.datacollection.AS400QueueCollector;
import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.util.AS400Util;
import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Discovery service for child entities (Subsystems, DataQueues, JobQueues, OutputQueues).
 * <p>
 * Child collectors are instantiated lazily on first use.
 */
public class AS400ChildDiscoveryService {

    private final AS400MonitorContext config;
    private final EnterpriseAppLogger logger;
    private AS400QueueCollector queueCollector;
    private AS400PeripheralCollector peripheralCollector;

    public AS400ChildDiscoveryService(AS400MonitorContext sharedConfig) {
        this.config = sharedConfig;
        // The logger is read from the context once, at construction, so the context must be
        // non-null here.
        this.logger = config.getLogger();
    }

    /**
     * Router entry point for child discovery. Delegates to the appropriate collector based on childType.
     */
    public JSONArray discover(String childType) throws EnterpriseAppException {
        try {
            return routeToCollector(childType);
        } catch (EnterpriseAppException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Child discovery failed: " + childType, e);
            // The resolved exception supplies both the error code and the message text, and the
            // original exception is kept as the cause.
            EnterpriseAppException resolved = AS400Util.resolveError(e);
            String safeMessage = resolved.getMessage();
            throw new EnterpriseAppException(resolved.getErrorCode(),
                    "Child discovery failed: " + safeMessage,
                    buildErrorParams(safeMessage), e);
        }
    }

    /**
     * A key is added only when its value is non-null, so the returned map may be empty.
     */
    private Map<String, String> buildErrorParams(String errorMsg) {
        Map<String, String> params = new HashMap<>();
        if (config.getHostname() != null) {
            params.put("HostName", config.getHostname());
        }
        if (errorMsg != null) {
            params.put("error_msg", errorMsg);
        }
        return params;
    }

    /**
     * Created on the first DATAQUEUE, JOBQUEUE or OUTPUTQUEUE request and reused by all three;
     * SUBSYSTEM requests never create it.
     */
    private AS400QueueCollector queueCollector() {
        if (queueCollector == null) {
            queueCollector = new AS400QueueCollector(config, null);
        }
        return queueCollector;
    }

    private AS400PeripheralCollector peripheralCollector() {
        if (peripheralCollector == null) {
            peripheralCollector = new AS400PeripheralCollector(config, null);
        }
        return peripheralCollector;
    }

    private JSONArray routeToCollector(String childType) throws EnterpriseAppException {
        switch (childType) {
            case "DATAQUEUE":
                return queueCollector().discoverAllDataQueueDetails();
            case "JOBQUEUE":
                return queueCollector().discoverAllJobQueueDetails();
            case "OUTPUTQUEUE":
                return queueCollector().discoverAllOutputQueueDetails();
            case "SUBSYSTEM":
                return peripheralCollector().discoverAllSubsystems();
            // Matching is exact and case-sensitive, so a value such as "dataqueue" ends up here.
            default:
                logger.warn("Unknown childType: " + childType);
                throw new EnterpriseAppException(AS400Constants.AS400_INVALID_DATA,
                        "Unknown childType", buildErrorParams("Unknown childType: " + childType));
        }
    }
}

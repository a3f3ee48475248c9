package com.adventnet.server.as400.datacollection;

import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.ibm.as400.access.AS400;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import org.json.JSONObject;

/**
 * Abstract base class for all AS400 data collectors.
 *
 * <p>Provides the common infrastructure shared across all collectors:
 * <ul>
 *   <li>AS400 connection handle</li>
 *   <li>Monitor configuration context</li>
 *   <li>S247 response builder for metric output</li>
 *   <li>Logger instance</li>
 *   <li>Helper methods for extracting monitored child resources</li>
 * </ul>
 */
public abstract class AS400BaseCollector {

    /**
     * AS400 monitor configuration context (hostname, credentials, monitor details).
     */
    protected final AS400MonitorContext config;

    /**
     * Active AS400 connection handle obtained from the configuration context.
     *
     * <p>May be {@code null} if the connection has not been established or has failed.</p>
     */
    protected final AS400 as400;

    /**
     * Response builder used by collectors to emit S247-formatted metric data.
     */
    protected final S247XmlResponseBuilder responseBuilder;

    /**
     * Logger instance for collector-level diagnostics.
     */
    protected final EnterpriseAppLogger logger;
    /**
     * Key under each child type that holds the monitored resources.
     */
    private static final String VALUES_KEY = "Values";
    
    /**
     * Constructs the base collector with required dependencies.
     *
     * @param config          AS400 monitor configuration context containing connection
     *                        details, monitor details, and the active AS400 handle
     * @param responseBuilder response builder for constructing S247 metric output
     */
    protected AS400BaseCollector(AS400MonitorContext config, S247XmlResponseBuilder responseBuilder) {
    	this.config = config;
        this.as400 = config.getAs400();
		// A null handle is only logged, not rejected; subclasses must cope with a null as400.
		if(as400 == null) {
			config.getLogger().error("AS400 handle is null — connection may have failed");
        }
        this.logger = config.getLogger();
        this.responseBuilder = responseBuilder;
    }
    
    /**
     * Extracts the monitored child resource IDs for a given child type
     * from the configured child details.
     *
     * <p>The child details JSON follows the structure:
     * <pre>
     * {
     *   "SUBSYSTEM": {
     *      "Values": {
     *              "AS400-QINTER": {
     *                  "displayName": "AS400-QINTER"
     *               },
     *              "AS400-QSERVER": {
     *                  "displayName": "AS400-QSERVER"
     *               }
     * 	}
     * }
     * </pre>
     *
     * @param childType the child type key to look up (e.g., "SUBSYSTEM")
     * @return the "Values" object of the child type, or an empty JSONObject
     *         if no child details are configured or they cannot be read
     */
    protected JSONObject getMonitoredChildResources(String childType) {
        JSONObject childDetails = config.getChildDetails();

        // Missing details or an absent child type give an empty object, so callers never receive
        // null.
        if (childDetails == null || !childDetails.has(childType)) {
            return new JSONObject();
        }

        try {
            JSONObject childJson = childDetails.optJSONObject(childType);
            if (childJson != null) {
                JSONObject values = childJson.optJSONObject(VALUES_KEY);
                return values != null ? values : new JSONObject();
            } else {
                // The child type exists but is not an object, such as an array or string; it is
                // logged and falls through to an empty result.
                logger.error("Unexpected CHILD_IDS value type for childType=" + childType + ": "
                        + childDetails.get(childType).getClass().getName());
            }
        } catch (Exception e) {
            // Read errors also end in an empty result rather than propagating.
            logger.error("Failed to read CHILD_IDS for childType=" + childType, e);
        }

        return new JSONObject();
    }
}

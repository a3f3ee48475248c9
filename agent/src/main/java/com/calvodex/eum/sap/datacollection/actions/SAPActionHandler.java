package com.calvodex.eum.sap.datacollection.actions;

import com.calvodex.eum.enterpriseapp.handler.AbstractActionHandler;
import com.calvodex.eum.enterpriseapp.handler.ActionContext;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.enterpriseapp.sender.ActionResponse;
import com.calvodex.eum.sap.datacollection.SAPConnection;
import com.calvodex.eum.sap.datacollection.collectors.BackgroundJobCollector;
import com.calvodex.eum.util.EUMLog;

import java.util.Properties;

import org.json.JSONArray;

/**
 * Handles SAP operations requested through WMS.
 *
 * <p>Dispatches each incoming JSON action to the correct inner handler:
 * <ul>
 *   <li>{@code DISCOVER_CHILD} → calls {@link BackgroundJobCollector#discoverJobs}
 *       and returns the discovered job list.</li>
 * </ul>
 */
public class SAPActionHandler extends AbstractActionHandler {

    private static final EnterpriseAppLogger LOGGER =
            new EnterpriseAppLogger("SAPDC");

    /**
     * Assigned only after SAPConnection is constructed, so the finally in handleDiscoverChild
     * closes it even when connect() throws, and skips close when construction itself failed.
     */
    private SAPConnection connection = null;
    /**
     * Read from the request in dispatch and echoed back as "childType" in the discovery response.
     */
    private String        childType;

    public SAPActionHandler(ActionContext context) {
        super(context);

    }

    @Override
    protected ActionResponse dispatch(String reqSubType) {

        EUMLog.log("DEBUG", "SAP: BackgroundJobs — WMS discovery started.");
        LOGGER.debug("SAP_ABAP action — REQUEST_SUBTYPE=" + reqSubType + ", mid=" + mid);

        // CHILD_TYPE is checked before the subtype, so a request without it fails under the
        // DISCOVER_CHILD name whatever REQUEST_SUBTYPE it carries.
        childType = request.optString("CHILD_TYPE", "");
        if (childType.isEmpty()) {
            LOGGER.error("CHILD_TYPE is missing in WMS request for mid=" + mid);
            return ActionResponse.failure("DISCOVER_CHILD", mid,
                    "CHILD_TYPE is missing in WMS request");
        }

        // ── Dispatch by REQUEST_SUBTYPE ──
        SAPOperationType operation = SAPOperationType.fromString(reqSubType);

        switch (operation) {
            case DISCOVER_CHILD:
                return handleDiscoverChild();
            default:
                LOGGER.error("Unsupported operation '" + reqSubType + "' in WMS request for mid=" + mid);
                // The failure carries the raw subtype string, so it matches what the request sent.
                return ActionResponse.failure(reqSubType, mid, "Unsupported operation '" + reqSubType + "' in WMS request");
        }
    }

    // ================================================================
    //  REQUEST_SUBTYPE handlers
    // ================================================================

    /**
     * DISCOVER_CHILD — queries SAP for the current list of background jobs
     * and returns the result for the job discovery table.
     *
     * <p>Connects to SAP, invokes {@link BackgroundJobCollector#discoverJobs},
     * disconnects in {@code finally}, and returns the JSON array of discovered jobs.
     */
    private ActionResponse handleDiscoverChild() {
        BackgroundJobCollector jobCollector = new BackgroundJobCollector();
        try {
            connect();
            // discoverJobs catches its own errors and returns an empty array, so a failed SAP
            // query still comes back as a success with no rows; the catch below mainly sees
            // connect() and response-building failures.
            JSONArray jsonData = jobCollector.discoverJobs(connection);
            return ActionResponse.success("DISCOVER_CHILD", mid)
                    .put("childType", childType).reqRequiredKeys("CHILD_TYPE")
                    .dataArray(jsonData).paginate(200);
        } catch (Exception e) {
            LOGGER.error("Error during DISCOVER_CHILD operation for mid=" + mid, e);
            return ActionResponse.failure("DISCOVER_CHILD", mid,
                    "Error during DISCOVER_CHILD operation: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    // ================================================================
    //  Connection
    // ================================================================

    /**
     * Opens an SAP connection using the monitor properties
     * from the WMS context.
     *
     * @throws Exception if the connection fails
     */
    private void connect() throws Exception {
        Properties monitorProperties = new Properties();
        // A fresh Properties object is filled per call, so each connection gets its own settings
        // object.
        monitorProperties.putAll(context.buildMonitorDetails());
        connection = new SAPConnection(monitorProperties);
        long start = System.currentTimeMillis();
        connection.connect();
        // Measures connect() only and feeds just the debug log below.
        long responseTime = System.currentTimeMillis() - start;
        LOGGER.debug("Connected in " + responseTime + " ms");
    }

    @Override
    public int getTimeoutSeconds() {
        return super.getTimeoutSeconds();
    }

    @Override
    public void beforeHandle() {
        super.beforeHandle();
    }

    @Override
    public void afterHandle() {
        super.afterHandle();
    }
}

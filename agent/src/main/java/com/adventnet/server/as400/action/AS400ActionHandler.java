/*
 * Turns an incoming action request into an ActionResponse for the two AS400 discovery operations.
 * dispatch maps the operation string through AS400OperationType and hands it to a per-operation
 * handler. Each handler reads its inputs from the request, calls connect() to lazily build and
 * connect the shared AS400MonitorContext, and runs a discovery service or job collector. It wraps
 * the result as a data array paginated at 500. as400Config is reused across connect calls until
 * cleanup releases and nulls it. Each handler catches its own failures and returns them as failure
 * responses rather than throwing.
 */
package com.adventnet.server.as400.action;

import com.adventnet.server.as400.connection.AS400ConnectionResult;
import com.adventnet.server.as400.datacollection.AS400JobCollector;
import com.adventnet.server.as400.datacollection.config.AS400MonitorContext;
import com.adventnet.server.as400.discovery.AS400ChildDiscoveryService;
import com.adventnet.server.as400.util.AS400Util;
import com.calvodex.eum.enterpriseapp.EnterpriseAppException;
import com.calvodex.eum.enterpriseapp.func.NullSafe;
import com.calvodex.eum.enterpriseapp.handler.AbstractActionHandler;
import com.calvodex.eum.enterpriseapp.handler.ActionContext;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.enterpriseapp.sender.ActionResponse;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles AS400 (IBM i / AS400) action requests.
 *
 * <p>Single responsibility: action discovery only (DISCOVER_CHILD,
 * DISCOVER_MON_JOB_GROUP). Delegates connection to {@link AS400MonitorContext}
 * and formatting to {@link ActionResponse}.
 *
 * <pre>
 * dispatch:
 *   DISCOVER_CHILD            → discover child resources of the requested CHILD_TYPE
 *   DISCOVER_MON_JOB_GROUP    → jobs matching criteria
 *   * → unknownOperation()
 * </pre>
 */
public class AS400ActionHandler extends AbstractActionHandler {

    private static final EnterpriseAppLogger LOGGER =
            new EnterpriseAppLogger("AS400ActionHandler");

    /**
     * Created on the first connect() and kept until cleanup(); null means no context has been
     * built yet.
     */
    private AS400MonitorContext as400Config;

    public AS400ActionHandler(ActionContext context) {
        super(context);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Dispatch
    // ═══════════════════════════════════════════════════════════════

    @Override
    protected ActionResponse dispatch(String operation) {

        LOGGER.debug("IBM_I action: " + operation + ", mid=" + mid);

        AS400OperationType op = AS400OperationType.fromString(operation);
        // fromString returns null for null, empty or unrecognised names, so each such value ends
        // in unknownOperation.
        if (op == null) return unknownOperation(operation);

        switch (op) {
            case DISCOVER_CHILD:
                return handleDiscoverChild();

            case DISCOVER_MON_JOB_GROUP:
                return handleDiscoverMonJobGroup();

            // Reached only if an AS400OperationType constant has no case above.
            default:
                return unknownOperation(operation);
        }
    }

    @Override
    protected void cleanup() {
        NullSafe.ifNotNullSafe(as400Config, AS400MonitorContext::cleanup);
        // Nulling the field makes the next connect() build a new context instead of reusing one
        // that was cleaned up.
        as400Config = null;
    }
    
    private void connect() throws EnterpriseAppException {

    	// The context is built once from the monitor details; later calls reuse it and only
    	// connect again.
    	if (as400Config == null) {
            as400Config = new AS400MonitorContext(context.buildMonitorDetails(), "AS400ActionHandler");
        }

        AS400ConnectionResult result = as400Config.connect();

        // A failed result becomes an exception carrying its error code, message and hostname, so
        // the handlers report it through their EnterpriseAppException branch.
        if (!result.isSuccess()) {
            throw EnterpriseAppException.builder()
                    .errorCode(result.getErrorCode())
                    .message(result.getErrorMsg())
                    .errorParam("HostName", as400Config.getHostname())
                    .build();
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  DISCOVER_CHILD
    //
    //  Discovers child resources of the requested CHILD_TYPE and
    //  returns them as a paginated data array.
    // ═══════════════════════════════════════════════════════════════

    private ActionResponse handleDiscoverChild() {

        // An absent or empty CHILD_TYPE fails here, before any connection is opened.
        String childType = request.optString("CHILD_TYPE", "");
        if (childType.isEmpty()) {
            return ActionResponse.failure("DISCOVER_CHILD", mid, "CHILD_TYPE is missing");
        }

        try {
        	connect();

            AS400ChildDiscoveryService discoveryService =
                    new AS400ChildDiscoveryService(as400Config);
            JSONArray jsonData = discoveryService.discover(childType);
            
            // A null result becomes an empty array so the log can read its length and the response
            // still carries a data array.
            if (jsonData == null) {
            	jsonData = new JSONArray();
            }

            LOGGER.debug("Child discovery: " + childType + ", items=" + jsonData.length());

            return ActionResponse.success("DISCOVER_CHILD", mid)
        	        .put("childType", childType)
        	        .dataArray(jsonData)
        	        .paginate(500);

        } catch (Exception e) {
            LOGGER.error("Child discovery failed: " + childType, e);
            // EnterpriseAppException, including the one thrown by connect(), keeps its own code
            // and message; any other exception is first mapped through AS400Util.resolveError.
            // Both failure paths still echo childType.
            if (e instanceof EnterpriseAppException) {
            	return ActionResponse.failure("DISCOVER_CHILD", mid, e)
            			.put("childType", childType);
            }
            return ActionResponse.failure("DISCOVER_CHILD", mid,AS400Util.resolveError(e))
            		.put("childType", childType);
        }
    }

    private ActionResponse handleDiscoverMonJobGroup() {

        try {
            // Echoed back unchanged in the success response; defaults to an empty string when
            // absent.
            String requestId = request.optString("request_id", "");

            // Built before connecting, so invalid criteria JSON fails without opening a
            // connection.
            Map<String, Object> monitorDetails = buildDiscoverMonJobContext();

            this.connect();

            AS400JobCollector jobCollector = new AS400JobCollector(as400Config, null);
            JSONObject dataJson = jobCollector.discoverJobsByCriteria(monitorDetails);
            
            // A null result becomes an empty object, so total_count falls back to 0 and jobs to an
            // empty array below. summary is whatever optJSONObject returns, which is null when
            // absent.
            if (dataJson == null) {
                dataJson = new JSONObject();
            }

            LOGGER.debug("MonJobGroup discover: jobs=" + dataJson.optInt("total_count"));
            JSONArray jobsArray = dataJson.optJSONArray("jobs");
            if (jobsArray == null) {
                jobsArray = new JSONArray();
            }

            return ActionResponse.success("DISCOVER_MON_JOB_GROUP", mid)
                    .put("request_id", requestId)
                    .put("total_count", dataJson.optInt("total_count", 0))
                    .put("summary", dataJson.optJSONObject("summary"))
                    .dataArray(jobsArray)
                    .paginate(500);

        } catch (Exception e) {
            LOGGER.error("MonJobGroup discover failed", e);
            // Unlike DISCOVER_CHILD, failures here echo no request_id; the
            // IllegalArgumentException from bad criteria takes the resolveError path.
            if (e instanceof EnterpriseAppException) {
                return ActionResponse.failure("DISCOVER_MON_JOB_GROUP", mid, e);
            }
            return ActionResponse.failure("DISCOVER_MON_JOB_GROUP", mid, AS400Util.resolveError(e));
        }
    }
    
    /**
     * Adds the parsed criteria and a preview CHILD_KEY to the monitor details map; for example,
     * mid 42 gives CHILD_KEY "preview_42". A missing criteria parameter parses as an empty object.
     */
    private Map<String, Object> buildDiscoverMonJobContext() {
        Map<String, Object> monitorDetails = context.buildMonitorDetails();

        String criteriaStr = request.optString("criteria", "{}");
        try {
            monitorDetails.put("criteria", new JSONObject(criteriaStr));
        } catch (JSONException e) {
            // Rethrown unchecked so the caller's catch turns it into a failure response.
            throw new IllegalArgumentException("Invalid criteria JSON: " + e.getMessage(), e);
        }

        monitorDetails.put("CHILD_KEY", "preview_" + mid);
        return monitorDetails;
    }
}

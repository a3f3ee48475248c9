/*
 * Handles an agent's request to a collector URI. It takes the operation name from the path and
 * checks it, reads the instance_id parameter, parses the JSON body, and passes the data to the
 * subclass's metric or trace handler. The body is expected to be a JSON array of report start
 * time, report end time and data. processPayload splits it into the data and an OperationContext,
 * and both handlers receive the pair. Each validation or parse failure is logged as severe and
 * rethrown as a RuntimeException.
 */
package com.calvodex.apminsight.collector.operation;

import com.calvodex.apminsight.collector.agentreq.AgentRequestOperation;
import com.calvodex.apminsight.collector.http.CollectorRequestLine;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class AbstractOperationHandler implements OperationHandler {

    @Override
    public Map doHandle(HttpRequest request, HttpResponse response, HttpContext context) {
	long startTime = System.currentTimeMillis();
	APMInsightLogger.getLogger().fine("doHandle method called");
	// The cast assumes the request line is a CollectorRequestLine, which exposes query parameters
	// by name.
	CollectorRequestLine requestLine = (CollectorRequestLine) request.getRequestLine();
	String uri = requestLine.getUri();
	String operation = Utils.findOperation(uri, ARH_PAT_STR);
	if (!isAllowedOperation(operation)) {
	    String errMsg = "Operation not allowed.";
	    APMInsightLogger.getLogger().severe(errMsg);
	    throw new RuntimeException(errMsg);
	}
	String instanceIdStr = requestLine.getParameter("instance_id");
	if (StringUtils.isEmptyString(instanceIdStr)) {
	    String errMsg = "Invalid instance id passed";
	    APMInsightLogger.getLogger().severe(errMsg);
	    throw new RuntimeException(errMsg);
	}

	// A non-numeric id passes the emptiness check but fails here with NumberFormatException.
	long instanceId = Long.parseLong(instanceIdStr);

	// Only requests that carry a body can be handled; any other request fails this cast.
	HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
	JSONParser parser = new JSONParser();
	Object payload = null;
	try {
	    payload = parser.parse(EntityUtils.toString(entity));
	} catch (ParseException ex) {
	    String errMsg = "Exception while parsing the entity to payload";
	    APMInsightLogger.getLogger().severe(errMsg);
	    throw new RuntimeException(ex);
	} catch (IOException ex) {
	    String errMsg = "Exception while retrieving payload from entity object";
	    APMInsightLogger.getLogger().severe(errMsg);
	    throw new RuntimeException(ex);
	}

	APMInsightLogger.getLogger().fine("Operation to be performed :: " + operation);
	APMInsightLogger.getLogger().fine("instance id :: " + instanceId);

	Object[] dataToHandle = processPayload(instanceId, payload);
	// A report with fewer than three elements yields an empty map rather than null.
	if (dataToHandle == null) {
	    return new HashMap();
	}
	if (operation.equals(AgentRequestOperation.data.name())) {
	    return handleMetricData(dataToHandle[0], dataToHandle[1]);
	} else if (operation.equals(AgentRequestOperation.trace.name()))
	    return handleTraceData(dataToHandle[0], dataToHandle[1]);

	// Reached only when the operation is allowed but is neither data nor trace, so the elapsed
	// time is logged only in that case and null is returned.
	long endTime = System.currentTimeMillis();
	APMInsightLogger.getLogger().info("net time taken for do handle :: context = "+context.toString()+"is" + (endTime-startTime));
	return null;
    }

	private boolean isAllowedOperation(String operation) {
	    return AgentRequestOperation.contains(operation);
	}

	private Object[] processPayload(long instanceId, Object payload) {
	    // A payload that is not a JSON array throws ClassCastException here.
	    List dataAsList = (List) payload;
	    // For example [1000, 2000, {...}] passes and gives data {...} with a context spanning 1000
	    // to 2000 for the instance.
	    if (dataAsList.size() <= 2)
	    {
	       APMInsightLogger.getLogger().warning("No data reported by the agent");
	       return null;
	    }
		// JSON integers arrive as Long and are unboxed; a decimal time would fail this cast.
		long reportStartTime = (long) dataAsList.get(0);
		long reportEndTime = (long) dataAsList.get(1);
		Object data = dataAsList.get(2);

		OperationContext hContext = new OperationContext(reportStartTime, reportEndTime, instanceId);
		return new Object[] { data, hContext };
	}

}

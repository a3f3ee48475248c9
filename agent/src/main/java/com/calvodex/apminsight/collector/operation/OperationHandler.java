/*
 * Contract for handlers that take an agent HTTP request and return a map, with separate callbacks
 * for metric and trace data that each receive the payload and its context.
 */
package com.calvodex.apminsight.collector.operation;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public interface OperationHandler {
    /**
     * Matches ${name} placeholders, capturing the word characters between the braces.
     */
    Pattern ARH_PAT = Pattern.compile("\\$\\{([\\w]*)\\}");
    String ARH_PAT_STR = "/arh/";
    String AGENT_HANDSHAKE = "handshake";

    Map doHandle(HttpRequest request, HttpResponse response, HttpContext context);

    Map handleMetricData(Object data, Object operationContext);

    Map handleTraceData(Object data, Object operationContext);

}

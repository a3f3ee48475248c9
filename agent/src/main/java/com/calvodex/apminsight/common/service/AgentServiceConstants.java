/*
 * Shared key names for agent connection, identity, data and response fields. INSTANCE_ID matches
 * the query parameter name the operation handler reads.
 */
package com.calvodex.apminsight.common.service;

public interface AgentServiceConstants {

    String CONNECT = "connect";

    String AGENT_SERVER_PORT = "agent_server_port";

    String APPLICATION_TYPE = "application.type";

    String APPLICATION_NAME = "application.name";

    String HOSTNAME = "hostname";

    String PORT = "port";

    String INSTANCE_ID = "instance_id";

    String DATA = "data";

    String RESULT = "result";

    String RESPONSE_CODE = "response-code";

    String AGENT_VERSION = "agent.version";
}

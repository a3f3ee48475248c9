package com.calvodex.apminsight.collector.agentreq;

/**
 * Constants of the agent request listener; it holds none of its own yet.
 */
public interface AgentRequestConstants {
}

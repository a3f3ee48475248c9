package com.calvodex.eum.agent.dcframework.dcinterfaces;

/**
 * Handles one debug console request for a configured monitor.
 */
public interface DebugConsoleInterface {

	public void processRequest(Long mid, String mtype, String action, String confKey);
}

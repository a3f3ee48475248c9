package com.calvodex.eum.agent.startup;

/**
 * A module listed in conf/modules.conf. Starter runs startServer on the module's own thread and
 * polls isStarted until every module is up.
 */
public interface ServerInterface {

	public void startServer(String[] args) throws Exception;

	public boolean isStarted();

	public void shutDown();
}

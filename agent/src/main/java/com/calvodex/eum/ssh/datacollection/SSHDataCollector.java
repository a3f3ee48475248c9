/*
 * Implements the data-collection and action interfaces with empty bodies: both entry points return
 * null.
 */
package com.calvodex.eum.ssh.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.ActionInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class SSHDataCollector implements DataCollectorInterface, ActionInterface {

	@Override
	public HashMap startDatacollection(Hashtable config) {
		return null;
	}

    public HashMap doAction() {
        return null;
    }

    /**
     * Discards every parameter, so doAction has no stored state to act on.
     */
    public void setConfigData(long monitorid, long id, long time, long actionid, Properties actionParams, Properties actionRow) {
    }
}

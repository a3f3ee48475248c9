package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A monitor type's data collector: takes the monitor configuration and returns the collected
 * result.
 */
public interface DataCollectorInterface {

	public HashMap startDatacollection(Hashtable config);
}

package com.calvodex.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A data collector that also runs the first (discovery) poll of a monitor.
 */
public interface DiscoveryInterface extends DataCollectorInterface {

	public HashMap discover(Hashtable config);
}

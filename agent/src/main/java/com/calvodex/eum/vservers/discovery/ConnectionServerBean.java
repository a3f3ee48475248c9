package com.calvodex.eum.vservers.discovery;

import java.util.List;

/**
 * A connection server found by VDI discovery, with the desktops it serves.
 */
public class ConnectionServerBean {

	private String connectionServerId;
	private String connectionServerUniqueName;
	private String connectionHostName;
	private List<VirtualDesktopBean> virtualDesktops;

	public void setConnectionServerId(String connectionServerId) {
		this.connectionServerId = connectionServerId;
	}

	public void setConnectionServerUniqueName(String connectionServerUniqueName) {
		this.connectionServerUniqueName = connectionServerUniqueName;
	}

	public void setConnectionHostName(String connectionHostName) {
		this.connectionHostName = connectionHostName;
	}

	public void setVirtualDesktops(List<VirtualDesktopBean> virtualDesktops) {
		this.virtualDesktops = virtualDesktops;
	}
}

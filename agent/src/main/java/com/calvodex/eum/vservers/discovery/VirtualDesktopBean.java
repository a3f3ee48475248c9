package com.calvodex.eum.vservers.discovery;

/**
 * A desktop found by VDI discovery.
 */
public class VirtualDesktopBean {

	private String desktopId;
	private String desktopUniqueName;

	public void setDesktopId(String desktopId) {
		this.desktopId = desktopId;
	}

	public void setDesktopUniqueName(String desktopUniqueName) {
		this.desktopUniqueName = desktopUniqueName;
	}
}

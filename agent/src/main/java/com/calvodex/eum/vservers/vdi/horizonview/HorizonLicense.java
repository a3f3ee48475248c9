package com.calvodex.eum.vservers.vdi.horizonview;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The pod's licence state as reported by the server (HorizonViewLicenseStats).
 */
public class HorizonLicense {

	private boolean licensed;
	private String expirationTime;
	private boolean viewComposerEnabled;
	private boolean desktopLaunchingEnabled;
	private boolean applicationLaunchingEnabled;
	private boolean instantCloneEnabled;
	private boolean helpDeskEnabled;
	private boolean collaborationEnabled;
	private String usageModel;
	private String licenseMode;
	private String gracePeriodDays;
	private String subscriptionSliceExpiry;
	private String licenseHealth;

	@XmlAttribute(name = "licensed")
	public boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	@XmlAttribute(name = "expirationTime")
	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	@XmlAttribute(name = "viewComposerEnabled")
	public boolean isViewComposerEnabled() {
		return viewComposerEnabled;
	}

	public void setViewComposerEnabled(boolean viewComposerEnabled) {
		this.viewComposerEnabled = viewComposerEnabled;
	}

	@XmlAttribute(name = "desktopLaunchingEnabled")
	public boolean isDesktopLaunchingEnabled() {
		return desktopLaunchingEnabled;
	}

	public void setDesktopLaunchingEnabled(boolean desktopLaunchingEnabled) {
		this.desktopLaunchingEnabled = desktopLaunchingEnabled;
	}

	@XmlAttribute(name = "applicationLaunchingEnabled")
	public boolean isApplicationLaunchingEnabled() {
		return applicationLaunchingEnabled;
	}

	public void setApplicationLaunchingEnabled(boolean applicationLaunchingEnabled) {
		this.applicationLaunchingEnabled = applicationLaunchingEnabled;
	}

	@XmlAttribute(name = "instantCloneEnabled")
	public boolean isInstantCloneEnabled() {
		return instantCloneEnabled;
	}

	public void setInstantCloneEnabled(boolean instantCloneEnabled) {
		this.instantCloneEnabled = instantCloneEnabled;
	}

	@XmlAttribute(name = "helpDeskEnabled")
	public boolean isHelpDeskEnabled() {
		return helpDeskEnabled;
	}

	public void setHelpDeskEnabled(boolean helpDeskEnabled) {
		this.helpDeskEnabled = helpDeskEnabled;
	}

	@XmlAttribute(name = "collaborationEnabled")
	public boolean isCollaborationEnabled() {
		return collaborationEnabled;
	}

	public void setCollaborationEnabled(boolean collaborationEnabled) {
		this.collaborationEnabled = collaborationEnabled;
	}

	@XmlAttribute(name = "usageModel")
	public String getUsageModel() {
		return usageModel;
	}

	public void setUsageModel(String usageModel) {
		this.usageModel = usageModel;
	}

	@XmlAttribute(name = "licenseMode")
	public String getLicenseMode() {
		return licenseMode;
	}

	public void setLicenseMode(String licenseMode) {
		this.licenseMode = licenseMode;
	}

	@XmlAttribute(name = "gracePeriodDays")
	public String getGracePeriodDays() {
		return gracePeriodDays;
	}

	public void setGracePeriodDays(String gracePeriodDays) {
		this.gracePeriodDays = gracePeriodDays;
	}

	@XmlAttribute(name = "subscriptionSliceExpiry")
	public String getSubscriptionSliceExpiry() {
		return subscriptionSliceExpiry;
	}

	public void setSubscriptionSliceExpiry(String subscriptionSliceExpiry) {
		this.subscriptionSliceExpiry = subscriptionSliceExpiry;
	}

	@XmlAttribute(name = "licenseHealth")
	public String getLicenseHealth() {
		return licenseHealth;
	}

	public void setLicenseHealth(String licenseHealth) {
		this.licenseHealth = licenseHealth;
	}
}

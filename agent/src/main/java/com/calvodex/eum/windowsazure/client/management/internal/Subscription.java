/*
 * Holds a subscription's identity, administrator contacts and quota figures, filled from the child
 * elements of a parsed XML document's root. Every value, the counts included, is kept as the raw
 * element text with no conversion or validation. A missing element therefore leaves its field
 * null, and any numeric handling is left to callers. The no-argument constructor and the setters
 * allow building one by hand.
 */
package com.calvodex.eum.windowsazure.client.management.internal;

import org.dom4j.Document;
import org.dom4j.Element;

public class Subscription {

	private String subscriptionID;
	private String subscriptionName;
	private String subscriptionStatus;
	private String accountAdminLiveEmailId;
	private String serviceAdminLiveEmailId;
	/**
	 * The max* limits and current* usage figures are text copies. None of them is parsed or
	 * checked against another.
	 */
	private String maxCoreCount;
	private String maxStorageAccounts;
	private String maxHostedServices;
	private String currentCoreCount;
	private String currentHostedServices;
	private String currentStorageAccounts;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public Subscription(){

	}

	/**
	 * Reads each element by exact name from the root's direct children only. A nested or
	 * differently cased element is not found and leaves its field null. An element present but
	 * empty yields an empty string rather than null.
	 */
	public Subscription(Document doc){

		Element rootNode = doc.getRootElement();
		this.subscriptionID = rootNode.elementText("SubscriptionID");
		this.subscriptionName = rootNode.elementText("SubscriptionName");
		this.subscriptionStatus = rootNode.elementText("SubscriptionStatus");
		this.accountAdminLiveEmailId = rootNode.elementText("AccountAdminLiveEmailId");
		this.serviceAdminLiveEmailId = rootNode.elementText("ServiceAdminLiveEmailId");
		this.maxCoreCount = rootNode.elementText("MaxCoreCount");
		this.maxStorageAccounts = rootNode.elementText("MaxStorageAccounts");
		this.maxHostedServices = rootNode.elementText("MaxHostedServices");
		this.currentCoreCount = rootNode.elementText("CurrentCoreCount");
		this.currentHostedServices = rootNode.elementText("CurrentHostedServices");
		this.currentStorageAccounts = rootNode.elementText("CurrentStorageAccounts");
		
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public String getAccountAdminLiveEmailId() {
		return accountAdminLiveEmailId;
	}

	public void setAccountAdminLiveEmailId(String accountAdminLiveEmailId) {
		this.accountAdminLiveEmailId = accountAdminLiveEmailId;
	}

	public String getServiceAdminLiveEmailId() {
		return serviceAdminLiveEmailId;
	}

	public void setServiceAdminLiveEmailId(String serviceAdminLiveEmailId) {
		this.serviceAdminLiveEmailId = serviceAdminLiveEmailId;
	}

	public String getMaxCoreCount() {
		return maxCoreCount;
	}

	public void setMaxCoreCount(String maxCoreCount) {
		this.maxCoreCount = maxCoreCount;
	}

	public String getMaxStorageAccounts() {
		return maxStorageAccounts;
	}

	public void setMaxStorageAccounts(String maxStorageAccounts) {
		this.maxStorageAccounts = maxStorageAccounts;
	}

	public String getMaxHostedServices() {
		return maxHostedServices;
	}

	public void setMaxHostedServices(String maxHostedServices) {
		this.maxHostedServices = maxHostedServices;
	}

	public String getCurrentCoreCount() {
		return currentCoreCount;
	}

	public void setCurrentCoreCount(String currentCoreCount) {
		this.currentCoreCount = currentCoreCount;
	}

	public String getCurrentHostedServices() {
		return currentHostedServices;
	}

	public void setCurrentHostedServices(String currentHostedServices) {
		this.currentHostedServices = currentHostedServices;
	}

	public String getCurrentStorageAccounts() {
		return currentStorageAccounts;
	}

	public void setCurrentStorageAccounts(String currentStorageAccounts) {
		this.currentStorageAccounts = currentStorageAccounts;
	}

}

/*
 * Names the mid server operations the on-premise poller handles, each as a string constant whose
 * value is the same text as its own name.
 */
package com.calvodex.eum.poller;

public interface OnPremisePollerConstants {

	/*Poller Operations*/
	String DEPLOY_MID_SERVER = "DEPLOY_MID_SERVER";
	String START_MID_SERVER = "START_MID_SERVER";
	String UPDATE_CONFIG_MID_SERVER = "UPDATE_CONFIG_MID_SERVER";
	String STOP_MID_SERVER = "STOP_MID_SERVER";
	String UNDEPLOY_MID_SERVER = "UNDEPLOY_MID_SERVER";
	String MID_SERVER_LB_CONFIG = "MID_SERVER_LB_CONFIG";
	String MID_SERVER_UPDATE_DC_CONFIG = "MID_SERVER_UPDATE_DC_CONFIG";
}

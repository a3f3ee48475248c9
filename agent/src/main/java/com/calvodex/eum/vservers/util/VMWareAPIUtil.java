package com.calvodex.eum.vservers.util;

import java.net.MalformedURLException;
import java.net.URL;

public class VMWareAPIUtil {

	/**
	 * The vSphere web-services URL of a vCenter or ESX server, e.g. https://vc1:443/sdk.
	 */
	public static URL constructSdkUrl(String hostName, String port) throws MalformedURLException {
		return new URL("https://" + hostName + ":" + port + "/sdk");
	}
}

/*
 * Records what one root-level server returned during traversal: its name and IP, response time,
 * status and the delegated name servers. The constructor sets every string to empty, so getters
 * return an empty string rather than null before a setter runs. namespaceServers can hold two
 * shapes of Properties: setNameSpaceServer adds the caller's whole map, which DNSUtil keys by line
 * index, while setNameSpaceServers wraps one name under the key nameserver.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;
import java.util.Properties;

public class RootServer { 
	
	String rootServersName=null;
	ArrayList<Properties> namespaceServers=null;
	String responseTime=null;
	String rootServerIp=null;
	/**
	 * 0 by default; DNSUtil sets 1 when this server's delegation lists fewer servers than the
	 * domain's name server checks.
	 */
	int traversalStatus = 0;

	public RootServer()
	{
		rootServersName=new String();
		namespaceServers=new ArrayList<Properties>();
		responseTime=new String();
		rootServerIp=new String();
	}
	
	public  void setRootServerName(String rootServer)
	{
		rootServersName=rootServer;
	}
	
	public  void setNameSpaceServer(Properties nameSpaceServer)
	{
		namespaceServers.add(nameSpaceServer);
	}
	
	/**
	 * Appends one delegated server name per call.
	 */
	public  void setNameSpaceServers(String nameSpaceServer)
	{
		Properties props = new Properties();
		props.setProperty("nameserver", nameSpaceServer);
		namespaceServers.add(props);
	}
	
	public  void setResponseTime(String responseTime)
	{
		this.responseTime=responseTime;
	}
	
	public void setRootServerIp(String rootServerIp) {
		this.rootServerIp = rootServerIp;
	}
	public String getRootServerIps() {
		return rootServerIp;
	}
	public  String getRootServersName()
	{
		return rootServersName;
	}
	public  ArrayList<Properties> getNameSpaceServers()
	{
		return namespaceServers;
	}
	public  String getResponseTime()
	{
		return responseTime;
	}

	public int getTraversalStatus() {
		return traversalStatus;
	}

	public void setTraversalStatus(int traversalStatus) {
		this.traversalStatus = traversalStatus;
	}
	
	
}

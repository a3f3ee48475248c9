/*
 * Carries one name server's check result: its name, IP, status string, response time and the
 * addresses it returned for the domain. resolvedIps is created in the constructor and grows
 * through addResolvedIps; DNSUtil compares its size with the domain's A records to set the status
 * "1" or "0". glueStatus stays null until set.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;
import java.util.HashMap;

public class NameServer {
	
	
	String nameServerName=null;
	String nameserverIp=null;
	String nameServerStatus=null;
	String responseTime=null;
	ArrayList resolvedIps=null;
	ArrayList<String> ttlValues=new ArrayList<String>();
	String glueIp=null;
	HashMap<String,String> glueStatus=null;
		
	public   NameServer()
	{
		resolvedIps=new ArrayList();
	}
	
	public  ArrayList getResolvedIps() {
		return resolvedIps;
	}
	public  void addResolvedIps(String resolvedIps) {
		this.resolvedIps.add(resolvedIps);
	}
	public static void main(String[] args) {
		
		
	}
	public String getNameServerName() {
		return nameServerName;
	}
	public void setNameServerName(String nameServerName) {
		this.nameServerName = nameServerName;
	}
	public String getNameserverIp() {
		return nameserverIp;
	}
	public void setNameserverIp(String nameserverIp) {
		this.nameserverIp = nameserverIp;
	}
	public String getNameServerStatus() {
		return nameServerStatus;
	}
	public void setNameServerStatus(String nameServerStatus) {
		this.nameServerStatus = nameServerStatus;
	}
	public String getResponseTime() {
		return responseTime;
	}
	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}
	public void addTtlValues(String ttl) {
		ttlValues.add(ttl);
	}
	public void setGlueIp(String glueIp) {
		this.glueIp = glueIp;
	}
	public void setGlueStatus(HashMap<String,String> glueStatus) {
		this.glueStatus = glueStatus;
	}

}

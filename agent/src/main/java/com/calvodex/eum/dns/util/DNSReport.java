/*
 * Holds the parsed results of one DNS check as public lists, one per kind of record, which DNSUtil
 * fills through the add methods and readers take through the getters. The constructor creates
 * every list except domainAnalysis, which is created at its declaration, so no list is null on a
 * new report, while overallGlueStatus starts null. Getters return the live lists, so changes made
 * through them alter the report itself.
 */
package com.calvodex.eum.dns.util;

import java.util.ArrayList;

public class DNSReport {
	
	public ArrayList<RootServer> rootServerRecords=null;
	public ArrayList<ARecords> aRecords=null;
	public ArrayList notMatchingServers = null;
	public ArrayList<NSRecords> nSRecord=null;
	public ArrayList<MXRecords> mXRecord=null;
	public ArrayList<SOARecords> sOARecord=null;
	public ArrayList<NameServer> nameserver=null;
	public ArrayList<ReverseLookUp> reverseLookUp = null;
	public ArrayList<NSRecordsList> domainAnalysis = new ArrayList<NSRecordsList>();
	public String overallGlueStatus = null;
	
	public DNSReport()
	{
		rootServerRecords=new ArrayList<RootServer>();
		notMatchingServers=new ArrayList();
		aRecords = new ArrayList<ARecords>();
		nSRecord=new ArrayList<NSRecords>();
		mXRecord=new ArrayList<MXRecords>();
		sOARecord=new ArrayList<SOARecords>();
		nameserver=new ArrayList<NameServer>();
		reverseLookUp = new ArrayList<ReverseLookUp>(); 
		
	}
	public ArrayList<ReverseLookUp> getReverseLookUp() {
		return reverseLookUp;
	}
	public void addReverseLookUp(ReverseLookUp reverseLookUp) {
		this.reverseLookUp.add(reverseLookUp);
	}
	/**
	 * Name servers in insertion order; DNSUtil compares this list's size with each root server's
	 * delegation count.
	 */
	public  void addNameServer(NameServer nsPerformance) {
		nameserver.add(nsPerformance);
	}
	public  ArrayList<NameServer> getNameServer()
	{
		return nameserver;
	}
	
	public ArrayList<NSRecords> getNSRecord() {
		return nSRecord;
	}

	public void addNSRecord(NSRecords nSRecord) {
		this.nSRecord.add(nSRecord);
	}

	public ArrayList<MXRecords> getMXRecord() {
		return mXRecord;
	}

	public  void addMXRecord(MXRecords mXRecord) {
		this.mXRecord.add(mXRecord);
	}

	public ArrayList<SOARecords> getSOARecord() {
		return sOARecord;
	}

	public void addSOARecord(SOARecords sOARecord) {
		this.sOARecord.add(sOARecord);
	}

	public  void addARecords(ARecords aRecords) {
			this.aRecords.add(aRecords);
	}
	
	public  ArrayList<ARecords> getARecords() {
		return aRecords;
	}
	public  void addRootServerRecords(RootServer rootServerRecord)
	{
		rootServerRecords.add(rootServerRecord);
	}
	public ArrayList<RootServer> getRootServerRecords()
	{
		return rootServerRecords;
	}
	public void addDomainAnalysis(NSRecordsList recordsList) {
		domainAnalysis.add(recordsList);
	}
	public void setOverallGlueStatus(String overallGlueStatus) {
		this.overallGlueStatus = overallGlueStatus;
	}
}

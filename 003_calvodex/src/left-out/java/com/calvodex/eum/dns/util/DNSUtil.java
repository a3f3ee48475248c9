/*
 * Runs a shell script that queries DNS for a domain, reads the script's output file, and turns its
 * text into a DNSReport. doDNSTraversal drives the sequence: executeDNSScript launches the script
 * and calls parseDigOutput, which splits the file into five text sections held in fields, then
 * parseDNSDetails parses records, name servers, root server traversal and reverse lookups in that
 * order, and the output file is deleted. The parse steps share dnsReport and depend on that order,
 * because name server status is compared with the A records and traversal status with the name
 * server count. getIPAddress resolves host names against the fifth section.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.util.CmdExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

public class DNSUtil {
	
	/**
	 * Thirteen names matched by position to the thirteen traversal blocks: block j is reported
	 * under rootServers[j-1], and its IP is looked up by that name.
	 */
	private String[] rootServers={
			"a.gtld-servers.net.","b.gtld-servers.net.",
			"c.gtld-servers.net.","d.gtld-servers.net.",
			"e.gtld-servers.net.","f.gtld-servers.net.",
			"g.gtld-servers.net.","h.gtld-servers.net.",
			"i.gtld-servers.net.","j.gtld-servers.net.",
			"k.gtld-servers.net.","l.gtld-servers.net.",
			"m.gtld-servers.net."
	};

	
    /**
     * Accumulates every parsed result; both constructors create it, so the parse methods add to it
     * without a null check.
     */
    DNSReport dnsReport =null;
    String domain = null;
    long monid = 0;
    /**
     * Fifth section of the output, lines of a host name followed by an address, searched by
     * getIPAddress; null until parseDigOutput gets that far, so getIPAddress throws before then.
     */
    String ipAddress = null;
    /**
     * These four buffers hold sections one to four of the output and stay null until
     * parseDigOutput has run; each parse method reads one of them.
     */
    StringBuffer recordsBuffer = null;
    StringBuffer traversalDetailsBuffer = null;
    StringBuffer nameServerDetailsBuffer = null;
    StringBuffer reverseLoookUpBuffer = null;
	String filePath = null;
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	/**
	 * Leaves filePath, domain and monid unset; without setFilePath the reader cannot open a file,
	 * the text stays empty and the section split in parseDigOutput throws.
	 */
	public DNSUtil()
    {
    	dnsReport= new DNSReport();
    }
    
    /**
     * The output path comes from the server.dir system property and the monitor id, e.g. monid 42
     * gives server.dir/site24x7scripts/dnsdetails-42.txt; if the property is unset, string
     * concatenation puts the text null at the front.
     */
    public DNSUtil(String domain,long monid)
    {
    	dnsReport= new DNSReport();
    	this.monid = monid;
    	this.domain = domain; 	
   	 filePath = System.getProperty("server.dir")+File.separator+"site24x7scripts"+File.separator+"dnsdetails-"+monid+".txt";

    }
    
    public void setDomain(String host) {
		this.domain = host;
	}
    
    public String getDomain()
    {
    	return domain;
    }
    public void setMonitorID(long id)
    {
    	this.monid = id;
    }
    public long getMonitorID()
    {
    	return monid;
    }
    
    /**
     * Runs dnsdig.sh with the arguments NS, the domain and the monitor id, then reads its output.
     * Any exception, including one from parseDigOutput, is printed and swallowed, so
     * doDNSTraversal goes on to parse and delete even after a failed run.
     */
    public void executeDNSScript() 
    {
    	try 
    	{    		
    		  String scriptFile = System.getProperty("server.dir")+File.separator+"site24x7scripts"+File.separator+"dnsdig.sh";
    		  String[] args = new String[] {scriptFile,"NS",domain,String.valueOf(monid)};
    		  CmdExecutor process = new CmdExecutor();
    		  process.setParameters(args, null);
    		  process.executeTask();
    		  parseDigOutput();
    		
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
    }

    /**
     * Reads the whole output file into one string and splits it on the marker line into five
     * sections: traversal, records, name server details, reverse lookups and the host-to-IP list.
     */
    public void parseDigOutput() throws Exception
    {
    	StringBuffer dnsOutput=new StringBuffer();

    	String line=null;
    	BufferedReader dnsDig=null;
    	try 
    	{
    		        dnsDig=new BufferedReader(new FileReader(filePath));
    		        
		            while ((line=dnsDig.readLine())!=null)
		            {
		            	dnsOutput.append(line);
		            	dnsOutput.append("\n");
		            }
		        
	            }
		        catch (Exception e)
		        {
		        	// A read failure is only printed and leaves dnsOutput empty or partial;
		        	// splitting an empty string yields one element, so the index 1 access below
		        	// throws and that exception leaves this method.
		        	e.printStackTrace();
		        }
		        finally
		        {
		        	try
		        	{
		        		if(dnsDig !=null) 
		        		{
		        			dnsDig.close();
		        		}
		        	}
		            catch(Exception ex)
		            {
		              ex.printStackTrace();
		            }		            
		          
		        }

    	// Fewer than five sections make one of the index accesses below throw
    	// ArrayIndexOutOfBoundsException; text after a fifth marker is ignored.
    	String[] parsedDetails=dnsOutput.toString().split("XXXXXXXXXXXXXXXXXX");
    	
    	 traversalDetailsBuffer = new StringBuffer(parsedDetails[0]);
    	 recordsBuffer = new StringBuffer(parsedDetails[1]);
    	 nameServerDetailsBuffer = new StringBuffer(parsedDetails[2]);
    	 reverseLoookUpBuffer = new StringBuffer(parsedDetails[3]);
    	 ipAddress=parsedDetails[4];
    }
    
    /**
     * Runs the script and section split, parses every section into dnsReport, then removes the
     * output file.
     */
    public  void doDNSTraversal()
   	{
   		try 
   		{
   			executeDNSScript();
   			parseDNSDetails();
   			deleteCreatedFiles();
		} 
   		catch (Exception e) 
		{
			e.printStackTrace();		}
   	}
    
    /**
     * One try block covers all four steps, so an exception escaping one, such as
     * parseTraversalDetails finding fewer than 13 blocks, skips the steps after it.
     * parseRecordTypes and parseNameServerDetails catch their own exceptions and so do not stop
     * the later steps.
     */
    public  void parseDNSDetails()
    {
    	try 
    	{
    		parseRecordTypes();
    		parseNameServerDetails();
    		parseTraversalDetails();
    		reverseLookUp();
		} 
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    }
    
 // to split the records obtained
    private static ArrayList splitRecords(StringBuffer parseString)throws Exception
    {
    	// Cuts the text into blocks, each ended by a line containing the ======================
    	// separator, which is left out. Lines after the last separator are dropped: lines a, b,
    	// separator, c, separator, d give the blocks "a b" and "c". Text with no separator gives
    	// an empty list.
    	ArrayList queryValues = new ArrayList();
    	int flag_to_copy = 0;
    	String[] rootServerLines = parseString.toString().split("\n");
    	StringBuffer sb_lines = new StringBuffer();
    	for(int j=0;j<rootServerLines.length;j++)
    	{
    		// Each separator flushes the block collected so far, so two separators in a row add an
    		// empty string.
    		if(rootServerLines[j].contains("======================")) flag_to_copy = 1;
    		else 
    			sb_lines.append(rootServerLines[j]+"\n");
    		if(flag_to_copy == 1)
    		{
    			queryValues.add(sb_lines.toString());
    			sb_lines = null;
    			sb_lines = new StringBuffer();
    			flag_to_copy  = 0;
    		}
    	}
		return queryValues;
    }
    
    //records
    	public void parseRecordTypes() throws Exception
    	{
    		{
    			try
    			{
    					// Splits on the ";; " prefix of dig's header and comment lines and takes
    					// the second-to-last piece as the answer lines. With only one piece the
    					// index is -1, and the catch below ends parsing.
    					String[] recordsLine = recordsBuffer.toString().split(";; ");
    					
    					String[] record=recordsLine[recordsLine.length-2].trim().replaceAll("	"," ").replaceAll("  "," ").split("\n");
    					for(int i=0;i<record.length;i++)
    					{
    						String[] recordsValue=record[i].split(" ");
    						// The trailing space keeps AAAA lines out, since "IN AAAA" does not
    						// contain "IN A ".
    						if(record[i].indexOf("IN A ")>=0)
    						{
    							ARecords  aRecords = new ARecords();
    							aRecords.setTtl(recordsValue[1]);
    							aRecords.setIp(recordsValue[4]);
    							aRecords.setStatus(getRecordStatus(recordsValue[1]));
    							dnsReport.addARecords(aRecords);
    						}

    						if(record[i].indexOf("IN NS")>=0)
    						{
    							NSRecords nsRecords=new NSRecords();
    							nsRecords.setTtl(recordsValue[1]);
    							nsRecords.setStatus(getRecordStatus(recordsValue[1]));
    							nsRecords.setNameServerName(recordsValue[4]);
    							nsRecords.setNameServerIp(getIPAddress(recordsValue[4]));
    							dnsReport.addNSRecord(nsRecords);
    						}

    						// MX data has the priority at index 4 and the exchange host at index
    						// 5, e.g. "... IN MX 10 mail.example.com.".
    						if(record[i].indexOf("IN MX")>=0)
    						{
    							MXRecords  mxRecord=new MXRecords();
    							mxRecord.setMxServerIp(getIPAddress(recordsValue[5]));
    							mxRecord.setMxServerName(recordsValue[5]);
    							mxRecord.setPriority(recordsValue[4]);
    							mxRecord.setStatus(getRecordStatus(recordsValue[1]));
    							mxRecord.setTtl(recordsValue[1]);
    							dnsReport.addMXRecord(mxRecord);
    						}

    						// SOA data spreads over indices 4 to 10: primary server, mailbox,
    						// serial, refresh, retry, expire and minimum TTL.
    						if(record[i].indexOf("IN SOA")>=0)
    						{
    							SOARecords soaRecord=new SOARecords();						
    							soaRecord.setExpire(recordsValue[9]);
    							soaRecord.setMasterid(recordsValue[5]);
    							soaRecord.setMinttl(recordsValue[10]);
    							soaRecord.setNameserver(recordsValue[4]);
    							soaRecord.setRefresh(recordsValue[7]);
    							soaRecord.setRetry(recordsValue[8]);
    							soaRecord.setSerial(recordsValue[6]);
    							soaRecord.setStatus(getRecordStatus(recordsValue[8]));
    							soaRecord.setTtl(recordsValue[1]);
    							dnsReport.addSOARecord(soaRecord);

    						}
    					}
    			}
    			catch(Exception exe)
    			{
    				// A non-numeric TTL (NumberFormatException from getRecordStatus) or a line
    				// with too few fields lands here and stops the remaining lines; records
    				// already added stay in the report.
    				exe.printStackTrace();
    			}
    		}		
    	}

    	/**
    	 * Parses one block per queried name server. It must run after parseRecordTypes, because
    	 * each server's status compares its answer count with the A records already in dnsReport.
    	 */
    	public void parseNameServerDetails()
{
    		try 
    		{
					ArrayList alist = dnsReport.getARecords();
    				ArrayList namespace = splitRecords(nameServerDetailsBuffer);
    				int i=0;
    				for(i=0;i<namespace.size();i++)
    				{
    					NameServer nsPerformance=new NameServer();
    					String nsdetails=(String)namespace.get(i);
    					String[] nsvalues=nsdetails.split("\n");  
    					
    					StringBuffer nsbuff=new StringBuffer(); 
    					
    					String nsTime="";  
    					String nameServer="";
    					
    					int count=0;
    					for(int k=0;k<nsvalues.length;k++)
    					{
    						// " @" marks the query header line; the server is the text after @ up
    						// to the next space, so "@ns1.example.net. example.com" gives
    						// "ns1.example.net.".
    						if(nsvalues[k].indexOf(" @")>=0)
    						{
    							nameServer=nsvalues[k].split("@")[1].split(" ")[0];
    						}						
    						else if(nsvalues[k].indexOf(";; ANSWER SECTION")>=0)
    						{
    							// count acts as a state: 1 collects answer lines until a blank
    							// line resets it to 0.
    							count=1;
    						}
    						else if(nsvalues[k].indexOf(";; Query time")>=0){
    							count=2;
    							// ";; Query time: 24 msec" splits on spaces into ";;", "Query",
    							// "time:", "24", "msec", so index 3 gives "24" and the stored time
    							// is "24ms"; lines after it are not read.
    							nsTime=nsvalues[k].split(" ")[3]+"ms" ;
    							break;
    						}
    						else if(count==1)
    						{
    							if(nsvalues[k].trim().length()>0)
    							{
    								nsbuff=nsbuff.append(nsvalues[k]+"\n");
    							}
    							else{
    								count=0;
    							}
    						}
    					}
    					String strValue=nsbuff.toString().replaceAll("	"," ").replaceAll("  "," ");

    					String[] value = strValue.toString().split("\n");

    					String nsips="";

    					for(int j=0;j<value.length;j++)
    					{	
    						if(value[j]!=null && value[j].length()>1)
    						{
    							String[] val =value[j].split(" ");
    							// Index 4 is the record data, which is the address on an A answer
    							// line.
    							nsPerformance.addResolvedIps(val[4]);

    						}

    					}
    					int status=0;
    					// Status 1 when this server returned a different number of answers than
    					// parseRecordTypes found A records, e.g. 2 answers against 3 A records; 0
    					// when the counts match.
    					if(alist.size()!=nsPerformance.getResolvedIps().size()) status=1;

    					nsPerformance.setNameServerName(nameServer);
    					nsPerformance.setNameserverIp(getIPAddress(nameServer));
    					nsPerformance.setNameServerStatus(status+"");
    					nsPerformance.setResponseTime(nsTime);
    					dnsReport.addNameServer(nsPerformance);
    				}
    		}
    		catch(Exception exe)
    		{
    			exe.printStackTrace();
    		}
    	}


    // traversal details
    public void parseTraversalDetails()throws Exception
    {
    	// flag_split counts markers per block: 1 after the AUTHORITY SECTION line, while lines are
    	// collected; 2 on the Query time line, which is captured and moves it to 3 so nothing more
    	// is taken.
    	int flag_split = 0;
    	String querytime = null;
    	ArrayList queryValues = splitRecords(traversalDetailsBuffer);
    	// Exactly 13 blocks are read, one per rootServers entry; fewer blocks make queryValues.get
    	// throw, and that exception leaves the method.
    	for(int j=1;j<=13;j++)
    	{
    		RootServer traversalDetails = new RootServer();
    		StringBuffer nameSpacePortion = new StringBuffer();
    		flag_split = 0;
    		querytime = null;
    		String rootServerPortion = (String)queryValues.get(j-1);    		
    		String[] splitRootPortion = rootServerPortion.split("\n");
    		for(int k=0;k<splitRootPortion.length;k++)
    		{
    			if(splitRootPortion[k].contains(";; AUTHORITY SECTION")) { 
    				flag_split ++;
    			}
    			else 
    			{
    				if(splitRootPortion[k].contains(";; Query time")) flag_split++;
    				// The Query time line itself is not collected, because the count reaches 2
    				// just before this check.
    				if(flag_split == 1)   	nameSpacePortion.append(splitRootPortion[k]+"\n");
    				if(flag_split == 2)
    				{
       						querytime = splitRootPortion[k]; flag_split++;
    				}
    			}
    		}
    	
    		String namespaceString = nameSpacePortion.toString();
    		String[] namespace = namespaceString.split("\n");
    		Properties props = new Properties();
    		traversalDetails.setRootServerName(rootServers[j-1]);
    		for(int i=0;i<namespace.length;i++)
    		{
    			// Collected lines can run past the authority records, so parsing stops at the
    			// ADDITIONAL SECTION header.
    			if(namespace[i].contains(";; ADDITIONAL SECTION")) break;
    			if(namespace != null && namespace[i].length()>1)
    			{ 				
    				// Removing all whitespace and splitting on NS leaves the delegated server, so
    				// "example.com. 172800 IN NS ns1.example.net." yields "ns1.example.net.".
    				// Entries are keyed by the Integer line index, not by a string.
    				String[] ns_position = namespace[i].replaceAll("	"," ").replaceAll(" ", "").split("NS");
    				props.put(i, ns_position[1].trim());
    			}
    		}

    		traversalDetails.setNameSpaceServer(props);
    		int traversalStatus = 0;
    		// Status 1 when parseNameServerDetails found more name servers than this block's
    		// delegation lists, e.g. 4 against 2, which is why that method must run first.
    		if(dnsReport!= null && dnsReport.getNameServer().size()>props.size()) traversalStatus = 1;
    		traversalDetails.setTraversalStatus(traversalStatus);
    		// Keeps the text after ": ", so ";; Query time: 24 msec" gives "24 msec". A block with
    		// no Query time line gives an empty string.
    		String responsetime = querytime == null ? "" : querytime.substring(querytime.indexOf(":") + 2);
    		traversalDetails.setResponseTime(responsetime);
   		    traversalDetails.setRootServerIp(getIPAddress(rootServers[j-1]));
   		    dnsReport.addRootServerRecords(traversalDetails);
    	}
    }
       
    /**
     * Parses reverse lookup blocks from the fourth section; splitRecords runs outside the try, so
     * its exceptions go to the caller.
     */
    public void reverseLookUp() throws Exception{
    	ArrayList list  = splitRecords(reverseLoookUpBuffer);
    	ReverseLookUp reverseLookUpObject = null;
    	try 
    	{
    		// Starts at 1, so the first block is never treated as a lookup.
    		for(int i=1;i <list.size();i++)
    		{
    			
    		    reverseLookUpObject = new ReverseLookUp();
    			String reverseLookUp  = (String)list.get(i);
    			String[] reverseLookUpLines = reverseLookUp.split("\n");

    			String[] ipAddressLine = reverseLookUpLines[0].split(" ");
    			// The queried IP is the last space-separated word on the block's first line.
    			reverseLookUpObject.setIpAddress(ipAddressLine[ipAddressLine.length-1]);
    			String reverseIp = null;
    			int flag = 0;
    			for(int j=0;j<reverseLookUpLines.length;j++)
    			{
    				// Only the first line after the ANSWER SECTION header is taken; flag 2 stops
    				// further captures.
    				if(reverseLookUpLines[j].contains("ANSWER SECTION"))
    					flag=1;
    				else if(flag == 1)
    				{
    					reverseIp = reverseLookUpLines[j] ;
    					flag = 2;
    				}					
    			}

    			// A block with no answer line adds nothing to the report.
    			if(reverseIp != null)
    			{
    				String[] reverseIpValues = reverseIp.replaceAll("	"," ").split(" ");
    				reverseLookUpObject.setReverseLookUpAddress(reverseIpValues[0]);
    				reverseLookUpObject.setTtl(reverseIpValues[1]);
    				reverseLookUpObject.setResolvedLookUpName(reverseIpValues[4]);
    				dnsReport.addReverseLookUp(reverseLookUpObject);
    			}
    		}
		} 
    	catch (Exception e) 
    	{
    		// The lookup being parsed when the exception hit is still added with whatever fields
    		// were already set, and the blocks after it are skipped.
    		dnsReport.addReverseLookUp(reverseLookUpObject);
			e.printStackTrace();
		}    	
    }
    
    private void deleteCreatedFiles()
    {
    	try 
    	{
    				// File.delete signals failure by returning false, which is not checked, so a
    				// missing file raises nothing here.
    				new File(filePath).delete();
		} 
    	catch (Exception ex) 
		{
			ex.printStackTrace();
		}
    	
    }
    
    /**
     * TTLs from 300 to 1800 seconds inclusive give OK and anything else NOTICE: 600 is OK, 3600 is
     * NOTICE. A non-numeric value throws NumberFormatException to the caller.
     */
    private String getRecordStatus(String value)
    {
    	long val=Long.parseLong(value);

    	String status="NOTICE";

    	if(val>=300 && val<=1800) status="OK";

    	return status;
    }
    
    private String getIPAddress(String domain)
    {
    	String ip=null;

    	if (ipAddress.contains(domain))
    	{
    		String[] ipAddressLines=ipAddress.split("\n");
    		for(int i=0;i<ipAddressLines.length;i++)
    		{
    			if(ipAddressLines[i].contains(domain))
    			{
    				String[] ipAddress=ipAddressLines[i].split(" ");
    				ip=ipAddress[1];
    				break;
    			}
    		}
    	}

    	else 
    	{
    		ip="IP not resolvable";
    	}
    	return ip;
    }
}

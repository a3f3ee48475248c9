/*
 * Receives data-collection requests by POST and admits each one by caller address and by a
 * signature over a request header. It parses the XML config in the urlinfo parameter, hands it to
 * the shared monitor configuration, waits for the resulting reports and writes them back as XML.
 * GET requests only get an XML error. Along the way it updates class-level counters of requests,
 * failures, per-minute up/down results, response sizes and response times, each under a lock on
 * the class object because servlet threads share them. The thread is renamed while a request runs,
 * and endRequest restores the name and lowers the active-thread count.
 */
package com.calvodex.eum.agent.servlets;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.exception.DecodingException;
import com.calvodex.eum.rca.util.RCAUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataCollectionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	// Allowed IP List
	private static String iplist = null;
	/**
	 * Set once when the class loads; nothing in this class resets it.
	 */
	public static long starttime = System.currentTimeMillis();
	/**
	 * Number of doPost calls in progress: raised after the request address is logged and lowered
	 * by endRequest.
	 */
	public static int activeThreads=0;
	public long currentym = System.currentTimeMillis();
	
	/**
	 * Compared with 11 at the start of each POST: while it differs, slot 11 of the request and
	 * failure arrays is zeroed. The finally block of doPost raises it to 11, so after the first
	 * completed request that slot keeps counting.
	 */
	public static long previous_hour=0;
	/**
	 * Apart from the zeroing below, only slot 11 of these 24-slot arrays is touched in this class.
	 */
	public static int[] browser_Monitor_Count=new int[24];
	public static int[] req_Count_Per_Hr=new int[24];
	public static int[] failed_Count_Per_Hr=new int[24];
	/**
	 * Per-minute up/down tallies tied to current_Minute: when a result arrives in a different
	 * minute, the current count of that kind moves into the last-minute field and restarts at 1.
	 */
	public static int last_Minute_Down_Count=0;
	public static int last_Minute_Up_Count=0;
	public static int current_Minute_Down_Count=0;
	public static int current_Minute_Up_Count=0;
	/**
	 * Minute of the hour that the current counts belong to; it starts at 12.
	 */
	public static int current_Minute=12;
	
	/**
	 * Running total of bytes of XML written by doPost, and the number of such writes. Sizes come
	 * from getBytes with the platform default charset.
	 */
	public static int response_Xml_Data_Size=0;
	public static int response_Xml_Data_Returned_Counter=0;
	/**
	 * One response time in milliseconds is appended for each POST that reaches the end of doPost;
	 * nothing here removes entries.
	 */
	public static Vector<Long> average_Response_Time_Vector=new Vector<Long>();
	public static long avg_Response_Start_Time=0;
	public static long avg_Response_End_Time=0;
	public static long response_Time=0;
	public static Hashtable<Long, Long> monTimeMap = new Hashtable<Long, Long>(10);

	static {
		for(int i=0;i<24;i++) {
			req_Count_Per_Hr[i]=0;
			failed_Count_Per_Hr[i]=0;
			browser_Monitor_Count[i]=0;
		}
	}
	
	/**
	 * Every GET is answered with the method-not-supported XML body; a failure to write it is only
	 * logged.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		EUMLog.log("AGENT","Get Request is Not Allowed in DC. So Returned Back");
		try{
			response.getWriter().print(InvalidRequestErrorXmlResponse());
		}catch(Exception e) {
			EUMLog.log("AGENT","Exception while write the Get Request is Not Allowed in DC msg : "+Util.getStackTrace(e));
		}
	}
	
 /**
  * Steps run in a fixed order: counters, thread rename, address check, header signature check,
  * config parse, URL map, monitor update, waiting for reports, availability tallies, optional RCA
  * and the response write. An early rejection writes either the IP error or nothing, calls
  * endRequest and returns before a response time is recorded.
  */
 public void doPost(HttpServletRequest request, HttpServletResponse response) {

	 	long requestStart=System.currentTimeMillis();
	 	// Captured once at request start, so the availability tallies below are charged to this
	 	// minute even if waiting for reports runs past it.
	 	int minute=Calendar.getInstance().get(Calendar.MINUTE);
	 	synchronized(DataCollectionServlet.class) {
	 		avg_Response_Start_Time=requestStart;
	 		// Slot 11 is cleared on each request until the finally block below has set
	 		// previous_hour to 11.
	 		if(previous_hour!=11) {
	 			req_Count_Per_Hr[11]=0;
	 			failed_Count_Per_Hr[11]=0;
	 		}
	 	}

		response.setCharacterEncoding("UTF-8");
		String requestip = request.getRemoteAddr();
		Logger.getLogger("default").info("[ DataCollectorServlet ] [ Request from Remost Host : "+requestip+"]");
		synchronized(DataCollectionServlet.class) {
			activeThreads++;
		}
		// Original thread name, which endRequest puts back.
		String currentthread = Thread.currentThread().getName();
		Long start = System.currentTimeMillis();
		String threadname ="DCServlet - "+ new Date(start);
		Thread.currentThread().setName(threadname);
		EUMLog.log("AGENT","DC Started in DC Servlet. CurrentThreadName : "+currentthread+" - Assign new ThreadName="+threadname);
		synchronized(DataCollectionServlet.class) {
			req_Count_Per_Hr[11]++;
		}
        // The address allow-list applies only when this system property is exactly "true";
        // otherwise any caller goes on to the signature check.
        String site24x7 = System.getProperty("site24x7");
		if(site24x7!=null && site24x7.equals("true")){
			// The list is built once and cached in the static field. agent.allowedips is read only
			// on that first build, with its colons turned into the '|' separator.
			if(iplist==null) {
				iplist="203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12|203.0.113.13|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45||203.0.113.24|203.0.113.25|203.0.113.26|203.0.113.27";
				if(System.getProperty("agent.allowedips")!=null){
					String newips=System.getProperty("agent.allowedips");
					newips=newips.replace(":","|");
					iplist+="|"+newips;
				}
				EUMLog.log("AGENT","ALLOWED IP LIST : "+iplist);
			}
			// No exact match; fall back to prefix matching against the allowed list
			if(!requestip.matches(iplist)) {
				boolean blockaccess=true;
				StringTokenizer tokens =new StringTokenizer(iplist,"|");
				while(tokens.hasMoreTokens()){
					String token = tokens.nextToken();
					if(requestip.equals(token) || (requestip.startsWith(token) && (token.endsWith(".") || requestip.charAt(token.length()) == '.'))) {
						blockaccess=false;	
					}
				}
				
				if(blockaccess) {
					EUMLog.log("AGENT",requestip+": Ip is not in the Allowed List. So Returned Back");
					try{
						// The body is built twice, once to write it and once to measure its size
						// for the running totals.
						response.getWriter().print(getIpErrorXmlResponse());
						String response_size_computation=getIpErrorXmlResponse();
						byte[] response_size_computation_bytes = response_size_computation.getBytes();
						synchronized(DataCollectionServlet.class) {
							response_Xml_Data_Size=response_Xml_Data_Size+response_size_computation_bytes.length;
							response_Xml_Data_Returned_Counter++;
						}
					}catch(Exception e) {
						EUMLog.log("AGENT","Exception while write the Ip Not Present msg : "+e);
					}
					endRequest(currentthread);
					return;
				} else {
					EUMLog.log("AGENT",requestip+": Ip is not in the Allowed List. But it is Starts With the Allowed IP List. So Proceed for DC");
				}
			}
		}
		// May be null; a null config reaches the parse below, throws there and is caught by the
		// outer handler, so no body is written.
		String configxml = request.getParameter("urlinfo");
		
		String secureHeader = request.getHeader("Site24x7-Secure");
		String customHeader = request.getHeader("Site24x7-Custom");

		EUMLog.log("AGENT", "Received custom header Site24x7-CustomHeader :: "+customHeader);
		EUMLog.log("AGENT", "Received custom header Site24x7-SecureHeader :: "+secureHeader);
		
		// Both headers are required; if either is missing the request ends with no response body.
		if (secureHeader == null || customHeader == null) {
    		EUMLog.log("AGENT", "Site24x7-CustomHeader is null =====> Something is wrong :: configXML "+configxml);
    		endRequest(currentthread);
    		return;
		}
		else {
    		EUMLog.log("AGENT", "Site24x7-CustomHeader received successfully  :: configXML "+configxml);
    		try
    		{
        		// The signature is checked over the custom header's bytes in the platform default
        		// charset, against the Base64-decoded secure header. A false result or undecodable
        		// Base64 ends the request without a body.
        		byte[] originalData = customHeader.getBytes();
        		        	        		
        		byte[] signedData = Encrypter.Base64decode(secureHeader);
        		
    			boolean result = Encrypter.verifySign(originalData, signedData);   			
    			
        		EUMLog.log("AGENT", "Site24x7-Agent Value of result :: "+result);
        		
    			if (!result) {
    	    		EUMLog.log("AGENT", "Site24x7-Agent Verify Sign Failed.  ********* POTENTIAL ATTACK ********** SecureHeader :: "+secureHeader +" Custom Header : "+customHeader);
    				endRequest(currentthread);
    				return;
    			}
    			else {
            		EUMLog.log("AGENT", "Site24x7-Agent Verify Sign Succeeded. "+result);
    			}
    		}
    		catch (DecodingException de)
    		{
    			de.printStackTrace();
           		EUMLog.log("AGENT", "Site24x7-Custom Header MONITORID :: Decoding Exception  ********* POTENTIAL ATTACK ********** "
    					+ "SecureHeader :: "+secureHeader +" configXML ::"+configxml);
    			endRequest(currentthread);
    			return;
    		}
		}
		
		EUMLog.log("AGENT", requestip+":DCS:Site24x7-Custom(COLL_TIME): "+customHeader);
		// Anything before the first XML declaration is dropped; a string with no declaration is
		// passed on unchanged.
		if(configxml != null && !configxml.startsWith("<?xml")) {
			int index = configxml.indexOf("<?xml");
			if(index != -1) {
				configxml = configxml.substring(index);
			}
		}
		EUMLog.log("AGENT", "[ DataCollectorServlet ]  Incoming Config Details are " + configxml);

		try {
			XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(configxml.getBytes()));
			XMLNode node = x.getRootNode();
			// mt is required: if it is absent, equals below throws and the outer catch logs it.
			String monitorType = (String) node.getAttribute("mt");
			int rcaScheduledLocCount = 0;
			String rcaFunctions = "";
			boolean doRCA = false;
			
			if(monitorType.equals("HOMEPAGE") || monitorType.equals("REALBROWSER")){
				synchronized(DataCollectionServlet.class) {
					browser_Monitor_Count[11]++;
				}
			}
			// RCA is turned on by the mere presence of rca, whose value must be an integer; rcaFN
			// is kept as text, "null" when absent.
			if(node.getAttribute("rca") != null){
				rcaScheduledLocCount = Integer.parseInt((String)node.getAttribute("rca"));
				rcaFunctions = String.valueOf(node.getAttribute("rcaFN"));
				doRCA = true;
			}
			// Defaults when absent: currentstatus 0, empty api key, ct "0" and the default post
			// host. mid has no default and must parse as a long.
			int currentstatus = node.getAttribute("currentstatus")!=null ? Integer.parseInt((String)node.getAttribute("currentstatus")):0;
			String apikey = node.getAttribute("api")!=null ? (String)node.getAttribute("api") : "";
			String collectionTime = node.getAttribute("ct")!=null ? (String)node.getAttribute("ct"): "0";
			String postUrl = node.getAttribute("postUrl")!=null ? (String)node.getAttribute("postUrl"): "site24x7.com";
			long monitorId = Long.parseLong((String)node.getAttribute("mid"));
			boolean isConnErrEnabled = false;
			// urlMap maps each monitor id to the address probed: the server for DNS, otherwise
			// attribute a, else hn. For POP and IMAP the key is smtpId instead of mid.
			Vector subnodes = node.getChildNodes();
			HashMap<Long,String> urlMap = new HashMap<Long,String>();
			if(subnodes==null || subnodes.isEmpty()){
				// No child nodes in the request; take the URLs from the cached configuration
				LinkedHashMap<String, Hashtable<String, Object>> configMap = ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration();
				// The cache key joins a fixed prefix, locid, this server's name and port, the
				// monitor type and mid with underscores; a miss leaves urlMap empty.
				String id = "SITE24x7" + "_" + (String)node.getAttribute("locid") + "_" + request.getServerName() + "_" + request.getServerPort()+"_"+monitorType+"_"+monitorId;
				if(configMap!=null && configMap.get(id)!=null){
					Hashtable configTbl = configMap.get(id);
					if(configTbl != null && !configTbl.isEmpty()){
						// An api key sent in the request wins over the cached one, but the cached
						// postUrl always replaces the request value, falling back to the default
						// when the cache has none.
						if(apikey.equals("")){
							apikey = (String) (configTbl.get("api")!=null?configTbl.get("api"):"");
						}
						postUrl = (String) (configTbl.get("postUrl")!=null?configTbl.get("postUrl"):"site24x7.com");
						// For URL-SEQ each cached sequence step adds its own mid and URL; other
						// types add one entry from the cached table.
						if(monitorType.equals("URL-SEQ") && configTbl.get("sequence")!=null){
							ArrayList seqList = (ArrayList)configTbl.get("sequence");
							EUMLog.log("AGENT","RCA_PRE : "+monitorId+"_"+collectionTime+"URL-SEQ List :- "+seqList);
							for (int i = 0; i < seqList.size(); i++) {
								Hashtable seqMap = (Hashtable)seqList.get(i);
								if(seqMap!=null && !seqMap.isEmpty()){
									String url = (String)seqMap.get("a");
									long mid = Long.parseLong((String)seqMap.get("mid"));
									urlMap.put(mid, url);
								}
							}
						}else{
					    	long monid = Long.parseLong((String)configTbl.get("mid"));
					    	String url = "";
				    		if(monitorType!=null && (monitorType.equals("POP") || monitorType.equals("IMAP"))){
				    			monid = Long.parseLong((String)configTbl.get("smtpId"));
				    		}
					    	if(monitorType!=null && monitorType.equals("DNS")){
								url = (String) (configTbl.get("server")!=null?configTbl.get("server"):"");
							}else{
								url = (String) (configTbl.get("a")!=null ?configTbl.get("a"):configTbl.get("hn"));
							}
							urlMap.put(monid, url);
						}
						EUMLog.log("AGENT","RCA_PRE : "+monitorId+"_"+collectionTime+"urlMap:- "+urlMap);
					}
				}
			}
			if(subnodes != null && !subnodes.isEmpty()){
				for (int i = 0; i < subnodes.size(); i++){
					XMLNode subnode = (XMLNode)subnodes.get(i);
					long monid = Long.parseLong((String)subnode.getAttribute("mid"));
					// Overwritten for each child, so the flag ends up holding the last child's
					// conErr value.
					isConnErrEnabled = subnode.getAttribute("conErr")!=null ? Boolean.parseBoolean(""+subnode.getAttribute("conErr")):false;
					if(monitorType!=null && (monitorType.equals("POP") || monitorType.equals("IMAP"))){
						monid = Long.parseLong((String)subnode.getAttribute("smtpId"));
					}
					String url = "";
					if(monitorType!=null && monitorType.equals("DNS")){
						url = subnode.getAttribute("server")!=null?(String)subnode.getAttribute("server"):"";
					}else{
						url =subnode.getAttribute("a")!=null ? (String)subnode.getAttribute("a"):(String)subnode.getAttribute("hn");
					}

					// A repeated key keeps the URL of the later child.
					urlMap.put(monid, url);
				}
			}


			
			EUMLog.log("AGENT","RCA_PRE : "+monitorId+"_"+collectionTime+" RCA scheduled location count===>"+rcaScheduledLocCount+"currentstatus====>"+currentstatus+"postUrl========>"+postUrl+"collectionTime======>"+collectionTime);
			
			// For these three types, the placeholders in the config are replaced with the
			// XML-escaped caller host name and address. If a step throws, the text from the steps
			// already done is kept.
			if(monitorType != null && (monitorType.equals("SCREENSHOT") || monitorType.equals("URL") || monitorType.equals("URL-SEQ"))) {
				try {
					configxml = Util.findReplace(configxml, "REQUEST_HOST_NAME", Util.escapeXML(request.getRemoteHost()));
					configxml = Util.findReplace(configxml, "REQUEST_HOST_IP", Util.escapeXML(requestip));
					
					EUMLog.log("AGENT", "[ DataCollectorServlet ]  Incoming Config Details are (after change)" + configxml);
				}catch(Exception e) {
					EUMLog.log("AGENT","[ DataCollectorServlet ]  Exception="+e);
				}
			}
			EUMLog.log("AGENT", "Going to do DC for MonitorType " + monitorType + "");
			ArrayList<String> mids = new ArrayList<String>();
			// checkAndUpdateMonitor fills mids with the ids whose reports are to be returned, and
			// its status decides the branch below.
			String status = ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(configxml,""+request.getServerName(),""+request.getServerPort(),"SITE24x7", mids);
				EUMLog.log("AGENT", "[ DataCollectorServlet ]  [ Status Of Parsing ::: ] "+status);
			if(status.equalsIgnoreCase("SUCCESS"))
				{
			String key = "";
			// Wait until a report is available for every scheduled monitor
			for(int i = 0; i < mids.size(); i++)
			{
				key = mids.get(i)+"";
				EUMLog.log("AGENT", "MIDS == "+key);
				// Polls every 2 seconds with no time limit, so the request thread stays here until
				// each id has a report; an interrupt is printed and polling goes on.
				while(!ReportCollector.isReportAvailable(key))
				{
					try
					{
						EUMLog.log("AGENT", "[ DataCollectorServlet ]  waiting . No report avaliable for : "+key);
						Thread.sleep(2000);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
			}
				}
			// These three statuses give the config-not-in-sync body. Every other status, SUCCESS
			// included, returns the collected reports, though only SUCCESS waited for them.
			if(status.equalsIgnoreCase("UPDATED_CONFIGURATION_NOT_AVAILABLE") || 
					status.equalsIgnoreCase("CONFIGURATION_NOT_AVAILABLE") || 
					status.equalsIgnoreCase("NO_PARAMETERS_NOT_AVAILABLE")) {
				mids = new ArrayList<String>();
				
					
					response.getWriter().print(Util.getConfigNotInSyncErrorResponse());
					String response_size_computation=Util.getConfigNotInSyncErrorResponse();
					byte[] response_size_computation_bytes = response_size_computation.getBytes();
					synchronized(DataCollectionServlet.class) {
						response_Xml_Data_Size=response_Xml_Data_Size+response_size_computation_bytes.length;
						response_Xml_Data_Returned_Counter++;
					}
					
				
			}
			else {
			String key = "";
			String rep = "";
			for(int i = 0; i < mids.size(); i++)
			{
				key = mids.get(i)+"";
				// Reports are concatenated in the order of mids.
				rep = rep +	ReportCollector.getReport(key);
				
			}
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  Report Sent : "+rep);
			try{
				if(!rep.equals("") ){
					// Only the text from the first XML declaration onward is parsed and sent. A
					// report with no declaration is sent as it is, skipping the tallies and RCA.
					int index = rep.indexOf("<?xml") ; 
					if(index != -1)
					{
						rep = rep.substring(index) ;
						XMLDataReader xmlData = new XMLDataReader(new ByteArrayInputStream(rep.getBytes()));
				    	
				    	XMLNode rootNode = xmlData.getRootNode();
				    	Vector<XMLNode> childNodes = rootNode.getChildNodes();
				    	long monitorid = Util.parseLong(rootNode.getAttribute("mid")+"", 0);
				    	rootNode.getNodeName();
				    	// With child nodes, Url children that carry availability are tallied. A 0
				    	// raises the failure and down counts and then stops the loop, so one
				    	// report adds at most one down result but may add several up results
				    	// before it. Without children, the root's own availability is tallied the
				    	// same way.
				    	if(childNodes!=null && childNodes.size()>0){
				    		for(int i =0;i<childNodes.size();i++){
				    			XMLNode subNode = (XMLNode)childNodes.get(i);
				    			if(subNode.getNodeName().equals("Url") && subNode.getAttribute("availability") != null){
					    			int availability=Util.parseInt(subNode.getAttribute("availability")+"", 0);
					    			synchronized(DataCollectionServlet.class) {
					    			if(availability==0){
					    				failed_Count_Per_Hr[11]++;
					    				// Example: with current_Minute 12 and this request's
					    				// minute 13, last_Minute_Down_Count takes the old current
					    				// count, the current count restarts at 1 and
					    				// current_Minute becomes 13.
					    				if(minute==current_Minute){
					    					current_Minute_Down_Count=current_Minute_Down_Count+1;
					    					break;
					    				}else{
					    					last_Minute_Down_Count=current_Minute_Down_Count;
					    					current_Minute_Down_Count=1;
					    					current_Minute=minute;
					    					break;					    				
					    				}
					    			}else{
					    				if(minute==current_Minute){
					    					current_Minute_Up_Count=current_Minute_Up_Count+1;
					    				}else{
					    					last_Minute_Up_Count=current_Minute_Up_Count;
					    					current_Minute_Up_Count=1;
					    					current_Minute=minute;
					    				}	
					    			}
					    			}
				    			}
				    		}
				    	}else{
				    		if(rootNode.getAttribute("availability") != null){
				    			int availability=Util.parseInt(rootNode.getAttribute("availability")+"", 0);
				    			synchronized(DataCollectionServlet.class) {
				    			if(availability==0){
				    				failed_Count_Per_Hr[11]++;
				    				if(minute==current_Minute){
				    					current_Minute_Down_Count=current_Minute_Down_Count+1;
				    				}else{
				    					last_Minute_Down_Count=current_Minute_Down_Count;
				    					current_Minute_Down_Count=1;
				    					current_Minute=minute;
				    				}
				    			}else{
				    				if(minute==current_Minute){
				    					current_Minute_Up_Count=current_Minute_Up_Count+1;
				    				}else{
				    					last_Minute_Up_Count=current_Minute_Up_Count;
				    					current_Minute_Up_Count=1;
				    					current_Minute=minute;
				    				}
				    			}
				    			}
				    		}
				    	}
				    	
				    	// RCA runs only when the config asked for it and fewer than 2 locations
				    	// are scheduled, and its output replaces the report text. For REALBROWSER
				    	// the report's fURL is added under the report's mid.
				    	if(rcaScheduledLocCount < 2 && doRCA){
				    		if(monitorType.equals("REALBROWSER")){
				    			urlMap.put(monitorid, rootNode.getAttribute("fURL").toString());
				    		}
				    		EUMLog.log("AGENT","RCA_PRE : "+monitorId+"_"+collectionTime+ " inside calling RCA util check============>"+"urlMap===>"+urlMap+"postUrl====>"+postUrl+" currentstatus===>"+currentstatus);
				    		RCAUtil rcaUtil = new RCAUtil(monitorType,currentstatus,urlMap,apikey,collectionTime,rcaScheduledLocCount,rep,rcaFunctions,true,postUrl,isConnErrEnabled);
				    		rep = rcaUtil.getResponsewithRCAScheduledCount();
				    	}
					}
				}
			} catch (Exception e) {
				// A failure here keeps rep as it stood at that point, and it is still sent below.
				EUMLog.log("AGENT","Exception occured while counting down monitors - "+e);
				EUMLog.log("AGENT", Util.getStackTrace(e));
			}
			
			response.getWriter().print(rep);
			String response_size_computation=rep;
			byte[] response_size_computation_bytes = response_size_computation.getBytes();
			synchronized(DataCollectionServlet.class) {
				response_Xml_Data_Size=response_Xml_Data_Size+response_size_computation_bytes.length;
				response_Xml_Data_Returned_Counter++;
			}
			}
		}catch(Exception e) {
			EUMLog.log("AGENT", "[ DataCollectorServlet ]  Exception while get the DC Response : "+Util.getStackTrace(e));
			e.printStackTrace();
		}finally{
			EUMLog.log("AGENT","DataCollection Finished in DC Servlet. ThreadName="+threadname);
			endRequest(currentthread);
			synchronized(DataCollectionServlet.class) {
				if(previous_hour<11) {
					previous_hour=11;
				}
			}
		}
		// Only requests that reach this point add a response time; the early returns above skip
		// it.
		synchronized(DataCollectionServlet.class) {
			avg_Response_End_Time=System.currentTimeMillis();
			response_Time=avg_Response_End_Time-requestStart;
			average_Response_Time_Vector.add(response_Time);
		}
	}
	
	/**
	 * Counterpart of the rename and increment in doPost; each early return and the finally block
	 * call it once.
	 */
	private static void endRequest(String threadName) {
		Thread.currentThread().setName(threadName);
		synchronized(DataCollectionServlet.class) {
			activeThreads--;
		}
	}
	
	/**
	 * Fixed XML body with error code 5105 and availability 0, written when the caller address is
	 * not admitted.
	 */
	private String getIpErrorXmlResponse() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC error_code=\"").append(String.valueOf(5105)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
		sb.append(" error_reason=\"").append("Request IP Blocked").append("\"");
		sb.append(">");
		sb.append("\n</DC>");
		return sb.toString();
	}


	/**
	 * Same shape with code 5107, used for every GET.
	 */
	private String InvalidRequestErrorXmlResponse() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC error_code=\"").append(String.valueOf(5107)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(0)).append("\"");
		sb.append(" error_reason=\"").append("Method Not Supported").append("\"");
		sb.append(">");
		sb.append("\n</DC>");
		return sb.toString();
	}
}

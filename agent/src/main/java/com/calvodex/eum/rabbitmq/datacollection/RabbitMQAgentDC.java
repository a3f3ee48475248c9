/*
 * Collects RabbitMQ monitoring data over its management HTTP API and returns it as one XML
 * document inside a map. startDatacollection checks an optional discovery filter and probes the
 * server through getConnection. It then calls getData, which fetches the overview and each enabled
 * table in turn. Each fetch method appends a TABULAR element, whose first Row holds the column
 * headers, to the rootNode built in the constructor. getConnection must set the shared
 * HttpConnection con before getData runs. Lists of exchange and queue names pending migration
 * decide which rows get an extra UpdatedPrimaryKey column, and failures are written as attributes
 * on the root element.
 */
package com.calvodex.eum.rabbitmq.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.DiscoveryFilters.util.DiscoveryFiltersUtil.RabbitMQDiscoveryAttributes;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.rabbitmq.datacollection.RabbitMQConstants.RabbitMQDiscoveryParams;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class RabbitMQAgentDC implements DataCollectorInterface {
	

	/**
	 * DOM objects created once per instance by createDocument. Every table and attribute is
	 * written into this single document, so a second startDatacollection call on the same instance
	 * adds its tables next to the earlier ones.
	 */
	protected DocumentBuilderFactory docFactory;
	protected DocumentBuilder docBuilder;
	protected Document doc;
	protected Element rootNode;
	/**
	 * Set by getConnection and reused by every fetch in getData, so getConnection must run first.
	 */
	public HttpConnection con;
	/**
	 * Maps table keys such as NETWORK or QUEUES to Boolean flags; getData fetches only the tables
	 * whose flag is true.
	 */
	private Properties dcComponents = null;
	/**
	 * Built only when the filter is enabled; the table methods call it only behind the
	 * isFilterEnabled check, so it may stay null when filtering is off.
	 */
	DiscoveryFilters discoveryFilter = null;
	/**
	 * Static, so the value set by the latest startDatacollection call is the one every instance
	 * reads.
	 */
	private static boolean isFilterEnabled = false;
    /**
     * False means exchange and queue rows named in the migration lists must still expose their new
     * name_vhost key in an extra column.
     */
    boolean isMigrationComplete = true;
    /**
     * Names still awaiting migration; getExchanges and getQueues remove each name once its row is
     * written, so only the first matching row per name is treated as a migration row.
     */
    List<String> exchangeMODetailsForMigration = null;
    List<String> queueMODetailsForMigration=null;
    private String resourceID = null;
	/**
	 * Result map returned to the caller; it holds xmlResponse and, after a migration pass, an
	 * isMigrationComplete entry.
	 */
	private HashMap<String, String> rabmqMap = new HashMap<String, String>();
	

	public RabbitMQAgentDC() {
		// The root DC element must exist before any method sets attributes or appends tables.
		createDocument();
	}
	
	
	@Override
	public HashMap startDatacollection(Hashtable props) {

		try {

			// Any value other than the exact string "true", including a missing key, leaves
			// filtering off.
			isFilterEnabled = props.get("filterEnabled")==null?false:"true".equals(props.get("filterEnabled"));
			//Get data collection request parameters
            if(isFilterEnabled) {
				String discoveryFilterRegex = String.valueOf(props.get("DiscoveryFilterRegex")).trim();
				discoveryFilter = new DiscoveryFilters(discoveryFilterRegex, RabbitMQConstants.DISCOVERY_ATTRIBUTES);
				// The regex is validated before any network call, so an invalid pattern returns an
				// error response without contacting the server.
				Properties prop = discoveryFilter.isValidRegexPattern();
				String status = prop.getProperty("Status");
		    	if ("failed".equalsIgnoreCase(status)) {
		    		String errorMessage = prop.getProperty("ErrorMessage");
					// Availability "1" with response time "-1" marks the run as failed; these
					// values overwrite the ones getConnection wrote.
					setErrorMsg("1","-1", errorMessage,errorMessage, "error");
		    		return getReponseInMap();
		    	}
            }
			// Opens the connection used by all later fetches and records the probe's response time
			// on the root element.
			int statuscode = getConnection((Properties) props);
			
			if (statuscode!=200)
			{
				// Codes 613, 614 and 615 pass through as their own digits for FormatUtil to
				// resolve; any other non-200 code, such as 401, falls back to the not-connected
				// message key.
				String errorMessage = FormatUtil.getString(getErrorMessage(statuscode));
				setErrorMsg("1","-1", errorMessage,errorMessage, "error");
				return getReponseInMap();
			}

			this.dcComponents = (Properties) props.get("DCComponents");
			this.resourceID = String.valueOf(props.get("resourceid"));
            // When the key is absent, the default Boolean true becomes the string "true" and then
            // true, so both migration lists below become empty lists.
            this.isMigrationComplete = Boolean.valueOf(String.valueOf(props.getOrDefault("isMigrationComplete", Boolean.valueOf(true))));
            // The child lists are read from props only during a migration run. Otherwise empty
            // lists let getExchanges and getQueues call contains and remove without null checks.
            this.queueMODetailsForMigration =!isMigrationComplete ?(List<String>) props.get("queueChildMOList"):new ArrayList<String> ();
            this.exchangeMODetailsForMigration =!isMigrationComplete ? (List<String>) props.get("exchangeChildMOList"):new ArrayList<String> ();
            
            getData();
            
            // After one collection with migration rows, the caller is told through the map that
            // migration is done, so later runs can pass isMigrationComplete as true.
            if(!isMigrationComplete) {
        		isMigrationComplete = true;
        		rabmqMap.put("isMigrationComplete", String.valueOf(isMigrationComplete));
        	}

		} catch (Exception e) {
			// Any uncaught exception, including a failed connection inside getConnection, reaches
			// here. The raw exception text goes to script_message, and a fixed localized message
			// goes to custom_dc_error_message.
			setErrorMsg("1","-1", e.getMessage(),FormatUtil.getString("am.webclient.rabbitmq.notconnected") ,"error");
		}
		return getReponseInMap();
	}
	
	/**
	 * Maps a probe status code to a message key for FormatUtil.getString.
	 */
	private String getErrorMessage(int statusCode)
	{
		String errorMessage = "am.webclient.rabbitmq.notconnected";
		try 
		{
			 switch (statusCode) {
		        case 613:
		            errorMessage ="613";
		            break;
		        case 614:
		        	errorMessage = "614";
		            break;
		        case 615:
		        	errorMessage = "615";
		            break;
		        default:
		        	errorMessage = "am.webclient.rabbitmq.notconnected";
		            break;
		    }
			
		} 
		catch (Exception exception) 
		{
			EUMLog.log("DEBUG","RabbitMQAgentDC :: getErrorMessage() :: Exception occured while trying to get error message :: Status code - "+ statusCode +" :: Error message - "+ exception.getMessage());
			exception.printStackTrace();
		}
		
		return errorMessage;	
	}
	
	/**
	 * Writes the five status attributes that mark a failed collection on the root element; the
	 * latest call wins because setAttribute replaces existing values.
	 */
	private void setErrorMsg(final String scriptAvailability,final String responseTime, final String scriptMsg, final String customeErrmsg, final String errorCode) {
		rootNode.setAttribute("script_availability", scriptAvailability);
		rootNode.setAttribute("script_responsetime", responseTime);
		rootNode.setAttribute("script_message", scriptMsg);
		rootNode.setAttribute("custom_dc_error_message", customeErrmsg);
		rootNode.setAttribute("custom_dc_error_code", errorCode);
	}

	/**
	 * If building the document fails, the exception is only printed and rootNode stays null, so
	 * later attribute writes will throw.
	 */
	protected void createDocument() {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			// Create root element
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forms a connection to the DC host and get the status of connection
	 * 
	 * @param props
	 * @return
	 * @throws ConnectException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public Integer getConnection(Properties props) throws ConnectException, UnknownHostException, Exception {

		// The probe asks only for management_version, so checking the status code transfers little
		// data.
		con = HTTPUtil.getHTTPConnection(props);
		long currTime = System.currentTimeMillis();
		Response rsp = con.Get("/api/overview?columns=management_version","", HTTPUtil.HEADERS);
		int statuscode = rsp.getStatusCode();
		// Elapsed time covers only the Get call and its reply, not building the connection.
		long respTime = System.currentTimeMillis()-currTime;
		
		// Availability "0" is written here on every completed probe; a non-200 code later replaces
		// it with "1" through setErrorMsg.
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", respTime+"");
		
		return statuscode;
	}

	/**
	 * Fetch order sets the order of TABULAR elements in the XML: overview attributes, then Nodes,
	 * then optional Network, Channels, Exchanges and Queues.
	 */
	private void getData() {
		try {
			getOverview(con);
			getNodes(con);
			// The Boolean cast needs each key present. If a key is missing, the resulting
			// exception is caught below and every later table is skipped.
			if (dcComponents != null && ((Boolean) dcComponents.get("NETWORK")).booleanValue()) {
				getConnections(con);
			}
			if (dcComponents != null && ((Boolean) dcComponents.get("CHANNELS")).booleanValue()) {
				getChannels(con);
			}
			if (dcComponents != null && ((Boolean) dcComponents.get("EXCHANGES")).booleanValue()) {
				getExchanges(con);
			}
			if (dcComponents != null && ((Boolean) dcComponents.get("QUEUES")).booleanValue()) {
				getQueues(con);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "RabbitMQ : DC Error. " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Gets the overall details or status of messages in hte queues
	 * 
	 * @param con
	 */
	@SuppressWarnings("rawtypes")
	private void getOverview(HttpConnection con) {
		Response rsp = null;
		String response = null;
		try {
			// Only three top-level sections are requested; the totals come from queue_totals and
			// the rates from message_stats.
			rsp = con.Get("/api/overview?columns=management_version,message_stats,queue_totals", "", HTTPUtil.HEADERS);
			response = new String(rsp.getData());
			Hashtable jsonObj = (Hashtable) Util.getObject(response);
			Hashtable queueTotal = (Hashtable) jsonObj.get("queue_totals");

			Object messageStatsobj = jsonObj.get("message_stats");
			Object version = jsonObj.get("management_version");

			String deliverRate = "";
			String ackRate = "";
			String publishRate = "";

			// message_stats is read only when it parsed as a Hashtable; for any other shape the
			// three rates stay empty strings.
			if (messageStatsobj instanceof Hashtable) {
				Hashtable messageStats = (Hashtable) messageStatsobj;
				Hashtable deliverDetails = (Hashtable) messageStats.get("deliver_details");
				Hashtable publishDetails = (Hashtable) messageStats.get("publish_details");
				Hashtable ackDetails = (Hashtable) messageStats.get("ack_details");

				if (deliverDetails != null) {
					// Concatenating with "" turns a missing rate into the text "null" rather than
					// throwing.
					deliverRate = deliverDetails.get("rate") + "";
				}
				if (ackDetails != null) {
					ackRate = ackDetails.get("rate") + "";
				}
				if (publishDetails != null) {
					publishRate = publishDetails.get("rate") + "";
				}
			}

			// Key is the column name and value is value of that cell
			rootNode.setAttribute("ready", queueTotal.get("messages_ready") + "");

			rootNode.setAttribute("unack", queueTotal.get("messages_unacknowledged") + "");

			rootNode.setAttribute("total", queueTotal.get("messages") + "");

			rootNode.setAttribute("deliverrate", deliverRate);

			rootNode.setAttribute("ackrate", ackRate);

			rootNode.setAttribute("publishrate", publishRate);

			// A missing version is written as the text "null" because of the string concatenation.
			rootNode.setAttribute("version", version + "");

		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"RabbitMQ : DC Error in Overview while connecting to "
							+ (rsp != null ? rsp.getOriginalURL() : "")
							+ "/api/overview?columns=management_version,message_stats,queue_totals. Response : "
							+ (response != null ? response : "") + " .Error : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Gets the details about the nodes of the RabbitMQ and their status.
	 * getNodes() of RabbitMQAgentDC
	 * Fields -
	 * Socket Used - Sockets currently used by the node.
	 * Socket Available - Total sockets minus the used sockets.
	 * Socket Utilization - (Socket Used / Total Sockets ) * 100
	 * 
	 * Process Used - Total Processes used in the node.
	 * Process Available - Total processes minus the used processes.
	 * Process Utilization - (Process Used / Total Processes) * 100
	 * 
	 * Memory Used - Total memory currently used by the node.
	 * Memory Available ( Mem Limit ) - Alloted memory to the node. 
	 * Memory Utilization - ( Memory Used / Memory Available ) * 100  
	 * 
	 * Units - 
	 *  Count for sockets and processes
	 *  MB for memory 
	 * 
	 * Everything will be added to the XML response only if it's running variable is true from the response data.
	 * Else nothing will be added and will be kept blank as received from the api response. 
	 * (This is to avoid /0 which may cause an error.)
	 * @param con connection to get the nodes data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getNodes(HttpConnection con) {
		Response rsp=null;
		String response = null;
		try {
			// The header row is appended before the request, so a Nodes table with only headers
			// still appears when the request fails.
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Nodes");
			Element row = doc.createElement("Row");

			// Each data row below must add exactly as many values as NODES_DISPLAY_NAMES has
			// names, in the same order, because columns line up by position.
			for (String columnName : RabbitMQConstants.NODES_DISPLAY_NAMES) {
				addRowElement(row, columnName);
			}

			tabularNode.appendChild(row);
			rootNode.appendChild(tabularNode);
			
			rsp= con.Get("/api/nodes?columns=name,mem_limit,mem_used,proc_total,proc_used,sockets_total,sockets_used,running","",
					HTTPUtil.HEADERS);
			response = new String(rsp.getData());

			// The nodes endpoint is expected to return a JSON array; each element is cast to a
			// Hashtable of node fields.
			ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(new String(response));
			for (Hashtable node : jsonArr ) {
				// Each node has its own try block, so one malformed node drops only its own row.
				try {
					Element row1 = doc.createElement("Row");
					
					//Null check
					String running=String.valueOf(node.get("running"));

					//Initializing all values to zero to avoid inaccurate values
					int sockUsed = 0;
					int sockTotal = 0;
					int sockAvail = 0;
					double sockUtil = 0;
					int procUsed = 0;
					int procTotal = 0;
					int procAvail = 0;
					double procUtil = 0;
					long memUsed = 0;
					long memAvail = 0;
					double memUtil = 0;
					
					// Only running nodes have their ratios computed, which avoids dividing by the
					// zero totals of stopped nodes.
					if(running.equalsIgnoreCase("true")) {
						// ## SOCKETS ##
						sockUsed = (int) node.get("sockets_used");
						sockTotal = (int) node.get("sockets_total");
						sockAvail = (sockTotal - sockUsed);
						// Floating division: 50 used of 200 gives 25.0. A zero total gives
						// Infinity or NaN, which getRoundedValue cannot parse, so the row is
						// dropped.
						sockUtil = (sockUsed * 100.00) / sockTotal;

						// ## PROCESSES ##
						procUsed = (int) node.get("proc_used");
						procTotal = (int) node.get("proc_total");
						procAvail = (procTotal - procUsed);
						procUtil = (procUsed * 100.00) / procTotal;

						// ## MEMORY ##
						// memUsed is the memory used & memAvail is the memory available
						// Units for Memory - memUsed -MB
						if (node.get("mem_used") instanceof Long) {
							memUsed = (long) node.get("mem_used");
						} else {
							memUsed = (int) node.get("mem_used");
						}
						// Bytes are converted to MB by integer division: 536870912 becomes 512,
						// and anything under 1048576 becomes 0.
						memUsed = memUsed / (1024 * 1024);

						if (node.get("mem_limit") instanceof Long) {
							memAvail = (long) node.get("mem_limit");
						} else {
							memAvail = (int) node.get("mem_limit");
						}
						memAvail = memAvail / (1024 * 1024);
						// Utilization uses the already truncated MB values: 256 of 512 gives 50.0.
						// A limit under 1 MB truncates to 0 and leads to a division by zero.
						memUtil = (memUsed * 100.00) / memAvail;

						addRowElement(row1, node.get("name") + "");
						addRowElement(row1, sockUsed + "");
						addRowElement(row1, sockAvail + "");
						// Rounding happens on the string form of the double, so 33.333333 is
						// written as 33.33.
						addRowElement(row1, getRoundedValue(sockUtil + "") + "");
						addRowElement(row1, procUsed + "");
						addRowElement(row1, procAvail + "");
						addRowElement(row1, getRoundedValue(procUtil + "") + "");
						addRowElement(row1, memUsed + "");
						addRowElement(row1, memAvail + "");
						addRowElement(row1, getRoundedValue(memUtil + "") + "");
						addRowElement(row1, running);
					}else {
						// A stopped node keeps its name and running flag, and the nine metric
						// columns are left blank so the column count stays the same.
						addRowElement(row1, node.get("name") + "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, "");
						addRowElement(row1, running);
					}

					tabularNode.appendChild(row1);
				}
				catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG",
							"RabbitMQ : DC Error in getting Nodes data from "
									+ (rsp != null ? rsp.getOriginalURL() : "")
									+ "/api/nodes?columns=name,mem_limit,mem_used,proc_total,proc_used,sockets_total,sockets_used for Node : "
									+ node + ". Error Message : " + e.getMessage());
				}
				
			}

		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"RabbitMQ : DC Error in Nodes while connecting to "
							+ (rsp != null ? rsp.getOriginalURL() : "")
							+ "/api/nodes?columns=name,mem_limit,mem_used,proc_total,proc_used,sockets_total,sockets_used."
							+ " Response : " + (response != null ? response : "") + " .Error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Gets the network details includes the received and send rates.
	 * getConnections() of RabbitMQAgentDC
	 * Received rate - receiving kbps
	 * Send Rate - Sending kbps
	 * @param con connection to get the network data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getConnections(HttpConnection con) {
		Response rsp=null;
		String response = null;
		try {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Network");
			Element row = doc.createElement("Row");

			for (String columnName : RabbitMQConstants.NETWORK_DISPLAY_NAMES) {
				addRowElement(row, columnName);
			}
			tabularNode.appendChild(row);
			rootNode.appendChild(tabularNode);
			
			// Only name, protocol, byte-rate details and state are requested for each client
			// connection.
			rsp= con.Get("/api/connections?columns=name,protocol,recv_oct_details,send_oct_details,state", "",
					HTTPUtil.HEADERS);
			response = new String(rsp.getData());

			ArrayList<Hashtable> jsonArr = (ArrayList)Util.getObject(response);
			for (Hashtable network : jsonArr ) {
				try {
					String state = (network.get("state") + "");
					HashMap<String, String> attributeValues = new HashMap<>();
					attributeValues.put(RabbitMQDiscoveryParams.CONNECTION_STATE.toString(), state);
					// A connection is matched against the filter by its state alone; rows that do
					// not match are skipped without being written.
					if (isFilterEnabled && !discoveryFilter.doesDiscoveryPatternMatches(RabbitMQDiscoveryAttributes.CONNECTION.toString(), attributeValues)) {
						continue;
					}
					String peerAddress = network.get("name") + "";
					String protocol = network.get("protocol") + "";
					// A missing recv_oct_details or send_oct_details makes the next lines throw,
					// which drops only this connection's row.
					Hashtable receive = ((Hashtable) network.get("recv_oct_details"));
					Hashtable send = ((Hashtable) network.get("send_oct_details"));
					// The rate is divided by 1000, so 2500 becomes 2.5, which is written as 2.50.
					double receiveKbps = Double.parseDouble(receive.get("rate") + "") / 1000;
					double sendKbps = Double.parseDouble(send.get("rate") + "") / 1000;
					Element row1 = doc.createElement("Row");
					addRowElement(row1, peerAddress);
					addRowElement(row1, protocol);
					addRowElement(row1, getRoundedValue(receiveKbps + "") + "");
					addRowElement(row1, getRoundedValue(sendKbps + "") + "");
					addRowElement(row1, state);

					tabularNode.appendChild(row1);
				}
				catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG",
							"RabbitMQ : DC Error in getting Connections data from "
									+ (rsp != null ? rsp.getOriginalURL() : "")
									+ "/api/connections?columns=name,protocol,recv_oct_details,send_oct_details,state for network : "
									+ network + ". Error Message : " + e.getMessage());
				}
			}

		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"RabbitMQ : DC Error in Connections while connecting to "
							+ (rsp != null ? rsp.getOriginalURL() : "")
							+ "/api/connections?columns=name,protocol,recv_oct_details,send_oct_details,state"
							+ ". Response : " + (response != null ? response : "") + " .Error : " + e.getMessage());

			e.printStackTrace();
		}

	}

	/**
	 * Gets the details about the channels and the count of messages here
	 * getChannels() of RabbitMQAgentDC
	 * Fields -
	 * Publish rate - "0" is set if no data
	 * Deliver/Get rate - "0" is set if no data
	 * Ack Rate - "0" is set if no data
	 * @param con connection to get the channels data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getChannels(HttpConnection con) {
		Response rsp=null;
		String response = null;
		try {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Channels");
			Element row = doc.createElement("Row");
			// The header row is built from CHANNEL_DISPLAY_NAMES; each data row adds eight values
			// in the same order.
			for (String columnName : RabbitMQConstants.CHANNEL_DISPLAY_NAMES) {

				addRowElement(row, columnName);
			}
			tabularNode.appendChild(row);
			rootNode.appendChild(tabularNode);

			rsp=con.Get(
					"/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,"
							+ "message_stats.publish_details,message_stats.deliver_get_details,"
							+ "message_stats.ack_details",
					"", HTTPUtil.HEADERS);
			response = new String(rsp.getData());

			ArrayList jsonArr = (ArrayList) Util.getObject(response);

			for (Object obj : jsonArr) {
				// Initialized so the catch block below has something to log even when the element
				// is not a map.
				Hashtable channel = new Hashtable();
			try {
				// Elements that are not JSON objects are logged and skipped instead of failing the
				// whole table.
				if(!(obj instanceof Hashtable)) {
            EUMLog.log("DEBUG", "RabbitMQ : Skipping channel data obtained while accessing " + (rsp != null ? rsp.getOriginalURL()
                : "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,"
                    + "message_stats.publish_details,message_stats.deliver_get_details," + "message_stats.ack_details")
                + " as it is of different format. Data received : " + obj);
            continue;
        }
        channel = (Hashtable) obj;

        String channelName = String.valueOf(channel.get("name"));
        String channelUser = String.valueOf(channel.get("user"));
				HashMap<String, String> attributeValues = new HashMap<>();
				attributeValues.put(RabbitMQDiscoveryParams.CHANNEL_NAME.toString(), channelName);
				attributeValues.put(RabbitMQDiscoveryParams.CHANNEL_USER.toString(), channelUser);

				// Channels are filtered on both name and user, both taken as String.valueOf so
				// missing fields match as "null".
				if (isFilterEnabled && !discoveryFilter.doesDiscoveryPatternMatches(RabbitMQDiscoveryAttributes.CHANNEL.toString(), attributeValues)) {
					continue;
				}
		
        Hashtable publishDetails = null;
        Hashtable delivergetDetails = null;
        Hashtable ackDetails = null;

        // A channel without any activity can lack message_stats; its three rates then stay "0".
        if (!channel.containsKey("message_stats")) {
            EUMLog.log("DEBUG", "RabbitMQ : message_stats data not available in " + (rsp != null ? rsp.getOriginalURL()
                : "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,"
                    + "message_stats.publish_details,message_stats.deliver_get_details," + "message_stats.ack_details")
                + " for Channel data : " + channel);
        } else {
            Hashtable messageStatsobj = (Hashtable) channel.get("message_stats");

            if (messageStatsobj.containsKey("publish_details"))
                publishDetails = (Hashtable) messageStatsobj.get("publish_details");

            if (messageStatsobj.containsKey("deliver_get_details"))
                delivergetDetails = (Hashtable) messageStatsobj.get("deliver_get_details");

            if (messageStatsobj.containsKey("ack_details"))
                ackDetails = (Hashtable) messageStatsobj.get("ack_details");
        }

        // Channels default missing rates to "0", whereas getQueues leaves them as empty strings.
        String publishRate = "0";
        String delivergetRate = "0";
        String ackRate = "0";

        if (publishDetails != null)
            publishRate = getRoundedValue(publishDetails.get("rate") + "") + "";
        if (delivergetDetails != null)
            delivergetRate = getRoundedValue(delivergetDetails.get("rate") + "") + "";
        if (ackDetails != null)
            ackRate = getRoundedValue(ackDetails.get("rate") + "") + "";

        
        String name = (channel.get("name") + "");

        Element row1 = doc.createElement("Row");

        addRowElement(row1, channelName);
        addRowElement(row1, channelUser);

		addRowElement(row1, channel.get("prefetch_count") + "");
		addRowElement(row1, channel.get("messages_unacknowledged") + "");
		addRowElement(row1, channel.get("messages_unconfirmed") + "");
        addRowElement(row1, publishRate);
        addRowElement(row1, delivergetRate);
        addRowElement(row1, ackRate);

        tabularNode.appendChild(row1);
			}
        catch (Exception e) {
              e.printStackTrace();
              EUMLog.log("DEBUG",
                  "RabbitMQ : DC Error in getting Channels data from "
                      + (rsp != null ? rsp.getOriginalURL() : "")
                      + "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,"
                          + "message_stats.publish_details,message_stats.deliver_get_details,"
                          + "message_stats.ack_details"
                      + " for channel : " + channel + ". Error Message : " + e.getMessage());
          }

		}

		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"RabbitMQ : DC Error in Channels while connecting to "
							+ (rsp != null ? rsp.getOriginalURL() : "")
							+ "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,"
							+ "message_stats.publish_details,message_stats.deliver_get_details,"
							+ "message_stats.ack_details. Response : " + (response != null ? response : "")
							+ " .Error : " + e.getMessage());

			e.printStackTrace();
		}

	}

	/**
	 * Gets the exchanges and name and incoming, outgoing and publish rates also with the type
	 * getExchanges() of RabbitMQAgentDC
	 * @param con connection to get the exchanges data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getExchanges(HttpConnection con) {
		Response rsp=null;
		String response = null;
		try {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Exchanges");
			Element row = doc.createElement("Row");
			for (String columnName : RabbitMQConstants.EXCHANGE_DISPLAY_NAMES) {
				addRowElement(row, columnName);
			}
			 // In a migration run the header gains a final UpdatedPrimaryKey column, and every
			 // data row must then add one more value to match it.
			 if (!isMigrationComplete) {
				 addRowElement(row, "UpdatedPrimaryKey");
        }
			tabularNode.appendChild(row);
			rootNode.appendChild(tabularNode);

			// The vhost field is requested so rows can be keyed by name and virtual host together.
			rsp=con.Get("/api/exchanges?columns=name,type,message_stats_out,message_stats_in,message_stats,vhost", "",
					HTTPUtil.HEADERS);
			response = new String(rsp.getData());

			ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(response);

			for (Hashtable exchange : jsonArr) {
				try {
					String name = SecurityUtil.isValid(exchange.get("name")) ? String.valueOf(exchange.get("name")) :"AMQP default";
					String type = String.valueOf(exchange.get("type"));
					HashMap<String, String> attributeValues = new HashMap<>();
					attributeValues.put(RabbitMQDiscoveryParams.EXCHANGE_NAME.toString(), name);
					attributeValues.put(RabbitMQDiscoveryParams.EXCHANGE_TYPE.toString(), type);
					if (isFilterEnabled && !discoveryFilter.doesDiscoveryPatternMatches(RabbitMQDiscoveryAttributes.EXCHANGE.toString(), attributeValues)) {
						continue;
					}

					// The root virtual host "/" is written as "default", so exchange "orders" on
					// "/" gets the key "orders_default".
					String virtualHost = "/".equals(String.valueOf(exchange.get("vhost"))) ? "default"
							: String.valueOf(exchange.get("vhost")) ;
					String primaryKey = name + "_" + virtualHost;
					
					// Checked before the row is built, because the name is removed from the list
					// after this row is appended.
					boolean migrationRequired = exchangeMODetailsForMigration.contains(name);
					
					Element row1 = doc.createElement("Row");
					
					// A migration row keeps the bare name as its first column, matching how the
					// existing item is keyed, and its new name_vhost key goes in the
					// UpdatedPrimaryKey column.
					if (!isMigrationComplete && migrationRequired) {
						addRowElement(row1, name);
						addRowElement(row1, name);
					} else {
						addRowElement(row1, primaryKey);
						addRowElement(row1, name);
					}
					
					addRowElement(row1, virtualHost);
					addRowElement(row1, type);
					
					// When either is present, message_stats_in and message_stats_out each add one
					// rate column, blank if absent. When neither is, both rates are taken from
					// publish_in_details and publish_out_details under message_stats.
					Object message_stats_out = exchange.get("message_stats_out");
					Object message_stats_in = exchange.get("message_stats_in");
					// Example: with only message_stats_in present, this branch writes its rate,
					// and the out branch below writes a blank; with neither present, both columns
					// come from message_stats.
					if (message_stats_in != null) {
						Hashtable message_statsi = ((Hashtable) message_stats_in);
						Hashtable publishDetails = (Hashtable) message_statsi.get("publish_details");

						if (publishDetails != null) {
							addRowElement(row1, getRoundedValue(publishDetails.get("rate") + "") + "");
						} 
						else {
							addRowElement(row1, "");
						}
					} else if (message_stats_out != null) {
						addRowElement(row1, "");
					}
					// The else-if chain ensures exactly two rate columns are written in every
					// case, which keeps the row aligned with the header.
					if (message_stats_out != null) {
						Hashtable message_statso = ((Hashtable) message_stats_out);
						Hashtable publishDetails = (Hashtable) message_statso.get("publish_details");

						if (publishDetails != null) {
							addRowElement(row1, getRoundedValue(publishDetails.get("rate") + "") + "");
						} 
						else {
							addRowElement(row1, "");
						}
					} else if (message_stats_in != null) {
						addRowElement(row1, "");
					} else {
						Object message_stats = exchange.get("message_stats");
						if (message_stats != null) {

							Hashtable message_statsi = ((Hashtable) message_stats);
							Hashtable publishDetailsi = (Hashtable) message_statsi.get("publish_in_details");

							if (publishDetailsi != null) {
								addRowElement(row1, getRoundedValue(publishDetailsi.get("rate") + "") + "");
							} 
							else {
								addRowElement(row1, "");
							}
							Hashtable publishDetailso = (Hashtable) message_statsi.get("publish_out_details");

							if (publishDetailso != null) {
								addRowElement(row1, getRoundedValue(publishDetailso.get("rate") + "") + "");
							} 
							else {
								addRowElement(row1, "");
							}

						} else {
							addRowElement(row1, "");
							addRowElement(row1, "");
						}
					}
					
					// Non-migration rows get a blank here, so every row has the same column count
					// as the header.
					if (!isMigrationComplete) {
            if (migrationRequired) {
              addRowElement(row1, primaryKey);
            } else {
              addRowElement(row1, "");
            }
					}

					tabularNode.appendChild(row1);
					// Removing the name means a second exchange with the same name in another
					// vhost is keyed normally rather than as a migration row.
					exchangeMODetailsForMigration.remove(name);
				}
				catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG",
							"RabbitMQ : DC Error in getting exchanges data from "
									+ (rsp != null ? rsp.getOriginalURL() : "")
									+ "/api/exchanges?columns=name,type,message_stats_out,message_stats_in for exchange : "
									+ exchange + ". Error Message : " + e.getMessage());
				}
			}

		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"RabbitMQ : DC Error in Exchanges while connecting to "
							+ (rsp != null ? rsp.getOriginalURL() : "")
							+ "/api/exchanges?columns=name,type,message_stats_out,message_stats_in. Response : "
							+ (response != null ? response : "") + " .Error : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Gets the queue names and with their owner and incoming, outgoing and ack rates
	 * getQueues() of RabbitMQAgentDC
	 * Fields -
	 * Owner PID Details, else the exclusive flag of the queue
	 * 
	 * Incoming rate - publish rate, empty string is set if no data
	 * Deliver/Get rate - empty string is set if no data
	 * Ack Rate - empty string is set if no data
	 * Status - state of the queue
	 * @param con connection to get the queues data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getQueues(HttpConnection con) {
		Response rsp=null;
		String response = null;
		try {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Queues");
			Element row = doc.createElement("Row");
			// The Queues header follows QUEUE_DISPLAY_NAMES, with UpdatedPrimaryKey appended in
			// migration runs, just as for exchanges.
			for (String columnName : RabbitMQConstants.QUEUE_DISPLAY_NAMES) {
				addRowElement(row, columnName);
			}
			 if (!isMigrationComplete) {
				 addRowElement(row, "UpdatedPrimaryKey");
        }
			tabularNode.appendChild(row);
			rootNode.appendChild(tabularNode);

			rsp=	con.Get(
					"/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,"
							+ "message_stats,state,consumers,vhost",
					"", HTTPUtil.HEADERS);
			response = new String(rsp.getData());
			ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(response);

			for (Hashtable queue : jsonArr) {
				try {
					String name = (queue.get("name") + "");
					// An empty state is used when the value is not accepted, so the filter and the
					// Status column never see null.
					String state = SecurityUtil.isValid(queue.get("state")) ? String.valueOf(queue.get("state")) : "";
					HashMap<String, String> attributeValues = new HashMap<>();
					attributeValues.put(RabbitMQDiscoveryParams.QUEUE_NAME.toString(), name);
					attributeValues.put(RabbitMQDiscoveryParams.QUEUE_STATE.toString(), state);

					// Queues are filtered on name and state; skipped queues are not removed from
					// the migration list.
					if (isFilterEnabled && !discoveryFilter.doesDiscoveryPatternMatches(RabbitMQDiscoveryAttributes.QUEUE.toString(), attributeValues)) {
						continue;
					}

					String virtualHost = "/".equals(String.valueOf(queue.get("vhost"))) ? "default"
							: String.valueOf(queue.get("vhost")) ;
					// Uses the same name_vhost key scheme as getExchanges, so queue "jobs" on
					// vhost "/" becomes "jobs_default".
					String primaryKey = name + "_" + virtualHost;
					
					boolean migrationRequired = queueMODetailsForMigration.contains(name);
					
					Element row1 = doc.createElement("Row");
					
					if (!isMigrationComplete && migrationRequired) {
						addRowElement(row1, name);
						addRowElement(row1, name);
					} else {
						addRowElement(row1, primaryKey);
						addRowElement(row1, name);
					}
	
					addRowElement(row1, virtualHost);
					Object owner_pid_obj = queue.get("owner_pid_details");
					// Owner details win over the exclusive flag; when both are absent the column
					// is left blank.
					if (owner_pid_obj != null) {

						Hashtable owner_pid = (Hashtable) owner_pid_obj;
						addRowElement(row1, owner_pid_obj + "");

					} else if(queue.get("exclusive")!=null){
						addRowElement(row1,queue.get("exclusive")+"");
					}else {
						addRowElement(row1, "");
					}

					String msgReady = ((queue.get("messages_ready") != null) ? (queue.get("messages_ready") + "") : "");

					String msgUnack = ((queue.get("messages_unacknowledged") != null)
							? (queue.get("messages_unacknowledged") + "")
							: "");

					// Missing counts are treated as 0 for the total, while their own columns stay
					// blank. A non-numeric count throws and drops the row.
					int msgReadynum = (!msgReady.equals("") ? Integer.parseInt(msgReady) : 0);
					int msgUnacknum = (!msgUnack.equals("") ? Integer.parseInt(msgUnack) : 0);

					addRowElement(row1, msgReady);
					addRowElement(row1, msgUnack);
					// The total is the sum of ready and unacknowledged messages: 5 ready and 2
					// unacknowledged give 7.
					addRowElement(row1, msgReadynum + msgUnacknum + "");

					String incoming = "";
					String deliverget = "";
					String ack = "";
					Object message_stats_obj = queue.get("message_stats");

					if (message_stats_obj != null) {
						if (message_stats_obj instanceof Hashtable) {
							Hashtable message_stats = (Hashtable) message_stats_obj;

							Hashtable ackDetails = (Hashtable) message_stats.get("ack_details");
							Hashtable delivergetDetails = (Hashtable) message_stats.get("deliver_get_details");
							Hashtable publishDetails = (Hashtable) message_stats.get("publish_details");
							if (publishDetails != null) {
								incoming = getRoundedValue(publishDetails.get("rate") + "") + "";
							}
							if (delivergetDetails != null) {
								deliverget = getRoundedValue(delivergetDetails.get("rate") + "") + "";
							}
							if (ackDetails != null) {
								ack = getRoundedValue(ackDetails.get("rate") + "") + "";
							}
						} else if (message_stats_obj instanceof ArrayList) {

							ArrayList message_stats = (ArrayList) message_stats_obj;

							incoming = "";
							deliverget = "";
							ack = "";

						}
					}
					
					addRowElement(row1, incoming);
					addRowElement(row1, deliverget);
					addRowElement(row1, ack);
					addRowElement(row1, state);
					
					String consumers = (queue.get("consumers") != null) ? (queue.get("consumers") + "") : "";
					
					// Any consumer count that does not parse as an integer, including a missing
					// one, is written as "0".
					try {
						Integer.parseInt(consumers);
					}
					catch(Exception ex) {
						consumers = "0";
					}

					addRowElement(row1, consumers);
					
					if (!isMigrationComplete) {
            if (migrationRequired) {
              addRowElement(row1, primaryKey);
            } else {
              addRowElement(row1, "");
            }
					}
					
					tabularNode.appendChild(row1);
					// Removed only after the row is appended; if the row fails, the name stays in
					// the list for the next queue with that name.
					queueMODetailsForMigration.remove(name);
				} catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG",
							"RabbitMQ : DC Error in getting Queue data from "
									+ (rsp != null ? rsp.getOriginalURL() :"/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,"
									+ "message_stats")
									+ " for Queue : " + queue + ". Error Message : " + e.getMessage());
	}
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"RabbitMQ : DC Error in Queues while connecting to "
							+ (rsp != null ? rsp.getOriginalURL() : "/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,"
							+ "message_stats")
							+ ". Response : " + (response != null ? response : "") + " .Error : " + e.getMessage());
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Gets the response in map having XML response
	 * 
	 * @return hash-map of XML response
	 */
	protected HashMap<String, String> getReponseInMap() {
		// Serializes the whole document at call time, so the map always reflects every attribute
		// and table written so far, including error attributes.
		rabmqMap.put("xmlResponse", getReponseInXml());
		return rabmqMap;
	}

	/**
	 * converts the XML-document to String
	 * 
	 * @return String is response in XML format converted from rootNode
	 * 
	 */
	protected String getReponseInXml() {
		// The writer is created outside the try block, so a failed transform still returns
		// whatever text had been written, possibly an empty string.
		StringWriter sw = new StringWriter();
		try {
			TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
			Transformer transformer = factory.newTransformer();
			// Indentation affects only formatting; the Value elements keep their order.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return sw.toString();
		}
	}

	
	/**
	 * Adds a column header or value in the given row
	 * 
	 * @param row
	 * @param text
	 */
	protected void addRowElement(Element row, String text) {
		// Each value becomes a Value element whose text is escaped by the DOM serializer, so names
		// containing markup characters are kept intact.
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}
	
	/**
	 * Rounds off and gives the display value
	 * @param val value to be rounded
	 * @return rounded value
	 */
	public BigDecimal getRoundedValue(String val) {
		// Rounds to two decimals half up: "12.345" gives 12.35 and "3" gives 3.00. Text such as
		// "null", "NaN" or "Infinity" makes the BigDecimal constructor throw
		// NumberFormatException.
		return new BigDecimal(val).setScale(2, RoundingMode.HALF_UP);
	}

}

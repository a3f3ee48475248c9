/*
 * Queries the Service Bus management API for one subscription and namespace. It collects entity
 * configuration and throughput metrics, and writes namespace settings and entity counts into a
 * DCXmlResponseCreator. The Properties constructor sets the timeout, the TLS socket factory and,
 * unless only checking availability, the metric time window. Each entity method lists its entities
 * as XML through collectEntityConfigInfo, queries each entity's metrics as JSON through
 * collectEntityMetrics, and merges both under the entity name. Listing also bumps per-type
 * counters that getEntityCountInfo reports, so those methods must run first on the same instance.
 */
package com.calvodex.eum.azure.servicebus.client;

import com.calvodex.eum.azure.servicebus.constants.ServiceBusConstants;
import com.calvodex.eum.azure.servicebus.util.ServiceBusUtil;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.SSLUtil;
import com.calvodex.eum.windowsazure.internal.http.HttpRequestor;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;
import com.calvodex.eum.windowsazure.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONObject;

public class MetricsClient {
	
	private static final String XMS_VERSION = "x-ms-version";
	/**
	 * Sent as the x-ms-version header value in both header sets, so every request built here names
	 * the same API version.
	 */
	private static final String API_VERSION = "2013-10-01";
	private static final String ACCEPT = "Accept";
	/**
	 * The {0} slot takes the subscription id; the path constants add {1} for the namespace, so
	 * both must be passed together to MessageFormat.format.
	 */
	private static final String BASE_URI = "https://management.core.windows.net/{0}";
	private static final String NAMESPACE_GET_URI = "/services/servicebus/namespaces/{1}";
	private static final String SERVICEBUS_NAMESPACE_URI = "/services/servicebus/namespaces/{1}";
	
	private String namespace;
	private String subscriptionId;
	private int pollInterval;
	private String resourceid;
	private String startTime;
	private String endTime;
	/**
	 * Earlier window start used only by the event hub metric query; like startTime and endTime it
	 * stays null when the instance was built for an availability check.
	 */
	private String startTimeBefore30M;
	private int timeout;
	private Header[] headers;
	private Header[] headersJSON;
	
	/**
	 * Each counter is incremented once per entity name returned by its listing call. Nothing here
	 * resets them, so repeated calls on one instance add up, and getSubscriptionMetrics adds
	 * across every topic it is called for.
	 */
	int queueCount;
	int topicCount;
	int subscriptionCount;
	int eventhubCount;
	int relayCount;
	
	/**
	 * Fills defaults only; the Properties constructor calls this first and then overrides timeout.
	 */
	public MetricsClient() {
		timeout = 20;
		 headers = new Header[] {
				new BasicHeader(XMS_VERSION, API_VERSION)
		};
		 
		 // Metric queries use this set so the server answers in JSON; configuration listings use
		 // the plain set and are parsed as XML.
		 headersJSON = new Header[] {
				new BasicHeader(XMS_VERSION, API_VERSION),new BasicHeader(ACCEPT, "application/json")
		};
		 queueCount =0;
		 topicCount = 0;
		 subscriptionCount =0;
		 eventhubCount=0;
		 relayCount= 0;
	}
	
	/**
	 * Timeout must be a parseable integer, and so must pollintervalinmin when isAvailabilityCheck
	 * is false, or parseInt throws. isAvailabilityCheck is unboxed, so null throws a
	 * NullPointerException.
	 */
	public MetricsClient(Properties props,Boolean isAvailabilityCheck) throws Exception {
		this();
		this.subscriptionId = props.getProperty("SubscriptionId");
		this.namespace = props.getProperty("Namespace");
		timeout = Integer.parseInt(props.getProperty("Timeout"));
		String keyStoreFile = props.getProperty("KeyStoreFile");
		String keyStorePassword = props.getProperty("KeyStorePassword");
        String trustStoreFile = props.getProperty("TrustStoreFile");
        String trustStorePassword = props.getProperty("TrustStorePassword");
        String aliasName = props.getProperty("AliasName");
        
        // Builds the client-certificate socket factory from the key store and trust store
        // settings; any failure propagates out of the constructor.
        SSLSocketFactory factory = SSLUtil.createSSLSocketFactory(keyStoreFile, keyStorePassword, trustStoreFile, trustStorePassword, aliasName);
        // Must run before any request method below, since every request goes through
        // HttpRequestor.
        HttpRequestor.initializeRequestor(factory);
        // An availability check skips the metric window, so getQueueMetrics and the other metric
        // methods would then format null start and end times.
        if(!isAvailabilityCheck) {
        this.pollInterval = Integer.parseInt(props.getProperty("pollintervalinmin")); 
        this.resourceid = props.getProperty("resourceid");
		Properties timeprops=ServiceBusUtil.getcurrentTimeGMT(pollInterval);
		this.startTime = timeprops.getProperty("startTime");
		this.endTime =timeprops.getProperty("endTime");
		this.startTimeBefore30M= timeprops.getProperty("startTimeBefore30M");
        }
	}
	
	
	public HttpWebResponse getServiceBusResponse(URI uri, Header[] headerList) throws ClientProtocolException, IOException
	{
		// A null header list falls back to the version-only headers, which is how the XML listing
		// calls ask for their format.
		Header[] requestHeaders =(headerList != null)?headerList:this.headers;
		return HttpRequestor.sendHttpRequestAndGetResponse(uri, "GET",requestHeaders, null, timeout);
	}
	
	
	 public HttpWebResponse getNamespaceResponse() throws ClientProtocolException, IOException
	    {	
	    	
	        // With subscription abc and namespace ns1, the formatted path ends in /namespaces/ns1.
	        // The response is returned open, so the caller must close it.
	        String namespaceURIStr = MessageFormat.format(
	            BASE_URI + NAMESPACE_GET_URI, subscriptionId, namespace);

	        URI uri = URI.create(namespaceURIStr);

	        return HttpRequestor.sendHttpRequestAndGetResponse(uri, "GET", this.headers, null, timeout);
	    }
	 
	 /**
	  * Runs one metric query and converts a non-empty JSON body through ServiceBusUtil. A failed
	  * status or any exception leaves the empty object created here. The response is closed in
	  * every case.
	  */
	 public JSONObject collectEntityMetrics(String uriStr,String entity)
		{
		 URI uri = URI.create(uriStr);
		 HttpWebResponse response = null;
		 JSONObject entityConfig = new JSONObject();
		  try
	        {
	            // Passes the JSON header set so the body can be parsed by the JSONObject
	            // constructor.
	            response = getServiceBusResponse(uri,this.headersJSON);
	            if (response.isSuccess()) {
	            String jsonHttpResp = EntityUtils.toString(response.getHttpEntity());
	            JSONObject jsonResponse=new JSONObject(jsonHttpResp);
				 if(jsonResponse!=null && jsonResponse.length()>0)
					{
						 entityConfig=ServiceBusUtil.getEntityMetricsDataAsJSON(entity, jsonResponse);
					}
	            
	            }
	            else{
	            	EUMLog.log("DEBUG", "AzureServiceBus :: MetricsClient :: collectEntityMetrics :: RESOURCEID :: "+resourceid + " ::  Error Code :"+response.getStatusCode()+"\nError Message :"+response.getErrorStatusMessage());
	            }
	          
	           
	        }
	        catch(Exception e) {
	        	 e.printStackTrace();
	        }
	        finally
	        {
	            if (response != null)
	            {
	                response.close();
	            }
	        }
		 
		 	return entityConfig;
		}
	 
	 /**
	  * Fetches an entity listing as XML and converts it through ServiceBusUtil, keyed by entity
	  * name. Errors leave the empty object, and the response is always closed.
	  */
	 public JSONObject collectEntityConfigInfo(String uriStr,String entity)
	 	{
		 	URI uri = URI.create(uriStr);
	        HttpWebResponse response = null;
	        JSONObject entityConfig = new JSONObject();
	        try
	        {
	            // Null selects the default headers, so the feed comes back as XML for XmlUtil.
	            response = getServiceBusResponse(uri,null);
	            if(response.isSuccess()){
	               InputStream stream = response.getInputStream();
	               Document doc=XmlUtil.load(stream);
	              
	               entityConfig=ServiceBusUtil.getEntityConfigInfoAsJSON(entity, doc);

	            }
	            else
	            {
	            	EUMLog.log("DEBUG", "AzureServiceBus :: collectEntityConfigInfo :: RESOURCEID :: "+resourceid + " :: Error Code :"+response.getStatusCode()+"\nError Message :"+response.getErrorStatusMessage());
	            }
	        }
	        catch (Exception e)
	        {
	              e.printStackTrace();
	        }
	        finally
	        {
	            if (response != null)
	            {
	                response.close();
	            }
	        }
	        
	        return entityConfig;
		
	 	}
	/**
	 * Returns one entry per queue name, holding its configuration merged with its metrics; an
	 * empty object means no queues were found or the listing failed.
	 */
	public JSONObject getQueueMetrics()
	{
		JSONObject toReturn = new JSONObject();
		try
		{
			String queueURIStr = MessageFormat.format(BASE_URI
	                + SERVICEBUS_NAMESPACE_URI + "/queues", subscriptionId,
		           namespace);
			
			JSONObject queueObject = collectEntityConfigInfo(queueURIStr, "Queue");

			// JSONObject.getNames returns null for an empty object, so this check keeps the loop
			// from iterating over null.
			if (queueObject.length() > 0) {
				String[] queueNames = JSONObject.getNames(queueObject);
				for (String queue : queueNames) {
					queueCount++;
					JSONObject queueMetricsObj = queueObject
							.getJSONObject(queue);
					try {
						// Argument order matches the slots: {2} is the queue name, {3} the metric
						// names from the Queues entry of metricsTable, {4} and {5} the window
						// bounds. The 5-minute grain is fixed in the pattern.
						String queueMetricsURI = MessageFormat.format(BASE_URI
			                    + "/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/queues/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}",
			                    subscriptionId, namespace, queue,ServiceBusConstants.metricsTable.get("Queues"), startTime, endTime);
						JSONObject  queueThroughputObj= collectEntityMetrics(queueMetricsURI,"Queue");
						// The merge happens only when the metrics object is non-null; otherwise
						// the configuration is kept alone.
						queueMetricsObj = (queueThroughputObj !=null)?ServiceBusUtil.mergeJSONObjects(queueMetricsObj,queueThroughputObj):queueMetricsObj;
					} catch (Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG",
								"AzureServiceBus :: getQueueMetrics :: RESOURCEID :: "
										+ resourceid
										+ " :: Exception occurred :: "+ e.getMessage());
					}
					
					// Stored outside the inner try, so a queue whose metric query failed still
					// appears with its configuration only.
					toReturn.put(queue, queueMetricsObj);
				

				}

			}
		}

		catch (Exception e) {
			 e.printStackTrace();
			 EUMLog.log("DEBUG","AzureServiceBus :: MetricsClient :: getQueueMetrics ::RESOURCEID :: "+ resourceid + " ::  Exception occurred :: "+ e.getMessage());
		}
		
		return toReturn;
	
	}
	
	/**
	 * Follows the same flow as getQueueMetrics for topics, using the TopicsSubscriptions metric
	 * names.
	 */
	public JSONObject getTopicMetrics()
	{
		JSONObject toReturn = new JSONObject();
		try
		{
			String topicsURIStr = MessageFormat.format(BASE_URI
	                + SERVICEBUS_NAMESPACE_URI + "/topics", subscriptionId,
		           namespace);
			JSONObject topicsObject = collectEntityConfigInfo(topicsURIStr, "Topic");

			if (topicsObject.length() > 0) {
				String[] topicNames = JSONObject.getNames(topicsObject);
				for (String topicname : topicNames) {
					topicCount++;
					JSONObject topicMetricsObj = topicsObject.getJSONObject(topicname);
					try {
						String topicMetricsURI = MessageFormat.format(BASE_URI
			                    + "/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/topics/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}",
			                    subscriptionId, namespace, topicname,ServiceBusConstants.metricsTable.get("TopicsSubscriptions"), startTime, endTime);
						JSONObject  topicThroughputObj= collectEntityMetrics(topicMetricsURI,"Topic");
						topicMetricsObj = (topicThroughputObj !=null)?ServiceBusUtil.mergeJSONObjects(topicMetricsObj,topicThroughputObj):topicMetricsObj;
					} catch (Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG",
								"AzureServiceBus :: MetricsClient :: getTopicMetrics ::RESOURCEID :: "+ resourceid +  " ::  Exception occurred :: "+ e.getMessage());
					}
					toReturn.put(topicname,topicMetricsObj);
			}}
		}

		catch (Exception e) {
			 e.printStackTrace();
			 EUMLog.log("DEBUG","AzureServiceBus :: MetricsClient :: getTopicMetrics ::RESOURCEID :: "+ resourceid + " ::  Exception occurred :: "+ e.getMessage());
		}
		
		return toReturn;
	
	}
	
	
	/**
	 * Lists subscriptions of one topic and merges each with its metrics. Results are keyed by
	 * subscription name only, so callers handling several topics must rely on the added topic
	 * field.
	 */
	public JSONObject getSubscriptionMetrics(String topicName)
	{
		JSONObject toReturn = new JSONObject();
		try
		{
			String subURIStr = MessageFormat.format(BASE_URI
	                + SERVICEBUS_NAMESPACE_URI + "/topics/{2}/subscriptions", subscriptionId,
		           namespace,topicName);
			JSONObject subscriptionObject = collectEntityConfigInfo(subURIStr, "Subscription");

			if (subscriptionObject.length() > 0) {
				String[] subNames = JSONObject.getNames(subscriptionObject);
				ArrayList<String> subList = new ArrayList<String>();
				for (String sub : subNames) {
					subscriptionCount++;
					JSONObject subMetricsObj = subscriptionObject.getJSONObject(sub);
					// Tags each entry with its parent topic, since the result keys carry only the
					// subscription name.
					subMetricsObj.put("Subscription-TopicName", topicName);
					
					try {
						String subMetricsURI = MessageFormat.format(BASE_URI
			                    + "/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/topics/{2}/subscriptions/{3}&names={4}&timeGrain=PT5M&startTime={5}&endTime={6}",
			                    subscriptionId, namespace, topicName, sub,ServiceBusConstants.metricsTable.get("TopicsSubscriptions"), startTime, endTime);
						JSONObject  subThroughputObj= collectEntityMetrics(subMetricsURI,"Subscription");
						subMetricsObj = (subThroughputObj !=null)?ServiceBusUtil.mergeJSONObjects(subMetricsObj,subThroughputObj):subMetricsObj;
					} catch (Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG",
								"AzureServiceBus :: MetricsClient :: getSubscriptionMetrics ::RESOURCEID :: "+ resourceid +  " ::  Exception occurred :: "+ e.getMessage());
					}
					toReturn.put(sub,subMetricsObj);
			}}
		}

		catch (Exception e) {
			 e.printStackTrace();
			 EUMLog.log("DEBUG","AzureServiceBus :: MetricsClient :: getSubscriptionMetrics :: RESOURCEID :: "+ resourceid + " :: Exception occurred :: "+ e.getMessage());
		}
		
		return toReturn;
	
	}
	
	/**
	 * Unlike queues and topics, an event hub is stored only if its whole block succeeds. A failure
	 * drops the entry, though eventhubCount was already incremented.
	 */
	public JSONObject getEventHubMetrics()
	{
		JSONObject toReturn = new JSONObject();
		String eventhubURI="";
		try
		{
			eventhubURI = MessageFormat.format(BASE_URI
	                + SERVICEBUS_NAMESPACE_URI + "/eventhubs", subscriptionId,
		           namespace);
			JSONObject eventHubObject = collectEntityConfigInfo(eventhubURI, "EventHub");

			if (eventHubObject.length() > 0) {
				String[] eventHubsNames = JSONObject.getNames(eventHubObject);
				for (String eventhub : eventHubsNames) {
					eventhubCount++;
					try {
						// A value that is not a JSONObject throws ClassCastException here, which
						// the inner catch logs before the loop moves to the next name.
						JSONObject currEventHubObj =  (JSONObject)eventHubObject.get(eventhub);
						if( currEventHubObj!=null ){
							// event hub metrics are queried from the earlier start time
							eventhubURI = MessageFormat.format(BASE_URI
				                    + "/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/eventhubs/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}",
				                    subscriptionId, namespace, eventhub,ServiceBusConstants.metricsTable.get("EventHubs"), startTimeBefore30M, endTime);
							 JSONObject metricsObj = collectEntityMetrics(eventhubURI,"EventHub");
							 // Here the metrics come first and the configuration second, the
							 // reverse of the argument order used for the other entity types.
							 JSONObject mergedObj=ServiceBusUtil.mergeJSONObjects(metricsObj, currEventHubObj);
							 toReturn.put(eventhub,mergedObj);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG",
								"AzureServiceBus :: MetricsClient :: getEventHubMetrics ::RESOURCEID :: "+ resourceid +  " ::  Exception occurred :: "+ e.getMessage());
					}
					
			}}
		}

		catch (Exception e) {
			 e.printStackTrace();
			 EUMLog.log("DEBUG","AzureServiceBus :: MetricsClient :: getEventHubMetrics :: Exception occurred ::RESOURCEID :: "+ resourceid + " ::  " + e.getMessage());
		}
		
		return toReturn;
	
	}
	
	
	/**
	 * Marks every listed relay as available with a listener message. Only the Http, NetTcp and
	 * NetOneway relay types get a metric query, each using the metricsTable entry named after its
	 * type.
	 */
	public JSONObject getRelayMetrics()
	{
		JSONObject toReturn = new JSONObject();
		String relayURI="";
		try
		{
			relayURI = MessageFormat.format(BASE_URI
	                + SERVICEBUS_NAMESPACE_URI + "/relays", subscriptionId,
		           namespace);
			JSONObject relayObject = collectEntityConfigInfo(relayURI, "Relay");
			String[] relaysNames = {""};
			if (relayObject.length() > 0) {
				 relaysNames = JSONObject.getNames(relayObject);
				
				for (String relay : relaysNames) {
					relayCount++;
					try {
						
						JSONObject currrelayObj =  (JSONObject)relayObject.get(relay);
						if(currrelayObj != null){
						// getString throws when Relay-RelayType is missing, so that relay is
						// skipped by the inner catch while relayCount has already been
						// incremented.
						String relayType =  currrelayObj.getString("Relay-RelayType");
						currrelayObj.put("custom_row_availability", "1");
						// For a relay named r1 the message becomes "The Listener r1 is active".
						currrelayObj.put("custom_row_message",MessageFormat.format("The Listener {0} is active", relay));
						JSONObject relayMetricsObj = new JSONObject();
						// metrics are only queried for these relay types
						if(relayType!=null && (relayType.equals("Http") || relayType.equals("NetTcp") || relayType.equals("NetOneway") )){
							relayURI = MessageFormat.format(BASE_URI
				                    + "/services/monitoring/metricvalues/query?resourceId=/servicebus/namespaces/{1}/relays/{2}&names={3}&timeGrain=PT5M&startTime={4}&endTime={5}",
				                    subscriptionId, namespace, relay,ServiceBusConstants.metricsTable.get(relayType), startTime, endTime);
							relayMetricsObj = collectEntityMetrics(relayURI,"Relay");
						}
						// Other relay types merge with an empty object, so they keep just their
						// configuration and availability fields.
						JSONObject mergedObj = ServiceBusUtil.mergeJSONObjects(currrelayObj, relayMetricsObj);
						toReturn.put(relay,mergedObj);
						}
					} catch (Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG",
								"AzureServiceBus :: MetricsClient :: getrelayMetrics :: RESOURCEID :: "
										+ resourceid
										+ " :: Exception occurred :: "
										+ e.getMessage());
					}
					
			}}
		}

		catch (Exception e) {
			e.printStackTrace();
			 EUMLog.log("DEBUG","AzureServiceBus :: MetricsClient :: getrelayMetrics :: RESOURCEID :: "+ resourceid + " :: Exception occurred :: "+ e.getMessage());
		}
		
		return toReturn;
	
	}

	/**
	 * Fetches the namespace description as XML and writes its known attributes into xmlCreator. On
	 * a failed status it only logs; on an exception it prints and returns, leaving xmlCreator
	 * untouched either way.
	 */
	public void collectNamespaceConfigurationValues(DCXmlResponseCreator xmlCreator) 
	 {
		HttpWebResponse response = null;
		String uriStr = MessageFormat.format(
				BASE_URI + SERVICEBUS_NAMESPACE_URI, subscriptionId, namespace);
		URI uri = URI.create(uriStr);
		try {
			response = getServiceBusResponse(uri, null);
			if (response.isSuccess()) {
				InputStream stream = response.getInputStream();
				Document doc = XmlUtil.load(stream);
				processOutputandGetNamespaceConfig(doc, xmlCreator);
			} else {
				EUMLog.log("DEBUG", "AzureServiceBus :: collectNamespaceConfigurationValues() :: RESOURCEID :: "+resourceid + " :: Error Code :"+response.getStatusCode()+"\nError Message :"+response.getErrorStatusMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (response != null)
				response.close();
		}
	}
	
	/**
	 * Copies each name in NAMESPACE_ATTRIBUTES that appears as a child of the root into a table,
	 * keyed with a Namespace- prefix. The table is passed to xmlCreator even when it is empty.
	 */
	private void processOutputandGetNamespaceConfig(Document doc, DCXmlResponseCreator xmlCreator) {
		
	    Hashtable<String, String> namespaceTable = new Hashtable<String, String>();
		String attribute= ""; String attributevalue ="";
		Element root = doc.getRootElement();
		if(root.hasContent())
		  {
		   int len = ServiceBusConstants.NAMESPACE_ATTRIBUTES.length;
		   for(int i = 0;i < len;i++)
		    {
		     attribute=ServiceBusConstants.NAMESPACE_ATTRIBUTES[i];
		     // dom4j returns null for an absent child, so missing attributes are left out instead
		     // of being stored as empty values.
		     attributevalue=root.elementText(attribute);
		     if(attributevalue!=null){
		    	 namespaceTable.put("Namespace-"+attribute,attributevalue);
		     }
		    }
		  }
		
		if (namespaceTable != null) {
			xmlCreator.setScalarNodes("=", namespaceTable);
		}
		EUMLog.log("DEBUG", "AzureServiceBus :: NamespaceClient :: processOutputandGetNamespaceConfig :: RESOURCEID :: "+ resourceid + " :: Namespace Configuration :: " + namespaceTable.toString());
	}

	/**
	 * Reports the five counters as scalar nodes. The values reflect only the get*Metrics calls
	 * already made on this instance, so a call before them reports zeros.
	 */
	public void getEntityCountInfo(DCXmlResponseCreator xmlCreator) 
	{
		
		Hashtable<String, String> entityCount = new Hashtable<String, String>();
		entityCount.put("QueueCount", String.valueOf(this.queueCount));
		entityCount.put("TopicCount", String.valueOf(topicCount));
		entityCount.put("EventHubCount", String.valueOf(eventhubCount));
		entityCount.put("RelayCount", String.valueOf(relayCount));
		entityCount.put("SubscriptionCount", String.valueOf(subscriptionCount));
		
		
		if (entityCount != null) {
			xmlCreator.setScalarNodes("=", entityCount);
		}
	}
	
}

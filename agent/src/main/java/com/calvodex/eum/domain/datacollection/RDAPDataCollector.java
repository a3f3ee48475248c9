/*
 * Collects domain registration data over RDAP and reduces it to a flat JSON object of dates,
 * registrar, registrant organisation and status codes. When the class loads, the IANA bootstrap
 * file is fetched once and turned into a map from TLD to registry base URL. getRDAPData finds the
 * domain's TLD and queries that registry; when the lookup mode is 1 and the registry reply links
 * to a registrar server, it queries that server too. Each reply is parsed into the same
 * intermediate shape, with -1, empty strings and empty arrays for absent values. The two are then
 * merged, with registrar values taking precedence over registry ones.
 */
package com.calvodex.eum.domain.datacollection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.InternetDomainName;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONArray;
import org.json.JSONObject;

        /**
         * Each instance handles one domain, while the TLD map is shared by all instances and built
         * only once per class load.
         */
        public class RDAPDataCollector {
	 // The RDAP bootstrap file of domain extensions; the system property rdap.bootstrap.url points it elsewhere
	 private static final String IANA_URL = System.getProperty("rdap.bootstrap.url", "https://data.iana.org/rdap/dns.json");
	    private static final String DOMAIN_PATH = "domain/";
	    /**
	     * Member names read from RDAP JSON replies.
	     */
	    private static final String ERROR_CODE = "errorCode";
	    private static final String TITLE = "title";
	    private static final String LINKS = "links";
	    private static final String REL = "rel";
	    private static final String RELATED = "related";
	    private static final String HREF = "href";
	    private static final String LDH_NAME = "ldhName";
	    private static final String OBJECT_CLASS_NAME = "objectClassName";
	    private static final String EVENTS = "events";
	    private static final String EVENT_ACTION = "eventAction";
	    private static final String EVENT_DATE = "eventDate";
	    private static final String ENTITIES = "entities";
	    private static final String ROLES = "roles";
	    private static final String REGISTRANT = "registrant";
	    private static final String VCARD_ARRAY = "vcardArray";
	    private static final String ORG = "org";
	    private static final String FN = "fn";
	    /**
	     * Used both as a result key and as the role text searched for in an entity's roles.
	     */
	    public static final String REGISTRAR = "registrar";
	    public static final String REGISTRANT_ORG = "registrantOrg";
	    private static final String STATUS = "status";
	    /**
	     * Result keys; dates are epoch milliseconds, and -1 marks a value the reply did not
	     * contain.
	     */
	    public static final String MODIFIED_DATE = "modifiedDate";
	    public static final String CREATION_DATE = "creationDate";
	    public static final String EXPIRY_DATE = "expiryDate";
	    public static final String EXPIRY_DAYS_LEFT = "expiryDaysLeft";
	 public static final String STATUS_ARRAY = "statusArray";
	    public static final String RDAP_RESPONSE = "rdapResponse";
	    public static final String REGISTRAR_EXPIRATION_DATE = "registrarExpirationDate";
	    public static final String LOOKUP_TYPE = "lookupType";
	    /**
	     * Intermediate key, set by parseRDAPResponse only when a related link exists; getRDAPData
	     * checks it to decide whether to query the registrar.
	     */
	    private static final String REGISTRAR_RDAP_URL = "registrarRdapUrl";
	    public static final String DESCRIPTION = "description";
	
	private static Logger logger = Logger.getLogger("COMMONDC");
	/**
	 * Built during class initialisation, so a failed fetch leaves the map empty and every TLD
	 * unsupported for the life of the class, while an exception from parsing the bootstrap body
	 * escapes class initialisation.
	 */
	private static final Map<String, String> TLD_MAP = Collections.unmodifiableMap(getTldMap());
	
	String domain;
	/**
	 * When true, the combined expiry date comes from the registrar reply; otherwise it comes from
	 * the registry reply.
	 */
	boolean ignoreRegistryDate;
	/**
	 * Only the value 1 enables the registrar follow-up query.
	 */
	final int lookup;
	/**
	 * Enables logging of raw response bodies and of TLD extraction failures.
	 */
	boolean printlogs;
	
	/**
	 * Tries the exact suffix first and then its last label, so "co.uk" falls back to the "uk"
	 * entry when it has none of its own; returns null when neither is mapped.
	 */
	private static String getRDAPUrlForTLD(String tld) {
	        String url = TLD_MAP.getOrDefault(tld, null);
	        if (url == null && tld.contains(".")) {
	            url = TLD_MAP.getOrDefault(tld.substring(tld.lastIndexOf('.') + 1), null);
	        }
	        return url;
	}
	
	 /**
	  * Returns an empty map when the bootstrap body is empty, which is also what
	  * getResponseAsString returns after a network error.
	  */
	 private static Map<String, String> getTldMap() {
	        Map<String, String> tldMap = new HashMap<>();

	        String ianaResponse = getResponseAsString(IANA_URL);
	        if(ianaResponse==null || ianaResponse.isEmpty()) {
	        	logger.log(Level.SEVERE, "IANA RDAP URL response is empty or null");
	        }else {
	            JSONObject ianaJson = new JSONObject(ianaResponse);        

	            JSONArray services = ianaJson.getJSONArray("services");
	            for (int i = 0; i < services.length(); i++) {
	                // Each service is a pair of arrays: the first holds TLDs and the second holds
	                // base URLs, of which only the first is kept; a TLD listed twice keeps the URL
	                // of its last service.
	                JSONArray service = services.getJSONArray(i);
	                JSONArray tlds = service.getJSONArray(0);
	                String url = service.getJSONArray(1).getString(0);
	                for (int j = 0; j < tlds.length(); j++) {
	                    tldMap.put(tlds.getString(j), url);
	                }
	            }
	        }
	        
	        return tldMap;
	    }
	 
	 public RDAPDataCollector(String domain,boolean ignoreRegistryDate,int lookup, boolean printLogs) {
	        this.domain = domain;
	        this.ignoreRegistryDate=ignoreRegistryDate;
	        this.lookup=lookup;
	        this.printlogs=printLogs;
	 }
	 
	 /**
	  * Returns an empty object for an unsupported TLD; otherwise it returns the merged fields plus
	  * the raw body of the last reply, even when parsing produced no fields.
	  */
	 public JSONObject getRDAPData() {
		 
		 String tld = getTld(domain);
		 String tldRdpUrl = getRDAPUrlForTLD(tld);
		 JSONObject result = new JSONObject();
		 
		 // A null or one-character base URL is treated as unsupported.
		 if (tldRdpUrl == null || tldRdpUrl.length()==1) {
	            logger.log(Level.INFO,domain +" has tld : "+tld+" which isn't supported");
	            return result;
		 }
		 
		 // The base URL is joined directly to "domain/", so it must end with a slash to form a
		 // valid path.
		 String registryRdapUrl = tldRdpUrl+DOMAIN_PATH+domain;
		 String registryResponseBody = getResponseAsString(registryRdapUrl);
		 
		 if(printlogs) {
			 logger.log(Level.INFO,"Registry RDAP response for domain: "+domain+" is: "+registryResponseBody);
		 }
		 
		 JSONObject registryObj = parseRDAPResponse(registryResponseBody);
		 
		 JSONObject registerObj = new JSONObject();
		 String registrarResponseBody ="";
		 
		 // A failed or error registry reply parses to an empty object, which also suppresses the
		 // registrar query.
		 if(registryObj.keySet().size()>0 && registryObj.has(REGISTRAR_RDAP_URL) && lookup == 1) {
			 String registrarRdapUrl = registryObj.getString(REGISTRAR_RDAP_URL);
			 registrarResponseBody = getResponseAsString(registrarRdapUrl);
			 
			 if(printlogs) {
				 logger.log(Level.INFO,"Registrar RDAP response for domain: "+domain+" is: "+registrarResponseBody);
			 }
			 
			 registerObj = parseRDAPResponse(registrarResponseBody);
		 }
		 
		 result = combineRDAPData(registryObj,registerObj);
		// The registrar body is stored when it is non-empty; otherwise the registry body is
		// stored.
		if(registrarResponseBody.length()>0) {
			result.put(RDAP_RESPONSE, registrarResponseBody);
		} else {
			result.put(RDAP_RESPONSE, registryResponseBody);	
		}
		 
		return result;
	 }
	 
	 
	 
	 /**
	  * Returns "" on any exception, such as a syntactically invalid name, and an empty TLD then
	  * finds no map entry.
	  */
	 public String getTld(String domain) {
		 String tldString = "";
		 try {
			 InternetDomainName fullDomainName =  InternetDomainName.from(domain);
			 	tldString = fullDomainName.hasPublicSuffix() ? fullDomainName.publicSuffix().toString() : domain.substring(domain.lastIndexOf('.') + 1);
		        if (tldString.endsWith(".")) {
		        	tldString = tldString.substring(0, tldString.length() - 1);
		        }
		    } catch (Exception e) {
		    	if(printlogs) {
		    		logger.log(Level.SEVERE, "Exception in getting TLD from domain: "+e.getMessage(), e);
		    	}
		    } 
		 
		    return tldString;
	 }
	 
	 /**
	  * Builds a new client for each call; the body is returned whatever the HTTP status, IO and
	  * parse failures yield "", and any other exception reaches the caller.
	  */
	 public static String getResponseAsString(String urlString) {
	        RequestConfig config = RequestConfig.custom()
	                .setConnectTimeout(Timeout.ofSeconds(30))
	                .setConnectionRequestTimeout(Timeout.ofSeconds(10))
	                .setResponseTimeout(Timeout.ofSeconds(30))
	                .build();
	    	    try (CloseableHttpClient client = HttpClients.custom()
	                    .setDefaultRequestConfig(config)
	                    .build()) {
	                HttpGet request = new HttpGet(urlString);

	                try (CloseableHttpResponse response = client.execute(request)) {
	                	// Get the response content as a string
	                	return EntityUtils.toString(response.getEntity());
	                }
	            } catch (IOException | ParseException e) {
	            	logger.log(Level.SEVERE, "Exception in getting response from website: " + e.getMessage(), e);
	            }
	    	    
	    	    return "";
	    }
	 
	 /**
	  * An empty registry object gives an empty result, because the registrar object is only ever
	  * filled after a non-empty registry reply.
	  */
	 private JSONObject combineRDAPData(JSONObject registryObj,JSONObject registrarObj) {
		 JSONObject combinedObj = new JSONObject();
		 
		 if(registryObj.keySet().size()>0 && registrarObj.keySet().size()>0) {
			 
			 // For each field the registrar value wins unless it is a sentinel; for example, a
			 // registrar "" in REGISTRAR takes the registry's name instead.
			 combinedObj.put(MODIFIED_DATE, (registrarObj.getLong(MODIFIED_DATE)==-1)?registryObj.getLong(MODIFIED_DATE):registrarObj.getLong(MODIFIED_DATE));
			 combinedObj.put(CREATION_DATE, (registrarObj.getLong(CREATION_DATE)==-1)?registryObj.getLong(CREATION_DATE):registrarObj.getLong(CREATION_DATE));
			
			 // The expiry date follows the flag and falls back to no sentinel, so it can be -1
			 // even when the other reply had a date; EXPIRY_DAYS_LEFT is chosen separately.
			 if(ignoreRegistryDate) {
				 combinedObj.put(EXPIRY_DATE, registrarObj.getLong(EXPIRY_DATE));
			 }else {
				 combinedObj.put(EXPIRY_DATE, registryObj.getLong(EXPIRY_DATE));
			 }
			 combinedObj.put(REGISTRAR, (registrarObj.getString(REGISTRAR).equals(""))?registryObj.getString(REGISTRAR):registrarObj.getString(REGISTRAR));
			 combinedObj.put(REGISTRANT_ORG, (registrarObj.getString(REGISTRANT_ORG).equals(""))?registryObj.getString(REGISTRANT_ORG):registrarObj.getString(REGISTRANT_ORG));
			 combinedObj.put(EXPIRY_DAYS_LEFT, (registrarObj.getLong(EXPIRY_DAYS_LEFT)==-1)?registryObj.getLong(EXPIRY_DAYS_LEFT):registrarObj.getLong(EXPIRY_DAYS_LEFT));
			 combinedObj.put(STATUS_ARRAY, (registrarObj.getJSONArray(STATUS_ARRAY).length()==0)?registryObj.getJSONArray(STATUS_ARRAY):registrarObj.getJSONArray(STATUS_ARRAY));
			 // Always the registrar's own expiry, kept beside the chosen EXPIRY_DATE; lookup type
			 // 1 marks a two-reply result and 2 a registry-only one.
			 combinedObj.put(REGISTRAR_EXPIRATION_DATE, registrarObj.getLong(EXPIRY_DATE));
			 combinedObj.put(LOOKUP_TYPE, 1);
		 }else if(registryObj.keySet().size()>0) {
			 combinedObj.put(MODIFIED_DATE, registryObj.getLong(MODIFIED_DATE));
			 combinedObj.put(CREATION_DATE, registryObj.getLong(CREATION_DATE));
			 combinedObj.put(EXPIRY_DATE, registryObj.getLong(EXPIRY_DATE));
			 combinedObj.put(REGISTRAR, registryObj.getString(REGISTRAR));
			 combinedObj.put(REGISTRANT_ORG, registryObj.getString(REGISTRANT_ORG));
			 combinedObj.put(EXPIRY_DAYS_LEFT, registryObj.getLong(EXPIRY_DAYS_LEFT));
			 combinedObj.put(STATUS_ARRAY, registryObj.getJSONArray(STATUS_ARRAY));
			 combinedObj.put(REGISTRAR_EXPIRATION_DATE, -1);
			 combinedObj.put(LOOKUP_TYPE, 2);
		 }
		 
		  
		 return combinedObj;
	 }
	 
	 /**
	  * Any exception while reading the tree, including a date that cannot be parsed, is logged and
	  * yields an empty object, the same signal an RDAP error reply produces.
	  */
	 private JSONObject parseRDAPResponse(String jsonResponse) {
		 
		 try {
			ObjectMapper mapper = new ObjectMapper();
		     JsonNode rootNode = mapper.readTree(jsonResponse);
		     
		     // RDAP error replies carry errorCode, so they are logged and reduced to an empty
		     // object.
		     if (rootNode.has(ERROR_CODE)) {
		    	 logger.log(Level.SEVERE,"Error in RDAP response:- Title: " + rootNode.get(TITLE).asText()+" errorCode: "+ rootNode.get(ERROR_CODE).asText() + " description: "+ rootNode.get(DESCRIPTION).toPrettyString());
		            return new JSONObject();
		     }
		     
		     String registrarRdapUrl = extractRegistrarRdapUrl(rootNode);
		     String ldhName = rootNode.path(LDH_NAME).asText();
		     String objectClassName = rootNode.path(OBJECT_CLASS_NAME).asText();
		     long modifiedDate = extractEventDate(rootNode.path(EVENTS), "last changed");
		     long creationDate = extractEventDate(rootNode.path(EVENTS), "registration");
		     long expiryDate = extractEventDate(rootNode.path(EVENTS), "expiration");
		     
		     String registrantOrg = extractRegistrantOrg(rootNode.path(ENTITIES));
		     String registrar = extractRegistrar(rootNode.path(ENTITIES));
		     
		     long expiryDaysLeft = calculateDaysLeft(expiryDate);
		     
		     List<String> status = new ArrayList<>();
		     for (JsonNode statusNode : rootNode.path(STATUS)) {
		            status.add(statusNode.asText());
		     }   
		     
		    JSONObject domainDetails = new JSONObject();
		    
		    // Left out when no related link exists, which is what stops getRDAPData from querying
		    // a registrar.
		    if(!registrarRdapUrl.equals("")) {
			     domainDetails.put(REGISTRAR_RDAP_URL, registrarRdapUrl);
		     }
		    
		    domainDetails.put(MODIFIED_DATE, modifiedDate);
		    domainDetails.put(CREATION_DATE, creationDate);
		    domainDetails.put(EXPIRY_DATE, expiryDate);
		    domainDetails.put(REGISTRAR, registrar);
		    domainDetails.put(REGISTRANT_ORG, registrantOrg);
		    domainDetails.put(EXPIRY_DAYS_LEFT, expiryDaysLeft);
		    domainDetails.put(STATUS_ARRAY, status);
		    
		    return domainDetails;

		 } catch (Exception e) {
			 logger.log(Level.SEVERE,"Exception in parsing RDAP response: "+e.getMessage(), e);
		    }
		 
		 return new JSONObject();
	    }
	 
	    /**
	     * Takes the href of the first link whose rel is "related", in any letter case.
	     */
	    private String extractRegistrarRdapUrl(JsonNode rootNode) {
	        for (JsonNode link : rootNode.path(LINKS)) {
	            if (link.path(REL).asText().equalsIgnoreCase(RELATED)) {
	                return link.path(HREF).asText();
	            }
	        }
	        return "";
	    }

	    /**
	     * Uses the first event whose action matches case-insensitively and returns -1 when none
	     * matches.
	     */
	    private long extractEventDate(JsonNode events, String eventType) {
	        for (JsonNode event : events) {
	            if (event.path(EVENT_ACTION).asText().equalsIgnoreCase(eventType)) {
	                String date = event.path(EVENT_DATE).asText();
	                // Parses the XML Schema dateTime form, timezone offsets included, into epoch
	                // milliseconds.
	                Calendar cal = DatatypeConverter.parseDateTime(date);
	        	    return cal.getTimeInMillis();
	            }
	        }
	        return -1;
	    }


	    private String extractRegistrantOrg(JsonNode entities) {
	        for (JsonNode entity : entities) {
	            // The roles array is matched as JSON text, so "registrant" is found anywhere in
	            // its serialised form.
	            if (entity.path(ROLES).toString().contains(REGISTRANT)) {
	                for (JsonNode detail : entity.path(VCARD_ARRAY).path(1)) {
	                    if (detail.get(0).asText().equalsIgnoreCase(ORG)) {
	                        // A vCard property is an array of name, parameters, type and value, so
	                        // the last element is the value.
	                        return detail.get(detail.size() - 1).asText();
	                    }
	                }
	            }
	        }
	        return "";
	    }
	    
	    /**
	     * Works like extractRegistrantOrg but reads the formatted-name property of the registrar
	     * entity.
	     */
	    private String extractRegistrar(JsonNode entities) {
		     for (JsonNode entity : entities) {
		            if (entity.path(ROLES).toString().contains(REGISTRAR)) {
		                for (JsonNode detail : entity.path(VCARD_ARRAY).path(1)) {
		                    if (detail.get(0).asText().equalsIgnoreCase(FN)) {
		                        return detail.get(detail.size() - 1).asText();
		                    }
		                }
		            }
		        }
		        return "";
	     }
	 
	    
	    /**
	     * Maps -1 to -1, a date at or before now to 0, and otherwise counts whole days, rounded
	     * down.
	     */
	    private long calculateDaysLeft(long expiryDate) {
		try {
			long daysLeft = -1;
			
		    long timeDiff = expiryDate - System.currentTimeMillis();
		    
		    if(expiryDate==-1) {
		    	daysLeft = -1;
		    }else if(timeDiff<=0) {
		    	daysLeft = 0;
		    }else {
		    	// 86,400,000 ms per day, so 36 hours left gives 129,600,000 / 86,400,000 = 1 day.
		    	daysLeft = timeDiff / (1000 * 60 * 60 * 24); //in days
		    }
		    
		    return daysLeft;
		    
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in calculating days left: "+e.getMessage(), e);
		}
		return -1;
	    }
}

/*
 * Collects status data from a Siebel server and returns it as an XML document, calling the
 * com.siebel.data classes only through reflection. startDatacollection logs in with credentials
 * from a SiebelObject built on the config table. It then runs two queries against the same data
 * bean: getSiebelServerStats for the server record and getSiebelServerComponents for its
 * components. After that it logs off. Both helpers resolve the same reflective methods, filter by
 * the configured server name and return XML fragments that are joined into one body. That body is
 * wrapped in a DC element whose attributes carry the availability flag and the first error
 * message.
 */
package com.calvodex.eum.siebel.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Keeps no instance state, so each call builds its own bean, query objects and output.
 */
public class SiebelServerDataCollector implements DataCollectorInterface{
	
	/**
	 * Fields activated on the component query, twelve in all. The order matters: rows write values
	 * in this order and skip Siebel Server, so the remaining eleven must line up with the eleven
	 * header names written in getSiebelServerComponents.
	 */
	public static final String[] COMPONENTSTATS = {	"Service Full Name"			,
	                            				  	"Service"						,
	                            				  	"Service Component"				,
	                            				  	"Run state"						,
	                            				  	"Compgroup Alias"				,
	                            				  	"Active MTS Procs"				,
	                            				  	"Max MTS Procs"					,
	                            				  	"Running Tasks"					,
	                            				  	"Max Tasks"						,
	                            				  	"Start Time"					,
	                            				  	"End Time"						,
	                            				  	"Siebel Server"
	        										 };
	
	/**
	 * Fields read for the server record; each one becomes one COLLECTEDVALUE element per record,
	 * in this order.
	 */
	public static final String[] SIEBELSERVERSTATS = { 	"Siebel Server"						,
						  	                          	"Host Name"							,
						                                "Server Group Name"					,				
						                                "State"								,
														"Start Time"						,
														"End Time"    
	                                               };

	/**
	 * Returns a map with script_availability ("0" or "1") and xmlResponse (the whole document).
	 * Every step catches its own exceptions, so a map is returned even when nothing could be
	 * collected. The document is the XML declaration, then <DC script_availability="0"
	 * script_responsetime="-1"> wrapping the body, then </DC>.
	 */
	@Override
	public HashMap<String, String> startDatacollection(Hashtable config) {
		
		// A failed login turns this to "1" (unavailable) for both the map and the DC start tag.
		String availability = "0";
		
		// Holds only the first failure's message; once it is set, later failures leave it
		// unchanged.
		String errorMessage = null;
		
		StringBuilder xmlToReturn = new StringBuilder();
		// Collects the SCALAR and TABULAR fragments, which are appended only after the DC tag's
		// attributes are known.
		StringBuilder body = new StringBuilder();
		
		xmlToReturn.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
		// The availability and the first error's message go onto the DC start tag, which is
		// finished after the statistics are collected.
		xmlToReturn.append("\n<DC");
		
		// Supplies the connect string, user and password that are passed to login below.
		SiebelObject sbObject  = new SiebelObject(config);
		
		Class sdb = null;
		try {
			// Loaded by name at run time. If the class is missing, sdb and loginMethod stay null,
			// and the login step below fails with a NullPointerException, which marks the run
			// unavailable.
			sdb = Class.forName("com.siebel.data.SiebelDataBean");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		Method loginMethod = null ;
		try {
			if (sdb != null) {
				loginMethod = sdb.getMethod("login", String.class, String.class, String.class);
			}
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		// Argument order follows the login(String, String, String) lookup: connect string, then
		// user, then password.
		Object[] loginMethoArgList = new Object[3];
		loginMethoArgList[0] = sbObject.getConnectString();
		loginMethoArgList[1] = sbObject.getUser();
		loginMethoArgList[2] = sbObject.getPassword();

		// Server name used as the search spec in both queries.
		String siebelServer = (String) config.get("SiebelServer");
		Object dataBean = null;
		
		// Each of the three steps has its own catch. A failed login or a failed stats query is
		// kept as the message and does not stop the later steps from running.
		try {
			// dataBean is assigned before login is invoked. So even when login itself fails, the
			// bean is kept, the queries below run against it and logoff is still tried.
			loginMethod.invoke(dataBean = sdb.getDeclaredConstructor().newInstance(), loginMethoArgList);
			
		} catch (Exception e) {
			availability = "1";
			// Reflection wraps the library's exception in an InvocationTargetException, so the
			// cause's message is preferred when there is one.
			errorMessage = (e.getCause() != null ? e.getCause() : e).getMessage();
			e.printStackTrace();
		}
		try {
			// If dataBean is null, the helper throws at its first getClass call and the message is
			// caught here. A query failure sets only the message; only a login failure changes
			// availability.
			body.append(getSiebelServerStats(dataBean,siebelServer));
		}
		catch(Exception e2) { 
			errorMessage = errorMessage != null ? errorMessage : (e2.getCause() != null ? e2.getCause() : e2).getMessage();
			e2.printStackTrace();
		}
		try {
			body.append(getSiebelServerComponents(dataBean,siebelServer));
		}
		catch(Exception e3) { 
			errorMessage = errorMessage != null ? errorMessage : (e3.getCause() != null ? e3.getCause() : e3).getMessage();
			e3.printStackTrace();
		}		
		// Logoff runs only when a bean was created; if it fails, the error is printed and
		// otherwise ignored.
		if (dataBean != null) {
			try {
				sdb.getMethod("logoff").invoke(dataBean);
			} catch (Exception e4) {
				e4.printStackTrace();
			}
		}
		// Response time is fixed at -1. For example, a refused login gives script_availability="1"
		// plus a script_message holding the wrapped cause's text after Util.escapeXML.
		xmlToReturn.append(" script_availability=\"").append(availability).append("\" script_responsetime=\"-1\"");
		if (errorMessage != null) {
			xmlToReturn.append(" script_message=\"").append(Util.escapeXML(errorMessage)).append("\"");
		}
		xmlToReturn.append(">").append(body).append("</DC>");

        // The map's availability value is the same string that was written on the DC tag.
        HashMap<String, String> returnMap = new HashMap<String, String>();
        returnMap.put("script_availability", availability);
        returnMap.put("xmlResponse", xmlToReturn.toString());
        
        return returnMap;
		
	}
	
	/**
	 * Queries the Server Component business component of the Server Admin business object for the
	 * configured server. It returns a TABULAR fragment: one header Row of eleven names, then one
	 * Row per matching record. A failed lookup leaves its Method null, so the matching invoke
	 * below throws out to startDatacollection.
	 */
	private String getSiebelServerComponents(Object sdb, String siebelServer) throws Exception{
		
	    Object businessObject = null ;
	    try {
			// Class objects are held in Object variables and cast back to Class for the lookups.
			// The same variables are later reused for the business object and component instances.
			businessObject = Class.forName("com.siebel.data.SiebelBusObject");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		
	    Object serverBusinessComponent = null ;
	    try {
			serverBusinessComponent = Class.forName("com.siebel.data.SiebelBusComp");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		
	    Class serverStatsProperty = null ;
	    try {
			serverStatsProperty = Class.forName("com.siebel.data.SiebelPropertySet");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		
	    Method busObjectMethod = null;
	    try {
			// Looked up on the bean's runtime class, so a null sdb throws here before any query
			// runs.
			busObjectMethod = sdb.getClass().getMethod("getBusObject", String.class);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		String[] busObjectMethodArgList = {"Server Admin"};

		Method busCompMethod = null;
		try {
			busCompMethod = ((Class) businessObject).getMethod("getBusComp", String.class);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		String[] busCompMethodArgList = {"Server Component"};

		Class[] classes = new Class[1] ;
		classes[0] = String.class;
		
		Method serverStatsPropertySetterMethod = null ;
		try {
			serverStatsPropertySetterMethod = serverStatsProperty.getMethod("setProperty", classes);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Method serverBusinessComponentClearToQueryMethod = null ;
		try {
			// A null parameter-type array is treated as no parameters, and the matching invoke
			// calls below pass null arguments for the same reason.
			serverBusinessComponentClearToQueryMethod = ((Class) serverBusinessComponent).getMethod("clearToQuery", null);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		Method serverBusinessComponentactivateMultipleFieldsMethod = null ;
		try {
			serverBusinessComponentactivateMultipleFieldsMethod = ((Class) serverBusinessComponent).getMethod("activateMultipleFields", serverStatsProperty);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Class[] classes2 = new Class[1];
		classes2[0] = Boolean.class ;
		
		Method serverBusinessComponentExecuteQueryMethod = null ;
		try {
			serverBusinessComponentExecuteQueryMethod = ((Class) serverBusinessComponent).getMethod("executeQuery", classes2);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		Method serverBusinessComponentFirstRecordMethod = null ;
		try {
			serverBusinessComponentFirstRecordMethod = ((Class) serverBusinessComponent).getMethod("firstRecord", null);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		Method serverBusinessComponentNextRecordMethod = null ;
		try {
			serverBusinessComponentNextRecordMethod = ((Class) serverBusinessComponent).getMethod("nextRecord", null);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Class[] classes3 = new Class[1] ;
		classes3[0]=String.class ;
		
		Method serverBusinessComponentGetFieldValueMethod = null ;
		try {
			serverBusinessComponentGetFieldValueMethod = ((Class) serverBusinessComponent).getMethod("getFieldValue", classes3);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Method serverBusinessComponentSearchSpecMethod = null ;
		try {
			Object[] searchFilter = {new String(siebelServer)}; 
			serverBusinessComponentSearchSpecMethod = ((Class) serverBusinessComponent).getMethod("setSearchSpec", String.class);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		// From here the steps run in this order: get the business object, get the component, build
		// the field list, clearToQuery, activateMultipleFields, setSearchSpec, then executeQuery.
		businessObject = busObjectMethod.invoke(sdb, busObjectMethodArgList)  ;
		
	    serverBusinessComponent = busCompMethod.invoke(businessObject,busCompMethodArgList);
	    
		// A new property set receives each field name and is then handed to
		// activateMultipleFields.
		Object propertySet = serverStatsProperty.getDeclaredConstructor().newInstance();
		for(String componentStat : COMPONENTSTATS) {
			serverStatsPropertySetterMethod.invoke(propertySet,componentStat);
		}
		serverBusinessComponentClearToQueryMethod.invoke(serverBusinessComponent,null);
		serverBusinessComponentactivateMultipleFieldsMethod.invoke(serverBusinessComponent,propertySet);
		serverBusinessComponentSearchSpecMethod.invoke(serverBusinessComponent,siebelServer);
		StringBuilder toReturn = new StringBuilder();
	    toReturn.append("<TABULAR tableName=\"Components\" Type=\"ChildResource\" Delimeter=\"|\">");
	    // Header names map one-to-one, in order, to COMPONENTSTATS without Siebel Server.
	    toReturn.append("<Row>\n").append("<Value>ServiceDisplayName</Value>\n")
		 .append("<Value>ServiceName</Value>\n")
		 .append("<Value>ServiceComponent</Value>\n")
		 .append("<Value>RunState</Value>\n")
		 .append("<Value>CompgroupAlias</Value>\n")
		 .append("<Value>ActiveMTSProcess</Value>\n")
		 .append("<Value>MaxMTSProcess</Value>\n")
		 .append("<Value>RunningTasks</Value>\n")
		 .append("<Value>MaxTasks</Value>\n")
		 .append("<Value>StartTime</Value>\n")
		 .append("<Value>EndTime</Value>\n").append("</Row>\n");
	    // When executeQuery returns false, only the header row is written. Otherwise the do-while
	    // writes the current record first, then continues while nextRecord returns true.
	    if((Boolean) serverBusinessComponentExecuteQueryMethod.invoke(serverBusinessComponent,true)) {
	    	
	    	serverBusinessComponentFirstRecordMethod.invoke(serverBusinessComponent,null);
	    	
	    	do {
		    	toReturn.append("<Row>\n");
				for(String componentStat : COMPONENTSTATS) {
					// Siebel Server is activated but never written, which keeps each row at eleven
					// values to match the header.
					if(!"Siebel Server".equals(componentStat)) {
		                String componentValue = (String) serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent,componentStat);
                        // An empty field becomes "-", so a component with no End Time still yields
                        // <Value>-</Value> and the row keeps its width.
                        if("".equals(componentValue)) {
                            componentValue = "-";
                        }
						toReturn.append("<Value>").append(Util.escapeXML(componentValue)).append("</Value>\n");
					}
				}
				toReturn.append("</Row>\n");
			} while ((Boolean) serverBusinessComponentNextRecordMethod.invoke(serverBusinessComponent,null));
	    }
	    // The closing tag is written whether or not any record matched.
	    toReturn.append("</TABULAR>\n");
	    return toReturn.toString();
	}
	
	/**
	 * Uses the same lookups and call order as getSiebelServerComponents, with the business
	 * component named below and the fields in SIEBELSERVERSTATS. Instead of table rows, it writes
	 * one COLLECTEDVALUE element per field inside a SCALAR element.
	 */
	private String getSiebelServerStats(Object sdb, String siebelServer) throws Exception{
		
		StringBuilder toReturn = new StringBuilder("<SCALAR Delimeter=\"=\">");

	    Object businessObject = null ;
	    try {
			businessObject = Class.forName("com.siebel.data.SiebelBusObject");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		
	    Object serverBusinessComponent = null ;
	    try {
			serverBusinessComponent = Class.forName("com.siebel.data.SiebelBusComp");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		
	    Class serverStatsProperty = null ;
	    try {
			serverStatsProperty = Class.forName("com.siebel.data.SiebelPropertySet");
		} catch (ClassNotFoundException e1) {
		
			e1.printStackTrace();
		}
		
	    Method busObjectMethod = null;
	    try {
			busObjectMethod = sdb.getClass().getMethod("getBusObject", String.class);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		String[] busObjectMethodArgList = {"Server Admin"};

		Method busCompMethod = null;
		try {
			busCompMethod = ((Class) businessObject).getMethod("getBusComp", String.class);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		String[] busCompMethodArgList = {"Server Server"};

		Class[] classes = new Class[1] ;
		classes[0] = String.class;
		
		Method serverStatsPropertySetterMethod = null ;
		try {
			serverStatsPropertySetterMethod = serverStatsProperty.getMethod("setProperty", classes);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Method serverBusinessComponentClearToQueryMethod = null ;
		try {
			serverBusinessComponentClearToQueryMethod = ((Class) serverBusinessComponent).getMethod("clearToQuery", null);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		Method serverBusinessComponentactivateMultipleFieldsMethod = null ;
		try {
			serverBusinessComponentactivateMultipleFieldsMethod = ((Class) serverBusinessComponent).getMethod("activateMultipleFields", serverStatsProperty);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Class[] classes2 = new Class[1];
		classes2[0] = Boolean.class ;
		
		Method serverBusinessComponentExecuteQueryMethod = null ;
		try {
			serverBusinessComponentExecuteQueryMethod = ((Class) serverBusinessComponent).getMethod("executeQuery", classes2);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		Method serverBusinessComponentFirstRecordMethod = null ;
		try {
			serverBusinessComponentFirstRecordMethod = ((Class) serverBusinessComponent).getMethod("firstRecord", null);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		Method serverBusinessComponentNextRecordMethod = null ;
		try {
			serverBusinessComponentNextRecordMethod = ((Class) serverBusinessComponent).getMethod("nextRecord", null);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Class[] classes3 = new Class[1] ;
		classes3[0]=String.class ;
		
		Method serverBusinessComponentGetFieldValueMethod = null ;
		try {
			serverBusinessComponentGetFieldValueMethod = ((Class) serverBusinessComponent).getMethod("getFieldValue", classes3);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}
		
		Method serverBusinessComponentSearchSpecMethod = null ;
		try {
			Object[] searchFilter = {new String(siebelServer)}; 
			serverBusinessComponentSearchSpecMethod = ((Class) serverBusinessComponent).getMethod("setSearchSpec", String.class);
		} catch (SecurityException e1) {
		
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
		
			e1.printStackTrace();
		}

		businessObject = busObjectMethod.invoke(sdb, busObjectMethodArgList)  ;
		
	    serverBusinessComponent = busCompMethod.invoke(businessObject,busCompMethodArgList);
	    
		Object propertySet = serverStatsProperty.getDeclaredConstructor().newInstance();
		for(String serverStat : SIEBELSERVERSTATS) {
			
			serverStatsPropertySetterMethod.invoke(propertySet,serverStat);
		}

		serverBusinessComponentClearToQueryMethod.invoke(serverBusinessComponent,null);
		serverBusinessComponentactivateMultipleFieldsMethod.invoke(serverBusinessComponent,propertySet);
		serverBusinessComponentSearchSpecMethod.invoke(serverBusinessComponent,siebelServer);
		
	    if((Boolean) serverBusinessComponentExecuteQueryMethod.invoke(serverBusinessComponent,true)) {
	    	serverBusinessComponentFirstRecordMethod.invoke(serverBusinessComponent,null);
	    	do {
	    		for(String field : SIEBELSERVERSTATS) {
					
					// Four fields get names with the spaces removed, such as Host Name becoming
					// HostName. Siebel Server and State fall to the last branch and keep their raw
					// field name, inserted without escaping, so they come out as Name="Siebel
					// Server" and Name="State".
					if("Host Name".equals(field))
					toReturn.append("<COLLECTEDVALUE Name=\"HostName\"").append(" value=\"").append(Util.escapeXML((String) serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent,field))).append("\"/>\n");
					else if ("Server Group Name".equals(field))
                    toReturn.append("<COLLECTEDVALUE Name=\"ServerGroupName\"").append(" value=\"").append(Util.escapeXML((String) serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent,field))).append("\"/>\n");	
					else if ("Start Time".equals(field))
					toReturn.append("<COLLECTEDVALUE Name=\"StartTime\"").append(" value=\"").append(Util.escapeXML((String) serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent,field))).append("\"/>\n");	
					else if ("End Time".equals(field))
					toReturn.append("<COLLECTEDVALUE Name=\"EndTime\"").append(" value=\"").append(Util.escapeXML((String) serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent,field))).append("\"/>\n");	
					else 
						toReturn.append("<COLLECTEDVALUE Name=\"" + field + "\"").append(" value=\"").append(Util.escapeXML((String) serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent,field))).append("\"/>\n");	
				}
	    		// A newline separates records; when several records match, the same six names
	    		// repeat once per record.
	    		toReturn.append("\n");
			} while ((Boolean) serverBusinessComponentNextRecordMethod.invoke(serverBusinessComponent,null));
		}
	    // Closed even when no record matched, which leaves an empty SCALAR element.
	    toReturn.append("</SCALAR>");
	    
		return toReturn.toString();
	}
}

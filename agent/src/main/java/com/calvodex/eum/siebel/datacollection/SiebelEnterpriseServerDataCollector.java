/*
 * Checks a Siebel enterprise server and reports the server names it finds, reaching the Siebel
 * data bean classes only through reflection. startDatacollection first resolves the classes and
 * methods it needs. It then invokes them in a fixed order: log in, get the business object and its
 * business component, build a property set of field names, clear, activate fields, execute the
 * query and walk the records. The outcome lives in the availability and exceptionErrorMsg fields.
 * getResponseXML reads those fields to build the XML that is returned alongside the availability
 * flag.
 */
package com.calvodex.eum.siebel.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class SiebelEnterpriseServerDataCollector implements DataCollectorInterface {
	private String monitorId;
	private String collectionTime;
	/**
	 * Shared by both methods: starts at 0, becomes 1 when login returns true or when a failure is
	 * not connection related, and 0 on a connection failure.
	 */
	private int availability = 0;
	private String exceptionErrorMsg = "";

	/**
	 * Field names placed in the property set given to activateMultipleFields; only "Siebel Server"
	 * is read back from each record.
	 */
	public static final String[] SERVERSTATS ={"Siebel Server", "Host Name"};
	@Override
	public HashMap<String, String> startDatacollection(Hashtable config) {
		// Built before any try block, so a missing or non-numeric ServiceBrokerPort entry makes
		// Integer.parseInt throw straight out of this method.
		SiebelObject sbObject = new SiebelObject(config);
		// When config lacks these keys, the collection time falls back to the current epoch
		// milliseconds as text and the monitor id to "0".
		collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");
		monitorId = Util.getProperty(config, "mid", "0");

		HashMap<String, String> siebelInfo = new HashMap<String, String>();
		HashMap<String,String> returnMap=new HashMap<String,String>();

		// Loading Classes begin
		Class sdb = null;
		try {
			sdb = Class.forName("com.siebel.data.SiebelDataBean");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		Object businessObject = null;
		try {
			businessObject = Class.forName("com.siebel.data.SiebelBusObject");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		Object serverBusinessComponent = null;
		try {
			serverBusinessComponent = Class.forName("com.siebel.data.SiebelBusComp");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		Class serverStatsProperty = null;
		try {
			serverStatsProperty = Class.forName("com.siebel.data.SiebelPropertySet");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		// Loading Classes end
		if (sdb == null || businessObject == null || serverBusinessComponent == null || serverStatsProperty == null) {
			returnMap.put("availability", String.valueOf(availability));
			returnMap.put("xmlResponse", getResponseXML(siebelInfo));
			return returnMap;
		}

		// Creating Methods and getting From Classes begin
		Method loginMethod = null;
		try {
			loginMethod = sdb.getMethod("login", String.class, String.class, String.class);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		Object loginMethoArgList[] = new Object[3];
		loginMethoArgList[0] = sbObject.getConnectString();
		loginMethoArgList[1] = sbObject.getUser();
		loginMethoArgList[2] = sbObject.getPassword();

		Method busObjectMethod = null;
		try {
			busObjectMethod = sdb.getMethod("getBusObject", String.class);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		String busObjectMethodArgList[]={"Server Admin"};

		Method busCompMethod = null;
		try {
			busCompMethod =((Class) businessObject).getMethod("getBusComp", String.class);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		String busCompMethodArgList[]={"Server Server"};

		Class setPropertyParameterTypes[]={String.class};
		Method serverStatsPropertySetterMethod = null;
		try {
			serverStatsPropertySetterMethod = serverStatsProperty.getMethod("setProperty", setPropertyParameterTypes);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}


		Method serverBusinessComponentClearToQueryMethod = null;
		try {
			// The null parameter-type array selects the no-argument overload.
			serverBusinessComponentClearToQueryMethod = ((Class) serverBusinessComponent).getMethod("clearToQuery", null);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		Method serverBusinessComponentactivateMultipleFieldsMethod = null;
		try {
			// The parameter type here is the property set class itself.
			serverBusinessComponentactivateMultipleFieldsMethod = ((Class) serverBusinessComponent).getMethod("activateMultipleFields", serverStatsProperty);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		// The parameter type is the boxed Boolean; the call below passes true, autoboxed.
		Class executeQueryParameterTypes[]={Boolean.class};
		Method serverBusinessComponentExecuteQueryMethod = null;
		try {
			serverBusinessComponentExecuteQueryMethod =((Class) serverBusinessComponent).getMethod("executeQuery", executeQueryParameterTypes);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		Method serverBusinessComponentFirstRecordMethod = null;
		try {
			serverBusinessComponentFirstRecordMethod = ((Class) serverBusinessComponent).getMethod("firstRecord", null);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		Method serverBusinessComponentNextRecordMethod = null;
		try {
			serverBusinessComponentNextRecordMethod = ((Class) serverBusinessComponent).getMethod("nextRecord", null);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		Class getFieldValueParameterTypes[]={String.class};
		Method serverBusinessComponentGetFieldValueMethod = null;
		try {
			serverBusinessComponentGetFieldValueMethod = ((Class) serverBusinessComponent).getMethod("getFieldValue", getFieldValueParameterTypes);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		// Creating Methods and getting From Classes end

		// Invoking Methods begin
		Object dataBean = null;
		try {
			// The bean is created before login, and its non-null value later tells the finally
			// block to log off.
			dataBean = sdb.getDeclaredConstructor().newInstance();
			Object returnObject = loginMethod.invoke(dataBean, loginMethoArgList);
			// A false login leaves availability unchanged, and the steps below still run.
			if ((Boolean) returnObject )
				availability = 1;

			businessObject = busObjectMethod.invoke(dataBean, busObjectMethodArgList);
			serverBusinessComponent = busCompMethod.invoke(businessObject, busCompMethodArgList);
			Object propertySet = serverStatsProperty.getDeclaredConstructor().newInstance();
			// Each setProperty(name) call adds one field name to the list that
			// activateMultipleFields turns on.
			for (String serverStat :SERVERSTATS) {
				serverStatsPropertySetterMethod.invoke(propertySet, serverStat);
			}

			serverBusinessComponentClearToQueryMethod.invoke(serverBusinessComponent, null);
			serverBusinessComponentactivateMultipleFieldsMethod.invoke(serverBusinessComponent, propertySet);
			// Records are walked only when executeQuery returns true; the do-while reads the first
			// record before calling nextRecord and stops when that returns false.
			if ((Boolean)serverBusinessComponentExecuteQueryMethod.invoke(serverBusinessComponent, true )) {
				serverBusinessComponentFirstRecordMethod.invoke(serverBusinessComponent, null);
				do {
					// The "Siebel Server" value serves as both key and value, so servers with the
					// same name collapse into one row.
					siebelInfo.put((String)serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent, "Siebel Server"), (String)serverBusinessComponentGetFieldValueMethod.invoke(serverBusinessComponent, "Siebel Server"));
				} while ((Boolean)serverBusinessComponentNextRecordMethod.invoke(serverBusinessComponent, null));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reflective calls wrap thrown exceptions in InvocationTargetException, so the cause's
			// message is preferred; String.valueOf turns a null message into "null".
			String message = String.valueOf((e.getCause() != null ? e.getCause() : e).getMessage());
			// For example, "Connection refused" lowercases to contain "connection" and gives 0,
			// while any other message, including "null", gives 1.
			if(message.toLowerCase().contains("connection") || message.toLowerCase().contains("ioexception"))
				availability = 0;
			else
				availability = 1;
			exceptionErrorMsg = message;
		} finally {
			// Logoff runs whenever the bean was created, whether or not login or the query
			// succeeded; if logoff itself fails, the error is printed and ignored.
			if (dataBean != null) {
				try {
					sdb.getMethod("logoff").invoke(dataBean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Invoking Methods end
		returnMap.put("availability", String.valueOf(availability));
		returnMap.put("xmlResponse", getResponseXML(siebelInfo));
		return returnMap;
	}

	/**
	 * Must run after availability and exceptionErrorMsg are set for this collection, because their
	 * values go into the root element's attributes.
	 */
	private String getResponseXML(HashMap<String, String> siebelInfo){
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC");
		sb.append(" mid=\"").append(String.valueOf(monitorId)).append("\"");
		sb.append(" ctime=\"").append(String.valueOf(collectionTime)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
		// The exErrMsg attribute appears only after a caught exception has set a non-empty
		// message, and the text is escaped for use inside the attribute.
		if(exceptionErrorMsg.length() > 0)
			sb.append(" exErrMsg=\"").append(Util.escapeXML(exceptionErrorMsg)).append("\"");
		sb.append(">");
		sb.append("<TABULAR tableName=\"AzureRoleInstance\" Type=\"ChildResource\"	Delimeter=\"|\">");
		// The header row names the two columns; each data row below carries the same two values.
		sb.append("<Row>\n").append("<Value>Resource Name</Value>").append("<Value>Display Name</Value>\n").append("</Row>\n");
		// HashMap iteration order is unspecified, so row order can vary from run to run.
		Iterator<String> keys = siebelInfo.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			sb.append("<Row>\n").append("<Value>"+Util.escapeXML(String.valueOf(key))+"</Value>").append("<Value>"+Util.escapeXML(String.valueOf(siebelInfo.get(key)))+"</Value>\n").append("</Row>\n");
		}
		sb.append("</TABULAR>");
		sb.append("</DC>");
		return sb.toString();
	}
}

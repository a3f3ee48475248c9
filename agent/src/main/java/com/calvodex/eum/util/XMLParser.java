/*
 * Turns monitor configuration XML into nested maps, and reads or rewrites the AppServer.xml file
 * of server entries. parse picks the monitor nodes and hands each to getDetails, which keeps a
 * node's own attributes under "properties" and builds its "configuration" table in one of three
 * shapes, chosen by the mt attribute and the child count: one flat table, a "tests" list of child
 * monitors, or a "sequence" list of step tables. getChildNodes is the recursive step that folds
 * the attributes and text of nested elements into one table. updateAPPServer merges tables into
 * matching server entries by id, and the four-argument parseAPPServer stamps values on every entry
 * before the one-argument form reads the file back, keyed by host and port.
 */
package com.calvodex.eum.util;

import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLDataWriter;
import com.adventnet.nms.util.XMLNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class XMLParser {

	/**
	 * A root named UC or TEST is a single monitor; any other root is a wrapper whose direct
	 * children are each a monitor. On an exception the stack trace is printed and the list holds
	 * only the monitors added before it.
	 */
	public static ArrayList parse(String confXML) {
		ArrayList mons = new  ArrayList();
		  try
	        {
	            SecureXMLDataReader x = new SecureXMLDataReader(new ByteArrayInputStream(confXML.getBytes()));
	            XMLNode node = x.getRootNode();
	            if(node.getNodeName().equals("UC") || node.getNodeName().equals("TEST")){
	            	HashMap idVsDetails = getDetails(node);
	            	mons.add(idVsDetails);
	            }else{

	            	Vector cNodes = node.getChildNodes();
	            	for(int i=0; i< cNodes.size(); i++){
	            		XMLNode mNode = (XMLNode)cNodes.elementAt(i);
	            		HashMap idVsDetails = getDetails(mNode);
	            		mons.add(idVsDetails);
	            	}
		            
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
		
		return mons;
	}
	
	public static HashMap getDetails(XMLNode node){
		HashMap idVsDetails = new HashMap();
		try {
			Hashtable rootNodeProp = node.getAttributeList();
			Vector childNodes = node.getChildNodes();
			Hashtable prop = new Properties();
			String mt = ""+rootNodeProp.get("mt");
			// Plain monitors with exactly one child get a flat table. The child's attributes go in
			// first and its nested values second, so a nested value wins over an attribute with
			// the same key. The listed step-based types skip this branch even with one child.
			if(childNodes.size()==1 && mt !=null && !mt.equals("URL-SEQ") && !mt.equals("WEBSITEDEFACEMENT") && !mt.equals("RESTAPISEQ") && !mt.equals("REST-API-METRIC") && !mt.equals("TESTPLATFORM") && !mt.equals("MCP_API")){
				XMLNode cNode = (XMLNode)childNodes.elementAt(0);
				Hashtable cprop = new Hashtable();
				Hashtable temp = cNode.getAttributeList();
				cprop = getChildNodes(cNode, cprop);
				if(temp!=null){
					prop.putAll(temp);
				}
				prop.putAll(cprop);
			} else if (mt.equals("TESTPLATFORM")) {  //to process the child test configurations
				ArrayList<Hashtable> cNodesConf = new ArrayList<>();
				for(int i=0; i< childNodes.size(); i++) {
					XMLNode cNode = (XMLNode)childNodes.elementAt(i);
					HashMap details = getDetails(cNode);
					if(details!=null && details.size()>0){
						Hashtable tempTable = new Hashtable();
						if(details.get("configuration")!=null && details.get("properties")!=null){
							tempTable.putAll((Hashtable)details.get("properties"));
							tempTable.putAll((Hashtable)details.get("configuration"));
						}
						cNodesConf.add(tempTable);
					}
				}
				prop.put("tests", cNodesConf);
			}else{
				// Each child becomes one step table. For example, the URL-SEQ sample in main has
				// one Url child and still yields a one-element "sequence" list.
				ArrayList<Hashtable> cNodesConf = new ArrayList<>();
				for(int i=0; i< childNodes.size(); i++){
					Hashtable cprop = new Hashtable();
					XMLNode cNode = (XMLNode)childNodes.elementAt(i);
					Hashtable temp = cNode.getAttributeList();
					if(temp!=null)
						cprop.putAll(temp);
					cprop = getChildNodes(cNode, cprop);
					cNodesConf.add(cprop);
				}
				if(cNodesConf!=null && cNodesConf.size()>0){
					if (mt.equals("TESTPLATFORM")) {
						prop.put("tests", cNodesConf);
					}else
						prop.put("sequence", cNodesConf);
				}
			}
			// "configuration" is left out when no values were found, so callers must allow it to
			// be absent.
			if(prop!=null && prop.size()>0)
				idVsDetails.put("configuration", prop);
			if(rootNodeProp!=null)
				idVsDetails.put("properties",rootNodeProp);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return idVsDetails;
	}
	
	/**
	 * Adds to prop and returns it, so callers must use the return value. Values from every depth
	 * land in the same table, and a later key overwrites an earlier one. Two elements with the
	 * same name at different levels therefore keep only the last one read.
	 */
	public static Hashtable getChildNodes(XMLNode cNode, Hashtable prop)
    {
        try
        {
        	int childCount = cNode.getChildCount();
        	if(childCount>0){
        		Vector ccNodes = cNode.getChildNodes();
        		for(int j=0; j<childCount; j++){
        			XMLNode ccNode = (XMLNode)ccNodes.elementAt(j);
        			Hashtable props = ccNode.getAttributeList();
        			String nName = ccNode.getNodeName();
					String val = SecureXMLDataReader.getNodeValue(ccNode);
					if("PROCESS".equals(nName))
					{
						// PROCESS elements collect into one map keyed by name and argument. For
						// example, PNAME="java" with PARG="-x" gives key "java_-x" and the array
						// {"java", "-x", "-1"}. A repeated name and argument pair replaces the
						// earlier entry.
						HashMap processconfig = (HashMap) prop.get("PROCESS");
						if (processconfig == null) {
							processconfig = new HashMap();
							prop.put("PROCESS", processconfig);
						}
						String procname = (String) props.get("PNAME");
						String procarg = (String) props.get("PARG");
						processconfig.put(procname + "_" + procarg, new String[]{procname, procarg, "-1"});
					} else if ("DCCOMPONENT".equals(nName)) {
						// DCCOMPONENT elements are keyed by their Name attribute. A missing
						// LastDCTime is stored as "-1".
						HashMap<String, Properties> dcComponents = (HashMap) prop.get("DCCOMPONENTS");
						if (dcComponents == null) {
							dcComponents = new HashMap<>();
							prop.put("DCCOMPONENTS", dcComponents);
						}
						Properties dcProps = new Properties();
						dcProps.put("Default", props.get("Default"));
						dcProps.put("DefaultPollInterval", props.get("DefaultPollInterval"));
						dcProps.put("LastDCTime", props.get("LastDCTime") ==  null ? "-1":props.get("LastDCTime"));

						dcComponents.put((String) props.get("Name"), dcProps);
					}else{
						if(props!=null)
							prop.putAll(props);
						// Element text is stored under the element's name only when both the name
						// and the text are non-empty. This lets a leaf element such as PD carry a
						// value alongside its attributes.
						if(nName!=null && !nName.equals("") && val!=null && !val.equals("")){
							prop.put(nName, val);
						}
						// Recurses into grandchildren with the same table, which flattens the
						// whole subtree.
						if(ccNode.getChildCount()>0){
							prop = getChildNodes(ccNode, prop);
						}
					}
        		}
        	}else{
        		Hashtable props = cNode.getAttributeList();
        		// A URL-encoded JSON string in CHILD_IDS is decoded with the platform default
        		// charset, parsed, and put back as a JSONObject. The replacement is made in the
        		// node's own attribute table, before that table is merged into prop.
        		if(props!=null && props.containsKey("CHILD_IDS")){
        			String childIds = ""+props.get("CHILD_IDS");
        			String decoded = URLDecoder.decode(childIds);
        			JSONObject json = new JSONObject(decoded);
        			props.put("CHILD_IDS", json);
        		}
        		if(props!=null)
					prop.putAll(props);
				String nName = cNode.getNodeName();
				String val = SecureXMLDataReader.getNodeValue(cNode);
				if(nName!=null && !nName.equals("") && val!=null && !val.equals("")){
					prop.put(nName, val);
				}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
		return prop;
    }
	
	
	/**
	 * Returns false when the file is missing or any step throws. Otherwise the whole file is
	 * rewritten and true is returned, even if no entry matched.
	 */
	public static boolean updateAPPServer(ArrayList<Hashtable> nodes) {
	     String confXML =  "."+File.separator+ "conf"+File.separator+"AppServer.xml";
	     try {
	    	 File f = new File(confXML);
	    	 if(!f.exists()) {
	    		 EUMLog.log("AGENT", "XMLParser.updateAPPServer() : File " +confXML + " not found.");
	    		return false; 
	    	 }
	    	 XMLDataReader   x = new XMLDataReader(f.getAbsolutePath(),false);
	         XMLNode node = x.getRootNode();
	         Hashtable  atts = node.getAttributeList();
	         Vector childNodes = node.getChildNodes();
	         Hashtable nodeProp;
	         for(int i=0; i< nodes.size(); i++){
	        	 nodeProp = nodes.get(i);
	        	 EUMLog.log("AGENT", "[ XMLParser ] Properties from User Installation : "+nodeProp.size());
	        	 String id = ""+nodeProp.get("id");
	        	 // Concatenating with "" turns a null id into the string "null", so that case is
	        	 // tested here. The "0" is also written back, so the merged entry carries an
	        	 // explicit id.
	        	 if(id==null || id.equals("null")|| id.equals("")){
	        		 id="0";
	        		 nodeProp.put("id", "0");
	        	 }
	        	 for(int j=0; j<childNodes.size(); j++){
	        		 XMLNode cNode = (XMLNode)childNodes.elementAt(j);
		        	 Hashtable props = cNode.getAttributeList();
		        	 String cId = ""+props.get("id");
		        	 if(cId==null || cId.equals("")|| cId.equals("null")){
		        		 cId="0";
		        	 }
		        	 // Only the first entry with a matching id is updated. The incoming values
		        	 // override that entry's attributes. A table that matches no entry is dropped
		        	 // silently.
		        	 if(id.equals(cId)){
		        		 props.putAll(nodeProp);
		        		 cNode.setAttributeList(props);
		        		 break;
		        	 }
	        	 }
	         }
	         // The writer is given the path and the edited root node. No other step here persists
	         // the changes.
	         new XMLDataWriter(f.getAbsolutePath(), node);
	         return true;
	     }catch(Exception e) {
	    	 e.printStackTrace();
	     }
	     return false;
	}
	
	
	/**
	 * Returns null when the file does not exist. A missing host or port appears as "null" in the
	 * key, and a later entry with the same host_port replaces an earlier one.
	 */
	public static HashMap parseAPPServer(String confXML) {
		HashMap idVsDetails = new HashMap();
		try{
			File f = new File(confXML);
			if(!f.exists()) {
	    		return null; 
	    	 }
			SecureXMLDataReader   x = new SecureXMLDataReader(f);
	        XMLNode node = x.getRootNode();
	        Hashtable  atts = node.getAttributeList();
	        Vector childNodes = node.getChildNodes();
	        for(int i=0; i< childNodes.size(); i++){
	        	XMLNode cNode = (XMLNode)childNodes.elementAt(i);
	        	Hashtable prop = cNode.getAttributeList();
				String host = (String) prop.get("host");
				String port = (String) prop.get("port");
				String password = (String) prop.get("password");

				if (password != null) {
					// The returned password is URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c".
					// This change is made only in the returned table, not in the file.
					password = URLEncoder.encode(password, "UTF-8");
					prop.put("password", password);
				}
				idVsDetails.put(host+"_"+port, prop);				
	         }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idVsDetails;
	}
	
	/**
	 * Stores the values the APM server sent (file encryption KEY and IV, useRunTime) on every
	 * server entry of the file, leaving out the null ones, then parses the file as above.
	 */
	public static HashMap parseAPPServer(String confXML, String key, String iv, String useRunTime) {
		try {
			File f = new File(confXML);
			// If the file is absent nothing is written, and the final call then returns null.
			if (f.exists()) {
				XMLNode node = new XMLDataReader(f.getAbsolutePath(), false).getRootNode();
				Vector childNodes = node.getChildNodes();
				for (int i = 0; i < childNodes.size(); i++) {
					XMLNode cNode = (XMLNode) childNodes.elementAt(i);
					Hashtable props = cNode.getAttributeList();
					if (key != null) props.put("KEY", key);
					if (iv != null) props.put("IV", iv);
					if (useRunTime != null) props.put("useRunTime", useRunTime);
					cNode.setAttributeList(props);
				}
				new XMLDataWriter(f.getAbsolutePath(), node);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parseAPPServer(confXML);
	}

	/**
	 * Parses an inline URL-SEQ sample and logs it. The Url child becomes the single sequence step.
	 * That step's table holds the Url attributes, the CH attributes flattened in, and the PD text
	 * under the key "PD".
	 */
	public static void main(String arg[]) {
		String confXML = "<?xml version=\"1.0\" standalone=\"no\"?><UC mid=\"2000000019151\" ut=\"1294207503366\" mt=\"URL-SEQ\" locid=\"1\" http=\"4\" retry=\"true\" retryDelay=\"5\" log=\"true\" isProxyRequired=\"true\" proxyHost=\"proxy-server\" proxyPort=\"80\" proxyUsername=\"proxy-user\" proxyPassword=\"PROXY_PASSWORD\"><Url mid=\"2000000019133\" ut=\"1294207503366\" a=\"http://monitor-site.example\" m=\"P\" t=\"30\" acc=\"&quot;implementation for instrumenting&quot;&quot;sdsaasd assa&quot;\" ucc=\"&quot;sampleuser&quot; &quot;implementation for instrumenting&quot;\" md= \"true\" regex= \"implementation\" keyword_case=\"1\" avail_alert=\"2\" unavail_alert=\"2\" ua=\"dddddddd\" regex_alert=\"2\"><PD>name=sampleuser&amp;pwd=PASSWORD</PD><CH hn=\"ssss_sep_www\" hv=\"ssss_sep_www\" hd=\"_sep_\" /></Url></UC>";
		String module = "";
		ArrayList test = XMLParser.parse(confXML);
		for(int i = 0 ;i < test.size();i++){
			EUMLog.log(module, "Monitor :  "+i);
			HashMap p = (HashMap)test.get(i);
			Hashtable prop = (Hashtable)p.get("properties");
			EUMLog.log(module, "Properties :  "+prop);
			Hashtable con = (Hashtable)p.get("configuration");
			Enumeration en = con.keys();
			while(en.hasMoreElements()){
				String key = ""+en.nextElement() ;
				if(key.equals("sequence")){
					EUMLog.log(module, "Sequence : ");
					ArrayList se = (ArrayList)con.get(key);
					for(int j=0; j< se.size(); j++){
						Hashtable t = (Hashtable)se.get(j);
						EUMLog.log(module, "               "+j+" --> "+t);
					}
				}else{
					EUMLog.log(module, key + "= "+con.get(key));
				} 
			}
			EUMLog.log(module, "--------------------------------------------------------------");
		}

	}
}

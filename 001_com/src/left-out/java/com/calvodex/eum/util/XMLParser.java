/*
 * Turns monitor configuration XML into nested maps and tables, and reads and updates the server
 * list in conf/AppServer.xml. parse picks the monitor nodes and hands each to getDetails, which
 * separates a node's own attributes from a configuration table. getDetails fills that table
 * through getChildNodes, which flattens descendant elements, and it calls itself for each test of
 * a TESTPLATFORM node. updateAPPServer merges caller tables into server nodes matched by id and
 * writes the file back, while parseAPPServer returns each server's attributes keyed by host and
 * port. Each method catches its own exceptions and returns its partial result.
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

// Handles all the XML parsing
public class XMLParser {

        // Parses the configuration XML into a list of detail maps, one per monitor node
        public static ArrayList parse(String confXML) {
                // Entries are appended in document order, so if parsing fails midway the caller
                // still gets the maps built before the failure.
                ArrayList mons = new ArrayList();
                try {
                        SecureXMLDataReader x = new SecureXMLDataReader(new ByteArrayInputStream(confXML.getBytes()));
                        XMLNode node = x.getRootNode();
                        // A root named UC or TEST is itself a single monitor and gives a
                        // one-element list; any other root is a wrapper whose direct children are
                        // each a monitor.
                        if (node.getNodeName().equals("UC") || node.getNodeName().equals("TEST")) {
                                HashMap idVsDetails = getDetails(node);
                                mons.add(idVsDetails);
                        } else {
                                // One map per child, in order; for example, a root with three
                                // monitor children yields a list of three maps.
                                Vector cNodes = node.getChildNodes();
                                for (int i=0; i<cNodes.size(); i++) {
                                        XMLNode mNode = (XMLNode)cNodes.elementAt(i);
                                        HashMap idVsDetails = getDetails(mNode);
                                        mons.add(idVsDetails);
                                }
                        }
                } catch (Exception e) {
                        // Exceptions are only logged and printed, not rethrown, so unparsable
                        // input gives an empty list.
                        EUMLog.log("DEBUG", "XMLParser.parse() : Exception while parsing the XML : "+e.getMessage());
                        e.printStackTrace();
                }
                return mons;
        }

        /**
         * Builds a map with up to two keys: properties, the node's own attribute table, and
         * configuration, a table built from its children that is added only when non-empty. How
         * the children are folded in depends on the mt attribute and on the child count.
         */
        public static HashMap getDetails(XMLNode node) {
                HashMap idVsDetails = new HashMap();
                try {
                        Hashtable rootNodeProp = (Hashtable)node.getAttributeList();
                        Vector childNodes = node.getChildNodes();
                        Hashtable prop = new Hashtable();
                        // A missing mt attribute becomes the text null here rather than a null
                        // reference, so it is compared like any other type name.
                        String mt = ""  + rootNodeProp.get("mt");
                        // Exactly one child and a type outside the five sequence-style types means
                        // the child is flattened straight into prop. For example, mt=URL with one
                        // child gives a configuration made of the child's attributes plus its
                        // descendants' values, with no list.
                        if((childNodes.size() == 1) && (mt != null && !"URL-SEQ".equals(mt) && !"WEBSITEDEFACEMENT".equals(mt) && !"RESTAPISEQ".equals(mt) && !"REST-API-METRIC".equals(mt) && !"TESTPLATFORM".equals(mt))) {
                                XMLNode cNode = (XMLNode)childNodes.elementAt(0);
                                Hashtable cprop = new Hashtable();
                                Hashtable temp = (Hashtable)cNode.getAttributeList();
                                // getting child node properties
                                cprop = getChildNodes(cNode, cprop);
                                // The child's attributes go in first, so values gathered by
                                // getChildNodes overwrite them when a key clashes.
                                if(temp != null) {
                                        prop.putAll(temp);
                                }
                                prop.putAll(cprop);

                        } else if ("TESTPLATFORM".equals(mt)) {
                                // each child is a test whose properties and configuration are merged
                                ArrayList<Hashtable> cNodesConf = new ArrayList<>();
                                // Each test child runs through the whole of getDetails, so a test
                                // can have its own nested structure.
                                for (int i=0; i<childNodes.size(); i++) {
                                        XMLNode cNode = (XMLNode)childNodes.elementAt(i);
                                        HashMap details = getDetails(cNode);
                                        if (details != null && details.size() > 0) {
                                                Hashtable tempTable = new Hashtable();
                                                // Properties are copied before configuration, so a
                                                // configuration value wins when both share a key. If
                                                // either part is missing, the table stays empty but
                                                // is still added, which keeps one entry per
                                                // non-empty test.
                                                if(details.get("configuration") != null && details.get("properties") != null) {
                                                        tempTable.putAll((Hashtable)details.get("properties"));
                                                        tempTable.putAll((Hashtable)details.get("configuration"));
                                                }
                                                cNodesConf.add(tempTable);
                                        }
                                }
                                prop.put("tests", cNodesConf);

                        }else {

                                // Covers the remaining cases, including zero or several children:
                                // each child becomes its own table of attributes plus flattened
                                // descendants, kept in child order.
                                ArrayList<Hashtable> cNodesConf = new ArrayList<>();
                                for (int i=0; i<childNodes.size(); i++) {
                                        Hashtable cprop = new Hashtable();
                                        XMLNode cNode = (XMLNode)childNodes.elementAt(i);
                                        Hashtable temp = (Hashtable)cNode.getAttributeList();
                                        if(temp != null) {
                                                cprop.putAll(temp);
                                        }
                                        cprop = getChildNodes(cNode, cprop);
                                        cNodesConf.add(cprop);
                                }
                                // A childless node adds no list, which leaves prop empty and so
                                // leaves out the configuration key below.
                                if(cNodesConf != null && cNodesConf.size() > 0) {
                                        if (mt.equals("TESTPLATFORM")) {
                                                prop.put("tests", cNodesConf);
                                        }else {
                                                prop.put("sequence", cNodesConf);
                                        }
                                }
                        }

                        if(prop != null && prop.size() > 0) {
                                idVsDetails.put("configuration", prop);
                        }

                        if(rootNodeProp != null) {
                                idVsDetails.put("properties", rootNodeProp);
                        }
                } catch (Exception e) {
                        EUMLog.log("DEBUG", "XMLParser.getDetails() : Exception while getDetails from the XML : "+e.getMessage());
                        e.printStackTrace();
                }

                return idVsDetails;
        }

        /**
         * Flattens the subtree of cNode into prop and returns it. prop is the table the caller
         * passed in, filled in place, so nested calls and repeated tags share one flat namespace
         * in which a later key overwrites an earlier one.
         */
        public static Hashtable getChildNodes(XMLNode cNode, Hashtable prop) {
                try {
                        // A node with children is walked below; a leaf contributes its own
                        // attributes and text instead.
                        int childCount = cNode.getChildCount();
                        if(childCount > 0) {
                                Vector ccNodes = cNode.getChildNodes();
                                for (int j=0; j < childCount; j++) {
                                        XMLNode ccNode = (XMLNode)ccNodes.elementAt(j);
                                        Hashtable props = ccNode.getAttributeList();
                                        String nName = ccNode.getNodeName();
                                        String val = SecureXMLDataReader.getNodeValue(ccNode);
                                        // PROCESS and DCCOMPONENT elements are collected into
                                        // sub-maps rather than flattened, so several of them under
                                        // one parent are all kept instead of overwriting each
                                        // other.
                                        if("PROCESS".equals(nName)) {
                                                HashMap processconfig = (HashMap)prop.get("PROCESS");
                                                if(processconfig == null) {
                                                        processconfig = new HashMap();
                                                        prop.put("PROCESS", processconfig);
                                                }
                                                String procname = (String)props.get("PNAME");
                                                String procarg = (String)props.get("PARG");
                                                // The key joins name and argument; for example,
                                                // PNAME=java and PARG=-jar give key java_-jar with
                                                // value {java, -jar, -1}, and a repeat of the same
                                                // pair replaces the earlier entry.
                                                processconfig.put(procname+"_"+procarg, new String[]{procname,procarg,"-1"});
                                        }
                                        else if("DCCOMPONENT".equals(nName)) {
                                                HashMap<String, Properties> dcComponents = (HashMap)prop.get("DCCOMPONENTS");
                                                if(dcComponents == null) {
                                                        dcComponents = new HashMap<>();
                                                        prop.put("DCCOMPONENTS", dcComponents);
                                                }
                                                Properties dcProps = new Properties();
                                                dcProps.put("Default", props.get("Default"));
                                                dcProps.put("DefaultPollInterval", props.get("DefaultPollInterval"));
                                                // Properties, like Hashtable, refuses null values,
                                                // which is why a missing LastDCTime is stored as -1.
                                                dcProps.put("LastDCTime", props.get("LastDCTime") == null ? "-1" : props.get("LastDCTime"));
                                                // Components are keyed by their Name attribute, so a
                                                // later component with the same name replaces the
                                                // earlier one.
                                                dcComponents.put((String)props.get("Name"), dcProps);
                                        }else{
                                                // Any other element has its attributes and its
                                                // non-empty text merged directly, with the text
                                                // stored under the element name, and its own
                                                // children are then folded into the same table.
                                                if(props != null) {
                                                        prop.putAll(props);
                                                }
                                                if(nName != null && !nName.equals("") && val != null && !val.equals("")) {
                                                        prop.put(nName, val);
                                                }
                                                if (ccNode.getChildCount() > 0) {
                                                        prop = getChildNodes(ccNode, prop);
                                                }
                                        }
                                }
                        } else {
                                // Leaf case: two attributes are decoded in place before the
                                // attribute table is merged into prop.
                                Hashtable props = cNode.getAttributeList();
                                if(props != null && props.containsKey("CHILD_IDS")) {
                                        String childIds = ""+props.get("CHILD_IDS");
                                        // CHILD_IDS holds URL-encoded JSON. After decoding it is
                                        // parsed and stored as a JSONObject, so readers must not
                                        // expect a string. Text that is not valid JSON throws,
                                        // which is caught below and leaves prop without this
                                        // node's values.
                                        String decoded = URLDecoder.decode(childIds);
                                        JSONObject json = new JSONObject(decoded);
                                        props.put("CHILD_IDS", json);
                                }
                                
                                if(props != null && props.containsKey("advancedSettings")) {
                                        String encodedAdvancedSettings = ""+props.get("advancedSettings");
                                        String decodedAdvancedSettings = URLDecoder.decode(encodedAdvancedSettings,"UTF-8");
                                        props.put("advancedSettings", decodedAdvancedSettings);
                                }
                                
                                if(props != null) {
                                        prop.putAll(props);
                                }
                                
                                String nName = cNode.getNodeName();
                                String val = SecureXMLDataReader.getNodeValue(cNode);
                                
                                // The node's text is stored under its own element name only when
                                // both are non-empty; for example, <timeout>30</timeout> adds
                                // timeout=30.
                                if(nName != null && !nName.equals("") && val != null && !val.equals("")) {
                                        prop.put(nName, val);
                                }
                        }
                } catch (Exception e) {
                        // The exception is printed, and prop is returned with whatever was merged
                        // before the failure.
                        e.printStackTrace();
                }
                return prop;
        }

        /**
         * Merges each caller table into the AppServer.xml child with the same id and rewrites the
         * file. Returns false when the file is missing or any step throws, and true otherwise.
         */
        public static boolean updateAPPServer(ArrayList<Hashtable> nodes) {
                String confXML = "."+File.separator+"conf"+File.separator+"AppServer.xml";
                try {
                        File f = new File(confXML);
                        if (!f.exists()) {
                                EUMLog.log("AGENT", "XMLParser.updateAPPServer() : File "+confXML+" not found.");
                                return false;
                        }
                        XMLDataReader x = new XMLDataReader(f.getAbsolutePath(), false);
                        XMLNode node = x.getRootNode();
                        node.getAttributeList();
                        Vector childNodes = node.getChildNodes();
                        for (int i=0; i<nodes.size(); i++) {
                                Hashtable nodeProp = nodes.get(i);
                                EUMLog.log("AGENT", "[ XMLParser ] Properties from User Installation : "+nodeProp.size());
                                String id = ""+nodeProp.get("id");
                                // A missing id turns into the text null through concatenation; it
                                // is treated as id 0 and written back as 0 into the caller's
                                // table.
                                if(id == null || id.equals("null") || id.equals("")) { id = "0"; nodeProp.put("id", "0"); }
                                for (int j=0; j < childNodes.size(); j++) {
                                        XMLNode cNode = (XMLNode)childNodes.elementAt(j);
                                        Hashtable props = cNode.getAttributeList();
                                        String cId = ""+props.get("id");
                                        // Children without an id are likewise matched as 0, so a
                                        // caller table without an id updates the first child whose
                                        // id is 0 or absent.
                                        if(cId == null || cId.equals("") || cId.equals("null")) { cId = "0";  }
                                        if(id.equals(cId)) {
                                                // Caller values overwrite existing attributes of the
                                                // same name, and the break stops after the first
                                                // child with a matching id.
                                                props.putAll(nodeProp);
                                                cNode.setAttributeList(props);
                                                break;
                                        }
                                }
                        }
                        // The edited tree and the same path are passed to XMLDataWriter. This is
                        // the only step that writes the changes out, and it runs once, after all
                        // tables are merged.
                        new XMLDataWriter(f.getAbsolutePath(), node);
                        return true;
                } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                }
        }

        /**
         * Returns each child's attribute table keyed host_port; for example, host srv1 and port
         * 8080 give srv1_8080. Returns null when the file does not exist, but an empty or partial
         * map when reading fails.
         */
        public static HashMap parseAPPServer(String confXML) {
                HashMap idVsDetails = new HashMap();
                try {
                        File f = new File(confXML);
                        if (!f.exists()) {
                                return null;
                        }
                        SecureXMLDataReader x = new SecureXMLDataReader(f);
                        XMLNode node = x.getRootNode();
                        node.getAttributeList();
                        Vector childNodes = node.getChildNodes();
                        for (int i=0; i<childNodes.size(); i++) {
                                XMLNode cNode = (XMLNode)childNodes.elementAt(i);
                                Hashtable prop = cNode.getAttributeList();
                                String host = (String)prop.get("host");
                                String port = (String)prop.get("port");
                                String password = (String)prop.get("password");
                                // The password is URL-encoded as UTF-8 and put back into the same
                                // table, so callers receive the encoded form.
                                if(password != null) {
                                        password = URLEncoder.encode(password,"UTF-8");
                                        prop.put("password", password);
                                }
                                // Two servers with the same host and port collapse into one entry,
                                // and the later one is kept.
                                idVsDetails.put(host+"_"+port, prop);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return idVsDetails;
        }

}

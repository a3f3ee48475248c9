/*
 * Runs one traceroute by handing the request to a local service and wraps the reply as an XML
 * result map. startDatacollection first copies the monitor id, target host, probe count and packet
 * size out of the config table. It then reads a port from traceroute.conf under the server.dir
 * directory and opens a socket to localhost on that port. It writes a serialized Hashtable request
 * and reads back one UTF string of output. getResponseInXml fills an XML template from the
 * instance fields, so it reports whatever the last call stored.
 */
package com.calvodex.eum.traceroute.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is responsible for Starting the Execution of TraceRoute
 * Datacollection and Getting the Response of a Datacollection.
 *
 */
public class TraceRouteDataCollector implements DataCollectorInterface {
    String module = "COMMONDC";

    /**
     * Static, so it is shared by all instances: it goes up once per call after the config is
     * parsed and down in the finally block, so it counts calls that are still in progress.
     */
    public static int traceRouteCount=0;
    private String domainName="";
    private Long traceRouteId =0L;
    private Long locationId=0L;
    private String traceRouteOutput="";
    private int errorcode =0;
    private int availability=0;
    private String xmlResponse = null;
    /**
     * These defaults are overwritten by setConfDetails, and a key missing from the config leaves
     * them null.
     */
    private String probes = "3";
    private String packetSize="40";
    private long collectionTime =0L;

    /**
     * @param config hashTable contains the Data Collector properties
     * @return --- HashMap holding the XML formated response.
     */
    public HashMap startDatacollection(Hashtable config) {
        // Taken before anything else, so the ct attribute in the XML is the start time of the
        // collection.
        collectionTime = System.currentTimeMillis();
        // Runs outside any try block, so a missing or non-numeric "mid" throws out of this method
        // before the counter is raised, which keeps the counter balanced.
        setConfDetails(config);
        traceRouteCount++;
        InputStream is = null;
        Properties props = new Properties();
        try {
            File f = new File(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"traceroute.conf");
            is = new BufferedInputStream(new FileInputStream(f));
            props.load(is);
            EUMLog.log(module, "TracerouteTask : Properties = " + props);
        } catch (Exception e) {
            EUMLog.log(module, "TraceRoute DataCollection - Exception occured while getting the port from the conf file");
            EUMLog.log(module, Util.getStackTrace(e));
        } finally {
            try {
                if (is != null)
                    is.close();
            }
            catch (IOException e) {
                EUMLog.log(module, Util.getStackTrace(e));
            }
        }
        Socket s = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            String portstr = (String) props.getProperty("port");
            int port = Integer.parseInt(portstr);
            s = new Socket("localhost", port);

            // The output stream is built, written and flushed before the ObjectInputStream is
            // made, because that constructor blocks until it reads the peer's stream header.
            oos = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));

            Hashtable hash = new Hashtable();

            // These fall back when the config lacked the keys: probes becomes "1" (not the field
            // default "3") and packetSize becomes "40".
            if(probes==null){
                probes = "1";
            }
            if(packetSize==null){
                packetSize= "40";
            }
            // The local service receives exactly these three keys: probes, packetSize and host.
            hash.put("probes",probes);
            hash.put("packetSize",packetSize);
            hash.put("host",domainName);

            // send the traceroute request
            oos.writeObject(hash);
            // force flush
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));

            StringBuffer sb = null;
            sb = new StringBuffer();

            // The whole reply arrives as a single readUTF string, which is then split into lines.
            StringReader sr = new StringReader(new String(ois.readUTF()));
            BufferedReader br = new BufferedReader(sr);
            String str = null;

            // Each line gets "<BR>" after it, so a reply "hop1\nhop2" becomes "hop1<BR>hop2<BR>".
            while ((str = br.readLine()) != null) {
                sb.append(str);
                sb.append("<BR>");
            }
            EUMLog.log(module, "Traceroute output from location " + locationId + " is \n" + sb.toString());
            traceRouteOutput = sb.toString();
            // Set only after the reply has been fully read, so any failure on the way skips this
            // line.
            availability=1;

        } catch (Exception e) {
            EUMLog.log(module, "Exception occured in traceRoute datacollection" +e);
            EUMLog.log(module, Util.getStackTrace(e));
        } finally {
            try {
                // Each close is checked for null because the try may have failed before that
                // object was created.
                if (s != null) {
                    s.close();
                }
                if (oos != null) {
                    oos.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
                EUMLog.log(module, "Exception occured while closing connections in traceRoute datacollection" +e);
                EUMLog.log(module, Util.getStackTrace(e));
            }
            // In the finally block so the counter drops whether the traceroute worked or failed.
            traceRouteCount--;
        }
        return getReponseInMap();
    }

    /**
     * This method Sets the Data Collector values to the variables
     *
     * @param config hashTable contains the Data Collector properties
     */
    private void setConfDetails(Hashtable config) {
        // Long.parseLong throws NumberFormatException when "mid" is absent or not numeric.
        traceRouteId = Long.parseLong((String)config.get("mid"));
        domainName = (String) config.get("a");
        probes = (String)config.get("probes");
         packetSize = (String)config.get("packetSize");
    }

    /**
     * This method returns the Results of the Data Collector in a HashMap
     *
     * @return --HashMap which contains the response of data collection
     */
    private HashMap getReponseInMap() {
        // Callers read the result under the single key "xmlResponse".
        HashMap dcResults = new HashMap();
        dcResults.put("xmlResponse", getResponseInXml());
        return dcResults;
    }

    /**
     * This method is used to return the response of the TraceRoute DataCollection in an XML format
     *
     * @return - --- XML formated String.
     */
    public String getResponseInXml() {
        xmlResponse = "";
        // Placeholders such as URLID_VALUE are filled in below, and only ct is inserted directly
        // as a number.
        xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
                + "<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\"" +
                " tracerouteoutput=\"TRACEROUTE_OUTPUT\" error_code=\"ERROR_CODE\""
                +" location_Id=\"LOCATION_ID\""
                + " ct=\"" + collectionTime + "\" " + ">"

                + "\n</DC>";
        // Each placeholder value is passed through Util.escapeXML first, so traceroute text
        // holding XML special characters goes into an attribute.
        xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE",Util.escapeXML(String.valueOf(traceRouteId)));
        xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY",Util.escapeXML(String.valueOf(availability)));
        xmlResponse = Util.findReplace(xmlResponse, "TRACEROUTE_OUTPUT",Util.escapeXML(String.valueOf(traceRouteOutput)));
        xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE",Util.escapeXML(String.valueOf(errorcode)));
        xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID",Util.escapeXML(String.valueOf(locationId)));
        EUMLog.log(module, "TraceRouteId - " + traceRouteId + ". XML Response from Loc(" + locationId + ") : " + xmlResponse);
        return xmlResponse;
    }
}

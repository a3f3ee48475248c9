package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.json.JSONObject;

/**
 * This Class is the Abstract Class for HadoopRestDataCollector.This class
 * contains the methods to get rest api data.
 */
public abstract class HadoopRestAbstractDatacollector {

    /**
     * These connections are kept on the instance so closeConnection can release whatever the last
     * check opened.
     */
    HttpURLConnection nnConn;
    HttpURLConnection jtConn;

    /**
     *
     * @param dcProps the configured details of the services
     *            (namenode,jobtracker) to be monitored.
     */
    public abstract void getPerformanceData(Properties dcProps);

    /**
     *
     * @param url the webaddress(String) the connection needs to be made
     * @return HttpURLConnection connection,returns a webconnection for the http url mentioned
     * @throws Exception
     */
    public HttpURLConnection getConnection(String url) throws Exception {
        // The token starts empty and AuthenticatedURL fills it during openConnection. The connect
        // and read timeouts are each 60000 ms, which is 60 seconds.
        HttpURLConnection conn = null;
        URL urlObject = new URL(url);

        AuthenticatedURL.Token token = new AuthenticatedURL.Token("");
        new AuthenticatedURL();
        conn = new AuthenticatedURL().openConnection(urlObject, token);
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        return conn;
    }

    /**
     * This method retrieves the url from the properties and return them
     *
     * @param prop holds the configured details
     * @param service is a String value denotes its of namemode/jobtracker
     * @return url,String value which contains probe webaddress
     */
    public String getURL(Properties prop, String service) {
        String url = null;
        try {
            if ("NameNode".equalsIgnoreCase(service)) {
                url = ("true".equalsIgnoreCase(prop.getProperty("NameNodeSSLEnabled").toString())) ? "https://" : "http://";
                url = url + prop.getProperty("NameNodeHost") + ":" + prop.getProperty("NameNodeWebPort");
            } else if ("JobTracker".equalsIgnoreCase(service)) {
                url = ("true".equalsIgnoreCase(prop.getProperty("JobTrackerSSLEnabled").toString())) ? "https://" : "http://";
                url = url + prop.getProperty("JobTrackerHost") + ":" + prop.getProperty("JobTrackerWebPort");
            }

        } catch (Exception ex) {
            EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while constructing url for Hadoop Service : " + url + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
        return url;
    }

    /**
     * Only an HTTP 200 body is parsed. On any other status, a read error or invalid JSON, this
     * returns null, so callers must check for null.
     */
    public JSONObject getResponse(HttpURLConnection conn) {
        JSONObject json = null;
        BufferedInputStream dis = null;
        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                dis = new BufferedInputStream(conn.getInputStream());
                byte[] buff = new byte[4096];
                int bytesRead = 0;
                ByteArrayOutputStream inputLine = new ByteArrayOutputStream();
                while ((bytesRead = dis.read(buff)) != -1) {
                    inputLine.write(buff, 0, bytesRead);
                }
                json = new JSONObject(inputLine.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting response from the http connection " + conn.getURL().toString() + " errorMsg: " + ex.getMessage());
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ex) {                
                ex.printStackTrace();
            }
        }
        return json;
    }

    /**
     * This method returns the connection status of both namemode and jobtracker
     *
     * @param dcProps holds the configured details
     * @return Properties which contains the key,value store of script
     * availability,message for Namenode and JobTracker
     */
    public Properties CheckAuthentication(Properties dcProps) {
        // The JobTracker is probed only when both its host and web port are non-empty, so a
        // NameNode-only setup yields just the NameNode result.
        Properties combProp = new Properties();
        Properties nameNodeProp = new Properties();
        Properties jobTrackerProp = new Properties();
        String nameNodeUrl = null;
        String jobTrackerUrl = null;
        try {
            nameNodeUrl = getURL(dcProps, "NameNode");            
            nameNodeUrl += HadoopConstants.jmx_url + HadoopUtil.getAuthQueryParameter(dcProps.getProperty("NameNodeWebAuthType"), dcProps.getProperty("NameNodeUserName"));
            nameNodeProp = checkConnStatus(nameNodeUrl, "NameNode");
            if (!(dcProps.getProperty("JobTrackerHost", "").isEmpty()) && !(dcProps.getProperty("JobTrackerWebPort", "").isEmpty())) {
                jobTrackerUrl = getURL(dcProps, "JobTracker");
                jobTrackerUrl += HadoopConstants.jmx_url + HadoopUtil.getAuthQueryParameter(dcProps.getProperty("JobTrackerWebAuthType"), dcProps.getProperty("UserName"));                
                jobTrackerProp = checkConnStatus(jobTrackerUrl, "JobTracker");
            }
            combProp = HadoopUtil.getCombinedProperties(nameNodeProp, jobTrackerProp);
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting connection from namenode url: " + nameNodeUrl + " or jobtracker url:" + jobTrackerUrl + " errorMsg: " + ex.getMessage());
            ex.printStackTrace();
        }
        return combProp;
    }

    /**
     *
     * @param url the webaddress the connection needs to be made
     * @param service denotes namenode or jobtracker need to be connected
     * @return Properties which contains the key,value store of script
     * availability,message for respective Service
     */
    private Properties checkConnStatus(String url, String service) {
        // rcode starts at 200, so a service name matching neither branch reports success. An empty
        // result means the service answered 200.
        Properties props = new Properties();
        int rcode = 200;
        try {
            if (service.equalsIgnoreCase("NameNode")) {
                nnConn = getConnection(url);
                rcode = nnConn.getResponseCode();
            } else if (service.equalsIgnoreCase("JobTracker")) {
                jtConn = getConnection(url);
                rcode = jtConn.getResponseCode();
            }
            if (rcode != HttpURLConnection.HTTP_OK) {
                // A 401 or 403 means the service is reachable but refused the credentials, so
                // availability is "0". Any other non-200 status gives "1".
                if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {

                    props.setProperty("script_availability", "0");
                    props.setProperty("script_message", "7005");
                    props.setProperty("custom_dc_error_message", "7005");
                    props.setProperty("custom_dc_error_code", "error");
                } else {
                	props.setProperty("script_availability", "1");
                    props.setProperty("script_message", "7006");
                    props.setProperty("custom_dc_error_message", "7006");
                    props.setProperty("custom_dc_error_code", "error");
                }
            }
        } catch (Exception exc) {
            props.setProperty("script_availability", "1");            
            props.setProperty("custom_dc_error_code", "error");
            // The order of these checks matters. ConnectException and NoRouteToHostException are
            // subclasses of SocketException and must be tested before it. InterruptedIOException,
            // which includes socket timeouts, is tested before the general case.
            if (exc instanceof UnknownHostException) {
                props.setProperty("script_message", "5401");
                props.setProperty("custom_dc_error_message", "5401");
            } else if (exc instanceof NoRouteToHostException) {
                props.setProperty("script_message","5305");
                props.setProperty("custom_dc_error_message", "5305");
            } else if (exc instanceof InterruptedIOException) {
                props.setProperty("script_message","7007");
                props.setProperty("custom_dc_error_message", "7007");
            } else if (exc instanceof ConnectException) {
                props.setProperty("script_message","7008");
                props.setProperty("custom_dc_error_message", "7008");
            } else if (exc instanceof SocketException) {
                props.setProperty("script_message","5311");
                props.setProperty("custom_dc_error_message", "5311");
            } else {
                props.setProperty("script_message","7009");
                props.setProperty("custom_dc_error_message", "7009");
            }
            EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting connection for service: " + service + " url: " + url + " errorMsg:" + exc.getMessage());
            exc.printStackTrace();
        }
        return props;
    }

    /**
     *
     * @param mbean, is the JSONObject we use to retrieve the value
     * @param attrList contains the list of string object contains the array of
     * values which needs to retrieve from JSONObject
     * @return HashMap which contains the key value format of respective strings
     * and its values
     */
    public HashMap<String, String> getMBeanAttrValue(JSONObject mbean, String attrList[]) {
        // An attribute missing from the bean is skipped, so the map can hold fewer entries
        // than attrList.
        HashMap<String, String> data = new HashMap();
        for (int i = 0; i < attrList.length; i++) {
            try {
                data.put(attrList[i], mbean.get(attrList[i]).toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    /**
     * This can be called even if no connection was opened. Each disconnect is guarded separately,
     * so a failure on the NameNode does not stop the JobTracker connection from being closed. The
     * fields are not cleared afterwards.
     */
    public void closeConnection() {
        if (nnConn != null) {
            try {
                nnConn.disconnect();
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopDatacollector: NameNode Http Connection is not closed  properly. errorMsg: " + ex.getMessage());
            }
        }
        if (jtConn != null) {
            try {
                jtConn.disconnect();
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopDatacollector: JobTracker Http Connection is not closed  properly errorMsg:" + ex.getMessage());
            }
        }
    }
}

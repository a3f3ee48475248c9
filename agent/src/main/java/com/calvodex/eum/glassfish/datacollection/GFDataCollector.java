package com.calvodex.eum.glassfish.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the collectors that read MBeans over a JMX RMI connection: the DC document and its root
 * node, the connector and the MBean server connection.
 */
public class GFDataCollector {
    protected Document doc;
    protected Element rootNode;
    protected MBeanServerConnection server;
    protected JMXConnector jmxcon;

    protected void createDocument() {
        try {
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            this.doc = docBuilder.newDocument();
            // Every collected metric hangs off this DC element, as root attributes or child nodes.
            this.rootNode = this.doc.createElement("DC");
            this.doc.appendChild(this.rootNode);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while creating Document for xml " + e.getMessage());
        }
    }

    /**
     * Connects to service:jmx:rmi:///jndi/rmi://HostName:Port/JNDIPath and records the connect
     * time as the script response time. Failures are thrown as JMX reports them, e.g. "Failed to
     * retrieve RMIServer stub: javax.naming.NameNotFoundException ..." for a wrong JNDIPath or
     * "Authentication failed! ..." for wrong credentials.
     */
    protected void getConnection(Properties props) throws Exception {
        String jndiPath = props.getProperty("JNDIPath");
        // The path is appended straight after the port, so "jmxrmi" becomes "/jmxrmi".
        if (!jndiPath.startsWith("/")) {
            jndiPath = "/" + jndiPath;
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + props.getProperty("HostName") + ":" + props.getProperty("Port") + jndiPath);
        Map<String, Object> env = new HashMap<>();
        String username = props.getProperty("UserName");
        String password = props.getProperty("Password");
        if (username != null && password != null) {
            env.put(JMXConnector.CREDENTIALS, new String[]{username, password});
        }
        long currTime = System.currentTimeMillis();
        this.jmxcon = JMXConnectorFactory.connect(url, env);
        this.server = this.jmxcon.getMBeanServerConnection();
        long respTime = System.currentTimeMillis() - currTime;
        this.rootNode.setAttribute("script_availability", "0");
        this.rootNode.setAttribute("script_responsetime", String.valueOf(respTime));
    }

    /**
     * The collected document as XML under "xmlResponse".
     */
    protected HashMap getReponseInMap() {
        return Util.getReponseInMap(this.doc, new HashMap());
    }
}

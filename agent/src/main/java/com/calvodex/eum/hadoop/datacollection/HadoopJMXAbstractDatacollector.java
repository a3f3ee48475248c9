package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the Hadoop collectors that read the daemons' MBeans over JMX RMI
 * (service:jmx:rmi:///jndi/rmi://host:port/jmxrmi): NameNodeHost/NameNodeJMXPort with
 * NameNodeUserName/NameNodePassword, and JobTrackerHost/JobTrackerJMXPort with UserName/Password.
 */
public abstract class HadoopJMXAbstractDatacollector {

    protected Document doc;
    protected Element rootNode;

    JMXConnector nnConnector;
    JMXConnector jtConnector;
    MBeanServerConnection nnServer;
    MBeanServerConnection jtServer;

    /**
     * Collects the metrics from the NameNode and JobTracker connections
     */
    public abstract void getPerformanceData(Properties dcProps);

    public HashMap startDatacollection(Properties prop) {
        try {
            doc = HadoopUtil.getDocument();
            rootNode = HadoopUtil.addRootNode(doc);

            EUMLog.log("DEBUG", getClass().getSimpleName() + ": Datacollection started for Hadoop : NameNode ==> " + prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));

            // a non-empty result holds the error of the connection that failed
            Properties p = getConnection(prop);
            if (!p.isEmpty()) {
                rootNode.setAttribute("script_availability", p.getProperty("script_availability"));
                rootNode.setAttribute("script_message", p.getProperty("script_message"));
                rootNode.setAttribute("custom_dc_error_message", p.getProperty("custom_dc_error_message"));
                rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
            } else {
                getPerformanceData(prop);
                rootNode.setAttribute("script_availability", "0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (rootNode != null) {
                Properties p = getErrorProperties(e);
                rootNode.setAttribute("script_availability", p.getProperty("script_availability"));
                rootNode.setAttribute("script_message", p.getProperty("script_message"));
                rootNode.setAttribute("custom_dc_error_message", p.getProperty("custom_dc_error_message"));
                rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
            }
        } finally {
            closeConnection();
        }
        HashMap hm = new HashMap();
        hm.put("xmlResponse", HadoopUtil.getDocumentInXml(doc));

        EUMLog.log("DEBUG", getClass().getSimpleName() + ": Datacollection ended for Hadoop : NameNode ==> " + prop.getProperty("NameNodeHost") + " JobTracker ==>" + prop.getProperty("JobTrackerHost"));
        return hm;
    }

    /**
     * Connects to the NameNode, and to the JobTracker when its host and JMX port are given.
     * Empty when the connections are made, else the error properties as the REST check gives them.
     */
    public Properties getConnection(Properties dcProps) {
        Properties nameNodeProp = new Properties();
        Properties jobTrackerProp = new Properties();
        try {
            nnConnector = connect(dcProps.getProperty("NameNodeHost"), dcProps.getProperty("NameNodeJMXPort"), dcProps.getProperty("NameNodeUserName"), dcProps.getProperty("NameNodePassword"));
            nnServer = nnConnector.getMBeanServerConnection();
        } catch (Exception ex) {
            nameNodeProp = getErrorProperties(ex);
            EUMLog.log("DEBUG", getClass().getSimpleName() + ": Problem while getting JMX connection for NameNode " + dcProps.getProperty("NameNodeHost") + ":" + dcProps.getProperty("NameNodeJMXPort") + " errorMsg: " + ex.getMessage());
        }
        String jtHost = dcProps.getProperty("JobTrackerHost", "");
        String jtPort = dcProps.getProperty("JobTrackerJMXPort", "");
        if (!jtHost.isEmpty() && !jtPort.isEmpty()) {
            try {
                jtConnector = connect(jtHost, jtPort, dcProps.getProperty("UserName"), dcProps.getProperty("Password"));
                jtServer = jtConnector.getMBeanServerConnection();
            } catch (Exception ex) {
                jobTrackerProp = getErrorProperties(ex);
                EUMLog.log("DEBUG", getClass().getSimpleName() + ": Problem while getting JMX connection for JobTracker " + jtHost + ":" + jtPort + " errorMsg: " + ex.getMessage());
            }
        }
        return HadoopUtil.getCombinedProperties(nameNodeProp, jobTrackerProp);
    }

    private JMXConnector connect(String host, String port, String userName, String password) throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        Map<String, Object> env = new HashMap<String, Object>();
        if (userName != null && !userName.isEmpty()) {
            env.put(JMXConnector.CREDENTIALS, new String[]{userName, password});
        }
        return JMXConnectorFactory.connect(url, env);
    }

    /**
     * A refused login gives availability "0"; otherwise the first cause that tells why the
     * connection failed picks the message.
     */
    private Properties getErrorProperties(Exception exc) {
        Properties props = new Properties();
        props.setProperty("custom_dc_error_code", "error");
        if (exc instanceof SecurityException) {
            props.setProperty("script_availability", "0");
            props.setProperty("script_message", "7005");
            props.setProperty("custom_dc_error_message", "7005");
            return props;
        }
        props.setProperty("script_availability", "1");
        String code = "7009";
        for (Throwable cause = exc; cause != null; cause = cause.getCause()) {
            // subclasses before their super classes, as in the REST check
            if (cause instanceof UnknownHostException) {
                code = "5401";
            } else if (cause instanceof NoRouteToHostException) {
                code = "5305";
            } else if (cause instanceof InterruptedIOException) {
                code = "7007";
            } else if (cause instanceof ConnectException) {
                code = "7008";
            } else if (cause instanceof SocketException) {
                code = "5311";
            } else {
                continue;
            }
            break;
        }
        props.setProperty("script_message", code);
        props.setProperty("custom_dc_error_message", code);
        return props;
    }

    /**
     * The values of the given attributes of an MBean; an attribute that can't be read is left out.
     */
    public HashMap<String, String> getMBeanAttrValue(MBeanServerConnection server, String objectName, String attrList[]) {
        HashMap<String, String> data = new HashMap<String, String>();
        try {
            for (Object obj : server.getAttributes(new ObjectName(objectName), attrList)) {
                Attribute attr = (Attribute) obj;
                if (attr.getValue() != null) {
                    data.put(attr.getName(), attr.getValue().toString());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", getClass().getSimpleName() + ": Problem while reading " + objectName + " errorMsg: " + ex.getMessage());
        }
        return data;
    }

    public void closeConnection() {
        if (nnConnector != null) {
            try {
                nnConnector.close();
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopDatacollector: NameNode JMX Connection is not closed  properly. errorMsg: " + ex.getMessage());
            }
        }
        if (jtConnector != null) {
            try {
                jtConnector.close();
            } catch (Exception ex) {
                EUMLog.log("DEBUG", "HadoopDatacollector: JobTracker JMX Connection is not closed  properly errorMsg:" + ex.getMessage());
            }
        }
    }
}

// Stands in for the WebSphere admin client factory (com.ibm.websphere.management), which no
// registry serves. The SOAP connector of the real client is served here by the JDK's standard JMX
// connector: an RMI registry at host:port holding the connector server under "jmxrmi".
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorAuthenticationException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class AdminClientFactory {

    /**
     * Connects with the properties host, port and, when given, username and password.
     */
    public static AdminClient createAdminClient(Properties props) throws ConnectorException {
        String host = props.getProperty("host");
        String port = props.getProperty("port");
        Map<String, Object> env = new HashMap<String, Object>();
        String username = props.getProperty("username");
        if (username != null) {
            env.put(JMXConnector.CREDENTIALS, new String[]{username, props.getProperty("password")});
        }
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            JMXConnector connector = JMXConnectorFactory.connect(url, env);
            return new AdminClient(connector.getMBeanServerConnection());
        } catch (SecurityException e) {
            throw new ConnectorAuthenticationException("Authentication failed for " + username + " at " + host + ":" + port + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectorException("Unable to connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }
}

// Stands in for WebLogic's t3 JMX client provider (weblogic.management.remote.t3), which no
// registry serves and which JMXConnectorFactory loads by name for service:jmx:t3 URLs. It hands
// the connection on to the JDK's RMI connector: service:jmx:t3://host:port/<jndi root>/<name>
// becomes service:jmx:rmi:///jndi/rmi://host:port/<name>, and the environment's JNDI principal
// and credentials become the JMX credentials.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
        if (!"t3".equals(serviceURL.getProtocol())) {
            throw new MalformedURLException("Not a t3 URL: " + serviceURL);
        }
        String path = serviceURL.getURLPath();
        JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + serviceURL.getHost() + ":" + serviceURL.getPort()
                + "/" + path.substring(path.lastIndexOf('/') + 1));
        Map<String, Object> env = new HashMap<String, Object>(environment);
        env.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);
        env.put(JMXConnector.CREDENTIALS, new String[] {(String) environment.get(Context.SECURITY_PRINCIPAL),
                (String) environment.get(Context.SECURITY_CREDENTIALS)});
        return JMXConnectorFactory.newJMXConnector(rmi, env);
    }
}

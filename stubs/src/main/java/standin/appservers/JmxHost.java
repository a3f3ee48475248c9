// Stands in for the JMX side of the application servers the agent reads over JMX (GlassFish,
// WebLogic, WebSphere), which can't run here: an RMI registry on loopback that holds the JDK's RMI
// connector server over an MBean server under one or more names, with the JDK's password-file
// login for the one user and password given (a wrong one is refused with the JDK's
// "Authentication failed!" SecurityException). Bean is an MBean whose attributes are read from
// suppliers at each call and whose operations are functions of their arguments.
package standin.appservers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class JmxHost implements Closeable {

    public final MBeanServer server;
    private final Registry registry;
    private final List<JMXConnectorServer> connectors = new ArrayList<>();
    private final List<ObjectName> registered = new ArrayList<>();
    private final File passwords;
    private final AtomicLong opened = new AtomicLong();
    private int port;

    public JmxHost(MBeanServer server, int port, String user, String password, String... names) throws IOException {
        this.server = server;
        RMIServerSocketFactory loopback = p -> {
            ServerSocket socket = new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            if (this.port == 0) {
                this.port = socket.getLocalPort();
            }
            return socket;
        };
        this.port = port;
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        registry = LocateRegistry.createRegistry(port, null, loopback);
        passwords = File.createTempFile("jmx", ".password");
        Files.write(passwords.toPath(), (user + " " + password + "\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> env = new HashMap<>();
        env.put("jmx.remote.x.password.file", passwords.getPath());
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, (RMIServerSocketFactory) p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress()));
        for (String name : names) {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + this.port + "/" + name);
            JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
            connector.addNotificationListener((notification, handback) -> {
                if (JMXConnectionNotification.OPENED.equals(notification.getType())) {
                    opened.incrementAndGet();
                }
            }, null, null);
            connector.start();
            connectors.add(connector);
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * The client connections open now, and opened since the start.
     */
    public int openConnections() {
        return connectors.stream().mapToInt(connector -> connector.getConnectionIds().length).sum();
    }

    public long openedConnections() {
        return opened.get();
    }

    /**
     * Registers the MBean under name; close() unregisters it.
     */
    public ObjectName register(String name, Object mbean) throws Exception {
        ObjectName objectName = new ObjectName(name);
        server.registerMBean(mbean, objectName);
        registered.add(objectName);
        return objectName;
    }

    @Override
    public void close() throws IOException {
        for (JMXConnectorServer connector : connectors) {
            connector.stop();
        }
        for (ObjectName name : registered) {
            try {
                server.unregisterMBean(name);
            } catch (Exception e) {
                // already gone
            }
        }
        UnicastRemoteObject.unexportObject(registry, true);
        passwords.delete();
    }

    public static class Bean implements DynamicMBean {
        private final Map<String, Supplier<Object>> attributes = new LinkedHashMap<>();
        private final Map<String, Function<Object[], Object>> operations = new LinkedHashMap<>();

        public Bean attr(String name, Supplier<Object> value) {
            attributes.put(name, value);
            return this;
        }

        public Bean op(String name, Function<Object[], Object> operation) {
            operations.put(name, operation);
            return this;
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException {
            if (!attributes.containsKey(attribute)) {
                throw new AttributeNotFoundException(attribute);
            }
            return attributes.get(attribute).get();
        }

        @Override
        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String name : names) {
                if (attributes.containsKey(name)) {
                    list.add(new Attribute(name, attributes.get(name).get()));
                }
            }
            return list;
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
            if (!operations.containsKey(actionName)) {
                throw new ReflectionException(new NoSuchMethodException(actionName));
            }
            return operations.get(actionName).apply(params);
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute.getName() + " is read-only");
        }

        @Override
        public AttributeList setAttributes(AttributeList list) {
            return new AttributeList();
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            List<MBeanAttributeInfo> attributeInfos = new ArrayList<>();
            attributes.forEach((name, value) -> {
                Object current = value.get();
                attributeInfos.add(new MBeanAttributeInfo(name, current == null ? "java.lang.Object" : current.getClass().getName(), name, true, false, false));
            });
            List<MBeanOperationInfo> operationInfos = new ArrayList<>();
            operations.keySet().forEach(name -> operationInfos.add(new MBeanOperationInfo(name, name, null, "java.lang.Object", MBeanOperationInfo.UNKNOWN)));
            return new MBeanInfo(getClass().getName(), "stand-in MBean", attributeInfos.toArray(new MBeanAttributeInfo[0]), null,
                    operationInfos.toArray(new MBeanOperationInfo[0]), null);
        }
    }
}

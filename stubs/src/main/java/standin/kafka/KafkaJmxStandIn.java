// Stands in for a Kafka broker's JMX, which can't be had here: the broker's kafka.server and
// kafka.controller MBeans, as the agent's Kafka monitor reads them, on an RMI JMX connector on
// 127.0.0.1 (JmxHost: the given JNDI path, one user and password). The MBeans and their attribute
// values come from the data file; the java.lang MBeans are this stand-in's own JVM's.
//   data file  {"username": .., "password": .., "jndiPath": "jmxrmi",
//               "mbeans": {"kafka.server:type=BrokerTopicMetrics,name=MessagesInPerSec": {"Count": 12}, ..}}
// Usage: KafkaJmxStandIn <data.json> [--port n]
package standin.kafka;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import standin.appservers.JmxHost;

public class KafkaJmxStandIn implements Closeable {

    private final JmxHost host;

    public KafkaJmxStandIn(File dataFile, int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        host = new JmxHost(ManagementFactory.getPlatformMBeanServer(), port, data.getString("username"), data.getString("password"),
                data.optString("jndiPath", "jmxrmi"));
        JSONObject mbeans = data.getJSONObject("mbeans");
        for (String name : mbeans.keySet()) {
            JSONObject attributes = mbeans.getJSONObject(name);
            JmxHost.Bean bean = new JmxHost.Bean();
            for (String attribute : attributes.keySet()) {
                Object value = attributes.get(attribute);
                bean.attr(attribute, () -> value);
            }
            host.register(name, bean);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: KafkaJmxStandIn <data.json> [--port n]");
            System.exit(2);
        }
        int port = args.length > 2 && "--port".equals(args[1]) ? Integer.parseInt(args[2]) : 9999;
        KafkaJmxStandIn standIn = new KafkaJmxStandIn(new File(args[0]), port);
        System.out.println("Kafka JMX stand-in listening on 127.0.0.1:" + standIn.getPort() + ", data " + args[0]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return host.getPort();
    }

    @Override
    public void close() throws IOException {
        host.close();
    }
}

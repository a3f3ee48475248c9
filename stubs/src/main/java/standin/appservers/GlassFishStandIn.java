// Stands in for a GlassFish server, which can't be had here: its JMX connector (JmxHost, in the
// registry under the name given, e.g. jmxrmi) over this JVM's platform MBean server, so the
// java.lang MBeans (garbage collectors, threads) are this JVM's own. At first only
// amx-support:type=boot-amx is there; its bootAMX operation registers the AMX monitoring MBeans,
// whose statistics are CompositeData with a "count" item and whose figures are this JVM's:
//   amx:type=domain-root            ApplicationServerFullVersion, UptimeMillis
//   amx:type=memory-mon             {used,committed,init,max}{heap,nonheap}size-count,
//                                   objectpendingfinalizationcount-count
//   amx:type=class-loading-system-mon   loadedclass-count, unloadedclass-count
// Usage: GlassFishStandIn <user> <password> <JNDI name> [--port n]   (port 0, the default: any free)
package standin.appservers;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.function.Function;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class GlassFishStandIn {

    public static JmxHost start(String user, String password, String jndiName, int port) throws Exception {
        JmxHost host = new JmxHost(ManagementFactory.getPlatformMBeanServer(), port, user, password, jndiName);
        host.register("amx-support:type=boot-amx", new JmxHost.Bean().op("bootAMX", params -> {
            try {
                bootAmx(host);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        }));
        return host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: GlassFishStandIn <user> <password> <JNDI name> [--port n]");
            System.exit(2);
        }
        int port = args.length > 4 && args[3].equals("--port") ? Integer.parseInt(args[4]) : 0;
        JmxHost host = start(args[0], args[1], args[2], port);
        System.out.println("GlassFish JMX stand-in listening on service:jmx:rmi:///jndi/rmi://127.0.0.1:" + host.getPort() + "/" + args[2]);
    }

    private static void bootAmx(JmxHost host) throws Exception {
        long started = System.currentTimeMillis();
        host.register("amx:type=domain-root", new JmxHost.Bean()
                .attr("ApplicationServerFullVersion", () -> "GlassFish JMX stand-in 1.0")
                .attr("UptimeMillis", () -> System.currentTimeMillis() - started));
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        JmxHost.Bean memoryMon = new JmxHost.Bean().attr("objectpendingfinalizationcount-count", () -> count(memory.getObjectPendingFinalizationCount()));
        Map<String, Function<MemoryUsage, Long>> sizes = Map.of("used", MemoryUsage::getUsed, "committed", MemoryUsage::getCommitted,
                "init", MemoryUsage::getInit, "max", MemoryUsage::getMax);
        sizes.forEach((size, value) -> memoryMon
                .attr(size + "heapsize-count", () -> count(value.apply(memory.getHeapMemoryUsage())))
                .attr(size + "nonheapsize-count", () -> count(value.apply(memory.getNonHeapMemoryUsage()))));
        host.register("amx:type=memory-mon,name=jvm/memory", memoryMon);
        ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
        host.register("amx:type=class-loading-system-mon,name=jvm/class-loading-system", new JmxHost.Bean()
                .attr("loadedclass-count", () -> count(classes.getLoadedClassCount()))
                .attr("unloadedclass-count", () -> count(classes.getUnloadedClassCount())));
    }

    private static CompositeData count(long value) {
        try {
            CompositeType type = new CompositeType("CountStatistic", "a count", new String[] {"count"}, new String[] {"count"},
                    new OpenType<?>[] {SimpleType.LONG});
            return new CompositeDataSupport(type, new String[] {"count"}, new Object[] {value});
        } catch (OpenDataException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stands in for a WebSphere application server (base edition), which can't be had here: its admin
// connector, as the admin client stand-in (com.ibm.websphere.management) reaches it (JmxHost,
// registry name jmxrmi), with the MBeans of one unmanaged server process:
//   WebSphere:j2eeType=J2EEServer,type=Server,processType=UnManagedProcess,node=<node>,process=<server>
//   WebSphere:type=JVM,node=<node>,process=<server>
//   WebSphere:name=PerfMBean,type=Perf,node=<node>,process=<server>  the PMI statistics:
//     getStatsObject(ObjectName, Boolean) for the JVM: HeapSize (KB), UsedMemory (KB),
//     ProcessCpuUsage (%) of this JVM; null for any other MBean. getStatsArray(ObjectName[],
//     Boolean) the same per name. setInstrumentationLevel(specs, Boolean) keeps the levels;
//     getStatisticSet() the statistic set in force ("custom" once levels were set, else "basic").
// Usage: WebSphereStandIn <user> <password> <node> <server> [--port n]   (port 0, the default: any free)
package standin.appservers;

import com.ibm.websphere.pmi.stat.WSBoundedRangeStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class WebSphereStandIn {

    public static JmxHost start(String user, String password, String node, String server, int port) throws Exception {
        JmxHost host = new JmxHost(MBeanServerFactory.newMBeanServer(), port, user, password, "jmxrmi");
        String keys = "node=" + node + ",process=" + server;
        host.register("WebSphere:j2eeType=J2EEServer,type=Server,processType=UnManagedProcess,name=" + server + "," + keys, new JmxHost.Bean());
        ObjectName jvm = host.register("WebSphere:type=JVM,name=JVM," + keys, new JmxHost.Bean());
        String[] statisticSet = {"basic"};
        host.register("WebSphere:name=PerfMBean,type=Perf," + keys, new JmxHost.Bean()
                .op("getStatsObject", params -> jvm.equals(params[0]) ? jvmStats() : null)
                .op("getStatsArray", params -> {
                    ObjectName[] names = (ObjectName[]) params[0];
                    WSStats[] stats = new WSStats[names.length];
                    for (int i = 0; i < names.length; i++) {
                        stats[i] = jvm.equals(names[i]) ? jvmStats() : null;
                    }
                    return stats;
                })
                .op("setInstrumentationLevel", params -> statisticSet[0] = "custom")
                .op("getStatisticSet", params -> statisticSet[0]));
        return host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: WebSphereStandIn <user> <password> <node> <server> [--port n]");
            System.exit(2);
        }
        int port = args.length > 5 && args[4].equals("--port") ? Integer.parseInt(args[5]) : 0;
        JmxHost host = start(args[0], args[1], args[2], args[3], port);
        System.out.println("WebSphere admin stand-in listening on 127.0.0.1:" + host.getPort() + ", node " + args[2] + ", server " + args[3]);
    }

    private static WSStats jvmStats() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        double load = os instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() : -1;
        long cpu = load < 0 ? -1 : Math.round(load * 100);
        return new WSStats("jvmRuntimeModule", "jvmRuntimeModule", new WSStatistic[] {
                new WSBoundedRangeStatistic("HeapSize", heap.getCommitted() / 1024),
                new WSCountStatistic("UsedMemory", heap.getUsed() / 1024),
                new WSCountStatistic("ProcessCpuUsage", cpu)}, null);
    }
}

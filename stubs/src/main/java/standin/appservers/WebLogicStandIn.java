// Stands in for a WebLogic server, which can't be had here: its runtime and domain runtime MBean
// servers, which the agent reaches over t3 through the t3 provider stand-in
// (weblogic.management.remote.t3), served by JmxHost under the registry names
// weblogic.management.mbeanservers.runtime and weblogic.management.mbeanservers.domainruntime, with
// the MBeans of one running server of its own (its name given at the start):
//   com.bea:Name=RuntimeService,Type=...RuntimeServiceMBean   ServerRuntime
//   com.bea:Name=<server>,Type=ServerRuntime   Name, State, ListenAddress, ListenPort,
//       ActivationTime, OpenSocketsCurrentCount and SocketsOpenedTotalCount (its JMX client
//       connections), RestartsTotalCount, HealthState, WeblogicVersion, AdminServerHost,
//       AdminServerListenPort, SSLListenPort (-1: none), JVMRuntime, JDBCServiceRuntime, and no
//       ApplicationRuntimes or ExecuteQueueRuntimes
//   com.bea:Name=<server>,Type=JVMRuntime   HeapFreeCurrent, HeapSizeCurrent, HeapSizeMax (bytes)
//       and HeapFreePercent of this JVM
//   com.bea:Name=<server>,Type=JDBCServiceRuntime   no JDBCDataSourceRuntimeMBeans
//   com.bea:Name=DomainRuntimeService,Type=...DomainRuntimeServiceMBean   DomainConfiguration, a
//       domain with no Clusters
// Usage: WebLogicStandIn <user> <password> <server name> [--port n]   (port 0, the default: any free)
package standin.appservers;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class WebLogicStandIn {

    public static JmxHost start(String user, String password, String serverName, int port) throws Exception {
        JmxHost host = new JmxHost(MBeanServerFactory.newMBeanServer(), port, user, password,
                "weblogic.management.mbeanservers.runtime", "weblogic.management.mbeanservers.domainruntime");
        long started = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        ObjectName jvm = host.register("com.bea:Name=" + serverName + ",Type=JVMRuntime", new JmxHost.Bean()
                .attr("HeapFreeCurrent", runtime::freeMemory).attr("HeapSizeCurrent", runtime::totalMemory)
                .attr("HeapSizeMax", runtime::maxMemory).attr("HeapFreePercent", () -> (int) (runtime.freeMemory() * 100 / runtime.totalMemory())));
        ObjectName jdbc = host.register("com.bea:Name=" + serverName + ",Type=JDBCServiceRuntime", new JmxHost.Bean()
                .attr("JDBCDataSourceRuntimeMBeans", () -> new ObjectName[0]));
        ObjectName server = host.register("com.bea:Name=" + serverName + ",Type=ServerRuntime", new JmxHost.Bean()
                .attr("Name", () -> serverName).attr("State", () -> "RUNNING").attr("ListenAddress", () -> "127.0.0.1")
                .attr("ListenPort", host::getPort).attr("ActivationTime", () -> started)
                .attr("OpenSocketsCurrentCount", host::openConnections).attr("SocketsOpenedTotalCount", host::openedConnections)
                .attr("RestartsTotalCount", () -> 0).attr("HealthState", () -> "HEALTH_OK").attr("WeblogicVersion", () -> "WebLogic JMX stand-in 1.0")
                .attr("AdminServerHost", () -> "127.0.0.1").attr("AdminServerListenPort", host::getPort).attr("SSLListenPort", () -> -1)
                .attr("JVMRuntime", () -> jvm).attr("JDBCServiceRuntime", () -> jdbc)
                .attr("ApplicationRuntimes", () -> new ObjectName[0]).attr("ExecuteQueueRuntimes", () -> new ObjectName[0]));
        host.register("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean",
                new JmxHost.Bean().attr("ServerRuntime", () -> server));
        ObjectName domain = host.register("com.bea:Name=" + serverName + "_domain,Type=Domain", new JmxHost.Bean().attr("Clusters", () -> new ObjectName[0]));
        host.register("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
                new JmxHost.Bean().attr("DomainConfiguration", () -> domain));
        return host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: WebLogicStandIn <user> <password> <server name> [--port n]");
            System.exit(2);
        }
        int port = args.length > 4 && args[3].equals("--port") ? Integer.parseInt(args[4]) : 0;
        JmxHost host = start(args[0], args[1], args[2], port);
        System.out.println("WebLogic JMX stand-in listening on t3://127.0.0.1:" + host.getPort() + " (jndipath /jndi), server " + args[2]);
    }
}

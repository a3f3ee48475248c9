package com.calvodex.eum.vmware.connection;

import static com.calvodex.eum.vmware.connection.VCenterInventory.PASSWORD;
import static com.calvodex.eum.vmware.connection.VCenterInventory.USER;
import static com.calvodex.eum.vmware.connection.VCenterInventory.child;
import static com.calvodex.eum.vmware.connection.VCenterInventory.collect;
import static com.calvodex.eum.vmware.connection.VCenterInventory.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calvodex.eum.vservers.VMCredential;
import com.calvodex.eum.vservers.util.TagsUtil;

import java.nio.file.Path;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Each VMware monitor type, run through the type to class dispatch against the vCenter stand-in, reports figures
 * computed from the stand-in's inventory; a wrong password and a server without inventory report their error codes.
 */
@Timeout(120)
class VMwareMonitorsTest {

	private static final String ESX_CREDENTIALS = "{\"HostName\":\"esx01.lab.local\",\"Port\":\"443\",\"UserName\":\"" + USER + "\",\"Password\":\"" + PASSWORD + "\",\"vcenterHostName\":\"127.0.0.1\"}";

	@BeforeAll
	static void standIn(@TempDir Path dir) throws Exception {
		VCenterInventory.copyTo(dir);
	}

	@Test
	void vCenterDiscoversItsChildrenAndSessions() throws Exception {
		Element dc = collect("VCENTER", config("mid", "1000", "HOSTNAME", "127.0.0.1", "PORT", "443", "USERNAME", USER, "PASSWORD", PASSWORD,
				"CHILD_IDS", "{\"HostSystem\":{\"Values\":{\"esx01.lab.local\":\"2001\"}}}"), true);
		assertEquals("8.0.2", dc.getAttribute("Version"));
		assertEquals("DC-East", child(dc, "Datacenter").getAttribute("NAME"));
		assertEquals("domain-c7", child(child(dc, "Datacenter"), "VMwareCluster").getAttribute("morId"));
		Element cluster = child(dc, "ClusterComputeResource");
		assertEquals("host-10", child(cluster, "HostSystem").getAttribute("morId"));
		assertEquals("RP-Prod", child(cluster, "ResourcePool").getAttribute("NAME"));
		assertEquals("DSCluster-1", child(dc, "DatastoreCluster").getAttribute("NAME"));
		assertEquals("VSPHERE.LOCAL\\backup-svc", child(dc, "Session").getAttribute("USER_NAME"));

		Element sessions = collect("VCENTER_SESSIONS", config("mid", "1010", "credentials",
				VCenterInventory.base64("{\"HostName\":\"127.0.0.1\",\"Port\":\"443\",\"UserName\":\"" + USER + "\",\"Password\":\"" + PASSWORD + "\"}")), false);
		assertEquals("1", child(sessions, "UserSessionsCount").getAttribute("IdleSessions"));
	}

	@Test
	void hostAndItsHardware() throws Exception {
		Element esx = collect("VMWAREESX", config("mid", "1001", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", PASSWORD,
				"vcenterHostName", "127.0.0.1", "CHILD_IDS", "{}"), false);
		assertEquals("1", esx.getAttribute("availability"));
		assertEquals("4210", esx.getAttribute("CPUUtilMHz"));
		assertEquals("10.96", esx.getAttribute("CPUUtil"));
		assertEquals("2048", child(esx, "Datastore").getAttribute("Capacity"));

		Element hardware = collect("VMWAREESX_HARDWARE", config("mid", "1009", "name", "esx01.lab.local", "credentials", VCenterInventory.base64(ESX_CREDENTIALS)), false);
		assertEquals("1.10.2", hardware.getAttribute("biosversion"));
		assertEquals("2", child(hardware, "Fan").getAttribute("Status"));
	}

	@Test
	void uptimeHostLeavesTheNextHostFullyCollected() throws Exception {
		Element uptime = collect("VMWAREESX", config("mid", "1013", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", PASSWORD,
				"vcenterHostName", "127.0.0.1", "CHILD_IDS", "{}", "uptime_monitor", "true"), false);
		assertEquals("1", uptime.getAttribute("availability"));
		Element esx = collect("VMWAREESX", config("mid", "1014", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", PASSWORD,
				"vcenterHostName", "127.0.0.1", "CHILD_IDS", "{}"), false);
		assertEquals("4210", esx.getAttribute("CPUUtilMHz"));
		assertEquals("2048", child(esx, "Datastore").getAttribute("Capacity"));
	}

	@Test
	void poweredOffMachineIsDown() throws Exception {
		Element on = collect("VMWAREVM", config("mid", "1002", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", PASSWORD,
				"vcenterHostName", "127.0.0.1", "vmName", "web-01"), false);
		assertEquals("1", on.getAttribute("availability"));
		assertEquals("20", on.getAttribute("AvgCPUUtil"));
		assertEquals("3", on.getAttribute("vmToolsRunningStatus"));
		Element off = collect("VMWAREVM", config("mid", "1003", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", PASSWORD,
				"vcenterHostName", "127.0.0.1", "vmName", "db-01"), false);
		assertEquals("0", off.getAttribute("availability"));
		assertEquals("10006", off.getAttribute("error_code"));
	}

	@Test
	void tagFetchLeavesTheDefaultSocketFactory() {
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// nothing serves tags at 127.0.0.1, so the fetch fails and nothing is returned
		assertNull(TagsUtil.getTagDetails("VirtualMachine:vm-1", "127.0.0.1", new VMCredential("esx01.lab.local", "443", USER, PASSWORD, "127.0.0.1")));
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	void datastoreItsSnapshotsAndItsCluster() throws Exception {
		String credentials = VCenterInventory.base64("[{\"hostname\":\"esx01.lab.local\",\"port\":\"443\",\"username\":\"" + USER + "\",\"password\":\"" + PASSWORD
				+ "\",\"monitortype\":\"VMWAREESX\",\"vcenterHostName\":\"127.0.0.1\"}]");
		Element datastore = collect("DATASTORE", config("mid", "1004", "name", "datastore1", "uuid", "65f0a1b2-1c2d3e4f-5a6b-b4c04f563432", "credentials", credentials, "CHILD_IDS", "{}"), false);
		assertEquals("1448.0", datastore.getAttribute("Free"));
		assertEquals("4.0", child(datastore, "VirtualMachine").getAttribute("readlatency"));

		Element snapshots = collect("DATASTORE_SNAPSHOTS", config("mid", "1005", "name", "datastore1", "uuid", "65f0a1b2-1c2d3e4f-5a6b-b4c04f563432", "credentials", credentials, "CHILD_IDS", "{}"), false);
		assertEquals("before-upgrade", child(snapshots, "SnapshotDetails").getAttribute("Name"));

		Element pod = collect("DATASTORECLUSTER", config("mid", "1007", "name", "DSCluster-1", "vcenterHostName", "127.0.0.1", "port", "443", "username", USER, "password", PASSWORD), false);
		assertEquals("29.30", pod.getAttribute("percentused"));
		assertEquals("true", pod.getAttribute("sdrsenabled"));
		assertEquals("60.00", pod.getAttribute("readiops"));
	}

	@Test
	void clusterAndResourcePool() throws Exception {
		Element cluster = collect("VMWARECLUSTER", config("mid", "1006", "name", "Cluster-A", "vcenterHostName", "127.0.0.1", "port", "443", "username", USER, "password", PASSWORD), false);
		assertEquals("4210", cluster.getAttribute("cpu_used"));
		assertEquals("2", cluster.getAttribute("vmotion_count"));
		assertEquals("4", cluster.getAttribute("reset_vm_count"));
		assertEquals("0", cluster.getAttribute("vm_registered_count"));

		Element pool = collect("VMWARE_RESOURCEPOOL", config("mid", "1008", "HostName", "127.0.0.1", "Port", "443", "UserName", USER, "Password", PASSWORD, "Name", "RP-Prod",
				"CHILD_IDS", "{\"VirtualMachine\":{\"Values\":{\"web-01\":\"3001\",\"db-01\":\"3002\"}}}"), false);
		// CPU and memory use each get their own share of the pool's maximum, and only web-01 runs
		assertEquals("2.94", pool.getAttribute("overallCpuPercent"));
		assertEquals("6.4", pool.getAttribute("overallMemoryPercent"));
		assertEquals("1", pool.getAttribute("activeVMs"));
	}

	@Test
	void aResourcePoolCountsItsRunningVMsThatAreNotMonitored() throws Exception {
		Element pool = collect("VMWARE_RESOURCEPOOL", config("mid", "1018", "HostName", "127.0.0.1", "Port", "443", "UserName", USER, "Password", PASSWORD, "Name", "RP-Prod",
				"CHILD_IDS", "{\"VirtualMachine\":{\"Values\":{\"db-01\":\"3002\"}}}"), false);
		assertEquals("1", pool.getAttribute("activeVMs"));
		assertEquals("1", pool.getAttribute("inactiveVMs"));
	}

	@Test
	void aResourcePoolNotOnTheServerIsReportedMissing() throws Exception {
		Element pool = collect("VMWARE_RESOURCEPOOL", config("mid", "1017", "HostName", "127.0.0.1", "Port", "443", "UserName", USER, "Password", PASSWORD, "Name", "RP-Gone"), false);
		assertEquals("0", pool.getAttribute("availability"));
		assertEquals("10009", pool.getAttribute("error_code"));
	}

	@Test
	void wrongPasswordAndUnreachableServer() throws Exception {
		Element wrong = collect("VMWAREESX", config("mid", "1011", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", "wrong",
				"vcenterHostName", "127.0.0.1", "CHILD_IDS", "{}"), false);
		assertEquals("10001", wrong.getAttribute("error_code"));
		Element unreachable = collect("VCENTER", config("mid", "1012", "HOSTNAME", "127.0.0.1", "PORT", "444", "USERNAME", USER, "PASSWORD", PASSWORD), false);
		assertEquals("0", unreachable.getAttribute("availability"));
		assertEquals("10002", unreachable.getAttribute("error_code"));
	}

	@Test
	void connectingLeavesTheDefaultHttpsSettings() throws Exception {
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		Element wrong = collect("VMWAREESX", config("mid", "1016", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER, "Password", "wrong",
				"vcenterHostName", "127.0.0.1", "CHILD_IDS", "{}"), false);
		assertEquals("10001", wrong.getAttribute("error_code"));
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}

	@Test
	void unreachableServerReportsItsSessionsDown() throws Exception {
		Element sessions = collect("VCENTER_SESSIONS", config("mid", "1015", "credentials",
				VCenterInventory.base64("{\"HostName\":\"127.0.0.1\",\"Port\":\"444\",\"UserName\":\"" + USER + "\",\"Password\":\"" + PASSWORD + "\"}")), false);
		assertEquals("0", sessions.getAttribute("availability"));
		assertEquals("10002", sessions.getAttribute("error_code"));
	}
}

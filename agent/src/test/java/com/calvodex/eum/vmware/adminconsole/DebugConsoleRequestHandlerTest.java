package com.calvodex.eum.vmware.adminconsole;

import static com.calvodex.eum.vmware.connection.VCenterInventory.PASSWORD;
import static com.calvodex.eum.vmware.connection.VCenterInventory.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.vmware.connection.VCenterInventory;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin console's live look-ups against the vCenter stand-in: the clusters of the vCenter, the state of a virtual
 * machine, and a credential check with a wrong password.
 */
@Timeout(120)
class DebugConsoleRequestHandlerTest {

	@Test
	void lookUpsAnswerFromTheInventory(@TempDir Path dir) throws Exception {
		VCenterInventory.copyTo(dir);
		JSONObject clusters = new VcenterRequestHandler("ClusterList", "VCENTER",
				VCenterInventory.config("HOSTNAME", "127.0.0.1", "PORT", "443", "USERNAME", USER, "PASSWORD", PASSWORD), null).handleRequest();
		assertEquals("Cluster-A", clusters.getJSONArray("Clusters").getString(0));

		JSONObject vm = new VirtualMachineRequestHandler("CheckVMStatus", "VMWAREVM", VCenterInventory.config("HostName", "esx01.lab.local",
				"vcenterHostName", "127.0.0.1", "Port", "443", "UserName", USER, "Password", PASSWORD, "vmName", "db-01"), null).handleRequest();
		assertEquals("POWERED_OFF", vm.getString("powerState"));
		assertEquals(10033, vm.getInt("error_code"));

		JSONObject invalid = new VcenterRequestHandler("ValidateCredentials", "VCENTER",
				VCenterInventory.config("HOSTNAME", "127.0.0.1", "PORT", "443", "USERNAME", USER, "PASSWORD", "wrong"), null).handleRequest();
		assertEquals("Invalid", invalid.getString("Credential"));
	}
}

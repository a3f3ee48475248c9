package com.calvodex.eum.agent.deepdiscovery;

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
 * The deep discovery the server asks for (START_VM_DEEP_DISCOVERY) lists the vCenter stand-in's inventory.
 */
@Timeout(120)
class VMwareDeepDiscoveryTest {

	@Test
	void listsTheInventory(@TempDir Path dir) throws Exception {
		VCenterInventory.copyTo(dir);
		JSONObject inventory = VMwareDeepDiscovery.start(new JSONObject().put("HostName", "127.0.0.1").put("Port", "443").put("UserName", USER).put("Password", PASSWORD));
		assertEquals("host-10", inventory.getJSONArray("HostSystem").getJSONObject(0).getString("morId"));
		assertEquals(2, inventory.getJSONArray("VirtualMachine").length());
		assertEquals("RP-Prod", inventory.getJSONArray("ResourcePool").getJSONObject(1).getString("name"));
		assertEquals("DSCluster-1", inventory.getJSONArray("StoragePod").getJSONObject(0).getString("name"));
	}
}

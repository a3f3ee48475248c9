package com.calvodex.eum.vmware.metrics.vcenter;

import static com.calvodex.eum.vmware.connection.VCenterInventory.PASSWORD;
import static com.calvodex.eum.vmware.connection.VCenterInventory.USER;
import static com.calvodex.eum.vmware.connection.VCenterInventory.collect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.vmware.connection.VCenterInventory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * An event and a task added to the vCenter stand-in's inventory are collected by the vCenter monitor's events, tasks
 * and alarms collector and reported by the vCenter monitor on a later poll with the same configuration.
 */
@Timeout(120)
class VMwareVCenterMetricsCollectorTest {

	@Test
	void addedEventsAndTasksAreReported(@TempDir Path dir) throws Exception {
		Path inventory = VCenterInventory.copyTo(dir);
		String now = Instant.now().minusSeconds(60).toString();
		String added = "<event class=\"VmRemovedEvent\" key=\"102\" createdTime=\"" + now + "\" fullFormattedMessage=\"Removed old-vm\"><vm name=\"old-vm\" vm=\"vm-99\"/></event>"
				+ "<Task id=\"task-52\"><info class=\"TaskInfo\" key=\"task-52\" name=\"CloneVM_Task\" state=\"error\" queueTime=\"" + now + "\" startTime=\"" + now
				+ "\" completeTime=\"" + now + "\"><entity>vm-21</entity></info></Task></vcenter>";
		Files.writeString(inventory, Files.readString(inventory).replace("</vcenter>", added), StandardCharsets.UTF_8);

		Hashtable<String, Object> config = VCenterInventory.config("mid", "1000", "HOSTNAME", "127.0.0.1", "PORT", "443", "USERNAME", USER, "PASSWORD", PASSWORD,
				"TasksEventsDiscovery", "true", "CHILD_IDS", "{}");
		collect("VCENTER", config, false);
		collect("VCENTER", config, false);
		for (int i = 0; i < 100 && !config.containsKey("vmware_events_tasks_metadata"); i++) {
			Thread.sleep(200);
		}
		Element dc = collect("VCENTER", config, false);
		assertEquals("1", dc.getAttribute("TotalEvents"));
		assertEquals("1", dc.getAttribute("FailedTasks"));
		assertEquals("1", dc.getAttribute("TroubledAlarms"));
		assertTrue(new JSONObject(dc.getAttribute("vmware_resource_removal_json")).getJSONArray("deletedVms").toList().contains("vm-99"));
	}
}

package com.calvodex.eum.agent.commframework;

import static com.calvodex.eum.vmware.connection.VCenterInventory.PASSWORD;
import static com.calvodex.eum.vmware.connection.VCenterInventory.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.VCenterInventory;

import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's VMWARE_ACTIONS message powers on the powered-off virtual machine of a VMWAREVM monitor in the vCenter
 * stand-in, and the monitor then reports it up.
 */
@Timeout(120)
class VMwareActionsTest {

	@Test
	void powerOnMessageStartsTheMachine(@TempDir Path dir) throws Exception {
		VCenterInventory.copyTo(dir);
		Hashtable<String, Object> monitor = VCenterInventory.config("mid", "1003", "HostName", "esx01.lab.local", "Port", "443", "UserName", USER,
				"Password", PASSWORD, "vcenterHostName", "127.0.0.1", "vmName", "db-01");
		String key = Util.getMonitorId("1003", "VMWAREVM");
		ObjectHolder.getInstance().getMonitorConfDetails().setCachedConfiguration(key, new Hashtable<String, Object>(monitor));
		ObjectHolder.getInstance().getMonitorConfDetails().setCachedProperties(key, new Hashtable<String, String>());
		assertEquals("0", VCenterInventory.collect("VMWAREVM", monitor, false).getAttribute("availability"));

		Hashtable<String, Object> message = new Hashtable<String, Object>();
		message.put("content", "{\"RequestList\":[{\"REQUEST_TYPE\":\"VMWARE_ACTIONS\",\"AGENT_REQUEST_ID\":\"1\",\"MID\":\"1003\",\"OPERATION\":\"poweron\",\"UUID\":\"\"}]}");
		MessageProcessor.getMessageProcessor(message).handleMessage();
		assertEquals("1", VCenterInventory.collect("VMWAREVM", monitor, false).getAttribute("availability"));
	}
}

package com.calvodex.eum.xen.xenserver.client;

import com.calvodex.eum.util.EUMLog;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;

import org.apache.xmlrpc.XmlRpcException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * The VM look-ups that the XenServer collectors make through a XenConnection.
 */
public class XenClient {

	// Per-VIF data sources that a host keeps for each VM, named vif_<device>_<metric>.
	private static final List<String> VIF_METRICS = Arrays.asList("tx", "rx", "tx_errors", "rx_errors");

	private Connection connection;

	XenClient(Connection connection) {
		this.connection = connection;
	}

	public VM getVMByUuid(String uuid) throws Types.XenAPIException, XmlRpcException {
		return VM.getByUuid(connection, uuid);
	}

	public Set<VBD> getVBDForVM(VM vm) throws Types.XenAPIException, XmlRpcException {
		return vm.getVBDs(connection);
	}

	public Map<VIF, VIF.Record> getVIFForVM(VM vm) {
		Map<VIF, VIF.Record> vifRecords = new HashMap<VIF, VIF.Record>();
		try {
			for (VIF vif : vm.getVIFs(connection)) {
				vifRecords.put(vif, vif.getRecord(connection));
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","[XenClient] Exception while getting the VIFs of the VM. Error Message :" + e.getMessage());
		}
		return vifRecords;
	}

	public List<String> getNetworkMetrics() {
		return VIF_METRICS;
	}
}

/*
 * Gathers one XenServer VM's power state and, when asked for detail, its configuration, CPU and
 * memory figures, network interfaces and disks, and packs them into an XML response.
 * startDatacollection opens a XenConnection from the connection properties and maps the power
 * state to an availability flag and an error code. Only when the VM is running, authentication
 * succeeded and AddVMS is 2 does it go on to read data sources and record fields. It then calls
 * getNetworkDetailsOfVM, which builds each row through getNetworkValues, and
 * getStorageDetailsOfVM. Those helpers fill the three table models that are later added as tabular
 * nodes. The shared connection is closed in a finally block only after both helpers have run.
 */
package com.calvodex.eum.xen.xenserver.datacollector;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.xen.xenserver.client.XenConnection;
import com.xensource.xenapi.DataSource;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VIFMetrics;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

/*
 * made this class to collect all the data related to vm using agent
 */

public class XenServerVMAgentDataCollector implements DataCollectorInterface {

	/**
	 * Returns a map whose only key is "xmlResponse", holding the XML built from dcAttributeMap and
	 * any non-empty tables. Later steps depend on the local variables set here: vm and vmRec stay
	 * null unless the UUID lookup succeeds, and that blocks detailed collection.
	 */
	@Override
	public HashMap startDatacollection(Hashtable connectionProps) {
		EUMLog.log("DEBUG","[XenServerVMAgentDataCollector] startDataCollection()");
		XenConnection connection = null;
		VM vm = null;
		VM.Record vmRec = null;
		int availability = 0;
		// Keeps the halted code when no UUID is given, so a missing or empty resourcename reports
		// the VM as halted with availability 0.
		int errorCode = Constants.XENSERVER_VM_HALTED;
		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		Hashtable<String, String> dcAttributeMap = new Hashtable<String, String>();
		DefaultTableModel networkTableModel = new DefaultTableModel();
		DefaultTableModel memoryTableModel = new DefaultTableModel();
		DefaultTableModel vbdTableModel = new DefaultTableModel();
		DefaultTableModel vdiTableModel = new DefaultTableModel();
		HashMap<String, HashMap<String, Boolean>> dataSourceMap = new HashMap<String, HashMap<String, Boolean>>();
		String hostName = ((String) connectionProps.get("HostName"));
		int port = 443;
		// Detailed collection runs only when this is exactly 2, so the default of 1 limits the run
		// to the power-state check.
		int discoveryStatus = 1;

		try {
			// Both values are parsed in one try block, so a non-numeric Port skips the AddVMS
			// parse and discoveryStatus stays 1.
			port = Integer.parseInt(((String) connectionProps.get("Port")));
			discoveryStatus = Integer.parseInt(((String) connectionProps.get("AddVMS")));
		} catch (NumberFormatException nfe) {
			port = 443;
		}
		String userName = (String) connectionProps.get("UserName");
		String password = (String) connectionProps.get("Password");
		String vmUuid = (String) connectionProps.get("resourcename");
		String vmHostName = (String) connectionProps.get("displayname");
		EUMLog.log("DEBUG","[XenServerVMAgentDataCollector] HOSTNAME:" + hostName + " vmHostName:" + vmHostName + "\tvmUuid:" + vmUuid + "\tuserName:" + userName + "\tport:" + port);
		EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "::[VMUUID:" + vmUuid + "]  discoveryStatus:" + discoveryStatus);
		boolean authenticated = true;
		try {
			connection = new XenConnection(hostName, port, userName, password);
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] connection created for VM UUID :" + vmUuid);
			// With no UUID the connection is still opened, but no VM lookup is made.
			if ((vmUuid != null) && (!vmUuid.equals(""))) {
				vm = connection.getClient().getVMByUuid(vmUuid);
				vmRec = vm.getRecord(connection.getConnection());
				String status = vmRec.powerState.name();
				dcAttributeMap.put("Power", status);
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Power Status of VM Name :" + vmRec.nameLabel + " is " + status);
				// Only RUNNING counts as available. The other known states keep availability 0 and
				// choose their own error code, and any unlisted state keeps the halted default.
				if (status.equals(Types.VmPowerState.RUNNING.name())) {								
					errorCode = Constants.XENSERVER_VM_RUNNING;
					availability = 1;	
				}
				else {
					availability = 0;
					if(status.equals(Types.VmPowerState.HALTED.name())){
						errorCode = Constants.XENSERVER_VM_HALTED;
					}
					else if(status.equals(Types.VmPowerState.PAUSED.name()))
					{
						errorCode = Constants.XENSERVER_VM_PAUSED;
					}
					else if(status.equals(Types.VmPowerState.SUSPENDED.name()))
					{
						errorCode = Constants.XENSERVER_VM_SUSPENDED;
					}
								
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On an authentication failure, availability is set to 1 but authenticated is cleared,
			// so the detail block below is still skipped and the authentication error code
			// produces the message.
			if(e instanceof Types.SessionAuthenticationFailed){
				authenticated = false;
				availability = 1;
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Getting XenConnection failed due to invalid username/password."+" The UserName/Password given for connection is userName:"+userName+" vmHostName:"+vmHostName);
				errorCode = Constants.XENSERVER_HOST_AUTHENTICATION_FAILED;
			}else if(e instanceof Types.UuidInvalid){
				availability = 0;
				errorCode = Constants.XENSERVER_VM_HALTED;
			}else{
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Getting XenConnection failed for hostName:" + hostName + " port:" + port + " userName:" + userName + " vmHostName:" + vmHostName + " Error Message:" + e.getMessage());
				// Any other failure is shown to the user as the raw exception message. errorCode
				// keeps its earlier value, so a message added below for a high code replaces these
				// entries.
				dcAttributeMap.put("script_message", ("<span></span>" + e.getMessage()));
				dcAttributeMap.put("custom_dc_error_message", ("<span></span>" + e.getMessage()));
				dcAttributeMap.put("custom_dc_error_code", "error");
				availability = 0;
			}
		}
		EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Availability for VM with VM Name :" + vmHostName + " is : " + availability);
		try {
		// Every guard must hold: running VM, fetched record, AddVMS equal to 2 and valid
		// credentials. Failures inside this block either are caught locally or leave the method
		// through the finally below.
		if ((availability == 1) && (vm != null) && (vmRec != null) && (discoveryStatus == 2) && (authenticated)) {
			try {
				Set<DataSource.Record> dataSrcRec = vm.getDataSources(connection.getConnection());
					// Each data source is put in a group by the first substring its label
					// contains, tested in the order cpu, vbd, memory, vif, runstate. A label
					// holding both "cpu" and "memory" therefore goes to CPU, and unmatched labels
					// are dropped.
					for (DataSource.Record dsRecord : dataSrcRec) {
						String nameLabel = dsRecord.nameLabel;
					HashMap<String, Boolean> map = null;
					if (nameLabel.indexOf("cpu") != -1) {
						map = dataSourceMap.get("CPU");
						if (map == null) {
							map = new HashMap<String, Boolean>();
							dataSourceMap.put("CPU", map);
						}
					} else if (nameLabel.indexOf("vbd") != -1) {
						map = dataSourceMap.get("VBD");
						if (map == null) {
							map = new HashMap<String, Boolean>();
							dataSourceMap.put("VBD", map);
						}
					} else if (nameLabel.indexOf("memory") != -1) {
						map = dataSourceMap.get("MEMORY");
						if (map == null) {
							map = new HashMap<String, Boolean>();
							dataSourceMap.put("MEMORY", map);
						}
					} else if (nameLabel.indexOf("vif") != -1) {
						map = dataSourceMap.get("VIF");
						if (map == null) {
							map = new HashMap<String, Boolean>();
							dataSourceMap.put("VIF", map);
						}
					} else {
						if (nameLabel.indexOf("runstate") != -1) {
							map = dataSourceMap.get("RRD");
							if (map == null) {
								map = new HashMap<String, Boolean>();
								dataSourceMap.put("RRD", map);
							}
						}
					}
					if (map != null) {
						// The enabled flag is stored per label, but the CPU average below queries
						// every CPU label whatever its flag.
						map.put(nameLabel, dsRecord.enabled);
					}
				}
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] DataSource Entry for VM : " + dataSourceMap.toString());
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Exception occurred while getting the dataSource Entry for VM. Error Message:" + e.getMessage());
			}
			
			// "#.##" keeps at most two decimals and drops trailing zeros: 33.333 gives "33.33" and
			// 30.0 gives "30".
			DecimalFormat twoDForm = new DecimalFormat("#.##");
			HashMap<String, Boolean> cpuMap = dataSourceMap.get("CPU");
			double totalCpuUtil = 0.0D;
			String overAllCPUPercent = Double.toString(totalCpuUtil);
			try {
				if ((cpuMap != null) && (!cpuMap.isEmpty())) {
					for (String dataSource : cpuMap.keySet()) {
						totalCpuUtil += vm.queryDataSource(connection.getConnection(), dataSource);
					}
					// Averages the per-CPU fractions and scales them to a percentage. For example,
					// two CPU sources reading 0.25 and 0.35 give 0.6 / 2 * 100 = 30, written as
					// "30". If any query fails, the value stays "0.0".
					overAllCPUPercent = twoDForm.format(totalCpuUtil / cpuMap.size() * 100.0D);
				}
			} catch (Exception e) {
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Exception occurred when getting the overall cpu utilization of the virtual cpu's. Error Message :" + e.getMessage());
			}
			dcAttributeMap.put("OverAllCPUUtilInPercentage", overAllCPUPercent);
			// Boolean record fields are unboxed directly and turned into "Yes" or "No".
			dcAttributeMap.put("AlwaysRunning", vmRec.haAlwaysRun.booleanValue() ? "Yes" : "No");
			dcAttributeMap.put("RestartPriority", vmRec.haRestartPriority);
			dcAttributeMap.put("VMName", vmRec.nameLabel);
			dcAttributeMap.put("Description", vmRec.nameDescription);
			dcAttributeMap.put("IsSnapshot", vmRec.isASnapshot.booleanValue() ? "Yes" : "No");
			String snapshotUuid = "";
			String snapshotName = "";
			Date snapshotCreationTime = null;
			String transportableSnapshotId = "";
			Map<String, String> snapshotInfo = vmRec.snapshotInfo;
			// Snapshot time and transportable id are filled only when snapshotInfo has entries;
			// otherwise they stay empty or null, and snapshotCreationTime is then left out of the
			// map.
			if ((snapshotInfo != null) && (!snapshotInfo.isEmpty())) {
				snapshotUuid = (snapshotInfo.get("") != null ? snapshotInfo.get("") : "");
				snapshotName = (snapshotInfo.get("") != null ? snapshotInfo.get("") : "");
				snapshotCreationTime = vmRec.snapshotTime;
				transportableSnapshotId = vmRec.transportableSnapshotId;
			}
			Long userVersion = vmRec.userVersion;
			dcAttributeMap.put("snapshotUuid", snapshotUuid);
			dcAttributeMap.put("snapshotName", snapshotName);
			if(snapshotCreationTime != null){
				dcAttributeMap.put("snapshotCreationTime", snapshotCreationTime.toString());	
			}
			dcAttributeMap.put("transportableSnapshotId", transportableSnapshotId);

			VMGuestMetrics vmGuestMetric = vmRec.guestMetrics;
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "]  vm guest metrics :" + vmGuestMetric.toString());
			String osType = "";
			String osName = "";
			boolean xenToolStatus = false;
			Map<String, String> networkMap = null;
			String vmIpAddress = "";
			try {
				// The IP address comes from resolving the VM's display name on the agent's side,
				// not from the guest metrics. An unresolvable name leaves it empty.
				InetAddress addr = InetAddress.getByName(vmHostName);
				vmIpAddress = addr.getHostAddress();
			} catch (UnknownHostException uhe) {
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Unable to determine the IP address for the VM hostname :" + vmHostName);
			}
			dcAttributeMap.put("IPAddress", vmIpAddress);
			try {
				if (vmGuestMetric != null) {
					Map<String, String> versionMap = vmGuestMetric.getOsVersion(connection.getConnection());
					networkMap = vmGuestMetric.getNetworks(connection.getConnection());
					osType = versionMap.get("distro");
					String osVersionName = versionMap.get("name");
					// For a distro containing "windows", the OS name is cut at the first "|", so
					// "A|B|C" becomes "A". Other distros keep the full name.
					if (osType.indexOf("windows") != -1) {
						int index = osVersionName.indexOf("|");
						if (index != -1) {
							osName = osVersionName.substring(0, index);
						} else {
							osName = osVersionName;
						}
					} else {
						osName = osVersionName;
					}
					// Tools are reported as present only after both guest-metric calls and the OS
					// parsing succeed. Any exception there leaves "No" and an empty networkMap, so
					// no guest IPs appear in the network table.
					xenToolStatus = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Error occurred while retrieving OS Name." + "XenServer Tool is not installed \nError Message:" + e.getMessage());
			}
			dcAttributeMap.put("userVersion", Long.toString(userVersion.longValue())); 
			dcAttributeMap.put("XenToolStatus", xenToolStatus ? "Yes" : "No");
			dcAttributeMap.put("OSName", osName);
			dcAttributeMap.put("OSType", osType);
			dcAttributeMap.put("UUID", vmRec.uuid);
			dcAttributeMap.put("NumVCPU", Long.toString(vmRec.VCPUsMax.longValue()));
			try {
				// If the resident host cannot be read, the ResidentOn key is simply absent from
				// the response.
				dcAttributeMap.put("ResidentOn", vmRec.residentOn.getNameLabel(connection.getConnection()));
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Error occurred while retrieving the XenServer host on which a VM based on this template is currently resident." + " Error Message:" + e.getMessage());
			}
			// Byte counts are cut down to whole MiB by integer division, for example 1610612736 /
			// 1048576 = 1536.
			dcAttributeMap.put("MemoryOverhead", Long.toString(vmRec.memoryOverhead.longValue() / 1048576L));
			dcAttributeMap.put("MemoryDynamicMin", Long.toString(vmRec.memoryDynamicMin.longValue() / 1048576L));
			dcAttributeMap.put("MemoryDynamicMax", Long.toString(vmRec.memoryDynamicMax.longValue() / 1048576L));
			dcAttributeMap.put("MemoryStaticMin", Long.toString(vmRec.memoryStaticMin.longValue() / 1048576L));
			dcAttributeMap.put("MemoryStaticMax", Long.toString(vmRec.memoryStaticMax.longValue() / 1048576L));
			try {
				// The free-memory data source is in KiB while "memory" is in bytes, hence the
				// multiply by 1024. For example, 524288 KiB free out of 2147483648 bytes gives 512
				// MiB free, 2048 total, 1536 used and "75.0" percent.
				double freeMemoryInKib = vm.queryDataSource(connection.getConnection(), "memory_internal_free");
				double freeMemoryInByte = freeMemoryInKib * 1024D;
				double totalMemoryInByte = vm.queryDataSource(connection.getConnection(), "memory");
				double memoryUsedInByte = totalMemoryInByte - freeMemoryInByte;
				// The percentage is written as a raw double string, not through twoDForm, so it
				// may carry many decimals.
				String memoryUsageInPercent = memoryUsedInByte / totalMemoryInByte * 100.0D + "";
				EUMLog.log("DEBUG","[" + vmHostName + "] freeMemoryInByte::: " + freeMemoryInByte + "\ttotalMemoryInByte:" + totalMemoryInByte);
				dcAttributeMap.put("FreeMemory", String.valueOf(twoDForm.format(freeMemoryInByte / 1048576.0D)));
				dcAttributeMap.put("TotalMemory", String.valueOf(twoDForm.format(totalMemoryInByte / 1048576.0D)));
				dcAttributeMap.put("UsedMemory", String.valueOf(twoDForm.format(memoryUsedInByte / 1048576.0D)));
				dcAttributeMap.put("UsedMemoryInPercentage", String.valueOf(memoryUsageInPercent));
			} catch (Exception e) {
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] the memory utilization is unable to calculate as XenServer Tools in not install in the VM.");
				// A failed memory query replaces the running-VM code with the tools-not-installed
				// code, which then produces the error message below.
				errorCode = Constants.XENSERVER_TOOL_NOT_INSTALLED_IN_VM;
			}
			// Both helpers use the open connection, so they must run before the finally block
			// closes it.
			getNetworkDetailsOfVM(connection, vm, networkTableModel, networkMap, vmHostName);
			getStorageDetailsOfVM(connection, vm, vbdTableModel, vdiTableModel, vmHostName);
		}
		} finally {
			// Closing runs whether detailed collection finished or threw, and the response is
			// built only after this point.
			if (connection != null) {
				connection.close();
			}
		}
		dcAttributeMap.put("availability", availability + "");
		// script_availability is the inverse of availability: a running VM gives "0" and anything
		// else gives "1".
		dcAttributeMap.put("script_availability", String.valueOf(availability == 1 ? 0 : 1));
		EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] errorCode====" + errorCode);
		// Codes above 6100 are turned into a message key through Util, escaped for XML, and
		// flagged as an error, replacing any message set earlier.
		if (errorCode > 6100) {
			String errMsg = Util.getApmErrKey(errorCode);
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] errMsg====" + errMsg);
			dcAttributeMap.put("script_message", Util.escapeXML(errMsg));
			dcAttributeMap.put("custom_dc_error_message", Util.escapeXML(errMsg));
			dcAttributeMap.put("custom_dc_error_code", "error");
		}
		xmlCreator.setDCAttributes(dcAttributeMap);
		String tableName = "Network Utilization";
		String delimeter = " |";
		// Each helper inserts its column names as the first row, so a count above 1 means at least
		// one real data row. Tables never filled by a helper have zero rows and are skipped.
		if (networkTableModel.getRowCount() > 1) {
			xmlCreator.setTabularNodes(tableName, delimeter, networkTableModel);
		}
		if (vbdTableModel.getRowCount() > 1) {
			tableName = "VBD Details";
			xmlCreator.setTabularNodes(tableName, delimeter, vbdTableModel);
		}
		if (vdiTableModel.getRowCount() > 1) {
			tableName = "VDI Details";
			xmlCreator.setTabularNodes(tableName, delimeter, vdiTableModel);
		}
		// Only the XML string is returned; the attribute map and tables are not exposed
		// separately.
		HashMap<String, String> toRet = new HashMap<String, String>();
		toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
		return toRet;
	}

	/**
	 * Fills one VBD row per virtual block device and, where its disk image can be read, one
	 * matching VDI row. Both models receive their columns and a header row first.
	 */
	private void getStorageDetailsOfVM(XenConnection connection, VM vm, DefaultTableModel vbdTableModel, DefaultTableModel vdiTableModel,String vmHostName) {
		EUMLog.log("DEBUG","[XenServerVM] inside getStorageDetailsOfVM ");
		String[] vbdColumnNames = { "Name", "UUID", "Bootable", "CurrentlyAttached", "Empty", "Mode", "QosAlgorithmType", "StatusCode", "StatusDetails", "StorageLock", "Type", "Unpluggable", "UserDevice" };
		String[] vdiColumnNames = { "UUID", "Name", "Description", "Location", "Managed", "Missing", "ReadOnly", "Sharable", "SRUuid", "SRName", "PhysicalUtilisation", "VirtualSize" };
		for (String columnName : vbdColumnNames) {
			vbdTableModel.addColumn(columnName);
		}
		// The header is stored as a data row as well as column names, which the row-count check in
		// the caller relies on.
		vbdTableModel.addRow(vbdColumnNames);
		for (String columnName : vdiColumnNames) {
			vdiTableModel.addColumn(columnName);
		}
		vdiTableModel.addRow(vdiColumnNames);
		try {
			// An exception here or from a VBD record stops the loop, but rows already added are
			// kept and the error is only logged.
			Set<VBD> vbdSet = connection.getClient().getVBDForVM(vm);
			for (VBD vbd : vbdSet) {
				String[] vbdColumns = new String[vbdColumnNames.length];
				VBD.Record vbdRecord = vbd.getRecord(connection.getConnection());
				vbdColumns[0] = vbdRecord.device;
				vbdColumns[1] = vbdRecord.uuid;
				vbdColumns[2] = (vbdRecord.bootable.booleanValue() ? "Yes" : "No");
				vbdColumns[3] = (vbdRecord.currentlyAttached.booleanValue() ? "Yes" : "No");
				vbdColumns[4] = (vbdRecord.empty.booleanValue() ? "Yes" : "No");
				vbdColumns[5] = vbdRecord.mode.name();
				vbdColumns[6] = vbdRecord.qosAlgorithmType;
				vbdColumns[7] = Long.toString(vbdRecord.statusCode.longValue());
				vbdColumns[8] = vbdRecord.statusDetail;
				vbdColumns[9] = (vbdRecord.storageLock.booleanValue() ? "Yes" : "No");
				vbdColumns[10] = vbdRecord.type.name();
				vbdColumns[11] = (vbdRecord.unpluggable.booleanValue() ? "Yes" : "No");
				vbdColumns[12] = vbdRecord.userdevice;
				vbdTableModel.addRow(vbdColumns);
				VDI vdi = vbdRecord.VDI;
				String[] vdiColumns = new String[vdiColumnNames.length];
				// If the VDI handle is invalid, the VBD row stays without a matching VDI row and
				// the loop moves on. Other errors reach the outer catch and end the whole loop.
				try {
					VDI.Record vdiRecord = vdi.getRecord(connection.getConnection());
					vdiColumns[0] = vdiRecord.uuid;
					vdiColumns[1] = vdiRecord.nameLabel;
					vdiColumns[2] = vdiRecord.nameDescription;
					vdiColumns[3] = vdiRecord.location;
					vdiColumns[4] = (vdiRecord.managed.booleanValue() ? "Yes" : "No");
					vdiColumns[5] = (vdiRecord.missing.booleanValue() ? "Yes" : "No");
					vdiColumns[6] = (vdiRecord.readOnly.booleanValue() ? "Yes" : "No");
					vdiColumns[7] = (vdiRecord.sharable.booleanValue() ? "Yes" : "No");
					SR.Record vdiSrRecord = vdiRecord.SR.getRecord(connection.getConnection());
					vdiColumns[8] = vdiSrRecord.uuid;
					vdiColumns[9] = vdiSrRecord.nameLabel;
					// Sizes are cut down to whole GiB by integer division, so anything under
					// 1073741824 bytes shows as 0.
					vdiColumns[10] = Long.toString(vdiRecord.physicalUtilisation.longValue() / 1073741824L);
					vdiColumns[11] = Long.toString(vdiRecord.virtualSize.longValue() / 1073741824L);
					vdiTableModel.addRow(vdiColumns);
				} catch (Types.HandleInvalid hi) {
				}
			}
		} catch (Exception e) {
			// Storage failures never change availability or errorCode; they only shorten the
			// tables.
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Exception occured while collecting the " + "storage details of VM.\n Error Message :" + e.getMessage());
		}
	}

	/**
	 * Builds one network row per VIF, querying a VM data source for every metric name the client
	 * returns. The client calls that list VIFs and metrics are not caught here, so their
	 * exceptions leave startDatacollection through its finally block.
	 */
	private void getNetworkDetailsOfVM(XenConnection connection, VM vm, DefaultTableModel networkTableModel, Map<String, String> networkMap,String vmHostName) {
		EUMLog.log("DEBUG","[XenServerVM] inside getNetworkDetailsOfVM ");
		String[] columnNames = { "Name", "MACAddress", "UUID", "Network", "IPAddress", "DataTransmitRate", "DataReceivedRate", "DataTrasmitErrors", "DataReceivedErrors", "MTU", "Active", "ioReadKbs", "ioWriteKbs", "QosAlgorithmType", "StatusCode", "StatusDetail" };
		for (String columnName : columnNames) {
			networkTableModel.addColumn(columnName);
		}
		networkTableModel.addRow(columnNames);
		Map<VIF, VIF.Record> vifRecords = connection.getClient().getVIFForVM(vm);
		List<String> vifMetrics = connection.getClient().getNetworkMetrics();
		for (VIF.Record vifRecord : vifRecords.values()) {
			String device = vifRecord.device;
			Map<String, String> counterValueMap = new HashMap<String, String>();
			for (String param : vifMetrics) {
				// Data source names are built as "vif_<device>_<param>", so device "0" with param
				// "tx" queries "vif_0_tx".
				String dataSource = new StringBuffer().append("vif_").append(device).append("_").append(param).toString();
				Double val = Double.valueOf(0.0D);
				try {
					val = Double.valueOf(vm.queryDataSource(connection.getConnection(), dataSource));
					EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] ,Device : " + device + "\tPARAM :: " + param + "\tvalue :: " + val);
				} catch (Types.InternalError ie) {
					EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Data Source : " + param + " is not available.");
				} catch (Types.InvalidValue e) {
					EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Invalid value for param :" + param + "\nError Message :" + e.getMessage());
				} catch (Exception e) {
					EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Exception in getting value for Device : " + device + "\tPARAM :: " + param + "\tvalue :: " + val + "\nError Message :" + e.getMessage());
				}
				// Every listed metric gets an entry, and a failed query stores "0.0" rather than
				// leaving it out.
				counterValueMap.put(param, val.toString());
			}
			networkTableModel.addRow(getNetworkValues(connection, vifRecord, counterValueMap,networkMap, columnNames.length,vmHostName));
		}
	}

	/**
	 * Builds a row in the column order fixed by the caller's columnNames, so length must match
	 * that array and the indexes below must stay in step with it.
	 */
	private String[] getNetworkValues(XenConnection connection, VIF.Record vifRecord, Map<String, String> counterValueMap,Map<String, String> networkMap, int length,String vmHostName) {
		String[] toRet = new String[length];
		// The Name column is the device number prefixed with "Device", for example "Device0".
		toRet[0] = ("Device" + vifRecord.device);
		toRet[1] = vifRecord.MAC;
		toRet[2] = vifRecord.uuid;
		String networkName = "";
		double ioReadKbs = 0.0D;
		double ioWriteKbs = 0.0D;
		try {
			// The network name and I/O rates are read in one try, so a metrics failure after the
			// name lookup keeps the name but leaves both rates at 0.0.
			networkName = vifRecord.network.getNameLabel(connection.getConnection());
			VIFMetrics.Record vifMetricRecord = vifRecord.metrics.getRecord(connection.getConnection());
			ioReadKbs = vifMetricRecord.ioReadKbs.doubleValue();
			ioWriteKbs = vifMetricRecord.ioWriteKbs.doubleValue();
		} catch (Exception e) {
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]  Error while getting the IO Read/Write metrics for VIF device :" + vifRecord.device + "\nError Message :" + e.getMessage());
		}
		toRet[3] = networkName;
		String ipAddress = "";
		if (networkMap != null) {
			// Guest-reported addresses are keyed as "<device>/ip", for example "0/ip". A missing
			// key or a null map leaves the column empty.
			String key = vifRecord.device + "/ip";
			String guestIpAddress = networkMap.get(key);
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]  key:" + key + "\tValue:" + guestIpAddress);
			if (guestIpAddress != null) {
				ipAddress = guestIpAddress;
			}
		}
		toRet[4] = ipAddress;
		// The rate and error columns read fixed metric names. If the client's metric list lacks
		// one, its cell is an empty string rather than "0.0".
		toRet[5] = (counterValueMap.get("tx") != null ? counterValueMap.get("tx") : "");
		toRet[6] = (counterValueMap.get("rx") != null ? counterValueMap.get("rx") : "");
		toRet[7] = (counterValueMap.get("tx_errors") != null ? counterValueMap.get("tx_errors") : "");
		toRet[8] = (counterValueMap.get("rx_errors") != null ? counterValueMap.get("rx_errors") : "");
		toRet[9] = Long.toString(vifRecord.MTU.longValue());
		toRet[10] = (vifRecord.currentlyAttached.booleanValue() ? "Yes" : "No");
		toRet[11] = Double.toString(ioReadKbs);
		toRet[12] = Double.toString(ioWriteKbs);
		toRet[13] = vifRecord.qosAlgorithmType;
		toRet[14] = Long.toString(vifRecord.statusCode.longValue());
		toRet[15] = vifRecord.statusDetail;
		return toRet;
	}
}

/*
 * Builds a snapshot of network inventory through a chain of REST calls. collectData first fetches
 * the device list, then per-device details and interface lists keyed by each device's ipaddress,
 * then details for every interface name found. Each response is parsed with Jackson and trimmed
 * and re-labelled by FilterData. Each stage saves its result as JSON in reportFolder, as
 * device_list, device_details, interface_list and interface_details. Failures inside a stage are
 * logged and skip only the affected item, so later stages work with whatever was collected.
 */
package com.calvodex.eum.network.datacollection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkDataCollector {

    /**
     * Fetches a summary for each named interface across all devices. Results are keyed only by
     * interface name, so equal names on different devices overwrite each other. Entries without a
     * name, empty responses and failed parses are skipped.
     */
    public static Map<String, Object> collectInterfaceDetails(Map<String, List<Map<String, Object>>> interfaceList, String reportFolder) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            RestAPIClient client = new RestAPIClient();
            ObjectMapper mapper = new ObjectMapper();
            for (Map.Entry<String, List<Map<String, Object>>> entry : interfaceList.entrySet()) {
                List<Map<String, Object>> interfaceListPerDevice = entry.getValue();
                for (Map<String, Object> intface : interfaceListPerDevice) {
                    if (intface.containsKey("name")) {
                        try {
                            String interfaceName = (String) intface.get("name");
                            String interfaceDetailString = client.getInterfaceSummary(interfaceName);
                            if (!interfaceDetailString.isEmpty()) {
                                Map<String, Object> interfaceDetailMap = mapper.readValue(interfaceDetailString, new TypeReference<Map<String, Object>>() {
                                });
                                FilterData filter = new FilterData();
                                filter.removeFieldsFromInterfaceDetails(interfaceDetailMap);
                                filter.updateInterfaceField(interfaceDetailMap);
                                resultMap.put(interfaceName, interfaceDetailMap);
                            }
                        } catch (Exception e) {
                            EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception in interface details");
                        }
                    }
                }
                // This write sits inside the device loop, so interface_details is rewritten after
                // each device with everything gathered so far. The last write holds the full map.
                String jsonString = mapper.writeValueAsString(resultMap);
                NetUtils.writeCollectedData(reportFolder + "/interface_details", jsonString);

            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception in interface details");
            e.printStackTrace();
        }
        return resultMap;
    }


    /**
     * Returns each device's filtered interface list, keyed by its ipaddress. Devices without that
     * key, or with an empty or unparsable response, are left out. The interface_list file is
     * written once after the loop, even when the map is empty.
     */
    public static Map<String, List<Map<String, Object>>> collectListInterfaceOfDevice(List<Map<String, Object>> deviceList, String reportFolder) {
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<String, List<Map<String, Object>>>();
        String deviceId = null;
        try {
            RestAPIClient client = new RestAPIClient();
            ObjectMapper mapper = new ObjectMapper();
            for (Map<String, Object> device : deviceList) {
                if (device.containsKey("ipaddress")) {
                    try {
                        deviceId = (String) device.get("ipaddress");
                        String interfaceString = client.getInterfaces(deviceId);
                        if (!interfaceString.isEmpty()) {
                            List<Map<String, Object>> interfaceList = mapper.readValue(interfaceString, new TypeReference<List<Map<String, Object>>>() {
                            });
                            FilterData filter = new FilterData();
                            filter.removeFieldsFromInterfaceList(interfaceList);
                            filter.updateId(interfaceList, "interfaces");
                            resultMap.put(deviceId, interfaceList);
                        }
                    } catch (Exception e) {
                        EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception In Interface List collection");
                    }
                }
            }
            String jsonString = mapper.writeValueAsString(resultMap);
            NetUtils.writeCollectedData(reportFolder + "/interface_list", jsonString);
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception in interface list collection");
            e.printStackTrace();
        }
        return resultMap;
    }


    /**
     * Fetches a summary for each device with an ipaddress and keys it by that address. After
     * fields are removed, any dials value is passed to updateDialId together with the address. A
     * failure on one device is logged and the loop moves on.
     */
    public static Map<String, Object> collectDeviceDetails(List<Map<String, Object>> deviceList, String reportFolder) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        String deviceId = null;
        try {
            RestAPIClient client = new RestAPIClient();
            ObjectMapper mapper = new ObjectMapper();
            for (Map<String, Object> device : deviceList) {
                if (device.containsKey("ipaddress")) {
                    try {
                        deviceId = (String) device.get("ipaddress");
                        String deviceDetailsString = client.getDeviceSummary(deviceId);
                        if (!deviceDetailsString.isEmpty()) {
                            Map<String, Object> deviceDetailsMap = mapper.readValue(deviceDetailsString, new TypeReference<Map<String, Object>>() {
                            });
                            FilterData filter = new FilterData();
                            filter.removeFieldsFromDeviceDetails(deviceDetailsMap);
                            if (deviceDetailsMap.containsKey("dials")) {
                                filter.updateDialId(deviceDetailsMap.get("dials"), deviceId);
                            }
                            resultMap.put(deviceId, deviceDetailsMap);
                        }
                    } catch (Exception e) {
                        EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception in Device Details");
                    }
                }
            }
            String jsonString = mapper.writeValueAsString(resultMap);
            NetUtils.writeCollectedData(reportFolder + "/device_details", jsonString);

        } catch (Exception e) {
            EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception in device details");
            e.printStackTrace();
        }
        return resultMap;
    }


    /**
     * Parses the device list response, then filters it, strips fields and assigns IDs with the
     * "devices" label. The device_list file is written only when the response is non-empty. On an
     * empty response or an exception it returns an empty list, which makes collectData stop.
     */
    public static List<Map<String, Object>> collectListDevice(String reportFolder) {
        List<Map<String, Object>> resultDeviceList = new ArrayList<Map<String, Object>>();
        try {
            RestAPIClient client = new RestAPIClient();
            String deviceString = client.listDevices();
            if (!deviceString.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                List<Map<String, Object>> deviceList = mapper.readValue(deviceString, new TypeReference<List<Map<String, Object>>>() {
                });
                FilterData filter = new FilterData();
                resultDeviceList = filter.filterDeviceList(deviceList);
                filter.removeFieldsFromDeviceList(resultDeviceList);
                filter.updateId(resultDeviceList, "devices");
                String jsonString = mapper.writeValueAsString(resultDeviceList);
                NetUtils.writeCollectedData(reportFolder + "/device_list", jsonString);

            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception in list Device");
            e.printStackTrace();
        }
        return resultDeviceList;
    }

    /**
     * Returns false only when the device list is empty or an unexpected exception occurs. Empty
     * device details are just logged. An empty interface map ends the run early with true, so
     * interface details are never requested and no interface_details file is written.
     */
    public static boolean collectData(String reportFolder) {
        try {
            List<Map<String, Object>> deviceList = collectListDevice(reportFolder);
            if (deviceList.size() == 0) {
                EUMLog.log("AGENT", "[ NetWork Data Collector ] : No Data Found For Device List");
                return false;
            }
            Map<String, Object> deviceDetails = collectDeviceDetails(deviceList, reportFolder);
            if (deviceDetails.isEmpty()) {
                EUMLog.log("AGENT", "[ NetWork Data Collector ] : No Data Found For Device Details");
            }
            Map<String, List<Map<String, Object>>> interfaceList = collectListInterfaceOfDevice(deviceList, reportFolder);
            if (interfaceList.isEmpty()) {
                EUMLog.log("AGENT", "[ NetWork Data Collector ] : No Data Found For Interface List");
                return true;
            }
            Map<String, Object> interfaceDetails = collectInterfaceDetails(interfaceList, reportFolder);
            if (interfaceDetails.isEmpty()) {
                EUMLog.log("AGENT", "[ NetWork Data Collector ] : No Data Found For Interface Details");
            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ NetWork Data Collector ] : Exception In Data Collection");
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

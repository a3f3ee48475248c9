/*
 * Prunes and annotates device, interface and dial data held as nested maps. Device lists are
 * narrowed to supported categories. Unwanted keys are removed through removeDataFromMap, using key
 * paths that the shared ObjectMapper parses from JSON text. Size strings such as "1.5 K" are
 * turned into numbers, and each node gets an "s247Id" looked up in the id maps returned by
 * NetUtils.getStite24x7Ids. Most methods change the maps passed in and log exceptions instead of
 * passing them on.
 */
package com.calvodex.eum.network.datacollection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FilterData {
	/**
	 * Used only to parse the key lists that the remove and update methods build as JSON text.
	 */
	private ObjectMapper mapper;
	/**
	 * Checked with String.matches, so the lower-cased category must equal one of the three words
	 * as a whole: "Routers" passes, but "router" or "core routers" does not.
	 */
	private static final String supportedCategory = "routers|switches|firewalls";
	
	public  FilterData(){
		mapper = new ObjectMapper();
	}
	public FilterData(ObjectMapper mapper){
		this.mapper = mapper;
	}
	/**
	 * Returns a new list holding the same device maps, in input order, for devices whose category
	 * is supported and whose numericStatus is present and not the string "7". Devices without
	 * either key are dropped. A null or non-String category throws inside the try, so that device
	 * is logged and skipped. The input list itself is not changed.
	 */
	public List<Map<String,Object>> filterDeviceList(List<Map<String,Object>> deviceList){
		List<Map<String,Object>> newDeviceList = new ArrayList<Map<String,Object>>();
		for(Map<String,Object> device : deviceList){
			try{
				if(device.containsKey("category")){
					String category = (String) device.get("category");
					if(category.toLowerCase().matches(supportedCategory)){
					 if(device.containsKey("numericStatus")){
						 // equals compares against the String "7", so a numeric 7 stored as an
						 // Integer does not match and the device is kept.
						 if(!device.get("numericStatus").equals("7")){
							 newDeviceList.add(device);
						 }
					 }
					}
				}
			}catch(Exception e){
				EUMLog.log("AGENT", "[ Filter Data ] : Exception in Filter Device List");
			}
		} return newDeviceList;
	}
	
	/**
	 * The lookup key depends on type: "ipaddress" for devices, "name" for interfaces, "pdName" for
	 * dials. Every node that has that key gets "s247Id" set to the mapped id as a string, or "-1"
	 * when idMap has no entry. Nodes without the key are left as they are. For an unknown type the
	 * key stays "", so only nodes with an empty-string key are touched.
	 */
	public void updateSite24x7Id(List<Map<String, Object>> nodeList, Map<String, Object> idMap,String type){
		String key = "";
		String id = "-1";
		if(type.equals("devices")){
			key = "ipaddress";
		}else if(type.equals("interfaces")){
			key = "name";
		}else if(type.equals("dials")){
			key = "pdName";
		}
		for(Map<String,Object> node : nodeList){
			try{
				// Reset for each node so that a miss never carries over the previous node's id.
				id = "-1";
				if(node.containsKey(key)){
					// A non-String value throws ClassCastException here, so the node is logged and
					// skipped without an s247Id.
					String value = (String)node.get(key);
					if(idMap.containsKey(value)){
						id = idMap.get(value).toString();
					}
					node.put("s247Id", id);
				}
			}catch(Exception e){
				EUMLog.log("AGENT", "[ Filter Data ] : Exception in updating site 24x7 Id");
			}
		}
	}
	
	/**
	 * Picks the id map for type from NetUtils.getStite24x7Ids. When there is none, an empty map is
	 * passed on, so every node with the lookup key ends up with "-1".
	 */
	public void updateId(List<Map<String,Object>> resultList,String type){
		try{
			Map<String, Map<String, Object>> tempIdMap = NetUtils.getStite24x7Ids();
			Map<String,Object> idMap = new HashMap<String,Object>();
			if(tempIdMap.containsKey(type)){
				idMap = tempIdMap.get(type);
			}
			updateSite24x7Id(resultList, idMap,type);
		}catch(Exception e){
			EUMLog.log("AGENT", "Exception In Update Data");
			e.printStackTrace();
		}
	}
	
	/**
	 * If "dials" or the ipAddress entry is absent, or is not a Map, the empty default map makes
	 * every dial in the list get "-1".
	 */
	@SuppressWarnings("unchecked")
	public void updateDialId(Object dialsValue,String ipAddress){
		if(dialsValue instanceof List){
			List<Map<String,Object>> dialList = (List<Map<String, Object>>) dialsValue;
			Map<String,Object> idMap = new HashMap<String,Object>();
			Map<String, Map<String, Object>> idMapss = NetUtils.getStite24x7Ids();
			// Dial ids are nested one level deeper, under the device ip address. A dialsValue that
			// is not a List is ignored.
			if(idMapss.containsKey("dials")){
				Map<String,Object> idMaps = idMapss.get("dials");
				if(idMaps.containsKey(ipAddress)){
					Object obj = idMaps.get(ipAddress);
					if(obj instanceof Map){
						idMap = (Map<String, Object>) obj;
					}
				}
			}
			updateSite24x7Id(dialList, idMap, "dials");
		}
	}
	
	/**
	 * Each removal path here is a one-element list, so every listed key is removed from the top
	 * level only. Router graphs are then cut down to their latest point, and responseTime is
	 * replaced by NetUtils.getIntegerPart of its string value. An exception after the removals
	 * leaves them applied; it is logged, not thrown.
	 */
	public void removeFieldsFromDeviceDetails(Map<String, Object> deviceDetails) throws Exception{
		String sep = "\"], [\"";
		StringBuilder sb = new StringBuilder();
		try{
			sb.append("[[\"").append("statusImg").append(sep).append("isMSSQLEnabled").append(sep);
			sb.append("statusPollEnabled").append(sep).append("Encoding").append(sep).append("hardDiskSize").append(sep);
			sb.append("isVMWare").append(sep).append("customLinks").append(sep);
			sb.append("isExchangeEnabled").append(sep).append("isvCenter").append(sep).append("isNetFlowEnabled").append(sep).append("hardwareData").append("\"]]");
			// Parses to [["statusImg"], ["isMSSQLEnabled"], ...], one path per key, in the form
			// removeDataFromMap takes.
			List<List<String>> keyLists = mapper.readValue(sb.toString(),
					new TypeReference<List<List<String>>>() {});
			for(List<String> keyList : keyLists){
				deviceDetails = removeDataFromMap(deviceDetails,keyList);
			}
			if(deviceDetails.containsKey("category")){
				// Exact, case-sensitive match on "Router", unlike the lower-cased category check
				// in filterDeviceList.
				if(deviceDetails.get("category").equals("Router")){
					if(deviceDetails.containsKey("routergraphs")){
					try{
							filterRouterGrapthData(deviceDetails.get("routergraphs"));
						}catch(Exception e){
							// If the graph data cannot be reduced, the whole routergraphs entry is
							// dropped rather than sent in part.
							deviceDetails.remove("routergraphs");
						}
					}
				}
			}
			if(deviceDetails.containsKey("responseTime")){
				// The cast requires a String; any other type throws and is only logged by the
				// outer catch.
				deviceDetails.put("responseTime", NetUtils.getIntegerPart((String)deviceDetails.get("responseTime")));
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] : Exception In Remove Field Device Details");
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects a map of maps of point lists, e.g. {g: {s: [{x:10,y:5},{x:30,y:7},{x:20,y:9}]}}.
	 * Each list is replaced in place by a copy of the point with the largest "x", here {x:30,y:7}.
	 * Only HashMap instances are walked at the first two levels. Any failure is logged and
	 * rethrown as a plain Exception so the caller can drop the data.
	 */
	@SuppressWarnings("unchecked")
	private void filterRouterGrapthData(Object routerGraphs) throws Exception{
		Map<String,Object> routerGraphMap = null; Map<String,Object> subRouterGraphMap = null;
		List<Object> routerGrapthList = null; Map<String,Long> listDataMap = null;
		TreeMap<Long,Map<String,Long>> sortedData = null;
		try{
			if(routerGraphs instanceof HashMap){
					routerGraphMap = (Map<String, Object>) routerGraphs;
					for(Map.Entry<String, Object> entry : routerGraphMap.entrySet()){
						Object subRouterGraphs = entry.getValue();
						if(subRouterGraphs instanceof HashMap){
							subRouterGraphMap = (Map<String, Object>) subRouterGraphs;
							for(Map.Entry<String,Object> subEntry : subRouterGraphMap.entrySet()){
								String sSKey = subEntry.getKey();
								Object subSubRouterGraphs = subEntry.getValue();
								// Created anew for each series so that points from one list never
								// mix with the next.
								sortedData = new TreeMap<Long,Map<String,Long>>();
								if(subSubRouterGraphs instanceof List){
									routerGrapthList = (List<Object>) subSubRouterGraphs;
									for(Object listData : routerGrapthList){
										if(listData instanceof Map){
											listDataMap = (Map<String, Long>) listData;
											for(Map.Entry<String,Long> data : listDataMap.entrySet()){
												if(data.getKey().equals("x")){
													// Points that share an "x" value overwrite each
													// other, so the later one in the list wins.
													sortedData.put(data.getValue(), listDataMap);
												}
											}
										}
									}
								}
								// keep only the point with the latest "x" value
								HashMap<String, Long> map = new HashMap<String, Long>();
								// An empty series, one without "x" values, or a value that is not
								// a List leaves sortedData empty. In that case lastEntry() is null
								// and the NullPointerException reaches the catch below.
								map.putAll(sortedData.lastEntry().getValue());
								// The key already exists, so this put only replaces a value and
								// does not disturb the entry-set iteration.
								subRouterGraphMap.put(sSKey, map);
							}
						}
					}
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] :Exception in filterting graph data");
			e.printStackTrace();
			throw new Exception("filter graph error");
		}
	}

	/**
	 * Removes adminStateImg, operStateImg and ifAlias from the top level of one interface's
	 * details.
	 */
	public void removeFieldsFromInterfaceDetails(Map<String, Object> interfaceDetails) throws Exception{
		String sep = "\"], [\"";
		StringBuilder sb = new StringBuilder();
		try{
			sb.append("[[\"").append("adminStateImg").append(sep).append("operStateImg").append(sep).append("ifAlias").append("\"]]");
			List<List<String>> keyLists = mapper.readValue(sb.toString(),
					new TypeReference<List<List<String>>>() {});
			for(List<String> keyList : keyLists){
				interfaceDetails = removeDataFromMap(interfaceDetails,keyList);
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] :Exception In Removing Field From Interface Details");
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts the listed traffic and speed fields from text such as "20 M" to numbers via
	 * getUpdateValue, skipping absent keys. A non-String value throws ClassCastException, which
	 * ends the loop and leaves later keys unconverted.
	 */
	public void updateInterfaceField(Map<String, Object> interfaceDetails) throws Exception{
		String sep = "\", \"";
		StringBuilder sb = new StringBuilder();
		try{
			sb.append("[\"").append("avgInPackets").append(sep).append("avgOutPackets").append(sep).append("ifSpeedIn").append(sep);
			sb.append("ifSpeedOut").append(sep).append("inTraffic").append(sep).append("outTraffic").append(sep).append("rstime").append(sep);
			sb.append("trafficCounter").append("\"]");
			List<String> keyLists = mapper.readValue(sb.toString(),
					new TypeReference<List<String>>() {});
			for(String key : keyLists){
				if(interfaceDetails.containsKey(key)){
					interfaceDetails.put(key, getUpdateValue((String) interfaceDetails.get(key)));
				}
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] : Exception In Update Interface Details");
			e.printStackTrace();
		}
	}

	/**
	 * Removes imagePath and adminStateImg from each interface. An exception stops processing of
	 * the remaining interfaces.
	 */
	public void removeFieldsFromInterfaceList(List<Map<String, Object>> interfaceList) throws Exception {
		String sep = "\"], [\"";
		StringBuilder sb = new StringBuilder();
		try{
			sb.append("[[\"").append("imagePath").append(sep).append("adminStateImg").append("\"]]");
			List<List<String>> keyLists = mapper.readValue(sb.toString(),
					new TypeReference<List<List<String>>>() {});
			for(Map<String,Object> interfaces : interfaceList){
				for(List<String> keyList : keyLists){
					interfaces = removeDataFromMap(interfaces,keyList);
				}
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] : Exception In Removing Fields from Interface List");
			e.printStackTrace();
		}
	}

	/**
	 * Removes the top-level "status" key from every device map, reusing the single path ["status"]
	 * for all devices.
	 */
	public void removeFieldsFromDeviceList(List<Map<String, Object>> deviceList) throws Exception {
		StringBuilder sb = new StringBuilder();
		try{
			sb.append("[\"").append("status").append("\"]");
			List<String> keyList = mapper.readValue(sb.toString(),
					new TypeReference<List<String>>() {});
			for(Map<String,Object> device : deviceList){
				device = removeDataFromMap(device,keyList);
			}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] : Exception In Removing Fields from Device List");
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks keyList as a path: every key but the last must lead to a nested Map, and the last key
	 * is removed from the innermost one. For ["a","b"] and {a:{b:1,c:2}}, the result is {a:{c:2}}.
	 * If a step is missing or is not a Map, nothing is removed. The same dataMap object is
	 * returned, changed in place, and an empty keyList leaves it untouched.
	 */
	public Map<String,Object> removeDataFromMap(Map<String,Object> dataMap, List<String> keyList) throws Exception{
		Map<?,?> tempMap = dataMap;
		int index = 1;
		try{
		for(Object key : keyList){
			// index counts from 1, so it equals size() on the last key.
			if(index == keyList.size()){
				if(tempMap != null && tempMap.containsKey(key)){
					tempMap.remove(key);
				}
			}else{
				if(tempMap != null && tempMap.containsKey(key)){
					Object obj = tempMap.get(key);
					if(obj instanceof Map){
						tempMap = (Map<?,?>) tempMap.get(key);
					}else{
						return dataMap;
					}
				}else{
					return dataMap;
				}
			}
			index++;
		}
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] : Exception In Remove Field");
			e.printStackTrace();
		}
		return dataMap;
	}
	
	/**
	 * Splits on a single space and converts only input with exactly two parts. The number is
	 * scaled by a power of 1024 for a unit starting with b, k, m or g; any other unit scales by 1.
	 * "1.5 K" gives 1.5*1024 = 1536.0 as a Double, and "20 M" gives 20*1048576 = 20971520 as a
	 * Long. Any other shape, or a number that does not parse, returns Integer 0. A null argument
	 * throws before the try.
	 */
	public Object getUpdateValue(String mapField){
		long multiplier = 1; Object value = new Integer(0);
		String[] parts = mapField.split(" ");
		try{
		if (parts.length == 2) {
     	   char ch = parts[1].toLowerCase().charAt(0);
     	   if (ch == 'b') {
     	      multiplier = 1L;       
     	   }
     	   else if (ch == 'k') {
     	      multiplier = 1024L;
     	   }
     	   else if (ch == 'm') {
     	      multiplier = 1024L * 1024;
     	   }
     	   else if (ch == 'g') {
     	      multiplier = 1024L * 1024 * 1024;
     	   }
     	    // A decimal point selects Double arithmetic; otherwise the Long result keeps integer
     	    // precision.
     	    if(parts[0].contains(".")){
     	    	 value = Double.valueOf(parts[0])*multiplier;
     	    }else{
     	    	 value = Long.valueOf(parts[0]) * multiplier;
     	    }
        }
		}catch(Exception e){
			EUMLog.log("AGENT", "[ Filter Data ] : Exception in changing Metric");
			e.printStackTrace();
		}
		return value;
	}	
}

/*
 * Turns the hardware readings held by an ESXHardwareMetrics object, plus identifiers from a config
 * table, into one newline-separated text payload of key=value lines followed by tables whose
 * columns are split by "\t|". format is the only public entry point. It writes header keys, then
 * either an error block or host details with a bus adapter table, then sorts the numeric sensors
 * into per-type tables, then writes the counters, and finally places the sensor tables after the
 * counters. The sorting pass must run before the counters are written, because that pass and
 * getHealthforStatus call the increment methods on the shared metrics object that
 * appendSensorCount then reads. The metrics object is both input and output: each type's list of
 * sensor names is also handed back to it.
 */
package com.calvodex.eum.vmware.hardware.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Each instance formats one metrics object. Nothing here resets the counters it increments, so
 * calling format twice on one instance calls every increment method a second time.
 */
public class ESXHardwareMetricFormatter {

	/**
	 * Source of all readings, and also written to during formatting: counters are incremented on
	 * it and per-type name lists are added to it.
	 */
	private ESXHardwareMetrics esxHardwareMetrics;
	/**
	 * Raw table read for the keys "mid", "locid", "ct" and "name". A missing key prints as the
	 * text "null", because StringBuilder.append(Object) and String.valueOf write null that way.
	 */
	private Hashtable esxConfig;
	
	private static final String  LINESEPERATOR="\n";
        /**
         * Column separator for every table header and row, a tab then a pipe, so a five-value row
         * carries four separators.
         */
        private static final String  CREDENTIAL_SEPERATOR="\t|";
        private static final String  EMPTY_STRING="";
        
        /**
         * Bus table markers and header. The header lists four columns, but a row can carry five or
         * six when optional bus fields are present (see appendhostBusInfo).
         */
        private static final String BUSADAPTER_START="<--table busdetails  starts-->"+LINESEPERATOR;
	private static final String BUS_ADAPTER_FORMAT="Name"+CREDENTIAL_SEPERATOR+"pic"+CREDENTIAL_SEPERATOR+"driver"+CREDENTIAL_SEPERATOR+"status"+LINESEPERATOR;
	private static final String BUS_ADAPTER_END="<--table busdetails ends-->"+LINESEPERATOR;
        
        
        /**
         * Compared case-insensitively in getHealthforStatus, so "GREEN" and "Green" also count as
         * green.
         */
        private static final String STATUS_GREEN="green";
        private static final String STATUS_YELLOW="yellow";
        private static final String STATUS_RED="red";
        
        
        /**
         * Type labels are matched against the lowercased sensor type, so each must stay all
         * lowercase; a label with an uppercase letter could never match. Each type gets a start
         * marker, a header row and an end marker, and the header's five columns line up with the
         * rows built in appendSensorInfo, only the last column name differing by type.
         */
        private static final String POWER_SENSOR = "power";
        private static final String POWER_SENSOR_DETAILS_START="<--table Power starts-->"+LINESEPERATOR;
	private static final String POWER_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"power_sensor_message"+LINESEPERATOR;
	private static final String POWER_SENSOR_DETAILS_END="<--table Power ends-->"+LINESEPERATOR;
	
        private static final String FAN_SENSOR = "fan";
        private static final String FAN_SENSOR_DETAILS_START="<--table Fan starts-->"+LINESEPERATOR;
	private static final String FAN_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"fan_sensor_message"+LINESEPERATOR;
	private static final String FAN_SENSOR_DETAILS_END="<--table Fan ends-->"+LINESEPERATOR;
	
        private static final String TEMPERATURE_SENSOR = "temperature";
        private static final String TEMPERATURE_SENSOR_DETAILS_START="<--table Temperature starts-->"+LINESEPERATOR;
	private static final String TEMPERATURE_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"temperature_sensor_message"+LINESEPERATOR;
	private static final String TEMPERATURE_SENSOR_DETAILS_END="<--table Temperature ends-->"+LINESEPERATOR;
        
        private static final String VOLTAGE_SENSOR = "voltage";
        private static final String VOLTAGE_SENSOR_DETAILS_START="<--table Voltage starts-->"+LINESEPERATOR;
	private static final String VOLTAGE_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"voltage_sensor_message"+LINESEPERATOR;
	private static final String VOLTAGE_SENSOR_DETAILS_END="<--table Voltage ends-->"+LINESEPERATOR;
       
        
        private static final String MEMORY_SENSOR = "memory";
        private static final String MEMORY_SENSOR_DETAILS_START="<--table Memory starts-->"+LINESEPERATOR;
	private static final String MEMORY_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"memory_sensor_message"+LINESEPERATOR;
	private static final String MEMORY_SENSOR_DETAILS_END="<--table Memory ends-->"+LINESEPERATOR;
        
        private static final String BATTERY_SENSOR = "battery";
        private static final String BATTERY_SENSOR_DETAILS_START="<--table Battery starts-->"+LINESEPERATOR;
	private static final String BATTERY_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"battery_sensor_message"+LINESEPERATOR;
	private static final String BATTERY_SENSOR_DETAILS_END="<--table Battery ends-->"+LINESEPERATOR;
        
        private static final String WATCH_DOG_SENSOR = "watchdog";
        private static final String WATCH_DOG_SENSOR_DETAILS_START="<--table Watchdog starts-->"+LINESEPERATOR;
	private static final String WATCH_DOG_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"watchdog_sensor_message"+LINESEPERATOR;
	private static final String WATCH_DOG_SENSOR_DETAILS_END="<--table Watchdog ends-->"+LINESEPERATOR;
   
        private static final String STORAGE_SENSOR = "storage";
        private static final String STORAGE_SENSOR_DETAILS_START="<--table Storage starts-->"+LINESEPERATOR;
	private static final String STORAGE_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"storage_sensor_message"+LINESEPERATOR;
	private static final String STORAGE_SENSOR_DETAILS_END="<--table Storage ends-->"+LINESEPERATOR;
       
         private static final String SYSTEM_BOARD_SENSOR = "systemboard";
        private static final String SYSTEM_BOARD_SENSOR_DETAILS_START="<--table systemboard starts-->"+LINESEPERATOR;
	private static final String SYSTEM_BOARD_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"systemboard_sensor_message"+LINESEPERATOR;
	private static final String SYSTEM_BOARD_SENSOR_DETAILS_END="<--table systemboard ends-->"+LINESEPERATOR;
       
        private static final String BIOS_SENSOR = "bios";
        private static final String BIOS_SENSOR_DETAILS_START="<--table bios starts-->"+LINESEPERATOR;
	private static final String BIOS_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"bios_sensor_message"+LINESEPERATOR;
	private static final String BIOS_SENSOR_DETAILS_END="<--table bios ends-->"+LINESEPERATOR;
       
        private static final String CABLE_SENSOR = "cable";
        private static final String CABLE_SENSOR_DETAILS_START="<--table cable starts-->"+LINESEPERATOR;
	private static final String CABLE_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"cable_sensor_message"+LINESEPERATOR;
	private static final String CABLE_SENSOR_DETAILS_END="<--table cable ends-->"+LINESEPERATOR;
       
       
        private static final String PROCESSOR_SENSOR = "processor";
        private static final String PROCESSOR_SENSOR_DETAILS_START="<--table Processor starts-->"+LINESEPERATOR;
	private static final String PROCESSOR_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"processor_sensor_message"+LINESEPERATOR;
	private static final String PROCESSOR_SENSOR_DETAILS_END="<--table Processor ends-->"+LINESEPERATOR;
        
        /**
         * "other" is a literal type label matched like the rest, not a fallback; a type with no
         * matching label goes to the switch's default branch and is dropped.
         */
        private static final String OTHER_SENSOR = "other";
        private static final String OTHER_SENSOR_DETAILS_START="<--table other starts-->"+LINESEPERATOR;
	private static final String OTHER_SENSOR_DETAILS_FORMAT="Name"+CREDENTIAL_SEPERATOR+"Value"+CREDENTIAL_SEPERATOR+"Status"+CREDENTIAL_SEPERATOR+"units"+CREDENTIAL_SEPERATOR+"other_sensor_message"+LINESEPERATOR;
	private static final String OTHER_SENSOR_DETAILS_END="<--table other ends-->"+LINESEPERATOR;
   
	
	/**
	 * Stores both references as given, without null checks, so a null argument only fails once
	 * format dereferences it.
	 */
	public ESXHardwareMetricFormatter(ESXHardwareMetrics esxHardwareMetrics, Hashtable esxConfig) {
		this.esxHardwareMetrics=esxHardwareMetrics;
		this.esxConfig=esxConfig;
	}

	/**
	 * isDiscovery only adds one "discovery=true" line after the header keys and changes nothing
	 * else. Output order is: header keys, the error or host block, counters, then the sensor
	 * tables.
	 */
	public String format(boolean isDiscovery) {
		
		StringBuilder toReturn=new StringBuilder();
		
		
		// The first four lines are written in every case, whatever the availability.
		toReturn.append("mid=").append(esxConfig.get("mid")).append(LINESEPERATOR);
		toReturn.append("locid=").append(esxConfig.get("locid")).append(LINESEPERATOR);
		toReturn.append("ct=").append(String.valueOf(esxConfig.get("ct"))).append(LINESEPERATOR);
		// The monitor type is fixed for every payload this class produces.
		toReturn.append("mt=").append("VMWAREESX_HARDWARE").append(LINESEPERATOR);

		
		if(isDiscovery){
			toReturn.append("discovery=true").append(LINESEPERATOR);
		}
		
		
		// Only exactly 0 takes the error branch; any other value, such as 2 or -1, is reported as
		// availability=1 with full host details.
		if(esxHardwareMetrics.getAvailability()==0){
			// The error branch writes no NAME, basic info or bus table, yet the sensor tables and
			// counters below are still produced from whatever sensors the metrics object holds.
			toReturn.append("error_code=").append(esxHardwareMetrics.getErrorCode()).append(LINESEPERATOR);
			toReturn.append("availability=").append(0).append(LINESEPERATOR);
		}else{
			toReturn.append("NAME=").append(esxConfig.get("name")).append(LINESEPERATOR);
			toReturn.append("availability=").append(1).append(LINESEPERATOR);
			appendBasicInfo(toReturn);
			appendhostBusInfo(toReturn);
		}
		// Must run before appendSensorCount: this pass performs the type and health increments,
		// and swapping the two calls would print the counters as they stood before this pass.
		String sensorInformation = appendSensorInfo();
		appendSensorCount(toReturn);
		
		// The sensor tables come after the counters because sensorInformation is concatenated
		// last, not written into the builder.
		return toReturn.toString()+sensorInformation;
	}
	
	
	/**
	 * Writes every counter as a key=value line. The values include all increments made so far on
	 * the metrics object, including those from the sensor pass just run.
	 */
	private void appendSensorCount(StringBuilder toReturn) {
		
		// getHealthforStatus adds one to exactly one of these four counters for each numeric
		// sensor in a pass, including sensors whose type matched no label.
		toReturn.append("activesensors=").append(esxHardwareMetrics.getActiveSensorCount()).append(LINESEPERATOR);
		toReturn.append("downsensors=").append(esxHardwareMetrics.getDownSensorCount()).append(LINESEPERATOR);
		toReturn.append("criticalsensors=").append(esxHardwareMetrics.getCriticalSensorCount()).append(LINESEPERATOR);
		toReturn.append("unknownsensors=").append(esxHardwareMetrics.getUnknownSensorCount()).append(LINESEPERATOR);
		
	
		// Per-type counters only rise for sensors whose type matched a label, so their sum can be
		// lower than the sum of the four health counters.
		toReturn.append("power_count=").append(esxHardwareMetrics.getPowerSensorCount()).append(LINESEPERATOR);
		toReturn.append("fan_count=").append(esxHardwareMetrics.getFanSensorCount()).append(LINESEPERATOR);
		toReturn.append("processor_count=").append(esxHardwareMetrics.getProcessorSensorCount()).append(LINESEPERATOR);
		
		toReturn.append("voltage_count=").append(esxHardwareMetrics.getVoltageSensorCount()).append(LINESEPERATOR);
		toReturn.append("watchdog_count=").append(esxHardwareMetrics.getWatchdogSensorCount()).append(LINESEPERATOR);
		toReturn.append("other_count=").append(esxHardwareMetrics.getOtherSensorCount()).append(LINESEPERATOR);
		toReturn.append("temperature_count=").append(esxHardwareMetrics.getTemperatureSensorCount()).append(LINESEPERATOR);
		toReturn.append("battery_count=").append(esxHardwareMetrics.getBatterySensorCount()).append(LINESEPERATOR);
		toReturn.append("storage_count=").append(esxHardwareMetrics.getStorageSensorCount()).append(LINESEPERATOR);
		
		
		toReturn.append("memory_count=").append(esxHardwareMetrics.getMemorySensorCount()).append(LINESEPERATOR);
		
		toReturn.append("cable_count=").append(esxHardwareMetrics.getCableSensorCount()).append(LINESEPERATOR);
		toReturn.append("bios_count=").append(esxHardwareMetrics.getBiosSensorCount()).append(LINESEPERATOR);
		toReturn.append("systemboard_count=").append(esxHardwareMetrics.getSystemboardSensorCount()).append(LINESEPERATOR);
		toReturn.append("current_sensor_list=").append(esxHardwareMetrics.getSensorDetails().toString()).append(LINESEPERATOR);
		
		
		
	}

	/**
	 * Builds thirteen tables, one per type label. Each type has a name list and a builder seeded
	 * with its start marker and header row. A single pass over the numeric sensors fills them. The
	 * tables are then closed, the name lists are handed to the metrics object, and the tables are
	 * joined in a fixed order.
	 */
	private String appendSensorInfo() {
		
		
		// Each name list pairs with the builder below it, so addSensorTypeInformation later
		// receives the names of exactly the sensors whose rows went into that table.
		List<String> powerSensorNames = new ArrayList<>();
		
		StringBuilder powerDetails=new StringBuilder();
		powerDetails.append(POWER_SENSOR_DETAILS_START);
		powerDetails.append(POWER_SENSOR_DETAILS_FORMAT);
		
		
		List<String> fanSensorNames = new ArrayList<>();
		
		StringBuilder fanDetails=new StringBuilder();
		fanDetails.append(FAN_SENSOR_DETAILS_START);
		fanDetails.append(FAN_SENSOR_DETAILS_FORMAT);
		
		
                List<String> temperatureSensorNames = new ArrayList<>();
		
		StringBuilder temperatureDetails=new StringBuilder();
		temperatureDetails.append(TEMPERATURE_SENSOR_DETAILS_START);
		temperatureDetails.append(TEMPERATURE_SENSOR_DETAILS_FORMAT);
		
                
                List<String> memorySensorNames = new ArrayList<>();
		
		StringBuilder memoryDetails=new StringBuilder();
		memoryDetails.append(MEMORY_SENSOR_DETAILS_START);
		memoryDetails.append(MEMORY_SENSOR_DETAILS_FORMAT);
		
                
                List<String> storageSensorNames = new ArrayList<>();
		
		StringBuilder storageDetails=new StringBuilder();
		storageDetails.append(STORAGE_SENSOR_DETAILS_START);
		storageDetails.append(STORAGE_SENSOR_DETAILS_FORMAT);
                
                
                
                List<String> watchdogSensorNames = new ArrayList<>();
		
		StringBuilder watchDogDetails=new StringBuilder();
		watchDogDetails.append(WATCH_DOG_SENSOR_DETAILS_START);
		watchDogDetails.append(WATCH_DOG_SENSOR_DETAILS_FORMAT);
                
                
                List<String> batterySensorNames = new ArrayList<>();
		StringBuilder batteryDetails=new StringBuilder();
		batteryDetails.append(BATTERY_SENSOR_DETAILS_START);
		batteryDetails.append(BATTERY_SENSOR_DETAILS_FORMAT);
        
           	
           	
           	
           	
        	List<String> voltageSensorNames = new ArrayList<>();
		StringBuilder voltageDetails=new StringBuilder();
		voltageDetails.append(VOLTAGE_SENSOR_DETAILS_START);
		voltageDetails.append(VOLTAGE_SENSOR_DETAILS_FORMAT);
           	
           	List<String> processorSensorNames = new ArrayList<>();
		StringBuilder processorDetails=new StringBuilder();
		processorDetails.append(PROCESSOR_SENSOR_DETAILS_START);
		processorDetails.append(PROCESSOR_SENSOR_DETAILS_FORMAT);
           	
           	
                List<String> otherSensorNames = new ArrayList<>();
		StringBuilder otherDetails=new StringBuilder();
		otherDetails.append(OTHER_SENSOR_DETAILS_START);
		otherDetails.append(OTHER_SENSOR_DETAILS_FORMAT);
           	
           	
           	
           	 List<String> systemboardSensorNames = new ArrayList<>();
		 StringBuilder systemboardDetails=new StringBuilder();
		 systemboardDetails.append(SYSTEM_BOARD_SENSOR_DETAILS_START);
		 systemboardDetails.append(SYSTEM_BOARD_SENSOR_DETAILS_FORMAT);
           	
           	 List<String> biosSensorNames = new ArrayList<>();
		 StringBuilder biosDetails=new StringBuilder();
		 biosDetails.append(BIOS_SENSOR_DETAILS_START);
		 biosDetails.append(BIOS_SENSOR_DETAILS_FORMAT);
           	   
           	 List<String> cableSensorNames = new ArrayList<>();
		 StringBuilder cableDetails=new StringBuilder();
		 cableDetails.append(CABLE_SENSOR_DETAILS_START);
		 cableDetails.append(CABLE_SENSOR_DETAILS_FORMAT);
           
           	  	
            
    		          // The builders and lists are effectively final locals mutated inside the
    		          // lambda. Rows appear in the iteration order of getNumericSensors.
    		          esxHardwareMetrics.getNumericSensors().forEach((hostNumericSensor) -> {
                            
    			String sensorName = hostNumericSensor.getSensorName();
    			// Example row: a sensor "Fan1" reading 3000 with status "green" and units "RPM"
    			// gives "Fan1\t|3000\t|1\t|RPM\t|<summary>\n". getHealthforStatus is called here
    			// for every sensor, even ones the switch later drops.
    			String sensorInfo=(sensorName+CREDENTIAL_SEPERATOR+hostNumericSensor.getSensorReading()+CREDENTIAL_SEPERATOR+getHealthforStatus(hostNumericSensor.getSensorStatus())+CREDENTIAL_SEPERATOR+hostNumericSensor.getSensorUnits()+CREDENTIAL_SEPERATOR+hostNumericSensor.getSummary()+LINESEPERATOR).intern();	    				
                            // Lowercasing lets "Power" or "POWER" match the "power" label.
                            String sensorType=hostNumericSensor.getSensorType().toLowerCase();
                            // Each matched case appends the row, records the name and raises that
                            // type's counter. Duplicate sensor names are not merged, so they yield
                            // duplicate rows and duplicate list entries.
                            switch (sensorType) {
                                case POWER_SENSOR:
                                    powerDetails.append(sensorInfo);
                                    powerSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementPowerSensorCount(); // increment power sensor count
                                    break;
                                case FAN_SENSOR:
                                    fanDetails.append(sensorInfo);
                                    fanSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementFanSensorCount(); // increment fan sensor count
                                    break;
                                case TEMPERATURE_SENSOR:
                                    temperatureDetails.append(sensorInfo);
                                    temperatureSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementTemperatureSensorCount(); // increment temperature sensor count
                                    break;
                                case MEMORY_SENSOR:
                                    memoryDetails.append(sensorInfo);
                                    memorySensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementMemorySensorCount(); // increment memory sensor count
                                      break;
                                case STORAGE_SENSOR:
                                    storageDetails.append(sensorInfo);
                                    storageSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementStorageSensorCount(); // increment storage sensor count
                                    break;
                                case WATCH_DOG_SENSOR:
                                    watchDogDetails.append(sensorInfo);
                                    watchdogSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementWatchdogSensorCount(); // increment watchdog sensor count
                                    break;
                                case BATTERY_SENSOR:
                                    batteryDetails.append(sensorInfo);
                                    batterySensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementBatterySensorCount(); // increment battery sensor count
                                 
                                    break;
                                case VOLTAGE_SENSOR:
                                    voltageDetails.append(sensorInfo);
                                    voltageSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementVoltageSensorCount(); // increment voltage sensor count
                                    break;
                                case PROCESSOR_SENSOR:
                                    processorDetails.append(sensorInfo);
                                    processorSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementProcessorSensorCount(); // increment processor sensor count
                                    break;
                                case BIOS_SENSOR:
                                    biosDetails.append(sensorInfo);
                                    biosSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementBiosSensorCount(); // increment bios sensor count
                                    break;
                                case CABLE_SENSOR:
                                    cableDetails.append(sensorInfo);
                                    cableSensorNames.add(sensorName);
                                    esxHardwareMetrics.incrementCableSensorCount(); // increment cable sensor count
                                    break;
                                case SYSTEM_BOARD_SENSOR:
                                    systemboardSensorNames.add(sensorName);
                                    systemboardDetails.append(sensorInfo);
                                    esxHardwareMetrics.incrementSystemboardSensorCount(); // increment systemboard sensor count
                                    break;
                                case OTHER_SENSOR:
                                    otherSensorNames.add(sensorName);
                                    otherDetails.append(sensorInfo);
                                    esxHardwareMetrics.incrementOtherSensorCount(); // increment other sensor count
                                    break;
                                // An unmatched type's row is discarded, its name is not recorded
                                // and no type counter rises, although its health counter was
                                // already raised when the row was built.
                                default:
                                    break;
                            }
                        	
                    } );
    		
    			// End markers are appended after the loop, so every table is closed even with no
    			// rows; an empty power table is just its start line, header line and end line.
    			powerDetails.append(POWER_SENSOR_DETAILS_END);
			fanDetails.append(FAN_SENSOR_DETAILS_END);
                        temperatureDetails.append(TEMPERATURE_SENSOR_DETAILS_END);
                        memoryDetails.append(MEMORY_SENSOR_DETAILS_END);
                        storageDetails.append(STORAGE_SENSOR_DETAILS_END);
                        watchDogDetails.append(WATCH_DOG_SENSOR_DETAILS_END);
                        batteryDetails.append(BATTERY_SENSOR_DETAILS_END);
                        voltageDetails.append(VOLTAGE_SENSOR_DETAILS_END);
                        processorDetails.append(PROCESSOR_SENSOR_DETAILS_END);
                        otherDetails.append(OTHER_SENSOR_DETAILS_END);
                        
                        systemboardDetails.append(SYSTEM_BOARD_SENSOR_DETAILS_END);
                        cableDetails.append(CABLE_SENSOR_DETAILS_END);
                        biosDetails.append(BIOS_SENSOR_DETAILS_END);
    		
    		// All thirteen types are handed over, empty lists included. An exception from any call
    		// skips the calls after it and is swallowed, and the tables are still returned below.
    		try {
                        
		          esxHardwareMetrics.addSensorTypeInformation("power", powerSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("fan", fanSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("temperature", temperatureSensorNames);
                    
		          esxHardwareMetrics.addSensorTypeInformation("storage", storageSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("memory", memorySensorNames);
                    
		          esxHardwareMetrics.addSensorTypeInformation("watchdog", watchdogSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("voltage", voltageSensorNames);
                    
                    
                          esxHardwareMetrics.addSensorTypeInformation("processor", processorSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("bios", biosSensorNames);
                    
                    
                          esxHardwareMetrics.addSensorTypeInformation("cable", cableSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("systemboard", systemboardSensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("battery", batterySensorNames);
		          esxHardwareMetrics.addSensorTypeInformation("other", otherSensorNames);
	                    

           } catch (Exception exception) {
        	   
		     }
    		

                // Converted to strings only after the end markers are in place, so each string
                // holds both markers.
                String powerDetailsStr=powerDetails.toString();
		String fanDetailsStr=fanDetails.toString();
		String temperatureDetailsStr=temperatureDetails.toString();
                String memoryDetailsStr=memoryDetails.toString();
                String storageDetailsStr=storageDetails.toString();
                String watchDogDetailsStr=watchDogDetails.toString();
                String batteryDetailsStr=batteryDetails.toString();
		String voltageDetailsStr=voltageDetails.toString();
		String processorDetailsStr=processorDetails.toString();
		String otherDetailsStr=otherDetails.toString();
                String systemboardDetailsStr=systemboardDetails.toString();
		String cableDetailsStr=cableDetails.toString();
		
		String biosDetailsStr=biosDetails.toString();
		
		// Joined in this order, ending with the bios table. Each string carries both markers, so
		// isValidTableData returns true for each, and every table is included, even one that holds
		// only its header.
		return   (isValidTableData(powerDetailsStr)?powerDetailsStr:"")+
                        (isValidTableData(fanDetailsStr)?fanDetailsStr:"")+
                        (isValidTableData(temperatureDetailsStr)?temperatureDetailsStr:"")+
                        (isValidTableData(memoryDetailsStr)?memoryDetailsStr:"")+
                        (isValidTableData(storageDetailsStr)?storageDetailsStr:"")+
                        (isValidTableData(watchDogDetailsStr)?watchDogDetailsStr:"")+
		        (isValidTableData(batteryDetailsStr)?batteryDetailsStr:"")+
		        (isValidTableData(voltageDetailsStr)?voltageDetailsStr:"")+
		        (isValidTableData(processorDetailsStr)?processorDetailsStr:"")+
		        (isValidTableData(otherDetailsStr)?otherDetailsStr:"")+
		        (isValidTableData(systemboardDetailsStr)?systemboardDetailsStr:"")+
                        (isValidTableData(cableDetailsStr)?cableDetailsStr:"")+
                        (isValidTableData(biosDetailsStr)?biosDetailsStr:"");
                
	}

	/**
	 * Returns true when the text has no "starts-->" marker, false with a log entry when it has a
	 * start marker but no "ends-->", and true when both appear; the relative position of the two
	 * markers is not checked. A null argument makes indexOf throw, which is caught, printed and
	 * answered with false.
	 */
	private boolean isValidTableData(String str) {
		try {
			String STARTS = "starts-->";
			String ENDS = "ends-->";
			int startsIndex = str.indexOf(STARTS);
			if(startsIndex == -1) {
				return true;
			}
			// Searches the whole string from the beginning, so an "ends-->" anywhere in the text
			// satisfies the check.
			int endsIndex = str.indexOf(ENDS);
			if(endsIndex == -1) {
				// Logs the whole table text under the tag "URL".
				EUMLog.log("URL", "Invalid TableData found. Data="+str);
				return false;
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Writes straight into the caller's builder, between the basic info and the counters. Each
	 * adapter yields name, connected PCI device, driver and status, followed by optional columns.
	 */
	private void appendhostBusInfo(StringBuilder toReturn) {
		
		toReturn.append(BUSADAPTER_START);
		toReturn.append(BUS_ADAPTER_FORMAT);
		
		esxHardwareMetrics.getBusAdapters().forEach((busDetails) -> {
        		toReturn.append(busDetails.getBusName()).append(CREDENTIAL_SEPERATOR);
			toReturn.append(busDetails.getConnectedPCIDevice()).append(CREDENTIAL_SEPERATOR);
			toReturn.append(busDetails.getBusDriver()).append(CREDENTIAL_SEPERATOR);
			toReturn.append(busDetails.getBusStatus());
			// Each optional column is added only when non-null. If the permanent address is null
			// but the speed is set, the speed lands in the fifth column: name "b0", device "p1",
			// driver "d", status "ok", speed "10" gives "b0\t|p1\t|d\t|ok\t|10\n".
			if(busDetails.getpermanentAddress()!=null)
			toReturn.append(CREDENTIAL_SEPERATOR).append(busDetails.getpermanentAddress());
			if(busDetails.getspeed()!=null)
			toReturn.append(CREDENTIAL_SEPERATOR).append(busDetails.getspeed());
			
			// The newline goes after the optional columns, so each adapter stays on a single line
			// whatever its column count.
			toReturn.append(LINESEPERATOR);
        		});
		
		// Appended even with no adapters, leaving only the start line, header line and end line.
		toReturn.append(BUS_ADAPTER_END);
		
	}
	
	/**
	 * Writes nine host detail lines, with each value appended as its getter returns it; this runs
	 * only when availability is not 0.
	 */
	private void appendBasicInfo(StringBuilder toReturn) {

		toReturn.append("biosversion=").append(esxHardwareMetrics.getBiosVersion()).append(LINESEPERATOR);
		toReturn.append("cpucorecount=").append(esxHardwareMetrics.getCpuCoreCount()).append(LINESEPERATOR);
		toReturn.append("cpupackage=").append(esxHardwareMetrics.getCpuPackage()).append(LINESEPERATOR);
		toReturn.append("cputhreads=").append(esxHardwareMetrics.getCpuThreads()).append(LINESEPERATOR);
		toReturn.append("model=").append(esxHardwareMetrics.getModel()).append(LINESEPERATOR);
		toReturn.append("pcicount=").append(esxHardwareMetrics.getPciDevicesCount()).append(LINESEPERATOR);
		toReturn.append("releasedate=").append(esxHardwareMetrics.getReleseDate()).append(LINESEPERATOR);
		toReturn.append("uuid=").append(esxHardwareMetrics.getUuid()).append(LINESEPERATOR);
		toReturn.append("vendor=").append(esxHardwareMetrics.getVendor()).append(LINESEPERATOR);
		
	}



	/**
	 * Maps a status to a numeric health code and, as a side effect, raises one health counter. For
	 * example, "Yellow" matches case-insensitively, returns 2 and raises the critical counter,
	 * while null matches nothing, returns 5 and raises the unknown counter.
	 */
	private int  getHealthforStatus(final String status) {
        int retValue;
        // 5 is kept for any status that matches none of the three, including null and the empty
        // string.
        retValue = 5; 
        if(STATUS_GREEN.equalsIgnoreCase(status)){
        	retValue = 1;
        	esxHardwareMetrics.incrementActiveSensorCount(); // increment active sensor count
        }else if (STATUS_YELLOW.equalsIgnoreCase(status)){
        	retValue = 2;
        	esxHardwareMetrics.incrementCriticalSensorCount(); // increment critical sensor count
        }else if (STATUS_RED.equalsIgnoreCase(status)){
        	// The codes do not follow severity order: red is 0, green 1, yellow 2 and unknown 5.
        	retValue = 0;
                esxHardwareMetrics.incrementDownSensorCount(); // increment down sensor count
        }else {
        	esxHardwareMetrics.incrementUnknownSensorCount(); // increment unknown sensor count
        }
        return retValue;
   }
	
}

/*
 * Holds the hardware data gathered for one ESX host: identity and firmware strings, CPU and PCI
 * counts, error and availability codes, lists of numeric sensors and bus adapters, a JSON object
 * keyed by sensor type, and per-state and per-type sensor counters. Collecting code fills it
 * through setters, the addto methods, addSensorTypeInformation and the increment calls, and
 * readers then take the values out through the getters. The getters return the stored lists and
 * JSON object themselves, so changes made through them show up in this object. Every counter
 * starts at zero and only grows, one per increment call.
 */
package com.calvodex.eum.vmware.hardware.datacollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ESXHardwareMetrics {

    private String name;
    /**
     * Defaults to 0 until setErrorCode is called, like every int field here.
     */
    private int errorCode;
    private int availability;
    private int pciDevicesCount;
    private int cpuCoreCount;
    private int cpuPackage;
    private int cpuThreads;
    private String uuid;
    private String biosVersion;
    /**
     * Kept as the raw string it was given; no date parsing or checking happens here.
     */
    private String releseDate;
    private String vendor;
    private String model;
    /**
     * Created empty by the constructor, so addtoNumericSensors works straight away, but
     * setNumericSensors can swap in another list, including null.
     */
    private List<NumericSensor> numericSensors;
    private List<ESXBusAdapters> busAdapters;

    /**
     * Returns the live JSONObject, not a copy, so a caller's put calls change this object's data.
     */
    public JSONObject getSensorDetails() {
        return sensorDetails;
    }

    @SuppressWarnings("unchecked")
    public void addSensorTypeInformation(String sensorType, Object sensorDetails) throws JSONException {
        // JSONObject.put overwrites any entry already stored under the same sensorType, so adding
        // a type twice keeps only the last details.
        this.sensorDetails.put(sensorType, sensorDetails);
    }

    /**
     * Counts of sensors by state. Nothing decrements or resets them, so a value covers every
     * increment made over this object's lifetime.
     */
    private int activeSensorCount = 0;
    private int downSensorCount = 0;
    private int criticalSensorCount = 0;
    private int unknownSensorCount = 0;
    
    /**
     * Counts of sensors by hardware type, kept apart from the state counts above; one sensor may
     * raise one of each.
     */
    private int powerSensorCount = 0;
    private int fanSensorCount = 0;
    private int temperatureSensorCount = 0;
    private int memorySensorCount = 0;
    private int processorSensorCount = 0;
    private int storageSensorCount = 0;
    private int watchdogSensorCount = 0;
    private int batterySensorCount = 0;
    private int voltageSensorCount = 0;
    private int otherSensorCount = 0;
    private int biosSensorCount = 0;
    private int cableSensorCount = 0;
    private int systemboardSensorCount = 0;

    
    /**
     * Set in its declaration, which runs before the constructor body, so addSensorTypeInformation
     * never sees a null object even though the field is declared after that method.
     */
    private JSONObject sensorDetails = new JSONObject();
    
    /**
     * Only the two lists need setting up here; the counters and sensorDetails already have values
     * from their declarations.
     */
    public ESXHardwareMetrics() {
        numericSensors = new ArrayList<NumericSensor>();
        busAdapters = new ArrayList<ESXBusAdapters>();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<NumericSensor> getNumericSensors() {
        return numericSensors;
    }

    /**
     * Appends to whatever list the field holds now; ArrayList keeps duplicates and null entries.
     * After setNumericSensors(null) this throws NullPointerException.
     */
    public void addtoNumericSensors(NumericSensor numericSensor) {
        this.numericSensors.add(numericSensor);
    }

    public List<ESXBusAdapters> getBusAdapters() {
        return busAdapters;
    }

    /**
     * Works like addtoNumericSensors: it appends to the current list and fails in the same way if
     * that list was set to null.
     */
    public void addtoBusAdapters(ESXBusAdapters busAdapter) {
        this.busAdapters.add(busAdapter);
    }

    public int getPciDevicesCount() {
        return pciDevicesCount;
    }

    public void setPciDevicesCount(int pciDevicesCount) {
        this.pciDevicesCount = pciDevicesCount;
    }

    public int getCpuCoreCount() {
        return cpuCoreCount;
    }

    public void setCpuCoreCount(int cpuCoreCount) {
        this.cpuCoreCount = cpuCoreCount;
    }

    public int getCpuPackage() {
        return cpuPackage;
    }

    public void setCpuPackage(int cpuPackage) {
        this.cpuPackage = cpuPackage;
    }

    public int getCpuThreads() {
        return cpuThreads;
    }

    public void setCpuThreads(int cpuThreads) {
        this.cpuThreads = cpuThreads;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBiosVersion() {
        return biosVersion;
    }

    public void setBiosVersion(String biosVersion) {
        this.biosVersion = biosVersion;
    }

    public String getReleseDate() {
        return releseDate;
    }

    public void setReleseDate(String releseDate) {
        this.releseDate = releseDate;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Replaces the list instead of copying it, so the caller's list and this object share later
     * additions.
     */
    public void setNumericSensors(List<NumericSensor> numericSensors) {
        this.numericSensors = numericSensors;
    }

    /**
     * Shares the given list in the same way as setNumericSensors.
     */
    public void setBusAdapters(List<ESXBusAdapters> busAdapters) {
        this.busAdapters = busAdapters;
    }

	public int getActiveSensorCount() {
		return activeSensorCount;
	}

    /**
     * Adds exactly one. Past Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE, with no check.
     * The other increment methods behave the same way.
     */
    public void incrementActiveSensorCount() {
        this.activeSensorCount = this.activeSensorCount + 1 ;
    }

	public int getDownSensorCount() {
		return downSensorCount;
	}

    public void incrementDownSensorCount() {
        this.downSensorCount = this.downSensorCount + 1 ;
    }

	public int getCriticalSensorCount() {
		return criticalSensorCount;
	}

    public void incrementCriticalSensorCount() {
        this.criticalSensorCount = this.criticalSensorCount + 1 ;
    }

	public int getUnknownSensorCount() {
		return unknownSensorCount;
	}

    /**
     * The state counters do not check each other: calling incrementActiveSensorCount and then
     * incrementDownSensorCount for one sensor leaves both at 1.
     */
    public void incrementUnknownSensorCount() {
        this.unknownSensorCount = this.unknownSensorCount + 1 ;
    }

	public int getPowerSensorCount() {
		return powerSensorCount;
	}

    public void incrementPowerSensorCount() {
        this.powerSensorCount = this.powerSensorCount + 1 ;
    }

	public int getFanSensorCount() {
		return fanSensorCount;
	}

    public void incrementFanSensorCount() {
        this.fanSensorCount = this.fanSensorCount + 1 ;
    }

	public int getTemperatureSensorCount() {
		return temperatureSensorCount;
	}

    public void incrementTemperatureSensorCount() {
        this.temperatureSensorCount = this.temperatureSensorCount + 1 ;
    }

	public int getMemorySensorCount() {
		return memorySensorCount;
	}

    public void incrementMemorySensorCount() {
        this.memorySensorCount = this.memorySensorCount + 1 ;
    }

	public int getProcessorSensorCount() {
		return processorSensorCount;
	}

    public void incrementProcessorSensorCount() {
        this.processorSensorCount = this.processorSensorCount + 1 ;
    }

	public int getStorageSensorCount() {
		return storageSensorCount;
	}

    public void incrementStorageSensorCount() {
        this.storageSensorCount = this.storageSensorCount + 1 ;
    }

	public int getWatchdogSensorCount() {
		return watchdogSensorCount;
	}

    public void incrementWatchdogSensorCount() {
        this.watchdogSensorCount = this.watchdogSensorCount + 1 ;
    }

	public int getBatterySensorCount() {
		return batterySensorCount;
	}

    public void incrementBatterySensorCount() {
        this.batterySensorCount = this.batterySensorCount + 1 ;
    }

	public int getVoltageSensorCount() {
		return voltageSensorCount;
	}

    public void incrementVoltageSensorCount() {
        this.voltageSensorCount = this.voltageSensorCount + 1 ;
    }

	public int getOtherSensorCount() {
		return otherSensorCount;
	}

    /**
     * Bumped only when a caller calls it; this class never works out a sensor's type, so the
     * calling code decides which type counter a sensor goes to.
     */
    public void incrementOtherSensorCount() {
        this.otherSensorCount = this.otherSensorCount + 1 ;
    }
   
	public int getBiosSensorCount() {
		return biosSensorCount;
	}

    public void incrementBiosSensorCount() {
        this.biosSensorCount = this.biosSensorCount + 1 ;
    }

	public int getCableSensorCount() {
		return cableSensorCount;
	}

    public void incrementCableSensorCount() {
        this.cableSensorCount = this.cableSensorCount + 1 ;
    }

	public int getSystemboardSensorCount() {
		return systemboardSensorCount;
	}

    /**
     * The last type counter. Adding a new type means another field, getter and increment method
     * like these.
     */
    public void incrementSystemboardSensorCount() {
        this.systemboardSensorCount = this.systemboardSensorCount + 1 ;
    }
   
}

// Stands in for the vSphere web-services bindings (vim25): the HostNumericSensorInfo data object.
package com.vmware.vim25;

public class HostNumericSensorInfo {
    String name;
    ElementDescription healthState;
    long currentReading;
    int unitModifier;
    String baseUnits;
    String rateUnits;
    String sensorType;

    public String getName() { return name; }
    public ElementDescription getHealthState() { return healthState; }
    public long getCurrentReading() { return currentReading; }
    public int getUnitModifier() { return unitModifier; }
    public String getBaseUnits() { return baseUnits; }
    public String getRateUnits() { return rateUnits; }
    public String getSensorType() { return sensorType; }
}

/*
 * Holds a retention duration in milliseconds for each DataType, with RAW preset to 365 days.
 * getDataTypeRetentionMap hands out the live map, not a copy.
 */
package com.calvodex.apminsight.framework.datamgmt;

import java.util.HashMap;
import java.util.Map;

public class DataManagementPolicy {
    
    private final Map<DataType,Long> dataTypeVsRetention = new HashMap<>();
    
    public DataManagementPolicy(){
        dataTypeVsRetention.put(DataType.RAW,new Long(365l*24l*60l*60l*1000l));
    }
    
    public void setRetentionFor(DataType dataType,long duration){
        dataTypeVsRetention.put(dataType,duration);
    }
    
    /**
     * Only RAW is preset, so any other type must be set first. Unboxing a missing entry fails.
     */
    public long getRetentionFor(DataType dataType){
        return dataTypeVsRetention.get(dataType);
    }
    
    public Map<DataType,Long> getDataTypeRetentionMap(){
        return dataTypeVsRetention;
    }
}

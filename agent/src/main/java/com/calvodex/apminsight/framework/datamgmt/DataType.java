/*
 * Lists data granularities from RAW up to MONTHLY. Each has a display name, a short label, and a
 * numeric type that rises from 1 to 8 as the interval gets coarser.
 */
package com.calvodex.apminsight.framework.datamgmt;

public enum DataType {
    
    RAW("Raw","raw",1),
    MIN_5("5 Minutes","5min",2),
    MIN_10("10 Minutes","10min",3),
    MIN_15("15 Minutes","15min",4),
    HOURLY("Hourly","hr",5),
    DAILY("Daily","dly",6),
    WEEKLY("Weekly","wly",7),
    MONTHLY("Monthly","mly",8);
    
    private final String name;
    private final String abbr;
    private final int type;
    
    DataType(String name,String abbr,int type){
        this.name=name;
        this.abbr=abbr;
        this.type=type;
    }
    
    public String getName(){
        return name;
    }
    
    public String getAbbr(){
        return abbr;
    }
    
    public int getType(){
        return type;
    }
}

/*
 * Holds one partitioner's settings: its identifying key, check interval in milliseconds (default
 * 6*60*60*1000 = 21,600,000, six hours), row upper bound (default 10,000,000), swap timing
 * (default end of day) and data type (default RAW), plus a free-form info map. The setParameter
 * overloads pick the field by ParamName, each honouring only the names whose value type it takes.
 * Any other pairing is ignored silently.
 */
package com.calvodex.apminsight.framework.partition;

import com.calvodex.apminsight.framework.datamgmt.DataType;

import java.util.HashMap;
import java.util.Map;

public class PartitionParams implements Cloneable{
	
	private final String lookupInfo;
	private long checkFrequency = 6*60*60*1000;
	private int upperBound = 10000000;
	private SwapTime swapTime = SwapTime.END_OF_DAY;
	private DataType dataType = DataType.RAW;
	private Map info;
	
	public PartitionParams(String lookupInfo) {
		//lookupInfo need not necessarily be the lookupInfo of a PartitionInfo, but a unique identifier of the partition params for the Partitioner
		this.lookupInfo = lookupInfo;
		// The info map is not included in toString.
		info = new HashMap(2);
	}
	
	/**
	 * Only CHECK_FREQUENCY is honoured here; setParameter(UPPER_BOUND, 5L) picks this long
	 * overload and changes nothing.
	 */
	public void setParameter(ParamName pName, long value) {
		switch (pName) {
		case CHECK_FREQUENCY: checkFrequency = value;
			break;
		default:
			break;
		}
	}
	
	public void setParameter(ParamName pName, int value) {
		switch (pName) {
		case UPPER_BOUND: upperBound = value;
			break;
		default:
			break;
		}
	}
	
	public void setParameter(ParamName pName, Object value) {
		switch (pName) {
		// A value of the wrong class throws ClassCastException here and leaves the field
		// unchanged.
		case DATA_TYPE: dataType = (DataType)value;
			break;
		case SWAP_TIME: swapTime = (SwapTime)value;
			break;
		default:
			break;
		}
	}
	
	public void setInfo(Object key, Object value) {
		info.put(key, value);
	}
	
	public Object getInfo(Object key) {
		return info.get(key);
	}

	public String getLookupInfo() {
		return lookupInfo;
	}
	
	public long getCheckFrequency	() {
		return checkFrequency;
	}
	
	public int getUpperBound() {
		return upperBound;
	}
	
	public SwapTime getSwapTime() {
		return swapTime;
	}
	
	public DataType getDataType() {
		return dataType;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("lookupInfo:").append(lookupInfo);
		sb.append(", ").append("checkFrequency:").append(checkFrequency);
		sb.append(", ").append("upperBound:").append(upperBound);
		sb.append(", ").append("swapTime:").append(swapTime);
		sb.append(", ").append("dataType:").append(dataType);
		sb.append("]");
		return sb.toString();
	}
	
	public enum ParamName {
		CHECK_FREQUENCY,
		UPPER_BOUND,
		DATA_TYPE,
		SWAP_TIME;
	}
}

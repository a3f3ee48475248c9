/*
 * Holds one row read from Azure table storage: partition key, row key, a timestamp string that
 * defaults to the construction time, a tick count and a list of named columns. Both the lookup by
 * column name and the comma-joined toString walk that column list.
 */
package com.calvodex.eum.windowsazure.internal.table;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * <b><code>TableServiceEntityRow</code></b> repesents table service entity
 * representing a row response from Azure Storage.
 * 
 *
 */
public class TableServiceEntityRow {
	private String timeStamp;
	private String partitionKey;
	private String rowKey;
	private long eventTickCount;
	/**
	 * Marked transient, so serializers that honour the modifier leave the columns out.
	 */
	private transient List<TableServiceEntityColumn> colValues;

	/**
	 * {@link TableServiceEntityRow} constructor<br>
	 * 
	 * @param partitionKey
	 *            {@link String}
	 * @param rowKey
	 *            {@link String}
	 */
	public TableServiceEntityRow(final String partitionKey,
			final String rowKey) {
		this.partitionKey = partitionKey;
		this.rowKey = rowKey;
		// Timestamp.toString gives local time as yyyy-mm-dd hh:mm:ss.f with up to nine fraction
		// digits; setTimeStamp can replace it.
		this.timeStamp = new Timestamp((new Date()).getTime()).toString();
	}

	public void setRowKey(final String key) {
		this.rowKey = key;
	}

	public String getRowKey() {
		return this.rowKey;
	}

	public void setPartitionKey(final String key) {
		this.partitionKey = key;
	}

	public String getPartitionKey() {
		return this.partitionKey;
	}

	public void setTimeStamp(final String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return this.timeStamp;
	}

	public void setEventTickCount(long count) {

		this.eventTickCount = count;
	}

	public long getEventTickCount() {
		return this.eventTickCount;
	}

	public void setColumnValues(final List<TableServiceEntityColumn> values) {
		this.colValues = values;
	}

	public List<TableServiceEntityColumn> getColumnValues() {
		return this.colValues;
	}
	
	/**
	 * Names compare case-insensitively and the scan does not stop at a match, so with duplicate
	 * names the last column wins. No match, or no list, gives null.
	 */
	public String getValueMatchingColumnName(final String columnName){
		
		String toRet = null;
		
		if(colValues != null){
			
			int size = colValues.size();
			
			for(int i = 0; i < size; i++){
				
				TableServiceEntityColumn column = colValues.get(i);
				
				if(column.getName().equalsIgnoreCase(columnName)){
					
					toRet =column.getValue();
				}
			}
		}
		
		return toRet;
	}

	/**
	 * Column names are left out. Keys p and r, timestamp t and column values x and y give
	 * p,r,t,x,y; with no columns the result is just p,r,t.
	 */
	public String toString(){
		
		StringBuffer toRet = new StringBuffer();
		
		toRet.append(this.partitionKey);
		toRet.append(",");
		toRet.append(this.rowKey);
		toRet.append(",");
		toRet.append(this.timeStamp);
		
		List<TableServiceEntityColumn> col = this.colValues;
		
		
		if(!(col == null) && !col.isEmpty()){
			
			int listSize =col.size();
			toRet.append(",");
			int i = 0;
			for(TableServiceEntityColumn column: col){
				
				String columnValue = column.getValue();
				toRet.append(columnValue);
				
				if(i == (listSize - 1)){
					
					
				}else{
					toRet.append(",");
				}
				
				i++;
				
			}
		}
		
		
		return toRet.toString();
	}
}

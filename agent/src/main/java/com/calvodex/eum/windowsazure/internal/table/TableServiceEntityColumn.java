package com.calvodex.eum.windowsazure.internal.table;

/**
 * One property (column) of a table service entity: its name, its text value and its EDM type
 * (m:type), when the response gives one.
 */
public class TableServiceEntityColumn {

	private String name;
	private String value;
	private String columnType;

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public void setColumnType(final String columnType) {
		this.columnType = columnType;
	}
}

package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Read-only TableModel holding one page of rows; startIndex and endIndex are absolute positions of
 * that page in the full result.
 */
public class TableDatasetModel implements TableModel{
	
	protected java.util.List tableData;
	protected java.util.List columnNames;
	protected Object[] columnTypes; // object may be a string, the string will be evaluated to a class while returning in getColumnClass().
	protected long startIndex=0;
	protected long endIndex=0;
	protected long totalRecords=0;
	protected long pageLength=0;
	public TableDatasetModel()
	{
	}
	public void updateModel(ResultSet rs) throws Exception
	{
		this.tableData   = new ArrayList();
		ResultSetMetaData rsMetaData=rs.getMetaData();
		int columnCount=rsMetaData.getColumnCount();
		this.columnTypes=new Object[columnCount];
		columnNames=new ArrayList(columnCount);
		for(int i=1;i<=columnCount;i++)
		{			
			columnNames.add(rsMetaData.getColumnName(i));
			columnTypes[i-1]=rsMetaData.getColumnClassName(i);
		}	
		// endIndex counts on from startIndex, one per row: start 20 and 7 rows give 27.
		endIndex=startIndex;
		while(rs.next())
		{
			List rowData = getRowData(rs, columnCount);
			tableData.add(rowData);
			endIndex++;
		}		
		// A page shorter than pageLength means the data ended, so the total becomes endIndex. With
		// start 20, 7 rows and pageLength 10: 27-20 = 7 < 10, so totalRecords is 27. With
		// pageLength 0 the total is never set here.
		if((endIndex-startIndex) < pageLength)
		{
			totalRecords  = endIndex;
		}
	}
	public void updateModel(final ArrayList<Object[]> data, final int[] colPos) throws Exception
	{
		this.tableData   = new ArrayList();
		// Null or empty data clears the rows but leaves the previous column names and types, which
		// are null if never set.
		if(data == null || data.size() == 0)
		{
			return;
		}
		Object[] firstRow = data.get(0);
		int columnCount=firstRow.length;
		this.columnTypes=new Object[columnCount];
		columnNames=new ArrayList(columnCount);
		for(int i=0;i<columnCount;i++)
		{			
			columnNames.add("col"+i);
			// Types come from the first row only; a null cell there makes the column Object.
			columnTypes[i]=firstRow[colPos[i]] == null?Object.class.getName():firstRow[colPos[i]].getClass().getName();
		}	
		endIndex = startIndex;
		for(int i=0;i< data.size();i++)
		{
			Object[] row = data.get(i);
			Object[] posRow = new Object[columnCount] ;
			for(int j = 0; j < columnCount; j++)
			{
				// colPos[j] picks the source column for output column j, so colPos needs at least
				// as many entries as the first row has columns, and every row must hold those
				// indexes.
				posRow[j] = row[colPos[j]];
			}
			row = posRow;
			List rowData = getRowData(row, columnCount);
			tableData.add(rowData);
			endIndex++;
		}		
		if((endIndex-startIndex) < pageLength)
		{
			totalRecords  = endIndex;
		}
	}
	
	/**
	 * tableData starts null, so createInstance() or updateModel() must run before rows are added.
	 */
	public void addRow(List rowData)
	{
		tableData.add(rowData);
	}
	public void addColumn(List colNames, List colTypes)
	{
		int columnCount=colNames.size();
		this.columnNames=new ArrayList(columnCount);
		this.columnTypes=new Object[columnCount];
		for(int i=0;i<columnCount;i++)
		{
			this.columnNames.add(colNames.get(i));
			this.columnTypes[i]=colTypes.get(i);
		}
	}
	public void createInstance()
	{
		this.tableData   = new ArrayList();
	}
	protected List getRowData(ResultSet rs, int columnCount) throws Exception
	{
		List rowData = createRow(columnCount);	
		for(int i=1;i<=columnCount;i++)
		{						
			Object temp=rs.getObject(i);
			rowData.add(temp);
		}
		return rowData;
	}

	protected List getRowData(Object[] row, int columnCount) throws Exception
	{
		List rowData = createRow(columnCount);	
		for(int j=0;j<columnCount;j++)
		{						
			rowData.add(row[j]);
		}
		return rowData;
	}
	protected List createRow(int columnCount) throws Exception
	{
		return new ArrayList(columnCount);
	}
	public long getEndIndex()
	{
		return endIndex;
	}
	public long getStartIndex()
	{
		return startIndex;
	}
	public void showRange(long fromIndex,long toIndex)
	{
		this.startIndex=fromIndex;
		this.endIndex=toIndex;
	}
	public long getTotalRecordsCount()
	{
		return totalRecords;
	}	
	public long getPageLength() {
		return pageLength;
	}
	public void setPageLength(long pageLength) {
		this.pageLength = pageLength;
	}
	/**
	 * Cells always report as not editable, though setValueAt still changes the stored row.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
	/**
	 * Returns the number of rows in the model. A
	 * <code>JTable</code> uses this method to determine how many rows it
	 * should display.  This method should be quick, as it
	 * is called frequently during rendering.
	 *
	 * @return the number of rows in the model
	 * @see #getColumnCount
	 */
	public int getRowCount()
	{
		return this.tableData.size();
	}

	/**
	 * Returns the number of columns in the model. A
	 * <code>JTable</code> uses this method to determine how many columns it
	 * should create and display by default.
	 *
	 * @return the number of columns in the model
	 * @see #getRowCount
	 */
	public int getColumnCount()
	{
		return this.columnNames.size();
	}

	/**
	 * Case-sensitive equals match; -1 when no column has that name.
	 */
	public int getColumnIndex(String columnName)
	{
		for(int i=0;i<columnNames.size();i++)
		{
			if(columnNames.get(i).equals(columnName))
			{
				return i;
			}
		}
		return -1;
	}
	public String getColumnName(int columnIndex)
	{
		return (String)this.columnNames.get(columnIndex);
	}	

	/**
	 * Returns the most specific superclass for all the cell values
	 * in the column.  This is used by the <code>JTable</code> to set up a
	 * default renderer and editor for the column.
	 *
	 * @param columnIndex  the index of the column
	 * @return the common ancestor class of the object values in the model.
	 */
	public Class getColumnClass(int columnIndex)
	{
		// Type names are resolved on first use and cached back into the array; an unknown class
		// name throws a RuntimeException.
		Object type=columnTypes[columnIndex];
		if(type instanceof String)
		{
			try
			{
				columnTypes[columnIndex]=Class.forName((String)type);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return (Class)columnTypes[columnIndex];
	}	
	/**
	 * Returns the value for the cell at <I>columnIndex</I> and
	 * <I>rowIndex</I>.
	 *
	 * @param   rowIndex	the row whose value is to be queried
	 * @param   columnIndex the column whose value is to be queried
	 * @return	the value Object at the specified cell
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return ((List)tableData.get(rowIndex)).get(columnIndex);
	}
	/**
	 * Sets the value in the cell at <code>columnIndex</code> and
	 * <code>rowIndex</code> to <code>value</code>.
	 *
	 * @param	value		 the new value
	 * @param	rowIndex	 the row whose value is to be changed
	 * @param	columnIndex 	 the column whose value is to be changed
	 * @see #getValueAt
	 * @see #isCellEditable
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		List rowObject=(List)this.tableData.get(rowIndex);
		rowObject.set(columnIndex,value);
	}
	/**
	 * Adds a listener to the list that's notified each time a change
	 * to the data model occurs.
	 *
	 * @param	l		the TableModelListener
	 */
	public void addTableModelListener(TableModelListener l)
	{		
	}
	/**
	 * Removes a listener from the list that's notified each time a
	 * change to the data model occurs.
	 *
	 * @param	l		the TableModelListener
	 */
	public void removeTableModelListener(TableModelListener l)
	{				
	}
	public void setEndIndex(long endIndex) {
		this.endIndex = endIndex;
	}
	public void setStartIndex(long startIndex) {
		this.startIndex = startIndex;
	}
	public void setTotalRecordsCount(long recordsCount) {
		this.totalRecords = recordsCount;
	}
}

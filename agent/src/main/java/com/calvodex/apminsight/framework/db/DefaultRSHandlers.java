/*
 * Provides ResultSetHandler implementations that reshape a result set into a common form. The
 * forms are a single value, a first-row array or map, a list per column or per row, a map keyed by
 * a long column, a delimited string, or an HTML table. Each handler takes its column choices in
 * the constructor. When handleResult is called, the handler moves the cursor itself with
 * rs.next().
 */
package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains pre-built result handlers for result sets coming from table dataset
 *
 */
public class DefaultRSHandlers {

	/**
	 * Return a list of fillable field arrays in which each array of size 'columnCount' is set for the values for
	 * current row in the resultset.
	 * <br>while constructing the array, if a column value is null, null value itself will be set.
	 *
	 */
	public static class ListOfFillableArrayHandler implements SQLQueryAPI.ResultSetHandler {
		//no of fillable fields for each row of result set
		final int columnCount;

		public ListOfFillableArrayHandler(int colCount) {
			columnCount = colCount;
		}

		public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
			ArrayList<Object[]> data = new ArrayList<Object[]>();
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int resultCount = rsMetaData.getColumnCount();
			// A columnCount of -1 means the result's own column count is used. Otherwise
			// columnCount must be at least the result's column count, because every result column
			// is copied. Any extra slots stay null for the caller to fill.
			int colCount = (columnCount == -1 ? resultCount : columnCount);

			// get each row for given columns and store it in arrays
			while (rs.next()) {
				Object[] rowData = new Object[colCount];
				for (int i = 1; i <= resultCount; i++) {
					rowData[i - 1] = rs.getObject(i);
				}
				data.add(rowData);
			}

			return data;
		}
	}

	public static class CSVHandler implements SQLQueryAPI.ResultSetHandler {

		final int resultIndex;
		final char separator;
		final boolean quote;

		public CSVHandler(int resultIndex, char separator, boolean quote) {
			this.resultIndex = resultIndex;
			this.separator = separator;
			this.quote = quote;
		}

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			StringBuilder strBuilder = new StringBuilder();
			boolean first = true;
			while (rs.next()) {
				// Rows whose value is SQL NULL are skipped entirely, and a separator goes only
				// between written values. So 1, NULL, 3 with ',' and quoting gives '1','3'. No
				// rows give an empty string.
				if (rs.getObject(resultIndex) == null) {
					continue;
				}
				if (!first) {
					strBuilder.append(separator);
				}
				first = false;
				if (quote) {
					strBuilder.append('\'');
				}
				strBuilder.append(rs.getObject(resultIndex));
				if (quote) {
					strBuilder.append('\'');
				}
			}
			return strBuilder.toString();
		}
	}

	public static class FirstResultHandler implements SQLQueryAPI.ResultSetHandler {

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			// No rows and a NULL first value both yield null.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public static class HtmlTableHandler implements SQLQueryAPI.ResultSetHandler {

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			StringBuilder sb = new StringBuilder();
			ResultSetMetaData rsmd = rs.getMetaData();

			int colCount = rsmd.getColumnCount();

			sb.append("<html>");
			sb.append("<table>");

			sb.append("<tr>");
			for (int i = 1; i <= colCount; i++) {
				sb.append("<td>");
				sb.append(rsmd.getColumnName(i));
				sb.append("</td>");
			}
			sb.append("</tr>");

			while (rs.next()) {
				sb.append("<tr>");
				for (int i = 1; i <= colCount; i++) {
					sb.append("<td>");
					// A SQL NULL shows up as the text null, because StringBuilder.append writes
					// that for a null reference.
					sb.append(rs.getObject(i));
					sb.append("</td>");
				}
				sb.append("</tr>");
			}
			sb.append("</table>");
			sb.append("</html>");
			return sb.toString();
		}
	}

	public static class FirstResultAsArray implements SQLQueryAPI.ResultSetHandler {

		public Object handleResult(ResultSet rs, Object context) throws Exception {

			// Only the first row is read. If every column in it is NULL, or there are no rows,
			// null is returned instead of the array.
			if (rs.next()) {
				Object[] data = new Object[rs.getMetaData().getColumnCount()];
				int nullCount = 0;
				for (int i = 0; i < data.length; i++) {
					data[i] = rs.getObject(i + 1);
					nullCount = (data[i] == null ? nullCount + 1 : nullCount);
				}
				if (nullCount != data.length) // At least one column value is not null
				{
					return data;
				}
			}

			return null;
		}
	}

	public static class FirstResultAsMap implements SQLQueryAPI.ResultSetHandler {

		private final Map resultMap;

		public FirstResultAsMap(Map hm) {
			resultMap = hm;
		}

		/**
		 * Writes into the map given to the constructor and returns null, so the caller reads the
		 * result from that map. No rows leave the map untouched, and a repeated column name keeps
		 * the later value.
		 */
		public Object handleResult(ResultSet rs, Object context) throws Exception {
			if (rs.next()) {
				int count = rs.getMetaData().getColumnCount();
				ResultSetMetaData rsMetaData = rs.getMetaData();
				for (int i = 1; i <= count; i++) {
					resultMap.put(rsMetaData.getColumnName(i), rs.getObject(i));
				}

			}
			return null;
		}
	}

	public static class ResultAsList implements SQLQueryAPI.ResultSetHandler {

		final int resultIndex;
		final boolean includeNull;

		public ResultAsList(int resultIndex, boolean includeNull) {
			this.resultIndex = resultIndex;
			this.includeNull = includeNull;
		}

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			ArrayList results = new ArrayList();

			while (rs.next()) {
				Object value = rs.getObject(resultIndex);
				// NULL values are dropped unless includeNull is set, so the list can be shorter
				// than the number of rows.
				if (value != null || includeNull) {
					results.add(value);
				}
			}

			return results;
		}
	}

	public static class ResultAsMapForColumnKey implements SQLQueryAPI.ResultSetHandler {

		final int keyColumnIndex;
		final boolean includeKeyColumn;

		public ResultAsMapForColumnKey(int keyColumnIndex, boolean includeKeyColumn) {
			this.keyColumnIndex = keyColumnIndex;
			this.includeKeyColumn = includeKeyColumn;
		}

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			Map resultMap = new HashMap();

			int colCount = rs.getMetaData().getColumnCount();

			// A key index outside 1 to colCount skips every row and returns an empty map.
			if (keyColumnIndex > 0 && keyColumnIndex <= colCount) {
				while (rs.next()) {
					// Example: with three columns, key column 2 and includeKeyColumn false, the
					// key comes from column 2 and the value is [column 1, column 3].
					Object[] rowData = new Object[includeKeyColumn ? colCount : colCount - 1];
					// With exactly two columns the value is the other column itself rather than an array,
					// and includeKeyColumn has no effect.
					if (colCount == 2) // Output should be key and value
					{
						resultMap.put(rs.getLong(keyColumnIndex), rs.getObject(keyColumnIndex == 1 ? 2 : 1));
						continue;
					}
					int i = 0;
					for (int j = 1; j <= colCount; j++) {
						boolean test = includeKeyColumn || j != keyColumnIndex;
						if (test) {
							rowData[i++] = rs.getObject(j);
						}
					}

					// The key is read with getLong, so a NULL key becomes 0. A repeated key keeps
					// only the last row.
					resultMap.put(rs.getLong(keyColumnIndex), rowData);
				}
			}
			return resultMap;
		}
	}

	public static class ValueFromColumn implements SQLQueryAPI.ResultSetHandler {

		final int columnIndex;
		final String columnLabel;
		final Class<?> valueType;

		public ValueFromColumn(int columnIndex, String columnLabel) {
			this(columnIndex, columnLabel, Object.class);
		}

		public ValueFromColumn(int columnIndex, String columnLabel, Class<?> valueType) {
			this.columnIndex = columnIndex;
			this.columnLabel = columnLabel;
			this.valueType = valueType;
		}

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			Object value = null;

			if (rs.next()) {
				// A positive columnIndex takes precedence; otherwise the column is looked up by
				// columnLabel. Only the first row is read.
				value = (columnIndex > 0 ? rs.getObject(columnIndex) : rs.getObject(columnLabel));
			}

			return value != null ? value : handleNullValue();
		}

		public Object handleNullValue() {
			// valueType only picks the value returned in place of a missing one; it never converts
			// a value that is present. Integer types get -1, floating types get -0.0, and any
			// other type gets null.
			if (valueType.equals(short.class) || valueType.equals(Short.class)) {
				return new Short((short) -1);
			} else if (valueType.equals(int.class) || valueType.equals(Integer.class)) {
				return new Integer(-1);
			} else if (valueType.equals(long.class) || valueType.equals(Long.class)) {
				return new Long(-1L);
			} else if (valueType.equals(float.class) || valueType.equals(Float.class)) {
				return new Float(-0.0F);
			} else if (valueType.equals(double.class) || valueType.equals(Double.class)) {
				return new Double(-0.0);
			} else // Other java objects (String, Date etc)
			{
				return null;
			}
		}
	}

	public static class ColumnAsList extends ValueFromColumn {

		public ColumnAsList(int columnIndex, String columnLabel) {
			this(columnIndex, columnLabel, Object.class);
		}

		public ColumnAsList(int columnIndex, String columnLabel, Class<?> valueType) {
			super(columnIndex, columnLabel, valueType);
		}

		public Object handleResult(ResultSet rs, Object context) throws Exception {
			List<Object> valueList = new ArrayList<Object>();
			Object value;
			while (rs.next()) {
				value = (columnIndex > 0 ? rs.getObject(columnIndex) : rs.getObject(columnLabel));
				// Unlike the parent, this reads every row and replaces each NULL with the
				// handleNullValue result. The list therefore has one entry per row.
				valueList.add(value != null ? value : handleNullValue());
			}

			return valueList;
		}
	}
}

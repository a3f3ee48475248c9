/*
 * Static helpers that turn Service Bus data into JSON objects and table rows.
 * getEntityConfigInfoAsJSON reads entity entries from an XML feed, and getEntityMetricsDataAsJSON
 * reads metric series from a JSON response; both return one object per call, with keys prefixed by
 * the entity type. mergeJSONObjects combines such objects. storeTableData lays one out as rows of
 * a DefaultTableModel whose columns come from ServiceBusConstants, so the prefixed keys must match
 * those column names. getcurrentTimeGMT builds GMT time window strings. The JSON and table helpers
 * log errors and return what they built instead of throwing.
 */
package com.calvodex.eum.azure.servicebus.util;

import com.calvodex.eum.azure.servicebus.constants.ServiceBusConstants;
import com.calvodex.eum.util.EUMLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.table.DefaultTableModel;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceBusUtil {

	/**
	 * Returns endTime as now, startTime as the look-back before it, and startTimeBefore30M a
	 * further 30 minutes earlier. For interval 10, startTime is 10 minutes before endTime and
	 * startTimeBefore30M is 40 minutes before. For 3, 0 or any negative value, the look-back is 5
	 * minutes.
	 */
	public static Properties getcurrentTimeGMT(int interval) {

		// Look back at least 5 minutes, otherwise the given interval
		interval = (interval < 5 ? -5 : -interval);

		Properties timeProps = new Properties();
		DateFormat datetime = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// Setting GMT on the formatter makes the literal 'Z' suffix match the printed times.
		datetime.setTimeZone(TimeZone.getTimeZone("GMT"));
		GregorianCalendar calendar = new GregorianCalendar();
		String endTime = datetime.format(calendar.getTime());
		timeProps.setProperty("endTime", endTime);
		calendar.add(Calendar.MINUTE, interval);
		String startTime = datetime.format(calendar.getTime());
		timeProps.setProperty("startTime", startTime);
		calendar.add(Calendar.MINUTE, -30);
		String startTimeBefore30M = datetime.format(calendar.getTime());
		timeProps.setProperty("startTimeBefore30M", startTimeBefore30M);
		return timeProps;
	}

	/**
	 * Copies json1's keys, then writes json2's keys over them, so on a shared key the value from
	 * json2 is kept: {a:1,b:2} and {b:3} give {a:1,b:3}. If a JSONException occurs, the keys
	 * merged so far are returned.
	 */
	public static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) {
		JSONObject mergedJSON = new JSONObject();
		try {
			// getNames returns null for an empty object
			if (json1.length() > 0) {
				mergedJSON = new JSONObject(json1, JSONObject.getNames(json1));
			}
			if (json2.length() > 0) {
				for (String key : JSONObject.getNames(json2)) {
					mergedJSON.put(key, json2.get(key));
				}
			}

		} catch (JSONException e) {
			EUMLog.log("ServiceBusUtil :: mergeJSONObjects :: Exception occurred :: " + e.getMessage());
			e.printStackTrace();
		}
		return mergedJSON;
	}

	public static JSONObject getEntityConfigInfoAsJSON(String entity,
			Document doc) {
		JSONObject toReturnJSON = new JSONObject();
		// Visits every sb:entry element anywhere in the document, resolving the sb prefix through
		// ServiceBusConstants.namespaceUriMap.
		XPath path = doc.createXPath("//sb:entry");
		path.setNamespaceURIs(ServiceBusConstants.namespaceUriMap);
		List<Element> nodes = path.selectNodes(doc);
		Iterator<Element> itr = nodes.iterator();
		while (itr.hasNext()) {

			JSONObject entityObject = new JSONObject();
			try {
				Element entryNode = itr.next();
				String title = entryNode.elementText("title");
				// An entry without a title gets no fields, so the empty-object check below skips
				// it.
				if (title != null) {
					entityObject.put(entity + "-" + "Name", title);
					Element contentNode = entryNode.element("content");
					// The description element is named after the entity type, such as
					// QueueDescription for "Queue"; if it or content is missing, the resulting
					// exception skips this entry.
					Element entityDescNode = contentNode.element(entity
							+ "Description");
					// Relay entries get only the RELAY_DESC_METRICS fields and no Status.
					if (entity.equals("Relay")) {
						for (String attribute : ServiceBusConstants.RELAY_DESC_METRICS) {
							String value = entityDescNode
									.elementText(attribute);
							if (value != null) {
								entityObject.put(entity + "-" + attribute,
										value);
							}
						}
					}

					else {

						if (entity.equals("Queue") || entity.equals("Topic")) {

							String maxsize = entityDescNode
									.elementText("MaxSizeInMegabytes");
							String usedsize = entityDescNode
									.elementText("SizeInBytes");

							if (maxsize != null && usedsize != null) {
								// Converts both sizes to KB with integer division: 5000 bytes
								// becomes 4 KB, 1024 MB becomes 1048576 KB, and the free size is
								// 1048572. SizeInBytes is parsed as a long, so sizes above
								// Integer.MAX_VALUE bytes are read.
								int usedSizeKB = (int) ((Long.parseLong(usedsize)) / 1024);
								// Continuing the example above, a MaxSizeInMegabytes of 1024 gives
								// maxSizeKB 1048576.
								int maxSizeKB = (Integer.parseInt(maxsize)) * 1024;
								int freeSizeKB = maxSizeKB - usedSizeKB;
								entityObject.put(entity + "-usedSizeKB",
										usedSizeKB);
								entityObject.put(entity + "-freeSizeKB",
										freeSizeKB);
								entityObject.put(entity + "-maxSizeKB",
										maxSizeKB);
							}

						}

						// Event hubs skip the CountDetails counters, while queues and
						// subscriptions also report MessageCount.
						if (!entity.equals("EventHub")) {
							Element countDetailsNode = entityDescNode
									.element("CountDetails");

							for (String attribute : ServiceBusConstants.MESSAGE_COUNTERS) {
								String value = countDetailsNode
										.elementText(attribute);
								if (value != null) {
									entityObject.put(entity + "-" + attribute,
											value);
								}
							}
							if (entity.equals("Queue")
									|| entity.equals("Subscription")) {
								String length = entityDescNode
										.elementText("MessageCount");
								if (length != null) {
									entityObject.put(
											entity + "-" + "MessageCount",
											length);
								}
							}
						}
						// Status is read for every entity type except Relay.
						String status = entityDescNode.elementText("Status");
						if (status != null) {
							entityObject.put(entity + "-" + "Status", status);
						}
					}
				}
				if (entityObject.length() != 0) {
					// Entities are keyed by title, so a later entry with the same title replaces
					// an earlier one. An exception anywhere in an entry drops that whole entry,
					// and the loop moves on.
					toReturnJSON.put(title, entityObject);
				}
			} catch (Exception e) {
				EUMLog.log("DEBUG",
						"AzureServiceBus :: MetricsClient :: getEntityConfigMetricsAsJSON :: Exception Occurred :: "
								+ e.getMessage());
				e.printStackTrace();
			}
		}
		return toReturnJSON;
	}

	public static JSONObject getEntityMetricsDataAsJSON(String entity,
			JSONObject jsonResponse) {

		JSONObject toReturn = new JSONObject();
		try {
			// Each element of the Value array names one metric and holds its MetricValues points.
			// An exception stops the loop, and the metrics already added are returned.
			JSONArray valuesArray = jsonResponse.getJSONArray("Value");

			for (int i = 0; i < valuesArray.length(); i++) {
				JSONObject entityObject = valuesArray.getJSONObject(i);
				String metricName = entityObject.getString("Name");
				JSONArray metricsValues = entityObject
						.getJSONArray("MetricValues");
				int totalMetrics = metricsValues.length();
				String value = "0";
				// A metric with no points is reported as "0". For incoming and outgoing, the int
				// Total of every point is summed, so totals 4, 0 and 6 give "10"; any other metric
				// reports only the last point's Total.
				if (totalMetrics > 0) {
					JSONObject metricsObject = new JSONObject();
					if (metricName.equals("incoming")
							|| metricName.equals("outgoing")) {
						int msgsValue = 0;
						for (int j = 0; j < totalMetrics; j++) {
							JSONObject cummulativeMetric = metricsValues
									.getJSONObject(j);
							msgsValue = msgsValue
									+ cummulativeMetric.getInt("Total");
						}
						value = String.valueOf(msgsValue);
					} else {
						metricsObject = metricsValues
								.getJSONObject(totalMetrics - 1);
						value = metricsObject.get("Total").toString();
					}
				}
				if (entity.equals("Relay")) {
					// For relays the name is cut to start at "listeners", so "active-listeners"
					// becomes "listeners"; names without it are kept as they are.
					metricName = metricName.indexOf("listeners") != -1 ? metricName
							.substring(metricName.indexOf("listeners"),
									metricName.length()) : metricName;
				}
				toReturn.put(entity + "-" + metricName, value);
			}

		}

		catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG",
					"AzureServiceBus :: ServiceBusUtil :: getEntityMetricsDataAsJSON :: Exception occurred :: "
							+ e.getMessage());
		}

		return toReturn;
	}

	public static void storeTableData(JSONObject sbObj, DefaultTableModel tableModel, String tableName) {
		try {
			if (sbObj != null && sbObj.length() > 0) {
				// The column list is looked up by table name. A name missing from tableColumnsMap
				// fails before any column is added, and only the outer catch logs it, leaving the
				// model untouched.
				String columnNames[] = ServiceBusConstants.tableColumnsMap.get(tableName);
				int colLength = columnNames.length;
				for (String column : columnNames) {
					tableModel.addColumn(column);
				}
				// The column names are also added as the first data row, so row 0 of the model
				// repeats the header.
				tableModel.addRow(columnNames);

				String elementNames[] = JSONObject.getNames(sbObj);
				for (int j = 0; j < elementNames.length; j++) {
					try {
						// Each top-level key of sbObj becomes one row. A value that is not a
						// JSONObject throws, and the inner catch skips just that row.
						JSONObject sbObject = (JSONObject) sbObj.get(elementNames[j]);
						String[] rowValues = new String[colLength];
						for (int k = 0; k < colLength; k++) {
							// Column names double as JSON keys, so a column with no matching key
							// shows "-".
							String value = sbObject.has(columnNames[k]) ? sbObject
									.optString(columnNames[k]) : "-";
							rowValues[k] = value;
						}
						tableModel.addRow(rowValues);
					} catch (Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG",
								"AzureServiceBus :: ServiceBusUtil :: storeTableData :: Exception occurred while parsing JSONObject :: "
										+ e.getMessage());
					}
				}
			} else {
				EUMLog.log("DEBUG",
						"AzureServiceBus :: ServiceBusUtil :: No data available for table :: "
								+ tableName);
			}

		} catch (Exception e) {
			EUMLog.log("DEBUG",
					"AzureServiceBus :: ServiceBusUtil :: storeTableData :: Exception occurred :: "
							+ e.getMessage());
			e.printStackTrace();
		}
	}
}

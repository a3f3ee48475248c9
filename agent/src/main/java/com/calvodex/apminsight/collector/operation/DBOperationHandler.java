package com.calvodex.apminsight.collector.operation;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.common.Task;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.db.TransactionOption;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONValue;

/**
 * Keeps each metric and trace report as it came, one row per report (agent instance, time span and
 * the data as JSON), through the framework's DB layer. The database is the JDBC URL in the system
 * property apminsight.collector.db.url, by default an embedded H2 file under ./apminsight.
 */
public class DBOperationHandler extends AbstractOperationHandler {

    public static final String DB_URL_PROPERTY = "apminsight.collector.db.url";
    public static final String DEFAULT_DB_URL = "jdbc:h2:./apminsight/collector;MODE=MySQL;DB_CLOSE_DELAY=-1";

    static final String METRIC_TABLE = "METRIC_DATA";
    static final String TRACE_TABLE = "TRACE_DATA";

    private final CollectorDB db;

    public DBOperationHandler() {
	db = new CollectorDB(System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL));
	SQLQueryAPI.initialize(db);
	try {
	    for (String table : new String[] { METRIC_TABLE, TRACE_TABLE }) {
		SQLQueryAPI.execute("CREATE TABLE IF NOT EXISTS " + table + " (INSTANCE_ID BIGINT NOT NULL, REPORT_START_TIME BIGINT NOT NULL, REPORT_END_TIME BIGINT NOT NULL, DATA LONGTEXT)", db);
	    }
	} catch (Exception ex) {
	    throw new RuntimeException("Exception while creating the report tables", ex);
	}
    }

    @Override
    public Map handleMetricData(Object data, Object operationContext) {
	return store(METRIC_TABLE, data, (OperationContext) operationContext);
    }

    @Override
    public Map handleTraceData(Object data, Object operationContext) {
	return store(TRACE_TABLE, data, (OperationContext) operationContext);
    }

    /**
     * Returns an empty map: the report is taken and there is nothing to tell the agent.
     */
    private Map store(final String table, Object data, final OperationContext context) {
	final String json = JSONValue.toJSONString(data);
	try {
	    db.invoke(new Task() {
		public Object execute(Object callBackData) throws Exception {
		    PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO " + table + " (INSTANCE_ID, REPORT_START_TIME, REPORT_END_TIME, DATA) VALUES (?, ?, ?, ?)");
		    try {
			ps.setLong(1, context.getInstanceId());
			ps.setLong(2, context.getReportStartTime());
			ps.setLong(3, context.getReportEndTime());
			ps.setString(4, json);
			return ps.executeUpdate();
		    } finally {
			ps.close();
		    }
		}
	    }, null, TransactionOption.TXN_SHOULD_EXIST);
	} catch (Exception ex) {
	    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while storing the report in " + table, ex);
	    throw new RuntimeException(ex);
	}
	APMInsightLogger.getLogger().log(Level.FINE, "Report of instance {0} stored in {1}", new Object[] { context.getInstanceId(), table });
	return new HashMap();
    }
}

/*
 * Collects health and usage data from an Informix server over JDBC and returns it as one XML
 * document. discover only opens and closes a connection to report whether the settings work;
 * startDatacollection connects, runs a fixed series of catalog queries through getData and
 * serializes the result into a map under "xmlResponse". Both first call createDocument. Its DC
 * root then receives availability, timing and error attributes from getConnection, one TABULAR
 * element with a column-name header Row from each tabular collector, and plain attributes from the
 * configuration and counter collectors. The server version read at connect time is kept in a field
 * and picks the sysdatabases query.
 */
package com.calvodex.eum.informix.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-run state lives in instance fields: createDocument replaces doc and rootNode on each call,
 * while version and dbURL keep the last values set by getConnection until it runs again.
 */
public class InformixEUMDataCollector implements DataCollectorInterface{
	
	/**
	 * Root DC element of the current document; getConnection, discover and startDatacollection
	 * read or write its status attributes, and every collector either appends its table beneath it
	 * or sets attributes on it.
	 */
	private Element rootNode;
	/**
	 * Factory and builder are recreated by each createDocument call and are used only there.
	 */
	private DocumentBuilderFactory docBuilderFactory;
	private DocumentBuilder docBuilder;
	/**
	 * Document for the current run; each collector creates its elements from it so they can be
	 * appended under rootNode.
	 */
	private Document doc;
	/**
	 * Map handed back by startDatacollection; the same instance is returned on every call, with
	 * its "xmlResponse" entry overwritten each time.
	 */
	private HashMap<String,String> ifxMap=new HashMap<String,String>();
	private HashMap<String, Object> hm=new HashMap<String, Object>();
	/**
	 * Header rows for the TABULAR tables: each array becomes the first Row of its table, and the
	 * value array a collector builds for every data row lists values in the same order as its
	 * header array.
	 */
	private final String[] columnNames_DBSpaceUsage = {"DBSpaceNumber", "dbSpace","allocated", "free", "pcUsed", "diskread", "diskwrite","TotalChunks","DBSpaceFlags","DBSpaceOwner"};
	private final String[] columnNames_DataBases = {"name", "dbspace","owner", "created", "is_logging", "is_buff_log","is_ansi","is_nls", "is_case_insens"};
	private final String[] columnNames_SessionStatistics = {"sid", "username","hostname","logint_time"};
	private final String[] columnNames_ChunkDetails = {"DBSpaceName", "ChunkNumber","ChunkSize","PageSize","FreePages","FreeChunkSize","ChunkStatus","ChunkFlags","ChunkPath","ChunkUtilization","FreePagePer","DBSpaceChunkNumber"};
	private final String[] columnNames_TransactionDetails = {"SessionId", "Commits","Rollbacks","LongTnx", "LogRec","LogicalLogsSpaceUsed","TotalLogicalLogsSpace","CommitRatio","LogsUsedPer"};
	private final String[] columnNames_LogDetails = {"LogNumber", "LogId","LogPages","UsedPages", "UsedPercentage","FillTime","ChunkNumber","Offset"};
	private final String[] columnNames_RuntimeDetails = {"SessionId", "ReadOp","WriteOp","ReWriteOp", "DeleteOp","BufReads","BufWrites","PageReads","PageWrites","BufCacheHit"};
	private final String[] columnNames_LockDetails = {"SessionId", "RowId","ProcessId","DatabaseName", "TabName","LockType","LockRequests","LocksHeld","LocksWait","DeadLocks","LocksTimeout","SessionLogRowId"};
	private final String[] columnNames_IPCDetails = {"SegAddress", "SegClass","SegSize","SegOSSHMId", "SegProcessId","SegUserId","SegBulkUsed","SegBulkFree","SegBulkUsedPer"};
	private final String[] columnNames_HDADetails = {"Type", "State","Name","Interval", "Timeout","Directory","AutoFailover","AutoIndexRebuild"};
	private final String[] columnNames_BackupDetails = {"ActionId", "ActionType","ObjectId","ActionStatus", "ActionStart","ActionEnd","Duration"};
	private final String[] columnNames_CPUDetails = {"VirtualProcessorId", "Type","UserCPUTime","SystemCPUTime"};
	private final String[] columnNames_ScanSortingDetails = {"SessionId", "SeqScan","TotalSort","DiskSorts", "MaxDiskSpace","DiskSortRatio"};
	/**
	 * Server version as major plus minor written as a fraction, set by a successful getConnection;
	 * it is 0 until then, and getDataBases compares it with 11.7.
	 */
	float version;
	/**
	 * JDBC URL last built by getConnection; it stays in the field after the connect call that uses
	 * it.
	 */
	String dbURL="";

	/**
	 * Checks connectivity only. It builds a fresh document so getConnection has a root to record
	 * errors on, then reports "authentication" as "passed" or "failed" in the same Properties it
	 * was given, and closes any connection it opened; no data is queried.
	 */
	public Properties discover(Properties props) {
		Connection conn=null;
		try {
			createDocument();
			conn=getConnection(props);
			// getConnection returns null after recording the reason in custom_dc_error_message,
			// which is copied into the "error" property here.
			if(conn==null){
				props.put("authentication","failed");
				props.put("error",rootNode.getAttribute("custom_dc_error_message"));
				return props;
			}
			props.put("authentication","passed");
			return props;
		}catch (Exception e) {
			// Unexpected exceptions are also reported as a failed authentication, carrying
			// whatever error message the root holds at that point.
			EUMLog.log("Exception in discover()...");
			e.printStackTrace();
			props.put("authentication","failed");
			props.put("error",rootNode.getAttribute("custom_dc_error_message"));
		}finally{
			// The connection is closed on every path; a failure to close is only printed and does
			// not change the returned result.
			if(conn != null){
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return props;
	}
	
	/**
	 * Runs one full collection: fresh document, connect, query everything through getData, then
	 * serialize. Errors do not escape; they end up as attributes on the root. The XML is returned
	 * even when the connection failed, and then carries only the status attributes written by
	 * getConnection.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {		
		Connection conn = null;
		try {			
			createDocument();
			Properties properties = new Properties();
			// The incoming Hashtable must be a Properties instance, otherwise the cast throws
			// ClassCastException, which the catch below turns into error attributes. Because it is
			// the same object, setting "dc" below also changes the caller's table.
			properties = (Properties)props;
			properties.setProperty("dc","yes");
			conn = getConnection(properties);
			// With a null connection the failure reason is already on the root, so no collectors
			// run and the response carries just that status.
			if(conn!=null){
				getData(conn, props);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			// Reached for exceptions the individual collectors do not catch; the message is
			// HTML-encoded before being stored as both script_message and custom_dc_error_message.
			// Collectors after the failing one do not run, but tables already appended stay in the
			// document.
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_message",IAMEncoder.encodeHTML(exc.getMessage()));
			rootNode.setAttribute("custom_dc_error_message",IAMEncoder.encodeHTML(exc.getMessage()));
			rootNode.setAttribute("custom_dc_error_code", "error");
		} finally {
			if(conn != null){
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Serialization happens after the finally block, so the connection is already closed when
		// the XML is produced.
		return getReponseInMap();
	}	
	
	/**
	 * Opens a connection to the sysmaster database from the hostname, port, informixserver,
	 * username, password, dblocale and logintimeout properties. On success it sets version,
	 * availability "0" and the elapsed time on the root. On any failure it sets availability "1",
	 * an error message and the error code, and returns null instead of throwing.
	 */
	private Connection getConnection(Properties props) {
		
		// Timing starts before the URL is built, so script_responsetime also covers driver
		// loading, the connect and the two metadata calls.
		long currTime=System.currentTimeMillis();
		Connection conn = null;
		try {
			String hostName=(String)props.get("hostname");
			// A missing or non-numeric port throws NumberFormatException, which the outer catch
			// reports with the generic authentication message.
			int port=Integer.parseInt((String)props.get("port"));
			String ifxServer=(String)props.get("informixserver");
			String username=(String)props.get("username");
			String password=(String)props.get("password");
			String dblocale=(String)props.get("dblocale");
			// Login timeout is in milliseconds with a default of 15000; INFORMIXCONTIME gets the
			// same value in whole seconds by integer division, so 15000 gives 15 and 1500 gives 1.
			int loginTimeout = Integer.parseInt(props.getProperty("logintimeout", "15000"));
			
			dbURL="jdbc:informix-sqli://"+hostName+":"+port+"/sysmaster:INFORMIXSERVER="+ifxServer+";LOGINTIMEOUT="+loginTimeout+";INFORMIXCONTIME="+(loginTimeout/1000);
			
			// DB_LOCALE is appended only when dblocale is present and non-empty.
			if(dblocale!=null && !dblocale.isEmpty()) {
				dbURL+=";DB_LOCALE="+dblocale;
			}
			
			try {
				// The driver class is loaded by name before connecting; if it cannot be loaded the
				// error is recorded and null is returned without any connect attempt.
				Class.forName("com.informix.jdbc.IfxDriver");
			} catch (Exception e) {
				EUMLog.log("EUM Informix : Failed to load Informix JDBC driver.");
				e.printStackTrace();
				// A missing driver is reported with availability "1", like the connection
				// failures below.
				rootNode.setAttribute("script_message", "Informix JDBC Driver is not available");
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.informix.nojdbcdriver"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				return null;
			}
			
			try {
				// Both version parts come from the connection's metadata, so a SQLException from
				// those reads is handled the same way as a failed login.
				conn = DriverManager.getConnection(dbURL,username,password);
				int majorVersion = conn.getMetaData().getDatabaseMajorVersion();
				int minorVersion = conn.getMetaData().getDatabaseMinorVersion();
				// The minor version becomes a fraction with as many decimal places as it has
				// digits: major 11, minor 70 gives 11 + 70/100 = 11.7; minor 7 also gives 11.7;
				// major 12, minor 10 gives 12.1; minor 0 gives 12.0.
				version=(float) (majorVersion+(minorVersion/(Math.pow(10,String.valueOf(minorVersion).length()))));
				EUMLog.log("Informix | Major version |"+ majorVersion +"| Minor version |"+ minorVersion);
				EUMLog.log("Informix | Version | "+version);
			} catch (SQLException e) {
				EUMLog.log("EUM Informix : Unable to connect to Informix Host : "+hostName+", Port : "+port+", Informix Server : "+ifxServer+", Username : "+username+". Error Message : "+e.getMessage());
				e.printStackTrace();
				String errMsg = e.getMessage();
				// The user-facing message is chosen by matching text in the driver's message: host
				// or port problems and bad credentials get localized messages, anything else shows
				// the raw driver text, and script_message keeps the raw text in all three cases. A
				// null message makes contains throw inside this catch, and the outer catch then
				// reports the generic message.
				if (errMsg.contains("Attempt to connect to database server"))
				{
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.informix.hostporterror"));
				}
				else if (errMsg.contains("Incorrect password or user"))
				{
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.informix.userpasserror"));
				}
				else
				{
					rootNode.setAttribute("custom_dc_error_message", errMsg);
				}
				rootNode.setAttribute("script_message", errMsg);
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_code", "error");
				return null;
			}			
		} catch (Exception ex) {
			// Catches everything else, including number parsing and an exception thrown from the
			// SQL catch above; this path does not set script_message.
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			return null;
		}
		// Reached only after a successful connect and both metadata reads.
		long respTime=(System.currentTimeMillis()-currTime);
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", ""+respTime);

		return conn;
	}
	
	/**
	 * Runs the collectors in a fixed order on one connection. Each catches its own SQLException,
	 * so a failed query leaves that table with only its header and the next collector still runs;
	 * any other runtime exception propagates to startDatacollection and stops the rest.
	 * getDataBases relies on version having been set during connect.
	 */
	private void getData(Connection conn,Hashtable props) {
		
		getDBSpaceDetails(conn,props);
		getDataBases(conn);
		getSessionStatistics(conn);
		getChunkDetails(conn);
		getTransactionDetails(conn);
		getLogDetails(conn);
		getRuntimeDetails(conn);
		getLockDetails(conn);
		getIPCDetails(conn);
		getHDADetails(conn);
		getBackupDetails(conn);
		getCPUDetails(conn);
		getConfigDetails(conn);
		getRuntimePerformanceCounters(conn);
		getScanSortingDetails(conn);
	}

	/** Getting the details of DBSpace Details
	 * @param conn
	 */
	private void getDBSpaceDetails(Connection conn,Hashtable props) {
	    // Builds the DBSpaceUsage table with one row per dbspace, summing its chunks' sizes, free
	    // space and chunk I/O page counts; byte totals are converted to MB on the Java side.
	    String qry = "";
	    ResultSet rs = null;
	    Statement stmt = null;
	    // The table is attached to the root before the query runs, so a failed query still leaves
	    // a TABULAR element holding just the header row; every tabular collector below follows the
	    // same pattern.
	    Element tabularNodeWeb = doc.createElement("TABULAR");
	    tabularNodeWeb.setAttribute("tableName", "DBSpaceUsage");
	    Element row = doc.createElement("Row");
	    Util.addRowElement(doc, row, columnNames_DBSpaceUsage);
	    tabularNodeWeb.appendChild(row);
	    rootNode.appendChild(tabularNodeWeb);

	    try {
	        stmt = conn.createStatement();
	        // Only the value "true", in any letter case, selects the alternative calculation; a
	        // missing, blank or other value uses the default query.
	        String enableSBSpaceBasedCalculation = (String) props.get("enableSBSpaceBasedCalculation");
	        if(StringUtils.isNotBlank(enableSBSpaceBasedCalculation) && "true".equalsIgnoreCase(enableSBSpaceBasedCalculation)){
	      
	            // Free space comes from udfree instead of nfree for chunks of dbspaces with
	            // is_sbspace = 1, pcused uses the same split, and rows are ordered by dbspace
	            // name.
	            qry = "SELECT " +
	                  "d.dbsnum AS dbspace_number, " +
	                  "d.name AS dbspace, " +
	                  "d.nchunks AS total_chunks_in_dbspace, " +
	                  "d.flags AS dbspace_flags, " +
	                  "d.owner AS dbspace_owner, " +
	                  "SUM(c.chksize * c.pagesize) AS allocated, " +
	                  "SUM(CASE WHEN d.is_sbspace = 1 THEN c.udfree * c.pagesize ELSE c.nfree * c.pagesize END) AS free, " +
	                  "ROUND(100 * (SUM(CASE WHEN d.is_sbspace = 1 THEN (c.chksize - c.udfree) ELSE ((c.chksize * c.pagesize) - (c.nfree * c.pagesize)) END)) " +
	                  "/ SUM(CASE WHEN d.is_sbspace = 1 THEN c.chksize ELSE c.chksize * c.pagesize END)) AS pcused, " +
	                  "SUM(i.pagesread) AS diskreads, " +
	                  "SUM(i.pageswritten) AS diskwrites " +
	                  "FROM sysdbspaces d " +
	                  "JOIN syschunks c ON d.dbsnum = c.dbsnum " +
	                  "JOIN syschkio i ON c.chknum = i.chunknum " +
	                  "GROUP BY d.dbsnum, d.name, d.nchunks, d.flags, d.owner " +
	                  "ORDER BY d.name";
	        }else
	        {
	        // Default query uses nfree for every chunk and does not order the groups. NULLIF turns
	        // a zero total chunk size into NULL instead of a division error.
	        qry = "SELECT d.dbsnum AS dbspace_number, " +
	                  "d.name AS dbspace, " +
	                  "d.nchunks AS total_chunks_in_dbspace, " +
	                  "d.flags AS dbspace_flags, " +
	                  "d.owner AS dbspace_owner, " +
	                  "SUM(c.chksize * c.pagesize) AS allocated, " +
	                  "SUM(c.nfree * c.pagesize) AS free, " +
	                  "ROUND(((SUM(c.chksize) - SUM(c.nfree)) / NULLIF(SUM(c.chksize),0)) * 100, 2) AS pcused, " +
	                  "SUM(io.pagesread) AS diskreads, " +
	                  "SUM(io.pageswritten) AS diskwrites " +
	                  "FROM sysdbspaces d " +
	                  "JOIN syschunks c ON d.dbsnum = c.dbsnum " +
	                  "JOIN syschkio io ON c.chknum = io.chunknum " +
	                  "GROUP BY d.dbsnum, d.name, d.nchunks, d.flags, d.owner";
	        }
	        rs = stmt.executeQuery(qry);

	        while (rs.next()) {
	            String dbspace = rs.getString("dbspace");
	            // Divides bytes by 1024*1024 and keeps at most two decimals: 1073741824 bytes
	            // gives 1024.0 and 1500000 bytes gives 1.43.
	            Double allocated = roundTwoDecimals(rs.getDouble("allocated") / (1024 * 1024)); // Convert to MB
	            Double free = roundTwoDecimals(rs.getDouble("free") / (1024 * 1024)); // Convert to MB
	            int pcused = rs.getInt("pcused");
	            Long diskread = rs.getLong("diskreads");
	            Long diskwrite = rs.getLong("diskwrites");
	            String dbSpaceNumber = rs.getString("dbspace_number");
	            String dbSpaceFlags = rs.getString("dbspace_flags");
	            String dbSpaceOwner = rs.getString("dbspace_owner");
	            String totalChunks = rs.getString("total_chunks_in_dbspace");

	            Element dbSpaceUsageRow = doc.createElement("Row");
	            // String concatenation turns the numeric values into text; the order follows
	            // columnNames_DBSpaceUsage.
	            Util.addRowElement(doc, dbSpaceUsageRow, new String[]{dbSpaceNumber,dbspace, "" + allocated, "" + free, "" + pcused, "" + diskread, "" + diskwrite,totalChunks,dbSpaceFlags,dbSpaceOwner});
	            tabularNodeWeb.appendChild(dbSpaceUsageRow);
	        }

	    } catch (SQLException e) {
	        // Only SQLException is caught here, so a query failure does not stop getData; rows
	        // appended before the failure stay in the table.
	        EUMLog.log("EUM Informix : Unable to collect DB Space Usage due to error : " + e.getMessage());
	        e.printStackTrace();
	    } finally {
	        try {
	            if (rs != null) rs.close();
	            if (stmt != null) stmt.close();
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }
	}

	/** Getting the details of Databases
	 * @param conn
	 */
	private void getDataBases(Connection conn) {
		
		// Builds the DataBases table with one row per database, including the dbspace that dbinfo
		// resolves from the database's partnum.
		String qry="";
		ResultSet rs=null;
		Statement stmt=null;
		Element tabularNodeWeb = doc.createElement("TABULAR");
	    tabularNodeWeb.setAttribute("tableName", "DataBases");
	    Element row=doc.createElement("Row");
		Util.addRowElement(doc, row, columnNames_DataBases);
		tabularNodeWeb.appendChild(row);
	    rootNode.appendChild(tabularNodeWeb);
	    
	
		try{
			stmt = conn.createStatement();
			
			// is_case_insens is queried only for version 11.7 or later; for older versions the
			// column is left out of the query.
			if(version >= 11.7f){
			qry ="Select name, dbinfo(\"DBSPACE\",partnum) dbspace, owner, created, is_logging, is_buff_log, is_ansi, is_nls, is_case_insens, flags from sysdatabases";
			}else{
				qry ="Select name, dbinfo(\"DBSPACE\",partnum) dbspace, owner, created, is_logging, is_buff_log, is_ansi, is_nls, flags from sysdatabases";
			}
			rs = stmt.executeQuery(qry);

			while(rs.next()){
				String name = rs.getString("name");
				String dbspace = rs.getString("dbspace");
				String owner = rs.getString("owner");
				String created = rs.getString("created");
				int is_logging = rs.getInt("is_logging");
				int is_buff_log = rs.getInt("is_buff_log");
				int is_ansi = rs.getInt("is_ansi");
				int is_nls = rs.getInt("is_nls");
				// Versions below 11.7 report -1 in this column; for example version 11.5 yields -1
				// for every database.
				int is_case_insens = -1;
				
				if(version >= 11.7f) {
					is_case_insens = rs.getInt("is_case_insens");
				}
								
				Element dbSpaceUsageRow=doc.createElement("Row");
				Util.addRowElement(doc, dbSpaceUsageRow, new String[]{name,dbspace,owner,created,""+is_logging,""+is_buff_log,""+is_ansi,""+is_nls,""+is_case_insens});
				tabularNodeWeb.appendChild(dbSpaceUsageRow);				
			}
		}catch (SQLException e) {
			EUMLog.log("EUM Informix : Unable to collect Database details due to error : "+e.getMessage());
			e.printStackTrace();
		}finally{
			try {
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Builds the SessionStatistics table from syssessions: at most 1000 sessions, most recent
	 * connection first, with the connect time converted by DBINFO from UTC seconds to a datetime.
	 */
	private void getSessionStatistics(Connection conn) {
		
		String qry="";
		ResultSet rs=null;
		Statement stmt=null;
		
		Element tabularNodeWeb = doc.createElement("TABULAR");
		tabularNodeWeb.setAttribute("tableName", "SessionStatistics");
		Element row=doc.createElement("Row");
		Util.addRowElement(doc, row, columnNames_SessionStatistics);
		tabularNodeWeb.appendChild(row);
		rootNode.appendChild(tabularNodeWeb);	    
	
		try{
			stmt = conn.createStatement();
			
			qry="SELECT FIRST 1000 "
			   + "sid, username, hostname, "
			   + "DBINFO(\"UTC_TO_DATETIME\",connected) AS logint_time, HEX(state) AS s_state "
			   + "FROM syssessions "
			   + "ORDER BY logint_time DESC";
			
			rs = stmt.executeQuery(qry);

			while(rs.next()){
				Long sid = rs.getLong("sid");
				String username = rs.getString("username");
				String hostname = Util.removeJunkCharacters(rs.getString("hostname"));
				String logint_time = rs.getString("logint_time");
							
				Element dbSpaceUsageRow=doc.createElement("Row");
				// String concatenation turns a null username, hostname or time into the text
				// "null" rather than an empty cell.
				Util.addRowElement(doc, dbSpaceUsageRow, new String[]{""+sid,""+username,""+hostname,""+logint_time});
				tabularNodeWeb.appendChild(dbSpaceUsageRow);				
			}
		}catch (SQLException e) {
			EUMLog.log("EUM Informix : Unable to collect Session Statistics due to error : "+e.getMessage());
			e.printStackTrace();
		}finally{
			try {
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Copies a fixed set of sysconfig parameters onto the root as attributes named by the
	 * lower-cased parameter name, e.g. ROOTPATH becomes rootpath, with trimmed values. A value
	 * that fails integer parsing throws NumberFormatException past the SQLException catch.
	 */
	private void getConfiguration(Connection conn) {
		
		String qry="";
		ResultSet rs=null;
		Statement stmt=null;
		
		try{
			stmt = conn.createStatement();
			
			qry ="select cf_name, cf_effective from sysconfig "
			   + "where cf_name "
			   + "in (\"ROOTNAME\",\"ROOTPATH\", \"ROOTSIZE\", \"DBSERVERNAME\", \"DBSERVERALIAS\", "
			   + "\"SERVERNUM\", \"MSGPATH\", \"CONSOLE\", \"TAPEDEV\", \"LOGSIZE\", "
			   + "\"LOCKS\", \"SQLTRACE\", \"USERMAPPING\")";
			
			rs = stmt.executeQuery(qry);

			while(rs.next()){
				String cf_name = rs.getString("cf_name").toLowerCase();
				String cf_value = rs.getString("cf_effective");
				// ROOTSIZE is integer-divided by 1024, so 200000 becomes 195; other parameters are
				// stored as returned, trimmed.
				if("rootsize".equalsIgnoreCase(cf_name.trim())){
					rootNode.setAttribute(cf_name.trim(),""+Integer.parseInt(cf_value.trim())/1024);
				}else{
					rootNode.setAttribute(cf_name.trim(),cf_value.trim());
				}
			}
		}catch (SQLException e) {
			EUMLog.log("EUM Informix : Unable to collect Configuration details due to error : "+e.getMessage());
			e.printStackTrace();
		}finally{
			try {
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Serializes the whole document with indentation into a string. If the transformation fails
	 * the error is printed and whatever text had been written so far is returned, possibly empty.
	 */
	private String getReponseInXml(){
		StringWriter sw=new StringWriter();
		try {
			TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
			Transformer transformer = factory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        StreamResult result = new StreamResult(sw);
	        DOMSource source = new DOMSource(doc);
	        transformer.transform(source, result);
	        return sw.toString(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
	
	/**
	 * Stores the XML under "xmlResponse" in the shared ifxMap and returns that same map.
	 */
	private HashMap<String,String> getReponseInMap(){
		ifxMap.put("xmlResponse",getReponseInXml());
		return ifxMap;
	}
	
	/**
	 * Starts a new document whose only top-level element is DC and points doc and rootNode at it;
	 * this must run before anything writes to rootNode. If building fails the exception is only
	 * printed, and doc and rootNode keep the previous run's objects, or stay null on the first
	 * run.
	 */
	private void createDocument(){
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rounds to at most two decimals by formatting with "#.##" and parsing the text back: 1.43051
	 * gives 1.43, 3.10 gives 3.1 because trailing zeros are dropped, and 0.004 gives 0.0.
	 */
	double roundTwoDecimals(double d) {
	    // English symbols with '.' as decimal separator keep the formatted text parseable by
	    // Double.valueOf whatever the default locale is; the pattern has no grouping, so the ','
	    // separator is never emitted.
	    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
	    otherSymbols.setDecimalSeparator('.');
	    otherSymbols.setGroupingSeparator(',');
	    DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
	    return Double.valueOf(twoDForm.format(d));
	}
	
	
	/**
	 * Builds the ChunkDetails table: at most 1000 chunks, largest first, each with sizes in MB,
	 * page size in KB, used and free page percentages, and online status.
	 */
	private void getChunkDetails(Connection conn) 
	{
	    String qry = "";
	    ResultSet rs = null;
	    Statement stmt = null;
	    Element tabularNodeWeb = doc.createElement("TABULAR");
	    tabularNodeWeb.setAttribute("tableName", "ChunkDetails");
	    Element row = doc.createElement("Row");
	    Util.addRowElement(doc, row, columnNames_ChunkDetails);
	    tabularNodeWeb.appendChild(row);
	    rootNode.appendChild(tabularNodeWeb);
	   
	    try {
	        stmt = conn.createStatement();
	        // sysdbspaces is joined twice, the second copy qualified with sysmaster:, and only
	        // that copy supplies pagesize. NULLIF makes both percentages NULL for a zero-size
	        // chunk. Example: chksize 51200 with nfree 12800 gives 75.00 utilized and 25.00 free;
	        // pagesize 2048 gives page_size 2.0. is_offline = 1 maps to 'Offline', anything else
	        // to 'Online'.
	        qry = "SELECT FIRST 1000 " +
	              "d.dbsnum AS dbspace_number, " +
	              "d.name AS dbspace_name, " +
	              "c.chknum AS chunk_number, " +
	              "ROUND(ds.pagesize/1024.0,2) AS page_size, " +
	              "c.nfree AS free_pages, " +
	              "(c.nfree * ds.pagesize) / 1048576 AS free_chunk_size_mb, " +
	              "c.chksize * ds.pagesize / 1048576 AS chunk_size_mb, " +
	              "ROUND(((c.chksize - c.nfree) * 100.0 / NULLIF(c.chksize,0)), 2) AS utilized_chunk_percent, " +
	              "ROUND((c.nfree * 100.0 / NULLIF(c.chksize,0)), 2) AS free_page_percent, " +
	              "CASE WHEN c.is_offline = 1 THEN 'Offline' ELSE 'Online' END AS chunk_status, " +
	              "c.flags AS chunk_flags, " +
	              "c.fname AS chunk_path " +
	              "FROM syschunks c " +
	              "JOIN sysdbspaces d ON c.dbsnum = d.dbsnum " +
	              "JOIN sysmaster:sysdbspaces ds ON d.dbsnum = ds.dbsnum " +
	              "ORDER BY chunk_size_mb DESC";
	       
	        rs = stmt.executeQuery(qry);

	        while (rs.next()) 
	        {
	            rs.getString("dbspace_number");
	        	String dbSpaceName = rs.getString("dbspace_name");
	            String chunkNumber = rs.getString("chunk_number");
	            String pageSize = rs.getString("page_size");
	            String freePages = rs.getString("free_pages");
	            String freeChunkSize = rs.getString("free_chunk_size_mb");
	            String chunkSize = rs.getString("chunk_size_mb");
	            String chunkStatus = rs.getString("chunk_status");
	            String chunkFlags = rs.getString("chunk_flags");
	            String chunkPath = rs.getString("chunk_path");
	            String chunkUtilization = rs.getString("utilized_chunk_percent");
	            String freePagePer = rs.getString("free_page_percent");
	            // Display label of dbspace name and chunk number, e.g. "rootdbs (1)", which tells
	            // apart the chunks of one dbspace.
	            String dbSpaceChunkNumber=dbSpaceName+" ("+chunkNumber+")";
	            Element chunkDetailsRow = doc.createElement("Row");
	            Util.addRowElement(doc, chunkDetailsRow, new String[]{dbSpaceName, chunkNumber, chunkSize, pageSize, freePages, freeChunkSize, chunkStatus, chunkFlags, chunkPath,chunkUtilization,freePagePer,dbSpaceChunkNumber});
	            tabularNodeWeb.appendChild(chunkDetailsRow);
	        }
	    } catch (SQLException e) {
	    	EUMLog.log( "InformixEUMDataCollector :: getChunkDetails() :: Unable to collect Chunk Details due to error : " + e.getMessage());
            e.printStackTrace();
	    } finally {
	        try {
	            if (rs != null) rs.close();
	            if (stmt != null) stmt.close();
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }
	}

	
/**
 * Builds the TransactionDetails table from per-session profiles, keeping at most 1000 sessions
 * that committed, rolled back, ran a long transaction or used log space, ordered by long
 * transactions, then rollbacks, then log space used.
 */
private void getTransactionDetails(Connection conn) {
	    String qry = "";
	    ResultSet rs = null;
	    Statement stmt = null;
	    Element tabularNodeWeb = doc.createElement("TABULAR");
	    tabularNodeWeb.setAttribute("tableName", "TransactionDetails");
	    Element row = doc.createElement("Row");
	    Util.addRowElement(doc, row, columnNames_TransactionDetails);
	    tabularNodeWeb.appendChild(row);
	    rootNode.appendChild(tabularNodeWeb);

	    try {
	        stmt = conn.createStatement();
	        // The cross-joined subquery yields one total_log_kb value, the summed syslogs size
	        // times the largest chunk page size divided by 1024, attached to every session row.
	        // commit_ratio is commits over commits plus rollbacks, e.g. 90 and 10 give 90.00, and
	        // is NULL when both are zero; log_usage_percent divides logspused by that total, e.g.
	        // 512 of 2048 gives 25.00.
	        qry = "SELECT FIRST 1000 "+
	        	  "s.sid,"+                 // session id 
	              "s.iscommits,"+             // commits
	              "s.isrollbacks,"+        // rollbacks
	              "s.longtxs,"+              // long transactions
	              "s.logrecs,"+              // number of log records
	              "ROUND(s.logspused/1024.0,2) AS logspused_mb,"+      // log space used (in MB)
	              "ROUND(total.total_log_kb/1024.0,2) AS total_log_space_mb," +
	              "ROUND(s.iscommits*100.0/NULLIF(s.iscommits+s.isrollbacks,0),2) AS commit_ratio,"+
	              "ROUND((s.logspused*100.0)/NULLIF(total.total_log_kb,0),2) AS log_usage_percent " +
	              "FROM sysmaster:syssesprof s " +
	              "CROSS JOIN ("+
	              "SELECT SUM(size)*(MAX(pagesize)/1024) AS total_log_kb "+
	              "FROM sysmaster:syslogs,(SELECT MAX(pagesize) AS pagesize FROM sysmaster:syschktab) k) total "+
	              "WHERE s.iscommits>0 OR s.isrollbacks>0 OR s.longtxs>0 OR s.logspused>0 "+
	              "ORDER BY s.longtxs DESC,s.isrollbacks DESC,s.logspused DESC";

	        rs = stmt.executeQuery(qry);

	        while (rs.next()) 
	        {
	        	String sessionId =rs.getString("sid");
	            String commits = rs.getString("iscommits");
	            String rollbacks = rs.getString("isrollbacks");
	            String longTnx = rs.getString("longtxs");
	            String logRec = rs.getString("logrecs");
	            String logsPUsed = rs.getString("logspused_mb");
	            String maxLogsP=rs.getString("total_log_space_mb");
	            String commitRatio=rs.getString("commit_ratio");
	            String logsUsedPer=rs.getString("log_usage_percent");
	
	            Element transactionDetailsRow = doc.createElement("Row");
	            Util.addRowElement(doc, transactionDetailsRow, new String[]{sessionId, commits,rollbacks, longTnx,logRec,logsPUsed,maxLogsP,commitRatio,logsUsedPer});
	            tabularNodeWeb.appendChild(transactionDetailsRow);
	        }
	    } catch (SQLException e) {
	    	EUMLog.log( "InformixEUMDataCollector :: getTransactionDetails() :: Unable to collect Transaction Details due to error : " + e.getMessage());
            e.printStackTrace();
	    } finally {
	        try {
	            if (rs != null) rs.close();
	            if (stmt != null) stmt.close();
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Builds the LogDetails table: up to 1000 log files in number order, skipping any with
	 * filltime 0, with usage rounded to two places, e.g. 750 of 1000 pages gives 75.00, and
	 * filltime converted to a datetime.
	 */
	private void getLogDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "LogDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_LogDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        qry = "SELECT FIRST 1000 number AS log_number, "+
		        	  "uniqid AS log_id, "+
		              "size AS log_size_pages, "+
		        	  "used AS pages_used, "+                 
		              "ROUND(used * 100.0 / NULLIF(size, 0), 2) AS percent_used, "+  
		              "DBINFO('utc_to_datetime', filltime) AS fill_time, "+
		              "chunk, "+      
		              "offset "+
		              "FROM syslogfil "+
		              "WHERE filltime > 0 "+
		              "ORDER BY number";

		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		            String logNumber=rs.getString("log_number");
		            String logId = rs.getString("log_id");
		            String logSize = rs.getString("log_size_pages");
		            String usedPages =rs.getString("pages_used");
		            String usedPercentage = rs.getString("percent_used");
		            String fillTime = rs.getString("fill_time");
		            String chunkNumber = rs.getString("chunk");
		            String offset=rs.getString("offset");
		            
		            Element logDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc, logDetailsRow, new String[]{logNumber, logId,logSize, usedPages,usedPercentage,fillTime,chunkNumber,offset});
		            tabularNodeWeb.appendChild(logDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getLogDetails() :: Unable to collect Log Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	 /**
	  * Builds the RuntimeDetails table of per-session I/O counters for up to 1000 sessions with
	  * any buffer or page reads or writes, ordered by buffer reads, then page reads, then buffer
	  * writes.
	  */
	 private void getRuntimeDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "RuntimeDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_RuntimeDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        // buffer_cache_hit_ratio is bufreads over bufreads plus pagreads: 900 buffer reads
		        // and 100 page reads give 90.00; NULLIF yields NULL when both are zero.
		        qry = "SELECT FIRST 1000 sid, "+
		              "isreads, "+
		              "iswrites, "+                 
		              "isrewrites, "+  
		              "isdeletes, "+
		              "bufreads, "+
		              "bufwrites, "+      
		              "pagreads, "+
		              "pagwrites, "+
		              "ROUND(bufreads * 100.0 / NULLIF(bufreads + pagreads, 0), 2) AS buffer_cache_hit_ratio "+
		              "FROM sysmaster:syssesprof "+
		              "WHERE bufreads > 0 OR pagreads > 0 OR bufwrites > 0 OR pagwrites > 0 "+
		              "ORDER BY bufreads DESC, pagreads DESC, bufwrites DESC";

		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		            String  sessionId = rs.getString("sid");
		            String readOp = rs.getString("isreads");
		            String writeOp = rs.getString("iswrites");
		            String reWriteOp = rs.getString("isrewrites");
		            String deleteOp = rs.getString("isdeletes");
		            String bufReads = rs.getString("bufreads");
		            String bufWrites = rs.getString("bufwrites");
		            String pageReads = rs.getString("pagreads");
		            String pageWrites = rs.getString("pagwrites");
		            String bufCacheHit = rs.getString("buffer_cache_hit_ratio");
		            
		            Element runtimeDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc, runtimeDetailsRow, new String[]{sessionId, readOp,writeOp, reWriteOp,deleteOp,bufReads,bufWrites,pageReads,pageWrites,bufCacheHit});
		            tabularNodeWeb.appendChild(runtimeDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getRuntimeDetails() :: Unable to collect Runtime Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	 /**
	  * Builds the LockDetails table with one row per lock, up to 1000, tying each lock to its
	  * table, owning transaction, session and that session's lock counters, ordered by lock
	  * requests.
	  */
	 private void getLockDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "LockDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_LockDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        // The joins run from the lock to its table name by partnum, from the lock owner to
		        // the transaction, from the transaction owner to sysrstcb, and from its sid to the
		        // session; the LEFT JOIN keeps locks whose session has no profile row, with NULL
		        // counters. lock_type starts with 'T' when rowidn is 0 and 'R' otherwise, followed
		        // by the first three characters of the syslcktab flags text for the lock type.
		        qry = "SELECT FIRST 1000 sess.sid, "+
		              "sess.pid, "+
		              "lock.rowidn, "+                 
		              "dbtab.dbsname, " +
		              "dbtab.tabname, " +
		              "DECODE(lock.rowidn, 0, 'T', 'R') || flags.txt[1,3] AS lock_type, "+
		              "prof.lockreqs, "+      
		              "prof.locksheld, "+
		              "prof.lockwts, "+
		              "prof.deadlks, "+
		              "prof.lktouts "+
		              "FROM sysmaster:syslcktab AS lock "+
		              "JOIN sysmaster:systabnames AS dbtab ON dbtab.partnum = lock.partnum "+
		              "JOIN sysmaster:systxptab AS txn ON txn.address = lock.owner "+
		              "JOIN sysmaster:sysrstcb AS rstcb ON rstcb.address = txn.owner "+
		              "JOIN sysmaster:flags_text AS flags ON flags.flags = lock.type AND flags.tabname = 'syslcktab' "+
		              "JOIN sysmaster:syssessions AS sess ON sess.sid = rstcb.sid "+
		              "LEFT JOIN sysmaster:syssesprof AS prof ON prof.sid = sess.sid "+
		              "ORDER BY prof.lockreqs DESC";
		              
		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		        	String sessionId=rs.getString("sid");
		            String processId = rs.getString("pid");
		            String rowId = rs.getString("rowidn");
		            String databaseName = rs.getString("dbsname");
		            String tabName = rs.getString("tabname");
		            String lockType = rs.getString("lock_type");
		            String lockRequests = rs.getString("lockreqs");
		            String locksHeld = rs.getString("locksheld");
		            String locksWait = rs.getString("lockwts");
		            String deadLocks = rs.getString("deadlks");
		            String locksTimeout = rs.getString("lktouts");
		            // Session id and row id joined by an underscore, e.g. 42 and 259 give
		            // "42_259", so locks of one session on different rows get different values.
		            String sessionLogRowId=sessionId+"_"+rowId;
		            
		            Element lockDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc, lockDetailsRow, new String[]{sessionId, rowId,processId, databaseName,tabName,lockType,lockRequests,locksHeld,locksWait,deadLocks,locksTimeout,sessionLogRowId});
		            tabularNodeWeb.appendChild(lockDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getLockDetails() :: Unable to collect Lock Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	 
	 /**
	  * Builds the IPCDetails table from sysseglst, up to 1000 segments, largest first, with size
	  * in MB and used blocks as a percent of used plus free, e.g. 300 used and 700 free give
	  * 30.00, NULL when both are zero.
	  */
	 private void getIPCDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "IPCDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_IPCDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        qry = "SELECT FIRST 1000 seg_address, "+
		              "seg_class, "+
		              "ROUND(seg_size / 1048576.0, 2) AS seg_size, "+                 
		              "seg_osshmid, " +
		              "seg_procid, " +
		              "seg_userid, "+
		              "seg_blkused, "+      
		              "seg_blkfree, "+
		              "ROUND((seg_blkused*100.0)/NULLIF(seg_blkused+seg_blkfree,0),2) AS used_blocks_pct "+
		              "FROM sysmaster:sysseglst "+
		              "ORDER BY seg_size DESC";
		              
		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		        	String segAddress=rs.getString("seg_address");
		            String segClass = rs.getString("seg_class");
		            String segSize = rs.getString("seg_size");
		            String segOSSHMId = rs.getString("seg_osshmid");
		            String segProcessId = rs.getString("seg_procid");
		            String segUserId = rs.getString("seg_userid");
		            String segBulkUsed = rs.getString("seg_blkused");
		            String segBulkFree = rs.getString("seg_blkfree");
		            String segUsedBlocksPct = rs.getString("used_blocks_pct");
		            
		            Element ipcDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc, ipcDetailsRow, new String[]{segAddress, segClass,segSize, segOSSHMId,segProcessId,segUserId,segBulkUsed,segBulkFree,segUsedBlocksPct});
		            tabularNodeWeb.appendChild(ipcDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getIPCDetails() :: Unable to collect IPC Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	 
	/**
	 * Builds the HDADetails table from sysdri rows whose name is neither NULL nor empty; this
	 * query has no row limit.
	 */
	private void getHDADetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "HDADetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_HDADetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        // Columns are read by name below, so the result must keep providing type, state,
		        // name, intvl, timeout, lostfound, drauto and dridxauto.
		        qry = "SELECT * FROM sysmaster:sysdri WHERE name IS NOT NULL AND name <> ''";
		              
		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		            // lostfound is reported under Directory, drauto under AutoFailover and
		            // dridxauto under AutoIndexRebuild; intvl goes under Interval.
		            String type = rs.getString("type");
		            String state = rs.getString("state");
		            String name = rs.getString("name");
		            String interval = rs.getString("intvl");
		            String timeout = rs.getString("timeout");
		            String directory = rs.getString("lostfound");
		            String autoFailover = rs.getString("drauto");
		            String autoIndexRebuild = rs.getString("dridxauto");
		            Element hdaDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc, hdaDetailsRow, new String[]{type, state, name, interval, timeout, directory,autoFailover,autoIndexRebuild});
		            tabularNodeWeb.appendChild(hdaDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getHDADetails() :: Unable to collect HDA Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	 
	 /**
	  * Builds the BackupDetails table from sysutils:bar_action, the only query here that reaches
	  * outside the sysmaster database named in the URL: up to 1000 actions started within the last
	  * day, newest first.
	  */
	 private void getBackupDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "BackupDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_BackupDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        // NVL substitutes CURRENT for a missing act_end, so an unfinished action's
		        // duration runs up to query time; the value is read as text, in whatever form the
		        // driver returns the interval.
		        qry = "SELECT FIRST 1000 act_aid, "+
		              "act_type, "+
		              "act_oid, "+                 
		              "act_status, " +
		              "act_start, " +
		              "act_end, "+
		              "(NVL(act_end, CURRENT) - act_start) AS duration_seconds " +
		              "FROM sysutils:bar_action "+
		              "WHERE act_start >= CURRENT - INTERVAL (1) DAY TO DAY "+
		              "ORDER BY act_start DESC";
		        
		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		        	String actionId=rs.getString("act_aid");
		            String actionType = rs.getString("act_type");
		            String objectId = rs.getString("act_oid");
		            String actionStatus = rs.getString("act_status");
		            String actionStart = rs.getString("act_start");
		            String actionEnd = rs.getString("act_end");
		            String durationSeconds = rs.getString("duration_seconds");
		            Element backupDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc, backupDetailsRow, new String[]{actionId, actionType,objectId, actionStatus,actionStart,actionEnd,durationSeconds});
		            tabularNodeWeb.appendChild(backupDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getBackupDetails() :: Unable to collect Backup Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	
	/**
	 * Builds the CPUDetails table from sysvpprof, which resolves in the sysmaster database named
	 * in the URL: up to 1000 virtual processors ordered by class, then id.
	 */
	private void getCPUDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "CPUDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_CPUDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        // usercpu and syscpu are divided by 1,000,000 and rounded to two places, so
		        // 2500000 becomes 2.5.
		        qry = "SELECT FIRST 1000 vpid, "+
		              "class, "+
		              "ROUND(usercpu / 1000000.0, 2) AS usercpu_seconds, "+                 
		              "ROUND(syscpu / 1000000.0, 2) AS syscpu_seconds " +
		              "FROM sysvpprof "+
		              "ORDER BY class, vpid";
		       
		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		        	String vpid=rs.getString("vpid");
		        	String classType = rs.getString("class");
		            String userCpuSeconds = rs.getString("usercpu_seconds");
		            String sysCpuSeconds = rs.getString("syscpu_seconds");
		            
		            Element cpuDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc,cpuDetailsRow, new String[]{vpid, classType,userCpuSeconds, sysCpuSeconds});
		            tabularNodeWeb.appendChild(cpuDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getCPUDetails() :: Unable to collect CPU Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	
	/**
	 * Builds the ScanSortingDetails table for up to 1000 sessions that ran a sequential scan or
	 * any sort, ordered by scans, then disk sorts, then sort disk space.
	 */
	private void getScanSortingDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    Element tabularNodeWeb = doc.createElement("TABULAR");
		    tabularNodeWeb.setAttribute("tableName", "ScanSortingDetails");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, columnNames_ScanSortingDetails);
		    tabularNodeWeb.appendChild(row);
		    rootNode.appendChild(tabularNodeWeb);

		    try {
		        stmt = conn.createStatement();
		        // disk_sort_ratio is disk sorts as a percent of all sorts: 5 of 20 gives 25.00;
		        // NULL when total_sorts is 0.
		        qry = "SELECT FIRST 1000 sid, "
		              + "seqscans, "
		              + "total_sorts, "
		              + "dsksorts, "
		              + "max_sortdiskspace, "
		              + "ROUND(dsksorts * 100.0 / NULLIF(total_sorts, 0), 2) AS disk_sort_ratio "
		              + "FROM sysmaster:syssesprof "
		              + "WHERE seqscans > 0 OR total_sorts > 0 OR dsksorts > 0 "
		              + "ORDER BY seqscans DESC, dsksorts DESC, max_sortdiskspace DESC";
		       
		        rs = stmt.executeQuery(qry);

		        while (rs.next()) 
		        {
		        	String sessionId=rs.getString("sid");
		        	String seqScans = rs.getString("seqscans");
		            String totalSorts = rs.getString("total_sorts");
		            String diskSorts = rs.getString("dsksorts");
		            String maxSortDiskSpace = rs.getString("max_sortdiskspace");
		            String diskSortRatio = rs.getString("disk_sort_ratio");
		            
		            Element scanSorDetailsRow = doc.createElement("Row");
		            Util.addRowElement(doc,scanSorDetailsRow, new String[]{sessionId, seqScans,totalSorts, diskSorts,maxSortDiskSpace,diskSortRatio});
		            tabularNodeWeb.appendChild(scanSorDetailsRow);
		        }
		    } catch (SQLException e) {
		    	EUMLog.log( "InformixEUMDataCollector :: getScanSortingDetails() :: Unable to collect Scan and Sorting Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	
	/**
	 * Copies sixteen sysconfig parameters onto the root as attributes with readable names;
	 * grouping by cf_name gives one row per parameter carrying its smallest effective value.
	 */
	private void getConfigDetails(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    try {
		        stmt = conn.createStatement();
		        qry = "SELECT DISTINCT cf_name, MIN(cf_effective) AS cf_effective "
		              + "FROM sysmaster:sysconfig "
		              + "WHERE cf_name IN ('SERVERNUM','MSGPATH','LOGFILES','LOGSIZE',"
		              + "'PHYSFILE','TAPEDEV','LTAPEDEV','BAR_ACT_LOG',"
		              + "'ROOTPATH','ROOTSIZE','DBSPACETEMP','SHMTOTAL',"
		              + "'DRAUTO','DRINTERVAL','DRTIMEOUT','DIAGLOG') "
		              + "GROUP BY cf_name "
		              + "ORDER BY cf_name";
		                rs = stmt.executeQuery(qry);
		                
		                while (rs.next()) 
				        {
				        	String cfName=rs.getString("cf_name").toLowerCase();
				            String cfValue = rs.getString("cf_effective");
				            // Names are lower-cased and trimmed before matching, and matched
				            // values are trimmed; the default branch stores the lower-cased but
				            // untrimmed name and the untrimmed value.
				            switch(cfName.trim()){
				            	case "servernum": 
				            		rootNode.setAttribute("ServerNumber", cfValue.trim());
				            		break;
				            	case "msgpath": 
				            		rootNode.setAttribute("MessagePath", cfValue.trim());
				            		break;
				            	case "logfiles": 
				            		rootNode.setAttribute("LogFiles", cfValue.trim());
				            		break;
				            	case "logsize": 
				            		// Integer division by 1024 drops the remainder, e.g. 10000
				            		// becomes 9; PHYSFILE and ROOTSIZE follow the same rule, and a
				            		// non-numeric value throws NumberFormatException.
				            		rootNode.setAttribute("LogicalLogSize", ""+Integer.parseInt(cfValue.trim())/1024);
				            		break;
				            	case "physfile": 
				            		rootNode.setAttribute("PhysicalLogSize", ""+Integer.parseInt(cfValue.trim())/1024);
				            		break;
				            	case "tapedev": 
				            		rootNode.setAttribute("TapeDevice", cfValue.trim());
				            		break;
				            	case "ltapedev": 
				            		rootNode.setAttribute("LogTapeDevice", cfValue.trim());
				            		break;
				            	case "bar_act_log": 
				            		rootNode.setAttribute("BarActPath", cfValue.trim());
				            		break;
				            	case "rootpath": 
				            		rootNode.setAttribute("RootPath", cfValue.trim());
				            		break;
				            	case "rootsize": 
				            		rootNode.setAttribute("RootSize", ""+Integer.parseInt(cfValue.trim())/1024);
				            		break;
				            	case "dbspacetemp": 
				            		rootNode.setAttribute("TempDBSpace", cfValue.trim());
				            		break;
				            	case "shmtotal": 
				            		rootNode.setAttribute("SharedMemSize", cfValue.trim());
				            		break;
				            	case "drauto": 
				            		rootNode.setAttribute("AutoRecovery", cfValue.trim());
				            		break;
				            	case "drinterval": 
				            		rootNode.setAttribute("HDADBInterval", cfValue.trim());
				            		break;
				            	case "drtimeout": 
				            		rootNode.setAttribute("HDATimeout", cfValue.trim());
				            		break;
				            	case "diaglog": 
				            		rootNode.setAttribute("DiagLogPath", cfValue.trim());
				            		break;
				            	default: 
				            		rootNode.setAttribute(cfName,cfValue);
								}
		                }
		    } catch (SQLException e) {
		    	// Only SQLException is caught: a NumberFormatException from the parses above, or a
		    	// NullPointerException from a null name or value, leaves this method and aborts
		    	// getData, so getRuntimePerformanceCounters and getScanSortingDetails do not run
		    	// and startDatacollection records the error.
		    	EUMLog.log( "InformixEUMDataCollector :: getConfigDetails() :: Unable to collect Configuration Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
	 
	 /**
	  * Copies server-wide counters from sysprofile onto the root as attributes; it adds no TABULAR
	  * element, so a failed query simply leaves these attributes unset.
	  */
	 private void getRuntimePerformanceCounters(Connection conn) {
		    String qry = "";
		    ResultSet rs = null;
		    Statement stmt = null;
		    try {
		        stmt = conn.createStatement();
		        // Unqualified sysprofile resolves in sysmaster, the database named in the
		        // connection URL; names are matched in lower case below.
		        qry = "SELECT name, value FROM sysprofile "
		                + "WHERE name IN ('buffwts','bufreads','bufwrites','chunkwrites',"
		                + "'deadlks','dskreads','dskwrites','pagreads','pagwrites','plgpagewrites'"
		                + ",'plgwrites','llgpagewrites','llgwrites','seqscans','totalsorts') "
		                + "ORDER BY name";
		                
		                rs = stmt.executeQuery(qry);
		                
		                while (rs.next()) 
		                {  
				        	String name=rs.getString("name").toLowerCase();
				            String value = rs.getString("value");
				            // There is no default branch, so a returned name outside the fifteen
				            // listed cases is ignored.
				            switch(name.trim()){
				            	case "buffwts": 
				            		rootNode.setAttribute("BufferWaits", value.trim());
				            		break;
				            	case "bufreads": 
				            		rootNode.setAttribute("BufferReads", value.trim());
				            		break;
				            	case "bufwrites": 
				            		rootNode.setAttribute("BufferWrites", value.trim());
				            		break;
				            	case "chunkwrites": 
				            		rootNode.setAttribute("ChunkWrites", value.trim());
				            		break;
				            	case "deadlks": 
				            		rootNode.setAttribute("DeadLock", value.trim());
				            		break;
				            	case "dskreads": 
				            		rootNode.setAttribute("DiskReads", value.trim());
				            		break;
				            	case "dskwrites": 
				            		rootNode.setAttribute("DiskWrites", value.trim());
				            		break;
				            	case "pagreads": 
				            		rootNode.setAttribute("PageRead", value.trim());
				            		break;
				            	case "pagwrites": 
				            		rootNode.setAttribute("PageWrite", value.trim());
				            		break;
				            	case "plgpagewrites": 
				            		rootNode.setAttribute("PlgPageWrites", value.trim());
				            		break;
				            	case "plgwrites": 
				            		rootNode.setAttribute("PlgWrites", value.trim());
				            		break;
				            	case "llgwrites": 
				            		rootNode.setAttribute("LlgWrites", value.trim());
				            		break;
				            	case "llgpagewrites": 
				            		rootNode.setAttribute("LlgPageWrites", value.trim());
				            		break;
				            	case "seqscans": 
				            		rootNode.setAttribute("SeqScans", value.trim());
				            		break;
				            	case "totalsorts": 
				            		rootNode.setAttribute("TotalSorts", value.trim());
				            		break;
								}
		                }
		    } catch (SQLException e) {
		    	// As in getConfigDetails, only SQLException is caught; a null name or value throws
		    	// a NullPointerException that leaves this method.
		    	EUMLog.log( "InformixEUMDataCollector :: getRuntimePerformanceCounters() :: Unable to collect Runtime Performance Counters Details due to error : " + e.getMessage());
	            e.printStackTrace();
		    } finally {
		        try {
		            if (rs != null) rs.close();
		            if (stmt != null) stmt.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		}
}

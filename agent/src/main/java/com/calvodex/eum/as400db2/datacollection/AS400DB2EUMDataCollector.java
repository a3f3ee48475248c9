/*
 * Collects system, database-health and tabular performance statistics from a DB2 for IBM i host
 * over JDBC and returns them as an XML DOM converted to a map. startDatacollection builds a
 * document with a DC root, then getPerformanceData opens one connection and one shared Statement.
 * It runs the system-status, health-overview and tabular queries in that order, and closes the
 * Statement and the connection in its finally block. Single values become attributes on the root
 * element. Result lists become TABULAR elements whose ROW children hold Value elements, and the
 * first ROW is a header. The connection, statement, document and root node live in instance
 * fields, so createDocument must run before any query method writes into rootNode.
 */
package com.calvodex.eum.as400db2.datacollection;

import com.ibm.as400.access.AS400JDBCDriver;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AS400DB2EUMDataCollector {
	/**
	 * Set by getPerformanceData and closed by closeConnection; it is not reset to null after
	 * closing.
	 */
	Connection connection=null;
	String hostname=new String();
	String username=new String();
	/**
	 * One Statement is reused for every query, so each executeQuery closes the previous ResultSet
	 * under JDBC rules; the query methods therefore read their rows fully before returning.
	 */
	Statement select = null;
	/**
	 * Static flag read and written only inside the class lock in getConnection, so the driver is
	 * registered once per class, not once per instance.
	 */
	private static boolean driverRegistered = false;
	
		private DocumentBuilderFactory docFactory;
		private DocumentBuilder docBuilder;
		private Document doc;
		private Element rootNode;

		/**
		 * Document creation must come first because getPerformanceData appends to rootNode. If the
		 * connection fails, the map is built from a document holding only the empty DC root.
		 */
		public HashMap<String, String> startDatacollection(Properties props){
			this.createDocument();
			this.getPerformanceData(props);
			return Util.getReponseInMap(doc, new HashMap<String, String> ());
		}

		protected void createDocument() {
			try {
				docFactory = DocumentBuilderFactory.newInstance();
				docBuilder = docFactory.newDocumentBuilder();
				// root elements
				doc = docBuilder.newDocument();
				// Every attribute and TABULAR child produced later hangs off this DC element.
				rootNode = doc.createElement("DC");
				doc.appendChild(rootNode);
			} catch (Exception e) {
				// A parser-configuration failure is only printed, so doc and rootNode keep their
				// previous values.
				e.printStackTrace();
			}

		}
		private void getPerformanceData(Properties props) {
			 // A missing property yields null, and string concatenation then puts the text "null"
			 // into the connection URL.
			 hostname=props.getProperty("HostName");
			 username=props.getProperty("username");
			 String password=props.getProperty("password");
			try {
				long t1 = System.currentTimeMillis();
		        
				this.connection=getConnection(hostname, username, password);
				// getConnection reports failure by returning null rather than throwing; this
				// return still runs the finally block, where select is null and closeConnection
				// skips the null connection.
				if (this.connection == null) {
					return;
				}
	            select = this.connection.createStatement();
	            
				// The elapsed time covers driver registration as well as the connect call.
				long t2 = System.currentTimeMillis();
				EUMLog.log("DB2 for iSeries : Connection successfully established after"
						+ (t2 - t1) + " ms using the  user:" + username
						+ " while connecting " + hostname );
				
				// Each of these three methods catches its own exceptions, so a failed query is
				// logged and the remaining ones still run.
				getSystemStatusinfo();
				getHealthOverview();	
				getTableDetails();
			} catch (Exception e) {
			
				e.printStackTrace();
				
			
			} finally {
		
				try {
					if (select != null) {
						select.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					EUMLog
							.log("DB2 for iSeries : Error while Closing Select Statement using the  user: "
									+ username
									+ " , Hostname: "
									+ hostname
									+ ", message =" + e.getMessage());
				}
				// The statement is closed before the connection, and both closes run even when a
				// query threw.
				closeConnection();
			}
		}
		/**
		 * Each array both names the selected columns and forms the header row, except for
		 * JVM_INFO, whose header and row shape are built separately in gettabularattributes.
		 */
		private void getTableDetails() {
			String[] memorypool = { "RESERVED_SIZE", "CURRENT_SIZE","MAXIMUM_ACTIVE_THREADS", "CURRENT_THREADS","ELAPSED_TIME","POOL_NAME"};
			this.gettabularattributes("MEMORY_POOL_INFO", memorypool);
			String[] job = { "PROCESS_ID", "START_TIME","JAVA_THREAD_COUNT", "TOTAL_GC_TIME","CURRENT_HEAP_SIZE","IN_USE_HEAP_SIZE","MAX_HEAP_SIZE","JOB_NAME" };
			this.gettabularattributes("JVM_INFO", job);
			String[] heap = { "PROCESS_ID", "CURRENT_HEAP_SIZE","IN_USE_HEAP_SIZE", "MAX_HEAP_SIZE","JOB_NAME"};
			this.gettabularattributes("JVM_HEAPINFO", heap);
			String[] schema = {"TABLE_SCHEMA","TABLECOUNT" ,"SIZE","PARTITIONCOUNT" ,"PAGES","DISTINCTINDEXES","INSERTOPERATIONS","UPDATEOPERATIONS","DELETEOPERATIONS","LOGICALREADS" };
			this.gettabularattributes("SCHEMA_DETAILS", schema);
			
			
			
		}
		private void getHealthOverview() {
			ResultSet rs1=null;
			try{
			 // The procedure result is copied onto root attributes; if it returns several rows,
			 // each row overwrites the same attributes and the last row wins.
			 rs1= select.executeQuery("CALL QSYS2.Health_Database_Overview(1, '%', NULL, NULL, NULL)");
			 while (rs1.next()) { 
							rootNode.setAttribute("SCHEMAS", rs1.getString("SCHEMAS"));
							rootNode.setAttribute("TABLES", rs1.getString("TABLES"));
							rootNode.setAttribute("PARTITIONED_TABLES", rs1.getString("PARTITIONED_TABLES"));
							rootNode.setAttribute("DISTRIBUTED_TABLES", rs1.getString("DISTRIBUTED_TABLES"));
							rootNode.setAttribute("MATERIALIZED_QUERY_TABLES", rs1.getString("MATERIALIZED_QUERY_TABLES"));
							rootNode.setAttribute("PHYSICAL_FILES", rs1.getString("PHYSICAL_FILES"));
							rootNode.setAttribute("SOURCE_FILES", rs1.getString("SOURCE_FILES"));
							rootNode.setAttribute("LOGICAL_FILES", rs1.getString("LOGICAL_FILES"));
							rootNode.setAttribute("EXTERNAL_TRIGGERS", rs1.getString("EXTERNAL_TRIGGERS"));
							rootNode.setAttribute("SQL_TRIGGERS", rs1.getString("SQL_TRIGGERS"));
							rootNode.setAttribute("ALIASES", rs1.getString("ALIASES"));
							rootNode.setAttribute("DDM_FILES", rs1.getString("DDM_FILES"));
							rootNode.setAttribute("EXTERNAL_PROCEDURES", rs1.getString("EXTERNAL_PROCEDURES"));
							rootNode.setAttribute("SQL_PROCEDURES", rs1.getString("SQL_PROCEDURES"));
							rootNode.setAttribute("SEQUENCES", rs1.getString("SEQUENCES"));
							rootNode.setAttribute("GLOBAL_VARIABLES", rs1.getString("GLOBAL_VARIABLES"));
							rootNode.setAttribute("JOURNALS", rs1.getString("JOURNALS"));
							rootNode.setAttribute("JOURNAL_RECEIVERS", rs1.getString("JOURNAL_RECEIVERS"));
							
				
			 }
			}
			catch(Exception ex){
				ex.printStackTrace();
			
				EUMLog.log("DB2 for iSeries : Exception While Executing query from QSYS2.Health_Database_Overview."+
		        		"For the  user:"+username+" while connecting "+hostname+" , message = "+ex.getMessage());
			}
			finally{
				try {
					if (rs1 != null) {
						rs1.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
		}
		private void getSystemStatusinfo(){
			ResultSet rs=null; 
			// The names double as SQL column names and as root-element attribute names, so a
			// column added here appears in the output without further changes.
			String[] systemStatusinfo = new String[] { "TOTAL_JOBS_IN_SYSTEM", "MAXIMUM_JOBS_IN_SYSTEM","ACTIVE_JOBS_IN_SYSTEM", "INTERACTIVE_JOBS_IN_SYSTEM","CONFIGURED_CPUS","CURRENT_CPU_CAPACITY","AVERAGE_CPU_RATE","AVERAGE_CPU_UTILIZATION","MAIN_STORAGE_SIZE","SYSTEM_ASP_STORAGE","SYSTEM_ASP_USED","PARTITION_ID","NUMBER_OF_PARTITIONS","ACTIVE_THREADS_IN_SYSTEM"};
			try {
	            			// The query becomes "SELECT
	            			// TOTAL_JOBS_IN_SYSTEM,MAXIMUM_JOBS_IN_SYSTEM,... FROM
	            			// QSYS2.SYSTEM_STATUS_INFO"; the order of the array matters only for
	            			// readability.
	            			rs = select.executeQuery("SELECT "+ StringUtils.join(systemStatusinfo, ",") +" FROM QSYS2.SYSTEM_STATUS_INFO");
	            			while (rs.next()) {
	            			  	  for (int i=0; i<systemStatusinfo.length; i++){
									 rootNode.setAttribute(systemStatusinfo[i], rs.getString(systemStatusinfo[i]));
								 }
	            			}
			}
			catch (Exception ex) {
		        	ex.printStackTrace();
					EUMLog.log("DB2 for iSeries : Exception While Executing query from QSYS2.SYSTEM_STATUS_INFO."+
		        		"For the  user:"+username+" while connecting "+hostname+" , message=" + ex.getMessage());
				
		        }
			finally{
	        		 try {
						if (rs != null) {
							rs.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}	
	        	}
		}
		private void gettabularattributes(String tablename, String []attrs){
			ResultSet rs=null; 
			try{
				// The TABULAR node and header row are appended before the query runs, so a failed
				// query leaves a table that holds just its header.
				Element tableNode=addTabluarNode(doc, rootNode, tablename);
				List<Object> header= new ArrayList<Object> ();
				// JVM_INFO shows six columns; HEAP_USAGE replaces CURRENT_HEAP_SIZE,
				// IN_USE_HEAP_SIZE and MAX_HEAP_SIZE, which are only fetched to compute it.
				if("JVM_INFO".equals(tablename)){
			     	header.add("PROCESS_ID");
			    	header.add("JOB_NAME");
			    	header.add("TOTAL_GC_TIME");
			    	header.add("JAVA_THREAD_COUNT");
			    	header.add("START_TIME");
			    	header.add("HEAP_USAGE");
				}
				else{
					for (String value : attrs) {  
					     header.add(value);
				    }
				}
				addRowToTableNode(doc, tableNode, header);
				if("SCHEMA_DETAILS".equals(tablename)){
	            			// The SCHEMA_DETAILS SQL is fixed: it groups table statistics by
	            			// schema and keeps the ten largest by SIZE, which is the summed
	            			// DATA_SIZE divided by 1024. Its column aliases match the attrs names
	            			// that are read back below.
	            			rs = select.executeQuery("SELECT TABLE_SCHEMA,Count(*) as TABLECOUNT,SUM(DATA_SIZE)/1024  as SIZE ,SUM(NUMBER_PARTITIONS) as PARTITIONCOUNT ,SUM(NUMBER_PAGES) as PAGES ,SUM(NUMBER_DISTINCT_INDEXES) as DISTINCTINDEXES,SUM(INSERT_OPERATIONS) as INSERTOPERATIONS,SUM(UPDATE_OPERATIONS) as UPDATEOPERATIONS,SUM(DELETE_OPERATIONS) as DELETEOPERATIONS,SUM(LOGICAL_READS) as LOGICALREADS  FROM qsys2.systablestat  GROUP BY TABLE_SCHEMA ORDER BY SIZE DESC LIMIT 10");
	            		    }
	            		     else if("JVM_INFO".equals(tablename)){
	            			// JVM_INFO and JVM_HEAPINFO query the same catalog view but rank its
	            			// rows differently: by GC time or by in-use heap, keeping the top ten
	            			// of each.
	            			rs = select.executeQuery("SELECT "+ StringUtils.join(attrs, ",") +" FROM QSYS2.JVM_INFO  ORDER BY TOTAL_GC_TIME DESC FETCH FIRST 10 ROWS ONLY");
	            		     }
	            		     else if("JVM_HEAPINFO".equals(tablename)){
	            			rs = select.executeQuery("SELECT "+ StringUtils.join(attrs, ",") +" FROM QSYS2.JVM_INFO  ORDER BY IN_USE_HEAP_SIZE DESC FETCH FIRST 10 ROWS ONLY");
	            		     }
	            		     else{
	            			// Any other table name, such as MEMORY_POOL_INFO, is read in full from
	            			// the QSYS2 view of that name.
	            			rs = select.executeQuery("SELECT "+ StringUtils.join(attrs, ",") +" FROM QSYS2."+tablename);	
	            		     }	   	            		
	            		while (rs.next()) {
						List<Object> header2= new ArrayList<Object> (); 
				    			 if("JVM_INFO".equals(tablename)){
				    		     	 header2.add(rs.getString("PROCESS_ID"));
				    			 header2.add(rs.getString("JOB_NAME"));
				    			 header2.add(rs.getString("TOTAL_GC_TIME"));
				    			 header2.add(rs.getString("JAVA_THREAD_COUNT"));
				    			 // Only the first 19 characters of the start time are kept; a null
				    			 // or shorter value throws, and the remaining rows of this table
				    			 // are lost.
				    			 header2.add(rs.getString("START_TIME").substring(0, 19));
				    			 // Heap usage is current heap as a percentage of maximum heap, for
				    			 // example 256 and 1024 give 25.0. A zero maximum gives Infinity
				    			 // or NaN under double division, and a null value throws
				    			 // NumberFormatException.
				    			 header2.add((Double.parseDouble(rs.getString("CURRENT_HEAP_SIZE"))*100)/Double.parseDouble(rs.getString("MAX_HEAP_SIZE")));
				    			}
				    			else{
				    			    for (int i=0; i<attrs.length; i++){
									 // Values are added in attrs order so that each one lines up
									 // under its header column.
									 header2.add(rs.getString(attrs[i]));
								 }
				    			}
				            	        addRowToTableNode(doc, tableNode, header2);
	            			}
		        
				}catch (Exception ex) {
		        	ex.printStackTrace();
		    		EUMLog.log("DB2 for iSeries : Exception While connecting to Tabular Datas."+
		        		"For the  user:"+username+" while connecting "+hostname+" , message=" + ex.getMessage());
			
		        }
				finally{
		        		 try {
						if (rs != null) {
							rs.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}	
		        	}
			
			
					
			}
		
		/**
		 * The driver is registered once, on the first successful call. A registration failure is
		 * only logged, and the connect attempt still proceeds.
		 */
		public Connection getConnection(String hostname,String username,String password)
		{	
	       try 
	        {   
	            // Register the JDBC driver for DB2 UDB.         
	            synchronized (AS400DB2EUMDataCollector.class) {
	                if (!driverRegistered) {
	                    DriverManager
	                            .registerDriver(new AS400JDBCDriver());
	                    driverRegistered = true;
	                }
	            }
	        } 
	        catch (Exception e) 
	        {
	        	EUMLog.log("DB2 for iSeries : Unable to load IBM Toolbox for Java JDBC driver");
	        	
	        }    
		  
	            // Credentials are passed as URL properties. prompt=false keeps the toolbox from
	            // asking for a sign-on interactively, so a bad login fails with an exception
	            // instead.
	            String url = "jdbc:as400://" + hostname + ";user=" + username
	            + ";password=" + password
	            + ";prompt=false;errors=full;";
	        	Connection connection = null;
			    try {
				    connection = DriverManager.getConnection(url);
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	EUMLog.log("DB2 for iSeries : Unable to get DriverManager Connection."+
							  "For the  user:"+username+" while connecting "+hostname+" , Message ="+ e.getMessage());
				
			    }
		    
			    // Returns null when the connect failed; callers must check this before using the
			    // connection.
			    return connection;
		}
		
		/**
		 * Creates a TABULAR element tagged with the table name, appends it to the root and returns
		 * it so that rows can be added.
		 */
		public static Element addTabluarNode(Document doc,Element rootNode,String tableName)
		{
	    		Element tabularNode = doc.createElement("TABULAR");
	    		tabularNode.setAttribute("tableName", tableName);
	    		rootNode.appendChild(tabularNode);
	    		return tabularNode;
		}
		/**
		 * Each value becomes a Value child in list order. A null value becomes an empty Value.
		 */
		public static void addRowToTableNode(Document doc,Element tableNode,List<Object> values)
		{
			// Rows are appended to the table in call order, so the header row must be added before
			// any data row.
			Element row = doc.createElement("ROW");
			for(int i=0;i<values.size();i++)
			{
			    addRowElement(doc,row,values.get(i) == null ? "" : values.get(i).toString());
			}
			tableNode.appendChild(row);
		}
		/**
		 * Wraps the text in a Value element with a single text node and appends it to the given
		 * row.
		 */
		public static void addRowElement(Document doc,Element row,String text)
		{
			Element value = doc.createElement("Value");
	    		Text col = doc.createTextNode(text);
	    		value.appendChild(col);
			row.appendChild(value);
		}
	
		
		/**
		 * Any failure while closing is logged rather than thrown, so callers in finally blocks are
		 * not interrupted.
		 */
		public void closeConnection()
		{
			try
			{
				if(connection!=null)
					this.connection.close();
			}
			catch(Exception e){
				e.printStackTrace();
				EUMLog.log("DB2 for iSeries : Error while Closing Connection using the  user: "+username+" , Hostname: "+hostname+", message ="+e.getMessage());
			}
        }
}

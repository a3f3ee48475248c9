/*
 * Checks Informix login details and gathers server statistics into an XML document that is
 * returned in a map. Both public entry points first build a fresh document with a "DC" root, then
 * open a JDBC connection to the sysmaster database. The connect step records availability,
 * response time and any error as attributes on that root. During data collection, three queries
 * each add a TABULAR table whose first Row holds the column names, and the document is then
 * serialized to indented XML. The root element, the document and the detected server version are
 * fields that these steps share, so each run must start with createDocument and must connect
 * before it queries.
 */
package com.calvodex.eum.informix.datacollection;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InformixEUMDataCollector implements DataCollectorInterface {

    /**
     * Root "DC" element that getConnection, the query methods and the exception handlers all write
     * to; createDocument replaces it on every run.
     */
    private Element rootNode;
    private DocumentBuilderFactory docBuilderFactory;
    private DocumentBuilder docBuilder;
    private Document doc;
    /**
     * Result map returned to the caller; the same instance is reused across runs, and its
     * "xmlResponse" entry is overwritten each time.
     */
    private HashMap<String, String> ifxMap = new HashMap<String, String>();
    private HashMap<String, Object> hm = new HashMap<String, Object>();
    int responseCode;
    /**
     * Header names for each table; each data row must list its values in the same order as these
     * arrays.
     */
    private final String[] columnNames_DBSpaceUsage = new String[]{"dbSpace", "allocated", "free", "pcUsed", "diskread", "diskwrite"};
    private final String[] columnNames_DataBases = new String[]{"name", "dbspace", "owner", "created", "is_logging", "is_buff_log", "is_ansi", "is_nls", "is_case_insens"};
    private final String[] columnNames_SessionStatistics = new String[]{"sid", "username", "hostname", "logint_time"};
    /**
     * Server version as major plus a fraction built from the minor version, set on connect and
     * read by getDataBases to choose its query.
     */
    float version;

    /**
     * JDBC URL of the latest connect attempt, rebuilt on each call to getConnection.
     */
    String dbURL = "";

    /**
     * Serves only as a login check: it connects, marks "authentication" passed or failed in the
     * given properties, copies the error text from the root element on failure, and closes the
     * connection straight away.
     */
    public Properties discover(Properties props) {
        Connection conn = null;
        try {
            createDocument();
            conn = this.getConnection(props);
            if (conn == null) {
                props.put("authentication", "failed");
                // getConnection has already put a user-facing message in this attribute before it
                // returned null.
                props.put("error", rootNode.getAttribute("custom_dc_error_message"));
                return props;
            }
            props.put("authentication", "passed");
        } catch (Exception e) {
            EUMLog.log("Exception in discover()...");
            e.printStackTrace();
            props.put("authentication", "failed");
            props.put("error", rootNode.getAttribute("custom_dc_error_message"));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return props;
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
        Connection conn = null;
        try {
            createDocument();
            Properties properties = new Properties();
            properties = (Properties) props;
            properties.setProperty("dc", "yes");
            conn = getConnection(properties);
            if (conn != null) {
                // With no connection, no tables are added, and the document holds only the error
                // attributes that getConnection recorded.
                getData(conn);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            // Any exception here keeps its raw message as both the script message and the error
            // message in the response.
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("script_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_code", "error");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return getReponseInMap();
    }

    /**
     * Returns an open connection, or null after writing error attributes to the root; callers must
     * test for null. The root element must already exist because it is written on every path.
     */
    private Connection getConnection(Properties props) {
        // Taken before parsing and driver loading, so the reported response time covers those
        // steps as well as the connect and the metadata calls.
        long currTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            String hostName = (String) props.get("hostname");
            // A missing or non-numeric port throws NumberFormatException, which the outer catch
            // reports with the generic authentication message.
            int port = Integer.parseInt((String) props.get("port"));
            String ifxServer = (String) props.get("informixserver");
            String username = (String) props.get("username");
            String password = (String) props.get("password");
            String dblocale = (String) props.get("dblocale");
            // The timeout is in milliseconds, and INFORMIXCONTIME gets it in whole seconds by
            // integer division: the default 15000 gives 15, and 2500 gives 2.
            int loginTimeout = Integer.parseInt(props.getProperty("logintimeout", "15000"));
            dbURL= "jdbc:informix-sqli://"+hostName+":"+port+"/sysmaster:INFORMIXSERVER="+ifxServer+";LOGINTIMEOUT="+loginTimeout+";INFORMIXCONTIME="+loginTimeout/1000;
            // DB_LOCALE is appended only when a non-empty locale is supplied.
            if (dblocale != null && !dblocale.isEmpty()) {
                dbURL = dbURL + ";DB_LOCALE=" + dblocale;
            }
            try {
                Class.forName("com.informix.jdbc.IfxDriver");
            } catch (Exception e) {
                EUMLog.log("EUM Informix : Failed to load Informix JDBC driver.");
                e.printStackTrace();
                rootNode.setAttribute("script_message", "Informix JDBC Driver is not available");
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", (FormatUtil.getString("am.webclient.discovery.informix.nojdbcdriver")));
                rootNode.setAttribute("custom_dc_error_code", "error");
                return null;
            }
            try {
                conn = DriverManager.getConnection(dbURL, username, password);
                int majorVersion=conn.getMetaData().getDatabaseMajorVersion();
                int minorVersion=conn.getMetaData().getDatabaseMinorVersion();
                // The minor version becomes a decimal fraction by its digit count. For example,
                // major 11 and minor 70 give 11 + 70/100 = 11.7, and minor 5 gives 11.5.
                version=(float)(majorVersion+(minorVersion/Math.pow(10,String.valueOf(minorVersion).length())));
                EUMLog.log("Informix | Major version |"+majorVersion+"| Minor version |"+minorVersion);
                EUMLog.log("Informix | Version | "+version);
            } catch (SQLException e) {
                EUMLog.log("EUM Informix : Unable to connect to Informix Host : " + hostName + ", Port : " + port + ", Informix Server : " + ifxServer + ", Username : " + username + ". Error Message : " + e.getMessage());
                e.printStackTrace();
                String errMsg = e.getMessage();
                // Two known driver messages are mapped to localized host/port and user/password
                // texts. Any other message is shown as the driver gave it.
                if (errMsg.contains("Attempt to connect to database server")) {
                    rootNode.setAttribute("custom_dc_error_message", (FormatUtil.getString("am.webclient.discovery.informix.hostporterror")));
                } else if (errMsg.contains("Incorrect password or user")) {
                    rootNode.setAttribute("custom_dc_error_message", (FormatUtil.getString("am.webclient.discovery.informix.userpasserror")));
                } else {
                    rootNode.setAttribute("custom_dc_error_message", errMsg);
                }
                rootNode.setAttribute("script_message", errMsg);
                // A failed connection sets availability "1", while a successful connect sets "0"
                // (line 165). A missing driver also sets "1".
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_code", "error");
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("custom_dc_error_message", (FormatUtil.getString("am.webclient.discovery.host.authentication.text2")));
            rootNode.setAttribute("custom_dc_error_code", "error");
            return null;
        }
        // Reached only after a successful connect, since every failure path above returns null.
        long respTime = System.currentTimeMillis() - currTime;
        rootNode.setAttribute("script_availability", "0");
        rootNode.setAttribute("script_responsetime", respTime + "");
        return conn;
    }

    /**
     * The tables appear in the XML in this call order. Each method catches its own SQLException,
     * so a failed query does not stop the ones after it.
     */
    private void getData(Connection conn) {
        getDBSpaceDetails(conn);
        getDataBases(conn);
        getSessionStatistics(conn);
    }

    private void getDBSpaceDetails(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "DBSpaceUsage");
        Element row = doc.createElement("Row");
        // The header row and the table are attached to the root before the query runs, so a failed
        // query still leaves a table with just its header.
        Util.addRowElement(doc, row, this.columnNames_DBSpaceUsage);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);
        try {
            stmt = conn.createStatement();
            qry = "select name dbspace, sum(chksize*syschunks.pagesize) allocated, sum(nfree*syschunks.pagesize) free, round(((sum(chksize) - sum(nfree))/sum(chksize))*100) pcused, sum(pagesread) diskreads, sum(pageswritten) diskwrites from sysdbspaces, syschunks, syschkio where sysdbspaces.dbsnum = syschunks.dbsnum and syschunks.chknum = syschkio.chunknum group by name";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String dbspace = rs.getString("dbspace");
                // Both byte sums are divided by 1,048,576 and rounded to two places. For example,
                // 3,145,728 becomes 3.0, and 1,572,864 becomes 1.5.
                Double allocated = roundTwoDecimals((rs.getDouble("allocated") / (1024 * 1024)));
                Double free = roundTwoDecimals((rs.getDouble("free") / (1024 * 1024)));
                // The used percentage comes already rounded from the SQL, as (total chunk size -
                // free) / total * 100.
                int pcused = rs.getInt("pcused");
                Long diskread = rs.getLong("diskreads");
                Long diskwrite = rs.getLong("diskwrites");
                Element dbSpaceUsageRow = doc.createElement("Row");
                Util.addRowElement(doc, dbSpaceUsageRow, new String[]{dbspace, allocated + "", free + "", pcused + "", diskread + "", diskwrite + ""});
                tabularNodeWeb.appendChild(dbSpaceUsageRow);
            }
        } catch (SQLException e) {
            EUMLog.log("EUM Informix : Unable to collect DB Space Usage due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void getDataBases(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "DataBases");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, this.columnNames_DataBases);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);
        try {
            stmt = conn.createStatement();
            // is_case_insens is queried only when the version is 11.7 or above. Older servers get
            // the query without it, and -1 is placed in that column.
            if(version>=11.7f){
                qry = "Select name, dbinfo(\"DBSPACE\",partnum) dbspace, owner, created, is_logging, is_buff_log, is_ansi, is_nls, is_case_insens, flags from sysdatabases";
            }
            else{
                qry = "Select name, dbinfo(\"DBSPACE\",partnum) dbspace, owner, created, is_logging, is_buff_log, is_ansi, is_nls, flags from sysdatabases";
            }
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String name = rs.getString("name");
                String dbspace = rs.getString("dbspace");
                String owner = rs.getString("owner");

                String created = rs.getString("created");
                int is_logging = rs.getInt("is_logging");
                int is_buff_log = rs.getInt("is_buff_log");
                int is_ansi = rs.getInt("is_ansi");
                int is_nls = rs.getInt("is_nls");
                // -1 marks "not queried" in the output, unlike the 0/1-style values the other
                // flags are read as.
                int is_case_insens = -1;
                if(version>=11.7f) {
                    is_case_insens = rs.getInt("is_case_insens");
                }

                Element dbSpaceUsageRow = doc.createElement("Row");
                // Values are in the same order as columnNames_DataBases. The "flags" column is
                // selected but not written out.
                Util.addRowElement(doc, dbSpaceUsageRow, new String[]{name, dbspace, owner, created, is_logging + "", is_buff_log + "", is_ansi + "", is_nls + "", is_case_insens + ""});
                tabularNodeWeb.appendChild(dbSpaceUsageRow);
            }
        } catch (SQLException e) {
            EUMLog.log("EUM Informix : Unable to collect Database details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void getSessionStatistics(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "SessionStatistics");
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, this.columnNames_SessionStatistics);
        tabularNodeWeb.appendChild(row);
        rootNode.appendChild(tabularNodeWeb);
        try {
            stmt = conn.createStatement();
            // DBINFO turns the "connected" value into a datetime on the server. s_state is
            // selected but not put into the row.
            qry = "select sid, username, hostname, DBINFO(\"UTC_TO_DATETIME\",connected) logint_time, hex(state) s_state from syssessions";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                Long sid = rs.getLong("sid");
                String username = rs.getString("username");
                // The hostname is passed through Util.removeJunkCharacters before it goes into the
                // XML. A null username is written as the text "null" by the string concatenation.
                String hostname = Util.removeJunkCharacters(rs.getString("hostname"));
                String logint_time = rs.getString("logint_time");
                Element dbSpaceUsageRow = doc.createElement("Row");
                Util.addRowElement(doc, dbSpaceUsageRow, new String[]{sid + "", username + "", hostname + "", logint_time + ""});
                tabularNodeWeb.appendChild(dbSpaceUsageRow);
            }
        } catch (SQLException e) {
            EUMLog.log("EUM Informix : Unable to collect Session Statistics due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies selected sysconfig entries onto the root element as attributes, with names lowercased
     * and trimmed.
     */
    private void getConfiguration(Connection conn) {
        String qry = "";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            qry = "select cf_name, cf_effective from sysconfig where cf_name in (\"ROOTNAME\",\"ROOTPATH\", \"ROOTSIZE\", \"DBSERVERNAME\", \"DBSERVERALIAS\", \"SERVERNUM\", \"MSGPATH\", \"CONSOLE\", \"TAPEDEV\", \"LOGSIZE\", \"LOCKS\", \"SQLTRACE\", \"USERMAPPING\")";
            rs = stmt.executeQuery(qry);
            while (rs.next()) {
                String cf_name = rs.getString("cf_name").toLowerCase();
                String cf_value = rs.getString("cf_effective");
                if ("rootsize".equalsIgnoreCase(cf_name.trim())) {
                    // ROOTSIZE is divided by 1024 with integer division, so 307200 becomes 300.
                    rootNode.setAttribute(cf_name.trim(), ((Integer.parseInt(cf_value.trim())) / (1024)) + "");
                } else {
                    rootNode.setAttribute(cf_name.trim(), cf_value.trim());
                }
            }
        } catch (SQLException e) {
            EUMLog.log("EUM Informix : Unable to collect Configuration details due to error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes the whole document with indentation. If the transform fails, whatever was already
     * written to the buffer is returned, which may be empty.
     */
    private String getReponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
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

    private HashMap<String, String> getReponseInMap() {
        // Builds the XML at the moment of return, so it reflects every attribute and table added
        // so far in this run.
        ifxMap.put("xmlResponse", getReponseInXml());
        return this.ifxMap;
    }

    /**
     * Replaces the builder, the document and the root on every run so that attributes and tables
     * from an earlier run do not carry over. If creation fails, the previous fields stay in place.
     */
    private void createDocument() {
        try {
            docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docBuilderFactory.newDocumentBuilder();
            // root elements
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats with the "#.##" pattern, then parses the text back into a double. For example,
     * 3.14159 becomes "3.14", which gives 3.14.
     */
    double roundTwoDecimals(double d) {
        // English symbols with a '.' separator keep the formatted text parseable by Double.valueOf
        // whatever the default locale is. The pattern has no grouping, so no commas are produced.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat twoDForm = new DecimalFormat("#.##",otherSymbols);
        return Double.valueOf(twoDForm.format(d));
    }
}

/*
 * Collects the user sessions of a vCenter server and returns them as a result map built from XML.
 * startDatacollection, or discover which first marks the run as discovery, calls
 * collectSessionsData. That method decodes credentials, writes header lines, borrows a pooled
 * connection, and writes either error lines or the session report into a key=value text buffer,
 * returning the connection in every case. The buffer is then converted from text to XML and merged
 * into the map. The availability and invalidStateFound fields carry state between these steps, and
 * a true invalidStateFound adds IDC=1 to the map.
 */
package com.calvodex.eum.vmware.vcentersessions;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.vmware.connection.VMwareConnection;
import com.calvodex.eum.vmware.connection.VMwareConnectionHolder;
import com.calvodex.eum.vmware.connection.VMwareConnectionInfo;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.UserSession;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class VcenterSessionsDataCollector implements DiscoveryInterface {

  /**
   * Sessions whose last activity is less than this many milliseconds ago count as Active: 30 × 60
   * × 1000 = 1,800,000 ms, i.e. 30 minutes.
   */
  public static final long INACTIVITY_THRESHOLD = 30 * 60 * 1000;
  // INSERTING DEFAULT AVAILABILITY AS 1
  private int availability = 1;
  private VMwareConnectionInfo connectionInfo = null;
  private VMwareConnection connection = null;
  private VMWareCredential credentials;
  private boolean isDiscovery = false;
  /**
   * Set when an IllegalStateException or SOAP fault is caught, which makes startDatacollection add
   * IDC=1; nothing in this class sets it back to false.
   */
  private boolean invalidStateFound = false;
  private String module = "URL";

  @Override
  public HashMap discover(Hashtable conf) {
    // Only this entry point sets isDiscovery, which makes updateBasicXMLInformation write
    // discovery=true.
    isDiscovery = true;
    return startDatacollection(conf);
  }

  private VMWareCredential createCredential(Hashtable arguments)
      throws Exception {
    // The credentials argument is Base64-encoded JSON; getString throws when any of the four keys
    // is missing, and collectSessionsData reports that as error_code 10019.
    JSONObject credentials = new JSONObject(new String(Base64.decodeBase64((String) arguments.get("credentials"))));
    String hostName = credentials.getString("HostName");
    String port = credentials.getString("Port");
    String userName = credentials.getString("UserName");
    String password = credentials.getString("Password");
    // Converted from seconds to milliseconds (300 becomes 300000) and used only in the log line; a
    // non-numeric value throws NumberFormatException.
    int pollinterval = Integer.parseInt("" + arguments.get("pollinterval")) * 1000;
    ThreadLocalLogger.log(new StringBuilder(arguments.get("mid") + " : VCenterSessionsPoller: initialDC: mid=" + arguments.get("mid") + " hostname=" + hostName + " port=" + port + " username=" + userName + " pollinterval=" + pollinterval));
    return VMWareCredential.getCredential(hostName, Integer.parseInt(port), userName, password, true);
  }

  private void createConnection() throws Exception {
    // The connection comes from the shared holder rather than being opened here, and it is given
    // back through closeConnection.
    connectionInfo = VMwareConnectionHolder.getInstance().getConnection(credentials);
    connection = connectionInfo.getConnection();
  }

  private void closeConnection() {
    try {
      // Failures here are only logged, so releasing the connection cannot replace the collected
      // result.
      VMwareConnectionHolder.getInstance().surrenderConnection(connectionInfo);
    } catch (Exception e) {
      ThreadLocalLogger.log(new StringBuilder("Exception while surrendering connection in vCenterSessions" + e.getMessage()));
    }
  }

  @Override
  public HashMap startDatacollection(Hashtable config) {
    HashMap map = new HashMap();
    StringBuffer sessionsData = new StringBuffer();
    try {
      // collectSessionsData turns most failures into error lines in the buffer, so conversion
      // normally still runs.
      collectSessionsData(config, sessionsData);
      Properties p = new Properties();
      p.putAll(config);
      DataFormatConvertor dfc = new TextToXMLParser();
      // argProp is the same object as p, so the format and source settings are added to the copy
      // of config that goes to the converter.
      Properties argProp = p;
      argProp.setProperty("SourceFormat", "text");
      argProp.setProperty("TargetFormat", "xml");
      if (p.containsKey("mid")) {
        argProp.setProperty("mid", p.getProperty("mid"));
      }
      argProp.setProperty("SourceData", sessionsData.toString());
      Properties resultProp = dfc.convertData(argProp);
      map.putAll(resultProp);
    } catch (IllegalStateException | ServerSOAPFaultException e) {
      ThreadLocalLogger.log(new StringBuilder("Exception occured in vCenter Sessions DC : " + e.getMessage()));
      invalidStateFound = true;
    } catch (Exception e) {
      // Reached only by failures outside collectSessionsData, such as in conversion; the map then
      // carries the status, the message and the exception itself.
      map.put("STATUS", "FAILED");
      map.put("ErrorMessage", e.getMessage());
      map.put("Exception", e);
      ThreadLocalLogger.log(new StringBuilder("Exception occured in vCenter Sessions DC : " + e.getMessage()));
    }
    // Checked after both catch blocks because collectSessionsData can set the flag itself, in
    // which case no exception ever reaches this method.
    if (invalidStateFound) {
      ThreadLocalLogger.log(new StringBuilder("Added Ignore DC"));
      map.put("IDC", "1");
    }
    return map;
  }

  public void collectSessionsData(Hashtable arguments, StringBuffer sessionsData) {
    try {
      // Header lines are written right after the credentials are parsed and before connecting, so
      // they precede any error lines from a later failure.
      credentials = createCredential(arguments);
      updateBasicXMLInformation(arguments, sessionsData);
      createConnection();
      // With ignoreDC set, nothing but the header is written. Otherwise availability is set to 0
      // and is appended along with the error code.
      if (connectionInfo.isConnectionFailed()) {
        if (connectionInfo.isIgnoreDC()) {
          ThreadLocalLogger.log(new StringBuilder("Data collection ignored : ignoreDC"));
        } else {
          availability = 0;
          ThreadLocalLogger.log(new StringBuilder("error code : " + connectionInfo.getErrorCode()));
          ThreadLocalLogger.log(new StringBuilder("availability : " + availability));
          sessionsData.append("error_code=" + connectionInfo.getErrorCode() + "\n");
          sessionsData.append("availability=" + availability + "\n");
        }
      } else {
        availability = 1;
        sessionsData.append("availability=" + availability + "\n");
        // availability=1 is already in the buffer before the report, so it stays there even if
        // getSessionsInfo fails part way.
        getSessionsInfo(arguments, sessionsData);
      }
    } catch (IllegalStateException ee) {
      // Nothing is written to the buffer here; only the flag is set that makes startDatacollection
      // add IDC=1.
      ThreadLocalLogger.log(new StringBuilder("Caught illegal state exception  in vcenter " + ee.getMessage()));
      invalidStateFound = true;
    } catch (InvalidLoginFaultMsg ee) {
      ThreadLocalLogger.log(new StringBuilder("vCenter Sessions DC, Invalid login" + ee.getMessage()));
      availability = 0;
      sessionsData.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.invalidusername") + "\n");
      sessionsData.append("error_code=10001\n");
      sessionsData.append("availability=" + availability + "\n");
    } catch (RemoteException ee) {
      // RemoteException and MalformedURLException share error_code 10002 with different messages;
      // any other exception falls through to 10019 with its own message.
      ThreadLocalLogger.log(new StringBuilder("vCenter Sessions DC,Host Issue" + ee.getMessage()));
      availability = 0;
      sessionsData.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.hostissue") + "\n");
      sessionsData.append("error_code=10002\n");
      sessionsData.append("availability=" + availability + "\n");
    } catch (MalformedURLException ee) {
      ThreadLocalLogger.log(new StringBuilder("vCenter Sessions DC, Invalid Port" + ee.getMessage()));
      availability = 0;
      sessionsData.append("script_message=" + FormatUtil.getString("eum.vm.discovery.errormsg.invalidport") + "\n");
      sessionsData.append("error_code=10002\n");
      sessionsData.append("availability=" + availability + "\n");
    } catch (Exception ee) {
      ThreadLocalLogger.log(new StringBuilder("vCenter Sessions DC, Issue" +ee.getMessage()));
      availability = 0;
      sessionsData.append("script_message=" + ee.getMessage() + "\n");
      sessionsData.append("error_code=10019\n");
      sessionsData.append("availability=" + availability + "\n");
    } finally {
      // Runs on every path, including when createCredential failed before any connection was
      // requested.
      closeConnection();
    }
  }

  private void updateBasicXMLInformation(Hashtable config, StringBuffer sessionsData) {
    if (config.containsKey("mid")) {
      sessionsData.append("mid=" + config.get("mid") + "\n");
    }
    if (config.containsKey("locid")) {
      sessionsData.append("locid=" + config.get("locid") + "\n");
    }
    if (config.containsKey("ct")) {
      sessionsData.append("ct=" + config.get("ct") + "\n");
    }
    if (config.containsKey("mt")) {
      // The mt value in config is not copied; its presence alone writes the fixed type
      // VCENTER_SESSIONS.
      sessionsData.append("mt=VCENTER_SESSIONS\n");
    }
    if (isDiscovery) {
      sessionsData.append("discovery=true\n");
    }
  }

  public void getSessionsInfo(Hashtable arguments, StringBuffer sessionsData) {
    StringBuilder sessionsInfo = new StringBuilder("");
    try {
      long currentTimeInMillis = System.currentTimeMillis();
      long timeDifference = 0;
      boolean state = false;
      int activeCount = 0, idleCount = 0;
      String[] restrictedSessionsUsers = null;
      if (arguments.containsKey("restricted_sessions_users")) {
        // Comma-separated user filter such as "admin, svc"; entries are trimmed when matched and
        // blank entries are ignored.
        restrictedSessionsUsers = ((String) arguments.get("restricted_sessions_users")).split(",");
      }
      JSONArray sessionsArray = new JSONArray();
      List<UserSession> sessions = connection.fetchAllUserSessions().getUserSession();
      HashMap<String, UserSessionCount> userSessionsCountMap = new HashMap<String, UserSessionCount>();
      if (!sessions.isEmpty()) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
        // Login and last-active times are formatted in UTC, so the output does not depend on the
        // agent's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (UserSession session : sessions) {
          boolean isRestrictedSession = false;
          if (restrictedSessionsUsers != null && restrictedSessionsUsers.length > 0) {
            String userNameString = session.getUserName();
            for (String restrictedSessionUser : restrictedSessionsUsers) {
              // A substring match, not equality: with the entry svc, a user named svc-backup is
              // excluded as well.
              if (restrictedSessionUser.trim().length() > 0 && userNameString.contains(restrictedSessionUser.trim())) {
                isRestrictedSession = true;
                break;
              }
            }
          }
          if (!isRestrictedSession) {
            JSONObject sessionObject = new JSONObject();
            // Last active 29 minutes ago gives 1,740,000 ms, below the threshold, so Active;
            // exactly 30 minutes gives 1,800,000 ms and counts as Idle.
            timeDifference = currentTimeInMillis - session.getLastActiveTime().toGregorianCalendar().getTimeInMillis();
            state = timeDifference < INACTIVITY_THRESHOLD;
            sessionObject.put("SessionKey", session.getKey());
            sessionObject.put("Username", session.getUserName());
            sessionObject.put("FullName", session.getFullName());
            sessionObject.put("IPAddress", session.getIpAddress());
            sessionObject.put("UserAgent", session.getUserAgent());
            sessionObject.put("APICalls", session.getCallCount());
            sessionObject.put("LastLoginTime", sdf.format(session.getLoginTime().toGregorianCalendar().getTime()));
            sessionObject.put("LastActiveTime", sdf.format(session.getLastActiveTime().toGregorianCalendar().getTime()));
            sessionObject.put("State", state ? "Active" : "Idle");
            sessionsArray.put(sessionObject);
            // Creates the per-user tally on that user's first unrestricted session, so the get
            // calls below always find an entry.
            userSessionsCountMap.putIfAbsent(session.getUserName(), new UserSessionCount());
            if (state) {
              userSessionsCountMap.get(session.getUserName()).incrementActive();
              activeCount++;
            } else {
              userSessionsCountMap.get(session.getUserName()).incrementIdle();
              idleCount++;
            }
          }
        }

      }
      // The table is written even when no sessions remain, leaving only its markers and header
      // row; row order follows HashMap iteration and is not fixed.
      sessionsInfo.append("<--table UserSessionsCount starts-->\n");
      sessionsInfo.append("UserName\t|ActiveSessions\t|IdleSessions\n");
      if (userSessionsCountMap.size() > 0) {
        for (Map.Entry<String, UserSessionCount> entry : userSessionsCountMap.entrySet()) {
          sessionsInfo.append(entry.getKey()).append("\t|").append(entry.getValue().getActive()).append("\t|").append(entry.getValue().getIdle()).append("\n");
        }
      }
      sessionsInfo.append("<--table UserSessionsCount ends-->\n");
      sessionsInfo.append("active_sessions=").append(activeCount).append("\n");
      sessionsInfo.append("idle_sessions=").append(idleCount).append("\n");
      // Restricted sessions are skipped before counting, so totals cover only reported sessions
      // and user_sessions_count is the number of distinct remaining user names.
      sessionsInfo.append("total_sessions=").append((activeCount + idleCount)).append("\n");
      sessionsInfo.append("user_sessions_count=").append(userSessionsCountMap.size()).append("\n");
      sessionsInfo.append("VCSessions=").append(sessionsArray.toString());
    } catch (Exception e) {
      // The error is only logged; whatever part of the report was built before the failure is
      // still appended below, and the availability line already written is left unchanged.
      ThreadLocalLogger.log(new StringBuilder("Error in Vcenter Sessions Data Collection"));
    }
    sessionsData.append(sessionsInfo);
  }

  /**
   * Active and idle tallies for one user name, stored in userSessionsCountMap and read back when
   * the table rows are written.
   */
  static class UserSessionCount {

    private int active = 0, idle = 0;

    public UserSessionCount() {
    }

    void incrementActive() {
      active++;
    }

    void incrementIdle() {
      idle++;
    }

    int getActive() {
      return active;
    }

    int getIdle() {
      return idle++;
    }
  }

}

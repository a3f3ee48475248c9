/*
 * Runs one LDAP check for a monitor and reports the result as a single XML element inside a
 * HashMap. startDatacollection records the monitor id, location id and start time, then callMain
 * connects and binds through JNDI. It times the login and a first subtree search, may run a second
 * search that compares one attribute with an expected value, and closes the context. Results pass
 * through instance fields shared by all methods and are read by getReponseInXml at the end, so a
 * field that a later run does not set keeps its earlier value. A failed login returns at once with
 * availability 0 and an error key.
 */
package com.calvodex.eum.ldap.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPServerDataCollector implements DataCollectorInterface {

    String mod = "LDAP";
    private DirContext ctx = null;
    /**
     * JNDI factory class, passed as INITIAL_CONTEXT_FACTORY.
     */
    private String initCTX = "com.sun.jndi.ldap.LdapCtxFactory";
    private String providerURL = "ldap://localhost:389";
    private String userCN = "root";
    private String userPW = "public";
    /**
     * Connect timeout in milliseconds, held as a string; it is replaced by the configured Timeout
     * in seconds times 1000.
     */
    private String ldapTimeOut = "1000";
    private String authType = "Simple";
    private int ldapPort = 389;
    private String logintime = "";
    /**
     * The two flags have opposite senses: script_availability "1" marks a failed login, while
     * availability "1" marks a reachable server.
     */
    private String script_availability = "0";
    private String availability = "1";
    private String script_message = "";
    private String searchtime = "";
    private String responsetime = "";
    private String script_responsetime = "";
    private String searchmatching = "";
    private String searchrowcount = "";
    /**
     * 1000 is set after a successful login; other codes come from failures and are turned into a
     * message key by Util.getApmErrKey.
     */
    private int errorCode = 1000;
    private String mid = "";
    private String locationId = "0";
    /**
     * Start of collection in epoch milliseconds, written out as the ct attribute.
     */
    private long collectionTime = 0;

    /**
     * Reads the monitor configuration from the Hashtable,
     * runs the LDAP check and returns the response xml
     * @param config Hashtable with the monitor configuration
     * @return HashMap containing collected data
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // mid and locid are optional. When a key is absent, the previous value stays ("" and
        // "0" on a new instance).
        if (config.containsKey("mid")) {
            mid = "" + config.get("mid");
        }
        if (config.containsKey("locid")) {
            locationId = "" + config.get("locid");
        }
        collectionTime = System.currentTimeMillis();
        EUMLog.log(mod, "LDAP DC started for monitorid: " + mid);
        return callMain(config);
    }

    /**
     * Every path returns getReponseHashMap. Login time is measured around getInitialContext. A
     * NamingException maps to error 5037 and any other exception to the generic code, and both
     * return at once without searching. After a good login, a first unchecked search runs only to
     * time it; its exceptions are logged and not returned.
     */
    public HashMap callMain(Hashtable props) {
        try {

            long firstTime = System.currentTimeMillis();
            /*to connect and to login*/

            try {
                ctx = this.getInitialContext(props);
            } catch (NamingException ex) {
                EUMLog.log("LDAP", "Exception while getInitialContext : " + ex.getClass().toString() + " Reason : " + ex.getMessage());
                long afterLogin = System.currentTimeMillis();
                long loginMS = afterLogin - firstTime;
                logintime = "" + loginMS;
                script_availability = "1"; // login failure.
                availability = "0";
                errorCode = 5037;
                script_message = Util.getApmErrKey(errorCode);
                return this.getReponseHashMap();
            } catch (Exception ex) {
                EUMLog.log("LDAP", "Exception while getInitialContext : " + ex.getClass().toString() + " Reason : " + ex.getMessage());
                long afterLogin = System.currentTimeMillis();
                long loginMS = afterLogin - firstTime;
                logintime = "" + loginMS;
                script_availability = "1"; // login failure.
                availability = "0";
                errorCode = Constants.DC_GENERIC_EXCEPTION;
                script_message = Util.getApmErrKey(errorCode);
                return this.getReponseHashMap();
            }
            long afterLogin = System.currentTimeMillis();
            long loginMS = afterLogin - firstTime;
            logintime = "" + loginMS;
            availability = "1";
            script_availability = "0";
            errorCode = 1000;
            script_message = "";

            /*Run the search to measure the search time*/
            try {
                this.searchAttributes(props, false);
            } catch (Exception ex) {
                EUMLog.log("LDAP", "Exception while searching the Attribute : " + ex.getClass().toString() + " Reason : " + ex.getMessage());
                long afterSearch = System.currentTimeMillis();
                long timeForSearch = afterSearch - afterLogin;
                searchtime = "" + timeForSearch;
            }

            // Example: a 120 ms login and a 30 ms search give totalresponsetime 150 and
            // script_responsetime 120.
            long afterSearch = System.currentTimeMillis();
            long timeForSearch = afterSearch - afterLogin;
            searchtime = "" + timeForSearch;

            /*To find the total response time*/
            long totalResponseTime = loginMS + timeForSearch;
            responsetime = "" + totalResponseTime;
            script_responsetime = "" + loginMS;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The match check runs only when Search_Result is non-empty. An absent key becomes the
        // text "null" through concatenation and so counts as non-empty. searchAttributes returns
        // false on a match, so !searchMatch means success.
        try {
            if (("" + props.get("Search_Result")).trim().equals("")) {
                searchmatching = "-";
            } else {
                boolean searchMatch = this.searchAttributes(props, true);
                if (!searchMatch) {
                    searchmatching = "success";
                } else {
                    searchmatching = "Failed : No matches found in LDAP Server for the given value.";
                }
            }
        } catch (Exception ex) {
            EUMLog.log(mod, "Exception while searching the Server");
            searchmatching = "Failed : Exception occured while searching the LDAP Server.";
        }
        // Closed and cleared here so that a later call on the same instance does not start with
        // the old context.
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ex) {
                EUMLog.log(mod, "Exception while closing the context : " + ex.getMessage());
            }
            ctx = null;
        }
        return this.getReponseHashMap();
    }

    /**
     * Method to create initial context
     * @param propValues Hashtable
     * @throws Exception
     * @return InitialDirContext
     */
    public DirContext getInitialContext(Hashtable propValues) throws Exception {
        Properties props = new Properties();
        // The truststore path is relative to the working directory. It is installed as the
        // JVM-wide default only when no trustStore property is set, and then it applies to every
        // later SSL connection in the process.
        String trustStoreFile = new java.io.File(".").getAbsolutePath() + File.separator + "conf" + "/" + "Truststore.truststore";
        String hostName = "" + propValues.get("LDAP_Server");
        // The port must be numeric; a missing key gives "null", parseInt throws
        // NumberFormatException, and callMain reports it under the generic error code.
        ldapPort = Integer.parseInt("" + propValues.get("LDAP_Server_Port"));
        userCN = "" + propValues.get("UserName");
        userPW = "" + propValues.get("Password");
        String SSL = "" + propValues.get("Is_Secured");
        // Only the exact lowercase "yes" switches to LDAPS.
        boolean isSSL = SSL.equals("yes");
        // Timeout is in seconds, so 5 becomes "5000". When the key is absent or empty, the
        // previous value (1000 on a new instance) stays.
        if (propValues.get("Timeout") != null && !("" + propValues.get("Timeout")).equals("")) {
            int timeout = Integer.parseInt("" + propValues.get("Timeout"));
            ldapTimeOut = new Integer(timeout * 1000).toString();
        }

        if (isSSL) {
            providerURL = new StringBuffer("ldaps://").append(hostName).append(":").append(ldapPort).toString();
            props.put("java.naming.security.protocol", "ssl");

            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
            }
        } else {
            providerURL = new StringBuffer("ldap://").append(hostName).append(":").append(ldapPort).toString();
        }

        props.put(Context.INITIAL_CONTEXT_FACTORY, initCTX);
        props.put(Context.PROVIDER_URL, providerURL);
        props.put(Context.SECURITY_AUTHENTICATION, authType);
        props.put("com.sun.jndi.ldap.connect.timeout", ldapTimeOut);

        // Principal and credentials are added only for a non-empty user name; otherwise the
        // context is created with just the authentication type.
        if (userCN != null && !userCN.equals("")) {
            props.put(Context.SECURITY_PRINCIPAL, userCN);
            props.put(Context.SECURITY_CREDENTIALS, (userPW == null) ? "" : userPW);
        }
        // callMain times this constructor as the login, since creating the context connects to the
        // server.
        return new InitialDirContext(props);
    }

    /**
     * Method to search the attributes
     * @param prop - Hashtable
     * @param checkResult - whether to compare the matching attribute with the expected value
     * @throws NamingException
     * @return boolean - false when the expected value was matched
     */
    public boolean searchAttributes(Hashtable prop, boolean checkResult) throws NamingException {
        boolean toReturn = true;
        String mySearchBase = "" + prop.get("Search_Base");
        String myfilter = "" + prop.get("Search_Filter");
        String filterCondition = "" + prop.get("Filter_Condition");
        int numofrow = 0;
        // The default filter is used only when the configured filter is an empty string.
        if (myfilter == null || myfilter.equals("")) {
            myfilter = "objectclass=*";
        }
        SearchControls constraints = new SearchControls();
        NamingEnumeration results = null;
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            // Timing pass: the search is issued, its results are closed in finally without being
            // read, and the method returns true.
            if (!checkResult) {
                results = ctx.search(mySearchBase, myfilter, constraints);
                return true;
            } else {
                String matchingAttr = "" + prop.get("Matching_Attribute");
                String matchingValue = "" + prop.get("Search_Result");
                String[] attrIDs = {matchingAttr};
                // Only the matching attribute is requested, so each entry yields at most that
                // attribute's values.
                constraints.setReturningAttributes(attrIDs);
                results = ctx.search(mySearchBase, myfilter, constraints);
                while (results != null && results.hasMoreElements()) {
                    numofrow++;
                    SearchResult sr = (SearchResult) results.nextElement();
                    Attributes attr = sr.getAttributes();
                    NamingEnumeration ne = attr.getAll();
                    while (ne.hasMore()) {
                        Attribute att = (Attribute) ne.next();
                        Enumeration vals = att.getAll();
                        while (vals.hasMoreElements()) {
                            // Values are cast to String; a non-String value raises an exception
                            // that is handled by the generic catch below.
                            String attrValue = (String) vals.nextElement();
                            // Once a value meets the condition, toReturn turns false and later
                            // values are skipped, so one matching value in any entry is enough.
                            // With condition equals and expected "Admin", the values "user" then
                            // "admin" give true then false. contains is case-sensitive, equals and
                            // notequals ignore case, and an unknown condition leaves true.
                            if (toReturn) {
                                if (filterCondition.equals("equals")) {
                                    toReturn = !attrValue.equalsIgnoreCase(matchingValue);
                                } else if (filterCondition.equals("notequals")) {
                                    toReturn = attrValue.equalsIgnoreCase(matchingValue);
                                } else if (filterCondition.equals("contains")) {
                                    toReturn = !attrValue.contains(matchingValue);
                                }
                            }
                        }
                    }
                }
            }
        } catch (NamingException ee) {
            EUMLog.log(mod, "[LDAP DC ] Exception in SearchAttribute : " + ee.getMessage());
            ee.printStackTrace();
            searchrowcount = "" + numofrow;
            errorCode = 5037;
            script_message = Util.getApmErrKey(errorCode);
            throw ee;
        } catch (Exception ex) {
            EUMLog.log(mod, "[LDAP DC] Exception in SearchAttribute : " + ex.getMessage());
            ex.printStackTrace();
            errorCode = Constants.DC_GENERIC_EXCEPTION;
            script_message = Util.getApmErrKey(errorCode);
            searchrowcount = "" + numofrow;
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (NamingException ce) {
                    EUMLog.log(mod, "[LDAP DC] Exception while closing the search results : " + ce.getMessage());
                }
            }
        }
        // Counts the entries read by this search; the timing pass reads none and so sets it to 0.
        searchrowcount = "" + numofrow;
        return toReturn;
    }

    /**
     * Builds a DC element with no body whose attributes are the current field values in a fixed
     * order; a field not set in this run is written with its earlier value.
     */
    private String getReponseInXml() {
        StringBuilder response = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        response.append("\n<DC ");
        response.append(" mid=\"").append(mid).append("\"");
        response.append(" availability=\"").append(availability).append("\"");
        response.append(" logintime=\"").append(logintime).append("\"");
        response.append(" script_availability=\"").append(script_availability).append("\"");
        response.append(" script_responsetime=\"").append(script_responsetime).append("\"");
        response.append(" error_code=\"").append(errorCode).append("\"");
        response.append(" script_message=\"").append(script_message).append("\"");
        response.append(" searchtime=\"").append(searchtime).append("\"");
        response.append(" totalresponsetime=\"").append(responsetime).append("\"");
        response.append(" location_Id=\"").append(locationId).append("\"");
        response.append(" searchmatching=\"").append(searchmatching).append("\"");
        response.append(" searchrowcount=\"").append(searchrowcount).append("\"");
        response.append(" ct=\"").append(collectionTime).append("\"");
        response.append(">");
        response.append("\n</DC>");
        return response.toString();
    }

    /**
     * The map holds only mid and the XML; every other result is inside xmlResponse.
     */
    private HashMap<String, String> getReponseHashMap() {
        HashMap<String, String> result = new HashMap();
        result.put("mid", mid);
        result.put("xmlResponse", getReponseInXml());
        EUMLog.log(mod, "Output : " + result);
        return result;
    }

    /**
     * Empty entry point; running the class directly does nothing.
     */
    public static void main(String[] arr) {
    }
}

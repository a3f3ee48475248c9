/*
 * Gathers domain registration data for one configured domain and returns it as a map of strings
 * plus an XML copy. setProperties reads the config table first. getdomainExpiryDetails then loads
 * per-extension parsing rules from a properties file and queries WHOIS, following referrals from
 * the default root server to a registry server and then a registrar server. The parsed date
 * strings are turned into epoch milliseconds. If no expiry date results and the domain was not
 * reported missing, an RDAP lookup replaces the WHOIS result. Keyword and regex checks then run
 * against the last raw response. All results live in instance fields shared by these steps, so one
 * instance serves one collection run, and startDatacollection keeps that call order.
 */
package com.calvodex.eum.domain.datacollection;

import com.google.common.net.InternetDomainName;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.net.whois.WhoisClient;
import org.apache.hc.core5.net.InetAddressUtils;
import org.json.JSONObject;

/**
 * Class for getting Domain name Expiry Detail(s)
 */
public class DomainExpiryDataCollector implements DiscoveryInterface {

    /**
     * Used both as the java.util.logging logger name and as the module tag passed to EUMLog.
     */
    private static String module = "COMMONDC";

    private static Logger logger = Logger.getLogger(module);

    // Monitor ID
    private long monitorid;
    // DataCollectionTime(collectionTime)
    private String collectionTime = "";
    // MO Location ID(locationId)
    private String locationId;

    // Registrar Name
    private String registrarName = "";

    // Error Message String for exceptionErrorMsg
    private String exceptionErrorMsg = "";

    // Error code of the test
    private int errorCode = 0;

    // Status of the test 0 - Down / 1 - Up
    private int availability = 1;

    // response Map
    private HashMap<String, String> responsemap = new HashMap<String, String>();

    // Logging - allow/prevent logs
    private boolean printlogs = Boolean.FALSE;

    // Private WHOIS Server
    private String whoIsServer = "whois.iana.org";

    /**
     * StringBuilder for logging
     */
    private final StringBuilder logs = new StringBuilder();

    /**
     * The default host used to startWhois lookup
     */
    private static final String DEFAULT_HOST = "whois.iana.org";

    /**
     * The whois query options for THIN registry
     */
    public static final int THIN_LOOKUP = 0x01;

    /**
     * The whois query options for for THICK registry
     */
    public static final int THICK_LOOKUP = 0x02;

    /**
     * Keyed by Patterns constant name and rebuilt by getProperties for each lookup;
     * fetchWhoisResponse dereferences entries from it, so getProperties must run before any
     * response is parsed.
     */
    private HashMap<String, AttributeProperties> attributes;

    /**
     * Kept only when the config table has no "domain" entry.
     */
    private String domain = "sample-domain.example";
    /**
     * Raw expiry text as parsed from the registry reply; getLongTime converts it in
     * setResponseResult.
     */
    private String registryExpiryDate = "";
    /**
     * Raw registrar expiry text; it is only filled on a thin lookup or with a custom WHOIS server.
     */
    private String registrarExpiryDate = "";
    private String registrantOrg = "";
    private String creationDate = "";
    private String updatedDate = "";
    private String registrarInfo = "";
    /**
     * -1 marks a date that was not found or could not be parsed; getTime returns -1 on failure.
     */
    private Long registryExpirationVal = (long) -1;
    private Long registrarExpirationVal = (long) -1;

    /**
     * Final expiry in epoch milliseconds, chosen in setResponseResult from the registrar or
     * registry value. -1 here makes checkParsingError report a parse failure and lets
     * startDatacollection try RDAP.
     */
    private Long expirationDateVal = (long) -1;
    private Long creationDateVal = (long) -1;
    private Long updatedDateVal = (long) -1;
    /**
     * THIN_LOOKUP or THICK_LOOKUP, decided by the domain ending in getdomainExpiryDetails or taken
     * from the RDAP result.
     */
    private int lookupTypeVal = -1;
    /**
     * Whole days until expiry, floored and never negative once computed; -1 only until
     * setResponseResult runs or after clearDCData.
     */
    private long expiryDaysLeft = -1L;

    /**
     * When true and a registrar expiry greater than zero was parsed, that registrar date becomes
     * the reported expiry instead of the registry date.
     */
    private boolean ignoreRegistryDate;
    /**
     * Set only by discover; adds discovery="true" to the XML.
     */
    private boolean isDiscovery;
    private boolean isMOConfigNeeded = Boolean.FALSE;

    /**
     * Socket timeout for connection
     */
    private int soTimeOut = 60;
    /**
     * Upper bound in seconds for the read timeout; larger configured values are cut down to it.
     */
    private final int maxSocketTimeOut = 60;

    /**
     * Connection timeout (in seconds)
     */
    private int timeout = 30;
    /**
     * Upper bound in seconds for the connect timeout.
     */
    private final int maxTimeOut = 30;

    /**
     * Wrapped around the domain by getDomain when the registry server is queried; read per
     * extension in getProperties.
     */
    private String domain_prefix = "";
    private String domain_suffix = "";

    /**
     * Server for the first query. It starts as DEFAULT_HOST, may be replaced by the "server"
     * config entry or a per-extension host property, and goes back to DEFAULT_HOST when a
     * configured name cannot be resolved.
     */
    private String host = DEFAULT_HOST;

    private int whoisConnectPort = WhoisClient.DEFAULT_PORT;

    //Socket Control flag - supports IP V6
    private boolean useIPv6 = false;

    /**
     * Only the value 1 keeps keyword checks case sensitive; any other value lowercases both
     * response and keyword before comparing.
     */
    private int caseSensitive = -1;

    public static final int CASESENSITIVE = -1;

    /**
     * Passed to WhoisClient.setDefaultPort before every connection, including referral hops.
     */
    private int port = 43;

    // Matched regex
    private String regExString = "";


    // match string
    private String availableMatchString = "";
    /**
     * Keywords that must appear in the response; getStrings splits them from the "acc" entry.
     */
    private ArrayList<String> availableMatchStrings = new ArrayList<String>();

    // unmatched String
    private String unAvailableMatchString = "";
    /**
     * Keywords that must not appear in the response; getStrings splits them from the "ucc" entry.
     */
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();

    // matched strings
    private ArrayList<String> matchStrings = new ArrayList<String>();

    // matched string status
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;

    // doesnt matched string status
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;

    // match string status
    private int availabilityContentStatusAlertType = 2;

    // doesnt match string status
    private int unAvailabilityContentStatusAlertType = 2;

    // regex status
    private int regExContentStatusAlertType = 2;

    // is regex configured
    private boolean isRegExConfigured = Boolean.FALSE;

    // targetIP - to make connection
    private String targetIP = "";

    // saving make user response
    private String htmlresponse = "";

    // saving matched string is failed or not
    private String availableFailedString = "";

    // saving doesn't matched string is failed or not
    private String unAvailableFailedString = "";

    // status of the regex
    private boolean regExStatus = Boolean.FALSE;

    /**
     * Becomes true after the first read timeout on an IP connection. From then on
     * populateWhoisDetails skips address resolution and allows no second retry.
     */
    private boolean retryNeeded = Boolean.FALSE;

    /**
     * Domain status values; filled from the JSON text that fetchWhoisResponse builds, or from the
     * RDAP status array.
     */
    private JSONArray domainStatus = new JSONArray();

    /**
     * True when the configured server is not DEFAULT_HOST. It stops referral following and makes
     * populateWhoisDetails take both expiry fields from the single reply.
     */
    private boolean customWhoisServer = Boolean.FALSE;

    /**
     * Each constant pairs a map key (its name) with a property-name stem that AttributeProperties
     * uses to read that field's matching rules.
     */
    enum Patterns {
        REGISTRAR_SERVERS("whois"),
        REGISTRY_SERVER("server"),
        REGISTRAR_EXPIRATION_DATE("registerexpire"),
        EXPIRATION_DATE("expire"),
        REGISTRAR_INFO("registrar"),
        CREATION_DATE("creation"),
        UPDATED_DATE("update"),
        REGISTRANT_ORG("registrant"),
        NOT_FOUND("nomatch"),
        DOMAIN_STATUS("domainstatus");

        private String propName;

        Patterns(String propName) {
            this.propName = propName;
        }

        public String getPropName() {
            return propName;
        }
    }

    /**
     * This method is used to trigger Domain Expiry data collection
     *
     * @param config This config object holds all required Parameters to do
     *               Domain Expiry data collection
     * @return the hash map
     */
    @SuppressWarnings("rawtypes")
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Must run first: it fills every setting that the lookup and the response builder read.
        setProperties(config);
        getdomainExpiryDetails(domain);
        // fallback to rdap when whois fails
        if (expirationDateVal == -1 && errorCode != Constants.DC_DOMAIN_NOT_EXISTS) {
            // RDAP is tried only when WHOIS produced no expiry and did not positively report the
            // domain as missing.
            InternetDomainName fullDomainName = InternetDomainName.from(domain);
            String tldString = fullDomainName.hasPublicSuffix() ? fullDomainName.publicSuffix().toString() : domain.substring(domain.lastIndexOf('.') + 1);
            // strip a trailing dot from the public suffix
            tldString = tldString.endsWith(".") ? tldString.substring(0, tldString.length() - 1) : tldString;
            logger.log(Level.INFO, "MonitorID = " + monitorid + " : " + domain + " of TLD = " + tldString + " using RDAP");
            AppLogEvents.addEvent("RDAP", "MonitorID = " + monitorid + " : " + domain + " of TLD = " + tldString + " using RDAP");
            // The RDAP lookup always runs as a thick lookup and honours the same registry-date
            // preference as WHOIS.
            RDAPDataCollector rdapDataCollector = new RDAPDataCollector(domain, ignoreRegistryDate, THICK_LOOKUP, printlogs);
            JSONObject rdapData = rdapDataCollector.getRDAPData();
            // The RDAP data is only taken when it carries a real expiry; otherwise the WHOIS error
            // state stays in place.
            if (rdapData.has("expiryDate") && (Long) rdapData.get("expiryDate") != -1) {
                logger.log(Level.WARNING, "MonitorID = " + monitorid + " : " + domain + " of TLD = " + tldString + " using RDAP. Response: errorCode:" + errorCode + " exceptionErrorMsg:" + exceptionErrorMsg);
                // A usable RDAP answer overrides any WHOIS failure, so availability, error code
                // and message are reset before the RDAP values are copied in.
                availability = 1;
                errorCode = 0;
                exceptionErrorMsg = "";
                expirationDateVal = rdapData.getLong("expiryDate");
                updatedDateVal = rdapData.getLong("modifiedDate");
                creationDateVal = rdapData.getLong("creationDate");
                registrarExpirationVal = rdapData.getLong("registrarExpirationDate");
                registrarInfo = rdapData.getString("registrar");
                registrantOrg = rdapData.getString("registrantOrg");
                lookupTypeVal = rdapData.getInt("lookupType");
                expiryDaysLeft = rdapData.getLong("expiryDaysLeft");
                // Converts the org.json array into the net.sf.json type that domainStatus uses.
                domainStatus = JSONArray.fromObject(rdapData.getJSONArray("statusArray").toList());
                // Stores the raw RDAP response so the keyword and regex checks that follow run
                // against it instead of the WHOIS text.
                htmlresponse = rdapData.getString("rdapResponse");
                // Runs the content checks a second time. The first pass was skipped if WHOIS had
                // set availability to 0, and availability is now 1.
                performChecksAndLogResults();
            }
        }
        // Runs on success and failure alike, so the returned map always carries the ids, the error
        // code and the XML.
        updateResponseProps();
        return responsemap;
    }

    /**
     * This method is used to set all properties to an this class global variables.
     *
     * @param config This Hashtable holds all properties for Domain expiry data
     *               collector class.
     */
    @SuppressWarnings("rawtypes")
    private void setProperties(Hashtable config) {
        // Only the value 1 turns on logging of the parsed keyword lists.
        int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
        if (logging == 1) {
            printlogs = Boolean.TRUE;
        }
        domain = Util.getProperty(config, "domain", domain);
        locationId = Util.getProperty(config, "locid", "0");
        ignoreRegistryDate = Boolean.valueOf(Util.getProperty(config, "ignoreRegistryDate", "false"));
        monitorid = Util.parseLong(Util.getProperty(config, "mid", "0"), 0);
        // When the config has no "ct" entry, the collection time is the current epoch milliseconds
        // as text.
        collectionTime = Util.getProperty(config, "ct", "" + System.currentTimeMillis());

        host = Util.getProperty(config, "server", host);
        // With checkHost true, a configured server whose name cannot be resolved is replaced by
        // DEFAULT_HOST before the custom-server test below.
        getProtocol(host, true);
        // The address found above is discarded; populateWhoisDetails resolves again for each
        // server it connects to.
        targetIP = "";
        // The comparison ignores case, so any spelling of the root server name is not treated as
        // custom.
        if (!host.equalsIgnoreCase(DEFAULT_HOST)) {
            customWhoisServer = true;
        }
        // A port value that does not parse falls back to the standard WHOIS port.
        port = Util.parseInt(Util.getProperty(config, "port", String.valueOf(port)), WhoisClient.DEFAULT_PORT);
        //Boolean to switch between IPv4 and IPv6.
        useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));

        // Integer.parseInt throws on a non-numeric "keyword_case", and that exception is not
        // caught inside this method.
        caseSensitive = Integer.parseInt(Util.getProperty(config, "keyword_case", "" + caseSensitive));
        regExString = Util.getProperty(config, "regex", regExString);
        // A regex made only of whitespace does not count as configured.
        if (regExString.trim().length() > 0) {
            isRegExConfigured = Boolean.TRUE;
        }

        regExContentStatusAlertType = Integer.parseInt(Util.getProperty(config, "regex_alert", ("" + regExContentStatusAlertType)));

        // The alert type is read only when the "acc" key itself is present in the table.
        if (config.get("acc") != null) {
            availableMatchString = (Util.getProperty(config, "acc", availableMatchString));
            // Quoted phrases stay whole and unquoted words split on spaces; see getStrings.
            availableMatchStrings = getStrings(availableMatchString, Boolean.TRUE);
            if (printlogs) {
                setLogger(Level.INFO, "Availability StringList from (" + availableMatchString + ") is " + availableMatchStrings);
            }
            // An "acc" value that splits into no keywords leaves the availability check switched
            // off.
            if (availableMatchStrings.size() > 0) {
                isAvailabilityStringConfigured = Boolean.TRUE;
            }
            availabilityContentStatusAlertType = Integer.parseInt(Util.getProperty(config, "avail_alert", ("" + availabilityContentStatusAlertType)));
        }

        if (config.get("ucc") != null) {
            unAvailableMatchString = Util.getProperty(config, "ucc", unAvailableMatchString);
            unAvailableMatchStrings = getStrings(unAvailableMatchString, Boolean.TRUE);
            if (printlogs) {
                setLogger(Level.INFO, "UnAvailability StringList from (" + unAvailableMatchString + ") is " + unAvailableMatchStrings);
            }
            if (unAvailableMatchStrings.size() > 0) {
                isUnAvailabilityStringConfigured = Boolean.TRUE;
            }
            unAvailabilityContentStatusAlertType = Integer.parseInt(Util.getProperty(config, "unavail_alert", ("" + unAvailabilityContentStatusAlertType)));
        }

        // Seconds, capped at maxSocketTimeOut. A smaller value, including 0, is kept as given, and
        // a socket read timeout of 0 means the read waits without limit.
        soTimeOut = Integer.parseInt(Util.getProperty(config, "sotimeout", "" + soTimeOut));
        if (soTimeOut > maxSocketTimeOut) {
            soTimeOut = maxSocketTimeOut;
        }

        // Cap the connection timeout
        timeout = Integer.parseInt(Util.getProperty(config, "t", "" + timeout));
        // Seconds, capped at maxTimeOut; it is multiplied by 1000 when set on the client.
        if (timeout > maxTimeOut) {
            timeout = maxTimeOut;
        }

        //This flag is for MO Config XML need or not
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
    }

    /**
     * Associated Response Map to return for Domain Expiry monitor.
     */
    private void updateResponseProps() {

        // Every value is a string; numeric fields keep -1 when no data was found.
        responsemap.put("mid", String.valueOf(monitorid));
        responsemap.put("locid", String.valueOf(locationId));
        responsemap.put("availability", String.valueOf(availability));
        responsemap.put("modifiedDate", String.valueOf(updatedDateVal));
        responsemap.put("creationDate", String.valueOf(creationDateVal));
        responsemap.put("expiryDate", String.valueOf(expirationDateVal));
        responsemap.put("registrarExpirationDate", String.valueOf(registrarExpirationVal));
        responsemap.put("registrarInfo", registrarInfo);
        responsemap.put("registrantOrg", registrantOrg);
        responsemap.put("lookupType", String.valueOf(lookupTypeVal));
        responsemap.put("expiryDaysLeft", String.valueOf(expiryDaysLeft));
        // The status array is serialized as JSON text.
        responsemap.put("domainStatus", domainStatus.toString());

        // Trim the string before giving in response

        availableFailedString = availableFailedString.trim();
        unAvailableFailedString = unAvailableFailedString.trim();

        // The failed-keyword entries appear only when the matching check was configured, even if
        // their value is blank.
        if (isAvailabilityStringConfigured) {
            responsemap.put("availableFailedString", availableFailedString);
        }

        if (isUnAvailabilityStringConfigured) {
            responsemap.put("unAvailableFailedString", unAvailableFailedString);
        }

        if (isRegExConfigured) {
            responsemap.put("regExStatus", String.valueOf(regExStatus));
        }

        // The error message is added only when some failure set one.
        if (exceptionErrorMsg.length() > 0) {
            responsemap.put("exErrMsg", exceptionErrorMsg);
        }

        responsemap.put("error_code", String.valueOf(errorCode));
        responsemap.put("ct", String.valueOf(collectionTime));
        // The XML copy is built from the same fields as the map entries above.
        responsemap.put("xmlResponse", getResponseInXml());
        // The whole map goes to both logs at INFO level.
        logger.log(Level.INFO, monitorid + " : The Response Returned ::" + responsemap.toString());
        EUMLog.log(module, monitorid + " : The Response Returned ::" + responsemap.toString());
    }

    /**
     * This method is used to convert response map to Response into XML Format.
     *
     * @return the Response in XML Format.
     */
    private String getResponseInXml() {
        // Builds a single DC element whose attributes mirror the response map. Free-text values
        // pass through Util.escapeXML, while numeric values are written directly.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");

        sb.append("\n<DC ");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" modifiedDate=\"").append(String.valueOf(updatedDateVal)).append("\"");
        sb.append(" creationDate=\"").append(String.valueOf(creationDateVal)).append("\"");
        sb.append(" expiryDate=\"").append(String.valueOf(expirationDateVal)).append("\"");
        sb.append(" registrarExpirationDate=\"").append(String.valueOf(registrarExpirationVal)).append("\"");
        sb.append(" registrarInfo=\"").append(Util.escapeXML(registrarInfo)).append("\"");
        sb.append(" registrantOrg=\"").append(Util.escapeXML(registrantOrg)).append("\"");
        sb.append(" lookupType=\"").append(String.valueOf(lookupTypeVal)).append("\"");
        sb.append(" expiryDaysLeft=\"").append(String.valueOf(expiryDaysLeft)).append("\"");
        sb.append(" domainStatus=\"").append(Util.escapeXML(domainStatus.toString())).append("\"");

        // acontentcheck is true only when a required keyword was missing, and accStr names the
        // first one missing.
        if (isAvailabilityStringConfigured && availableFailedString.length() > 0) {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
        } else {
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" accStr=\"").append("").append("\"");
        }

        // ucontentcheck is true only when a forbidden keyword was found, and uccStr names the
        // first one found.
        if (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
        } else {
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" uccStr=\"").append("").append("\"");

        }

        // regex_check is true when the configured regex did not match; see doRegExCheck.
        sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");

        if (regExStatus && regExString.length() > 0) {
            sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
        } else {
            sb.append(" regex=\"").append("").append("\"");
        }

        if (exceptionErrorMsg.length() > 0) {
            sb.append(" exErrMsg=\"").append(Util.escapeXML(exceptionErrorMsg)).append("\"");
        }

        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");

        if (isDiscovery) {
            sb.append(" discovery=\"true\"");
        }

        sb.append(">");

        // The MO config data is written as child content inside DC, so it must come after the
        // opening tag is closed.
        if (isMOConfigNeeded) {
            Util.writeMoConfigXMLData(sb, domain, null, true, logs);
        }

        sb.append("\n</DC>");

        return sb.toString();
    }

    /**
     * Loads parsing rules for the domain's extension, picks thin for names ending in ".com" or
     * ".net" and thick for all others, then starts the referral chain at host. The ending test is
     * case sensitive, so "EXAMPLE.COM" is looked up as thick. Content checks run afterwards on
     * whatever response was stored.
     */
    public void getdomainExpiryDetails(String domain) {
        getProperties(domain);
        if (!domain.endsWith(".com") && !domain.endsWith(".net")) {
            lookupTypeVal = THICK_LOOKUP;
        } else {
            lookupTypeVal = THIN_LOOKUP;
        }
        // The chain starts as a non-registrar hop, so referrals can still be followed.
        populateWhoisDetails(host, domain, lookupTypeVal, false);
        performChecksAndLogResults();
    }

    /**
     * Runs the availability, unavailability and regex checks in that order; each reads
     * htmlresponse and availability. Afterwards it writes the getResponseMap values into the log
     * buffer only.
     */
    private void performChecksAndLogResults() {
        HashMap<Object, Object> resultProps = new HashMap<Object, Object>();
        doAvailabilityCheck();
        doUnAvailabilityCheck();
        doRegExCheck();
        resultProps = getResponseMap();
        Set<Object> set = resultProps.keySet();
        for (Object key : set) {
            setLogger(Level.INFO, key.toString() + " => " + resultProps.get(key));
        }
    }

    /**
     * Sets targetIP to a resolved address of host. With useIPv6 set, it takes the first IPv6
     * address and leaves targetIP untouched if there is none. Without it, it takes the default
     * address lookup. On an unknown host, with checkHost true, it switches this.host to
     * DEFAULT_HOST and flushes the buffered log at SEVERE.
     */
    public void getProtocol(String host, Boolean checkHost) {
        try {
            if (useIPv6) { // Only if IPv6 flag has been enabled, do this
                InetAddress[] address = InetAddress.getAllByName(host);
                for (InetAddress ia : address) {
                    if (InetAddressUtils.isIPv6Address(ia.getHostAddress())) {
                        targetIP = ia.getHostAddress();
                        return;
                    }
                }
            } else {
                targetIP = InetAddress.getByName(host).getHostAddress();
            }
        } catch (UnknownHostException e) {
            if (checkHost) {
                if (!host.equals(DEFAULT_HOST)) {
                    this.host = DEFAULT_HOST;
                }
            }
            setLogger(Level.INFO, "Exception in Domain Expiry DataCollection(getProtocol) for Host = " + host + ", checkHost = " + checkHost + ", Exception = " + e);
            setLogger(Level.INFO, Util.getStackTrace(e));
            logger.log(Level.SEVERE, monitorid + " : " + logs.toString());
            EUMLog.log(module, monitorid + " : " + logs.toString());
        }
    }

    /**
     * Reads domainexpiry.properties from the conf folder under the "eum.home" system property. It
     * builds one AttributeProperties per Patterns constant for the detected extension and sets the
     * query prefix and suffix, preferring extension keys over "default" keys. An
     * "<extension>.host.name" key replaces host even when a server was configured;
     * customWhoisServer was already decided in setProperties.
     */
    public void getProperties(String domain) {
        Properties props = Util.getFileAsProperties(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "domainexpiry.properties");
        String extension = getExtension(domain, props);
        attributes = new HashMap<>();
        attributes.put(Patterns.CREATION_DATE.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.CREATION_DATE.getPropName(), extension, props));
        attributes.put(Patterns.EXPIRATION_DATE.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.EXPIRATION_DATE.getPropName(), extension, props));
        attributes.put(Patterns.NOT_FOUND.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.NOT_FOUND.getPropName(), extension, props));
        attributes.put(Patterns.REGISTRANT_ORG.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.REGISTRANT_ORG.getPropName(), extension, props));
        attributes.put(Patterns.REGISTRAR_EXPIRATION_DATE.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.REGISTRAR_EXPIRATION_DATE.getPropName(), extension, props));
        attributes.put(Patterns.REGISTRAR_INFO.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.REGISTRAR_INFO.getPropName(), extension, props));
        attributes.put(Patterns.REGISTRAR_SERVERS.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.REGISTRAR_SERVERS.getPropName(), extension, props));
        attributes.put(Patterns.REGISTRY_SERVER.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.REGISTRY_SERVER.getPropName(), extension, props));
        attributes.put(Patterns.UPDATED_DATE.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.UPDATED_DATE.getPropName(), extension, props));
        attributes.put(Patterns.DOMAIN_STATUS.name(), new AttributeProperties(DomainExpiryDataCollector.Patterns.DOMAIN_STATUS.getPropName(), extension, props));

        String key = extension + ".domain_prefix.key";
        String defaultKey = "default.domain_prefix.key";
        if (props.containsKey(key)) {
            domain_prefix = props.getProperty(key);
        } else {
            domain_prefix = props.getProperty(defaultKey);
        }

        key = extension + ".domain_suffix.key";
        defaultKey = "default.domain_suffix.key";
        if (props.containsKey(key)) {
            domain_suffix = props.getProperty(key);
        } else {
            domain_suffix = props.getProperty(defaultKey);
        }

        key = extension + ".host.name";
        if (props.containsKey(key)) {
            host = props.getProperty(key);
        }
    }

    /**
     * Wraps the name for a registry query, e.g. prefix "P " and an empty suffix turn "example.com"
     * into "P example.com".
     */
    public String getDomain(String domain) {
        return domain_prefix + domain + domain_suffix;
    }

    public String getExtension(String domain, Properties propertie) {
        String retVal = "";
        int count = domain.length() - domain.replace(".", "").length();
        if (count >= 2) {
            count = domain.lastIndexOf(".", domain.lastIndexOf(".") - 1);
            retVal = domain.substring(count + 1);
            if (!propertie.containsKey(retVal + ".supported") && !Boolean.parseBoolean(propertie.getProperty(retVal + ".supported"))) {

                count = domain.lastIndexOf(".");
            }
        } else {
            count = domain.lastIndexOf(".");
        }
        retVal = domain.substring(count + 1).toLowerCase();
        setLogger(Level.INFO, "top level domain is => " + retVal);
        return retVal;
    }

    /**
     * This method is used to store all required values from HTML Response.
     *
     * @param host   the whois server that returned the output
     * @param output the html output of whois service
     * @return data map that holds all whois lookup data
     */
    public HashMap<String, String> fetchWhoisResponse(String host, String output) throws IOException {
        // Parses a reply in one of two modes. For DEFAULT_HOST it reads only the registry referral
        // and the not-found marker, and stops at the marker. For other servers it matches every
        // attribute on every line. Single-value fields keep their first occurrence; multi-value
        // fields collect unique values, which are stored as JSON array text at the end.
        HashMap<String, String> parsedValues = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new StringReader(output));
        String line, prevLine = "";
        HashMap<String, JSONArray> parsedValuesMultipleSupport = new HashMap<String, JSONArray>();
        // lookup and registry will have diff data. registrar will have accurate data
        boolean fetchDomainConfig = !host.equals(DEFAULT_HOST);
        // The root server reply is read only for its referral; the domain details come from the
        // following hops.
        if (!fetchDomainConfig) {
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.isEmpty()) {
                    continue;
                } else if (line.toLowerCase().startsWith(attributes.get(Patterns.REGISTRY_SERVER.name()).getName())) {
                    // whoIsServer keeps the last referral seen, but the returned map is what
                    // populateWhoisDetails follows.
                    whoIsServer = attributes.get(Patterns.REGISTRY_SERVER.name()).getValue(line);
                    parsedValues.put(Patterns.REGISTRY_SERVER.name(), whoIsServer);
                } else if (line.toLowerCase().startsWith(attributes.get(Patterns.NOT_FOUND.name()).getName())) {
                    // Once the not-found marker appears, lines after it are not read.
                    parsedValues.put(Patterns.NOT_FOUND.name(), String.valueOf(Boolean.TRUE));
                    break;
                }
            }
            return parsedValues;
        }
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // A line counts for an attribute when it, or a held label line, starts with the
            // attribute's configured name.
            for (Map.Entry<String, AttributeProperties> entry : attributes.entrySet()) {
                boolean mutilpleSupport = entry.getValue().getIsMultipleSupport();
                if (line.toLowerCase().startsWith(entry.getValue().getName()) || prevLine.toLowerCase().startsWith(entry.getValue().getName())) {
                    // For attributes whose value sits on the following line, the label line is
                    // held in prevLine and matching moves to the next line, so the value line is
                    // matched through prevLine.
                    if (entry.getValue().getIsNextLine() && prevLine == "") {
                        prevLine = line;
                        break;
                    }
                    // Find the first occurrence (registrar for thin, registry for thick), if not multiple support attribute
                    if (parsedValues.containsKey(entry.getKey()) && !mutilpleSupport) {
                        // Skips to the next attribute so a later single-value line does not
                        // overwrite the first one found.
                        continue;
                    }
                    prevLine = entry.getValue().getValue(line);
                    if (Patterns.DOMAIN_STATUS.toString().equals(entry.getKey())) {
                        prevLine = prevLine.split(" ")[0];
                    }
                    if (mutilpleSupport) {
                        JSONArray mutipleSupportedSet = parsedValuesMultipleSupport.getOrDefault(entry.getKey(), new JSONArray());
                        // Duplicate values seen across lines or hops in one reply are stored once.
                        if (!mutipleSupportedSet.contains(prevLine)) {
                            mutipleSupportedSet.add(prevLine);
                            parsedValuesMultipleSupport.put(entry.getKey(), mutipleSupportedSet);
                        }
                    } else {
                        parsedValues.put(entry.getKey(), prevLine);
                    }
                    // Cleared after each stored value so a held label line is not matched again.
                    prevLine = "";
                }
            }
        }
        // The lists are written as JSON array text, the form that setResponseResult turns back
        // into an array for DOMAIN_STATUS.
        for (Map.Entry<String, JSONArray> entry : parsedValuesMultipleSupport.entrySet()) {
            String key = entry.getKey();
            JSONArray values = entry.getValue();
            parsedValues.put(key, values.toString());
        }
        return parsedValues;
    }

    /**
     * This method is used to append msg to logs
     *
     * @param level the log level
     * @param msg   the message to be logged
     */
    private void setLogger(Level level, String msg) {
        // The level is ignored; text only builds up in the buffer, which is never cleared and is
        // flushed by populateWhoisDetails and the error path of getProtocol.
        logs.append("\n" + msg);
    }

    /**
     * This method is used to query the WHOIS server and populate the domain
     * expiry details from its response
     */
    private void populateWhoisDetails(String host, String domain, int lookupType, boolean isRegistrarServer) {
        // Queries one WHOIS server and decides the next step. A root reply with a referral
        // recurses to the registry. A registry reply stores its data and recurses to the registrar
        // with isRegistrarServer true, which ends the chain. Any other reply is stored and its
        // dates are checked. Each failure type sets an error code and clears collected data,
        // except a registrar timeout after a registry expiry was found.
        String response = null;

        WhoisClient who = null;
        try {
            who = new WhoisClient();
            // The configured port applies to every hop, including referred servers.
            who.setDefaultPort(port);

            if (host.startsWith("http://") || host.startsWith("https://")) {
                URL url = new URL(host);
                host = url.getHost();
            } else if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }

            // Resolves only while no retry has happened; after a retry targetIP stays empty, so
            // the connection uses the host name.
            if (retryNeeded == Boolean.FALSE) {
                //Only during first time
                getProtocol(host, false);
            }

            // Seconds to milliseconds, e.g. 30 becomes 30000.
            who.setConnectTimeout(timeout * 1000);

            //use the targetIP to access the over here instead of the host name
            if (targetIP != null && !targetIP.isEmpty()) {
                // Uses the resolved address, which under useIPv6 forces an IPv6 connection.
                who.connect(targetIP);
            } else {
                who.connect(host);
            }

            // Set after connecting, so it bounds the query read and not the connect.
            who.setSoTimeout(soTimeOut * 1000);
            response = who.query(domain);
            // Cleared so the next hop resolves its own server instead of reusing this address.
            targetIP = "";
            HashMap<String, String> parsedData = fetchWhoisResponse(host, response);
            // Each hop overwrites this, so content checks see the reply of the last server that
            // answered.
            htmlresponse = response;
            setLogger(Level.INFO, parsedData.toString());
            // Thick Lookup is performed, if we have a valid Registry Server
            if (((parsedData.get(Patterns.REGISTRY_SERVER.name()) != null && !parsedData.get(Patterns.REGISTRY_SERVER.name()).trim().isEmpty()) || (parsedData.get(Patterns.REGISTRAR_SERVERS.name()) != null && !parsedData.get(Patterns.REGISTRAR_SERVERS.name()).trim().isEmpty())) && !isRegistrarServer && !customWhoisServer) {
                //  Do a Thick Lookup as if he/she has entered the Domain
                if (host.equals(DEFAULT_HOST)) {
                    // The registry query takes the configured prefix and suffix; the original
                    // domain text is passed on unchanged.
                    populateWhoisDetails(parsedData.get(Patterns.REGISTRY_SERVER.name()), getDomain(domain), lookupType, false);
                } else {
                    // On a registry hop the registry expiry and other fields are stored before the
                    // registrar is asked. This lets a registrar timeout fall back to them.
                    if (parsedData.get(Patterns.EXPIRATION_DATE.name()) != null) {
                        registryExpiryDate = parsedData.get(Patterns.EXPIRATION_DATE.name());
                    }
                    setResponseResult(parsedData, lookupType);
                    // The registrar is queried with the plain configured domain, and
                    // isRegistrarServer true stops further referrals.
                    populateWhoisDetails(parsedData.get(Patterns.REGISTRAR_SERVERS.name()), this.domain, lookupType, true);
                }
            } else {
                // A registrar reply is accepted even when it carries the not-found marker, since
                // the registry already confirmed the domain.
                if (parsedData.get(Patterns.NOT_FOUND.name()) == null || isRegistrarServer) {
                    // A thin lookup takes the registrar expiry line; a thick lookup takes the
                    // registry expiry line.
                    if (lookupType == THIN_LOOKUP) {
                        if (parsedData.get(Patterns.REGISTRAR_EXPIRATION_DATE.name()) != null) {
                            registrarExpiryDate = parsedData.get(Patterns.REGISTRAR_EXPIRATION_DATE.name());
                        }
                    } else {
                        if (parsedData.get(Patterns.EXPIRATION_DATE.name()) != null) {
                            registryExpiryDate = parsedData.get(Patterns.EXPIRATION_DATE.name());
                        }
                    }
                    // With a custom server there is only one hop, so both expiry fields are taken
                    // from its reply.
                    if (customWhoisServer) {
                        if (parsedData.get(Patterns.REGISTRAR_EXPIRATION_DATE.name()) != null) {
                            registrarExpiryDate = parsedData.get(Patterns.REGISTRAR_EXPIRATION_DATE.name());
                        }
                        if (parsedData.get(Patterns.EXPIRATION_DATE.name()) != null) {
                            registryExpiryDate = parsedData.get(Patterns.EXPIRATION_DATE.name());
                        }
                    }

                    setResponseResult(parsedData, lookupType);
                    expiryDateChecks(lookupType);
                } else {
                    setLogger(Level.INFO, "domain Does not Exists");
                    availability = 0;
                    // This error code also stops startDatacollection from trying RDAP.
                    errorCode = Constants.DC_DOMAIN_NOT_EXISTS;
                    clearDCData();
                }
            }
        } catch (SocketTimeoutException e) {
            setLogger(Level.SEVERE, "MonitorID = " + monitorid + ",retryNeeded = " + retryNeeded + ",targetIP = " + targetIP
                    + ", Socket Timeout Exception = " + e.getMessage());
            setLogger(Level.SEVERE, Util.getStackTrace(e));
            // One retry by host name is allowed when the timed-out connection used a resolved
            // address.
            if (!retryNeeded && !targetIP.isEmpty()) {
                //Retry by connecting with the host name
                retryNeeded = Boolean.TRUE;
                targetIP = "";
                populateWhoisDetails(host, domain, lookupType, isRegistrarServer);
            } else {
                // A registrar hop that times out after the registry gave an expiry keeps that
                // expiry and checks it as a thick lookup.
                if (isRegistrarServer && expirationDateVal > 0) {
                    setLogger(Level.INFO, "MonitorID = " + monitorid + ",Registrar Server is down, so considering Registry Expiry Date");
                    expiryDateChecks(THICK_LOOKUP);
                } else {
                    exceptionErrorMsg = Util.trim(e.getMessage());
                    errorCode = Constants.WHOIS_CONNECT_TIMEOUT;
                    availability = 0;
                    clearDCData();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException and SocketException are subclasses of IOException, so
            // they must be caught before the IOException handler to keep their own codes.
            setLogger(Level.SEVERE, "MonitorID = " + monitorid + ", Unsupported Encoding Exception = " + e.getMessage());
            setLogger(Level.SEVERE, Util.getStackTrace(e));
            exceptionErrorMsg = Util.trim(e.getMessage());
            errorCode = Constants.DC_LOCATION_DOWN;
            availability = 0;
            clearDCData();
        } catch (SocketException e) {
            setLogger(Level.SEVERE, "MonitorID = " + monitorid + ", Socket Exception = " + e.getMessage());
            setLogger(Level.SEVERE, Util.getStackTrace(e));
            exceptionErrorMsg = Util.trim(e.getMessage());
            errorCode = Constants.WHOIS_CONNECT_TIMEOUT;
            availability = 0;
            clearDCData();
        } catch (IOException e) {
            setLogger(Level.SEVERE, "MonitorID = " + monitorid + ", IOException = " + e.getMessage());
            setLogger(Level.SEVERE, Util.getStackTrace(e));
            exceptionErrorMsg = Util.trim(e.getMessage());
            errorCode = Constants.DC_LOCATION_DOWN;
            availability = 0;
            clearDCData();
        } catch (Exception e) {
            setLogger(Level.SEVERE, "MonitorID = " + monitorid + ", General Exception = " + e.getMessage());
            setLogger(Level.SEVERE, Util.getStackTrace(e));
            // With no expiry parsed, checkParsingError sets the parse-failure code. Otherwise the
            // failure is reported as DC_LOCATION_DOWN. The data is cleared in both cases.
            if (!checkParsingError()) {
                setLogger(Level.SEVERE, Util.getStackTrace(e));
                exceptionErrorMsg = Util.trim(e.getMessage());
                errorCode = Constants.DC_LOCATION_DOWN;
                availability = 0;
            }
            clearDCData();
        } finally {
            // The client is disconnected on every path, including after recursive calls have used
            // their own clients.
            if (who != null) {
                try {
                    who.disconnect();
                } catch (Exception e) {
                    setLogger(Level.SEVERE, "MonitorID = " + monitorid + ", Exception while closing WHOIS Client " + e.getMessage());
                    setLogger(Level.SEVERE, Util.getStackTrace(e));
                }
            }
            // Runs for every hop; since the buffer is never cleared, each flush repeats all text
            // logged so far.
            logger.log(Level.SEVERE, monitorid + " : " + logs.toString());
            EUMLog.log(module, monitorid + " : " + logs.toString());
        }
    }

    /**
     * Flags an expiry earlier than now as DOMAIN_EXPIRED with availability 0, logs how registrar
     * and registry dates relate, then flags a missing expiry as a parse failure. A missing expiry
     * (-1) is not treated as expired.
     */
    private void expiryDateChecks(int lookupType) {
        long currenttime = System.currentTimeMillis();
        if (expirationDateVal > 0 && expirationDateVal < currenttime) {
            setLogger(Level.INFO, "MONITOR_ID::" + monitorid + "::The DOMAIN has expired::EXPIRY_DATE::" + expirationDateVal + "::CURRENT_TIME::" + currenttime);
            errorCode = Constants.DOMAIN_EXPIRED;
            availability = 0;
        }
        compareExpirationDates(registrarExpirationVal, registryExpirationVal, lookupType);
        checkParsingError();
    }

    /**
     * Copies only fields present in the reply, so values from the registry hop survive when the
     * registrar reply lacks them. Dates are converted to milliseconds, and then the reported
     * expiry and day count are chosen. An unset date string parses to -1.
     */
    private void setResponseResult(HashMap<String, String> responseData, int lookupType) {
        if (responseData.get(Patterns.REGISTRANT_ORG.name()) != null) {
            registrantOrg = responseData.get(Patterns.REGISTRANT_ORG.name());
        }
        if (responseData.get(Patterns.CREATION_DATE.name()) != null) {
            creationDate = responseData.get(Patterns.CREATION_DATE.name());
        }
        if (responseData.get(Patterns.UPDATED_DATE.name()) != null) {
            updatedDate = responseData.get(Patterns.UPDATED_DATE.name());
        }
        if (responseData.get(Patterns.REGISTRAR_INFO.name()) != null) {
            registrarInfo = responseData.get(Patterns.REGISTRAR_INFO.name());
        }
        if (responseData.get(Patterns.DOMAIN_STATUS.name()) != null) {
            domainStatus = JSONArray.fromObject(responseData.get(Patterns.DOMAIN_STATUS.name()));
        }
        registrarExpirationVal = getLongTime(registrarExpiryDate);
        creationDateVal = getLongTime(creationDate);
        updatedDateVal = getLongTime(updatedDate);

        // The registrar date wins only when it was asked for and parsed. Otherwise the registry
        // date is used, even if it is -1.
        if (ignoreRegistryDate && registrarExpirationVal > 0) {
            expiryDaysLeft = getExpiryDaysLeft(registrarExpirationVal);
            expirationDateVal = registrarExpirationVal;
        } else {
            registryExpirationVal = getLongTime(registryExpiryDate);
            expiryDaysLeft = getExpiryDaysLeft(registryExpirationVal);
            expirationDateVal = registryExpirationVal;
        }
    }

    /**
     * Resets the collected values only; errorCode, availability, the raw date strings and
     * htmlresponse are kept.
     */
    private void clearDCData() {
        registrarExpirationVal = (long) -1;
        registryExpirationVal = (long) -1;
        creationDateVal = (long) -1;
        updatedDateVal = (long) -1;
        expiryDaysLeft = (long) -1;
        expirationDateVal = (long) -1;
        registrantOrg = "";
        registrarInfo = "";
        domainStatus = new JSONArray();
    }

    /**
     * Reports failure only when no expiry was obtained, and in that case overrides any earlier
     * error code with DOMAIN_PARSING_FAILED.
     */
    private boolean checkParsingError() {
        boolean parseError = false;
        setLogger(Level.INFO, "ParsingErrorValues::" + monitorid + "::REGISTRAR_INFO::" + registrarInfo + "::REGISTRANT_ORG::" + registrantOrg + "::EXPIRY_DATE::" + expirationDateVal + "::CREATION_DATE::" + creationDateVal + "::MODIFIED_DATE::" + updatedDateVal + "::DOMAIN_STATUS::" + domainStatus);
        if (expirationDateVal == -1) {
            errorCode = Constants.DOMAIN_PARSING_FAILED;
            availability = 0;
            parseError = true;
        }
        return parseError;
    }

    /**
     * Floors the remaining time to whole days, e.g. 36 hours ahead gives 129600000 / 86400000 = 1.
     * Past dates, and -1, give 0.
     */
    private Long getExpiryDaysLeft(Long expiryDate) {
        Long daysLeft = (long) -1;
        Long timeDiff = expiryDate - System.currentTimeMillis();
        if (timeDiff <= 0) {
            daysLeft = (long) 0;
        } else {
            daysLeft = timeDiff / (1000 * 60 * 60 * 24);
        }
        return daysLeft;
    }

    /**
     * Only writes to the log buffer; it changes no result field. Example: registrar -1, registry
     * 1000, thick lookup gives the "explicit Registrar Expiration date field is not present"
     * message.
     */
    private void compareExpirationDates(long registrarDate, long registryDate, int lookupType) {
        if ((registrarDate == -1) && (registryDate != -1) && (lookupType == THICK_LOOKUP)) {
            setLogger(Level.INFO, "Thick Lookup has been performed, where explicit Registrar Expiration date field is not present");
        } else if (registrarDate < registryDate) {
            setLogger(Level.INFO, "Registrar - " + registrarDate + ", Registry - " + registryDate);
            setLogger(Level.INFO, "Registrar Expiration Date < Registry Expire Date => Notify Customer");
        } else {
            setLogger(Level.INFO, "Everything is Proper = Registry Expiry Date = " + registryDate + ", Registrar Expiry Date = " + registrarDate);
        }
    }

    /**
     * Chooses a parse route by shape. Text with "Z" is read as ISO 8601 after "-T" becomes "T" and
     * "+" becomes ".", falling back to the pattern list. "before X" becomes "01-X" so a month-year
     * remainder can fit a day-first pattern. Text with a space is tried on its first token, then
     * whole. A trailing dot is dropped.
     */
    private long getLongTime(String value) {
        Calendar calendar = Calendar.getInstance();
        if (value.contains("Z")) {
            setLogger(Level.INFO, "Z DATE = " + value);
            value = value.replace("-T", "T").replace("+", ".");
            try {
                calendar = DatatypeConverter.parseDateTime(value);
                return calendar.getTimeInMillis();
            } catch (Exception e) {
                setLogger(Level.SEVERE, "MonitorID = " + monitorid + ", Zone Date Parsing error= " + e.toString());
                return getTime(value);
            }
        } else if (value.startsWith("before ")) {
            setLogger(Level.INFO, "BEFORE DATE = " + value);
            value = "01-" + value.substring(7);
            return getTime(value);
        } else if (value.indexOf(" ") != -1) {
            setLogger(Level.INFO, "NORMAL DATE = " + value);
            String temp = value.substring(0, value.indexOf(" "));
            Long time = getTime(temp);

            // A first token that parses wins, so a time part after the date is ignored.
            if (time > 0) {
                return time;
            }

            return getTime(value);
        } else if (value.endsWith(".")) {
            return getTime(value.substring(0, value.length() - 1));
        } else {
            return getTime(value);
        }

    }

    /**
     * DateUtils.parseDateStrictly tries the patterns in order without leniency and returns the
     * first match. Patterns without a zone use the default time zone, and month and weekday names
     * are read in the default locale. Any failure returns -1.
     */
    private long getTime(String dateString) {
        String[] datePatterns = {"dd-MM-yyyy", "yyyyMMdd", "yyyy-MM-dd", "dd-MMM-yyyy", "dd/MM/yyyy", "dd.MM.yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "yyyy-MM-dd'T'HH:mm:ssz", "EEE MMM dd HH:mm:ss z yyyy", "yyyy.MM.dd", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", "MMMM  dd yyyy", "MMMM dd yyyy", "yyyy. MM. dd.", "EEE MMM dd HH:mm:ss yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SS:SS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy HH:mm:ss", "yyyy-MMM-dd",};

        Date date = null;
        try {
            date = DateUtils.parseDateStrictly(dateString, datePatterns);
            setLogger(Level.INFO, date.toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (long) -1;
    }

    /**
     * Keyed by Patterns constants rather than their names, and EXPIRATION_DATE holds the registry
     * value, not the chosen expiry; in this class it only feeds log output.
     */
    public HashMap<Object, Object> getResponseMap() {
        HashMap<Object, Object> result = new HashMap<Object, Object>();
        result.put(Patterns.CREATION_DATE, creationDateVal);
        result.put(Patterns.EXPIRATION_DATE, registryExpirationVal);
        result.put(Patterns.REGISTRAR_EXPIRATION_DATE, registrarExpirationVal);
        result.put(Patterns.UPDATED_DATE, updatedDateVal);
        result.put(Patterns.REGISTRAR_INFO, registrarInfo);
        result.put(Patterns.DOMAIN_STATUS, domainStatus);
        result.put(Patterns.REGISTRANT_ORG, registrantOrg);
        return result;
    }


    /**
     * Same run as startDatacollection, with the XML marked as discovery.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Runs one collection against a fixed sample config and logs the elapsed milliseconds.
     */
    public static void main(String args[]) {
        Hashtable<String, String> dnsConfig = new Hashtable<String, String>();
        dnsConfig.put("mid", "1000000000103");
        dnsConfig.put("domain", "google.com");
        //Whois Server
        dnsConfig.put("server", "whois.iana.org");
        dnsConfig.put("ignoreRegistryDate", "false");
        dnsConfig.put("use_ipv6", "false");
        dnsConfig.put("regex_alert", "2");
        dnsConfig.put("regex", "(test)");
        dnsConfig.put("acc", "google.com");
        dnsConfig.put("ucc", "GOOGLE.com");
        dnsConfig.put("avail_alert", "2");
        dnsConfig.put("unavail_alert", "2");
        dnsConfig.put("keyword_case", "1");
        dnsConfig.put("port", "43");
        dnsConfig.put("log", "1");
        dnsConfig.put("locid", "1");

        try {
            DomainExpiryDataCollector dc = new DomainExpiryDataCollector();
            long temp = System.currentTimeMillis();
            dc.startDatacollection(dnsConfig);
            logger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~DC time: " + (System.currentTimeMillis() - temp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits keyword text on spaces outside double quotes; a flag value of true means outside. An
     * opening quote or a space outside quotes ends the current word, and \" adds a literal quote.
     * A closing quote flips the flag back without ending the phrase; the next space or the end of
     * text does. Example: foo "bar baz" qux gives [foo, bar baz, qux], and ab"cd" gives [ab, cd].
     * Blank pieces are dropped.
     */
    private ArrayList<String> getStrings(String availbilitycontent, boolean opendoublequotes) {
        char[] arr = availbilitycontent.toCharArray();
        char c, tempchar;
        String temp = "";
        ArrayList<String> list = new ArrayList<String>();
        for (int k = 0; k < arr.length; k++) {
            c = arr[k];
            if (c == '\\' && k + 1 < arr.length) {
                tempchar = arr[k + 1];
                if (tempchar == '"') {
                    temp += String.valueOf(tempchar);
                    k++;
                    continue;
                }
            }
            if (!(c == '"' || c == ' ')) {
                temp += String.valueOf(c);
            }
            if (c == '"') {
                if (opendoublequotes) {
                    opendoublequotes = Boolean.FALSE;
                    if (!temp.trim().equals("")) {
                        list.add(temp.trim());
                        temp = "";
                    }
                } else {
                    opendoublequotes = Boolean.TRUE;
                }
            } else if (c == ' ') {
                if (opendoublequotes) {
                    if (!temp.trim().equals("")) {
                        list.add(temp.trim());
                        temp = "";
                    }
                }
                temp += String.valueOf(c);
            }
        }
        if (!temp.trim().equals("")) {
            list.add(temp.trim());
            temp = "";
        }
        return list;
    }

    /**
     * matchStrings is the input of doResponseCheck, so it is pointed at the required list before
     * the check runs.
     */
    private void doAvailabilityCheck() {
        matchStrings = new ArrayList<String>();
        matchStrings = availableMatchStrings;
        if (isAvailabilityStringConfigured) {
            doResponseCheck(Boolean.TRUE);
        }
    }

    /**
     * Points matchStrings at the forbidden list before the check that follows.
     */
    private void doUnAvailabilityCheck() {
        matchStrings = new ArrayList<String>();
        matchStrings = unAvailableMatchStrings;
        if (isUnAvailabilityStringConfigured) {
            doResponseCheck(Boolean.FALSE);
        }
    }

    /**
     * Runs only while availability is 1 and a response exists. With equalitycheck true, it records
     * the first keyword missing from the response; with false, it records the first keyword
     * present. When not case sensitive the recorded keyword is the lowercased form, e.g. "Example"
     * matches "EXAMPLE" and is stored as "example".
     */
    private void doResponseCheck(boolean equalitycheck) {
        int stringcheckCount = matchStrings.size();
        if ((htmlresponse != null) && availability == 1 && stringcheckCount > 0) {
            try {
                String temp;
                for (int i = 0; i < stringcheckCount; i++) {
                    temp = matchStrings.get(i);
                    String resp = htmlresponse;
                    if (caseSensitive != 1) {
                        resp = htmlresponse.toLowerCase();
                        temp = temp.toLowerCase();
                    }
                    if (resp.indexOf(temp) == -1) {
                        if (equalitycheck) {
                            availableFailedString = temp;
                            return;
                        }
                    } else if (!equalitycheck) {
                        unAvailableFailedString = temp;
                        return;
                    }
                }
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception occured While Do Response Check");
            }
        }
    }

    /**
     * Sets regExStatus true when the pattern finds no match, and false when it matches or fails to
     * compile. It runs only while availability is 1.
     */
    public void doRegExCheck() {
        if (htmlresponse != null && isRegExConfigured && availability == 1) {
            try {
                Pattern p = Pattern.compile(regExString);
                Matcher m = p.matcher(htmlresponse);
                if (m.find() == Boolean.TRUE) {
                    regExStatus = Boolean.FALSE;
                } else {
                    setLogger(Level.INFO, "The given regular Expression - \"" + regExString + "\" doesnt Match");
                    regExStatus = Boolean.TRUE;
                }
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception occured While matching regular Expression - \"" + e);
                regExStatus = Boolean.FALSE;
            }
        }
    }

    /**
     * Returns the last stored raw reply, which after an RDAP fallback is the RDAP response text.
     */
    public String getWhoIsResponse() {
        return htmlresponse;
    }
}

package com.calvodex.eum.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.whois.WhoisClient;

/**
 * All lookups share the one client field, which is connected before and disconnected after every
 * single query.
 */
public class WhoisASNResolver {

    private String host = "whois.cymru.com";
    private WhoisClient who = new WhoisClient();
    private Logger logger = Logger.getLogger("COMMONDC");
    private int conTimeout = 15000;
    private int soTimeout = 30000;

    public WhoisASNResolver() {
        try {
            // Both values are in milliseconds: 15 s to connect, 30 s per read. The default timeout
            // is applied to each socket that later opens, so it must be set before any connect.
            who.setConnectTimeout(conTimeout);
            who.setDefaultTimeout(soTimeout);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while setting Timeout on whois client. " + e);
        }
    }

    /**
     * Function to get the asn values for the given ip addresses using whois api of cymru
     *
     * @param ipList list of ip addresses
     * @return map of ip address to asn value for the given ips if it is available
     */
    public HashMap<String, String> getASN(ArrayList<String> ipList) {
        String response = null;
        HashMap<String, String> responseResult = new HashMap<>();
        try {
            for (String ipAddress : ipList) {
                if(!Util.isValidAddressFormat(ipAddress)) {
                    continue;
                }
                // Cleared each pass so a failed query cannot reuse the previous address's response
                // and record its ASN under this address.
                response = null;
                try {
                    who.connect(host);
                    response = who.query(ipAddress);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting asn value for ip :" + ipAddress, e);
                } finally {
                    // Disconnecting after every query leaves the client closed, so the next
                    // connect starts fresh. Errors while closing are ignored so the loop
                    // continues.
                    try {
                        if (who.isConnected()) {
                            who.disconnect();
                        }
                    } catch (Exception ignore) {
                    }
                }
                HashMap<String, String> map = parseResponse(response);
                // Invalid addresses, failed queries and an AS of "NA" add no entry, so the map can
                // have fewer keys than the list. A null list gives an empty map.
                if (map != null && map.get("AS") != null && !map.get("AS").equals("NA")) {
                    responseResult.put(ipAddress, map.get("AS"));
                }
            }
        } catch (Exception e) {
            // Whatever was collected before the failure is still returned.
            logger.log(Level.INFO, "Exception while getting asn values ", e);
        }
        return responseResult;
    }

    /**
     * Function to get the asn and asname values for the given ip address using whois client
     *
     * @param ipAddress ip address
     * @return map containing the AS and AS Name details, or null if they are not available
     */
    public HashMap<String, String> getASNDetails(String ipAddress) {
        HashMap<String, String> responseResult = null;
        try {
            if(!Util.isValidAddressFormat(ipAddress)) {
                return responseResult;
            }
            who.connect(host);
            String response = who.query(ipAddress);
            responseResult = parseResponse(response);
            // Both the AS and the AS Name must be present and not "NA"; anything less yields null.
            if (responseResult != null && responseResult.get("AS") != null && !responseResult.get("AS").equals("NA") && responseResult.get("AS Name") != null && !responseResult.get("AS Name").equals("NA")) {
                return responseResult;
            }
            responseResult = null;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting asn value for ip :" + ipAddress, e);
        } finally {
            try {
                if (who.isConnected()) {
                    who.disconnect();
                }
            } catch (Exception e) {
                return responseResult;
            }
        }
        return responseResult;
    }

    /**
     * Function to get the asn & as name value of the ip addresses from whois
     *
     * @param ipList list of ip address
     * @return list of hashmap containing the asn & as name details of ip address
     */
    public ArrayList<HashMap<String, String>> getASNDetails(ArrayList<String> ipList) {
        try {
            ArrayList<HashMap<String, String>> responseResult = new ArrayList<>();
            for (String ipAddress : ipList) {
                if(!Util.isValidAddressFormat(ipAddress)) {
                    continue;
                }
                String response = null;
                try {
                    who.connect(host);
                    response = who.query(ipAddress);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting asn value for ip :" + ipAddress, e);
                } finally {
                    try {
                        if (who.isConnected()) {
                            who.disconnect();
                        }
                    } catch (Exception ignore) {
                    }
                }
                HashMap<String, String> responseMap = parseResponse(response);
                // Unlike the single-address lookup, an AS Name of "NA" is kept here; only the AS
                // must be present and not "NA".
                if (responseMap != null && responseMap.get("AS") != null && !responseMap.get("AS").equals("NA") && responseMap.get("AS Name") != null) {
                    responseResult.add(responseMap);
                }
            }
            return responseResult;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting asn values ", e);
            // A null list fails here and yields null rather than an empty list.
            return null;
        }
    }

    /**
     * To parse the response of whois query
     *
     * @param response response of whois query
     * @return HashMap containing asn details
     */
    private HashMap<String, String> parseResponse(String response) {
        // Null means no response. A non-null but empty map means the response could not be
        // matched.
        if(response == null || response.isEmpty()) {
            return null;
        }
        HashMap<String, String> result = new HashMap<>();
        StringTokenizer responseTokenizer = new StringTokenizer(response, "\n");
        try {
            String[] header = null, output = null;
            if (responseTokenizer.hasMoreElements()) {
                String line = (String) responseTokenizer.nextElement();
                //first line will have headers of response format and second line will have response values
                if (!line.isEmpty()) {
                    header = line.split("\\|");
                }
                if (responseTokenizer.hasMoreElements()) {
                    line = (String) responseTokenizer.nextElement();
                    if (!line.isEmpty()) {
                        output = line.split("\\|");
                    }
                }
            }
            // split drops trailing empty fields, so an empty last value gives fewer columns than
            // headers and the map stays empty.
            if (header != null && output != null && header.length == output.length) {
                for (int i = 0; i < header.length; i++) {
                    result.put(header[i].trim(), output[i].trim());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while parsing asn values ", e);
        }
        return result;
    }

}

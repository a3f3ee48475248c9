package com.calvodex.eum.port.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Connects to a given port using given parameters, optionally sends a command
 * and parses the response to verify content check
 */

public class PortDataCollector implements DataCollectorInterface {

    String mod = "COMMONDC";

    /**
     * Static, so it is shared by every collector. Once the folder check succeeds, it is not
     * repeated.
     */
    public static boolean isTempFolderLoaded = false;

    /**
     * If server.home is not set, System.getProperty returns null and the path begins with the text
     * "null".
     */
    public static final String URL_RESPONSE_TEMP_FOLDER = System.getProperty("server.home") + File.separator + "temp_monitor_folder";

    // config details
    private String domainName;
    private String avaiblityString;
    private String unAvaiblityString;
    private String command;
    private String response = null;
    private String xmlResponse = null;
    private boolean printlogs = Boolean.FALSE;

    private int timeOut;
    private int portNumber;
    private int availability = 0;
    private int errorCode = 0;
    private int locationId = 0;
    private long portId;
    private long responseTime = 0;
    private long collectionTime = 0;

    private boolean availableContentCheckStatus = false;
    private boolean unAvailableContentCheckStatus = false;

    private HashMap<String, String> portOutputMap = new HashMap<String, String>();

    /**
     * Collects the port details and verifies response using available and
     * unavailable strings
     *
     * @param config contains port details
     * @return Key value pair as map, containing response details
     */
    public HashMap startDatacollection(Hashtable config) {
        collectionTime = System.currentTimeMillis();

        Socket socketObject = null;

        try {
            setConfDetails(config);
            Long startTime = System.currentTimeMillis();
            socketObject = new Socket();

            EUMLog.log(mod, portId + " : Before Establish connection for DomainName=" + domainName + ", Port=" + portNumber + ", Command = " + command);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(domainName, portNumber);

            // A value outside 1..90 seconds falls back to 30. For example, t=45 gives a 45000 ms
            // connect timeout, and t=0 gives 30000 ms. The same limit bounds each read of the
            // reply, so a line that never ends cannot block the collector.
            if (timeOut < 1 || timeOut > 90) {
                timeOut = 30;
            }
            int timeOutInMillis = timeOut * 1000;

            socketObject.connect(inetSocketAddress, timeOutInMillis);
            socketObject.setSoTimeout(timeOutInMillis);
            EUMLog.log(mod, portId + " : After Establishing connection for DomainName=" + domainName + ", Port=" + portNumber + ", Command = " + command);

            // Availability is set as soon as the connect succeeds, so a later failure in the
            // command exchange below still reports the port as available with error code 0.
            availability = 1;

            // Without a command, parseActualResponse is never called, so both content-check flags
            // stay false.
            if (command != null && command.trim().length() > 0) {
                StringBuilder responseBuilder = new StringBuilder();
                InputStream inputStream = null;
                OutputStream outputStream = null;
                FileWriter respFileWriter = null;
                BufferedReader bufferedReader = null;

                try {
                    inputStream = socketObject.getInputStream();
                    outputStream = socketObject.getOutputStream();
                    // The command is followed by two newlines and encoded with the platform
                    // default charset.
                    outputStream.write(new String(command + "\n\n").getBytes());

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    boolean isReady = bufferedReader.ready();

                    if (!isReady) {
                        isReady = isReaderReady(bufferedReader, 3000);
                    }

                    if (isReady) {
                        String str = bufferedReader.readLine();
                        responseBuilder.append(str);

                        // Lines are joined without line breaks, so content-check terms are matched
                        // against one run-on string. Reading stops at the first moment no more
                        // data is buffered.
                        while (bufferedReader.ready()) {
                            str = bufferedReader.readLine();
                            if (str != null) {
                                responseBuilder.append(str);
                            }
                        }
                    }

                    response = responseBuilder.toString();

                    // Store the response in a file when logging is enabled
                    if (printlogs) {

                        try {
                            if (!isTempFolderLoaded) {
                                isTempFolderLoaded = createTempFolder(URL_RESPONSE_TEMP_FOLDER);
                            }
                            if (isTempFolderLoaded) {

                                // One file per port ID, overwritten on every collection while
                                // logging is on.
                                String path = URL_RESPONSE_TEMP_FOLDER + File.separator + portId + ".html";
                                File outFile = new File(path);
                                FileWriter out = new FileWriter(outFile);
                                out.write(response);
                                out.close();

                                EUMLog.log(mod, portId + " : Resposne Stored at " + path);
                            }
                        } catch (Exception e) {
                            EUMLog.log(mod, portId + " : Exception while Storing Response : " + e);
                        }
                    }

                    // parsing the actual response
                    parseActualResponse();
                } catch (Exception e) {
                    EUMLog.log(mod, portId + " : Exception Occorred while getting Response " + e);
                    EUMLog.log(mod, Util.getStackTrace(e));
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        if (respFileWriter != null) {
                            respFileWriter.close();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, portId + " : Exception Occorred while closing the stream Readers " + e);
                        EUMLog.log(mod, Util.getStackTrace(e));
                    }
                }
            }

            Long endtime = System.currentTimeMillis();
            // Response time covers the connect plus the command exchange, including up to about
            // 3.3 s of waiting for a reply.
            responseTime = endtime - startTime;

        } catch (UnknownHostException e) {
            // An InetSocketAddress for a name that cannot be resolved is created unresolved, so
            // connect throws this exception and it ends here.
            availability = 0;
            responseTime = 0;
            errorCode = 5151;
            EUMLog.log(mod, portId + " : Returned back in UnKnownHost Exception Block " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        } catch (ConnectException e) {
            availability = 0;
            responseTime = 0;
            // Error codes: 5151 for an unknown host, 5101 for a refused connection, and 5000 for
            // anything else, including a connect timeout or bad config. Response time is reported
            // as 0 on every failure path.
            errorCode = 5101;
            EUMLog.log(mod, portId + " : Returned back in Connect Exception Block " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        } catch (Exception e) {
            availability = 0;
            responseTime = 0;
            errorCode = 5000;
            EUMLog.log(mod, portId + " : Returned back in Exception Block " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        } finally {
            try {
                if (socketObject != null) {
                    socketObject.close();
                }
            } catch (Exception e) {
                EUMLog.log(mod, portId + " : Exception Occurred while closing SocketObject " + e);
                EUMLog.log(mod, Util.getStackTrace(e));
            }
        }

        return getReponseInMap();
    }

    /**
     * Creates a folder, if it not available
     *
     * @param foldername path to the folder to be created
     * @return true if folder is created or available, else returns false
     */
    private boolean createTempFolder(String foldername) {
        boolean status = false;

        try {
            File f = new File(foldername);
            if (!f.exists()) {
                f.mkdir();
                EUMLog.log(mod, portId + " : " + foldername + " is Created to store Response");
            }

            status = true;
        } catch (Exception e) {
            EUMLog.log(mod, portId + " : Exception while create folder(" + foldername + ") is " + status);
        }

        EUMLog.log(mod, portId + " : Folder(" + foldername + ") Creation Status = " + status);

        return status;
    }

    /**
     * Checks whether buffered reader is ready to obtain rsponse
     *
     * @param in      input object to retrieve response
     * @param timeout time out for the buffered reader
     * @return true if buffered reader is ready to obtain response,
     * else returns false
     * @throws IOException thrown during reading response from buffered reader
     */
    private boolean isReaderReady(Reader in, long timeout) throws IOException {
        // The wait doubles from 10 ms and then holds at 500 ms; with the 3000 ms budget the sleeps
        // are 10, 20, 40, 80, 160, 320, 640, 500, 500, 500, 500, so the loop gives up after about
        // 3270 ms.
        long sleepTime = 10; // 10 ms sleep initially
        long now = System.currentTimeMillis();

        try {
            // A timeout of 0 or less skips waiting, and only the final ready() result is returned.
            while (!in.ready() && (timeout > 0)) {
                Thread.sleep(sleepTime);
                timeout = timeout - sleepTime;
                if (sleepTime < 500) {
                    sleepTime += sleepTime;
                } else {
                    sleepTime = 500; // steady on 500ms
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, portId + " : Returned back in isReaderReady Exception Block " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        } finally {
            timeout -= System.currentTimeMillis() - now;
        }
        return in.ready();
    }

    /**
     * Verifies the response using available and unavailable strings
     */
    private void parseActualResponse() {

        if (availability == 1) {

            // If content available string content check is given and fails
            if (avaiblityString != null && avaiblityString.length() > 0
                    && !doAvailabilityCheck(response, convertUnicode(avaiblityString), true)) {
                availableContentCheckStatus = true;

            } else if (unAvaiblityString != null && unAvaiblityString.length() > 0
                    && !doAvailabilityCheck(response, unAvaiblityString, false)) {
                // ucontentcheck becomes true when any unavailable term appears in the response.
                unAvailableContentCheckStatus = true;
            }
        }
    }

    /**
     * Verifies availability of string check
     *
     * @param responseString      response string
     * @param availabilityContent available or unavailable string
     * @param equalityCheck       available or unavailabile
     * @return for the available check, true if all strings appear in the response;
     * for the unavailable check, true if none of them appear
     */
    private boolean doAvailabilityCheck(String responseString, String availabilityContent, boolean equalityCheck) {
        // Terms come from getAvailabilityContent, which splits on spaces but keeps quoted groups
        // together.
        ArrayList<String> matchStrings = getAvailabilityContent(availabilityContent);

        for (int i = 0; i < matchStrings.size(); i++) {
            String temp = matchStrings.get(i);

            // Matching is a case-insensitive substring search. An empty term list returns true for
            // both kinds of check.
            if (responseString.toLowerCase().indexOf(temp.toLowerCase()) == -1) {
                if (equalityCheck) return false;
            } else {
                if (!equalityCheck) return false;
            }
        }
        return true;
    }

    /**
     * Decodes decimal character references (&#NNN;) for string comparison
     *
     * @param unicode string containing decimal character references
     * @return the decoded string
     */
    private String convertUnicode(String unicode) {
        // The string is split at each "&#" pair. For example, A&#66;C gives the pieces "A" and
        // "66;C" and decodes to "ABC". Only a later piece whose text up to its first ';' is all
        // digits is a reference; any other piece, and a plain '&' or '#', is copied back
        // unchanged, with "&#" put back in front of every piece except the first.
        String[] tokens = unicode.split("&#", -1);
        StringBuffer sbf = new StringBuffer();
        int count = 0;

        while (count < tokens.length) {
            String token = tokens[count];
            String[] tokens1 = token.split(";", 2);
            boolean successfullyparsed = false;

            if (tokens1.length > 0) {
                String decimalelement = tokens1[0];

                try {
                    long decimalvalue = (count != 0 && tokens1.length > 1 && decimalelement.matches("[0-9]+")) ? Long.parseLong(decimalelement) : -1;

                    // Values up to 65535 become one char. Larger values and non-references keep
                    // their text, and the ';' is put back below because successfullyparsed stays
                    // false.
                    if (decimalvalue >= 0 && decimalvalue <= 65535) {
                        char c = (char) decimalvalue;
                        sbf.append(c);
                        successfullyparsed = true;
                    } else {
                        if (count != 0) {
                            sbf.append("&#");
                        }
                        sbf.append(decimalelement);
                        successfullyparsed = false;
                    }
                } catch (NumberFormatException ned) {
                    if (count != 0) {
                        sbf.append("&#");
                    }
                    sbf.append(decimalelement);
                    successfullyparsed = false;
                }
            }
            if (tokens1.length > 1) {
                String nextelement = tokens1[1];

                if (!successfullyparsed) {
                    sbf.append(";");
                }

                sbf.append(nextelement);
            }
            count++;
        }

        return sbf.toString();
    }

    /**
     * Splits and groups the availability or unavailabity string
     *
     * @param availbilityContent available or unavailable string
     * @return split and groped availability or unavailability strings
     */
    private ArrayList<String> getAvailabilityContent(String availbilityContent) {
        char[] arr = availbilityContent.toCharArray();

        // True while outside a quoted group. Spaces split terms only outside quotes, and \" adds a
        // literal quote. For example, foo "bar baz" qux gives [foo, bar baz, qux].
        boolean openDoubleQuotes = true;
        String temp = "";
        ArrayList<String> list = new ArrayList<String>();

        for (int k = 0; k < arr.length; k++) {
            char c = arr[k];

            if (c == '\\' && k + 1 < arr.length) {
                char tempchar = arr[k + 1];

                if (tempchar == '"') {
                    temp += String.valueOf(tempchar);
                    k++;
                } else {
                    if ((c != '"') && (c != ' ')) {
                        temp += String.valueOf(c);
                    }
                    if (c == '"') {
                        if (openDoubleQuotes == true) {
                            openDoubleQuotes = false;
                            if (!temp.trim().equals("")) {
                                list.add(temp.trim());
                                temp = "";
                            }
                        } else {
                            openDoubleQuotes = true;
                        }
                    } else if (c == ' ') {
                        if (openDoubleQuotes == true && !temp.trim().equals("")) {
                            list.add(temp.trim());
                            temp = "";
                        }

                        temp += String.valueOf(c);
                    }
                }
            } else {
                if ((c != '"') && (c != ' ')) {
                    temp += String.valueOf(c);
                }
                if (c == '"') {
                    if (openDoubleQuotes == true) {
                        openDoubleQuotes = false;

                        if (!temp.trim().equals("")) {
                            list.add(temp.trim());
                            temp = "";
                        }
                    } else {
                        openDoubleQuotes = true;
                    }
                } else if (c == ' ') {
                    if (openDoubleQuotes == true && !temp.trim().equals("")) {
                        list.add(temp.trim());
                        temp = "";
                    }

                    temp += String.valueOf(c);
                }
            }
        }

        if (!temp.trim().equals("")) {
            list.add(temp.trim());
            temp = "";
        }

        return list;
    }

    // XML Section Start
    private String getResponseInXml() {
        xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n" +
                "<DC mid=\"" + "URLID_VALUE" +
                "\" availability=\"" + "AVAILABILITY" +
                "\" response_time=\"" + "RESPONSETIME" +
                "\" error_code=\"" + "ERROR_CODE" +
                "\" location_Id=\"" + "LOCATION_ID" +
                "\" script_responsetime=\"" + responseTime + "\" " +
                "script_availability=\"" + ((availability == 1) ? 0 : 1) + "\" " +

                "acontentcheck=\"" + "AVAILABLE_STRING_CHECK_STATUS" + "\" " +
                "ucontentcheck=\"" + "UNAVAILABLITY_STRING_CHECK_STATUS" + "\" " +
                "ct=\"" + collectionTime + "\" " +
                ">" +
                "\n" +
                "</DC>";

        // Placeholders are filled by text search after the string is built. No placeholder name
        // may contain another's text, or an earlier replacement would corrupt a later one.
        xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(portId)));
        xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
        xmlResponse = Util.findReplace(xmlResponse, "RESPONSETIME", Util.escapeXML(String.valueOf(responseTime)));
        xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorCode)));
        xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
        xmlResponse = Util.findReplace(xmlResponse, "AVAILABLE_STRING_CHECK_STATUS", Util.escapeXML(String.valueOf(availableContentCheckStatus)));
        xmlResponse = Util.findReplace(xmlResponse, "UNAVAILABLITY_STRING_CHECK_STATUS", Util.escapeXML(String.valueOf(unAvailableContentCheckStatus)));
        return xmlResponse;
    }

    // Hashmap Section Start

    /**
     * Stores port response in a map in key value pair
     */
    private void setReponseInMap() {
        portOutputMap.put("mid", String.valueOf(portId));
        portOutputMap.put("availability", String.valueOf(availability));
        portOutputMap.put("response_time", String.valueOf(responseTime));
        portOutputMap.put("error_code", String.valueOf(errorCode));
        portOutputMap.put("location_Id", String.valueOf(locationId));
        portOutputMap.put("acontentcheck", String.valueOf(availableContentCheckStatus));
        portOutputMap.put("ucontentcheck", String.valueOf(unAvailableContentCheckStatus));
        // The XML copy is built from the same fields, so it must be produced after all collection
        // steps have finished.
        portOutputMap.put("xmlResponse", getResponseInXml());
        EUMLog.log(mod, "The portOutputMap map is : " + portOutputMap);
    }

    /**
     * Returns map containing port response in key value pair
     *
     * @return port response in key value pair
     */
    private HashMap<String, String> getReponseInMap() {
        setReponseInMap();
        EUMLog.log(mod, "The portOutputMap map is : " + portOutputMap);
        return portOutputMap;

    }

    /**
     * Sets port details, using the port conifg map
     *
     * @param configuration port details
     */
    private void setConfDetails(Hashtable configuration) {
        // locid, mid, a and port are required. A missing or non-numeric value throws and is
        // reported as error 5000. Because locid is parsed first, a failure there leaves portId at
        // 0 in the output.
        locationId = Integer.parseInt((String) configuration.get("locid"));
        // Concatenating with "" lets mid arrive as any object type, not only a String.
        portId = Long.parseLong("" + configuration.get("mid"));
        domainName = (String) configuration.get("a");
        portNumber = Integer.parseInt((String) configuration.get("port"));
        timeOut = Integer.parseInt(Util.getProperty(configuration, "t", "10"));
        command = Util.getProperty(configuration, "cmd", "");
        avaiblityString = Util.getProperty(configuration, "acc", "");
        unAvaiblityString = Util.getProperty(configuration, "ucc", "");

        // Only the value 1 enables logging. Once printlogs is set, it is never cleared by this
        // class.
        int logging = Util.parseInt(Util.getProperty(configuration, "log", "0"), 0);
        if (logging == 1) {
            printlogs = true;
        }

    }
}

/*
 * Static helpers for the real-browser agent that work on local files and a shared server lookup.
 * One path decrypts a monitor's script file, swaps the element locator of a failed step for a
 * replacement, and writes the file back encrypted; another expands ${random(...)} and ${time(...)}
 * values and decrypts text or image files. Browser availability is read from browserDetails.prop,
 * availablebrowser.prop, rbmDependencies.prop or numbered RealBrowser folders, and is turned into
 * version numbers or per-collector version buckets; initializeBrowserSwitching must create those
 * buckets before they are filled. fetchAllProbeDetails fills the static probe and monitor maps
 * that isMigrationApprovedByAllPollers reads, while other methods keep browserMigration.conf and
 * the Windows agent port file in step with memory.
 */
package com.calvodex.eum.realbrowser.util;

import com.calvodex.eum.agent.commframework.DataDownloader;
import com.calvodex.eum.agent.commframework.ServerCommunicationService;
import com.calvodex.eum.agent.util.S247PollerCommunicationUtil;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.AESEumEncrypter;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.EncryptionUtil;
import com.calvodex.eum.util.RBMUtility;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.QueueManager;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealBrowserUtil {
    private static final Logger LOG = Constants.REALBROWSER_LOGS;
    /**
     * Pattern used by getCurrentTime when applying offsets or the requested pattern fails, so a
     * bad format still yields the current date in year-month-day form.
     */
    private static String standardDateFormat = "yyyy-MM-dd";
    public static HashSet<String> alreadyBrowserSwitchedMonitors = new HashSet<>();
    public static HashSet<String> alreadyRetriedForAvailableCurrentStatus = new HashSet<>();
    /**
     * In-memory copy of win_rbm_agent_ports.prop, keyed by browser version with the agent's socket
     * port as value; updateWindowsRealBrowserAgentPort and loadWindowsRealBrowserAgentPort replace
     * its whole contents from the file.
     */
    public static Properties winRBMAgentSocketPorts = new Properties();
    /**
     * Monitor key to the set of probe URLIDs that list it, rebuilt from the server response by
     * fetchAllProbeDetails and read by isMigrationApprovedByAllPollers. It is cleared and refilled
     * in place, so a reader can briefly see it empty or partly filled.
     */
    public static Map<String, Set<Long>> monitorVsPollerMap = new ConcurrentHashMap<>();
    /**
     * Monitors for which isMigrationApprovedByAllPollers has already forced one refetch; a second
     * miss for the same monitor returns false instead of fetching again, which also limits that
     * method's recursion to one level.
     */
    public static Set<String> unAvailableMonitorsinPollerMap = new HashSet<>();
    public static Map<Long, Map<String, String>> probeBrowserMap = new HashMap<>();
    /**
     * Probe URLID to the highest browser version number installed on that probe, using the numbers
     * of KEYWORD_VS_BROWSER_MAP (for example 125). An empty map makes fetchAllProbeDetails fetch
     * again even inside its time limits.
     */
    public static Map<Long, Integer> probeLatestBrowserMap = new ConcurrentHashMap<>();
    /**
     * Result of the one-time Windows folder scan; volatile so the unlocked fast path in
     * installedBrowserListonWindows sees a fully assigned list. Null means not scanned yet, while
     * an empty list is a finished scan that found nothing and is kept as well.
     */
    public static volatile List<Integer> cachedWindowsBrowserList = null;
    /**
     * Wall-clock millis of the last fetchAllProbeDetails run that parsed the whole response; zero
     * means no such run yet, so the six-hour skip does not apply.
     */
    public static volatile long lastFetchedProbeDetailsTime = 0;
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, the minimum gap between probe-detail fetches while
     * probeLatestBrowserMap holds data.
     */
    private static final long PROBE_DETAILS_FETCH_INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Maps a substring of an rbmDependencies.prop key to the browser version number reported by
     * installedBrowserList. Several keywords share a number: "v63" and "65" both give 35, "v4" and
     * "v101" both give 101. The map cannot be modified, and its HashMap iteration order decides
     * which keyword is tried first when a key contains more than one.
     */
    private static final Map<String, Integer> KEYWORD_VS_BROWSER_MAP = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        put("v63", 35);
        put("65", 35);
        put("v83", 83);
        put("v88", 88);
        put("v4", 101);
        put("v101", 101);
        put("v125", 125);
    }});

    /**
     * Set once when the class loads, from whether conf/switchBrowser.txt exists under eum.home;
     * creating or removing the file later does not change it.
     */
    public static Boolean isFileForBrowserSwitchingLocationAgentPresent;

    static {
        isFileForBrowserSwitchingLocationAgentPresent = new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"switchBrowser.txt").exists();
    }

    /**
     * Rewrites failed element locators in an encrypted script file: it decrypts the file into
     * memory, applies each entry of updateScriptPropsList to the result of the previous one,
     * collapses repeated #XPATH# markers, re-encrypts every trimmed line and writes the file back.
     * The key is built from the monitor id (zero for probes), updatedTime and host info, so it has
     * to match the key the file was written with. A failure while reading, writing or processing
     * deletes the script file.
     */
    public static void updateRealBrowserScript(
            String monitorId,
            String scriptFileName,
            ArrayList<Properties> updateScriptPropsList,
            boolean updateIntelligentPlayCandidatesStatus,
            boolean isProbe,
            Long updatedTime) {
        // Lines are treated as ciphertext until the first raw line that already begins with
        // begin_step or update_intelligent; from that line on, the rest of the file is read as
        // plain text.
        boolean isEncrypted = true;
        String hInfo="";
        AESEumEncrypter encrypter = null;
        try {
            StringBuffer fileContent = new StringBuffer();
            FileInputStream fstream = null;
            BufferedReader br = null;
            // RealBrowserAgent.hostInfo is preferred; Util.getHostInfo is consulted only when that
            // value is blank.
            if(!RealBrowserAgent.hostInfo.trim().isEmpty()){
                hInfo = RealBrowserAgent.hostInfo;
            }else{
                hInfo = Util.getHostInfo(isProbe);
            }
            encrypter = EncryptionUtil.getAESEncrypter(isProbe?0:Long.parseLong(monitorId),updatedTime,hInfo,isProbe);
            try {
                fstream = new FileInputStream(scriptFileName);
                // The inner readLine loop reads to the end of the stream, after which available()
                // reports zero, so this outer loop normally runs once.
                while (fstream.available() != 0) {
                    br = new BufferedReader(new InputStreamReader(fstream, Charset.forName("UTF-8")));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        if(isEncrypted && (line.startsWith("begin_step") || line.startsWith("update_intelligent"))) {
                            isEncrypted = false;
                        }
                        if(isEncrypted) {
                            line = encrypter.decrypt(line);
                        }
                        fileContent.append(line).append("\n");
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "RealBrowserUtil - updateRealBrowserScript("+monitorId+
                        "-"+scriptFileName+
                        ") : Exception occured while reading file for parsing - "+e);
                LOG.log(Level.SEVERE, Util.getStackTrace(e));
                // A file that cannot be read or decrypted is removed and the update stops without
                // writing anything back.
                new File(scriptFileName).delete();
                return;
            }finally{
                try{
                    if(fstream != null)
                        fstream.close();
                }catch(Exception e2){
                    LOG.log(Level.SEVERE, Util.getStackTrace(e2));
                }
                try{
                    if(br != null)
                        br.close();
                }catch(Exception e2){
                    LOG.log(Level.SEVERE, Util.getStackTrace(e2));
                }
            }

            // Each update rebuilds the whole buffered content and the next update works on that
            // result, so several fixes to the same file stack up in list order.
            for (Properties updateScriptProps : updateScriptPropsList) {
                String stepId = updateScriptProps.getProperty("stepId");
                String failedAction = updateScriptProps.getProperty("failedAction");
                String failedIdentifierType = updateScriptProps.getProperty("failedIdentifierType");
                String failedIdentifierValue = updateScriptProps.getProperty("failedIdentifierValue");
                String newId = updateScriptProps.getProperty("id");
                // Blank replacement identifiers become null so the fallback chain below skips
                // them; a css value of only spaces counts as absent.
                if(newId!= null && newId.trim().length() == 0)
                    newId = null;
                String newName = updateScriptProps.getProperty("name");
                if(newName!= null && newName.trim().length() == 0)
                    newName = null;
                String newCss = updateScriptProps.getProperty("css");
                if(newCss!= null && newCss.trim().length() == 0)
                    newCss = null;
                String newLinktext = updateScriptProps.getProperty("linktext");
                if(newLinktext!= null && newLinktext.trim().length() == 0)
                    newLinktext = null;
                String newXpath = updateScriptProps.getProperty("xpath");
                if(newXpath!= null && newXpath.trim().length() == 0)
                    newXpath = null;
                String intelligentPlayCandidates = null;
                if(updateScriptProps.get("intelligentPlayCandidates")!= null){
                    intelligentPlayCandidates = (String)updateScriptProps.get("intelligentPlayCandidates");
                }
                // Maps the recorded action name to its script command prefix; an action not listed
                // here is used unchanged as the prefix.
                if(failedAction.equals("click_element")){
                    failedAction = "click_element_by_";
                } else if(failedAction.equals("double_click")){
                    failedAction = "double_click_by_";
                }else if(failedAction.equals("mouseOver")){
                    failedAction = "mouse_over_by_";
                }else if(failedAction.equals("showContextMenu")){
                    failedAction = "context_menu_by_";
                } else
                if(failedAction.equals("checkElement")){
                    failedAction = "check_by_";
                }else
                if(failedAction.equals("uncheckElement")){
                    failedAction = "uncheck_by_";
                }
                else
                if(failedAction.equals("focus")){
                    failedAction = "focus_by_";
                }
                else
                if(failedAction.equals("set_text")){
                    failedAction = "set_text_by_";
                }
                else
                if(failedAction.equals("typeKeys")){
                    failedAction = "type_keys_by_";
                }
                else
                if(failedAction.equals("set_password")){
                    failedAction = "set_password_by_";
                }
                // failedcommand is the start of the script line to find, up to the closing quote
                // of the identifier value: action click_element with type id and value login gives
                // click_element_by_id("login".
                String failedcommand = "";
                if(failedIdentifierType.equals("id")){
                    failedcommand = failedAction + "id(\"" + failedIdentifierValue + "\"";
                } else
                if(failedIdentifierType.equals("name")){
                    failedcommand = failedAction + "name(\"" + failedIdentifierValue + "\"";
                } else
                if(failedIdentifierType.equals("linktext")){
                    failedcommand = failedAction + "linktext(\"" + failedIdentifierValue + "\"";
                } else
                if(failedIdentifierType.equals("css")){
                    failedcommand = failedAction + "css(\"" + failedIdentifierValue + "\"";
                } else
                if(failedIdentifierType.equals("xpath")){
                    failedcommand = failedAction + "xpath(\"" + failedIdentifierValue + "\"";
                }

                StringBuffer scriptContent = new StringBuffer();
                // True only between the begin_step line of the target step and the first line it
                // rewrites, so at most one matching command inside the step is changed; any later
                // begin_step line recomputes it.
                boolean updateCurrentStep = false;
                String[] lines = fileContent.toString().split("\n");
                for (String line: lines) {
                    // The marker line is dropped on every pass and is added back once at write
                    // time, depending on updateIntelligentPlayCandidatesStatus.
                    if(line.equals("update_intelligent_play_candidates(\"true\")")) {
                            /*
                                Do Nothing
                                This is the delimiter which has been added to the decrypted contents to identify the file is decrypted
                             */
                    } else {
                        if (line.startsWith("begin_step(")) {
                            // The step id is matched as the first quoted argument including its
                            // closing quote, so stepId 3 matches begin_step("3" but not
                            // begin_step("31".
                            updateCurrentStep = line.startsWith("begin_step(\"" + stepId + "\"");
                        }
                        if (updateCurrentStep && line.startsWith(failedcommand)) {
                            updateCurrentStep = false;
                            String identifierTypeToBeUpdated = null;
                            String identifierValueToBeUpdated = null;
                            // Replacement choice: the failed identifier type itself if a new value
                            // for it exists, otherwise the first present of id, name, css,
                            // linktext, xpath in that order. For a failed css locator with no new
                            // css or id but a new name user, the line is rewritten to use
                            // name("user".
                            if (failedIdentifierType.equals("id")) {
                                if (newId != null) {
                                    identifierTypeToBeUpdated = "id";
                                    identifierValueToBeUpdated = newId;
                                } else if (newName != null) {
                                    identifierTypeToBeUpdated = "name";
                                    identifierValueToBeUpdated = newName;
                                } else if (newCss != null) {
                                    identifierTypeToBeUpdated = "css";
                                    identifierValueToBeUpdated = newCss;
                                } else if (newLinktext != null) {
                                    identifierTypeToBeUpdated = "linktext";
                                    identifierValueToBeUpdated = newLinktext;
                                } else if (newXpath != null) {
                                    identifierTypeToBeUpdated = "xpath";
                                    identifierValueToBeUpdated = newXpath;
                                }
                            } else if (failedIdentifierType.equals("name")) {
                                if (newName != null) {
                                    identifierTypeToBeUpdated = "name";
                                    identifierValueToBeUpdated = newName;
                                } else if (newId != null) {
                                    identifierTypeToBeUpdated = "id";
                                    identifierValueToBeUpdated = newId;
                                } else if (newCss != null) {
                                    identifierTypeToBeUpdated = "css";
                                    identifierValueToBeUpdated = newCss;
                                } else if (newLinktext != null) {
                                    identifierTypeToBeUpdated = "linktext";
                                    identifierValueToBeUpdated = newLinktext;
                                } else if (newXpath != null) {
                                    identifierTypeToBeUpdated = "xpath";
                                    identifierValueToBeUpdated = newXpath;
                                }
                            } else if (failedIdentifierType.equals("css")) {
                                if (newCss != null) {
                                    identifierTypeToBeUpdated = "css";
                                    identifierValueToBeUpdated = newCss;
                                } else if (newId != null) {
                                    identifierTypeToBeUpdated = "id";
                                    identifierValueToBeUpdated = newId;
                                } else if (newName != null) {
                                    identifierTypeToBeUpdated = "name";
                                    identifierValueToBeUpdated = newName;
                                } else if (newLinktext != null) {
                                    identifierTypeToBeUpdated = "linktext";
                                    identifierValueToBeUpdated = newLinktext;
                                } else if (newXpath != null) {
                                    identifierTypeToBeUpdated = "xpath";
                                    identifierValueToBeUpdated = newXpath;
                                }
                            } else if (failedIdentifierType.equals("linktext")) {
                                if (newLinktext != null) {
                                    identifierTypeToBeUpdated = "linktext";
                                    identifierValueToBeUpdated = newLinktext;
                                } else if (newId != null) {
                                    identifierTypeToBeUpdated = "id";
                                    identifierValueToBeUpdated = newId;
                                } else if (newName != null) {
                                    identifierTypeToBeUpdated = "name";
                                    identifierValueToBeUpdated = newName;
                                } else if (newCss != null) {
                                    identifierTypeToBeUpdated = "css";
                                    identifierValueToBeUpdated = newCss;
                                } else if (newXpath != null) {
                                    identifierTypeToBeUpdated = "xpath";
                                    identifierValueToBeUpdated = newXpath;
                                }
                            } else if (failedIdentifierType.equals("xpath")) {
                                if (newXpath != null) {
                                    identifierTypeToBeUpdated = "xpath";
                                    identifierValueToBeUpdated = newXpath;
                                } else if (newId != null) {
                                    identifierTypeToBeUpdated = "id";
                                    identifierValueToBeUpdated = newId;
                                } else if (newName != null) {
                                    identifierTypeToBeUpdated = "name";
                                    identifierValueToBeUpdated = newName;
                                } else if (newCss != null) {
                                    identifierTypeToBeUpdated = "css";
                                    identifierValueToBeUpdated = newCss;
                                } else if (newLinktext != null) {
                                    identifierTypeToBeUpdated = "linktext";
                                    identifierValueToBeUpdated = newLinktext;
                                }
                            }

                            // When no replacement identifier is present, the matched line is kept
                            // as it was.
                            String valueHolder = "";
                            // With candidates, the text between the end of failedcommand and the
                            // "#SEP# marker is kept, and everything from the marker on is replaced
                            // by a quote, the escaped candidates and "). So
                            // click_element_by_id("a","x"#SEP#old") with new name b and candidates
                            // C becomes click_element_by_name("b","x"C"). A matched line without
                            // the marker makes substring throw, and the outer handler deletes the
                            // file.
                            if (identifierTypeToBeUpdated != null && identifierValueToBeUpdated != null && intelligentPlayCandidates!= null) {
                                // Backslashes are doubled first and quotes escaped second, so the
                                // backslashes added for quotes are not doubled again: say "hi"
                                // becomes say \"hi\" and C:\x becomes C:\\x.
                                identifierValueToBeUpdated = identifierValueToBeUpdated.trim().replace("\\", "\\\\").replace("\"", "\\\"");
                                intelligentPlayCandidates = intelligentPlayCandidates.trim().replace("\\", "\\\\").replace("\"", "\\\"");
                                valueHolder = failedAction + identifierTypeToBeUpdated + "(\"" + identifierValueToBeUpdated + "\"" + line.substring(line.indexOf(failedcommand) + failedcommand.length(), line.indexOf("\"#SEP#")) + "\"" + intelligentPlayCandidates + "\")";
                                scriptContent.append(valueHolder);
                                scriptContent.append("\n");
                            } else if (identifierTypeToBeUpdated != null && identifierValueToBeUpdated != null) {
                                identifierValueToBeUpdated = identifierValueToBeUpdated.trim().replace("\\", "\\\\").replace("\"", "\\\"");
                                // Without candidates only the locator is replaced; the rest of the
                                // line after failedcommand, including any #SEP# part, is kept as
                                // it was.
                                valueHolder = failedAction + identifierTypeToBeUpdated + "(\"" + identifierValueToBeUpdated + "\"" + line.substring(line.indexOf(failedcommand) + failedcommand.length());
                                scriptContent.append(valueHolder);
                                scriptContent.append("\n");
                            } else {
                                scriptContent.append(line).append("\n");
                            }
                        } else {
                            scriptContent.append(line).append("\n");
                        }
                    }
                }
                fileContent = new StringBuffer(scriptContent);
            }
            // Collapse repeated #XPATH# runs, then trim and encrypt line by line; interior blank
            // lines are encrypted too, so the written file has one ciphertext line per content
            // line.
            String[] lines = removeContagiousXpathPattern(fileContent.toString()).split("\n");
            StringBuffer scriptContent = new StringBuffer();
            for (String line: lines) {
                scriptContent.append(encrypter.encrypt(line.trim())).append("\n");
            }
            fileContent = new StringBuffer(scriptContent);
            FileWriter  fileWritter = null;
            try{
                // When the encrypted content is blank, nothing is written and the old file stays.
                // Otherwise, if updateIntelligentPlayCandidatesStatus is false, an encrypted
                // update_intelligent_play_candidates("true") line goes first; the reading code
                // above drops that line again on the next update.
                if(!fileContent.toString().trim().isEmpty()){
                    fileWritter = new FileWriter(new File(scriptFileName));
                    if(!updateIntelligentPlayCandidatesStatus) {
                        fileWritter.write(encrypter.encrypt("update_intelligent_play_candidates(\"true\")") + "\n" + fileContent.toString());
                    } else {
                        fileWritter.write(fileContent.toString());
                    }
                }
            }catch (Exception e) {
                LOG.log(Level.SEVERE, "RealBrowserUtil - updateRealBrowserScript("+monitorId+
                        "-"+scriptFileName+
                        ") : Exception occured while writing file to local disk "+e);
                LOG.log(Level.SEVERE, Util.getStackTrace(e));
                // A failed write deletes the script, since the FileWriter constructor may already
                // have truncated it.
                new File(scriptFileName).delete();
            }finally{
                try{
                    if(fileWritter != null)
                        fileWritter.close();
                }catch(Exception e3){
                    LOG.log(Level.SEVERE, Util.getStackTrace(e3));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "RealBrowserUtil - updateRealBrowserScript("+scriptFileName+
                    ") : Exception occured - "+e);
            LOG.log(Level.SEVERE, Util.getStackTrace(e));
            // Other failures, such as a matched line lacking the #SEP# marker or a missing
            // failedAction, also delete the file.
            new File(scriptFileName).delete();
        }
    }

    /**
     * Collapses every run of two or more consecutive #XPATH# markers into one:
     * a#XPATH##XPATH##XPATH#b becomes a#XPATH#b. The find only decides whether replaceAll runs; a
     * lone marker is left alone.
     */
    public static String removeContagiousXpathPattern(String script) {
        Pattern pattern = Pattern.compile("#XPATH#(#XPATH#+)");
        Matcher matcher = pattern.matcher(script);
        if(matcher.find()) {
            script = script.replaceAll("(#XPATH#)+","#XPATH#");
        }
        return script;
    }

    public static void sendErrorReport(String subject,String content,String toEmailIds) {

    }

    /**
     * Turns a value starting with ${random or ${time into generated text and returns any other
     * value unchanged. The placeholder has to end with ) and } because the parsing below cuts
     * fixed offsets from those characters; ${random(1,10)} yields a number from 1 to 10.
     */
    public static String checkFunction(String value) {
        if(value.startsWith("${random") || value.startsWith("${time")) {
            return getDollorMethods(value);
        }
        return value;
    }

    private static String getDollorMethods(String value) {
        // Drops the leading $ and keeps text up to the first }: ${random(1,10)} gives
        // {random(1,10)}, and anything after that } is discarded.
        String varMethod = value.substring(1, value.indexOf("}") + 1);
        return setMethodValues(varMethod);
    }

    private static String setMethodValues(String method) {
        // For {random(1,10)} the name is random (after the brace, up to the first parenthesis) and
        // the argument is 1,10, taken from after the first parenthesis up to the last two
        // characters, which cuts off the closing parenthesis and brace. Any other name returns the
        // braced text as it is.
        String methodName = method.substring(1, method.indexOf("("));
        String replaceableValue;
        String methodValue = method.substring(method.indexOf("(") + 1, method.length() - 2);
        if (methodName.equalsIgnoreCase("random")) {
            replaceableValue = getRandomNumber(methodValue);
        } else if (methodName.equalsIgnoreCase("time")) {
            replaceableValue = getCurrentTime(methodValue);
        } else {
            return method;
        }
        return replaceableValue;
    }

    private static String getRandomNumber(String values){
        // Expects two comma-separated integers, lower first, without spaces since parseInt rejects
        // them. nextInt(upper - lower + 1) + lower gives an inclusive range: 1,10 yields 1 to 10
        // and 5,5 yields 5. A missing second number throws, and upper below lower gives nextInt a
        // non-positive bound, which throws.
        String[] numbers = values.split(",");
        int lowernumber = Integer.parseInt(numbers[0]);
        int uppernumber = Integer.parseInt(numbers[1]);
        SecureRandom r = new SecureRandom();
        int numb = r.nextInt((uppernumber - lowernumber) + 1) + lowernumber;
        return String.valueOf(numb);
    }

    private static String getCurrentTime(String dateFormat){
        String customValues = null;
        int customDate = 0, customMonth = 0, customYear = 0;
        String time = null;
        StringTokenizer dateTokenizer;
        // Text before the first # is the date pattern and text after it the offsets; with no # the
        // tokens[1] access throws, is caught, and customValues stays null, so no offsets apply.
        String[] tokens = dateFormat.split("#");
        try {
            dateFormat = tokens[0].trim();
            customValues = tokens[1].trim();
        }catch(Exception e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        Date todayDate = calendar.getTime();
        // When offsets are present, the pattern loses its last character and the offset text keeps
        // what follows its first opening parenthesis; offsets (2d,1m,1y are then split on commas
        // into 2d, 1m and 1y.
        if(customValues != null) {
            //assuming the format will be  ##customdateValue(2d,1m,1y)
            dateFormat =dateFormat.substring(0, dateFormat.length()-1);
            customValues = customValues.substring(customValues.indexOf("(")+1, customValues.length());
            LOG.log(Level.SEVERE, "dateFormat after split : "+dateFormat);
            LOG.log(Level.SEVERE, "customValues after split : "+customValues);
            dateTokenizer = new StringTokenizer(customValues, ",");
            while(dateTokenizer.hasMoreTokens()) {
                // Each token is lower-cased and classified by y, then m, then d; the digits before
                // that letter are the amount, so 2d adds two days and -1m subtracts a month. A
                // token with none of these letters is ignored, and a non-numeric amount throws out
                // of this method.
                String currentToken = dateTokenizer.nextToken().toLowerCase().trim();
                if(currentToken.contains("y")) {
                    customYear = Integer.parseInt(currentToken.split("y")[0]);
                }else if(currentToken.contains("m")) {
                    customMonth = Integer.parseInt(currentToken.split("m")[0]);
                }else if(currentToken.contains("d")) {
                    customDate = Integer.parseInt(currentToken.split("d")[0]);
                }
            }
        }

        LOG.log(Level.SEVERE, "customDate in getCurrentTime : "+customDate);
        LOG.log(Level.SEVERE, "customMonth in getCurrentTime : "+customMonth);
        LOG.log(Level.SEVERE, "customYear in getCurrentTime : "+customYear);

        SimpleDateFormat format ;
        try {
            // Offsets are added as days, then months, then years to the current moment. A failure
            // here, such as an invalid pattern, falls back to the current date without offsets in
            // yyyy-MM-dd form.
            calendar.add(Calendar.DATE, (customDate));
            calendar.add(Calendar.MONTH, (customMonth));
            calendar.add(Calendar.YEAR, (customYear));

            todayDate = calendar.getTime();

            format = new SimpleDateFormat(dateFormat);
            time = format.format(todayDate);
        }catch (Exception e) {
            todayDate = Calendar.getInstance().getTime();
            format = new SimpleDateFormat(standardDateFormat);
            time = format.format(todayDate);
        }
        LOG.log(Level.SEVERE, "WSMDataCollector.getCurrentTime : Final Date is : "+time);
        return time;
    }

    /**
     * Chooses the decryption by file name: a .png is decrypted as raw bytes, anything else is read
     * as text, decrypted as a string and re-encoded with the platform default charset. Both paths
     * use the same key string.
     */
    public static byte[] decryptGetFilesasBytes(String fileName,String encryptionKey) {
        if(fileName.endsWith(".png")) {
            return decryptImageToBytes(fileName, encryptionKey);
        }else {
            return decryptTextToBytes(fileName, encryptionKey);
        }
    }
    /**
     * Returns null when the path fails EUMSecurityUtil.isValidFilePath or when reading or
     * decrypting throws; the reader is closed on every outcome.
     */
    private static byte[] decryptTextToBytes(String fileName,String encryptionKey) {
        FileReader fr = null;
        try {
            if(EUMSecurityUtil.isValidFilePath(fileName)) {
                fr = new FileReader(fileName);
                // content
                StringBuilder data = new StringBuilder();
                int i;
                // Reads one char at a time using the platform default charset, holding the whole
                // file in memory before it is decrypted.
                while ((i = fr.read()) != -1) {
                    data.append((char) i);
                }
                return RBMUtility.decryptString(encryptionKey, data.toString()).getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // to release text file from memory after reading the contents inside the file
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the whole file as bytes, decrypts them into boxed Byte values and unboxes them into a
     * primitive array.
     */
    private static byte[] decryptImageToBytes(String fileName,String encryptionKey) {
        // content
        byte[] content = RBMUtility.getFileContent(new File(fileName));
        Byte[] encryptedFile = RBMUtility.decryptFile(encryptionKey, content);
        return RBMUtility.toPrimitives(encryptedFile);
    }


    /**
     * Fills the available-version buckets for the given monitor type. A present, non-empty
     * conf/browserDetails.prop is used alone; only when it is missing or empty is
     * conf/availablebrowser.prop read, one image name per line. REALBROWSER and SAAS_APPLICATION
     * use the real-browser codes such as 6501, every other type the homepage codes such as 65.
     */
    public static void getAvailableBrowserVersion(String monitorType) {
        try {
            EUMLog.log("AGENT"," Browser Switching - Going to read browserDetails.prop/availablebrowser.prop");
            File browserDetailsFile = new File(System.getProperty("eum.home")+File.separator+"conf"+
                    File.separator+"browserDetails.prop");

            Properties browserDetails = new Properties();

            if(browserDetailsFile.getCanonicalFile().exists() && browserDetailsFile.length() > 0){
                FileInputStream fileInputStream = null;
                try{

                    fileInputStream = new FileInputStream(browserDetailsFile);
                    browserDetails.load(fileInputStream);
                    getBrowserVersionByBrowserDetailsFile(monitorType, browserDetails);
                }catch (IOException e) {
                    // A read failure returns with whatever buckets were already filled.
                    EUMLog.log("AGENT"," Browser Switching - Exception in reading getAvailableBrowserVersion ======> "+e);
                    return;
                }finally{
                    if(fileInputStream!=null){
                        fileInputStream.close();
                    }
                }
            }else {
                EUMLog.log("AGENT"," Browser Switching - browserDetails.prop is not available");
                File f = new File(System.getProperty("eum.home")+File.separator+"conf"+
                        File.separator+"availablebrowser.prop");
                if(f.getCanonicalFile().exists() && f.length() > 0){
                    BufferedReader reader = null;
                    try{
                        reader = new BufferedReader(new FileReader(f));
                        String line = null;
                        while( (line = reader.readLine()) != null){
                            EUMLog.log("AGENT"," Browser Switching - Image Name "+line.trim());
                            // Each trimmed line is an image name; an unknown name maps to -1,
                            // which updateAvailableBrowsers ignores.
                            updateAvailableBrowsers(monitorType, !monitorType.equals("REALBROWSER") && !monitorType.equals("SAAS_APPLICATION") ? homepageVersionByImageName(line.trim()) : realBrowserVersionByImageName(line.trim()));
                        }
                    }catch (IOException e) {
                        EUMLog.log("AGENT"," Browser Switching -  exception in reading getAvailableBrowserVersion ======> "+e);
                        return;
                    }finally{
                        if(reader!=null){
                            reader.close();
                        }
                    }
                }else {
                    EUMLog.log("AGENT"," Browser Switching - availablebrowser.prop is not available");
                }
            }
        }catch (Exception e) {
            EUMLog.log("AGENT"," Browser Switching -  exception in reading getAvailableBrowserVersion ======> "+e);
        }
    }

    /**
     * Adds one decoded image code to buckets 1 to 3 of the matching collector's version list:
     * bucket 1 takes every code except the v88 one, bucket 2 every code except the v83 one, bucket
     * 3 only codes from v125 up. The older images are special cases that add 0 (homepage) or 3501
     * (real browser). The buckets are those created by initializeBrowserSwitching, which has to
     * run first.
     */
    public static void updateAvailableBrowsers(String monitorType, Integer browserVersionFromImageName) {
        if(!monitorType.equals("REALBROWSER") && !monitorType.equals("SAAS_APPLICATION")) { // Homepage
            // Homepage codes: 65 puts 0 into bucket 2, and 0 puts 0 into bucket 1. Otherwise 125
            // goes to buckets 1, 2 and 3, 101 to 1 and 2, 88 to 2 only and 83 to 1 only.
            if(browserVersionFromImageName == 65) {
                    GeckoDataCollector.availableBrowserVersions.get(2).add(0);
            } else if(browserVersionFromImageName == 0) {
                GeckoDataCollector.availableBrowserVersions.get(1).add(0);
            }else {
                for(int bType = 1; bType <= 3; bType++) {
                    // -1, an unknown image, leaves every bucket untouched.
                    if(browserVersionFromImageName == -1)
                        break;
                    if(bType == 3 && browserVersionFromImageName >= 125) {
                        GeckoDataCollector.availableBrowserVersions.get(bType).add(browserVersionFromImageName);
                    }else if(bType == 2 && browserVersionFromImageName != 83) {
                        GeckoDataCollector.availableBrowserVersions.get(bType).add(browserVersionFromImageName);
                    }else if(bType == 1 && browserVersionFromImageName != 88) {
                        GeckoDataCollector.availableBrowserVersions.get(bType).add(browserVersionFromImageName);
                    }
                }
            }
        }else {
            // Real-browser codes follow the same pattern: 6501 puts 3501 into bucket 2, and 3501
            // puts 3501 into bucket 1; 12501 goes to buckets 1 to 3, 10101 to 1 and 2, 8801 to 2
            // only and 8301 to 1 only.
            if(browserVersionFromImageName == 6501) {
                RealBrowserDataCollector.availableBrowserVersions.get(2).add(3501);
            }else if(browserVersionFromImageName == 3501){
                RealBrowserDataCollector.availableBrowserVersions.get(1).add(3501);
            }else {
                for (int bType = 1; bType <= 3; bType++) {
                    if (browserVersionFromImageName == -1)
                        break;
                    if (bType == 3 && browserVersionFromImageName >= 12501) {
                        RealBrowserDataCollector.availableBrowserVersions.get(bType).add(browserVersionFromImageName);
                    } else if (bType == 2 && browserVersionFromImageName != 8301) {
                        RealBrowserDataCollector.availableBrowserVersions.get(bType).add(browserVersionFromImageName);
                    } else if (bType == 1 && browserVersionFromImageName != 8801) {
                        RealBrowserDataCollector.availableBrowserVersions.get(bType).add(browserVersionFromImageName);
                    }
                }
            }
        }
    }

    /**
     * Checks six known image keys of browserDetails.prop and passes each one whose value is
     * exactly available to updateAvailableBrowsers. The HashSet's iteration order does not affect
     * the result, because the buckets are sorted sets that order the versions themselves.
     */
    public static void getBrowserVersionByBrowserDetailsFile(String monitorType, Properties browserDetails) {
        Set<String> keysToCheck = new HashSet<>(Arrays.asList(
                "docker-wpa-rbm-v125",
                "docker-wpa-rbm-v4",
                "lin-firefoxv83",
                "lin-chromev88",
                "lin-firefox63",
                "lin-chrome65"
        ));

        for (String key : keysToCheck) {
            if ("available".equals(browserDetails.getProperty(key))) {
                if(!monitorType.equals("REALBROWSER") && !monitorType.equals("SAAS_APPLICATION")) { // Homepage
                    updateAvailableBrowsers(monitorType, homepageVersionByImageName(key));
                }else { // Real browser
                    updateAvailableBrowsers(monitorType, realBrowserVersionByImageName(key));
                }
            }
        }
    }

    /**
     * Decodes an image name to a real-browser code; chrome65, v83, v88, v4 and v125 images give
     * 6501, 8301, 8801, 10101 and 12501, the two firefox63 names give 3501, and unknown names give
     * -1.
     */
    public static Integer realBrowserVersionByImageName(String line) {
        switch (line) {
            case "lin-chrome65":
            case "docker-wpa-rbm":
                return 6501;
            case "lin-firefox63":
            case "firefoxv63":
                return 3501;
            case "lin-firefoxv83":
            case "docker-wpa-rbm-firefox":
                return 8301;
            case "lin-chromev88":
            case "docker-wpa-rbm-v88":
                return 8801;
            case "docker-wpa-rbm-v4":
                return 10101;
            case "docker-wpa-rbm-v125":
                return 12501;
            default:
                return -1;
        }
    }

    /**
     * Homepage counterpart: the two firefox63 names give 0, the others the plain numbers 83, 65,
     * 88, 101 and 125, and unknown names -1.
     */
    public static Integer homepageVersionByImageName(String line) {
        switch (line) {
            case "lin-firefox63":
            case "firefoxv63":
                return 0;
            case "lin-firefoxv83":
            case "docker-wpa-rbm-firefox":
                return 83;
            case "lin-chrome65":
            case "docker-wpa-rbm":
            return 65;
            case "lin-chromev88":
            case "docker-wpa-rbm-v88":
                return 88;
            case "docker-wpa-rbm-v4":
                return 101;
            case "docker-wpa-rbm-v125":
                return 125;
            default:
                return -1;
        }
    }

    /**
     * Reads conf/rbmDependencies.prop filtered to the current operating system.
     */
    public static HashMap<String, String[]> fetchRbmDependencies(){
        return fetchRbmDependencies(false);
    }

    /**
     * Returns each key of conf/rbmDependencies.prop with its value split on commas. Unless
     * allOSversions is true, only keys starting with win- on Windows or lin- elsewhere are kept,
     * and on Windows each kept raw value is also stored in
     * ServerCommunicationService.browserDetails under the key plus -path. A missing or empty file
     * gives an empty map, and a read error returns whatever was collected so far rather than
     * throwing.
     */
    public static HashMap<String, String[]> fetchRbmDependencies(Boolean allOSversions){
        final String RBM_DEPENDECIES_PROP_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "rbmDependencies.prop";
        FileInputStream fileInputStream = null;
        HashMap<String, String[]> dependencies = new HashMap<>();
        Properties dependenciesProp = new Properties();
        try {
            File file = new File(RBM_DEPENDECIES_PROP_PATH);
            if(file.getCanonicalFile().exists() && file.length()>0){
                fileInputStream = new FileInputStream(file);
                dependenciesProp.load(fileInputStream);
                for(String key : dependenciesProp.stringPropertyNames()) {
                    String[] val = dependenciesProp.getProperty(key).split(",");
                    if(!allOSversions) {
                        if (Util.isWindows()) {
                            if (key.startsWith("win-")) {
                                dependencies.put(key, val);
                                ServerCommunicationService.browserDetails.put(key + "-path", dependenciesProp.getProperty(key));
                            }
                        } else {
                            if (key.startsWith("lin-")) {
                                dependencies.put(key, val);
                            }
                        }
                    }else {
                        dependencies.put(key, val);
                    }
                }
            }
        }catch(Exception e){
            EUMLog.log("default","Exception occured during rbmDependencies.prop => "+Util.getStackTrace(e));
            return dependencies;
        }finally {
            try{
                if(fileInputStream != null){
                    fileInputStream.close();
                }
            }catch (IOException ie){
                EUMLog.log("default","IOException occured during rbmDependencies.prop in finally => "+ Util.getStackTrace(ie));
            }
        }
        return  dependencies;
    }

    /**
     * Current-OS variant of installedBrowserList.
     */
    public static ArrayList<Integer> installedBrowserList(Properties browserDetails) {
        return installedBrowserList(browserDetails,false);
    }

    /**
     * Lists the version numbers of browsers that rbmDependencies.prop knows and browserDetails
     * marks with the exact value available. Each such key is matched against
     * KEYWORD_VS_BROWSER_MAP and contributes at most one number; lin-chrome65 marked available
     * adds 35. Numbers repeat when two keys map to the same one, and the order follows HashMap
     * iteration, so callers needing the newest version sort first. Null details or no dependencies
     * give an empty list.
     */
    public static ArrayList<Integer> installedBrowserList(Properties browserDetails, Boolean allOsVersions) {
        ArrayList<Integer> installedBrowserList = new ArrayList<>();
        try {
            if (browserDetails == null) {
                LOG.log(Level.WARNING, "installedBrowserList: browserDetails is null, returning empty list");
                return installedBrowserList;
            }
            HashMap<String, String[]> dependencies = fetchRbmDependencies(allOsVersions);
            if (dependencies == null || dependencies.isEmpty()) {
                LOG.log(Level.WARNING, "installedBrowserList: fetchRbmDependencies returned null/empty");
                return installedBrowserList;
            }
            for (Map.Entry<String, String[]> entry : dependencies.entrySet()) {
                String browser = entry.getKey();
                if (browser == null) continue;
                if ("available".equals(browserDetails.getProperty(browser))) {
                    for (Map.Entry<String, Integer> kvb : KEYWORD_VS_BROWSER_MAP.entrySet()) {
                        String keyWord = kvb.getKey();
                        Integer browserVersion = kvb.getValue();
                        if (browser.contains(keyWord)) {
                            installedBrowserList.add(browserVersion);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "installedBrowserList: unexpected exception - " + e);
            LOG.log(Level.SEVERE, Util.getStackTrace(e));
        }
        return installedBrowserList;
    }

    public static void resetRbmPluginDownloadRetryCounter(){
        // Stores 0 under the counter key of the RBM status.
        ServerCommunicationService.updateRBMStatus("counter", "0");
    }

    /**
     * Zeroes migrationStartTime in browserMigration.conf and reloads it; fetchAllProbeDetails
     * treats a zero start time as no open migration window.
     */
    public static void resetBrowserMigrationStartTime() {
        RealBrowserUtil.updateBrowserMigrationConfiguration("migrationStartTime","0");
        ServerCommunicationService.loadBrowserMigrationConf();
    }

    /**
     * Turns normal migration on and force migration off, writing both keys before the single
     * reload so the reload sees them together.
     */
    public static void enableSyntheticBrowserMigration(){
        //Value, whether we have to enable/disable browser migration for synthetic monitors
        RealBrowserUtil.updateBrowserMigrationConfiguration("browserMigrationEnabled","true");
        RealBrowserUtil.updateBrowserMigrationConfiguration("forceBrowserMigrationEnabled","false");
        ServerCommunicationService.loadBrowserMigrationConf();
    }

    public static void disableSyntheticBrowserMigration(){
        RealBrowserUtil.updateBrowserMigrationConfiguration("browserMigrationEnabled","false");
        ServerCommunicationService.loadBrowserMigrationConf();
    }

    /**
     * The reverse of enableSyntheticBrowserMigration: force on, normal off, then one reload. The
     * two disable methods each clear only their own flag.
     */
    public static void enableForceSyntheticBrowserMigration(){
        RealBrowserUtil.updateBrowserMigrationConfiguration("forceBrowserMigrationEnabled","true");
        RealBrowserUtil.updateBrowserMigrationConfiguration("browserMigrationEnabled","false");
        ServerCommunicationService.loadBrowserMigrationConf();
    }

    public static void disableForceSyntheticBrowserMigration(){
        RealBrowserUtil.updateBrowserMigrationConfiguration("forceBrowserMigrationEnabled","false");
        ServerCommunicationService.loadBrowserMigrationConf();
    }

    public static void refreshBrowserDetails(){
        ServerCommunicationService.updateModuleAvailability(false,true);
    }
    /**
     * Runs through fetchAllProbeDetails and its checks, so the maps are cleared and refetched only
     * when the module is enabled and neither the six-hour nor the 24-hour skip applies.
     */
    public static void refreshProbeDetails(){
        fetchAllProbeDetails();
        EUMLog.log("default", "[ RealBrowserUtil -  RBM_MODULE - refreshProbeDetails >> probeLatestBrowserMap and  monitorVsPollerMap cleared");
    }

    // this function syncs the browserMigrationConfig details with browserMigration.conf
    public static synchronized void updateBrowserMigrationConfiguration(String key, String value) {
        String BROWSER_MIGRATION_CONF_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "browserMigration.conf";
        File l_File = new File(BROWSER_MIGRATION_CONF_PATH);
        // Opening the stream first means a missing file throws FileNotFoundException, which the
        // outer catch logs; an existing but empty file is logged and left as is. Only an existing,
        // non-empty file gets the key written.
        try (FileInputStream statusPropsIS = new FileInputStream(l_File)) {
            Properties statusProp = new Properties();
            if (l_File.exists() && l_File.length() > 0) {
                statusProp.load(statusPropsIS);
                statusProp.put(key, value);
            }else {
                EUMLog.log("default","[ RealBrowserUtil -  RBM_MODULE - updateBrowserMigrationConfiguration >> browserMigration.conf file not exist, so returning ");
                return;
            }

            // Rewrites the whole file from the loaded properties plus the one change; the method
            // is synchronized, so two calls here do not interleave their read and write.
            try (FileOutputStream statusPropsOS = new FileOutputStream(l_File, false)) {
                statusProp.store(statusPropsOS, null);
            } catch (IOException e) {
                EUMLog.log("default","[ RealBrowserUtil -  RBM_MODULE - updateBrowserMigrationConfiguration >> error occurred during writing to browserMigration.conf " + Util.getStackTrace(e));
            }
            EUMLog.log("default","[ RealBrowserUtil -  RBM_MODULE - updateBrowserMigrationConfiguration >> stored a key : value in browserMigration.conf => " + key + " : " + value);
        } catch (IOException e) {
            EUMLog.log("default","[ RealBrowserUtil -  RBM_MODULE - updateBrowserMigrationConfiguration >> error occurred during updating the browserMigration.conf " + Util.getStackTrace(e));
        }
    }

    public static List<Integer> installedBrowserListonWindows() {
        // Lazily scans the RealBrowser folder once and returns the cached result.

        // Fast path: already computed, return a defensive copy (caller may mutate).
        if (cachedWindowsBrowserList != null) {
            return new ArrayList<>(cachedWindowsBrowserList);
        }

        // Double-checked locking: ensures only one thread scans the filesystem.
        synchronized (RealBrowserUtil.class) {
            // The scan result is stored even when empty, so a machine with no browser folders is
            // scanned only once.
            if (cachedWindowsBrowserList == null) {
                cachedWindowsBrowserList = scanInstalledBrowsersOnWindows();
            }
        }

        return new ArrayList<>(cachedWindowsBrowserList);
    }

    /**
     * Scans the filesystem to discover installed Windows real-browser versions.
     * Only directories whose folder name is a pure number (digits only, e.g.
     * {@code 125}, {@code 4}) and that contain at least one jar under
     * {@code win/jars} are treated as installed browser versions. Non-numeric
     * folders are ignored, and folders that raise a security exception are skipped.
     */
    private static List<Integer> scanInstalledBrowsersOnWindows() {
        List<Integer> installedBrowserList = new ArrayList<>();
        try {
            String basePath = System.getProperty("eum.home")
                    + File.separator + "RealBrowser";
            File baseDir = new File(basePath);

            if (!baseDir.exists() || !baseDir.isDirectory()) {
                LOG.log(Level.INFO,
                        "installedBrowserListonWindows: RealBrowser directory not found at " + basePath);
                return installedBrowserList;
            }

            // listFiles returns null on an I/O error; that and an empty folder both give an empty
            // list.
            File[] versionFolders = baseDir.listFiles();
            if (versionFolders == null || versionFolders.length == 0) {
                return installedBrowserList;
            }

            // Only pure-number folder names are treated as browser version folders.
            Pattern digitsOnly = Pattern.compile("\\d+");

            // Each folder is handled in its own try, so one bad entry does not stop the scan of
            // the others.
            for (File digitFolder : versionFolders) {
                try {
                    String folderName = digitFolder.getName();
                    if (!digitFolder.isDirectory() || !digitsOnly.matcher(folderName).matches()) {
                        continue; // not a numeric browser version folder - skip
                    }

                    // A version counts only if RealBrowser/<number>/win/jars holds at least one
                    // file ending in .jar, in any letter case; an empty jars folder is skipped.
                    File winjarsDir = new File(digitFolder, "win" + File.separator + "jars");
                    if (winjarsDir.exists() && winjarsDir.isDirectory()) {
                        File[] jarFiles = winjarsDir.listFiles(
                                (dir, name) -> name != null && name.toLowerCase().endsWith(".jar"));
                        if (jarFiles != null && jarFiles.length >= 1) {
                            // Digit-only names can still overflow int, such as 99999999999;
                            // parseInt then throws and the catch below skips that folder. Leading
                            // zeros parse normally, so 0125 is listed as 125.
                            int version = Integer.parseInt(folderName);
                            installedBrowserList.add(version);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    LOG.log(Level.WARNING,
                            "installedBrowserListonWindows: skipping folder with invalid number - "
                                    + digitFolder.getName());
                } catch (SecurityException ioe) {
                    LOG.log(Level.WARNING,
                            "installedBrowserListonWindows: security exception accessing folder - "
                                    + digitFolder.getName() + " : " + ioe);
                }
            }
        } catch (SecurityException se) {
            LOG.log(Level.SEVERE, "installedBrowserListonWindows: SecurityException - " + se);
            LOG.log(Level.SEVERE, Util.getStackTrace(se));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "installedBrowserListonWindows: unexpected exception - " + e);
            LOG.log(Level.SEVERE, Util.getStackTrace(e));
        }
        return installedBrowserList;
    }

    /**
     * Loads the port file if present, or creates an empty one, sets version to port, writes the
     * whole file back and then replaces winRBMAgentSocketPorts with the written contents. An
     * IOException is printed; if it happens before the clear, the in-memory ports keep their old
     * values.
     */
    public static void updateWindowsRealBrowserAgentPort(String version, String port) {
        File propFile = new File(System.getProperty("eum.home")  + File.separator + "conf" + File.separator + "win_rbm_agent_ports.prop" );
        Properties properties = new Properties();

        try  {
            if (propFile.exists()) {
                try(FileInputStream fis = new FileInputStream(propFile)) {
                    properties.load(fis);
                }
            } else {
                propFile.createNewFile();
            }
            // Update the version and port in the properties
            properties.setProperty(version, port);

            try (FileOutputStream fos = new FileOutputStream(propFile)) {
                properties.store(fos, "Windows Real Browser Agent Ports");
            }

            winRBMAgentSocketPorts.clear();
            winRBMAgentSocketPorts.putAll(properties);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces winRBMAgentSocketPorts with the contents of the port file. A missing file returns
     * at once and leaves the map untouched; a read error leaves the map empty, since it was
     * cleared before loading. The return value is null on every path, so the ports are read from
     * the map.
     */
    public static String loadWindowsRealBrowserAgentPort() {
        File propFile = new File(System.getProperty("eum.home")  + File.separator + "conf" + File.separator + "win_rbm_agent_ports.prop" );
        Properties properties = new Properties();

        if (!propFile.exists()) {
            return null;
        }

        winRBMAgentSocketPorts.clear();
        try (FileInputStream fis = new FileInputStream(propFile)) {
            properties.load(fis);
            winRBMAgentSocketPorts.putAll(properties);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes probeLatestBrowserMap and monitorVsPollerMap from the server. It returns early
     * when the RBM module is off, when data exists and the last full fetch is under six hours old,
     * or when data exists and a migration window opened within 24 hours. Otherwise it opens a new
     * window if none is open, clears both maps and posts apiKey and getProbeDetails=true. Being
     * synchronized, two callers cannot clear and refill the maps at the same time.
     */
    public static synchronized void fetchAllProbeDetails() {
        if( !ServerCommunicationService.rbmModuleEnabled ){
            return;
        }
        if (lastFetchedProbeDetailsTime != 0 && (System.currentTimeMillis() - lastFetchedProbeDetailsTime) < PROBE_DETAILS_FETCH_INTERVAL && !probeLatestBrowserMap.isEmpty()) {
            EUMLog.log("AGENT","fetchAllProbeDetails: skipping fetch, data available and last fetched " + ((System.currentTimeMillis() - lastFetchedProbeDetailsTime) / 60000) + " minutes ago");
            return;
        }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; a start time of zero counts as no open window.
        boolean withinWindow = ServerCommunicationService.migrationStartTime != 0 && (System.currentTimeMillis() - ServerCommunicationService.migrationStartTime) < 24 * 60 * 60 * 1000L;
        if (withinWindow && !probeLatestBrowserMap.isEmpty()) {
            return;
        }
        // An expired or missing window is restarted now and written to browserMigration.conf; a
        // fetch inside an open window with an empty map keeps the existing start time.
        if (!withinWindow) {
            ServerCommunicationService.migrationStartTime = System.currentTimeMillis();
            updateBrowserMigrationConfiguration("migrationStartTime", String.valueOf(ServerCommunicationService.migrationStartTime));
        }
        // Both maps are emptied before the request; if the request or parsing fails they stay
        // empty or partly filled, and lastFetchedProbeDetailsTime keeps its old value.
        probeLatestBrowserMap.clear();
        monitorVsPollerMap.clear();
        String url = S247PollerCommunicationUtil.getPlusServerURL();
        url = url + ServerAgentConstants.ws_url;
        HttpClientInterface conn = null;
        Response rsp = null;
        try {
            conn = DataDownloader.getProxyConnection(url);

            NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");
            NVPair[] headers = new NVPair[]{noCacheNVPair};
            List<NVPair> formElements = new LinkedList<>();
            formElements.add(new NVPair("apiKey", ServerAgentConstants.getCustomerID()));
            formElements.add(new NVPair("getProbeDetails", "true"));
            rsp = conn.Post(url, formElements.toArray(new NVPair[0]), headers);

            // A null response or body leaves the text empty; JSONObject then throws on it and the
            // catch below logs the failure.
            String response = "";
            if (rsp != null) {
                byte[] wbresponse = rsp.getData();
                if (wbresponse != null) {
                    response = new String(wbresponse);
                }
            }

            JSONObject root = new JSONObject(response);
            JSONArray probes = root.getJSONArray("probes");

            for (int i = 0; i < probes.length(); i++) {
                JSONObject probe = probes.getJSONObject(i);
                // A missing probes array or a probe without URLID throws and ends the whole loop;
                // probes already processed keep their entries.
                long urlId = probe.getLong("URLID");

                JSONObject browserDetails = probe.optJSONObject("browserDetails");
                if (browserDetails == null) {
                    EUMLog.log("AGENT","fetchAllProbeDetails: browserDetails is null/missing for probe URLID=" + urlId + ", skipping");
                    // Skipping here also skips this probe's LIST, so its monitors are not mapped
                    // to it.
                    continue;
                }

                Properties props = new Properties();
                Iterator<String> keys = browserDetails.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are turned into strings so installedBrowserList can compare them with
                    // the text available.
                    String value = browserDetails.get(key).toString();
                    props.put(key, value);
                }

                // allOsVersions is true, so win- and lin- keys are both checked against the
                // probe's details regardless of this agent's own OS.
                ArrayList<Integer> availableBrowserLists = RealBrowserUtil.installedBrowserList(props, true);
                // Sorted ascending, the last entry is the newest version: [35, 101, 125] stores
                // 125. A probe with no recognised browser gets no entry.
                Collections.sort(availableBrowserLists);
                if (!availableBrowserLists.isEmpty()) {
                    probeLatestBrowserMap.put(urlId, availableBrowserLists.get(availableBrowserLists.size() - 1));
                }

                JSONArray listArray = probe.optJSONArray("LIST");
                if (listArray != null) {
                    for (int j = 0; j < listArray.length(); j++) {
                        JSONObject monitorObj = listArray.getJSONObject(j);
                        // Every monitorkey in the probe's LIST gains this probe's URLID; a monitor
                        // listed by several probes collects all of them.
                        String mid = monitorObj.getString("monitorkey");
                        monitorVsPollerMap.computeIfAbsent(mid, k -> new HashSet<>()).add(urlId);
                    }
                }
            }
            lastFetchedProbeDetailsTime = System.currentTimeMillis();
        } catch (Exception e) {
            EUMLog.log("AGENT","fetchAllProbeDetails failed: " + Util.getStackTrace(e));
        } finally {
            try {
                if (conn != null) {
                    // The connection is shut down on every outcome, and errors while shutting it
                    // down are ignored.
                    conn.shutdown("probe");
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * True when every probe of the monitor that has a known latest version reports the same one;
     * probes missing from probeLatestBrowserMap are ignored, and a monitor none of whose probes
     * has a known version is approved. Probes with 125, 125 and unknown give true; 125 and 101
     * give false.
     */
    public static boolean isMigrationApprovedByAllPollers(String mid){
        Set<Long> mappedPollers = monitorVsPollerMap.get(mid);
        boolean monitorReadyForMigration = true;
        if(mappedPollers!= null){
            Integer prevBrowserVersion = null;
            for (Long probeId: mappedPollers) {
                    Integer latestBrowserVersionAvaiable = probeLatestBrowserMap.get(probeId);
                    if(latestBrowserVersionAvaiable!= null) {
                        if(prevBrowserVersion == null){
                            prevBrowserVersion = latestBrowserVersionAvaiable;
                        }else if(!prevBrowserVersion.equals(latestBrowserVersionAvaiable)){
                            monitorReadyForMigration = false;
                        }
                    }
            }
        }else {
            // A monitor missing from monitorVsPollerMap is recorded in
            // unAvailableMonitorsinPollerMap, then gets one refetch and one recursive retry; the
            // record stops further recursion, so a monitor still missing then, or on a later call,
            // is refused. The refetch may itself be skipped by the time checks in
            // fetchAllProbeDetails.
            if(!unAvailableMonitorsinPollerMap.contains(mid)){
                unAvailableMonitorsinPollerMap.add(mid);
                fetchAllProbeDetails();
                monitorReadyForMigration = isMigrationApprovedByAllPollers(mid);
            }else
                monitorReadyForMigration = false;
        }
        return monitorReadyForMigration;
    }

    /**
     * A browser failure is any of the three listed constants or any code from 45001 through 45011
     * inclusive.
     */
    public static boolean isBrowserFailureErrorCode(int error_code){
        return error_code == Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR ||
                error_code == Constants.REALBROWSER_INSTANCE_ERROR ||
                error_code == Constants.NO_RESPONSE_FROM_DC ||
                (error_code >= 45001 && error_code <= 45011);
    }

    /**
     * Gives the collector for monitorType five fresh, empty version sets, marks its browser
     * properties as read and fills the sets from the configuration files. SAAS_APPLICATION shares
     * the real-browser path and codes; a type other than REALBROWSER, SAAS_APPLICATION or HOMEPAGE
     * changes nothing. Only indexes 1 to 3 are filled by updateAvailableBrowsers.
     */
    public static void initializeBrowserSwitching(String monitorType) {
        // these array index denotes what version actually needs to be used
        List<SortedSet<Integer>> availableBrowserVersions = new ArrayList<>(5);
        for(int i = 0; i<= 4; i++) {
            // TreeSet in descending order so the latest available browser version comes first
            availableBrowserVersions.add(new TreeSet<>(Comparator.reverseOrder()));
        }

        if(monitorType.equals("REALBROWSER") || monitorType.equals("SAAS_APPLICATION")) {
            RealBrowserDataCollector.availableBrowserVersions = availableBrowserVersions;
            RealBrowserDataCollector.isBrowserPropRead = true;
            RealBrowserUtil.getAvailableBrowserVersion("REALBROWSER");
        }else if(monitorType.equals("HOMEPAGE")) {
            GeckoDataCollector.availableBrowserVersions = availableBrowserVersions;
            GeckoDataCollector.isBrowserPropRead = true;
            RealBrowserUtil.getAvailableBrowserVersion("HOMEPAGE");
        }
    }

    /**
     * Same wait with isMonitorAddedInTheQueue false, so real-browser and SaaS requests return the
     * queued response at once.
     */
    public static Map waitForDataCollectionToFinish(String module, String monitorType, String logId, String queueId, int counter, QueueManager queue, boolean isRetry ){
        return waitForDataCollectionToFinish(module,monitorType,logId,queueId,false,counter,queue,isRetry);
    }

    /**
     * Waits for a queued data-collection request and then returns queue.getResponse for it.
     * Real-browser and SaaS monitors not yet added to the queue skip the wait. Other requests are
     * polled every 2.5 seconds for up to 2 * counter - 1 rounds, so counter 12 allows 23 sleeps,
     * 57.5 seconds, while counter 0 or less skips polling. The response is returned whether or not
     * the request completed, and a Throwable is only logged.
     */
    public static Map waitForDataCollectionToFinish(String module, String monitorType, String logId, String queueId,
                                                           Boolean isMonitorAddedInTheQueue, int counter, QueueManager
                                                                   queue, boolean isRetry
                                                           )
    {
        try {
            long startTime = System.currentTimeMillis();
            if((monitorType.equals("REALBROWSER") || monitorType.equals("SAAS_APPLICATION")) && !isMonitorAddedInTheQueue) {
                return queue.getResponse(queueId);
            }else {
                int milliCounter = counter * 2; // Since each time will sleep 2500 milliseconds
                for(int i = 1 ; i < milliCounter; i++) {
                    if(i % 4 == 0)// check for every 10 seconds
                        EUMLog.log(module,"["+logId+"]"+monitorType+" is waiting for response from QueueManager "+i+" Timestamp "+System.currentTimeMillis());
                    // Completion is checked before each sleep, so a request that is already
                    // complete returns without sleeping.
                    if(queue.isRequestComplete(queueId)) {
                        break;
                    }
                    // An interrupted sleep ends the wait and keeps the thread's interrupt.
                    try {
                        Thread.sleep(2500);
                    }catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }

                }
                EUMLog.log(module,"["+logId+"]"+monitorType+" GD Stats - Time taken in waitForDataCollectionToFinish "+(System.currentTimeMillis()- startTime)+" Timestamp "+System.currentTimeMillis());
            }
        }catch (Throwable th) {
            EUMLog.log(module,"["+logId+"]"+monitorType+"Unexpected throwable exception "+th);
        }
        // Reached after completion, a timeout, an interruption or a logged Throwable alike.
        return queue.getResponse(queueId);
    }

}

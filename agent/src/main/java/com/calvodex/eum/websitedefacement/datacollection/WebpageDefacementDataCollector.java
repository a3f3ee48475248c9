/*
 * Detects changes to a monitored web page by rendering it in a headless browser, comparing the
 * rendered DOM with a stored reference copy, and reporting the result as a map plus an XML
 * fragment. startDatacollection (or discover, which first sets isDiscovery) runs setProperties,
 * then doDataCollection, then getResponseInMap; these steps share state only through instance
 * fields, and lists such as fileNames, domainNames and defacementErrorCode are never cleared, so
 * each instance serves one call. doDataCollection gets the reference through
 * getReferenceFileContent and readFileFromServer, diffs it with XMLDiffGenerator, scores text and
 * element changes against thresholds, and uploads result and reference files through
 * WebsiteDefacementUtil.storeResponseInDFS. Changes to the reference location, thresholds and
 * domain list are returned as UPDATE-MAPPER-CONFIG elements so that the next run uses them.
 */
package com.calvodex.eum.websitedefacement.datacollection;

import static com.calvodex.eum.websitedefacement.WebsiteDefacementUtil.DEFACEMENT_DIRECTORY;
import static com.calvodex.eum.websitedefacement.WebsiteDefacementUtil.log;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.websitedefacement.PuppeteerExecutor;
import com.calvodex.eum.websitedefacement.WebsiteDefacementUtil;
import com.calvodex.eum.websitedefacement.XMLDiffGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * datacollector class for Website Defacement plugin.
 */
public class WebpageDefacementDataCollector implements DiscoveryInterface {

    /**
     * Identifiers read from config; besides appearing in log lines they name every local file,
     * e.g. monitor 10, link 20 and location 1 give the prefix "10_20_1_".
     */
    private String monitorid = "";
    private String linkid = "";
    /**
     * Working folder for rendered pages, the stats JSON, browser side files and downloaded
     * references; every name built below is appended to it directly, so it must keep its trailing
     * separator.
     */
    private static final String DEFACEMENT_RESPONSE_DIRECTORY = DEFACEMENT_DIRECTORY + "temp_response"
            + File.separator;

    /**
     * Properties file read in setProperties for the suffixes of the browser side files, and also
     * passed to the browser script as an argument.
     */
    private String propsFile = System.getProperty("eum.home") + File.separator + "conf" + File.separator
            + "defacement.properties";
    /**
     * Credentials and cluster name forwarded with every upload and, on remote agents, with the
     * reference download.
     */
    private String userid = "";
    private String apiKey = "";
    private String clusterName = "";
    /**
     * Selects how readFileFromServer gets the reference: an HTTP POST when true, the reflective
     * DFSUtil call when false; it is also forwarded to storeResponseInDFS.
     */
    private boolean isRemoteAgent = Boolean.FALSE;
    /**
     * Set only by discover; it makes doDataCollection take a fresh page as the reference and skip
     * the comparison, and it forces lastUpdatedTime to collectionTime.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * When true, the domain list is recomputed on every run even if one is configured.
     */
    private boolean discoverDomains = Boolean.FALSE;
    /**
     * 0 means a defacement was found; every other outcome, including load and reference errors,
     * leaves it at 1 and uses errorCode to tell them apart.
     */
    private int availability = 1;
    private int errorCode = 0;
    /**
     * Distinct detail codes for what changed; contains checks keep each code once, and script
     * codes are removed again when the script percentage stays within its threshold.
     */
    private ArrayList<Integer> defacementErrorCode = new ArrayList<Integer>();
    /**
     * Defaults to construction time but is replaced by the "ct" config value; it names the fresh
     * files and becomes the new lastUpdatedTime when the reference is replaced.
     */
    private Long collectionTime = System.currentTimeMillis();
    private boolean isProxyRequired = Boolean.FALSE;
    private String proxyHost = "";
    /**
     * Default used only when isProxyRequired is true and no proxyPort is given; when no proxy is
     * required, this value and the empty proxy fields are still passed to the browser script.
     */
    private int proxyPort = 3128;
    private String proxyUsername = "";
    private String proxyPassword = "";
    /**
     * Trimmed basic-auth credentials passed to the browser script.
     */
    private String basicAuthUsername = "";
    private String basicAuthPassword = "";
    private String locationId = "";

    /**
     * Location of the reference page in DFS; a value not ending in ".html" names a zip that
     * readFileFromServer downloads and deleteFiles later removes. Both fields are overwritten when
     * a new reference is uploaded and are then reported back.
     */
    private String controlXMLPath = "";
    private String controlXMLBlockID = "";
    /**
     * Path of the freshly rendered page, named with collectionTime; getDOMOutputUsingPuppeteer
     * reads the page from here through the executor.
     */
    private String testXMLPath = "";
    private String screenshotPath = "";
    /**
     * Stays empty until writeJSONFile sets it, which only happens when a change is uploaded.
     */
    private String jsonStatFilePath = "";
    private String testXML = "";
    /**
     * W3C DOMs of the reference page and the fresh page, built by getDomDoc; either one is null if
     * parsing failed.
     */
    private Document controlXMLDoc = null;
    private Document testXMLDoc = null;

    private String url = "";

    /**
     * Filled from XMLDiffGenerator; each Properties entry carries "type", "controlNode",
     * "testNode" and, for elements, "nodeName", and types 1 and 0 select the modified and added
     * error codes.
     */
    private ArrayList<Properties> modifiedElementDetails = new ArrayList<Properties>();
    private ArrayList<Properties> modifiedTextDetails = new ArrayList<Properties>();
    /**
     * When true, a zero threshold stays at zero instead of being learned from the current
     * percentage.
     */
    private Boolean updateType = Boolean.FALSE;
    /**
     * Comma-separated domains taken from config or from getDomainsList; when newly discovered, the
     * list is reported back under "domainList".
     */
    private String domainList;
    /**
     * Domain patterns handed to the diff: the trusted list as given, custom domains reduced to a
     * "(.*)" pattern, and each entry of domainList not already present.
     */
    ArrayList<String> domainNames = new ArrayList<String>();
    /**
     * Passed in through config and, on site scans, replaced by the result of
     * WebpageContentDataCollector.webPageContentScan; it is returned in responseMap as is.
     */
    HashMap htmlBasedAssertions = new HashMap();

    /**
     * Running total filled by the recursive getTextNodeCount; it is never reset, so the count is
     * taken once per instance.
     */
    private int textNodeCount = 0;

    //Percentage modification values
    private int textPercentageModification = 0;
    /**
     * Rounded-up percentages from computeElementPercentageModified, each left at 0 when no element
     * of that kind changed; all of them are reported in the Url element.
     */
    private int scriptPercentageModification = 0;
    private int anchorPercentageModification = 0;
    private int imgPercentageModification = 0;
    private int linkPercentageModification = 0;
    private int iframePercentageModification = 0;

    //Percentage modification threshold values
    private int textThresholdPercentage = 0;
    /**
     * A threshold of 0 with updateType false is replaced by the first non-zero percentage seen,
     * and the new value is reported back so that later runs compare against it.
     */
    private int scriptThresholdPercentage = 0;

    //DFS related attributes
    private String dfsBlockId = "";
    /**
     * Where this run's result bundle was stored, or the reference location when nothing changed;
     * reported as dfsBlockId and dfsFilePath.
     */
    private String dfsFilePath = "";
    /**
     * Local copy of the reference, named with lastUpdatedTime, e.g. "10_20_1_1000.html", while the
     * fresh page uses collectionTime, e.g. "10_20_1_2000.html"; the two names match when both
     * times are equal.
     */
    private String localXMLFilePath = "";
    private String localXMLFolderPath = "";
    private String localFilePath = "";
    /**
     * Time of the run whose page is the current reference; it selects localXMLFilePath and is
     * reported back after the reference is replaced.
     */
    private Long lastUpdatedTime;

    //Update related attributes
    private boolean updateRespFile = Boolean.FALSE;
    /**
     * Each flag adds UPDATE-MAPPER-CONFIG elements in getResponseInMap; updateDetails instead
     * allows the defacementErrorCode attribute.
     */
    private boolean updateTextPercentage = Boolean.FALSE;
    private boolean updateScriptPercentage = Boolean.FALSE;
    private boolean updateDetails = Boolean.FALSE;
    private boolean updateDomainList = Boolean.FALSE;
    private String postURL = "";
    private String idcLocURL = "";

    //Change related attributes
    private JSONObject modificationDetails = new JSONObject();
    /**
     * Per-category results reported in the Url element; linkModified also forces an upload, even
     * though link changes do not count as a defacement.
     */
    private Boolean textModified = Boolean.FALSE;
    private Boolean scriptModified = Boolean.FALSE;
    private Boolean anchorModified = Boolean.FALSE;
    private Boolean linkModified = Boolean.FALSE;
    private Boolean imgModified = Boolean.FALSE;
    private Boolean iframeModified = Boolean.FALSE;
    /**
     * Counts changed categories among script, anchor, img and iframe; links are left out, so link
     * changes alone keep availability at 1.
     */
    private int elementsModifiedCount = 0;
    private double pageSize = 0;
    private int currentstatus = 1;

    /**
     * Only gates the start and end log lines; the other log calls run regardless.
     */
    private Boolean printlogs = Boolean.FALSE;
    /**
     * Files for the next upload; writeJSONFile and getResponseZipFile append to it, and a single
     * entry is uploaded directly while two or more are zipped.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();
    /**
     * Text under these parent elements is not counted by getTextNodeCount.
     */
    private static ArrayList<String> excludeElements = new ArrayList(
            Arrays.asList("script", "style"));

    private static final ArrayList<String> DEFACEMENT_TRUSTED_DOMAINS = new ArrayList(
            Arrays.asList("(.*).google.com"));

    /**
     * Filled only by getResponseInMap, so it stays empty when setProperties throws.
     */
    private HashMap responseMap = new HashMap();

    /**
     * Lower-cased and checked with contains, so "text,image" enables the text and image checks; an
     * empty value enables every check.
     */
    private String defacementTypes = "";
    private String ignoredDomains = "";
    /**
     * Defaults used as suffixes; setProperties prefixes each one with localFilePath, so ".png"
     * becomes, for example, "10_20_1_2000.png" in the working folder.
     */
    private String networkFile = ".json";
    private String domainFile = ".txt";
    private String imgFile = ".png";

    /**
     * Node path looked up by monitor id and passed to the browser script.
     */
    private String nodePath = "";

    /**
     * Passed to WebsiteDefacementUtil.useDockerFlow, which decides whether executePuppeteer is
     * launched locally.
     */
    private int browserMode = 3;

    /**
     * Used to launch the script, to read the rendered HTML and then its size, and to read the
     * domains; getHTMLSize is called right after getHTMLContent on this same instance.
     */
    private PuppeteerExecutor executor = new PuppeteerExecutor();
    /**
     * Selects product-specific server paths and enables webPageContentScan on the rendered HTML.
     */
    private boolean isSiteScan = false;
    /**
     * start dataCollection based on hashtable configuration and get response in HashMap.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Any exception thrown from these steps is logged here; the map is still returned, holding
        // only what getResponseInMap added before the failure, if anything.
        try {
            // Must run first, because every file name and URL used later is built from its values.
            setProperties(config);
            if (printlogs) {
                log(monitorid + "_" + linkid + "Website Defacement DataCollection started ");
            }
            doDataCollection();
            getResponseInMap();
        } catch (Exception ex) {
            WebsiteDefacementUtil.log(monitorid + "_" + linkid + "Exception occured in Webpage Defacement datacollector ",
                    ex);
        }
        if (printlogs) {
            log(monitorid + "_" + linkid + "Website Defacement DataCollection Ended ");
        }
        return responseMap;
    }

    private void setProperties(Hashtable config) {

        // Read before the URLs are built, since getProductSpecificPath depends on it.
        isSiteScan = Util.getBooleanValue(Util.getProperty(config, "siteScan", "false"), false);
        monitorid = Util.getProperty(config, "monitorid", monitorid);
        linkid = Util.getProperty(config, "linkid", linkid);
        userid = Util.getProperty(config, "uid", userid);
        apiKey = Util.getProperty(config, "api", apiKey);
        clusterName = Util.getProperty(config, "s247CN", clusterName);
        url = Util.getProperty(config, "a", url);
        // Taken straight from the table rather than through Util.getProperty because the value is
        // a map, not a string.
        htmlBasedAssertions = (HashMap)config.get("htmlBasedAssertions");
        ignoredDomains = Util.getProperty(config, "ignoredDomains", ignoredDomains);

        // The parseInt and parseLong calls here and below throw on non-numeric config values;
        // startDatacollection then catches the exception and returns an empty response map.
        currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", "" + currentstatus));

        isRemoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
        discoverDomains = Boolean.valueOf(Util.getProperty(config, "discoverDomains", String.valueOf(Boolean.FALSE)));
        printlogs = Boolean.valueOf(Util.getProperty(config, "printlogs", String.valueOf(Boolean.FALSE)));

        isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.FALSE)));
        if (isProxyRequired) {
            proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
            proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", "" + proxyPort));
            proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
            proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
        }

        locationId = Util.getProperty(config, "locid", "1");

        // lastUpdatedTime below falls back to this value, so "ct" must be read first.
        collectionTime = Long.parseLong(Util.getProperty(config, "ct", "" + collectionTime));

        basicAuthUsername = StringUtils.trim(Util.getProperty(config, "un", basicAuthUsername));
        basicAuthPassword = StringUtils.trim(Util.getProperty(config, "ps", basicAuthPassword));

        textThresholdPercentage = Integer.parseInt(Util.getProperty(config, "textModificationThreshold", "0"));
        scriptThresholdPercentage = Integer.parseInt(Util.getProperty(config, "scriptModificationThreshold", "0"));

        browserMode = Integer.parseInt(Util.getProperty(config, "browserMode", "3"));

        lastUpdatedTime = Long.parseLong(Util.getProperty(config, "lastUpdatedTime", "0"));
        // On discovery, or when no reference time is configured, this run's page is taken as the
        // reference, so localXMLFilePath and testXMLPath get the same name.
        if (isDiscovery || lastUpdatedTime == 0) {
            lastUpdatedTime = collectionTime;
        }

        postURL = "https://" + Util.getProperty(config, "postUrl", postURL);
        idcLocURL = postURL + WebsiteDefacementUtil.getProductSpecificPath("/app/receivemultipartdata",isSiteScan);

        controlXMLPath = Util.getProperty(config, "ref_filepath", controlXMLPath);
        controlXMLBlockID = Util.getProperty(config, "ref_blockid", controlXMLBlockID);

        updateType = Boolean.valueOf(Util.getProperty(config, "updateType", ""));
        domainList = Util.getProperty(config, "domainList", "");
        String trustedDomains = Util.getProperty(config, "trustedDomains", "");
        // Each entry of the comma-separated list is added as given, duplicates included.
        domainNames.addAll(
                new ArrayList<String>(Arrays.asList(trustedDomains.split(","))));
        String customDomainList = Util.getProperty(config, "customDomainList", "");
        for (String customDomain : customDomainList.split(",")) {
            if (customDomain.indexOf("://") > -1) {
                customDomain = customDomain.split("/")[2];
            }
            if (customDomain.split("\\.").length > 2) {
                customDomain = "(.*)" + customDomain.substring(customDomain.indexOf('.'));
            }
            if (!customDomain.isEmpty() && !domainNames.contains(customDomain)) {
                domainNames.add(customDomain);
            }
        }

        defacementTypes = Util.getProperty(config, "defacementTypes", defacementTypes).toLowerCase();
        // These paths depend on lastUpdatedTime and collectionTime, so they are built only after
        // both are final.
        localXMLFolderPath = monitorid + "_" + linkid + "_" + locationId + "_" + lastUpdatedTime;
        localFilePath = DEFACEMENT_RESPONSE_DIRECTORY + monitorid + "_" + linkid + "_" + locationId + "_" + collectionTime;
        testXMLPath = localFilePath + ".html";
        localXMLFilePath = DEFACEMENT_RESPONSE_DIRECTORY + localXMLFolderPath + ".html";

        // Each suffix can be overridden in the properties file; all side-file names share
        // localFilePath, so deleteFiles can remove them by name.
        Properties defacementProps = Util.getFileAsProperties(propsFile);
        imgFile = localFilePath + defacementProps.getProperty("defacement.browser.image", imgFile);
        networkFile = localFilePath + defacementProps.getProperty("defacement.browser.network",networkFile);
        domainFile = localFilePath + defacementProps.getProperty("defacement.browser.domains",domainFile);
        // Long.parseLong also throws here when monitorid is not numeric.
        nodePath = WebsiteDefacementUtil.getNodePath(Long.parseLong(monitorid));
    }

    /**
     * compares control XML with test XML.
     */
    public void doDataCollection() {
        try {
            String controlXML = "";
            // With a configured reference the page is compared against it; otherwise the else
            // branch makes this run's page the reference.
            if (!isDiscovery && !controlXMLPath.isEmpty() && !controlXMLBlockID.isEmpty()) {
                // A null result passes through; only an empty string stops the run here, with
                // availability 1 and the reference-not-found code, before any browser run or file
                // cleanup.
                controlXML = getReferenceFileContent();
                if (controlXML != null) {
                    if (controlXML.isEmpty()) {
                        errorCode = Constants.DEFACEMENT_REFERENCE_FILE_NOT_FOUND;
                        availability = 1;
                        return;
                    }

                }
                // When useDockerFlow is true, no local script is launched here; the HTML is still
                // read through the executor from testXMLPath.
                if(!WebsiteDefacementUtil.useDockerFlow(browserMode))    //use local puppeteer java api
                    executePuppeteer();

            } else {
                //Get web page source as control XML
                // write controlXML to a file and send that file to DFS
                boolean useDocker = WebsiteDefacementUtil.useDockerFlow(browserMode);
                if(!useDocker)  //use local puppeteer java api
                    executePuppeteer();
                // Reads the HTML at testXMLPath and records pageSize.
                controlXML = getDOMOutputUsingPuppeteer();
                // Site scans also run content assertions on the same HTML, and the returned map
                // replaces htmlBasedAssertions.
                if(isSiteScan && controlXML != null && controlXML.length() > 0)
                {
                	HashMap config = new HashMap();
                	config.put("localfilepath", localFilePath);
                	htmlBasedAssertions = WebpageContentDataCollector.webPageContentScan(url, controlXML, htmlBasedAssertions, config);
                }
                // The literal "Error loading page." is treated like a blank page; side files are
                // deleted before returning.
                if (StringUtils.isBlank(controlXML) || controlXML.equals("Error loading page.")) {
                    pageSize = 0;
                    errorCode = Constants.DEFACEMENT_PAGE_LOADING_ERROR;
                    availability = 1;
                    deleteFiles();
                    String flowName = useDocker ? "Playwright (docker batch)" : "Puppeteer"; //No I18N
                    log(monitorid + "_" + linkid + " Unable to get response using "+flowName); //No I18N
                    return;
                }

                // fileNames is still empty at this point, so getResponseZipFile returns
                // testXMLPath itself and the page is uploaded without zipping.
                String respZipFileName = getResponseZipFile();
                File respZipFile = new File(respZipFileName);
                Hashtable dfsResp = WebsiteDefacementUtil
                        .storeResponseInDFS(respZipFile, userid, linkid, locationId, collectionTime,
                                idcLocURL, isRemoteAgent, apiKey, clusterName, (24));

                // Keys missing from the upload reply leave the previous reference location in
                // place; updateRespFile is set anyway, so the location and lastUpdatedTime are
                // reported.
                if (dfsResp != null) {
                    Object obj = null;
                    obj = dfsResp.get("blockID");
                    if (obj != null) {
                        controlXMLBlockID = obj.toString();
                    }
                    obj = dfsResp.get("filePath");
                    if (obj != null) {
                        controlXMLPath = obj.toString();
                    }
                }
                updateRespFile = Boolean.TRUE;
                lastUpdatedTime = collectionTime;
            }

            // Domains are rediscovered when requested, when none are stored, on discovery, or when
            // no reference location is configured; the host is taken from url, and if url cannot
            // be parsed the whole string is passed on.
            if (discoverDomains || domainList.isEmpty() || isDiscovery || (controlXMLPath
                    .isEmpty() || controlXMLBlockID.isEmpty())) {
                String domain = url;
                try{
                    domain = new URL(url).getHost();
                }
                catch (Exception ex){}
                // Reads the domain file written by the browser run; an empty result leaves
                // updateDomainList false, so nothing is reported.
                domainList = getDomainsList(domain);
                if (!domainList.isEmpty()) {
                    updateDomainList = Boolean.TRUE;
                }
            }

            if (!isDiscovery) {
                // The reference DOM comes from the local copy, which is written by
                // readFileFromServer, left from an earlier run, or, when both names match, the
                // page just rendered.
                controlXMLDoc = getDomDoc(new File(localXMLFilePath));
                // executePuppeteer is not called again; the executor is asked again for the
                // content at testXMLPath, which also refreshes pageSize.
                testXML = getDOMOutputUsingPuppeteer();
                if(isSiteScan && testXML != null && testXML.length() > 0)
                {
                	HashMap config = new HashMap();
                	config.put("localfilepath", localFilePath);
                	htmlBasedAssertions = WebpageContentDataCollector.webPageContentScan(url, testXML, htmlBasedAssertions, config);
                }
                if (StringUtils.isBlank(testXML) || testXML.equals("Error loading page.")) {
                    pageSize = 0;
                    errorCode = Constants.DEFACEMENT_PAGE_LOADING_ERROR;
                    availability = 1;
                    log(monitorid + "_" + linkid + "Error loading page.");
                } else {
                // Reset to 1 before the checks below, which set it to 0 only for a change above
                // threshold.
                availability = 1;
                // If parsing fails, testXMLDoc is null and the comparison is skipped, leaving
                // availability at 1.
                testXMLDoc = getDomDoc(new File(testXMLPath));
                if (testXMLDoc != null) {
                    //Compare Test XML File with local XML file
                    XMLDiffGenerator xmlDiff = new XMLDiffGenerator(controlXMLDoc, testXMLDoc);
                    // Merges the stored or discovered domains into domainNames, so the diff
                    // receives every allowed domain.
                    if(domainList != null)
                    {
                    for(String domain : domainList.split(","))
                    {
                        if(!domainNames.contains(domain)) {
                            domainNames.add(domain);
                        }
                    }
                    }
                    xmlDiff.setDomainList(domainNames);
                    // Text is checked only when defacementTypes enables it; the element checks
                    // always run and filter by category inside findElementDefacementStatus.
                    if (defacementTypes.isEmpty() || defacementTypes.contains("text")) {
                        xmlDiff.findModifiedTextContent();
                        modifiedTextDetails = xmlDiff.getModifiedTextDetails();
                        findTextDefacementStatus();
                    }
                    xmlDiff.findModifiedElements();
                    // Runs between findModifiedElements and getModifiedElementDetails, so anything
                    // it changes in the diff's element details shows up in what is read next.
                    xmlDiff.ignoreInlineScriptOrderChanges();

                    modifiedElementDetails = xmlDiff.getModifiedElementDetails();
                    findElementDefacementStatus(defacementTypes);


                    // A link change alone also triggers the upload, although it leaves
                    // availability at 1.
                    if (availability == 0 || linkModified) {
                        // Adds the stats JSON to fileNames, so getResponseZipFile sees it
                        // alongside testXMLPath and builds a zip.
                        writeJSONFile();

                        String respZipFileName = getResponseZipFile();
                        File respZipFile = new File(respZipFileName);

                        // Stores the result bundle; its location is reported as dfsBlockId and
                        // dfsFilePath.
                        Hashtable dfsResp = WebsiteDefacementUtil.storeResponseInDFS(respZipFile, userid, linkid,
                                locationId, collectionTime, idcLocURL,
                                isRemoteAgent, apiKey, clusterName, (12));

                        if (dfsResp != null) {
                            Object obj = null;
                            obj = dfsResp.get("blockID");
                            if (obj != null) {
                                dfsBlockId = obj.toString();
                            }
                            obj = dfsResp.get("filePath");
                            if (obj != null) {
                                dfsFilePath = obj.toString();
                            }
                        }

                        updateDetails = Boolean.TRUE;

                        // When the reference was not already replaced in this run, the changed
                        // page is uploaded as the new reference, so the next run compares against
                        // this run's page rather than the older one.
                        if (!updateRespFile)
                        {
                            Hashtable dfsResp_File = WebsiteDefacementUtil
                                    .storeResponseInDFS(new File(testXMLPath), userid, linkid, locationId, System.currentTimeMillis(),
                                            idcLocURL, isRemoteAgent, apiKey, clusterName, (24));

                            if (dfsResp_File != null) {
                                Object obj = null;
                                obj = dfsResp_File.get("blockID");
                                if (obj != null) {
                                    controlXMLBlockID = obj.toString();
                                }
                                obj = dfsResp_File.get("filePath");
                                if (obj != null) {
                                    controlXMLPath = obj.toString();
                                }
                            }
                            updateRespFile = Boolean.TRUE;
                            lastUpdatedTime = collectionTime;
                        }
                        // Removes the uploaded bundle; the changed page itself is handled by
                        // deleteFiles according to updateRespFile.
                        deleteFile(respZipFile);
                    } else if (availability == 1) {
                        dfsBlockId = controlXMLBlockID;
                        dfsFilePath = controlXMLPath;
                    }

                }
                }

            }

            // Not reached on the early returns above, which either do their own cleanup or none.
            deleteFiles();
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + "Exception occured while doing data collection : ", ex);
        }
    }

    /**
     * Sorts each diff entry by nodeName into script, a, link, img and iframe groups, skipping
     * categories that defacementTypes excludes; the two if chains are independent, but a node name
     * matches at most one branch. Type 1 adds the category's modified code and type 0 its added
     * code, each once; link entries add no code. Each group's percentage is taken against the
     * number of such tags in the fresh page. Only scripts are compared with a threshold; any
     * anchor, img or iframe change counts at once, and any counted group sets availability 0 with
     * the page-modified code.
     */
    private void findElementDefacementStatus(String defacementTypes) {
        JSONArray scriptElements = new JSONArray();
        JSONArray imgElements = new JSONArray();
        JSONArray anchorElements = new JSONArray();
        JSONArray iframeElements = new JSONArray();
        JSONArray linkElements = new JSONArray();
        try {
            for (Properties element : modifiedElementDetails) {
                // A missing or unparsable type becomes -1, so the entry is recorded without adding
                // an error code.
                int type = Util.parseInt(Util.getProperty(element, "type", "-1"), -1);
                String testNode = StringUtils.trim(Util.getProperty(element, "testNode", ""));
                String controlNode = StringUtils.trim(Util.getProperty(element, "controlNode", ""));
                String nodeName = StringUtils.trim(Util.getProperty(element, "nodeName", ""));

                JSONObject tempObj = new JSONObject();
                tempObj.put("type", type);
                tempObj.put("oldValue", controlNode);
                tempObj.put("newValue", testNode);
                tempObj.put("nodeName", nodeName);

                if (nodeName.equals("script") && (defacementTypes.isEmpty() || defacementTypes.contains("script"))) {
                    if (type == 1 && !defacementErrorCode.contains(Constants.DEFACEMENT_SCRIPT_MODIFIED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_SCRIPT_MODIFIED);
                    } else if (type == 0 && !defacementErrorCode.contains(Constants.DEFACEMENT_SCRIPT_ADDED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_SCRIPT_ADDED);
                    }
                    scriptElements.put(tempObj);
                } else if (nodeName.equals("a") && (defacementTypes.isEmpty() || defacementTypes.contains("anchor"))) {
                    if (type == 1 && !defacementErrorCode.contains(Constants.DEFACEMENT_ANCHOR_MODIFIED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_ANCHOR_MODIFIED);
                    } else if (type == 0 && !defacementErrorCode.contains(Constants.DEFACEMENT_ANCHOR_ADDED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_ANCHOR_ADDED);
                    }
                    anchorElements.put(tempObj);
                }
                if (nodeName.equals("link") && (defacementTypes.isEmpty() || defacementTypes.contains("link"))) {
                    linkElements.put(tempObj);
                } else if (nodeName.equals("img") && (defacementTypes.isEmpty() || defacementTypes.contains("image"))) {
                    if (type == 1 && !defacementErrorCode.contains(Constants.DEFACEMENT_IMG_MODIFIED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_IMG_MODIFIED);
                    } else if (type == 0 && !defacementErrorCode.contains(Constants.DEFACEMENT_IMG_ADDED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_IMG_ADDED);
                    }
                    imgElements.put(tempObj);
                } else if (nodeName.equals("iframe") && (defacementTypes.isEmpty() || defacementTypes.contains("iframe"))) {
                    if (type == 1 && !defacementErrorCode.contains(Constants.DEFACEMENT_IFRAME_MODIFIED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_IFRAME_MODIFIED);
                    } else if (type == 0 && !defacementErrorCode.contains(Constants.DEFACEMENT_IFRAME_ADDED)) {
                        defacementErrorCode.add(Constants.DEFACEMENT_IFRAME_ADDED);
                    }
                    iframeElements.put(tempObj);
                }
            }

            // Example: 3 changed out of 40 script tags gives 7.5, rounded up to 8. With a stored
            // threshold of 0, the threshold is learned as 8, the check 8 > 8 fails, and no script
            // defacement is reported this run; next run, 4 of 40 gives 10 > 8 and scripts count as
            // modified.
            if (scriptElements.length() > 0) {
                scriptPercentageModification = computeElementPercentageModified("script",
                        scriptElements.length());

                if (scriptPercentageModification > 0 && scriptThresholdPercentage == 0 && !updateType) {
                    scriptThresholdPercentage = scriptPercentageModification;
                    updateScriptPercentage = Boolean.TRUE;
                }

                if (scriptPercentageModification > scriptThresholdPercentage) {

                    scriptModified = Boolean.TRUE;
                    elementsModifiedCount++;
                    modificationDetails.put("scriptElements", scriptElements);
                }
                else
                {
                    // Below the threshold, the script codes added in the loop are withdrawn, so
                    // only categories that count remain in defacementErrorCode.
                    if(defacementErrorCode.contains(Constants.DEFACEMENT_SCRIPT_MODIFIED))
                        defacementErrorCode.remove(Integer.valueOf(Constants.DEFACEMENT_SCRIPT_MODIFIED));
                    if(defacementErrorCode.contains(Constants.DEFACEMENT_SCRIPT_ADDED))
                        defacementErrorCode.remove(Integer.valueOf(Constants.DEFACEMENT_SCRIPT_ADDED));
                }
            }
            if (anchorElements.length() > 0) {
                anchorModified = Boolean.TRUE;
                anchorPercentageModification = computeElementPercentageModified("a",
                        anchorElements.length());
                elementsModifiedCount++;
                modificationDetails.put("anchorElements", anchorElements);
            }
            if (imgElements.length() > 0) {
                imgModified = Boolean.TRUE;
                imgPercentageModification = computeElementPercentageModified("img",
                        imgElements.length());
                elementsModifiedCount++;
                modificationDetails.put("imgElements", imgElements);
            }
            if (linkElements.length() > 0) {
                // The link percentage is computed and the details stored, but
                // elementsModifiedCount is not incremented for links.
                linkModified = Boolean.TRUE;
                linkPercentageModification = computeElementPercentageModified("link",
                        linkElements.length());

                modificationDetails.put("linkElements", linkElements);
            }
            if (iframeElements.length() > 0) {
                iframeModified = Boolean.TRUE;
                iframePercentageModification = computeElementPercentageModified("iframe",
                        iframeElements.length());
                elementsModifiedCount++;
                modificationDetails.put("iframeElements", iframeElements);
            }
            // availability may already be 0 from findTextDefacementStatus; this step only ever
            // moves it to 0.
            if (elementsModifiedCount > 0) {
                availability = 0;
                errorCode = Constants.DEFACEMENT_PAGE_MODIFIED;
            }
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + " Exception while constructing JSON Object ", ex);
        }
    }

    /**
     * Counts the non-blank text nodes outside script and style in the fresh page, divides the
     * number of modified text entries by that count and rounds up; e.g. 5 of 120 gives 4.17, which
     * becomes 5 percent. With no counted text nodes the percentage stays 0. As with scripts, a
     * zero threshold is learned from the first non-zero value, so the first change only sets the
     * baseline; above the threshold, the page is marked modified and every modified text entry
     * goes into modificationDetails.
     */
    private void findTextDefacementStatus() {
        try {
            // doDataCollection calls this only after testXMLDoc parsed successfully; textNodeCount
            // is accumulated once per instance.
            getTextNodeCount(testXMLDoc.getDocumentElement());
            int modifiedTextcount = modifiedTextDetails.size();
            if (textNodeCount != 0) {
                double percentModDouble = ((double) modifiedTextcount / textNodeCount) * 100;
                textPercentageModification = (int) Math.ceil(percentModDouble);
            }
            log(monitorid + "_" + linkid + " Text percentage modification - " + textPercentageModification + "%");
            if (textPercentageModification > 0 && textThresholdPercentage == 0 && !updateType) {
                textThresholdPercentage = textPercentageModification;
                updateTextPercentage = Boolean.TRUE;
            }

            // The comparison is strictly greater, so a percentage equal to the learned threshold
            // is not a defacement.
            if (textPercentageModification > textThresholdPercentage) {

                availability = 0;
                errorCode = Constants.DEFACEMENT_PAGE_MODIFIED;
                textModified = Boolean.TRUE;
                defacementErrorCode.add(Constants.DEFACEMENT_TEXT_CONTENT_MODIFIED);
                JSONArray textElements = new JSONArray();

                for (Properties element : modifiedTextDetails) {
                    int type = Util.parseInt(Util.getProperty(element, "type", "-1"), -1);
                    String testNode = StringUtils.trim(Util.getProperty(element, "testNode", ""));
                    String controlNode = StringUtils.trim(Util.getProperty(element, "controlNode", ""));

                    JSONObject tempObj = new JSONObject();
                    tempObj.put("type", type);
                    tempObj.put("oldValue", controlNode);
                    tempObj.put("newValue", testNode);
                    textElements.put(tempObj);
                }
                modificationDetails.put("textElements", textElements);
            }
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + " Exception occured while finding text defacement status ", ex);
        }
    }

    /**
     * Only deletes paths accepted by EUMSecurityUtil.isValidFilePath; the result of delete is
     * ignored.
     */
    private void deleteFile(File file) {
        if (EUMSecurityUtil.isValidFilePath(file.getAbsolutePath())) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Every removal goes through deleteFile, so a file is deleted only if it exists and its path
     * is accepted; an exception stops the remaining deletions and is logged.
     */
    private void deleteFiles() {
        try {
            File tempFile = null;
            // On a reference update the freshly fetched page is kept and the old local reference
            // (on a first run the same file) is deleted; otherwise the fresh page is deleted. The
            // kept file is named with collectionTime, which is also reported as the new
            // lastUpdatedTime, so the next run's localXMLFilePath points to it.
            if (!updateRespFile) {
                tempFile = new File(testXMLPath);
            } else if (!localXMLFilePath.equals(testXMLPath)) {
                tempFile = new File(localXMLFilePath);
            }
            if (tempFile != null) {
                deleteFile(tempFile);
            }

            //Delete JSON stats file
            File jsonFile = new File(jsonStatFilePath);
            deleteFile(jsonFile);

            // Side files written by the browser run under this collectionTime.
            tempFile = new File(networkFile);
            deleteFile(tempFile);

            tempFile = new File(imgFile);
            deleteFile(tempFile);

            tempFile = new File(domainFile);
            deleteFile(tempFile);

            if (!controlXMLPath.endsWith(".html")) {
                // Delete the downloaded control zip and its extracted folder
                tempFile = new File(DEFACEMENT_RESPONSE_DIRECTORY + controlXMLPath);
                deleteFile(tempFile);

                // The extracted folder is looked up by localXMLFolderPath, which is the reference
                // name without its ".html" suffix.
                tempFile = new File(DEFACEMENT_RESPONSE_DIRECTORY + localXMLFolderPath);
                if (EUMSecurityUtil.isValidFilePath(tempFile.getAbsolutePath())) {
                    if (tempFile.exists()) {
                        FileUtils.deleteDirectory(tempFile);
                    }
                }
            }
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + " Exception while deleting Response files ", ex);
        }
    }

    /**
     * Get the reference (control) page content from the local copy or from the server.
     *
     * @return web page source as String is returned.
     */
    public String getReferenceFileContent() {
        // Returns "" when the local copy exists but its path is rejected, and doDataCollection
        // treats that as a missing reference.
        String htmlResp = "";
        File responseFile = new File(localXMLFilePath);
        // When the local copy is missing it is downloaded; readFileFromServer also writes it to
        // localXMLFilePath, so the later getDomDoc call can parse it.
        if (!responseFile.exists()) {
            htmlResp = readFileFromServer(responseFile);
        } else if (EUMSecurityUtil.isValidFilePath(responseFile.getAbsolutePath())) {
            if (responseFile.exists()) {
                htmlResp = WebsiteDefacementUtil.getFileContent(responseFile);
                // An empty local copy is treated as missing and fetched again, overwriting it.
                if (htmlResp == null || htmlResp.isEmpty()) {
                    htmlResp = readFileFromServer(new File(localXMLFilePath));
                }
            }
        }
        return htmlResp;
    }

    private String getDomainsList(String domain)
    {
        // Reads the domains that the browser run wrote to domainFile; the site's own host is
        // passed along.
        return executor.getDomainsList(domainFile,domain);
    }

    /**
     * Launches the shell script with positional arguments, so the order of params must match what
     * the script expects; localFilePath is the base name from which testXMLPath and the side-file
     * names are built.
     */
    private void executePuppeteer()
    {
        ArrayList<String> params = new ArrayList<>();
        String shFile = System.getProperty("eum.home") + File.separator + "site24x7scripts"+File.separator+"executePuppeteer.sh";	//No I18N
        String jsFile = WebsiteDefacementUtil.DEFACEMENT_DIRECTORY + File.separator + "PuppeteerExecute.js";// No I18N
        params.add(shFile);
        params.add(jsFile);
        params.add(nodePath);
        params.add(propsFile);
        params.add(url);
        params.add(localFilePath);
        params.add("45000"); // NO I18N
        params.add(basicAuthUsername);
        params.add(basicAuthPassword);
        params.add(String.valueOf(isSiteScan));
        params.add(ignoredDomains);
        params.add(proxyHost);
        params.add(String.valueOf(proxyPort));
        params.add(proxyUsername);
        params.add(proxyPassword);
        // linkid is parsed as a long here, so a non-numeric value throws.
        executor.executeJSScript(Long.valueOf(linkid), params);
    }

    /**
     * Returns trimmed HTML; pageSize is taken right after the read, so it belongs to the same
     * content.
     */
    private String getDOMOutputUsingPuppeteer()
    {
        String htmlResp = "";

        htmlResp = executor.getHTMLContent(testXMLPath);
        pageSize = executor.getHTMLSize();
        htmlResp = StringUtils.trim(htmlResp);
        String flowName = WebsiteDefacementUtil.useDockerFlow(browserMode) ? "Playwright (docker batch)" : "Puppeteer"; //No I18N
        log(monitorid + "_" + linkid + " Generated DOM using "+flowName); //No I18N
        return htmlResp;
    }

    /**
     * Depth-first walk that descends only through element nodes and counts text nodes; comments
     * and other node types are ignored. An exception is logged and stops only the subtree being
     * visited, because each recursive call catches its own.
     */
    private void getTextNodeCount(org.w3c.dom.Node docElement) {
        try {
            if (docElement != null) {
                if (docElement.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    if (docElement.hasChildNodes()) {
                        NodeList childNodes = docElement.getChildNodes();
                        for (int i = 0; i < childNodes.getLength(); i++) {
                            getTextNodeCount(childNodes.item(i));
                        }
                    }
                } else if (docElement.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                    String content = docElement.getNodeValue();
                    // The parent name is compared exactly as the DOM reports it, so only
                    // lower-case "script" and "style" are excluded.
                    String parentNode = docElement.getParentNode().getNodeName();
                    if (!content.trim().isEmpty()) {
                        if (!excludeElements.contains(parentNode)) {
                            textNodeCount++;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + "Exception while getting the total number of text nodes ", ex);
        }
    }

    /**
     * Counts every tag of the given name in the fresh page, including all descendants of the root,
     * and returns the rounded-up share; e.g. 2 changed out of 30 img tags gives 6.67, returned as
     * 7. Returns 0 when the page has no such tag.
     */
    private int computeElementPercentageModified(String elementType, int modifiedElementsCount) {
        int elementsCount = 0;
        int percentcageModification = 0;
        Element domElement = testXMLDoc.getDocumentElement();
        if (domElement != null) {
            elementsCount = domElement.getElementsByTagName(elementType).getLength();
        }
        if (elementsCount > 0) {
            double percentModDouble = ((double) modifiedElementsCount / elementsCount) * 100;
            percentcageModification = (int) Math.ceil(percentModDouble);
        }
        log(monitorid + "_" + linkid + " " + elementType
                + " percentage modification - " + percentcageModification + "%");

        return percentcageModification;
    }

    /**
     * Appends testXMLPath to fileNames on every call. One entry is returned unchanged, and more
     * are zipped into "zip_<monitor>_<link>_<location>_<collectionTime>.zip"; the result is ""
     * when zipping fails or nothing is listed.
     */
    private String getResponseZipFile() {
        if(testXMLPath != null && !testXMLPath.isEmpty())
            fileNames.add(testXMLPath);
        String zipFileName = "";
        int filesCount = fileNames.size();
        if (filesCount == 1) {
            zipFileName = fileNames.get(0);
        } else if (filesCount > 1) {
            String fileName = DEFACEMENT_RESPONSE_DIRECTORY + File.separator + "zip_" + monitorid + "_" + linkid + "_"
                    + locationId + "_" + collectionTime + ".zip";
            boolean zipfileStatus = Util.createZipFile(fileNames, fileName);
            if (zipfileStatus) {
                zipFileName = new String(fileName);
            } else {
                log(monitorid + "_" + linkid + " Response Zip Creation failed");
            }
        } else {
            log(monitorid + "_" + linkid + " No resposne files present");
        }
        return zipFileName;
    }

    /**
     * Writes modificationDetails as JSON to "<monitor>_<link>.json" and lists it for the next
     * upload; the path is listed even when isValidFilePath rejects it and nothing is written.
     */
    private void writeJSONFile() {
        jsonStatFilePath = DEFACEMENT_RESPONSE_DIRECTORY + monitorid + "_" + linkid + ".json";
        try {
            File outFile = new File(jsonStatFilePath);
            FileWriter out = null;
            if (EUMSecurityUtil.isValidFilePath(outFile.getAbsolutePath())) {
                try {
                    out = new FileWriter(outFile);
                    out.write(modificationDetails.toString());
                    out.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            fileNames.add(jsonStatFilePath);
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + " Exception while constructing JSON Object ", ex);
        }
    }

    /**
     * The flat keys carry the raw values, while xmlResponse carries the full result as a Url
     * element with an UPDATE-MAPPER-CONFIG child for each setting the run changed.
     */
    private void getResponseInMap() {
        responseMap.put("ct", String.valueOf(collectionTime));
        responseMap.put("monitorid", monitorid);
        responseMap.put("linkid", linkid);
        responseMap.put("locid", String.valueOf(locationId));
        responseMap.put("availability", String.valueOf(availability));
        responseMap.put("error_code", String.valueOf(errorCode));
        responseMap.put("htmlBasedAssertions", htmlBasedAssertions);

        StringBuilder xmlResponse = new StringBuilder();
        xmlResponse.append("\n<Url");
        xmlResponse.append(" ct=\"" + String.valueOf(collectionTime) + "\"");
        xmlResponse.append(" locid=\"" + String.valueOf(locationId) + "\"");
        xmlResponse.append(" mid=\"" + monitorid + "\"");
        xmlResponse.append(" linkid=\"" + linkid + "\"");
        xmlResponse.append(" availability=\"" + String.valueOf(availability) + "\"");
        xmlResponse.append(" error_code=\"" + String.valueOf(errorCode) + "\"");
        xmlResponse.append(" textPercentageModification=\"" + String.valueOf(textPercentageModification) + "\"");
        xmlResponse.append(" scriptPercentageModification=\"" + String.valueOf(scriptPercentageModification) + "\"");
        xmlResponse.append(" imgPercentageModification=\"" + String.valueOf(imgPercentageModification) + "\"");
        xmlResponse.append(" anchorPercentageModification=\"" + String.valueOf(anchorPercentageModification) + "\"");
        xmlResponse.append(" linkPercentageModification=\"" + String.valueOf(linkPercentageModification) + "\"");
        xmlResponse.append(" iframePercentageModification=\"" + String.valueOf(iframePercentageModification) + "\"");

        xmlResponse.append(" textModified=\"" + textModified + "\"");
        xmlResponse.append(" scriptModified=\"" + scriptModified + "\"");
        xmlResponse.append(" anchorModified=\"" + anchorModified + "\"");
        xmlResponse.append(" linkModified=\"" + linkModified + "\"");
        xmlResponse.append(" imgModified=\"" + imgModified + "\"");
        xmlResponse.append(" iframeModified=\"" + iframeModified + "\"");
        xmlResponse.append(" elementsModifiedCount=\"" + String.valueOf(elementsModifiedCount) + "\"");
        xmlResponse.append(" pageSize=\"" + String.valueOf(pageSize) + "\"");
        // The list's toString gives "[x, y]", and the substring strips the brackets to "x, y"; the
        // attribute is written only when a change was found and uploaded.
        if (availability == 0 && updateDetails) {
            xmlResponse.append(" defacementErrorCode=\"" + defacementErrorCode.toString()
                    .substring(1, defacementErrorCode.toString().length() - 1) + "\"");
        }

        xmlResponse.append(" dfsBlockId=\"" + dfsBlockId + "\"");
        xmlResponse.append(" dfsFilePath=\"" + dfsFilePath + "\"");
        xmlResponse.append(">");
        //Report updated threshold percentage
        if (updateTextPercentage) {
            xmlResponse.append("\n<UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" name=\"" + "textModificationThreshold" + "\"");
            xmlResponse.append(" value=\"" + textThresholdPercentage + "\"");
            xmlResponse.append("/>");
        }

        //Report updated threshold percentage
        if (updateScriptPercentage) {
            xmlResponse.append("\n<UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" name=\"" + "scriptModificationThreshold" + "\"");
            xmlResponse.append(" value=\"" + scriptThresholdPercentage + "\"");
            xmlResponse.append("/>");
        }

        // The reference location and lastUpdatedTime are reported together, so the next run's
        // localXMLFilePath names the file that deleteFiles kept.
        if (updateRespFile) {
            xmlResponse.append("\n<UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" name=\"" + "ref_filepath" + "\"");
            xmlResponse.append(" value=\"" + controlXMLPath + "\"");
            xmlResponse.append("/>");

            xmlResponse.append("\n<UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" name=\"" + "ref_blockid" + "\"");
            xmlResponse.append(" value=\"" + controlXMLBlockID + "\"");
            xmlResponse.append("/>");

            xmlResponse.append("\n<UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" name=\"" + "lastUpdatedTime" + "\"");
            xmlResponse.append(" value=\"" + lastUpdatedTime + "\"");
            xmlResponse.append("/>");
        }

        if (updateDomainList) {
            xmlResponse.append("\n<UPDATE-MAPPER-CONFIG");
            xmlResponse.append(" name=\"" + "domainList" + "\"");
            // Escaped because the discovered domains are placed inside an XML attribute.
            xmlResponse.append(" value=\"" + Util.escapeXML(domainList) + "\"");
            xmlResponse.append("/>");
        }
        xmlResponse.append("</Url>");
        responseMap.put("xmlResponse", xmlResponse.toString());
    }

    /**
     * Parses the file as UTF-8 with Jsoup, which accepts malformed HTML, and converts it to a W3C
     * DOM for XMLDiffGenerator; returns null on any failure, including a missing file.
     */
    private org.w3c.dom.Document getDomDoc(File respFile) {
        org.w3c.dom.Document xmlDocument = null;
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(respFile, StandardCharsets.UTF_8.name());
            W3CDom w3cDom = new W3CDom();
            xmlDocument = w3cDom.fromJsoup(doc);
        } catch (Exception ex) {
            log(monitorid + "_" + linkid + " Exception while generating DOM object ", ex);
        }
        return xmlDocument;

    }

    /**
     * Fetches the reference and writes it to responseFile. A remote agent POSTs the API key to the
     * reference endpoint and decodes the reply with the platform default charset. Otherwise
     * DFSUtil is loaded by name and called reflectively: a path ending in "html" is read as a
     * string, and anything else is downloaded as a zip into the working folder, unzipped there,
     * and read back from localXMLFilePath. Returns "" on failure, and the connection is shut down
     * in every case.
     */
    private String readFileFromServer(File responseFile) {
        String htmlResp = "";
        HttpClientInterface con = null;
        try {
            if (isRemoteAgent) {
                String postUrl = WebsiteDefacementUtil.getProductSpecificPath("/app/getDefacementReferenceFile",isSiteScan);
                con = new HttpConnection5(postURL + postUrl);
                con.setSOTimeOut(120);
                con.setTimeout(30000L);
                con.setContext("default");
                NVPair noCacheNVPair = new NVPair("Pragma", "no-cache");   // NO I18n
                // The header value joins monitor, link and collection time, e.g. "10-20-2000".
                NVPair customNVPair = new NVPair("Site24x7-Custom", monitorid + "-" + linkid + "-" + collectionTime);    // No I18N
                NVPair customClusterName = new NVPair("s247cn", clusterName);
                NVPair[] headers = {noCacheNVPair, customNVPair, customClusterName};
                NVPair[] formelements = new NVPair[1];
                formelements[0] = new NVPair("apiKey", apiKey);
                Response rsp = con.Post(postUrl, formelements, headers);
                if (rsp != null) {
                    byte[] wbresponse = rsp.getData();
                    if (wbresponse != null) {
                        htmlResp = new String(wbresponse);
                    }
                }
            } else {
                Class dfsUtil = Class.forName("com.calvodex.eum.util.DFSUtil");
                if (controlXMLPath.endsWith("html")) {
                    Class paramTypes[] = {String.class, String.class, String.class};
                    Method meth = dfsUtil.getDeclaredMethod("readFileFromDFSAsString", paramTypes);
                    Object params[] = {controlXMLPath, controlXMLBlockID, userid};
                    // Method.invoke ignores the receiver for static methods; the Class object is
                    // passed in that role.
                    Object content = meth.invoke(dfsUtil, params);
                    if (content != null) {
                        htmlResp = (String) content;
                    }
                } else {
                    Class paramTypes[] = {String.class, String.class, String.class, String.class};
                    Method meth = dfsUtil.getDeclaredMethod("readFileFromDFS", paramTypes);
                    Object params[] = {controlXMLPath, controlXMLBlockID, userid, DEFACEMENT_RESPONSE_DIRECTORY + controlXMLPath};
                    meth.invoke(dfsUtil, params);
                    File file = new File(DEFACEMENT_RESPONSE_DIRECTORY + controlXMLPath);
                    if (file.exists()) {
                        ArrayList<String> files = Util.unZipFile(DEFACEMENT_RESPONSE_DIRECTORY,
                                DEFACEMENT_RESPONSE_DIRECTORY + controlXMLPath);
                        if (files.size() > 0) {
                            // Reads the file at localXMLFilePath after unzipping, so the content
                            // is found only if the archive held a file under that name.
                            htmlResp = Util.readFile(localXMLFilePath);
                        }
                    }
                }
            }
            // This also rewrites the file when its content was just read from it after unzipping.
            if (htmlResp != null && EUMSecurityUtil.isValidFilePath(responseFile.getAbsolutePath())) {
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(responseFile);
                    fileWriter.write(htmlResp);
                } catch (Exception ex) {
                    log(monitorid + "Exception occured while creating the reference file", ex);
                } finally {
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException ex) {
                        log(monitorid + "Exception occured while closing the stream", ex);
                    }
                }
            }
        } catch (Exception ex) {
            log(monitorid + "Exception occured while reading the file from Server", ex);
        } finally {
            if (con != null) {
                con.shutdown("default");
            }
        }
        return htmlResp;
    }

    @Override
    public HashMap discover(Hashtable config) {
        // Set before startDatacollection so that setProperties uses collectionTime as
        // lastUpdatedTime and doDataCollection takes the reference-creation branch without
        // comparing.
        isDiscovery = true;
        return startDatacollection(config);
    }
}

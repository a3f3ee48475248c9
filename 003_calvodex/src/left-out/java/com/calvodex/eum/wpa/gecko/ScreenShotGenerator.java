/*
 * Takes a screenshot of a configured web page by running an external shell script, then reads the
 * image, properties and HTML files that the script writes and turns them into availability, timing
 * and content-check results. startDatacollection copies the config table into fields and runs
 * doDataCollection. If no image appeared and the props file did not report success, it runs
 * doDataCollection once more, then builds a result map and an XML string from the fields. All
 * state lives in instance fields shared by the methods, so parsePropsFile must fill availability
 * and the timings before the content checks and the XML builders read them. When the page is
 * unavailable and an image exists, the image goes to DFS directly, or is posted as multipart data
 * to a collector URL when running as a remote agent.
 */
package com.calvodex.eum.wpa.gecko;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.DFSUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.misc.BASE64Encoder;

/**
 * Holds one collection's state in fields that are never reset, and htmlresponse is appended to, so
 * reusing an instance for a second startDatacollection call carries earlier values over.
 */
public class ScreenShotGenerator{
    /**
     * Also used as the logger name, so every instance logs to the same logger.
     */
    private static String module = "SCREENSHOT";

    /**
     * Logger to hold all logs
     */
    private Logger logger = Logger.getLogger(module);

    /**
     * Static URL Statuses
     */
    public static final int AVAILABLE   = 1;
    /**
     * Values held in availability; doResponseCheck, doRegExCheck and updateMD5String compare
     * against AVAILABLE before doing any work.
     */
    public static final int UNAVAILABLE = 0;
    public static final int TROUBLE     = 2;
    /**
     * Default for caseSensitive; doResponseCheck treats only the value 1 as case-sensitive, so
     * this default of -1 means case-insensitive matching.
     */
    public static final int CASESENSITIVE = -1;
  

    /**
     * URLMonitor Specific
     */
    String monitorid=null;
    /**
     * Owner id passed to DFSUtil.storeFileInDFS and sent as the USERID form field when posting
     * files.
     */
    String userid=null;
    String locationId=null;
    String url="";
    /**
     * Set when config key "log" parses to 1; it gates only the logging of the parsed match-string
     * lists.
     */
    private boolean printlogs=Boolean.FALSE;
    private String proxyUserName = "";
    private String proxyPassword = "";
    /**
     * Base64 of "proxyUser:proxyPassword", set only when both proxy values are non-null (they may
     * be empty); it is sent to the script as PROXY_AUTH.
     */
    private String proxyEncodedPassword = null;
    private String userName = null;
    private String password = null;
    /**
     * Base64 of "user:password", set only when both are non-blank; sent to the script as WEB_AUTH.
     */
    private String encodedPassword = null;
    private String queryString = "";
    private String headerNames = "";
    private String headerValues = "";
    private String userAgent = "";

    private int timeout= 30;

    /**
     * Availability Check related
     */
    private String availableMatchString   = "";
    /**
     * Tokens from config "as", split by getStrings; each must appear in the page for the
     * availability check to pass.
     */
    private ArrayList<String> availableMatchStrings = new ArrayList<String>();

    private String unAvailableMatchString = "";
    /**
     * Tokens from config "uas"; any one of them found in the page fails the unavailability check.
     */
    private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();

    /**
     * Working list read by doResponseCheck; doAvailabilityCheck and doUnAvailabilityCheck point it
     * at their own list just before calling it.
     */
    private ArrayList<String> matchStrings = new ArrayList<String>();
    private int caseSensitive             = CASESENSITIVE;

    private String regExString           ="";
    private boolean isRegExConfigured    = Boolean.FALSE;
    private boolean ismd5ContentConfigured = Boolean.FALSE;
    private boolean isAvailabilityStringConfigured = Boolean.FALSE;
    private boolean isUnAvailabilityStringConfigured = Boolean.FALSE;

    /**
     * Starts as the current time in milliseconds, is replaced by config "ct", and is replaced
     * again by "collectiontime" from the props file if present.
     */
    String collectionTime = System.currentTimeMillis()+"";
    String scriptName = "generateScreenShot.sh";

    /**
     * From config "isRemoteAgent": false stores files straight into DFS, true posts them to
     * idcLocUrl instead.
     */
    boolean remoteAgent = Boolean.FALSE;
    /**
     * Base name without extension; setImageName renews it on every attempt, and the .png, .prop
     * and .html paths are derived from it.
     */
    String imgName = "";
    /*** Response related */
    private int availability=0;
    private int errorcode=0;
    private int responsecode=0;
    private String reason="";
    /**
     * -1 marks a value the props file did not supply; the timing and length fields are updated
     * only when the page is available.
     */
    private long contentlength=-1;
    private String contenttype = "";
    private long response_time = -1;
    private long load_time = -1;
    private long dnstime = -1;
    private long connectiontime = -1;
    private long firstbytetime = -1;
    private long lastbytetime = -1;
    /**
     * First configured must-contain string that was missing from the page; empty means every
     * string was found.
     */
    private String availableFailedString="";
    /**
     * First configured must-not-contain string that was found in the page; empty means none was
     * found.
     */
    private String unAvailableFailedString="";
    private String md5String="";
    /**
     * True means the configured regular expression compiled but found no match in the page; false
     * otherwise.
     */
    private boolean regExStatus = Boolean.FALSE;
    private String xmlresponse = "";
    private String urlXmlresponse = "";

    private String imgFilePath = "";
    private String propsFilePath = "";
    private String htmlResponseFilePath = "";

    /**
     * Filled by whichever DFS store or upload ran last; screenshotStatus treats a non-blank pair
     * of these as success.
     */
    private String dfsBlockId = "";
    private String dfsFilePath = "";

    private String htmlresponse = ""; //contains response retrieved from localfile

    /**
     * Built from the server.dir system property; if that property is unset, string concatenation
     * puts the text "null" at the front of the path.
     */
    private String imagesPath = System.getProperty("server.dir")+File.separator+"screenshot"+File.separator+"screenshotImages"+File.separator;
    /**
     * Default upload endpoint; setScreenShotConfDetails replaces it only when proxy credentials
     * were configured.
     */
    String idcLocUrl = "https://collector.example/receivemultipartdata";

    boolean proxyRequired = Boolean.FALSE;
    /**
     * Allows exactly one recheck; it is cleared by parsePropsFile when status=true and by
     * startDatacollection before the second attempt.
     */
    boolean retry = Boolean.TRUE;
    boolean screenshotSuccess = Boolean.FALSE; //used to do recheck the screenshot, if the first attempt fails
    private boolean storeHtmlResp = Boolean.FALSE;
    /**
     * From config "prevRespCode"; forwarded to the script only when it equals 613.
     */
    private long prevResponseCode=0;

    /**
     * Entry point. It reads config into fields, runs one collection and a conditional recheck, and
     * then returns the map built by getScreenShotResponseInMap. A non-numeric "t", "kc" or
     * "prevRespCode" value throws from setScreenShotConfDetails before any collection starts.
     */
    public Map startDatacollection(Hashtable config){
        logger.log(Level.INFO,monitorid+" : SCREENSHOT DC STARTED : INCOMING DETAILS : "+config.keySet());
        setScreenShotConfDetails(config);
        //first attempt in screenshot data collection
        doDataCollection();
        // Example: if the first attempt writes no image and the props file lacks status=true, then
        // retry is still true and screenshotSuccess false, so a second attempt runs. If
        // status=true was read, retry is false and no recheck happens even without an image.
        if (retry &&( ! screenshotSuccess)){ //if first attempt fails do one recheck
            logger.log(Level.INFO,monitorid+" : SCREENSHOT FAILED SO DOING RECHECK");
            // Cleared before the second run so that no further recheck can follow it.
            retry = Boolean.FALSE;
            doDataCollection();
        }

        Map response = new HashMap();
        response = getScreenShotResponseInMap();
        logger.log(Level.INFO,monitorid+": SCREENSHOT DC FINISHED & SCREENSHOTSTATUS="+screenshotStatus()+" , RESP="+response);
        return response;
    }

    /**
     * One attempt. It builds the script arguments, runs the script under a shared lock, and waits
     * up to about 60 seconds for the image. It then reads the props and HTML files, runs the
     * content checks, and stores the image when the page is down. The finally block always deletes
     * the three generated files, even when a step throws.
     */
    public void doDataCollection(){
        Map dcTimestatus = new java.util.HashMap();

        try{

                String fileSep = File.separator;
                logger.log(Level.INFO,monitorid+"serverDir="+System.getProperty("server.dir")+", userdir="+System.getProperty("user.dir")+", serHome="+System.getProperty("server.home"));
                // Argument layout: the script path first, then keyword tokens each followed by
                // their value, e.g. [script, "URL", trimmed url, "IMAGE_NAME", imagesPath+imgName,
                // ..., "MONITORID", mid]; HEADERS is followed by two values.
                ArrayList<String> paramList = new ArrayList<String>();
                String shellScriptPath= System.getProperty("server.dir")+fileSep+"site24x7scripts"+File.separator+"generateScreenShot.sh";
                paramList.add(shellScriptPath);
                paramList.add("URL");
                paramList.add(url.trim());
                // Must run before IMAGE_NAME is added because it sets imgName; the millisecond
                // suffix gives each attempt its own file names.
                setImageName();
                paramList.add("IMAGE_NAME");
                paramList.add(imagesPath+imgName);

                // proxyEncodedPassword is non-null only when setScreenShotConfDetails found both
                // proxy user and password.
                if (proxyEncodedPassword != null && proxyEncodedPassword.trim() != ""){
                    paramList.add("PROXY_AUTH");
                    paramList.add(proxyEncodedPassword.trim());
                }

                
                if (encodedPassword !=null && encodedPassword.trim().length() > 0){
                    paramList.add("WEB_AUTH");
                    paramList.add(encodedPassword.trim());
                }

                if (queryString !=null && queryString.trim().length() >0){
                    paramList.add("QUERY_STRING");
                    paramList.add(queryString.trim());
                }

                // Names and values go as two separate tokens after HEADERS, and both must be
                // non-blank; the names are passed without trimming.
                if (headerNames !=null && headerValues !=null && headerNames.trim().length() >0 && headerValues.trim().length() > 0){
                    paramList.add("HEADERS");
                    paramList.add(headerNames);
                    paramList.add(headerValues.trim());
                }

                if (userAgent !=null && userAgent.trim().length() > 0){
                    paramList.add("USER_AGENT");
                    paramList.add(userAgent.trim());
                }
                // Only the value 613 is forwarded; any other previous code adds nothing to the
                // argument list.
                if(prevResponseCode==613){
                    paramList.add("PREV_RESP_CODE");
                    paramList.add(String.valueOf(prevResponseCode));
                }


                paramList.add("MONITORID");
                paramList.add(String.valueOf(monitorid));

                String[] params = paramList.toArray(new String[paramList.size()]);

                logger.log(Level.INFO,monitorid+": gggoing to execute screenshot script with params url="+url+",imgname="+imagesPath+imgName+",ct="+collectionTime+",params used to execute="+params);

                // The lock is a static object on GeckoBrowser, so script runs from every instance
                // in this JVM that uses it run one at a time.
                synchronized(GeckoBrowser.ssLockObject){
                    CmdExecutor cmdExe=new CmdExecutor();
                    CMDProcess cmdProcess = null;
                    try {
                        // Runs while the lock is held, so consecutive script launches are at least
                        // one second apart.
                        Thread.sleep(1000);
                        logger.log(Level.INFO, monitorid + " : " + new Date().toString() + " : Executing screesnhot script-->" + params);

                        Properties props = new Properties();
                        // Passes the trimmed monitor id to the executor alongside the arguments.
                        props.put("mid", Util.trim(monitorid));
                        cmdExe.setParameters(params, props);//to generate screen shot
                        cmdProcess= cmdExe.executeTask();
                        if(cmdProcess!=null)
                            logger.log(Level.INFO,monitorid+": SCREENSHOT GEN CMDEXEC O/P="+cmdProcess.getFormattedOutput());
                    }
                    catch(Exception e){
                        // Failures launching the script are only printed; the attempt continues,
                        // and the file waits below then report the missing files.
                        e.printStackTrace();
                    }
                } //end of synchronized

                // These paths must match what the script writes: the IMAGE_NAME value passed above
                // plus the extensions .png, .prop and .html.
                imgFilePath = imagesPath+imgName+".png";
                propsFilePath = imagesPath+imgName+".prop";
                htmlResponseFilePath = imagesPath+imgName+".html";
                logger.log(Level.INFO,monitorid+": Screenshot files will be generated at IMG_FILEPATH="+imgFilePath+",PROPS_FILEPATH="+propsFilePath+" at time="+collectionTime+" ,from LOCID="+locationId+",remoteAgent="+remoteAgent);

                // Polls once a second for up to 60 seconds for a non-empty image; only this result
                // sets screenshotSuccess.
                boolean imgFileCreated = waitForFile(imgFilePath,60); //to wait for image file to be created
                logger.log(Level.INFO,monitorid+": imgFileCreated="+imgFileCreated);
                if (imgFileCreated)
                    screenshotSuccess = Boolean.TRUE;

                // A wait time of 0 skips the polling loop, so this is a single immediate check
                // that the file exists and is non-empty.
                boolean propsFileCreated = waitForFile(propsFilePath,0); //check whether the props file exists
                logger.log(Level.INFO,monitorid+": propsFileCreated="+propsFileCreated);
                // Without a props file, availability and the timings keep their earlier values,
                // which are 0 and -1 on the first attempt.
                if (propsFileCreated){
                    parsePropsFile(propsFilePath);
                }

                boolean htmlRespFileCreated = waitForFile(htmlResponseFilePath,0); //check whether the html response file exists
                logger.log(Level.INFO,monitorid+": htmlRespFileCreated="+htmlRespFileCreated);
                // The HTML must be read first because every check below reads htmlresponse; the
                // checks run only for an available page whose HTML file exists.
                if ((availability == 1 ) && (htmlRespFileCreated)){
                    readHtmlResponseFileInToString(htmlResponseFilePath);
                    doAvailabilityCheck();
                    doUnAvailabilityCheck();
                    doRegExCheck();
                    updateMD5String();
                    logger.log(Level.INFO,monitorid+" : storeHtmlResp Recvd(SCREENSHOT)="+storeHtmlResp);
                    // Any recorded failure triggers the store, e.g. availableFailedString
                    // "Welcome". A computed MD5 also counts, so with "md" enabled the HTML is
                    // stored on every available run that has this file.
                    if (storeHtmlResp &&  ((isAvailabilityStringConfigured && availableFailedString.length() > 0 ) ||  (isUnAvailabilityStringConfigured && unAvailableFailedString.length() > 0) || (ismd5ContentConfigured && md5String.length() >0 ) ||( regExStatus ))) {
                        logger.log(Level.INFO, monitorid + " :Content Check Failed.So going to store html response in DFS-->availableFailedString=" + availableFailedString + ", unAvailableFailedString=" + unAvailableFailedString);
                        storeHtmlResponseInDFS();
                    }
                }

                // The image is kept only when the page is down; on an available page it is deleted
                // in the finally block without being stored.
                if (imgFileCreated && availability == 0){ //if the screenshot was taken and the page is unavailable, save the screenshot file to DFS
                        if(!remoteAgent){
                            try{
                                logger.log(Level.INFO,monitorid+": Entered code to save files to DFS locId="+locationId+",isRemoteAgent(MultiLoc)="+remoteAgent+" , imgFilePath="+imgFilePath);

                                File f = new File(imgFilePath);
                                logger.log(Level.INFO,monitorid+",File Dets-->absPath="+f.getAbsolutePath()+", name="+f.getName()+" , path="+f.getPath()+" , LEN="+f.length()+" , ToStr="+f.toString()+", exists="+f.exists()+", parentFile="+f.getParentFile()+",absFile="+f.getAbsoluteFile()+" , URI="+f.toURI()+" , URL="+f.toURL());
                                // DFS folder is "<mid>/screenshots/" under the user id; the
                                // dfsresp keys read below decide the reported DFS ids.
                                Hashtable dfsresp = DFSUtil.storeFileInDFS(userid.toString(),monitorid + File.separator+"screenshots"+File.separator,f);
                                logger.log(Level.INFO,monitorid+" : DFS STORE RESP="+dfsresp);
                                Object obj = null;
                                // A missing blockID or filePath key leaves the previous value of
                                // that field in place.
                                obj = dfsresp.get("blockID");
                                if (obj != null){
                                    dfsBlockId = obj.toString();
                                }
                                obj = dfsresp.get("filePath");
                                if (obj != null){
                                    dfsFilePath = obj.toString();
                                }

                            }
                            catch(Exception e){
                                logger.log(Level.INFO,monitorid+": Exception while storing fields into DFS from ScreenShotGenerator");
                                e.printStackTrace();
                            }
                        }
                        else{
                            logger.log(Level.INFO,monitorid+": Entered code to save files to DFS locId="+locationId+",isRemoteAgent(MultiLoc)="+remoteAgent+" , imgFilePath="+imgFilePath);
                            sendScreenShotFilesToIDC();
                        }
                }
        }
        catch(Exception e){
           logger.log(Level.INFO,monitorid+": Exception = "+e);
           e.printStackTrace();
        }
        finally{
            // Runs after any DFS store or upload, which finish inside the try, so the files are
            // removed only once they have been sent.
            deleteFile(imgFilePath);
            deleteFile(propsFilePath);
            deleteFile(htmlResponseFilePath);
        }
      }

    /*
    * Used to write the html response to a file (which will be stored into dfs further)
    */
    private void writeHtmlResponseToFile(String filePath){
        // FileWriter uses the platform default charset; failures are only logged, so the caller
        // may go on to upload a missing or partial file.
        PrintWriter out = null;
        try{
            out = new PrintWriter(new FileWriter(filePath));
            out.print(htmlresponse);
            out.close();
        }
        catch(Exception e){
            logger.log(Level.INFO,monitorid+"Exception while writing html response to file="+Util.getStackTrace(e));
        }
    }

    /**
     * Writes the page to server.dir/htmlResponseTemp/hr_<mid>_<locid>_<ct>.html, then either
     * stores it in DFS under "<mid>/htmlresponse/" or posts it to idcLocUrl, and deletes the
     * temporary file in every case. This updates the same dfsBlockId and dfsFilePath fields as the
     * image upload.
     */
    private void storeHtmlResponseInDFS(){
        File f = null;
        HttpClientInterface con = null;
        try{
            String fileName = "hr_"+monitorid+"_"+locationId+"_"+collectionTime+".html";
            String fileSep = File.separator;
            String destFolder = "htmlResponseTemp";
            String filePath = System.getProperty("server.dir")+fileSep+destFolder;
            File mkdirs = new File(filePath);
            // Creates the temporary folder if it is missing; the boolean result is not checked, so
            // a failure surfaces later when the file is written.
            mkdirs.mkdirs();
            String fullFilePath = filePath+fileSep+fileName;
            writeHtmlResponseToFile(fullFilePath);
            f = new File(fullFilePath);
            if(!remoteAgent){
                try{
                    logger.log(Level.INFO, monitorid+" :Going to save HtmlResponse to DFS with userid="+userid+", monitorid="+monitorid+"locationId="+locationId+" , fullFilePath="+fullFilePath+", file Len="+f.length());
                    Hashtable dfsresp = DFSUtil.storeFileInDFS(userid,monitorid+File.separator+"htmlresponse"+File.separator,f);
                    Object obj = null;
                    obj = dfsresp.get("blockID");
                    if (obj != null){
                        dfsBlockId = obj.toString();
                    }
                    obj = dfsresp.get("filePath");
                    if (obj != null){
                        dfsFilePath = obj.toString();
                    }
                    // Deleted here after storing and again in finally; a second File.delete on a
                    // missing file just returns false.
                    try{
                        //delete file once it is sent to DFS
                        f.delete();
                    }
                    catch(Exception e){
                        logger.log(Level.INFO,monitorid+" :Exception while deleting file="+Util.getStackTrace(e));
                    }
                }
                catch(Exception e){
                    logger.log(Level.INFO,monitorid+"Exception while storing files into DFS from ReceiveMultiPartServlet1");
                }
            }
            else{
                logger.log(Level.INFO, monitorid+" :Going to save HtmlResponse to DFS with userid="+userid+", monitorid="+monitorid+", locationId="+locationId);

                // Same four form fields as the image upload; only the part name differs
                // (HTML_RESP_FILE here, IMG_FILE there).
                NVPair[] formelements = new NVPair[4];
                formelements[0] = new NVPair("USERID", userid);
                formelements[1] = new NVPair("MONITORID", monitorid + "");
                formelements[2] = new NVPair("LOCATIONID", locationId + "");
                formelements[3] = new NVPair("COLL_TIME", collectionTime);
                MultipartNVPair[] multipart = new MultipartNVPair[1];
                multipart[0] = new MultipartNVPair("HTML_RESP_FILE", f);

                String xmlResp = null;
                try {
                    // A new connection per upload, with socket timeout 120 and timeout 30000 as
                    // passed to this client; the finally block shuts down its "default" context.
                    con = new HttpConnection(idcLocUrl);
                    con.setSOTimeOut(120);
                    con.setContext("default");
                    con.setTimeout(30000);
                    NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
                    NVPair[] headers = new NVPair[1];
                    headers[0] = nocacheNVpair;
                    logger.log(Level.INFO, monitorid + ": just before posting -->LocUrl=" + idcLocUrl + ", formelements=" + formelements + ",headers=" +  headers);

                    Response rsp = null;
                    // The response body is expected to be XML carrying the DFS ids, which
                    // setDFSDetails reads.
                    rsp = con.PostMultipart(idcLocUrl, formelements, multipart, headers);

                    if (rsp != null) {
                        byte[] wbresponse = rsp.getData();
                        if (wbresponse != null) {
                            logger.log(Level.INFO, monitorid + ": RECVD=" + wbresponse + ",STR=" + rsp.toString());
                        }
                        if (wbresponse != null) {
                            xmlResp = new String(wbresponse);
                            logger.log(Level.INFO, monitorid + " : STRNG RESP from ReceiveMultiPartServlet =" + xmlResp);
                            setDFSDetails(xmlResp);
                        }
                    }
                }
                catch(Exception e){
                    logger.log(Level.INFO, monitorid+" :Exception while storeHtmlResponseInDFS="+Util.getStackTrace(e));
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,monitorid+" :Exception while storeHtmlResponseInDFS="+e);
        }
        finally{
            try{
                if (f != null)
                    f.delete();
            }
            catch(Exception e){
                logger.log(Level.INFO,monitorid+" :Exception while deleting file="+Util.getStackTrace(e));
            }

            try{
                // Shuts down the same "default" context that was set when the connection was
                // created.
                if (con != null)
                    con.shutdown("default");
            }
            catch(Exception e){
                logger.log(Level.INFO,monitorid+" :Exception while Closing Connection. Exp="+Util.getStackTrace(e));
            }
        }
    }

    /**
     * Remote-agent path for the screenshot: posts the image file with user, monitor, location and
     * collection-time fields. The dfsfp and dfsbid attributes of the reply become dfsFilePath and
     * dfsBlockId. Errors are logged, and the connection is always shut down.
     */
    private void sendScreenShotFilesToIDC(){
        HttpClientInterface con = null;
        try{
            String idcXmlResp = null;
            NVPair[] formelements = new NVPair[4];
            formelements[0] = new NVPair("USERID", userid);
            formelements[1] = new NVPair("MONITORID", monitorid);
            formelements[2] = new NVPair("LOCATIONID",locationId+"");
            formelements[3] = new NVPair("COLL_TIME",collectionTime);
            logger.log(Level.INFO,monitorid+": FORM ELEMENTS-->MONITORID="+monitorid+", LOCATIONID="+locationId+", COLL_TIME="+collectionTime);

            MultipartNVPair[] multipart = new MultipartNVPair[1];
            File f = new File(imgFilePath);
            multipart[0] = new MultipartNVPair("IMG_FILE", f);

            con = new HttpConnection(idcLocUrl);
            con.setSOTimeOut(120);
            con.setContext("default");
            con.setTimeout(30000);

            NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
            NVPair[] headers = new NVPair[1];
            headers[0] = nocacheNVpair;
            logger.log(Level.INFO, monitorid + ": just before posting -->LocUrl=" + idcLocUrl + ", PostMultiPartData=" + multipart + " , formelements=" + formelements + ",headers=" +  headers);

            Response rsp = null;
            rsp = con.PostMultipart(idcLocUrl, formelements, multipart, headers);

            if (rsp != null) {
                byte[] wbresponse = rsp.getData();
                logger.log(Level.INFO, monitorid + ": RECVD=" + wbresponse);
                if (wbresponse != null) {
                    idcXmlResp = new String(wbresponse);
                    logger.log(Level.INFO, monitorid + ": STRNG RESP from ReceiveMultiPartServlet =" + idcXmlResp);
                    setDFSDetails(idcXmlResp);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,monitorid+": Exception while sending files to IDC "+",Excep="+Util.getStackTrace(e));
            e.printStackTrace();
        }
        finally{
            try{
                if (con != null)
                    con.shutdown("default");
            }
            catch(Exception e){
                logger.log(Level.INFO,monitorid+" :Exception while Closing Connection. Exp="+Util.getStackTrace(e));
            }
        }
    }

     /**
      * Reads the DFS file path and block id from attributes of the reply's root element. A missing
      * XML prolog is only logged, and parsing is still attempted; any parse failure lands in the
      * catch and leaves both fields unchanged.
      */
     private void setDFSDetails(String xmlResp){
        try{
                if(xmlResp != null)
                {
                    if(!xmlResp.startsWith("<?xml"))
                    {
                        logger.log(Level.INFO, monitorid+" : <?xml tag is not present in reponse="+xmlResp+"\n. So Returned Back in getDFSDetails");
                    }
                    XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(xmlResp.getBytes()));
                     XMLNode rootnode=x.getRootNode();
                     // This local holds the reply's mid attribute and is used only in the log line
                     // below; the catch block uses this.monitorid.
                     String monitorid = ""+rootnode.getAttribute("mid");
                     dfsFilePath = ""+rootnode.getAttribute("dfsfp");
                     dfsBlockId = ""+rootnode.getAttribute("dfsbid");
                     logger.log(Level.INFO, monitorid+": dddddddddfsFilePath="+dfsFilePath+", dfsBlockId="+dfsBlockId);

                 }
            }
            catch(Exception e){
                logger.log(Level.INFO,this.monitorid+": Exception while parsing dfs details="+Util.getStackTrace(e));
            }
    }

    /**
     * A file counts as ready only when it exists and is non-empty. With waitTime 60 it checks up
     * to 60 times, sleeping one second after each miss, and returns false right after the 60th
     * sleep. With waitTime 0 the loop is skipped and the final line does one immediate check.
     */
    private boolean waitForFile(String fileName, int waitTime){
        File f = new File(fileName);
        logger.log(Level.INFO,monitorid+": Waiting for file="+f.getName());
        int intervel = 1;
        int counter = waitTime/intervel;
        for(int i=1; i<=counter; i++){
            if(f.exists() && f.length()>0){
                logger.log(Level.INFO,fileName + " (Waiting for file) created.");
                return true;
            }
            else{
                try{
                    Thread.sleep(intervel * 1000);
                    if(i == counter){
                        logger.log(Level.INFO,fileName + " (Waiting for file) not created.");
                        return false;
                    }
                }
                catch(Exception e){
                    // An interrupted sleep ends the wait and reports the file as absent.
                    logger.log(Level.INFO,"Exception in waiting for file(screenshot)"+fileName);
                    return false;
                }
            }
        }
        boolean retVal = (f.exists() && f.length()>0) ? true : false ;
        return retVal;
    }

    /**
     * File.delete on a missing file returns false rather than throwing, so cleanup of files the
     * script never wrote is silent.
     */
    private void deleteFile(String fileName){
        try{
            File f = new File(fileName);
            f.delete();
        }
        catch(Exception e){
            logger.log(Level.INFO,monitorid+":  file "+fileName+" delete excep="+e);
        }
    }
    
    /**
     * Copies config keys into fields, each read with Util.getProperty and the given fallback. Keys
     * used: uid, mid, locid, a (url), pun/ppswd, un/pswd, t, qs, hn, hv, ua, as, uas, md, rgx, kc,
     * ct, sn, isRemoteAgent, reqHostName, reqHostIP, idclocurl, prevRespCode, storeHtmlResp and
     * log. Integer.parseInt and Long.parseLong throw on non-numeric values.
     */
    private void setScreenShotConfDetails(Hashtable config){
        // Url Monitor Specific
        storeHtmlResp         = Boolean.valueOf( Util.getProperty(config,"storeHtmlResp",String.valueOf(Boolean.FALSE))) ;
        int logging            = Util.parseInt(Util.getProperty(config,"log","0"),0);
        if( logging  == 1) {
            printlogs=true;
        }
        userid=Util.getProperty(config,"uid","0");
        monitorid=Util.getProperty(config,"mid","0");
        locationId=Util.getProperty(config,"locid","1");
        url=Util.getProperty(config,"a","");

        proxyUserName    = Util.getProperty(config,"pun",null);
        proxyPassword    = Util.getProperty(config,"ppswd",null);
        if(proxyUserName != null && proxyPassword != null){
            // Only null is checked here, so empty proxy credentials still produce a value and set
            // proxyRequired, unlike web auth below, which needs non-blank values.
            proxyEncodedPassword = new BASE64Encoder().encode((proxyUserName+":"+proxyPassword).getBytes());
            logger.log(Level.INFO,monitorid+": proxyUserName="+proxyUserName);
            proxyRequired = true;
        }

        userName    = Util.getProperty(config,"un",null);
        password    = Util.getProperty(config,"pswd",null);

        if (userName != null  && password != null && userName.trim().length() > 0 && password.trim().length() > 0){
            encodedPassword = new BASE64Encoder().encode((userName+":"+password).getBytes());
            logger.log(Level.INFO,monitorid+": userName="+userName);
        }

        // A non-numeric "t" throws NumberFormatException out of startDatacollection.
        timeout=Integer.parseInt(Util.getProperty(config,"t",""+timeout));

        queryString  = Util.getProperty(config,"qs",null);
        headerNames  = Util.getProperty(config,"hn",null);
        headerValues = Util.getProperty(config,"hv",null);
        userAgent    = Util.getProperty(config,"ua",null);


        // Checking config.get first means an absent key leaves the check unconfigured; a value
        // that yields no tokens, such as only spaces, also leaves it off.
        if (config.get("as")!=null){
            availableMatchString=Util.getProperty(config,"as",availableMatchString);
            availableMatchStrings = getStrings(availableMatchString);
            if(printlogs){logger.log(Level.INFO,monitorid+" : Availability StringList from ("+availableMatchString+") is "+availableMatchStrings);}
            if (availableMatchStrings.size() > 0 ){
                isAvailabilityStringConfigured = Boolean.TRUE;
            }
        }
        if (config.get("uas")!=null){
            unAvailableMatchString=Util.getProperty(config,"uas",unAvailableMatchString);
            unAvailableMatchStrings = getStrings(unAvailableMatchString);
            if(printlogs){logger.log(Level.INFO,monitorid+" : UnAvailability StringList from ("+unAvailableMatchString+") is "+unAvailableMatchStrings);}
            if (unAvailableMatchStrings.size() > 0 ){
                isUnAvailabilityStringConfigured = Boolean.TRUE;
            }
        }
        // Enabled only by a value that Boolean.valueOf reads as true, i.e. "true" in any letter
        // case.
        if (config.get("md")!=null){
            ismd5ContentConfigured =  Boolean.valueOf( Util.getProperty(config,"md",String.valueOf(Boolean.FALSE))) ;
        }
        // Any non-empty pattern turns on the regex check; it is not compiled until doRegExCheck.
        regExString =Util.getProperty(config,"rgx",regExString);
        if (regExString != null && regExString.length() > 0){
            isRegExConfigured = Boolean.TRUE;
        }
        // Only 1 gives case-sensitive matching; any other number, including the default -1,
        // compares lower-cased text.
        caseSensitive=Integer.parseInt(Util.getProperty(config,"kc",""+caseSensitive));

        collectionTime    = Util.getProperty(config,"ct",System.currentTimeMillis()+"");
        scriptName    = Util.getProperty(config,"sn","generateScreenShot.sh");
        remoteAgent   = Boolean.valueOf( Util.getProperty(config,"isRemoteAgent",String.valueOf(Boolean.FALSE))) ;

        String reqHostName = Util.getProperty(config, "reqHostName",null);
        String reqHostIP = Util.getProperty(config, "reqHostIP",null);
        String reqHostPort = "80";

        logger.log(Level.INFO,monitorid+" :IDC_HOST_NAME= "+reqHostName+", IDC_PORT="+reqHostPort+", IDC_IP="+reqHostIP);
        // The upload URL changes only when proxy credentials exist. A non-empty reqHostName then
        // overrides even "idclocurl", building the URL from the https scheme, that host, port 8443
        // and the path receivemultipartdata.
        if(proxyRequired){
            idcLocUrl = Util.getProperty(config, "idclocurl", idcLocUrl);
            if(reqHostName != null && reqHostName.length() > 0){
                reqHostPort="8443"; //for configuring https
                idcLocUrl = "https://"+reqHostName+":"+reqHostPort+"/receivemultipartdata";
                logger.log(Level.INFO,monitorid+" :REQ LOC URL="+idcLocUrl);
            }
        
        }
        // Long.parseLong throws on a non-numeric value, which ends startDatacollection before
        // collection.
        prevResponseCode = Long.parseLong(Util.getProperty(config, "prevRespCode","0"));

    }

    /**
     * Ensures the image folder exists and sets a name of the form
     * ss_<mid>_<locid>_<currentMillis>.
     */
    private void setImageName(){
        File mkdirs = new File(imagesPath);
        mkdirs.mkdirs();
        imgName = "ss_"+monitorid+"_"+locationId+"_"+System.currentTimeMillis();
    }

       //Used to read the html response file into a string
    private void readHtmlResponseFileInToString(String htmlResponseFilePath){
        // Appends the file to htmlresponse in 1024-byte chunks, each decoded with the default
        // charset; errors are logged, and both streams are closed in finally.
        File file = new File(htmlResponseFilePath);
        BufferedInputStream bin = null;
        FileInputStream fin = null;
        try
        {
            fin  = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            byte[] contents = new byte[1024];
            int bytesRead=0;
            while( (bytesRead = bin.read(contents)) != -1){
                htmlresponse = htmlresponse + (new String(contents, 0, bytesRead));
            }
            if(htmlresponse != null){
                logger.log(Level.INFO,monitorid+": Html Response Length="+(htmlresponse.length()));
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,monitorid+": Exception while reading html response to string="+Util.getStackTrace(e));
        }
        finally {
          try
          {
            if (bin != null)
            {
              bin.close();
            }
          }
          catch (Exception ioe)
          {
              logger.log(Level.INFO,monitorid+": Error while closing the stream bin:"+ioe);
          }
          try
          {
            if (fin != null)
            {
              fin.close();
            }
          }
          catch (Exception ioe)
          {
              logger.log(Level.INFO,monitorid+": Error while closing the stream fin:"+ioe);
          }
        }
    }

    /**
     * Reads the key=value file written by the script. It sets availability from status, both
     * errorcode and responsecode from statuscode, and reason from statustext. Length and timing
     * fields are read only for an available page, and collectiontime replaces collectionTime. The
     * stream is opened from the propsFilePath field, which doDataCollection has just set to the
     * same path it passes in.
     */
    private void parsePropsFile(String filePath){
        FileInputStream fis = null;
        try{
            Properties fileProps = new Properties();
            File propFile = new File(propsFilePath);
            fis = new FileInputStream(propFile);
            fileProps.load(fis);
            logger.log(Level.INFO,monitorid+": recvd props="+fileProps);
            Object obj = fileProps.get("status");
            // Only the exact text "true" after trimming counts, so "TRUE" or a missing key gives
            // availability 0; success also stops the recheck.
            if (obj!=null && obj.toString().trim().equals("true")){
                availability = 1;
                retry= Boolean.FALSE;
            }
            else{
                availability = 0;
            }

            obj = fileProps.get("statuscode");
            if(obj != null){
                // The same statuscode value feeds both fields; a value Util.parseInt cannot read
                // keeps the field's current value.
                errorcode = Util.parseInt(obj.toString(), errorcode);;
                responsecode=Util.parseInt(obj.toString(), responsecode);;
            }

            obj = fileProps.get("statustext");
            if(obj != null){
                reason=obj.toString();
            }
            // Reason rules: a down page keeps a non-blank statustext, an available page always
            // gets "", and a down page with no text gets "-".
            if (availability != 1 && reason.trim().length() > 0 ){
            }
            else if (availability == 1){
                reason = "";
            }
            else{
                reason = "-";
            }

            obj = fileProps.get("conlength");
            if(obj != null && availability == 1){
                contentlength=Util.parseLong(obj.toString(), contentlength);;
            }

            obj = fileProps.get("conttype");
            if(obj != null){
                contenttype=obj.toString();
            }

            obj = fileProps.get("responsetime");
            if(obj != null && availability == 1){
                response_time=Util.parseLong(obj.toString(), response_time);;
            }

            obj = fileProps.get("loadtime");
            if(obj != null && availability == 1){
                load_time=Util.parseLong(obj.toString(), load_time);;
                // Load time fills in a missing response time, e.g. responsetime absent (-1) and
                // loadtime 850 give response_time 850.
                if ((response_time <= 0) && (load_time >= 0)){
                    response_time = load_time;
                }
            }
            obj = fileProps.get("firstByteTime");
            if(obj != null && availability == 1){
                firstbytetime=Util.parseLong(obj.toString(), firstbytetime);
            }
            obj = fileProps.get("lastByteTime");
            if(obj != null && availability == 1){
                lastbytetime=Util.parseLong(obj.toString(), lastbytetime);
            }
            obj = fileProps.get("connectionTime");
            if(obj != null && availability == 1){
                connectiontime=Util.parseLong(obj.toString(), connectiontime);;
            }
            obj  = fileProps.get("dnsResolveTime");
            if(obj != null && availability == 1){
                dnstime=Util.parseLong(obj.toString(), dnstime);;
            }

            // Read whatever the availability, so the script's own timestamp wins over config "ct".
            obj  = fileProps.get("collectiontime");
            if(obj != null){
                collectionTime=obj.toString();
            }

        } //end of try
        catch(Exception e){
            logger.log(Level.INFO,monitorid+": screenshot props file Exception="+Util.getStackTrace(e));
        }
        finally{
            try
            {
              if (fis != null)
              {
                fis.close();
              }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO,monitorid+": Exception while closing input stream"+Util.getStackTrace(e));
            }
        }
    }

    /**
     * Returns every value as a String. It trims the failure strings and the MD5 in place so the
     * XML built below sees the same values. Keys for the MD5, regex and content checks appear only
     * when that check is configured, and any exception returns the map built so far.
     */
    private Map getScreenShotResponseInMap(){
        HashMap response = new HashMap();

        try{
            response.put("availability", String.valueOf(availability));
            response.put("reason", trim(reason));
            response.put("responsetime", String.valueOf(response_time));
            response.put("loadtime", String.valueOf(load_time));
            response.put("dnstime", String.valueOf(dnstime));
            response.put("connectiontime", String.valueOf(connectiontime));
            response.put("firstbytetime", String.valueOf(firstbytetime));
            response.put("lastbytetime", String.valueOf(lastbytetime));
            response.put("mid", String.valueOf(monitorid));
            response.put("responsecode", String.valueOf(responsecode));
            response.put("error_code", String.valueOf(errorcode));

            response.put("colltime", String.valueOf(collectionTime));
            response.put("headcontentlength", String.valueOf(contentlength));

            availableFailedString = trim(availableFailedString);
            unAvailableFailedString = trim(unAvailableFailedString);
            md5String = trim(md5String);

            if(ismd5ContentConfigured){
                response.put("md5String", md5String);
            }
            if(isRegExConfigured){
                response.put("regExStatus",String.valueOf(regExStatus));
            }
            if (isAvailabilityStringConfigured){
                response.put("availableFailedString", availableFailedString);
            }
            if (isUnAvailabilityStringConfigured){
                response.put("unAvailableFailedString", unAvailableFailedString);
            }
            response.put("locationId",String.valueOf(locationId));
            response.put("dfsBlockId",String.valueOf(dfsBlockId));
            response.put("dfsFilePath",String.valueOf(dfsFilePath));
            // Runs last so the XML reflects the final DFS ids and trimmed strings.
            getResponseInXml();
            response.put("xmlResponse",xmlresponse);
            response.put("UrlXmlresponse",urlXmlresponse);

            return response;
        }
        catch(Exception e){
            logger.log(Level.INFO,monitorid+": Exception ="+e+",response="+response);
            return response;
        }

    }
    /**
     * A null input throws inside trim and is returned as "".
     */
    private String trim(String str){
        try{
            str=str.trim();
        }
        catch(Exception e){
            str="";
        }
        return str;
    }
    /**
     * Splits a match specification into tokens. Spaces outside quotes separate tokens, quoted text
     * stays one token with its inner spaces, and \" adds a literal quote. Example: a "b c" d gives
     * [a, b c, d]; say\"hi gives [say"hi]. An opening quote also ends any pending token, so x"y"
     * gives [x, y], and an empty input gives an empty list.
     */
    private ArrayList<String> getStrings(String availbilitycontent) {

        char[] arr = availbilitycontent.toCharArray();
        // True means outside quotes: each unescaped quote flips it, and spaces split tokens only
        // while it is true.
        boolean opendoublequotes=Boolean.TRUE;
        String temp="";
        char tempchar;
        ArrayList<String> list = new ArrayList<String>();

        for (int k=0;k<arr.length;k++) {

            char c = arr[k];
            //to consider escape characters
            if(c=='\\' && k+1<arr.length && (tempchar=arr[k+1])=='\"') {
                temp=temp+String.valueOf(tempchar);
                k++;
            }
            else {
                if(c!='\"' && c!=' ') {
                    temp=temp+String.valueOf(c);
                }
                if(c=='\"') {
                    if(opendoublequotes) {
                        opendoublequotes=Boolean.FALSE;
                        if (!temp.trim().equals("")){
                            list.add(temp.trim());
                            temp = "";
                        }
                    }
                    else {
                        opendoublequotes=Boolean.TRUE;
                    }
                }
                else if(c==' ') {
                    if(opendoublequotes) {
                        if (!temp.trim().equals("")){
                            list.add(temp.trim());
                            temp = "";
                        }
                    }
                    // The space is always kept in temp so that it survives inside quoted phrases;
                    // outside quotes it is trimmed off when the token is added.
                    temp=temp+String.valueOf(c);
                }
            }
        }
        // Adds the final token, since the input need not end with a space or quote.
        if(!temp.trim().equals("")) {
            list.add(temp.trim());
            temp="";
        }
        return list;
    }

    /**
     * Wraps the single Url element in a RESULTS root carrying mid and locid, and rebuilds
     * urlXmlresponse first so both strings match the current fields.
     */
    public void getResponseInXml(){
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<RESULTS");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(">");

        getURLResponseInXml();

        sb.append(urlXmlresponse);
        sb.append("\n</RESULTS>");

        xmlresponse = sb.toString();
    }

    /**
     * Builds one self-closing Url element from the result fields. Each content check writes a flag
     * plus its escaped failed string, e.g. availableFailedString "Sign in" gives
     * acontentcheck="true" accStr="Sign in"; with no recorded failure it writes false and an empty
     * string. The md5 attribute is filled only when MD5 is configured and computed.
     */
    public void getURLResponseInXml(){
        StringBuilder sb = new StringBuilder("\n<Url");
        sb.append(" ").append("locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");

        if(ismd5ContentConfigured && md5String.length() > 0){
            sb.append(" md5=\"").append(md5String).append("\"");
        }
        else{
            sb.append(" md5=\"").append("").append("\"");
        }
        if(isAvailabilityStringConfigured && availableFailedString.length() > 0){
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" accStr=\"").append(escapeXml(availableFailedString)).append("\"");
        }
        else{
            sb.append(" acontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" accStr=\"").append("").append("\"");
        }
        if(isUnAvailabilityStringConfigured && unAvailableFailedString.length()> 0){
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.TRUE)).append("\"");
            sb.append(" uccStr=\"").append(escapeXml(unAvailableFailedString)).append("\"");
        }
        else{
            sb.append(" ucontentcheck=\"").append(String.valueOf(Boolean.FALSE)).append("\"");
            sb.append(" uccStr=\"").append("").append("\"");
        }
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" responseCode=\"").append(String.valueOf(responsecode)).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorcode)).append("\"");
        sb.append(" responseTime=\"").append(String.valueOf(response_time)).append("\"");
        sb.append(" loadtime=\"").append(String.valueOf(load_time)).append("\"");
        sb.append(" dnstime=\"").append(String.valueOf(dnstime)).append("\"");
        sb.append(" connectiontime=\"").append(String.valueOf(connectiontime)).append("\"");
        sb.append(" firstbytetime=\"").append(String.valueOf(firstbytetime)).append("\"");
        sb.append(" lastbytetime=\"").append(String.valueOf(lastbytetime)).append("\"");
        sb.append(" REASON=\"").append(escapeXml(reason)).append("\"");
        sb.append(" regex_check=\"").append(String.valueOf(regExStatus)).append("\"");
        sb.append(" contentLength=\"").append(String.valueOf(contentlength)).append("\"");
        sb.append(" dfsBlockId=\"").append(String.valueOf(dfsBlockId)).append("\"");
        sb.append(" dfsFilePath=\"").append(String.valueOf(dfsFilePath)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        sb.append("/>");

        urlXmlresponse = sb.toString();
    }

    /**
     * Ampersands are replaced first so the entities added by the later replacements are not
     * escaped again; e.g. a<b&c becomes a&lt;b&amp;c. A null input is returned as null.
     */
    private String escapeXml(String s){
        if (s == null){
            return s;
        }
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }



    //doAvailibiltyCheck
    private void doAvailabilityCheck(){
        // matchStrings ends up referring to availableMatchStrings itself, which doResponseCheck
        // then reads.
        matchStrings = new ArrayList<String>();
        matchStrings = availableMatchStrings;
        if(isAvailabilityStringConfigured){
            doResponseCheck(Boolean.TRUE);
        }
    }

    /**
     * With equalitycheck true, it records the first configured string missing from the page; with
     * false, it records the first configured string that is present. Either way it stops at the
     * first failure. Example: caseSensitive -1, string "Login" and page text "please login" count
     * as found, because both sides are lower-cased.
     */
    private void doResponseCheck(boolean equalitycheck){
        int stringcheckCount = matchStrings.size();

        if(htmlresponse!=null && availability==AVAILABLE && stringcheckCount > 0){

            try{
                for(int i=0;i<stringcheckCount;i++){

                    String temp = matchStrings.get(i);

                    String resp = htmlresponse;
                    // Lower-casing happens on each pass, so the whole page is copied once per
                    // configured string.
                    if(caseSensitive!=1){
                        resp=htmlresponse.toLowerCase();
                        temp=temp.toLowerCase();
                    }
                    if(resp.indexOf(temp)==-1 ){
                        if (equalitycheck) {
                            availableFailedString=temp;
                            return;
                        }
                    }
                    else{
                        if(!equalitycheck){
                            unAvailableFailedString=temp;
                            return;
                        }
                    }
                }
            }
            catch(Exception e){
                logger.log(Level.INFO,monitorid+" : Exception occured While Do Response Check");
            }
        }
    }

    /**
     * Points matchStrings at the unavailability list, then runs the check in its "must be absent"
     * mode.
     */
    private void doUnAvailabilityCheck() {
        matchStrings=new ArrayList<String>();
        matchStrings=unAvailableMatchStrings;
        if(isUnAvailabilityStringConfigured){
            doResponseCheck(Boolean.FALSE);
        }
    }

    /**
     * Uses find, so a match anywhere in the page passes. regExStatus becomes true only when the
     * pattern compiles and finds nothing; a pattern that fails to compile leaves it false.
     */
    private void doRegExCheck() {
        if(htmlresponse!=null && isRegExConfigured && availability==AVAILABLE) {
            try {
                Pattern p=Pattern.compile(regExString);
                Matcher m=p.matcher(htmlresponse);
                if(m.find()==true) {
                    regExStatus=Boolean.FALSE;
                }
                else {
                    logger.log(Level.INFO,monitorid+" : The given regular Expression - \""+regExString+"\" doesnt Match");
                    regExStatus=Boolean.TRUE;
                }
            }
            catch(Exception e) {
                logger.log(Level.INFO,monitorid+" : Exception occured While matching regular Expression - \""+regExString);
                regExStatus=Boolean.FALSE;
            }
        }
    }

    /**
     * Hashes the page bytes in the default charset. Each byte is written with Integer.toHexString
     * and no zero padding, e.g. 0x05 becomes "5", so the text can be shorter than 32 characters.
     */
    private void updateMD5String(){
        if(htmlresponse!=null && ismd5ContentConfigured && availability==AVAILABLE) {
            try{
                java.security.MessageDigest md;
                md= java.security.MessageDigest.getInstance("MD5");
                md.update(htmlresponse.getBytes());
                byte[] digest = md.digest();
                StringBuffer sbf=new StringBuffer();
                for (byte b:digest){
                    sbf.append(Integer.toHexString(b & 0xff));
                }
                md5String=sbf.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * SUCCESS when both DFS ids are non-blank or the page was available, otherwise FAILED. The
     * local screenshotSuccess shadows the field, so the result does not depend on whether an image
     * was produced.
     */
    String screenshotStatus(){ //used to indicate status of screenshot whether it's SUCCESS or FAILED
        String screenshotStatus = "FAILED";
        boolean screenshotSuccess = Boolean.FALSE;
        if ((dfsBlockId != null && dfsFilePath != null && dfsBlockId.trim().length() > 0 && dfsFilePath.trim().length() > 0 )|| (availability == 1)){
            screenshotSuccess = true;
        }
        if (screenshotSuccess)
            screenshotStatus = "SUCCESS";
        return screenshotStatus;
    }

}

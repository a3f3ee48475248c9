package com.calvodex.eum.chrome;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point for the docker browser runner. It builds a config Hashtable from key=value args in
 * main, or takes a ready one in getResponse, then dispatches on "mt". A static pool of
 * ChromeRBMExecutor is keyed by script id.
 */
public class ChromeBrowserSupport {



    /**
     * Writes the docker version property file for the given version, if it does not exist yet.
     * @param ltsType
     */
    public static  void checkDockerVersionFile(String ltsType)  {

        File docVerFile = new File("/script/docVerFile.prop");
        String docVersion = "4.9.7";
        FileOutputStream fileOutputStream = null;

        try{
            // "101" is tested before "125", so an ltsType containing both selects docVer4File. Any
            // other value keeps docVerFile.prop with 4.9.7. A null ltsType throws, the empty catch
            // swallows it, and no file is written.
            if(ltsType.contains("101")){
                docVerFile = new File("/script/docVer4File.prop");
                docVersion = "4.20.5";
            }else if(ltsType.contains("125")) {
                docVerFile = new File("/script/docVer125File.prop");
                docVersion = "125.4.6";
            }


            // An existing file is never rewritten, so the version stored by the first run stays
            // until the file is deleted.
            if(!docVerFile.exists()) {
                fileOutputStream = new FileOutputStream(docVerFile);
                Properties responseProps = new Properties();

                responseProps.put("doc_version", docVersion);
                responseProps.store(fileOutputStream, null);

            }
        }catch (Exception e){
        }finally {
            // The stream is closed in finally so it is released even when store throws. Errors
            // from close are ignored.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
            }

        }

    }



    /**
     * This method will set the server directory specific paths
     */
    public static void setRequiredSystemProperties(String browser)
    {
        // Falls back to the working directory only when eum.home is unset, so an explicit
        // -Deum.home always wins.
        if(System.getProperty("eum.home") == null){
            System.setProperty("eum.home", System.getProperty("user.dir"));
        }
        // SERVER_DIR always ends in a separator. For example, eum.home "/opt/eum" gives
        // "/opt/eum/".
        String SERVER_DIR = System.getProperty("eum.home")+File.separator;
        String SCREENSHOT_DIRECTORY = SERVER_DIR+"RealBrowser"+File.separator+"ScreenShots"+File.separator;
        String HTML_DIRECTORY = SERVER_DIR+"RealBrowser"+File.separator+"HTMLContent"+File.separator;
        String JSON_DIRECTORY = SERVER_DIR+"RealBrowser"+File.separator+"Json"+File.separator;
        if(browser.equals("windows")){
            System.setProperty("eum.home.screenshotDir", SCREENSHOT_DIRECTORY);
            System.setProperty("eum.home.jsonDir", JSON_DIRECTORY);
            System.setProperty("eum.home.logDir", SERVER_DIR+"logs"+File.separator);
            System.setProperty("eum.home.htmlDir", HTML_DIRECTORY);
            System.setProperty("eum.home.uploadDir", SERVER_DIR+"conf"+File.separator+"ftp-uploads"+File.separator);
        }
        else {
            // Every browser value other than exactly "windows" (case-sensitive) lands here. This
            // branch uses "/" literals and fixed Linux binary paths.
            System.setProperty("eum.home.logDir", SERVER_DIR + "logs/");

            System.setProperty("eum.home.screenshotDir", SERVER_DIR + "/logfiles/");
            System.setProperty("eum.home.jsonDir", SERVER_DIR + "logfiles/");
            System.setProperty("eum.home.htmlDir", SERVER_DIR + "logfiles/");
            System.setProperty("eum.home.uploadDir", SERVER_DIR + "conf" + File.separator + "ftp-uploads" + File.separator);
            System.setProperty("eum.home.chromeDriverLocation", SERVER_DIR + "chromeDriverLoc/");
            System.setProperty("eum.home.driverLocation", SERVER_DIR + "driverLoc/");
            System.setProperty("eum.home.chromeExtensionLocation", SERVER_DIR + "chromeExt/");
            System.setProperty("eum.home.chromeBinaryLocation", "/usr/bin/google-chrome");
            System.setProperty("eum.home.edgeBinaryLocation", "/usr/bin/microsoft-edge-stable");
        }
    }
    /**
     * Keyed by monitorId_locId_collectionTime. Adding an existing key replaces the earlier
     * executor.
     */
    public static HashMap<String, ChromeRBMExecutor> executorPool = new HashMap<String, ChromeRBMExecutor>();
    private static Logger logger;
    /**
     * This method will adds an instance of ChromeRBMExecutor to the executorPool
     * @param scriptId
     * @param rbmExecutor
     */
    public static synchronized void addToChromeRBMExecutorPool(String scriptId, ChromeRBMExecutor rbmExecutor) {
        logger = ChromeLogger.getLogger("REALBROWSER");
        logger.log(Level.SEVERE, "Script id added to the pool - "+scriptId);
        executorPool.put(scriptId, rbmExecutor);
    }

    /**
     * This method will return the wanted instance of ChromeRBMExecutor from the executorPool
     * If the script id is not in the pool then it returns null
     * @param script_id
     */
    public static synchronized ChromeRBMExecutor getExecutorInstance(String script_id){

        if(executorPool.containsKey(script_id))
            return executorPool.get(script_id);

        return null;

    }

    /**
     * Every arg is expected as key=value. args[0] is also passed whole as ltsType, so its full
     * text (for example "bv=101") picks the version file. With no args, args[0] throws, and the
     * exception is caught and logged below.
     */
    public static void main(String[] args) {
        Hashtable config = new Hashtable();
        // This is stored before the args are parsed, so a "dockerInitializedTime=..." arg replaces
        // the timestamp with a String.
        config.put("dockerInitializedTime", System.currentTimeMillis());

       ChromeBrowserSupport.setRequiredSystemProperties("linux");
        ChromeLogger.initializeLog();
        Logger Log = ChromeLogger.getLogger("REALBROWSER");

        Object monitorType = null;
        Object monitorId = null;
        Object locId = null;
        Object collectionTime = null;
        try {
            if (args.length > 0) {
                for (int l = 0; l < args.length; l++) {
                    if (!args[l].isEmpty()) {
                        if (args[l].contains("=")) {
                            // Limit 2 keeps later '=' signs in the value: "regex=a=b" gives key
                            // "regex" and value "a=b".
                            String[] keyValuePair = args[l].split("=", 2);
                            if (keyValuePair.length > 1) {
                                // The whole key must match one of these names, so "hn" qualifies
                                // and "hnx" does not. Only these keys are trimmed and have
                                // _S247_SPACE_ turned into a space, so "ua=My_S247_SPACE_Agent"
                                // stores "My Agent". Values of other keys are kept verbatim.
                                if (keyValuePair[0].matches("acc|ucc|regex|ua|elementCheck|hn|hv") && keyValuePair[1].length() > 0) {
                                    keyValuePair[1] = keyValuePair[1].trim().replace("_S247_SPACE_", " ");
                                }
                                config.put(keyValuePair[0], keyValuePair[1]);
                            } else {
                                config.put(keyValuePair[0], "");
                            }
                        }
                    }
                }
            }
            monitorType = config.get("mt");
            monitorId = config.get("mid");
            locId = config.get("locId");
            collectionTime = config.get("ct");
            ChromeBrowserSupport.checkDockerVersionFile(args[0]);

            if (monitorType != null) {
                String version = "";
                // bv must be present whenever mt is set. A missing bv throws here, and the catch
                // below only logs it. The chosen version is used only in the log line.
                if(config.get("bv").toString().contains("101")){
                    version = "4.20.5"; // WPA (4.20.5)
                } else if(config.get("bv").toString().contains("125")){
                    version = "125.4.6"; // WPA (125.4.6)
                } else {
                    version = "4.9.7"; // WPA
                }

                    Log.log(Level.INFO, monitorId + "Chrome/Edge docker version is " + version + " current time is " + System.currentTimeMillis());

                if (monitorType.toString().equals("REALBROWSER")) {
                    ChromeRBMExecutor rbmEx = new ChromeRBMExecutor();
                    String scriptId =  monitorId + "_" + locId + "_" + collectionTime;
                    ChromeBrowserSupport.addToChromeRBMExecutorPool(scriptId, rbmEx);
                    rbmEx.executeRealBrowserScript(config);
                    Log.log(Level.INFO, monitorId + " going to return from realBrowser datacollection ");
                    // The JVM ends here after a REALBROWSER run. The HOMEPAGE path instead returns
                    // from main normally.
                    System.exit(0);

                }
                else if (monitorType.toString().equals("HOMEPAGE")) {
                    Log.log(Level.INFO, monitorId + " data Collection from homepage in docker ");
                    if(config.get("bv").toString().contains("101") || config.get("bv").toString().contains("125")){
                        ChromeWPACommonDriver cWPAR = new ChromeWPACommonDriver();
                        cWPAR.doDataCollection(config);

                    } else {
                        // The class is looked up by name at run time, so renaming or moving it
                        // fails only when this runs. getDeclaredMethod needs a doDataCollection
                        // that takes exactly a Hashtable. Its return value is discarded.
                        Class paramConfig[] = new Class[1];
                        paramConfig[0] = Hashtable.class;
                        Class cls = Class.forName("com.calvodex.eum.chrome.ChromeWPARequestHandler");
                        //creating the instance to class
                        Object obj = cls.newInstance();
                        //creating the method instance from class
                        Method method = cls.getDeclaredMethod("doDataCollection", paramConfig);
                        //invoking method
                        method.invoke(obj, config);

                    }
                }
                else {
                    Log.log(Level.INFO, monitorId + " didn't enter to any if block for the " + monitorType);
                }
            } else {
                Log.log(Level.INFO, " seems montitorType is null outer else block,because monitor type is " + monitorType);

            }

        } catch (Exception e) {
            e.getStackTrace();
            // All failures, including reflective ones, are logged at INFO with the message only,
            // and main then returns.
            Log.log(Level.INFO, " exception while selecting the monitorType in Docker " + e.getMessage());

        }
    }
    /**
     * In-process counterpart of main. It mutates the caller's config by adding
     * dockerInitializedTime and never exits the JVM. It returns an empty map on any exception or
     * on an unknown or null mt.
     */
    public Map getResponse(Hashtable config)
    {
        logger = ChromeLogger.getLogger("REALBROWSER");
        config.put("dockerInitializedTime", System.currentTimeMillis());
        Object monitorType = null;
        Object monitorId = null;
        Object locId = null;
        Object collectionTime = null;
        Object logId = null;
        Map<String, Object> responseMap = new HashMap<>() ;
        try {
            monitorType = config.get("mt");
            monitorId = config.get("mid");
            locId = config.get("locId");
            collectionTime = config.get("ct");
            // logId leaves out locId, unlike the scriptId used as the pool key.
            logId =  monitorId +"_"+ collectionTime ;
            String version = "";
            // bv is read before the mt null check, so a missing bv throws here and the empty map
            // is returned. If bv contains neither marker, version stays "" and only the log shows
            // it.
            if(config.get("bv").toString().contains("101")){
                version = "4.20.5"; // WPA (4.20.5)
            }
            else if (config.get("bv").toString().contains("125")) {
                    version = "125.4.6"; // WPA (125.4.6)
                }
            logger.log(Level.INFO, logId + "Chrome/Edge docker version is " + version + " current time is " + System.currentTimeMillis());
            if (monitorType != null) {

                if (monitorType.toString().equals("REALBROWSER")) {
                    ChromeRBMExecutor rbmEx = new ChromeRBMExecutor();
                    String scriptId =  monitorId + "_" + locId + "_" + collectionTime;
                    ChromeBrowserSupport.addToChromeRBMExecutorPool(scriptId, rbmEx);
                    responseMap = rbmEx.execute(config);
                    logger.log(Level.INFO, logId + " going to return from realBrowser datacollection ");
                }
                else if (monitorType.toString().equals("HOMEPAGE")) {
                    // This compares the number, unlike main's check for the substring "101". Any
                    // bv of 101 or higher, such as 125, uses ChromeWPACommonDriver.
                    int browserVersion = Util.parseInt(String.valueOf(config.getOrDefault("bv",101)),101);
                    logger.log(Level.INFO, logId + " data Collection from homepage in docker ");
                    if(browserVersion >= 101){
                        ChromeWPACommonDriver cWPAR = new ChromeWPACommonDriver();
                        responseMap = cWPAR.doDataCollection(config);
                        logger.log(Level.INFO, logId + " Printing output for testing " + responseMap );
                    } else {
                        // The result of the reflective call is discarded, so responseMap stays
                        // empty for bv below 101.
                        Class paramConfig[] = new Class[1];
                        paramConfig[0] = Hashtable.class;
                        Class cls = Class.forName("com.calvodex.eum.chrome.ChromeWPARequestHandler");
                        //creating the instance to class
                        Object obj = cls.newInstance();
                        //creating the method instance from class
                        Method method = cls.getDeclaredMethod("doDataCollection", paramConfig);
                        //invoking method
                        method.invoke(obj, config);

                    }
                }
                else {
                    logger.log(Level.INFO, logId + " didn't enter to any if block for the " + monitorType);
                }
            } else {
                logger.log(Level.INFO, logId + " seems montitorType is null outer else block,because monitor type is " + monitorType);

            }
            // REALBROWSER values are converted to Strings in place. Only values of existing keys
            // are replaced, so the key set does not change during iteration. Null values stay
            // null.
            if (monitorType != null && monitorType.toString().equals("REALBROWSER")) {
                for(Map.Entry m : responseMap.entrySet()){
                    Object v = m.getValue();
                    if (v != null)
                        responseMap.put((String) m.getKey(), v.toString());
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
            logger.log(Level.INFO, logId + " exception while selecting the monitorType in Docker " + e.getMessage());

        }
        return responseMap;
    }
}

/*
 * Static helpers the agent uses to control a locally installed server and to handle the files
 * around it. Every server path is built from the eum.home system property plus the OPM.homeDir
 * plugin-module property. The port file path is fixed once when the class loads, so both
 * properties must be set before this class is first used. Each process-control method creates a
 * new CommandExecutor for the current OS. startOpManager reads MEOpmanagerController's started
 * flag and stopOpManager clears it, and the restart path relies on that. The other methods read
 * and write report, port and ID files, probe local ports, and pull text out of streams and JSON.
 */
package com.calvodex.eum.network.datacollection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.eum.agent.startup.MEOpmanagerController;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

    /**
     * Range scanned by getUnusedPort. START_PORT is included and END_PORT is excluded, so ports
     * 8060 through 8079 are tried, twenty in all.
     */
    public static final int START_PORT = 8060;
    public static final int END_PORT = 8080;

    /**
     * Evaluated in the static initializer through getOpManagerHome. If eum.home or the plugin
     * property is unset at that moment, the text "null" becomes part of the path for the life of
     * the class.
     */
    public static final String PORT_PROPERTIES_FILE_PATH =
            getOpManagerHome() +
                    File.separator +
                    "conf" +
                    File.separator +
                    "Ports.properties";

    /**
     * Returns the raw WEBSERVER_PORT string from the port file. It returns null both when the file
     * cannot be read and when the key is absent, and callers cannot tell these cases apart.
     */
    public static String getWebServerPort() {
        Properties prop = getOpmPortConfig();
        if (prop != null && prop.containsKey("WEBSERVER_PORT")) {
            return (String) prop.get("WEBSERVER_PORT");
        }
        return null;
    }

    /**
     * Returns the first port in the scan range that refuses a local connection, as a string. For
     * example, if 8060 and 8061 accept connections and 8062 refuses, it returns "8062". If all
     * twenty ports accept, it returns "" rather than null.
     */
    public static String getUnusedPort() {
        for (int port = START_PORT; port < END_PORT; port++) {
            if (isPortInUse(port) == 0) {
                return "" + port;
            }
        }
        return "";
    }

    /**
     * Returns 1 when a TCP connection to localhost succeeds, meaning a listener exists. Any
     * connect exception gives 0. A failure while closing a connected socket overrides the result
     * with -1, and getUnusedPort also treats -1 as busy.
     */
    private static int isPortInUse(int port) {
        int retVal = -1;
        Socket s = null;
        try {
            //When service is free there is no connection. So Exception should be thrown
            s = new Socket("localhost", port);
            retVal = 1;
        } catch (Exception e) {
            retVal = 0;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception exc) {
                    retVal = -1;
                }
            }
        }
        return retVal;
    }

    /**
     * Overwrites the whole port file with the given properties. It writes only if the file already
     * exists, so it never creates the file.
     */
    public static void setOpmPortConfig(Properties config) {
        FileOutputStream fos = null;
        try {
            File file = new File(PORT_PROPERTIES_FILE_PATH);
            if (!file.isFile()) {
                EUMLog.log("AGENT", "[ Net Utils] : Unable to save as file does not exits at path : " + PORT_PROPERTIES_FILE_PATH);
                return;
            }
            fos = new FileOutputStream(file);
            config.store(fos, "");

        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Loads a fresh Properties object from the port file on every call, with no caching. It
     * returns null when the file is missing or loading throws.
     */
    public static Properties getOpmPortConfig() {
        FileInputStream fis = null;
        try {

            File file = new File(PORT_PROPERTIES_FILE_PATH);
            if (!file.isFile()) {
                EUMLog.log("AGENT", "[Agent Constants ] : Unable to find the port config file at path " + PORT_PROPERTIES_FILE_PATH);
                return null;
            }
            fis = new FileInputStream(file);
            Properties tempOpmConfig = new Properties();
            tempOpmConfig.load(fis);

            return tempOpmConfig;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the run of decimal digits at the start of val and stops at the first other
     * character. For example, "8080abc" gives "8080", and "abc12" gives "" because the first
     * character is not a digit. A null val throws inside the try, so the result is "".
     */
    public static String getIntegerPart(String val) {
        StringBuffer sb = new StringBuffer();
        try {
            char[] chArray = val.toCharArray();
            for (char c : chArray) {
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            EUMLog.log("AGENT", "[ Network Util ] : Exception in getStringPart");
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Replaces any existing file at fullFilePath with data, or creates missing parent folders
     * first. The logger text is used only to tag log lines. It returns false if writing or closing
     * fails, including when the path has no parent folder and getParentFile returns null.
     */
    public static boolean writeDataToFile(String logger, String fullFilePath, byte[] data) {
        boolean retFlag;
        FileOutputStream fos = null;
        try {
            File f = new File(fullFilePath);
            if (f.exists()) {
                EUMLog.log("AGENT", "[ " + logger + " ] : Removing Old File");
                f.delete();
            } else {
                f.getParentFile().mkdirs();
            }

            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            EUMLog.log("AGENT", "[ " + logger + " ]  : File Successfully Writen At The Path : " + fullFilePath);
            retFlag = true;
        } catch (Exception e) {
            EUMLog.log("AGENT", "[ " + logger + " ]  : Exception in File Write");
            e.printStackTrace();
            retFlag = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                EUMLog.log("AGENT", "[ " + logger + " ]  : Exception In Closing Stream");
                e.printStackTrace();
                retFlag = false;
            }
        }
        return retFlag;
    }

    /**
     * Splits the regular files in dir by whether their name contains prefix anywhere, not only at
     * the start. flag set to true returns the matching absolute paths and false returns the rest.
     * Subfolders are ignored, and a missing or unreadable dir gives an empty list.
     */
    public static ArrayList<String> filterFile(String dir, String prefix, boolean flag) {
        ArrayList<String> fileWithPrefix = new ArrayList<String>();
        ArrayList<String> fileWithOutPrefix = new ArrayList<String>();
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {

            if (file.isFile()) {

                if (file.getName().contains(prefix)) {
                    fileWithPrefix.add(file.getAbsolutePath());
                } else {
                    fileWithOutPrefix.add(file.getAbsolutePath());
                }
            }

        }
        if (flag)
            return fileWithPrefix;
        else
            return fileWithOutPrefix;
    }

    /**
     * Lists the absolute paths of regular files directly inside dir. Subfolders are skipped and
     * there is no recursion.
     */
    public static ArrayList<String> fileList(String dir) {
        ArrayList<String> fileList = new ArrayList<String>();
        File folder = new File(dir);
        File[] files = folder.listFiles();
        for (File file : files) {

            if (file.isFile()) {
                fileList.add(file.getAbsolutePath());
            }
        }
        return fileList;
    }

    /**
     * Returns the absolute path of the most recently modified regular file in dir. It returns ""
     * when dir is missing, empty, or holds no regular file.
     */
    public static String latestFile(String dir) {
        String fileName = "";
        File folder = new File(dir);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files.length == 0) {

                EUMLog.log("AGENT", "Not seeing any file inside the folder : " + dir);
                return fileName;
            } else if (files.length == 1) {
                if (!files[0].isFile()) {
                    EUMLog.log("AGENT", "Give path not have any file : ");
                    return fileName;
                } else {
                    fileName = files[0].getAbsolutePath();
                }
            } else {
                // Keys the map by lastModified so the last entry is the newest. For example, files
                // with times 100 and 200 give the 200 one. Files with equal timestamps overwrite
                // each other, and the one listed later wins.
                TreeMap<Long, String> fileMap = new TreeMap<Long, String>();
                for (File file : files) {

                    if (file.isFile()) {
                        fileMap.put(file.lastModified(), file.getAbsolutePath());
                    }
                }
                if (!fileMap.isEmpty()) {
                    fileName = fileMap.lastEntry().getValue();
                }
            }
        }
        return fileName;
    }

    /**
     * Writes reportData as text, replacing an existing file or creating missing parent folders. It
     * returns false only when opening or writing throws. A failure on close is printed but still
     * returns true.
     */
    public static boolean writeCollectedData(String reportFile, String reportData) {
        File f = new File(reportFile);

        if (f.exists()) {
            EUMLog.log("AGENT", "[ Data Downloader ] report file already Exist . Removing Old one");
            f.delete();
        } else {
            f.getParentFile().mkdirs();
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(f));
            writer.write(reportData);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Copies every credential entry except credentialType into a String map. Each value is cast to
     * String, so any non-String value throws ClassCastException to the caller.
     */
    public static Map<String, String> buildCredentailMap(Map<String, Object> credentialMap) {
        Map<String, String> resultMap = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : credentialMap.entrySet()) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (!key.equals("credentialType")) {
                resultMap.put(key, value);
            }
        }
        return resultMap;
    }

    /**
     * Overwrites the Site24x7_id.conf file under eum.home with the given JSON text, unchanged and
     * unchecked. The returned sentence reports success or failure, and a failure while closing
     * also counts as failure.
     */
    public static String updateSite24x7Ids(String idJsonString) {
        String returnStatusString = "Successfull updated Ids";
        String filePath = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "Site24x7_id.conf";
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(new File(filePath)));
            bw.write(idJsonString);
        } catch (Exception e) {
            returnStatusString = "Fail to update Ids";
            EUMLog.log("AGENT", "Error in writing file");
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e1) {
                returnStatusString = "Fail to update Ids";
                e1.printStackTrace();
            }
        }
        return returnStatusString;
    }

    /**
     * Reads the ID file that updateSite24x7Ids writes and parses it as a map of names to maps. A
     * missing file is created empty and gives an empty map. Empty content also gives an empty map.
     * A parse error is logged and leaves the empty map in place.
     */
    public static Map<String, Map<String, Object>> getStite24x7Ids() {
        Map<String, Map<String, Object>> resultMap = new HashMap<String, Map<String, Object>>();
        try {
            String filePath = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "Site24x7_id.conf";
            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                EUMLog.log("AGENT", filePath + " does not exist creting a file");
                if (!file.createNewFile()) {
                    EUMLog.log("AGENT", "Error in file creation");
                }
                return resultMap;
            }
            String jsonString = output(new FileInputStream(file));
            if (jsonString.length() != 0) {
                ObjectMapper mapper = new ObjectMapper();
                resultMap = mapper.readValue(jsonString, new TypeReference<Map<String, Map<String, Object>>>() {
                });
            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "Exception in getting Site@4x7 Ids");
            e.printStackTrace();
        }
        return resultMap;
    }

    public static String dropDb() {
        return null;
    }

    /**
     * Applies LinuxCommandExecutor.changeFolderPermission to the server bin folder and to
     * pgsql/bin and pgsql/scripts. It does nothing on Windows.
     */
    public static void changeFilePermission() {
        if (!Util.isWindows()) {
            LinuxCommandExecutor.changeFolderPermission(getOpManagerBinDir());
            LinuxCommandExecutor.changeFolderPermission(getOpManagerHome() +
                    File.separator +
                    "pgsql" +
                    File.separator +
                    "bin");
            LinuxCommandExecutor.changeFolderPermission(getOpManagerHome() +
                    File.separator +
                    "pgsql" +
                    File.separator +
                    "scripts");
        }

    }

    /**
     * Picks the executor by OS and returns a new instance on each call, so executors hold no state
     * between calls.
     */
    public static CommandExecutor getCommandObject() {
        if (Util.isWindows()) {
            return new WindowsCommandExecutor();
        } else {
            return new LinuxCommandExecutor();
        }
    }

    /**
     * Returns 0 on success, otherwise the failing command's status. On a cold start it sets the
     * web server port and stops the database, ignoring the result of that stop. It then starts the
     * database, and starts the server only if that returned 0.
     */
    public static int startOpManager() {
        int status = 0;
        if (!MEOpmanagerController.getIsStarted()) {
            CommandExecutor executor = getCommandObject();
            executor.changeWebServerPort();
            executor.stopPgSQL();
            status = executor.startPgSQL();
            if (status == 0)
                status = executor.startOpManager();
        } else {
            // When the server is marked started, a successful stop clears the flag. The recursive
            // call after the 60-second wait therefore takes the cold-start branch instead of
            // looping. If the sleep is interrupted, the method returns the stop status 0 without
            // restarting.
            status = stopOpManager();
            if (status == 0) {
                try {
                    Thread.sleep(60000);
                    status = startOpManager();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Stops the server, then the database only if that stop returned 0. The started flag is
     * cleared only in that case. On success the returned value is the database stop status.
     */
    public static int stopOpManager() {
        int status = 0;
        CommandExecutor executor = getCommandObject();
        status = executor.stopOpManager();
        if (status == 0) {
            status = executor.stopPgSQL();
            MEOpmanagerController.setIsStarted(false);
        }
        return status;
    }

    public static int restoreConfigBackup(String opmBackupFile) {
        CommandExecutor executor = getCommandObject();
        return executor.restoreConfiguration(opmBackupFile);
    }

    public static int invokeConfigBackup() {
        CommandExecutor executor = getCommandObject();
        return executor.getConfiguratonBackup();

    }

    public static int startinitDB() {
        CommandExecutor executor = getCommandObject();
        return executor.initDB();

    }

    public static int startPgSQL() {
        CommandExecutor executor = getCommandObject();
        return executor.startPgSQL();

    }

    public static int stopPgSQL() {
        CommandExecutor executor = getCommandObject();
        return executor.stopPgSQL();

    }


    /**
     * Reads the whole stream as text and closes it. Lines are joined without separators, so line
     * breaks are lost. For example, "a\nb" becomes "ab".
     */
    public static String output(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Logs and collects script output with a 500 ms pause per line. It stops at the first line
     * containing the web-server-port marker, and that line is neither logged nor returned.
     * Exceptions, including an interrupted sleep, are printed and the text gathered so far is
     * returned.
     */
    public static String startOutPut(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = br.readLine()) != null && !line.contains("Please connect your client to the web server on port")) {
                EUMLog.log("AGENT", "[SCRIPT_OUTPUT] : " + line);
                sb.append(line);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Follows keyList into nested objects and returns the first String value found. For example,
     * {"a":{"b":"x"}} with keys [a, b] gives "x". A key that is missing is skipped, and the next
     * key is looked up at the same level. If the path ends on an object, or a value is neither a
     * String nor an object, the result is "".
     */
    public static String getValue(JSONObject jsonObject, List<String> keyList) {
        String val = "";
        try {
            for (String key : keyList) {
                if (jsonObject.has(key)) {
                    if (jsonObject.get(key) instanceof String) {
                        val = jsonObject.getString(key);
                        break;
                    } else {
                        jsonObject = jsonObject.getJSONObject(key);
                    }
                }
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return val;
    }

    public static String getOpManagerBackupDir() {
        return getOpManagerBinDir() + File.separator + "backup";
    }

    public static String getOpManagerBinDir() {
        return getOpManagerHome() + File.separator + "bin";
    }

    /**
     * Combines the eum.home system property with the OPM.homeDir plugin property. The bin and
     * backup folder getters are built on top of this result.
     */
    public static String getOpManagerHome() {
        return System.getProperty("eum.home") +
                File.separator +
                ObjectHolder.getpluginModules().getProperty("OPM.homeDir");

    }

}

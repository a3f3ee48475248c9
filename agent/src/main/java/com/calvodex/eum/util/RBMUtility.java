/*
 * Static helpers that turn browser timing data into a resource list and store it as JSON, check
 * base64 XML embedded in HTML by parsing it with DTDs and external entities turned off, and
 * produce one-time codes and readable messages for Python script errors. They also AES-encrypt and
 * decrypt bytes and strings, read and write files, and re-encode images as WebP.
 * setResourceMetrics drives the timing path: it calls getPerformanceMetrics, which falls back to
 * getInitiatorType, then passes the sorted list to storeWaterFallChartData.
 * encryptAndStoreScreenshot chains getFileContent, encryptFile and saveFile. The only shared state
 * is the public functionsTobeIgnored string.
 */
package com.calvodex.eum.util;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.naming.OperationNotSupportedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.openqa.selenium.io.FileHandler;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyTraceback;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static members and keeps no per-call state, so no setup or call order is needed.
 */
public class RBMUtility {

    /**
     * Only a missing initiatorType gives "Others"; a value that matches none of the checks, such
     * as "fetch", comes back unchanged. The checks run in order and the first match wins, so a
     * value holding both "html" and "script" gives "html".
     */
    public static String getInitiatorType(Map data) {
        String type = "Others";

        if (data.get("initiatorType") != null) {
            type = data.get("initiatorType").toString();
            if (type.contains("html") || type.contains("document") || type.contains("navigation")) {
                type = "html";
            } else if (type.contains("link")) {
                type = "css";
            } else if (type.contains("script")) {
                type = "Javascript";
            } else if (type.contains("img")) {
                type = "Image";
            }

        }
        return type;
    }

    /**
     * Replaces the five XML special characters one at a time in a single pass, so "a<b" becomes
     * "a&lt;b". Escaping an already escaped string escapes it again, so "&lt;" becomes "&amp;lt;".
     * A null input gives "".
     */
    public static String escapeXML(String s) {
        StringBuilder result = new StringBuilder();
        int len = s != null ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                default:
                    result.append(ch);
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Starts from a copy of data with name set to url, then adds contentType, contentLength,
     * responseStatus and responseText from the size details for url. It uses the exact key when
     * there is one, else the first loosely matching entry whose type contains "html".
     */
    public static HashMap getPerformanceMetrics(Map data, String url, Map sizeMap) {
        HashMap performanceMetrics = new HashMap(data);
        performanceMetrics = new HashMap(data);
        performanceMetrics.put("name", url);
        // An exact lookup by the full URL; a null sizeMap also gives null and sends control to the
        // loose-match branch.
        Map sizeDet = (sizeMap != null ? (Map) sizeMap.get(url) : null);

        String contentType = "Others";
        float contentLength = 0;
        String responseStatus = "200 OK";

        if (sizeDet != null) {
            if (sizeDet.get("contentType") != null && !sizeDet.get("contentType").toString().isEmpty()) {
                contentType = sizeDet.get("contentType").toString();
            } else {
                contentType = getInitiatorType(data);

            }
            performanceMetrics.put("contentType", contentType);
            // Only a positive parsed length replaces the default 0. A non-numeric value throws
            // NumberFormatException, and in this branch nothing catches it, so it reaches the
            // caller.
            if (sizeDet.get("contentLength") != null && Float.parseFloat(sizeDet.get("contentLength").toString()) > 0) {
                contentLength = Float.parseFloat(sizeDet.get("contentLength").toString());
            }
            performanceMetrics.put("contentLength", contentLength);
            if (sizeDet.get("responseStatus") != null) {
                responseStatus = sizeDet.get("responseStatus").toString();
            }

            performanceMetrics.put("responseStatus", responseStatus);
            performanceMetrics.put("responseText", " ");

        } else {
            // A null sizeMap fails here, and the catch prints the error, so the caller gets the
            // copy with only name added. If no entry matches, the result also carries none of the
            // four size keys.
            try {
                for (Object key : sizeMap.keySet()) {
                    int len = url.length() > 20 ? 20 : url.length();
                    if (key.toString().startsWith(url.substring(0, len))
                            || key.toString().contains(url.substring(0, len)) || (url.indexOf("//") >= 0 && url.indexOf("//") <= len && key.toString().contains(url.substring(url.indexOf("//"), len))) || key.equals("")) {

                        Map tempDet = (Map) sizeMap.get(key);

                        if (tempDet != null) {
                            if (tempDet.get("contentType") != null && !tempDet.get("contentType").toString().isEmpty()) {
                                contentType = tempDet.get("contentType").toString();
                            } else {
                                contentType = getInitiatorType(data);
                            }

                            // An entry whose type lacks "html" is skipped. The first accepted
                            // entry ends the scan, so which one wins depends on the map's key
                            // order.
                            if (contentType.contains("html")) {
                                performanceMetrics.put("contentType", contentType);
                                if (tempDet.get("contentLength") != null && Float.parseFloat(tempDet.get("contentLength").toString()) > 0) {
                                    contentLength = Float.parseFloat(tempDet.get("contentLength").toString());
                                }
                                performanceMetrics.put("contentLength", contentLength);
                                if (tempDet.get("responseStatus") != null) {
                                    responseStatus = tempDet.get("responseStatus").toString();
                                }

                                performanceMetrics.put("responseStatus", responseStatus);
                                performanceMetrics.put("responseText", " ");

                                break;
                            }
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return performanceMetrics;
    }

    /**
     * Returns the text between the first "data:text/xml;base64," and the next double quote, so
     * `src="data:text/xml;base64,PHg+"` gives "PHg+". It returns null when either marker is
     * missing, and a null input is caught, logged and also gives null.
     */
    private static String extractBase64XmlContent(String htmlContent, String monitorID, Logger log) {
        String base64Prefix = "data:text/xml;base64,";
        try {
            int startIndex = htmlContent.indexOf(base64Prefix);
            if (startIndex == -1) {
                return null;
            }

            int endIndex = htmlContent.indexOf("\"", startIndex);
            if (endIndex == -1) {
                return null;
            }

            return htmlContent.substring(startIndex + base64Prefix.length(), endIndex);
        } catch (Exception exe) {
            log.log(Level.SEVERE, monitorID + "Found XXE Attack So exiting");
            return null;
        }
    }

    /**
     * Returns true when the HTML holds no embedded XML, or when the decoded XML parses. It returns
     * false when the base64 is invalid, a parser feature is unsupported or parsing fails. The
     * parsed document is discarded, since only the outcome matters.
     */
    public static boolean processHTML(String xmlContent, String monitorID, Logger log) {
        try {
            String base64XmlContent = extractBase64XmlContent(xmlContent, monitorID, log);
            if (base64XmlContent != null) {
                byte[] decodedBytes = Base64.getDecoder().decode(base64XmlContent);
                xmlContent = new String(decodedBytes, StandardCharsets.UTF_8);
                
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // With this feature on, any DOCTYPE is a parse error, so XML that declares a DTD
                // makes the method return false.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // These three settings also keep the parser from loading external general
                // entities, parameter entities and external DTDs.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(new CustomEntityResolver());
                builder.parse(new InputSource(new ByteArrayInputStream(decodedBytes)));
            }
            return true;
        } catch (Exception exe) {
            log.log(Level.SEVERE, monitorID + "Found XXE Attack So exiting");
            exe.printStackTrace();
            return false;
        }
    }

    /**
     * Answers every entity request with an empty source, so resolving an entity never reads from
     * its system id.
     */
    static class CustomEntityResolver implements EntityResolver {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            return new InputSource(new StringReader(""));
        }
    }

    /**
     * Creates or overwrites the file with the given text. Any exception, including a null text or
     * an unwritable path, gives false instead of being thrown.
     */
    public static boolean storeWaterFallChartData(String waterfallChartData, String filepath, Logger log, String monitorId) {
        log.log(Level.SEVERE, monitorId + " going to store waterfall chart data in  " + filepath);
        boolean isFileStored = true;
        try (FileWriter writer = new FileWriter(new File(filepath))) {
            writer.write(waterfallChartData);
        } catch (Exception e) {
            isFileStored = false;
        }
        log.log(Level.SEVERE, monitorId + " if waterfall chart has been resdtored " + isFileStored);
        return isFileStored;
    }

    /**
     * The array is serialized with toString before the string overload runs. A null array throws
     * here, before that overload's catch.
     */
    public static boolean storeWaterFallChartData(JSONArray waterfallchartdata, String filepath, Logger log, String monitorId) {
        return storeWaterFallChartData(waterfallchartdata.toString(), filepath, log, monitorId);
    }

    /**
     * Keeps only resources whose escaped name has an exact entry in sizeMap, and adds type,
     * length, status and escaped headers to each. It writes them to fileName as a JSON array in
     * ascending startTime order. Any exception, for example a missing navigationStart, a null name
     * or a null value that Properties rejects, is logged and returns false without writing the
     * file.
     */
    public static boolean setResourceMetrics(Map data, ArrayList resDets, Map sizeMap, Logger log, String monitorId, String fileName, String url) {
        HashMap performanceMetrics = getPerformanceMetrics(data, url, sizeMap);
        JSONArray resourceMetrics = new JSONArray();
        HashMap unsortedResMap = new HashMap();
        HashMap unsortedTimeMap = new HashMap();
        long maxResTime = -1, resTime = -1;
        boolean isFileStored = false;
        try {
            for (int i = 0; i < resDets.size(); i++) {
                Map res = (Map) resDets.get(i);
                Properties prop = new Properties();
                prop.putAll(res);
                // The escaped name is the lookup key, so sizeMap keys must be in escaped form for
                // names holding &, <, >, quotes or apostrophes. The stored property "name" keeps
                // the raw value copied from res.
                String name = escapeXML(res.get("name").toString());
                Map sizeDet = (sizeMap != null ? (Map) sizeMap.get(name) : null);

                if (sizeDet != null) {
                    String contentType = "Others";

                    if (sizeDet.get("contentType") != null && !sizeDet.get("contentType").toString().isEmpty()) {
                        contentType = sizeDet.get("contentType").toString();
                    } else {
                        contentType = getInitiatorType(res);
                    }

                    float contentLength = 0;

                    if (sizeDet.get("contentLength") != null && Float.parseFloat(sizeDet.get("contentLength").toString()) > 0) {
                        contentLength = Float.parseFloat(sizeDet.get("contentLength").toString());

                    } else {
                        // When sizeDet has no positive contentLength, the resource's own
                        // encodedBodySize is used; if that is missing, the whole call fails into
                        // the catch.
                        contentLength = Float.parseFloat(res.get("encodedBodySize").toString());

                    }

                    prop.put("contentType", contentType);
                    prop.put("contentLength", contentLength);
                    String responseStatus = "200 OK";
                    if (sizeDet.get("responseStatus") != null) {
                        responseStatus = sizeDet.get("responseStatus").toString();
                    }
                    if (sizeDet.get("reqHdr") != null) {
                        prop.put("reqHdr", escapeXML(sizeDet.get("reqHdr").toString()));
                    }
                    if (sizeDet.get("respHdr") != null) {
                        prop.put("respHdr", escapeXML(sizeDet.get("respHdr").toString()));
                    }

                    prop.put("responseStatus", responseStatus);
                    prop.put("responseText", " ");
                    // A repeated name replaces the earlier entry here, while the name is listed
                    // again under its start time, so the later entry is written once for each time
                    // the name occurs.
                    unsortedResMap.put(name, prop);
                    ((List) unsortedTimeMap.computeIfAbsent(prop.get("startTime"), k -> new ArrayList())).add(name);
                    // Each resource's end is startTime plus duration, rounded; for example 120.4 +
                    // 80.3 = 200.7 becomes 201. The largest end is kept.
                    resTime = Math.round(Double.parseDouble(prop.get("startTime").toString()) + Double.parseDouble(prop.get("duration").toString()));
                    maxResTime = maxResTime > resTime ? maxResTime : resTime;
                }

            }
            // Shifts the latest relative end to an absolute time. With navigationStart 1000 it
            // becomes 1201, and a loadEventEnd of 1150 is raised to 1201. With no matched resource
            // the shift starts from -1.
            maxResTime += Long.parseLong(performanceMetrics.get("navigationStart").toString());
            long loadTime = Long.parseLong(performanceMetrics.get("loadEventEnd").toString());
            loadTime = loadTime > maxResTime ? loadTime : maxResTime;
            performanceMetrics.put("loadEventEnd", loadTime);

            // The TreeMap orders start-time keys by their natural order, so string keys sort as
            // text, not as numbers. Resources that share a start time keep the order in which they
            // were added.
            Map sortedTimeMap = new TreeMap(unsortedTimeMap);
            Iterator it = sortedTimeMap.keySet().iterator();
            while (it.hasNext()) {
                for (Object resName : (List) sortedTimeMap.get(it.next())) {
                    resourceMetrics.put(unsortedResMap.get(resName));
                }
            }
            if (resourceMetrics != null) {
                isFileStored = storeWaterFallChartData(resourceMetrics, fileName, log, monitorId);
            }
            log.log(Level.SEVERE, monitorId + " Resource Metrics are *****************************  " + resourceMetrics);
        } catch (Exception e) {

            log.log(Level.SEVERE, monitorId + " Execption while saving the resource metrics " + e);
        }

        return isFileStored;
    }

    /**
     * A single string of command names separated by "|", the form of a regular-expression
     * alternation.
     */
    public static String functionsTobeIgnored = "mouse_over_by_id|mouse_over_by_name|mouse_over_by_xpath|mouse_over_by_css|begin_step|verify_page_load_status|wait_for_page_to_load|select_window_by_name|select_window_by_title|select_window_by_index|close_window_by_title"
            + "|close_window_by_index|select_frame_by_src|select_frame_by_index|select_frame_by_id"+"|wait_for_element|wait_for_element_presence|wait_for_element_visibility";

    /**
     * Computes the time-based code for the current time window from the secret. On any failure,
     * such as a malformed secret, it logs the error and returns "000000".
     */
    public static String getOtp(Logger log, String monitorInfo, String secretKey) {
        String otp = "000000";
        try {

            TimeBasedOneTimePasswordUtil totp = new TimeBasedOneTimePasswordUtil();
            otp = TimeBasedOneTimePasswordUtil.generateCurrentNumberString(secretKey);
        } catch (Exception e) {
            log.log(Level.SEVERE, monitorInfo + " issue while getting the OTP from the TwoFactor" + e);
        }
        return otp;
    }

    /**
     * Picks the message by checking, in order, for TypeError, NameError and AttributeError in the
     * type, then "Lexical error" in the value; anything else gets the raw type. When any step
     * throws, for example with a null traceback, the text is reset to the raw type.
     */
    public static String getScriptSyntaxErrorReason(PyException pye, PyObject type, PyObject value, PyTraceback traceback) {
        StringBuffer reason = new StringBuffer("");
        try {
            // The traceback line minus 32 is shown only when positive; a tb_lineno of 40 gives
            // "After Line Number 8 ".
            int lineNumber = (traceback.tb_lineno - 32);
            if (type.toString().contains("TypeError")) {
                reason.append("TypeError ");
                if (pye.toString().contains("wait()")) {
                    reason.append("in wait function() ");
                }
                if (lineNumber > 0) {
                    reason.append("After Line Number " + lineNumber + " ");
                }
                reason.append(value.toString());
                // Removes the first "pause()" (7 characters) anywhere in the message built so far,
                // then adds the wait suffix. When the exception text contains "in wait()", both
                // wait checks match, so wait text appears twice.
                if (pye.toString().contains("in wait")) {
                    int pauseIndex = reason.indexOf("pause()");
                    if (pauseIndex > -1) {
                        reason.replace(pauseIndex, pauseIndex + 7, "");
                    }
                    reason.append(" in wait function() ");
                }

            } else if (type.toString().contains("NameError")) {
                reason.append("NameError ");
                if (lineNumber > 0) {
                    reason.append("After Line Number " + lineNumber + " ");
                }
                reason.append(" Check for command containing : " + value.toString() + "  and replace with suitable datatype");
            } else if (type.toString().contains("AttributeError")) {
                reason.append("Attribute Error ");
                if (lineNumber > 0) {
                    reason.append("After Line Number " + lineNumber + " ");
                }
                reason.append(" Unknown command : " + value.toString() + " ");
            } else if (value.toString().contains("Lexical error")) {
                String val = value.toString();
                reason.append("Lexical Error ");
                if (lineNumber > 0) {
                    reason.append("After Line Number " + lineNumber + " ");
                }
                // Takes the text after "driver." up to "'))". A value ending in
                // "driver.find('x'))" yields "find('x". Without "'))" it runs to the end. If "'))"
                // comes before "driver.", substring throws and the catch replaces the message.
                if (val.contains("driver.")) {
                    int startIndex = value.toString().indexOf("driver.") > -1 ? value.toString().indexOf("driver.") : 0;
                    startIndex += 7;
                    int endIndex = value.toString().indexOf("'))") > -1 ? value.toString().indexOf("'))") : val.length();
                    reason.append(val.substring(startIndex, endIndex));
                }
            } else {
                if (lineNumber > 0) {
                    reason.append("After Line Number " + lineNumber + " ");
                }
                reason.append("Raw Error Data : Type " + type.toString());
            }
        } catch (Exception e) {
            reason.setLength(0);
            reason.append("Raw Error Data : Type " + type.toString());
        }
        return reason.toString();
    }

    /**
     * Returns null when the file is missing, EUMSecurityUtil.isValidFilePath rejects its canonical
     * path, or it cannot be opened. Otherwise it reads into a buffer sized by stream.available()
     * with one read call.
     */
    public static byte[] getFileContent(File f) {

        InputStream stream = null;
        try {
            if (!f.exists() || !EUMSecurityUtil.isValidFilePath(f.getCanonicalPath())) {
                return null;
            }
            stream = new FileInputStream(f);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }

        byte[] content = null;
        try {
            content = new byte[stream.available()];
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            stream.read(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Uses the provider's default mode and padding for "AES", and the key is the UTF-8 bytes of
     * the string. The key must therefore encode to 16, 24 or 32 bytes, or init throws and null is
     * returned. Decryption must use the same key string.
     */
    public static byte[] encryptFile(String encryptionKey, byte[] content) {
        byte[] encrypted = null;
        try {
            Key key = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Reverses encryptFile and returns boxed bytes through toObjects; a wrong key, bad padding or
     * bad length gives null.
     */
    public static Byte[] decryptFile(String encryptionKey, byte[] textCryp) {
        Byte[] decrypted = null;
        try {
            Key key = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decrypted = toObjects(cipher.doFinal(textCryp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Encodes the text with the platform default charset before encryption and returns the
     * ciphertext as Base64. Unlike the byte variants, failures are rethrown wrapped in a plain
     * Exception.
     */
    public static String encryptString(String encryptionKey, String content) throws Exception {
        String strData = "";
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
            byte[] encrypted = cipher.doFinal(content.getBytes());
            strData = Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
        return strData;
    }

    /**
     * Decodes the Base64 input, decrypts it, then builds the text with the platform default
     * charset. A round trip restores the original only when both sides use the same default
     * charset and key.
     */
    public static String decryptString(String encryptionKey, String content) throws Exception {
        String strData = "";
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(content));
            strData = new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
        return strData;
    }

    /**
     * Creates or overwrites fileName. mkdir makes only the last parent directory, so a path whose
     * higher directories are missing fails in the catch and is only printed.
     */
    public static void saveFile(byte[] bytes, String fileName) {

        FileOutputStream fos = null;

        try {
            File file = new File(fileName);
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                parentDir.mkdir();
            }

            fos = new FileOutputStream(fileName);
            fos.write(bytes);
            fos.close();

        } catch (Exception exe) {
            exe.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unboxes element by element; a null element throws NullPointerException.
     */
    public static byte[] toPrimitives(Byte[] oBytes) {

        byte[] bytes = new byte[oBytes.length];

        for (int i = 0; i < oBytes.length; i++) {
            bytes[i] = oBytes[i];
        }

        return bytes;

    }

    public static Byte[] toObjects(byte[] bytes) {

        Byte[] objects = new Byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            objects[i] = Byte.valueOf(bytes[i]);
        }

        return objects;

    }

    /**
     * A path with no parent directory gives a null parentDir and throws before the try. An
     * existing file is truncated by the FileWriter, and errors while closing are ignored.
     */
    public static void writeData(String passedFolder, String content) {
        FileWriter fileWriter = null;
        File file = new File(passedFolder);
        File parentDir = file.getParentFile();
        parentDir.mkdir();
        try {

            file.createNewFile();
            fileWriter = new FileWriter(new File(passedFolder));
            fileWriter.write(content);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void checkUnsupportedConfiguration(Hashtable config) throws OperationNotSupportedException {

        String url = Util.getProperty(config, "a", null);

        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }

        throw new OperationNotSupportedException("Invalid Url Protocol (" + url + ")");
    }

    public static void encryptAndStoreScreenshot(File srcFile, File destFile, String encryptionKey) {
        encryptAndStoreScreenshot(srcFile, destFile, encryptionKey, false);
    }

    /**
     * None of the three helpers throws, so in the non-probe path the source is deleted whatever
     * they returned. In the probe path a failed copy skips the delete, so the source stays in
     * place.
     */
    public static void encryptAndStoreScreenshot(File srcFile, File destFile, String encryptionKey, boolean isProbe) {
        if (!isProbe) {
            byte[] fileContent = RBMUtility.getFileContent(srcFile);
            byte[] encrypted = RBMUtility.encryptFile(encryptionKey, fileContent);
            RBMUtility.saveFile(encrypted, destFile.getAbsolutePath());
            FileHandler.delete(srcFile);
        } else {
            try {
                FileHandler.copy(srcFile, destFile);
                FileHandler.delete(srcFile);
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }
    }

    /**
     * ImageIO.read returns null for bytes it cannot decode, and the overload then fails on that
     * null image and returns null.
     */
    public static File convertImageDataAndStore(byte[] imageData, File output, Logger log) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
            BufferedImage image = ImageIO.read(bais);
            return convertImageDataAndStore(image, output, log);
        } catch (Exception exe) {
            log.log(Level.SEVERE, System.currentTimeMillis() + " Exception while converting to Webp, Error = " + exe.getMessage());
            return null;
        }
    }

    /**
     * Encodes the whole image in memory first, so nothing is written when the path check rejects
     * the target. It returns the output file on success and null otherwise.
     */
    public static File convertImageDataAndStore(BufferedImage image, File output, Logger log) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "webp", baos);
            byte[] webpImageData = baos.toByteArray();

            if (EUMSecurityUtil.isValidFilePath(output.getCanonicalPath())) {
                try (FileOutputStream outputStream = new FileOutputStream(output)) {
                    outputStream.write(webpImageData);
                }
            } else {
                return null;
            }
            return output;
        } catch (Exception exe) {
            log.log(Level.SEVERE, System.currentTimeMillis() + " Exception while converting to Webp, Error = " + exe.getMessage());
            return null;
        }
    }

    public static String fileExtn(int ssType) {
        // 0 denotes PNG screenshots, anything else WebP
        return ssType == 0 ? ".png" : ".webp";
    }
}

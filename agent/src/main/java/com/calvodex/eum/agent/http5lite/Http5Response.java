/*
 * Wraps one Apache HttpClient 5 CloseableHttpResponse and offers several ways to read it: a status
 * check, case-insensitive header lookup, the body as bytes, as text or as a stream, or copied to a
 * file through Downloader. The body is a stream that in general can be read once.
 * getContentByteArray consumes the entity, while getInputStream caches the single content stream
 * that the file writers and close() share, so a caller should pick one route. Failures are logged
 * under the log module and returned as null or false.
 */
package com.calvodex.eum.agent.http5lite;

import com.calvodex.eum.agent.util.BufferSize;
import com.calvodex.eum.agent.util.Downloader;
import com.calvodex.eum.agent.util.ProgressSize;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class Http5Response {

    private String logModule = "DOWNLOAD";

    public static final String LOG_PREFIX = "[Http5Response] : ";

    private CloseableHttpResponse response = null;
    private InputStream responseStream = null;
    /**
     * Built on the first getHeader call and reused after that, even if loading stopped partway
     * through with an exception.
     */
    private HashMap<String, String> headersMap = null;

    public Http5Response(CloseableHttpResponse response) {
        this.response = response;
    }

    public Http5Response(String logModule, CloseableHttpResponse response) {
        this(response);
        if (Objects.nonNull(logModule) && !logModule.isEmpty()) {
            this.logModule = logModule;
        }
    }

    /**
     * The name is lower-cased with Locale.ROOT to match the stored keys, so "Content-Type" and
     * "content-type" find the same entry. Missing headers, headers skipped during loading and a
     * null name all give null.
     */
    public String getHeader(String header) {
        try {
            if (Objects.isNull(headersMap)) {
                loadHeadersMap();
            }

            return headersMap.getOrDefault(header == null ? null : header.toLowerCase(Locale.ROOT), null);
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in getHeader : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Names are trimmed and lower-cased, and blank names are skipped. Values that are blank or the
     * text "null" are skipped too. For repeated names the last one wins because put overwrites, so
     * two Set-Cookie headers leave only the second. The map is assigned before the loop, so a null
     * response leaves it empty and it is not retried.
     */
    private void loadHeadersMap() {
        try {
            headersMap = new HashMap<>();
            for (Header header : response.getHeaders()) {
                String key = header.getName();
                String value = header.getValue();

                if (key == null || key.trim().isEmpty()) {
                    continue;
                }
                key = key.trim().toLowerCase(Locale.ROOT);

                if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
                    continue;
                }
                value = value.trim();
                headersMap.put(key, value);
            }
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in loadHeadersMap : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body into memory and then consumes the entity, so a later getInputStream
     * cannot be relied on. Returns null on any exception.
     */
    public byte[] getContentByteArray() {
        byte[] bytes = null;
        try {
            HttpEntity entity = response.getEntity();
            bytes = EntityUtils.toByteArray(entity);
            EntityUtils.consume(entity);
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in getContentByteArray : " + e.getMessage());
            e.printStackTrace();
        }
        return bytes;
    }

    public String getContentString() {
        String s = null;
        try {
            byte[] bytes = getContentByteArray();
            if (Objects.nonNull(bytes) && bytes.length > 0) {
                // Decodes with the platform default charset, not the charset in Content-Type. An
                // empty body gives null, not "".
                s = new String(bytes);
            }
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in getContentString : " + e.getMessage());
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The stream is cached so repeated calls, both writeContentToFile methods and close() all work
     * on the same one.
     */
    public InputStream getInputStream() {
        try {
            if(Objects.isNull(responseStream)) {
                responseStream = response.getEntity().getContent();
            }
            return responseStream;
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in getInputStream : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calling run() directly makes the download happen on the calling thread. The result is
     * whatever Downloader reports through isDownloaded.
     */
    public boolean writeContentToFile(File f) {
        try {
            Downloader d = new Downloader(getInputStream(), f);
            d.run();
            return d.isDownloaded();
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in writeContentToFile : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public boolean writeContentToFile(File f, BufferSize bufferSize, ProgressSize progressSize) {
        try {
            Downloader d = new Downloader(bufferSize, progressSize, getInputStream(), f);
            d.run();
            return d.isDownloaded();
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in writeContentToFile : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only status 200 counts as success, so 201, 204 and 206 return false. The code is logged on
     * every call.
     */
    public boolean isSuccess() {
        if (Objects.nonNull(response)) {
            int code = response.getCode();
            EUMLog.log(logModule, LOG_PREFIX + "Response code : " + code);
            return (code == HttpURLConnection.HTTP_OK);
        }

        return false;
    }

    public CloseableHttpResponse getRawObject() {
        return response;
    }

    /**
     * Closes the cached stream before the response it came from. If neither was opened or set,
     * nothing happens.
     */
    public void close() {
        try {
            if(Objects.nonNull(responseStream)) {
                responseStream.close();
                EUMLog.log(logModule, LOG_PREFIX + "Response Stream Closed");
            }
            if(Objects.nonNull(response)) {
                response.close();
                EUMLog.log(logModule, LOG_PREFIX + "Response Closed");
            }
        }
        catch (Exception e) {
            EUMLog.log(logModule, LOG_PREFIX + "Exception in close : " + e.getMessage());
            e.printStackTrace();
        }
    }
}

/*
 * Holds a content size limit and a zip flag, both fixed when the object is built through the
 * public constructor or the static factory.
 */
package com.calvodex.eum.util;

/**
 * This class is used to manage the response content.
 */
public class ResponseContentManager {

    /**
     * 1048576 is 1024 × 1024; this default stays only when the private no-argument constructor is
     * used.
     */
    private long maxContentSize = 1048576L;
    private boolean zip = false;
    private String filePath = "";

    public ResponseContentManager(long maxContentSize, boolean zip) {
        this.maxContentSize = maxContentSize;
        this.zip = zip;
    }

    private ResponseContentManager() {
    }

    /**
     * Builds a new object on every call, so callers share no state.
     */
    public static ResponseContentManager getInstance(long maxContentSize, boolean zip) {
        return new ResponseContentManager(maxContentSize, zip);
    }

    public boolean add(String content) {
        return false;
    }

    public String getFilePath() {
        return this.filePath;
    }
}

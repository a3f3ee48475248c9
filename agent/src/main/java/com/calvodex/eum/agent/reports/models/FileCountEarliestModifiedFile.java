package com.calvodex.eum.agent.reports.models;

import java.io.File;

/**
 * The oldest report file of a directory (null when there is none) and the number of reports in it.
 */
public class FileCountEarliestModifiedFile {

    private File file;
    private int directoryfileCount;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getDirectoryfileCount() {
        return directoryfileCount;
    }

    public void setDirectoryfileCount(int directoryfileCount) {
        this.directoryfileCount = directoryfileCount;
    }
}

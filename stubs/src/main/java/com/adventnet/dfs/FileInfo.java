// Stands in for the vendor's distributed file store client (com.adventnet.dfs): what the
// local-folder store knows of one stored file (or of one block, see DFSClient.getBlockList).
package com.adventnet.dfs;

import java.io.File;
import java.util.Date;

public class FileInfo {

    private final String blockId;
    private final String path;
    private final File file;

    FileInfo(String blockId, String path, File file) {
        this.blockId = blockId;
        this.path = path;
        this.file = file;
    }

    public String getBlockId() {
        return blockId;
    }

    /**
     * The path in the store, e.g. /testDir/a.xml.
     */
    public String getPath() {
        return path;
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * Where the store keeps it on this machine.
     */
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String toString() {
        return "FileInfo[blockId=" + blockId + ", path=" + path + ", size=" + file.length() + ", modified=" + new Date(file.lastModified()) + "]";
    }
}

// Stands in for the SFTP directory entry of the commercial SSH client library (com.maverick.*,
// served by no registry): a remote file by its absolute path, with its attributes.
package com.maverick.sftp;

public class SftpFile {

    private final String absolutePath;
    private final SftpFileAttributes attributes;

    public SftpFile(String absolutePath, SftpFileAttributes attributes) {
        this.absolutePath = absolutePath;
        this.attributes = attributes;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public SftpFileAttributes getAttributes() {
        return attributes;
    }
}

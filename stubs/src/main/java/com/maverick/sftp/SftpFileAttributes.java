// Stands in for the SFTP file attributes of the commercial SSH client library (com.maverick.*,
// served by no registry): the attributes the server reported for one remote file.
package com.maverick.sftp;

import com.jcraft.jsch.SftpATTRS;

public class SftpFileAttributes {

    private final SftpATTRS attrs;

    public SftpFileAttributes(SftpATTRS attrs) {
        this.attrs = attrs;
    }

    public Long getSize() {
        return attrs.getSize();
    }
}

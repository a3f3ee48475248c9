// Stands in for the vendor's distributed file store client (com.adventnet.dfs): hands out clients
// of the local-folder store (see DFSClient). A client holds only the id of its last written block,
// so each request gets a fresh one and a returned client needs no cleanup.
package com.adventnet.dfs;

import java.io.File;

public class DFSClientPool {

    /**
     * The store lives in the folder dfs under the system property server.dir (else the working
     * directory): dfs/<service>/<user>/<block id>/<file path>.
     */
    public static DFSClient getDFSClient(String userId, String serviceName) {
        File base = new File(System.getProperty("server.dir", "."), "dfs");
        return new DFSClient(new File(new File(base, serviceName), userId));
    }

    public static void returnDFSClient(DFSClient client) {
    }
}

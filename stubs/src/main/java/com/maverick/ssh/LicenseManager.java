// Stands in for the licence registry of the commercial SSH client library (com.maverick.*, served
// by no registry). That library serves no session without a valid licence key. No key is valid for
// this replacement: addLicense keeps nothing, and every session is refused.
package com.maverick.ssh;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static void addLicense(String license) {
        // not a valid licence for this replacement: nothing is installed
    }

    /**
     * Called before every session starts (Ssh2Client.connect). Unchecked, so that callers treat it
     * as a failed connection and not as a protocol error to retry with other algorithms.
     */
    public static void checkLicense() {
        throw new IllegalStateException("SSH session refused: no valid licence is installed for the SSH client library");
    }
}

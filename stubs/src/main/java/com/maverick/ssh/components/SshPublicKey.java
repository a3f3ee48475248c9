// Stands in for the public key type of the commercial SSH client library (com.maverick.*, served
// by no registry): an SSH public key by its algorithm name and its SSH wire encoding.
package com.maverick.ssh.components;

import java.util.Base64;

public class SshPublicKey {

    private final String algorithm;
    private final byte[] encoded;

    public SshPublicKey(String algorithm, byte[] encoded) {
        this.algorithm = algorithm;
        this.encoded = encoded;
    }

    /** The one-line OpenSSH form, "algorithm base64". */
    @Override
    public String toString() {
        return algorithm + " " + Base64.getEncoder().encodeToString(encoded);
    }
}

// Stands in for the OpenSSH certificate type of the commercial SSH client library
// (com.maverick.*, served by no registry): a public key of a *-cert-v01@openssh.com type.
package com.maverick.ssh.components.jce;

import com.maverick.ssh.components.SshPublicKey;

public class OpenSshCertificate extends SshPublicKey {

    public static final String TYPE_SUFFIX = "-cert-v01@openssh.com";

    public OpenSshCertificate(String algorithm, byte[] encoded) {
        super(algorithm, encoded);
    }
}

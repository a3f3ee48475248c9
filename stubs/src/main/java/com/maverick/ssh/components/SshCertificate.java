// Stands in for the certificate key pair of the commercial SSH client library (com.maverick.*,
// served by no registry): a key pair together with the OpenSSH certificate issued for its public
// key.
package com.maverick.ssh.components;

import com.maverick.ssh.components.jce.OpenSshCertificate;

public class SshCertificate extends SshKeyPair {

    private final OpenSshCertificate certificate;

    public SshCertificate(SshKeyPair pair, OpenSshCertificate certificate) {
        super(pair.getPublicKey(), pair.getPrivateKey());
        this.certificate = certificate;
    }

    public OpenSshCertificate getCertificate() {
        return certificate;
    }
}

// Stands in for the key pair type of the commercial SSH client library (com.maverick.*, served by
// no registry).
package com.maverick.ssh.components;

public class SshKeyPair {

    private final SshPublicKey publicKey;
    private final SshPrivateKey privateKey;

    public SshKeyPair(SshPublicKey publicKey, SshPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }

    public SshPrivateKey getPrivateKey() {
        return privateKey;
    }
}

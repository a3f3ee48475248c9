// Stands in for the private key type of the commercial SSH client library (com.maverick.*, served
// by no registry): the private key file as read, with the passphrase that opens it; JSch signs
// with it.
package com.maverick.ssh.components;

public class SshPrivateKey {

    private final byte[] keyFile;
    private final String passphrase;

    public SshPrivateKey(byte[] keyFile, String passphrase) {
        this.keyFile = keyFile;
        this.passphrase = passphrase;
    }

    public byte[] getKeyFile() {
        return keyFile;
    }

    public String getPassphrase() {
        return passphrase;
    }
}

// Stands in for the public-key authentication of the commercial SSH client library
// (com.maverick.*, served by no registry): the public key (or certificate) to offer and the private
// key that signs.
package com.maverick.ssh;

import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

public class PublicKeyAuthentication implements SshAuthentication {

    private String username;
    private SshPublicKey publicKey;
    private SshPrivateKey privateKey;

    public PublicKeyAuthentication() {
    }

    public PublicKeyAuthentication(SshKeyPair pair) {
        this.publicKey = pair.getPublicKey();
        this.privateKey = pair.getPrivateKey();
    }

    public void setPublicKey(SshPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(SshPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public SshPrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getMethod() {
        return "publickey";
    }
}

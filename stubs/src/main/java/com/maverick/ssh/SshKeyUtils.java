// Stands in for the key-file helpers of the commercial SSH client library (com.maverick.*, served
// by no registry): reads a private key file (OpenSSH, PEM, PuTTY, through JSch) and an OpenSSH
// public key or certificate file.
package com.maverick.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh.components.jce.OpenSshCertificate;
import com.sshtools.publickey.InvalidPassphraseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class SshKeyUtils {

    public static SshKeyPair getPrivateKey(File file, String passphrase) throws IOException, InvalidPassphraseException {
        byte[] keyFile = Files.readAllBytes(file.toPath());
        KeyPair pair;
        try {
            pair = KeyPair.load(new JSch(), keyFile, null);
        } catch (JSchException e) {
            throw new IOException("Unable to read the private key " + file.getName() + ": " + e.getMessage(), e);
        }
        try {
            if (pair.isEncrypted() && !pair.decrypt((passphrase == null ? "" : passphrase).getBytes(StandardCharsets.UTF_8))) {
                throw new InvalidPassphraseException("The passphrase of the private key " + file.getName() + " is not valid");
            }
            SshPublicKey publicKey = new SshPublicKey(pair.getKeyTypeString(), pair.getPublicKeyBlob());
            return new SshKeyPair(publicKey, new SshPrivateKey(keyFile, passphrase));
        } finally {
            pair.dispose();
        }
    }

    /** Reads "type base64 [comment]"; a type ending in -cert-v01@openssh.com gives a certificate. */
    public static SshPublicKey getPublicKey(File file) throws IOException {
        String line = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        String[] fields = line.split("\\s+");
        if (fields.length < 2) {
            throw new IOException("Not an OpenSSH public key file: " + file.getName());
        }
        byte[] blob;
        try {
            blob = Base64.getDecoder().decode(fields[1]);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an OpenSSH public key file: " + file.getName(), e);
        }
        if (fields[0].endsWith(OpenSshCertificate.TYPE_SUFFIX)) {
            return new OpenSshCertificate(fields[0], blob);
        }
        return new SshPublicKey(fields[0], blob);
    }
}

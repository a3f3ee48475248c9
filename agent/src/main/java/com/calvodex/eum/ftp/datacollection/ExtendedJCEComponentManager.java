package com.calvodex.eum.ftp.datacollection;

import com.maverick.ssh.components.jce.JCEComponentManager;

import java.util.List;

/**
 * The SSH algorithms of the SFTP monitor: the library's defaults, followed by the older key
 * exchanges, host key type, MACs and ciphers that servers still offer, so that SFTP discovery can
 * settle on whatever a server supports.
 */
public class ExtendedJCEComponentManager extends JCEComponentManager {

    @Override
    public void init() {
        super.init();
        addAll(supportedKeyExchanges(), "diffie-hellman-group14-sha1", "diffie-hellman-group-exchange-sha1", "diffie-hellman-group1-sha1");
        addAll(supportedPublicKeys(), "ssh-rsa");
        addAll(supportedMacs(), "hmac-sha1-96", "hmac-md5", "hmac-md5-96");
        addAll(supportedCiphers(), "aes128-cbc", "aes192-cbc", "aes256-cbc", "3des-cbc", "blowfish-cbc");
    }

    private static void addAll(List<String> algorithms, String... legacyAlgorithms) {
        for (String algorithm : legacyAlgorithms) {
            if (!algorithms.contains(algorithm)) {
                algorithms.add(algorithm);
            }
        }
    }
}

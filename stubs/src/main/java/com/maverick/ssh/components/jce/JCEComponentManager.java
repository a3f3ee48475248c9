// Stands in for the JCE component registry of the commercial SSH client library (com.maverick.*,
// served by no registry): the algorithms JSch offers by default, in JSch's order of preference.
package com.maverick.ssh.components.jce;

import com.jcraft.jsch.JSch;
import com.maverick.ssh.components.ComponentManager;

import java.util.Arrays;
import java.util.List;

public class JCEComponentManager extends ComponentManager {

    @Override
    public void init() {
        fill(supportedKeyExchanges(), "kex");
        fill(supportedPublicKeys(), "server_host_key");
        fill(supportedMacs(), "mac.c2s");
        fill(supportedCiphers(), "cipher.c2s");
    }

    private static void fill(List<String> algorithms, String jschKey) {
        algorithms.clear();
        algorithms.addAll(Arrays.asList(JSch.getConfig(jschKey).split(",")));
    }
}

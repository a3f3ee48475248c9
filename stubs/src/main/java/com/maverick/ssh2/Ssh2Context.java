// Stands in for the SSH2 context of the commercial SSH client library (com.maverick.*, served by no
// registry): the algorithm preferences a connector's sessions use. A preferred algorithm moves to
// the front of its list; one the client does not support is refused.
package com.maverick.ssh2;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentManager;

import java.util.ArrayList;
import java.util.List;

public class Ssh2Context {

    private final List<String> keyExchanges;
    private final List<String> publicKeys;
    private final List<String> macsCS;
    private final List<String> macsSC;
    private final List<String> ciphers;

    public Ssh2Context() {
        ComponentManager components = ComponentManager.getInstance();
        boolean own = ComponentManager.isPerContextAlgorithmPreferences();
        keyExchanges = own ? new ArrayList<>(components.supportedKeyExchanges()) : components.supportedKeyExchanges();
        publicKeys = own ? new ArrayList<>(components.supportedPublicKeys()) : components.supportedPublicKeys();
        macsCS = own ? new ArrayList<>(components.supportedMacs()) : components.supportedMacs();
        macsSC = own ? new ArrayList<>(components.supportedMacs()) : components.supportedMacs();
        ciphers = own ? new ArrayList<>(components.supportedCiphers()) : components.supportedCiphers();
    }

    public void setPreferredKeyExchange(String name) throws SshException {
        prefer(keyExchanges, name, "Key exchange");
    }

    /** The server host key type. */
    public void setPreferredPublicKey(String name) throws SshException {
        prefer(publicKeys, name, "Public key");
    }

    /** Client to server. */
    public void setPreferredMacCS(String name) throws SshException {
        prefer(macsCS, name, "MAC");
    }

    /** Server to client. */
    public void setPreferredMacSC(String name) throws SshException {
        prefer(macsSC, name, "MAC");
    }

    String keyExchanges() {
        return join(keyExchanges);
    }

    String publicKeys() {
        return join(publicKeys);
    }

    String macsCS() {
        return join(macsCS);
    }

    String macsSC() {
        return join(macsSC);
    }

    String ciphers() {
        return join(ciphers);
    }

    private static void prefer(List<String> algorithms, String name, String kind) throws SshException {
        synchronized (algorithms) {
            if (!algorithms.remove(name)) {
                throw new SshException(kind + " " + name + " is not supported");
            }
            algorithms.add(0, name);
        }
    }

    private static String join(List<String> algorithms) {
        synchronized (algorithms) {
            return String.join(",", algorithms);
        }
    }
}

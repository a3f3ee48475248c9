// Stands in for the component registry of the commercial SSH client library (com.maverick.*,
// served by no registry): the key exchanges, host key types, MACs and ciphers that SSH2 contexts
// may use, in order of preference. One instance serves the process; with per-context preferences
// each context takes its own copy of the lists, otherwise all contexts share and reorder them.
package com.maverick.ssh.components;

import com.maverick.ssh.components.jce.JCEComponentManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ComponentManager {

    private static ComponentManager instance;
    private static boolean perContextAlgorithmPreferences = false;

    private final List<String> keyExchanges = new ArrayList<>();
    private final List<String> publicKeys = new ArrayList<>();
    private final List<String> macs = new ArrayList<>();
    private final List<String> ciphers = new ArrayList<>();

    /** Fills the algorithm lists. */
    public abstract void init();

    public static void setPerContextAlgorithmPreferences(boolean perContext) {
        perContextAlgorithmPreferences = perContext;
    }

    public static boolean isPerContextAlgorithmPreferences() {
        return perContextAlgorithmPreferences;
    }

    public static synchronized void setInstance(ComponentManager manager) {
        instance = manager;
    }

    public static synchronized ComponentManager getInstance() {
        if (instance == null) {
            ComponentManager manager = new JCEComponentManager();
            manager.init();
            instance = manager;
        }
        return instance;
    }

    public List<String> supportedKeyExchanges() {
        return keyExchanges;
    }

    /** Server host key types. */
    public List<String> supportedPublicKeys() {
        return publicKeys;
    }

    public List<String> supportedMacs() {
        return macs;
    }

    public List<String> supportedCiphers() {
        return ciphers;
    }
}

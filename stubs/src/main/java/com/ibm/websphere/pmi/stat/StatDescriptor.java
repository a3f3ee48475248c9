// Stands in for WebSphere's PMI stat descriptor (com.ibm.websphere.pmi.stat), which no registry serves:
// the path of a PMI module, e.g. {"threadPoolModule"}.
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

public class StatDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] path;

    public StatDescriptor(String[] path) {
        this.path = path;
    }

    public String[] getPath() {
        return path;
    }
}

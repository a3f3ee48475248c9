// Stands in for WebSphere's PMI stat level spec (com.ibm.websphere.pmi.stat), which no registry serves:
// the instrumentation level to set on the PMI module at a path, sent to the PerfMBean.
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

public class StatLevelSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] path;
    private final int[] level;

    public StatLevelSpec(String[] path, int[] level) {
        this.path = path;
        this.level = level;
    }
}

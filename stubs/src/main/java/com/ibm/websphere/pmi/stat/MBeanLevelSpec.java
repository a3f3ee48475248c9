// Stands in for WebSphere's PMI MBean level spec (com.ibm.websphere.pmi.stat), which no registry serves:
// the instrumentation level to set on the PMI data of one MBean, sent to the PerfMBean.
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

import javax.management.ObjectName;

public class MBeanLevelSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectName objectName;
    private final int[] level;

    public MBeanLevelSpec(ObjectName objectName, int[] level) {
        this.objectName = objectName;
        this.level = level;
    }
}

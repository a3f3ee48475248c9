// Stands in for WebSphere's PMI statistic (com.ibm.websphere.pmi.stat), which no registry serves:
// one named value of a PMI stats object, sent by the server's PerfMBean.
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

public class WSStatistic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public WSStatistic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stands in for WebSphere's PMI bounded range statistic (com.ibm.websphere.pmi.stat), which no registry serves:
// a range statistic kept within set limits, such as a pool or heap size.
package com.ibm.websphere.pmi.stat;

public class WSBoundedRangeStatistic extends WSRangeStatistic {

    private static final long serialVersionUID = 1L;

    public WSBoundedRangeStatistic(String name, long current) {
        super(name, current);
    }
}

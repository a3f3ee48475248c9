// Stands in for WebSphere's PMI count statistic (com.ibm.websphere.pmi.stat), which no registry serves:
// a counter.
package com.ibm.websphere.pmi.stat;

public class WSCountStatistic extends WSStatistic {

    private static final long serialVersionUID = 1L;

    private final long count;

    public WSCountStatistic(String name, long count) {
        super(name);
        this.count = count;
    }

    public long getCount() {
        return count;
    }
}

// Stands in for WebSphere's PMI average statistic (com.ibm.websphere.pmi.stat), which no registry serves:
// the running total of the measured values.
package com.ibm.websphere.pmi.stat;

public class WSAverageStatistic extends WSStatistic {

    private static final long serialVersionUID = 1L;

    private final long total;

    public WSAverageStatistic(String name, long total) {
        super(name);
        this.total = total;
    }

    public long getTotal() {
        return total;
    }
}

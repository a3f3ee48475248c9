// Stands in for WebSphere's PMI time statistic (com.ibm.websphere.pmi.stat), which no registry serves:
// an average statistic of measured times; the total is the summed time.
package com.ibm.websphere.pmi.stat;

public class WSTimeStatistic extends WSAverageStatistic {

    private static final long serialVersionUID = 1L;

    public WSTimeStatistic(String name, long totalTime) {
        super(name, totalTime);
    }

    public long getTotalTime() {
        return getTotal();
    }
}

// Stands in for WebSphere's PMI range statistic (com.ibm.websphere.pmi.stat), which no registry serves:
// a value that goes up and down, such as a number of live objects.
package com.ibm.websphere.pmi.stat;

public class WSRangeStatistic extends WSStatistic {

    private static final long serialVersionUID = 1L;

    private final long current;

    public WSRangeStatistic(String name, long current) {
        super(name);
        this.current = current;
    }

    public long getCurrent() {
        return current;
    }
}

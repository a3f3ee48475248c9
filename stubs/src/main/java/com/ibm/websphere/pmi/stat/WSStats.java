// Stands in for WebSphere's PMI stats object (com.ibm.websphere.pmi.stat), which no registry serves:
// the statistics of one monitored module (JVM, a pool, a web module ...), with its sub-modules.
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

public class WSStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String statsType;
    private final WSStatistic[] statistics;
    private final WSStats[] subStats;

    public WSStats(String name, String statsType, WSStatistic[] statistics, WSStats[] subStats) {
        this.name = name;
        this.statsType = statsType;
        this.statistics = statistics;
        this.subStats = subStats;
    }

    public String getName() {
        return name;
    }

    public String getStatsType() {
        return statsType;
    }

    public WSStats[] getSubStats() {
        return subStats;
    }

    /**
     * The statistic of that name, or null when this module has none.
     */
    public WSStatistic getStatistic(String statisticName) {
        if (statistics != null) {
            for (WSStatistic statistic : statistics) {
                if (statistic != null && statistic.getName().equals(statisticName)) {
                    return statistic;
                }
            }
        }
        return null;
    }
}

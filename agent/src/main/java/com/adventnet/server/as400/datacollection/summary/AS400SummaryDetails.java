/*
 * Counts how many reported statuses fall into each of three severity sets for one metric, then
 * writes those counts as attributes on a response builder. Callers feed statuses through addStatus
 * and then call populateStatusCounts. Nothing resets the counts, so one instance keeps adding to
 * them across all the statuses it receives.
 */
package com.adventnet.server.as400.datacollection.summary;

import com.calvodex.eum.enterpriseapp.xml.S247XmlResponseBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.ToString;

@ToString
public class AS400SummaryDetails {

    private int clearStatusCount = 0;
    private int warningStatusCount = 0;
    private int criticalStatusCount = 0;

    private final String metricName;

    private final Set<String> clearStatuses;

    private final Set<String> warningStatuses;

    private final Set<String> criticalStatuses;

    public AS400SummaryDetails(String metricName, Set<String> clearStatuses, Set<String> warningStatuses, Set<String> criticalStatuses) {
        this.metricName = metricName;
        // The sets are copied, so later changes to the caller's sets do not change classification.
        // A null set becomes an empty set, so contains() never meets null.
        this.clearStatuses = unmodifiableCopyOrEmpty(clearStatuses);
        this.warningStatuses = unmodifiableCopyOrEmpty(warningStatuses);
        this.criticalStatuses = unmodifiableCopyOrEmpty(criticalStatuses);
    }

    /**
     * The sets are checked in order: clear, then warning, then critical. A status found in several
     * sets counts only in the first. A null or unlisted status changes nothing. With the job sets,
     * "MSGW" adds one to criticalStatusCount, and "XYZ" is ignored.
     */
    public void addStatus(String status) {
        if (status == null) {
            return;
        }
        if (clearStatuses.contains(status)) {
            clearStatusCount++;
        } else if (warningStatuses.contains(status)) {
            warningStatusCount++;
        } else if (criticalStatuses.contains(status)) {
            criticalStatusCount++;
        }
    }

    public void populateStatusCounts(S247XmlResponseBuilder responseBuilder) {
        if (responseBuilder == null) {
            return;
        }
        // Each attribute name is metricName plus a fixed suffix; for example, metricName "Job"
        // gives "JobClearStatusCount".
        responseBuilder.addAttribute(metricName + "ClearStatusCount", clearStatusCount);
        responseBuilder.addAttribute(metricName + "WarningStatusCount", warningStatusCount);
        responseBuilder.addAttribute(metricName + "CriticalStatusCount", criticalStatusCount);
    }

    private static Set<String> unmodifiableCopyOrEmpty(Set<String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new HashSet<>(source));
    }

}

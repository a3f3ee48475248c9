package com.calvodex.eum.agent.reports.models;

/**
 * One report body ready to be written to a file: the APP XML, the number of DC entries in it, the
 * propagated poller group key (null for this poller's own monitors) and, for general reports, the
 * directory the file goes to.
 */
public class DCCountReportFileContent {

    private final String reportContent;
    private final int dcCount;
    private final String propagatedPollerGroupKey;
    private final String reportDirectory;

    public DCCountReportFileContent(String reportContent, int dcCount, String propagatedPollerGroupKey) {
        this(reportContent, dcCount, propagatedPollerGroupKey, null);
    }

    public DCCountReportFileContent(String reportContent, int dcCount, String propagatedPollerGroupKey, String reportDirectory) {
        this.reportContent = reportContent;
        this.dcCount = dcCount;
        this.propagatedPollerGroupKey = propagatedPollerGroupKey;
        this.reportDirectory = reportDirectory;
    }

    public String getReportContent() {
        return reportContent;
    }

    public int getDcCount() {
        return dcCount;
    }

    public String getPropagatedPollerGroupKey() {
        return propagatedPollerGroupKey;
    }

    public String getReportDirectory() {
        return reportDirectory;
    }
}

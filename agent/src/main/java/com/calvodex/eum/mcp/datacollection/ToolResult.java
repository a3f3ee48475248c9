/*
 * Records the outcome of one tool call inside an MCPApiResponse: its sequence, name, success flag,
 * error code and reason, the payload sent and the reply received, token counts, and any failed
 * content checks. Several setters also forward to the owning MCPApiResponse. Execution time is
 * added to its running total, token counts to its sums, and each failed-check severity to its
 * severity set. Each of these setters should therefore be called once per tool, because repeated
 * calls add to the owner's totals again. getContentCheckXmlResponse turns the failed checks into
 * XML attribute fragments.
 */
package com.calvodex.eum.mcp.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.util.HashSet;
import java.util.Set;

public class ToolResult {
    /**
     * Owning response; it must not be null, because the forwarding setters call into it without a
     * check.
     */
    private MCPApiResponse mcpApiResponse;
    private int sequence;
    private String toolName;
    private boolean status;
    private long executionTime;
    private int errorCode;
    private String reason;
    private String toolResponse;

    private String toolPayload;

    /**
     * Character count of toolResponse. It is 0 before setToolResponse is called and -1 after a
     * null reply is set.
     */
    private long toolResponseSize;

    /**
     * Holds only this tool's failed-check severities; the owner keeps the union across all tools.
     */
    private Set<Constants.SEVERITIES> severities = new HashSet<Constants.SEVERITIES>();

    private int promptTokens = 0;
    private int completionTokens = 0;


    /**
     * Any of these strings being non-empty makes isHtmlRca true and adds an attribute pair in
     * getContentCheckXmlResponse.
     */
    private String failedXpath = null;
    private String failedJpath = null;
    private String failedAcc = null;
    private String failedUcc = null;
    private String failedRegex = null;


    public ToolResult(int sequence, String toolName, boolean status, long executionTime, int errorCode, String reason, MCPApiResponse mcpApiResponse) {
        this.sequence = sequence;
        this.toolName = toolName;
        this.status = status;
        this.executionTime = executionTime;
        this.errorCode = errorCode;
        this.reason = reason;
        this.mcpApiResponse = mcpApiResponse;
    }

    /**
     * The field is replaced, but the owner's total is added to. Setting 150 and then 170 leaves
     * 170 here and adds 320 to the owner.
     */
    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
        mcpApiResponse.setOverAllExecutedTime(executionTime);
    }

    /**
     * Only code 0 marks success. Any other code updates the code and reason but leaves status as
     * it was, which is false for entries from addNextTool.
     */
    public void setError(int errorCode, String reason) {
        if(errorCode == 0)
        {
            this.status = true;
        }
        this.errorCode = errorCode;
        this.reason = reason;

    }

    public String getToolResponse() {
        return toolResponse;
    }

    public void setToolResponse(String toolResponse) {
        this.toolResponse = toolResponse;
        // Size counts Java chars (UTF-16 units), not bytes, so "ok" gives 2.
        this.toolResponseSize = toolResponse==null ? -1:toolResponse.length();
    }

    public String getToolPayload() {
        return toolPayload;
    }

    public void setToolPayload(String toolPayload) {
        this.toolPayload = toolPayload;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    /**
     * This field keeps whatever value is given, while the owner ignores negative values when
     * summing.
     */
    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
        mcpApiResponse.updatePromptToken(promptTokens);
    }

    public int getCompletionTokens() {
        return completionTokens;
    }

    /**
     * The completion count is forwarded to the owner's total in the same way, so call this once
     * per tool.
     */
    public void setCompletionTokens(int completionTokens) {
        this.completionTokens = completionTokens;
        mcpApiResponse.updateCompletionToken(completionTokens);
    }

    public String getToolName() {
        return toolName;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isStatus() {
        return status;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }

    public long getToolResponseSize() {
        return toolResponseSize;
    }

    public String getFailedXpath() {
        return failedXpath;
    }

    /**
     * Each setFailed method records the severity both here and in the owner, so one failed check
     * raises both the tool's severity and the run's severity.
     */
    public void setFailedXpath(String failedXpath, Constants.SEVERITIES severity) {
        this.failedXpath = failedXpath;
        this.severities.add(severity);
        mcpApiResponse.updateSeverity(severity);
    }

    public String getFailedJpath() {
        return failedJpath;
    }

    public void setFailedJpath(String failedJpath, Constants.SEVERITIES severity) {
        this.failedJpath = failedJpath;
        this.severities.add(severity);
        mcpApiResponse.updateSeverity(severity);
    }

    public String getFailedAcc() {
        return failedAcc;
    }

    public void setFailedAcc(String failedAcc, Constants.SEVERITIES severity) {
        this.failedAcc = failedAcc;
        this.severities.add(severity);
        mcpApiResponse.updateSeverity(severity);
    }

    public String getFailedUcc() {
        return failedUcc;
    }

    public void setFailedUcc(String failedUcc, Constants.SEVERITIES severity) {
        this.failedUcc = failedUcc;
        this.severities.add(severity);
        mcpApiResponse.updateSeverity(severity);
    }

    public String getFailedRegex() {
        return failedRegex;
    }

    public void setFailedRegex(String failedRegex, Constants.SEVERITIES severity) {
        this.failedRegex = failedRegex;
        this.severities.add(severity);
        mcpApiResponse.updateSeverity(severity);
    }

    /**
     * Highest severity among this tool's own failed checks only.
     */
    public int getSeverity()
    {
        return Constants.SEVERITIES.getHighSeverity(severities);
    }

    /**
     * True when at least one content check recorded a failure string.
     */
    public boolean isHtmlRca()
    {
        return Util.isNotEmpty(failedXpath)
                || Util.isNotEmpty(failedJpath)
                || Util.isNotEmpty(failedAcc)
                || Util.isNotEmpty(failedUcc)
                || Util.isNotEmpty(failedRegex);

    }

    public String getContentCheckXmlResponse()
    {
        //acontentcheck="true" accStr="one-endlines|http://203.0.113.10:8082/dynamicapp/|GHXIA"
        //ucontentcheck="true" uccStr="test-space|http://203.0.113.10:8082/dynamicapp/|Automation"
        //regex_check="true" regexStr="test-regex|http://203.0.113.10:8082/dynamicapp/|Android[\s\S]*Spinning"
        //jsoncheck="true" jpccStr="test-json|http://203.0.113.10:8082/dynamicapp/|$.subitems[3].match([\\\'\\\"]true[\\\'\\\"])"
        //xmlcheck="true" xpccStr="test-xml|http://203.0.113.10:8082/dynamicapp/|//opinion[authorId=\"123\"]"
        StringBuilder sb = new StringBuilder();
        // Pairs are appended in a fixed order: acc, ucc, regex, jsonpath, xpath. Each has a "true"
        // flag and the failure text passed through Util.escapeXML before it goes inside the
        // double-quoted attribute. With no failures the result is an empty string.
        if(Util.isNotEmpty(failedAcc)) {
            sb.append(" acontentcheck=\"").append("true").append("\"");
            sb.append(" accStr=\"").append(Util.escapeXML(failedAcc)).append("\"");
        }
        if(Util.isNotEmpty(failedUcc)) {
            sb.append(" ucontentcheck=\"").append("true").append("\"");
            sb.append(" uccStr=\"").append(Util.escapeXML(failedUcc)).append("\"");
        }
        if(Util.isNotEmpty(failedRegex)) {
            sb.append(" regex_check=\"").append("true").append("\"");
            sb.append(" regexStr=\"").append(Util.escapeXML(failedRegex)).append("\"");
        }
        if(Util.isNotEmpty(failedJpath)) {
            sb.append(" jsoncheck=\"").append("true").append("\"");
            sb.append(" jpccStr=\"").append(Util.escapeXML(failedJpath)).append("\"");
        }
        if(Util.isNotEmpty(failedXpath)) {
            sb.append(" xmlcheck=\"").append("true").append("\"");
            sb.append(" xpccStr=\"").append(Util.escapeXML(failedXpath)).append("\"");
        }
        return sb.toString();
    }
}

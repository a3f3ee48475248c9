/*
 * Gathers what one run against an MCP server produces: the JSON replies to the initial, tool,
 * resource and prompt requests, the timings copied from an HTTP Response, and a growing list of
 * ToolResult entries. Each ToolResult keeps a reference back to this object and pushes its
 * execution time, token counts and failed-check severities into it, so the totals here build up as
 * tools are run. Most numeric fields start at -1 and keep that value until something sets them.
 * getTimeMetrics and getProtocolMetrics render the fields as space-separated name="value"
 * attribute fragments. Raw response text can be handed to a ResponseContentManager, whose file
 * path getMcpResponseZip returns.
 */
package com.calvodex.eum.mcp.datacollection;

import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.ResponseContentManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCPApiResponse
{
    private JSONObject initResponse = null;
    private JSONObject toolsResponse = null;
    private JSONObject resourceResponse = null;
    private JSONObject promptResponse = null;
    private JSONArray tools = null;
    private InetAddress[] domainIps = null;

    /**
     * The timing fields stay at -1 until loadTimeMetrics copies them from a Response, and
     * getTimeMetrics writes them out unchanged, so -1 appears in the output when no Response was
     * loaded.
     */
    private long dnsTime = -1;
    private long connectionTime = -1;
    private long responseTime = -1;
    private long downloadTime = -1;
    private long firstByteTime = -1;
    private long lastByteTime = -1;
    private long sslHandshakeTime = -1;
    private long redirectTime = -1;
    /**
     * Running sum of the tools' execution times, fed by ToolResult.setExecutionTime; it stays at
     * -1 until the first time arrives.
     */
    private long overAllExecutedTime = -1;
    /**
     * Union of the severities reported by every ToolResult's failed checks; getSeverity reduces it
     * to one value.
     */
    private Set<Constants.SEVERITIES> severities = new HashSet<Constants.SEVERITIES>();

    /**
     * Filled only by setToolsResponse; isToolAvailable builds its name set only when this is above
     * zero.
     */
    private long toolCount = -1;
    private long toolResponseSize = -1;
    private long toolResponseCode = -1;

    private long resourceCount = -1;
    private long resourceResponseSize = -1;
    private long resourceResponseCode = -1;

    private long promptCount = -1;
    private long promptResponseSize = -1;
    private long promptResponseCode = -1;

    /**
     * Incremented by addNextTool, so it counts the ToolResult entries created, gives each its
     * sequence number and is the divisor for transactionTime.
     */
    private int executedToolsCount = 0;
    /**
     * Built lazily on the first isToolAvailable call that finds a non-empty tool list.
     */
    private Set<String> availableTools = null;
    private List<ToolResult> toolsResultList = null;
    /**
     * Token totals stay at -1 until a ToolResult reports a non-negative count, which lets output
     * tell "never reported" apart from zero.
     */
    private long promptToken = -1;
    private long completionToken = -1;
    /**
     * Created on the first addResponse call, so getMcpResponseZip returns null until then.
     */
    private ResponseContentManager responseContentManager = null;

    public void setInitResponse(JSONObject initResponse)
    {
        this.initResponse = initResponse;
    }

    /**
     * The reply is always stored, but toolCount changes only when "result" holds a "tools" array.
     * For example, {"result":{"tools":[{...},{...}]}} sets it to 2, and otherwise it keeps its
     * earlier value. getJSONObject throws a JSONException when "result" exists but is not an
     * object.
     */
    public void setToolsResponse(JSONObject toolsResponse)
    {
        this.toolsResponse = toolsResponse;
        // Check if "tools" exists under "result"
        if (toolsResponse != null && toolsResponse.has("result")) {
            JSONObject result = toolsResponse.getJSONObject("result");
            if (result.optJSONArray("tools") != null) {
                JSONArray toolsArray = result.optJSONArray("tools");
                this.toolCount = toolsArray.length();
            }
        }
    }

    /**
     * Same pattern as setToolsResponse: resourceCount is set to the length of result.resources
     * only when that array is present.
     */
    public void setResourceResponse(JSONObject resourceResponse)
    {
        this.resourceResponse = resourceResponse;
        // Check if "resources" exists under "result"
        if (resourceResponse != null && resourceResponse.has("result")) {
            JSONObject result = resourceResponse.getJSONObject("result");
            if (result.optJSONArray("resources") != null) {
                JSONArray resourcesArray = result.optJSONArray("resources");
                this.resourceCount = resourcesArray.length();
            }
        }
    }

    /**
     * promptCount is set to the length of result.prompts only when that array is present, and
     * otherwise it keeps its earlier value.
     */
    public void setPromptResponse(JSONObject promptResponse)
    {
        this.promptResponse = promptResponse;
        // Check if "prompts" exists under "result"
        if (promptResponse != null && promptResponse.has("result")) {
            JSONObject result = promptResponse.getJSONObject("result");
            if (result.optJSONArray("prompts") != null) {
                JSONArray promptsArray = result.optJSONArray("prompts");
                this.promptCount = promptsArray.length();
            }
        }
    }

    /**
     * Rough estimate of a quarter of the character count using integer division, so a 10-character
     * string gives 2 and a 3-character string gives 0.
     */
    public int estimateTokens(String text)
    {
        if (text == null || text.isEmpty()) return 0;
        return text.length() / 4;
    }

    public long getToolCount()
    {
        return  toolCount;
    }

    public long getPromptCount()
    {
        return  promptCount;
    }

    public long getResourceCount()
    {
        return  resourceCount;
    }

    public long getExecutedToolsCount()
    {
        return executedToolsCount;
    }

    public long getToolResponseSize()
    {
        return toolResponseSize;
    }

    public void setToolResponseSize(long toolResponseSize)
    {
        this.toolResponseSize = toolResponseSize;
    }

    public long getResourceResponseSize()
    {
        return resourceResponseSize;
    }

    public void setResourceResponseSize(long resourceResponseSize)
    {
        this.resourceResponseSize = resourceResponseSize;
    }

    public long getPromptResponseSize()
    {
        return promptResponseSize;
    }

    public void setPromptResponseSize(long promptResponseSize)
    {
        this.promptResponseSize = promptResponseSize;
    }

    public long getToolResponseCode()
    {
        return toolResponseCode;
    }

    public void setToolResponseCode(long toolResponseCode)
    {
        this.toolResponseCode = toolResponseCode;
    }

    public long getResourceResponseCode()
    {
        return resourceResponseCode;
    }

    public void setResourceResponseCode(long resourceResponseCode)
    {
        this.resourceResponseCode = resourceResponseCode;
    }

    public long getPromptResponseCode()
    {
        return promptResponseCode;
    }

    public void setPromptResponseCode(long promptResponseCode)
    {
        this.promptResponseCode = promptResponseCode;
    }

    public long getOverAllExecutedTime()
    {
        return overAllExecutedTime;
    }

    /**
     * Adds to the total instead of replacing it, because each ToolResult reports only its own
     * time. With times of 120 and 80, the total goes from -1 to 0, then 120, then 200.
     */
    protected void setOverAllExecutedTime(long overAllExecutedTime)
    {
        // -1 marks "not set"; start accumulating from zero
        if(this.overAllExecutedTime < 0)
        {
            this.overAllExecutedTime = 0;
        }
        this.overAllExecutedTime += overAllExecutedTime;
    }

    public boolean isToolAvailable(String toolName) {
        // The set is built once, on the first call after a tool list with at least one tool is
        // stored. Later calls reuse it even if setToolsResponse is called again.
        if(availableTools == null && toolCount > 0)
        {
            availableTools = new HashSet<>();
            if (toolsResponse != null && toolsResponse.has("result")) {
                JSONObject result = toolsResponse.getJSONObject("result");
                if (result.has("tools")) {
                    JSONArray toolsArray = result.optJSONArray("tools");
                    for(int i=0; i<toolsArray.length(); i++)
                    {
                        JSONObject tool = toolsArray.getJSONObject(i);
                        String name = tool.optString("name");
                        if(name != null)
                        {
                            availableTools.add(name);
                        }
                    }
                }
            }
        }
        // Returns false when no tool list was stored or toolCount is not positive, since the set
        // then stays null.
        return availableTools != null && availableTools.contains(toolName);
    }

    /**
     * Creates a placeholder that is not yet successful, with time and error code -1, and whose
     * sequence is the current executedToolsCount. The first tool gets 0, so each sequence equals
     * the entry's index in toolsResultList, which getToolResult relies on.
     */
    public ToolResult addNextTool(String toolName) {
        if(toolsResultList == null)
        {
            toolsResultList = new ArrayList<>();
        }
        ToolResult result = new ToolResult(executedToolsCount++, toolName, false, -1, -1, "Tool not executed yet", this);
        toolsResultList.add(result);
        return result;
    }

    public ToolResult getToolResult(int index)
    {
        // An index out of range, or a call before any tool was added, yields null instead of
        // throwing.
        if(toolsResultList != null && index >= 0 && index < toolsResultList.size())
        {
            return toolsResultList.get(index);
        }
        return null;
    }

    public int getToolsResultCount() {
        return toolsResultList != null ? toolsResultList.size() : 0;
    }

    public List<ToolResult> getToolsResultList() {
        return toolsResultList;
    }

    public JSONObject getToolsResponse() {
        return toolsResponse;
    }

    public long getCompletionToken() {
        return completionToken;
    }

    /**
     * Negative input is ignored. The -1 marker is reset to 0 before the first addition, so reports
     * of 50 and 30 give 80.
     */
    public void updateCompletionToken(long completionToken) {
        if(completionToken < 0)
        {
            return;
        }
        if(this.completionToken < 0)
        {
            this.completionToken = 0;
        }
        this.completionToken += completionToken;
    }

    public long getPromptToken() {
        return promptToken;
    }

    public void updatePromptToken(long promptToken) {
        if(promptToken < 0)
        {
            return;
        }
        if(this.promptToken < 0)
        {
            this.promptToken = 0;
        }
        this.promptToken += promptToken;
    }

    public InetAddress[] getDomainIps() {
        return domainIps;
    }

    public void setDomainIps(InetAddress[] domainIps) {
        this.domainIps = domainIps;
    }

    protected void updateSeverity(Constants.SEVERITIES severity)
    {
        severities.add(severity);
    }

    /**
     * The highest severity is chosen by Constants.SEVERITIES.getHighSeverity over every severity
     * collected from the tools.
     */
    public int getSeverity()
    {
        return Constants.SEVERITIES.getHighSeverity(severities);
    }

    /**
     * A null Response leaves every timing field at its earlier value.
     */
    public void loadTimeMetrics(Response response)
    {
        if(response != null) {
            this.dnsTime = response.getDNSTime();
            this.connectionTime = response.getConnectionTime();
            this.sslHandshakeTime = response.getSSLHandshakeTime();
            this.firstByteTime = response.getFirstByteTime();
            this.lastByteTime = response.getLastByteTime();
            this.downloadTime = response.getDownloadTime();
            this.responseTime = response.getResponseTime();
            this.redirectTime = response.getRedirectionTime();
        }
    }
    public String getTimeMetrics()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" dnstime=\"").append(dnsTime).append("\"");
        sb.append(" connectiontime=\"").append(connectionTime).append("\"");
        sb.append(" sslhandshaketime=\"").append(sslHandshakeTime).append("\"");
        sb.append(" firstbytetime=\"").append(firstByteTime).append("\"");
        sb.append(" downloadtime=\"").append(downloadTime).append("\"");
        sb.append(" responseTime=\"").append(responseTime).append("\"");
        // Average time per tool created, using integer division: a total of 200 over 2 tools gives
        // 100. The guard avoids dividing by zero when no tool was added.
        if(executedToolsCount > 0) {
            sb.append(" transactionTime=\"").append(overAllExecutedTime / executedToolsCount).append("\"");
        }
        return sb.toString();
    }

    public String getProtocolMetrics()
    {
        /*
            eTools=\"{EXECUTED size}\" tTools=\"{TOTAL TOOLS SIZE}\" tResources=\"{RESOURCES SIZE}\" tPrompts=\"{PROMPTS SIZE}\"
            toolsSize=\"{TOOL RESPONSE SIZE}\" resourcesSize=\"{RESOURCES RESPONSE SIZE}\" promptsSize=\"{PROMPTS RESPONSE SIZE}\"
         */
        StringBuilder sb = new StringBuilder();

        sb.append(" eTools=\"").append(executedToolsCount).append("\"");
        // The counts come from the stored listing replies, while the sizes and codes come only
        // from their explicit setters.
        sb.append(" tTools=\"").append(toolCount).append("\"");
        sb.append(" tResources=\"").append(resourceCount).append("\"");
        sb.append(" tPrompts=\"").append(promptCount).append("\"");
        sb.append(" toolsSize=\"").append(toolResponseSize).append("\"");
        sb.append(" resourcesSize=\"").append(resourceResponseSize).append("\"");
        sb.append(" promptsSize=\"").append(promptResponseSize).append("\"");
        // Token totals are written as -1 when no tool reported tokens.
        sb.append(" promptTokens=\"").append(promptToken).append("\"");
        sb.append(" completionTokens=\"").append(completionToken).append("\"");
        return sb.toString();
    }

    /**
     * The manager is created lazily with the arguments 1048576L and false, then each call appends
     * one more response to it.
     */
    protected void addResponse(String response)
    {
        if(responseContentManager == null)
        {
            responseContentManager = ResponseContentManager.getInstance(1048576L, false);
        }
        responseContentManager.add(response);
    }

    /**
     * Returns null when addResponse was never called, and otherwise the manager's file path.
     */
    public String getMcpResponseZip()
    {
        if(responseContentManager == null)
        {
            return null;
        }
        return responseContentManager.getFilePath();
    }



}

/*
 * Runs a single monitor data collection for a POSTed XML configuration and streams the progress
 * back as server-sent events. A StatusManager listener is registered first and turns every status
 * message into a job_status event on this response. processRequest then parses the urlinfo
 * parameter, merges the monitor's properties into its configuration and runs the collection. The
 * outcome follows as one job_result event, and StatusManager.remove is called in finally whether
 * or not the request failed.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.EventStatus;
import com.calvodex.eum.agent.util.StatusManager;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

public class StreamingDataCollectionServlet extends HttpServlet {
    private static String iplist = null;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");

        // Closing the writer at the end of this block ends the event stream. An exception before
        // the result is written is only logged to the console, so the client sees the stream end
        // without a job_result event.
        try (PrintWriter writer = response.getWriter()) {
            // Register listener to write each message immediately
            StatusManager.addListener(message -> {
                writer.write("event:job_status\n");
                writer.write("data: " + message + "\n\n");
                writer.flush();
            });

            // result is null unless exactly one monitor with properties and a non-empty
            // configuration was parsed. In that case an empty job_result event is sent.
            String result = processRequest(request, response);
            String encodedResult = sseDataEncode(result == null ? "" : result);

            writer.write("event:job_result\n");
            writer.write(encodedResult + "\n\n");
            writer.flush();
        } catch (Exception e) {
            EUMLog.consolePrint("Error processing request: " + e.getMessage());
        } finally {
            StatusManager.remove();
        }
    }

    /**
     * Puts data: before the first line and after each inner line break (CRLF, CR or LF), leaving a
     * break at the very end without a prefix. For example, a, newline, b becomes data:a, newline,
     * data:b, which keeps a multi-line result inside one event. Unlike the job_status events, no
     * space follows the colon.
     */
    private String sseDataEncode(String result) {
        String prefix = "data:";
        result = prefix + result.replaceAll("(?:\r\n?|\n)(?!\\z)", "$0" + Matcher.quoteReplacement(prefix));
        return result;
    }

    private String processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        StatusManager.fireEvent(EventStatus.PROCESSING);
        String result = null;
        String configxml = request.getParameter("urlinfo");
        List<HashMap> mons = XMLParser.parse(configxml);
        if(mons.size()==1){
            HashMap propsAndConfig = mons.get(0);
            if(propsAndConfig.containsKey("properties")){
                Hashtable props = (Hashtable) propsAndConfig.get("properties");
                if(propsAndConfig.containsKey("configuration")){
                    Hashtable config = (Hashtable) propsAndConfig.get("configuration");
                    if (config != null && config.size() > 0) {
                        // Properties are copied over the configuration, so a key present in both
                        // takes the properties value.
                        config.putAll(props);
                        String mt = (String) config.get("mt");
                        // discovery defaults to false when the key is absent or cannot be read as
                        // a boolean.
                        boolean discovery = Util.getBooleanValue(Util.getProperty(config, "discovery", "false"), false);
                        // The collection runs on this request thread, so the job_result event is
                        // written only after it completes.
                        result =AgentExecutor.fetchXMLResponseFromDCResult(Util.doDataCollection(discovery, mt, config));
                    }
                }
            }
        }
        return result;
    }
}

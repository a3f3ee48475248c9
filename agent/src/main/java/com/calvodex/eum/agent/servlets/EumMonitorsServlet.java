/*
 * Serves POST requests whose trimmed URI ends in /mcp. It builds a one-step monitor configuration
 * from the request parameters, passes it to MCPApiDataCollector.getMcpTools and writes that result
 * as UTF-8 JSON. Any other POST URI returns without writing a body.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.mcp.datacollection.MCPApiDataCollector;
import com.calvodex.eum.util.Util;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class EumMonitorsServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String reqURI = Util.trim(request.getRequestURI());
        if (reqURI.endsWith("/mcp")) {
            MCPApiDataCollector mcpApiDataCollector = new MCPApiDataCollector();
            // Hashtable rejects null values, so a missing mid, locid, ct or log is left out;
            // a missing a parameter throws NullPointerException and nothing is written.
            Hashtable config = new Hashtable();
            putIfPresent(config, "mid", request.getParameter("mid"));
            putIfPresent(config, "locid", request.getParameter("locid"));
            putIfPresent(config, "ct", request.getParameter("ct"));
            putIfPresent(config, "log", request.getParameter("log"));
            // Both status flags are fixed at 1 for every request rather than read from the client.
            config.put("currentstatus", "1");
            config.put("locStatus", "1");
            List<Hashtable> mcpTools = new LinkedList();
            Hashtable mcpTool = new Hashtable();
            mcpTool.put("a", request.getParameter("a"));
            mcpTools.add(mcpTool);
            // The collector receives its single tool parameter as a one-element list under
            // sequence.
            config.put("sequence", mcpTools);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(mcpApiDataCollector.getMcpTools(config));
            return;
        }
    }

    /**
     * Shared by the four optional parameters; an absent parameter leaves its key out of the table
     * entirely.
     */
    private static void putIfPresent(Hashtable table, String key, String value) {
        if (value != null) {
            table.put(key, value);
        }
    }
}

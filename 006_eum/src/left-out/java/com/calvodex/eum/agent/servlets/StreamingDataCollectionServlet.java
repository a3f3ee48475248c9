/*
 * Answers a POST as a server-sent event stream. Status events raised while a data collection
 * request runs are pushed as job_status events, and the final result is sent as one job_result
 * event. processRequest parses the urlinfo XML, merges its properties into its configuration and
 * runs the collection. sseDataEncode then reshapes the result for the stream format.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.EventStatus;
import com.calvodex.eum.agent.util.StatusManager;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamingDataCollectionServlet extends HttpServlet{
	private static String iplist = null;

	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {

		response.setContentType( "text/event-stream" );
		response.setCharacterEncoding( "UTF-8" );
		try ( PrintWriter writer = response.getWriter(); ) {

			// The listener is registered before processRequest runs, so status events fired during
			// processing can reach this writer. Each event is flushed at once, so the client sees
			// it without waiting for the result.
			StatusManager.addListener(statusBean -> {
				writer.write( "event:job_status\n" );
				writer.write( "data: " + statusBean + "\n\n" );
				writer.flush();
			});
			String result = processRequest(request,response);
			String encodedResult = sseDataEncode(result);
			writer.write( "event:job_result\n" );
			writer.write( encodedResult + "\n\n" );
			writer.flush();

		} catch (Exception e) {
			EUMLog.consolePrint("Error processing request: " + e.getMessage());

		} finally {
			// This is called in finally so it runs whether the request succeeded or threw.
			StatusManager.remove();
		}

	}

	// Prefixes every line of the result with "data:" as required by the event stream format
	private String sseDataEncode(String result) {
		String prefix = "data:";
		// The lookahead skips a line break at the very end, so "a\nb\n" becomes
		// "data:a\ndata:b\n". The $0 reinserts the matched break, and quoteReplacement keeps the
		// prefix literal in the replacement.
		result = prefix + result.replaceAll("(?:\r\n?|\n)(?!\\z)", "$0"+Matcher.quoteReplacement(prefix));
		return result;
	}

	private String processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		StatusManager.fireEvent(EventStatus.PROCESSING);

		String result = null;

		String configxml = req.getParameter("urlinfo");
		List<HashMap> mons = XMLParser.parse(configxml);
		// Collection runs only for input that parses to exactly one entry with properties and a
		// non-empty configuration. Otherwise result stays null, sseDataEncode throws on it, and
		// the exception is logged without any job_result event.
		if (mons.size() == 1)
		{
			HashMap propsAndConfig = mons.get(0);
			if(propsAndConfig.containsKey("properties"))
			{
				Hashtable props = (Hashtable)propsAndConfig.get("properties");

				if (propsAndConfig.containsKey("configuration"))
				{
					Hashtable config = (Hashtable)propsAndConfig.get("configuration");

					if(config != null && config.size() > 0)
					{
						// Properties are copied into the configuration map in place, overwriting
						// any key the two share. The discovery flag is read with a default of
						// "false".
						config.putAll(props);
						String mt = (String)config.get("mt");
						boolean discovery = Util.getBooleanValue(Util.getProperty(config, "discovery","false"),false);
						result = AgentExecutor.fetchXMLResponseFromDCResult(Util.doDataCollection(discovery,mt, config));


					}
				}
			}
		}
		return result;
	}


}

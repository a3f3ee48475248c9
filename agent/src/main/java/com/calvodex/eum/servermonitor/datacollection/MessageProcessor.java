/*
 * Parses a JSON request envelope and carries out its first request when run is called. A
 * DISCOVER_PROCESSES_AND_SERVICES request runs the Linux process command, parses its output with
 * serverxml and posts the serialized XML back through MessageDataSender. An
 * UPDATE_SERVICE_AND_PROCESS_DETAILS request stores the QUERY_STRING array in
 * data/processlist.json and reloads the configured processes. Any parse failure in the constructor
 * leaves requestCmd null, so run then does nothing.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.calvodex.eum.agent.util.DataConversionUtil;
import com.calvodex.eum.agent.util.ServerProcessUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageProcessor extends com.calvodex.eum.agent.commframework.MessageProcessor implements Runnable {

	/**
	 * This field is used to hold request command string of JSON object
	 */
	String requestCmd = null;

	/**
	 * XML Document that collects the discovered process data.
	 */
	private Document serverxml = null;
	/**
	 * First entry of RequestList; any later entries are ignored.
	 */
	JSONObject keyvaluemsg = null;

	public MessageProcessor(Hashtable message) {
		super(message);
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		// A non-String content value throws ClassCastException, which the generic catch prints.
		String content = (String) message.get("content");
		try {

			JSONObject jsonmsg = new JSONObject(content);
			JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
			keyvaluemsg = jsonarr.getJSONObject(0);
			requestCmd = keyvaluemsg.getString("REQUEST_TYPE");

			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			
			/**
			 * Create XML Document to store data
			 */
			serverxml = docBuilder.newDocument();
			Element root = serverxml.createElement("SERVER_MSG");
			serverxml.appendChild(root);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	public MessageProcessor(JSONObject js) {
		// Wraps the object as the sole element of a RequestList, serializes it and reparses it
		// through the Hashtable constructor, so both entry points share one parsing path.
		this(new Hashtable(Collections.singletonMap("content", new JSONObject().put("RequestList", new JSONArray().put(js)).toString())));
	}

	@Override
	public void run() {
		// Comparing from the constant keeps a null requestCmd from throwing.
		if ("DISCOVER_PROCESSES_AND_SERVICES".equals(requestCmd)) {
			HostResourceCommandSet hrset = HostResourceCommandSet.getInstance();

			String targetOS = "Linux";
			// The process command comes from the Linux command table under the Process category.
			Properties catVsCmd = hrset.getCategoryIdVsCmdForOs(targetOS);
			String cmd = catVsCmd.getProperty("Process");
			try {
				List<String> output = CommandExecutor.executeCommand(cmd);
				// serverxml is handed to the metric and serialized right after parseOutput, giving
				// the data value posted below.
				ServerMetric smetric = new ServerMetric("ProcessDiscovery", targetOS, serverxml, 1L);
				smetric.setCommandOutput(output);
				smetric.parseOutput();
				String processdata = DataConversionUtil.xmlToString(serverxml);
				// gather the processes and send data to server
				Properties dataprops = new Properties();
				dataprops.setProperty("data", processdata);
				dataprops.setProperty("action", "LINUX_DISCOVER_PROCESS");
				// A missing AGENT_REQUEST_ID or AGENT_KEY throws JSONException here, and nothing
				// is sent.
				dataprops.setProperty("AGENT_REQUEST_ID", keyvaluemsg.getString("AGENT_REQUEST_ID"));
				dataprops.setProperty("agentKey",keyvaluemsg.getString("AGENT_KEY"));

				MessageDataSender msgTransfer = new MessageDataSender(dataprops);
				// run is invoked directly, not through a new Thread.
				msgTransfer.run();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if ("UPDATE_SERVICE_AND_PROCESS_DETAILS".equals(requestCmd)) {
			updateSelectedProcess();
		}

	}

	private void updateSelectedProcess() {
		
		BufferedWriter bw = null;
		
		try {
			JSONArray requestList = (JSONArray) keyvaluemsg.get("QUERY_STRING");
			// Relative path, resolved against the process working directory.
			File jsonprocFile = new File("data" + File.separator + "processlist.json");
			
			// FileWriter truncates any existing file, so the stored list is replaced rather than
			// appended to.
			bw = new BufferedWriter(new FileWriter(jsonprocFile));
			bw.write(requestList.toString());
			// Closed before the reload so the written text is flushed when loadConfiguredProcess
			// runs; the second close in finally has no effect on a writer that is already closed.
			bw.close();
			ServerProcessUtil.loadConfiguredProcess();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if (bw != null) {
					bw.close();
				}
				}catch(Exception exc){
					exc.printStackTrace();
				}
		}
		
	}

	/**
	 * Runs one sample discovery request from the command line.
	 */
	public static void main(String[] args) {

		String samplejson = "{\"RequestList\":[{\"ACTION_TO_CALL\":\"false\",\"AGENT_REQUEST_ID\":\"1\",\"AGENT_KEY\":\"1335845252821\",\"RESPONSE_NEEDED\":\"YES\",\"REQUEST_TYPE\":\"DISCOVER_PROCESSES_AND_SERVICES\"}]}}";
		Hashtable testdata = new Hashtable();
		testdata.put("content", samplejson);
		MessageProcessor msgTest = new MessageProcessor(testdata);
		msgTest.run();
	}
}

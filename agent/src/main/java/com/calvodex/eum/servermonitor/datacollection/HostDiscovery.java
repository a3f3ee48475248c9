/*
 * Handles a host-discovery request. discoverHost copies the request's HOSTNAME, MODE, UNAME,
 * credential, CMD and PORT fields into hostProps, opens a CLI session with them and runs uname -s
 * to prove the login works. The returned Properties hold responsecode 1 and a message only when
 * that command reports no error, and stay empty otherwise. hostProps stays on the instance, and
 * when the server answers 200, handleResponse passes it on as the configuration of a new SERVER
 * monitor.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.ssh.datacollection.CLITelnetHandler;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HostDiscovery extends com.calvodex.eum.agent.commframework.MessageProcessor {

	/**
	 * Connection settings for the target host, filled by discoverHost and later handed on by
	 * handleResponse.
	 */
	private Properties hostProps = new Properties();

	public HostDiscovery(Hashtable message) {
		super(message);
	}

	public HostDiscovery(JSONObject message) {
		super(message);
	}

	protected Properties handleMessage() {

		return discoverHost();
	}

	protected void handleResponse(Response resp) {
		EUMLog.log("Handle Response!!! " + resp);
		if (resp.getStatusCode() == 200) {
			// The agentKey response header becomes the monitor id, mid.
			String monuid = resp.getHeader("agentKey");
			EUMLog.log("SERVER MONUID " + monuid);
			String probeid = ServerAgentConstants.getAgentUniqueID();
			String mtype = "SERVER";// category of monitor
			Hashtable config = new Hashtable();
			config.put("mid", monuid);
			config.put("mt", mtype);
			config.put("locid", probeid);
			config.put("ut", String.valueOf(System.currentTimeMillis()));
			HashMap metadata = new HashMap();
			// The monitor is described by a properties table (mid, mt, locid, ut) plus the
			// discovered host settings.
			metadata.put("properties", config);
			metadata.put("configuration", hostProps);
			ArrayList configlist = new ArrayList();
			configlist.add(metadata);
			hostProps.getProperty("targetAddress");
			hostProps.getProperty("port");

			// The list holds exactly one metadata entry, the one for this host.
			ObjectHolder.getInstance().getMonitorConfDetails().checkAndUpdateMonitor(configlist, "", "", "s24x7+",
					new ArrayList());
		}
	}

	private Properties discoverHost() {

		CLISession session = null;
		Properties response = new Properties();
		String os;
		try {
			os = "Linux";
			String hostname = keyvaluemsg.getString("HOSTNAME");
			// A non-numeric MODE throws here, and the generic catch below returns without
			// attempting a session.
			int monmode = Integer.parseInt(keyvaluemsg.getString("MODE"));
			// MODE 0 selects TELNET and any other number selects SSH.
			String mode = "0".equals(keyvaluemsg.getString("MODE")) ? "TELNET" : "SSH";
			String uname = keyvaluemsg.getString("UNAME");
			String pwd = null;
			String sshkey = null;
			// mode 2 means key based authentication
			if (monmode != 2) {
				pwd = keyvaluemsg.getString("PWD");
				hostProps.setProperty("password", pwd);
			} else {
				// With key authentication the SSH key travels in the password property, and
				// sshPKAuthChecked marks how it is to be read.
				hostProps.setProperty("sshPKAuthChecked", "keyBasedAuth");
				sshkey = keyvaluemsg.getString("SSHKEY");
				hostProps.setProperty("password", sshkey);
			}

			String cprompt = keyvaluemsg.getString("CMD");
			// The single colon serves as both the login and the password prompt.
			String lprompt = ":";
			String port = keyvaluemsg.getString("PORT");
			hostProps.setProperty("resourceType", os);
			hostProps.setProperty("errorMsg", "Data collection yet to start");

			hostProps.setProperty("userName", uname);
			hostProps.setProperty("targetAddress", hostname);
			hostProps.setProperty("maxSessions", "10");
			hostProps.setProperty("MODE", String.valueOf(monmode));
			hostProps.setProperty("port", port);
			hostProps.setProperty("loginPrompt", lprompt);
			hostProps.setProperty("passwordPrompt", lprompt);
			hostProps.setProperty("prompt", cprompt);

			HostResourceCommandSet hostCmds = HostResourceCommandSet.getInstance();
			String initCmd = hostCmds.getInitialCommand();
			// uname -s is the default initial command and is replaced when the command set
			// supplies one.
			hostProps.setProperty("initialCommand", "uname -s");
			if (initCmd != null) {
				hostProps.setProperty("initialCommand", initCmd);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			// A missing request field returns an empty response without trying a session.
			return response;
		} catch (Exception exc) {
			exc.printStackTrace();
			return response;
		}

		try {

			session = CLITelnetHandler.getInstance().getSession(hostProps);
			Hashtable h = new Hashtable();
			Vector credentials = new Vector();
			// The command map has uname -s as its only key, with an empty Vector as its value.
			h.put("uname -s", credentials);

			Hashtable output = CLITelnetHandler.getInstance().getCommandOutput(session, h);
			String error = (String) output.get("ErrorMsg");
			// Success rests only on the absence of an ErrorMsg entry in the output.
			if (error == null) {
				// HOST DISCOVERY SUCCESS
				response.setProperty("responsecode", "1");
				response.setProperty("message", "Host Discovery Successful. Data Collection Scheduled");
				EUMLog.log("HOST DISCOVERY SUCCESSFULL " + hostProps.getProperty("targetAddress"));
			}
		} catch (ConnectException ce) {
			ce.printStackTrace();
		} catch (LoginException le) {
			le.printStackTrace();
		} catch (Exception exc) {
			exc.printStackTrace();
		} catch (Throwable th) {

			th.printStackTrace();

		} finally {
			// Once a session was obtained, it and all connections of its resource manager are
			// closed on every path; close failures are only printed.
			if (session != null) {
				try {
					session.close();
					session.getResourceManager().closeAllConnections();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
		// Empty when any exception occurred or ErrorMsg was set, so the caller sees no
		// responsecode.
		return response;
	}

	private void unmanage() {

	}

	private void manage() {

	}

}

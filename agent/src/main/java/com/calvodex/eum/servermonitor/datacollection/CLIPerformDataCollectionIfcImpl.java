package com.calvodex.eum.servermonitor.datacollection;

import com.adventnet.cli.CLISession;
import com.calvodex.eum.ssh.datacollection.CLITelnetHandler;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Runs a set of commands on a remote host in one command-line session (see CLITelnetHandler for
 * the properties).
 */
public class CLIPerformDataCollectionIfcImpl {

	private Properties cliProps = null;

	public void initialize(Properties props) {
		this.cliProps = props;
	}

	/**
	 * Maps each command to its ArrayList of output lines; when the session can't be opened or a
	 * command fails, the result holds "ErrorMsg" and "ErrorClass" instead.
	 */
	public Hashtable doAndGetResult(Properties props, Hashtable commandsToVector) {
		Properties sessionProps = props != null ? props : cliProps;
		CLISession session = null;
		try {
			session = CLITelnetHandler.getInstance().getSession(sessionProps);
			return CLITelnetHandler.getInstance().getCommandOutput(session, commandsToVector);
		} catch (Exception e) {
			EUMLog.log("CLI", "Unable to open a session to " + sessionProps.getProperty("targetAddress") + " : " + Util.getStackTrace(e));
			Hashtable result = new Hashtable();
			result.put("ErrorMsg", String.valueOf(e.getMessage()));
			result.put("ErrorClass", e.getClass().getName());
			return result;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
}

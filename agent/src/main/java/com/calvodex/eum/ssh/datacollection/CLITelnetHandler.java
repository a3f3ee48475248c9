package com.calvodex.eum.ssh.datacollection;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Opens command-line sessions to a host from CLI properties (targetAddress, port, userName,
 * password, MODE 0 = telnet, 1 = SSH, 2 = SSH with key, TIMEOUT in seconds, loginPrompt,
 * passwordPrompt, prompt) and runs commands on them.
 */
public class CLITelnetHandler {

	private static final String MODULE = "CLI";
	private static final int DEFAULT_TIMEOUT = 30;
	private static CLITelnetHandler handler = null;

	public static synchronized CLITelnetHandler getInstance() {
		if (handler == null) {
			handler = new CLITelnetHandler();
		}
		return handler;
	}

	public CLISession getSession(Properties props) throws ConnectException, LoginException {
		int mode = Util.parseInt(props.getProperty("MODE"), CLISession.SSH);
		if ("keyBasedAuth".equals(props.getProperty("sshPKAuthChecked"))) {
			mode = CLISession.SSH_KEY;
		}
		int port = Util.parseInt(props.getProperty("port"), mode == CLISession.TELNET ? 23 : 22);
		int timeout = Util.parseInt(props.getProperty("TIMEOUT"), DEFAULT_TIMEOUT) * 1000;
		CLISession session = new CLISession(props.getProperty("targetAddress"), port, mode,
				props.getProperty("userName"), props.getProperty("password"), timeout,
				props.getProperty("loginPrompt"), props.getProperty("passwordPrompt"), props.getProperty("prompt"));
		session.open();
		return session;
	}

	/**
	 * Runs every command that is a key of commands. Each output goes under its command as an
	 * ArrayList of lines; on the first failure "ErrorMsg" (and "ErrorClass", the exception's class
	 * name) is set and the remaining commands are not run.
	 */
	public Hashtable getCommandOutput(CLISession session, Hashtable commands) {
		Hashtable output = new Hashtable();
		Enumeration keys = commands.keys();
		while (keys.hasMoreElements()) {
			String command = String.valueOf(keys.nextElement());
			try {
				output.put(command, new ArrayList<String>(session.send(command)));
			} catch (Exception e) {
				EUMLog.log(MODULE, "Exception while executing the command " + command + " : " + Util.getStackTrace(e));
				output.put("ErrorMsg", String.valueOf(e.getMessage()));
				output.put("ErrorClass", e.getClass().getName());
				break;
			}
		}
		return output;
	}
}

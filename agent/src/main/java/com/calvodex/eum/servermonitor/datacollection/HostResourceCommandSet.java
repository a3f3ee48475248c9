package com.calvodex.eum.servermonitor.datacollection;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The shell commands that read a host's resources, per operating system and category. The first
 * output line of each command names its columns; the last column may contain blanks.
 */
public class HostResourceCommandSet {

	private static HostResourceCommandSet commandSet = null;

	private final Hashtable<String, Properties> osVsCommands = new Hashtable<String, Properties>();

	private HostResourceCommandSet() {
		Properties linux = new Properties();
		linux.setProperty("Process", "ps -e -o pid=PID -o user=USER -o pcpu=CPU -o pmem=MEM -o comm=NAME -o args=COMMAND");
		osVsCommands.put("Linux", linux);
	}

	public static synchronized HostResourceCommandSet getInstance() {
		if (commandSet == null) {
			commandSet = new HostResourceCommandSet();
		}
		return commandSet;
	}

	/**
	 * The command run right after login; its output names the host's operating system.
	 */
	public String getInitialCommand() {
		return "uname -s";
	}

	/**
	 * Category (e.g. "Process") to command; empty for an operating system without commands.
	 */
	public Properties getCategoryIdVsCmdForOs(String os) {
		Properties commands = new Properties();
		if (os != null && osVsCommands.containsKey(os)) {
			commands.putAll(osVsCommands.get(os));
		}
		return commands;
	}
}

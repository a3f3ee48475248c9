package com.calvodex.eum.vservers.vdi.util;

import com.calvodex.eum.tools.powershell.PowerShell;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.util.concurrent.Callable;

/**
 * Runs one VDI script in its own PowerShell session. The script may run for at most the
 * configured PowerShell time (VDI_POWERSHELL_MAX_TIMEOUT); close ends the session from another
 * thread.
 */
public class PowerShellExecutorTask implements Callable<ScriptResponseBean> {

	private String scriptPath;
	private String params;
	private volatile PowerShell shell;

	public PowerShellExecutorTask(String scriptPath, String params) {
		this.scriptPath = scriptPath;
		this.params = params;
	}

	/**
	 * A failure to start or run the shell is thrown, so its class name reaches the caller in the
	 * ExecutionException message.
	 */
	@Override
	public ScriptResponseBean call() throws Exception {
		ScriptResponseBean scriptResponse = new ScriptResponseBean();
		shell = new PowerShell();
		shell.setMaxWaitTime(VMWareConfigUtil.getPowerShellMaxTimeout());
		shell.openSession();
		scriptResponse.setResponse(shell.executeScript(scriptPath, params));
		return scriptResponse;
	}

	public void close() {
		if (shell != null) {
			shell.close();
		}
	}
}

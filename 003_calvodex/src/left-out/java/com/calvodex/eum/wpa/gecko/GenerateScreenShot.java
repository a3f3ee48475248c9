/*
 * Runs the task described by the command-line arguments through a CmdExecutor with an empty
 * Properties set and logs the process's formatted output. Any exception is logged and printed
 * rather than rethrown.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;

import java.util.Properties;

public class GenerateScreenShot {

	private static String module = "SCREENSHOT";
	public static void main(final String[] args) {

		CMDProcess cmdProcess;

		final CmdExecutor cmdExe = new CmdExecutor();
		try {
			EUMLog.log(GenerateScreenShot.module, "In GenerateScreenShot");
			cmdExe.setParameters(args, new Properties());
			cmdProcess = cmdExe.executeTask();
			// Output is logged only when executeTask returns a process; otherwise nothing more is
			// logged.
			if (cmdProcess != null) {

				EUMLog.log(GenerateScreenShot.module,
						" : SCREENSHOT GEN CMDEXEC O/P=" + cmdProcess.getFormattedOutput());
			}
		} catch (final Exception e) {
			EUMLog.log(GenerateScreenShot.module, "CMD EXEC EXCEP=" + e);
			e.printStackTrace();
		}

	}
}

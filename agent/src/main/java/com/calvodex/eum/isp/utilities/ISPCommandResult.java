/*
 * Holds the exit code and text output of one command run, fixed once constructed.
 */
package com.calvodex.eum.isp.utilities;

public class ISPCommandResult {
    public final int exitCode;
    public final String output;

    public ISPCommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }
}

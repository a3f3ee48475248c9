package com.calvodex.eum.ssh.datacollection;

/**
 * Declares no fields or methods, so instances carry no state and do nothing.
 */
public class CLITelnetHandler {
}

package com.calvodex.eum.mcp.util;

import java.time.Duration;

public class MCPConstants {

    // Connect timeout and lifetime of one MCP check, unless the monitor's "t" is set
    public static final Duration LIFETIME = Duration.ofSeconds(60);

    // Socket read timeout, unless the monitor's "sotimeout" is set
    public static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(30);
}

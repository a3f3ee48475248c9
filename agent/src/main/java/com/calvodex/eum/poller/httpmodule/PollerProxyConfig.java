/*
 * Holds an immutable proxy host, port and optional BASIC or NTLM credentials, built through the
 * nested Builder. buildProxyConfig() reads the agent's proxy settings into one of these, or
 * returns null when no proxy is used. The factory and PollerHttpRequest read it to route through
 * the proxy, and add credentials when hasCredentials() is true.
 */
package com.calvodex.eum.poller.httpmodule;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

public class PollerProxyConfig {

    /**
     * Chooses between NTCredentials, which also use workstation and domain, and plain
     * username/password credentials.
     */
    public enum AuthType {
        BASIC,
        NTLM
    }

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final AuthType authType;
    private final String workstation;
    private final String domain;

    private PollerProxyConfig(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.username = builder.username;
        this.password = builder.password;
        this.authType = builder.authType;
        this.workstation = builder.workstation;
        this.domain = builder.domain;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getWorkstation() {
        return workstation;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Only the username is checked; the password is passed on as it is.
     */
    public boolean hasCredentials() {
        return username != null && !username.isEmpty();
    }

    public static class Builder {
        private final String host;
        private final int port;
        private String username;
        private String password;
        /**
         * With no credentials call, authType stays BASIC and workstation and domain stay empty
         * strings.
         */
        private AuthType authType = AuthType.BASIC;
        private String workstation = "";
        private String domain = "";

        public Builder(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * The last credentials call decides the auth type. Workstation and domain from an earlier
         * ntlmCredentials call are kept, but are not used under BASIC.
         */
        public Builder credentials(String username, String password) {
            this.username = username;
            this.password = password;
            this.authType = AuthType.BASIC;
            return this;
        }

        public Builder ntlmCredentials(String username, String password, String workstation, String domain) {
            this.username = username;
            this.password = password;
            this.workstation = workstation;
            this.domain = domain;
            this.authType = AuthType.NTLM;
            return this;
        }

        public PollerProxyConfig build() {
            return new PollerProxyConfig(this);
        }
    }

    /**
     * Returns null when the agent needs no proxy, or on any exception while reading the settings.
     * For example, a port value of "abc" makes parseInt throw, which is logged. The result carries
     * BASIC credentials only when a non-empty proxy user is set; NTLM is never chosen here.
     */
    public static PollerProxyConfig buildProxyConfig() {
        if (!ServerAgentConstants.isProxyNeeded()) {
            return null;
        }
        try {
            String proxyHost = ServerAgentConstants.getProxyHost();
            int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
            String proxyUser = ServerAgentConstants.getProxyUser();
            String proxyPassword = ServerAgentConstants.getProxyPwd();

            Builder builder = new Builder(proxyHost, proxyPort);
            if (proxyUser != null && !proxyUser.isEmpty()) {
                builder.credentials(proxyUser, proxyPassword);
            }
            return builder.build();
        } catch (Exception e) {
            EUMLog.log("AGENT", "Exception while building proxy config: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}

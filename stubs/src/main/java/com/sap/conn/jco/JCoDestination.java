// Stands in for SAP JCo (com.sap.conn.jco), which no registry serves: one SAP system as the
// destination properties name it (jco.client.ashost, sysnr, client, user, passwd, lang, saprouter).
// Every call goes over an RfcChannel: a channel of its own per call, or, between JCoContext.begin
// and end, one channel kept for the whole stateful session.
package com.sap.conn.jco;

import java.util.Properties;

public class JCoDestination {

    final String name;
    final Properties properties;
    private int contexts = 0;
    private RfcChannel sessionChannel = null;

    JCoDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public JCoRepository getRepository() {
        return new JCoRepository(this);
    }

    /** Reaches the SAP system and logs on, without calling a function. */
    public void ping() throws JCoException {
        RfcChannel channel = channel();
        try {
            channel.ping();
        } finally {
            release(channel);
        }
    }

    JCoFunctionTemplate describe(String functionName) throws JCoException {
        RfcChannel channel = channel();
        try {
            return channel.describe(functionName);
        } finally {
            release(channel);
        }
    }

    void execute(JCoFunction function) throws JCoException {
        RfcChannel channel = channel();
        try {
            channel.call(function);
        } finally {
            release(channel);
        }
    }

    synchronized void beginContext() {
        contexts++;
    }

    synchronized boolean isStateful() {
        return contexts > 0;
    }

    /** Ending the outermost context closes the session's channel. */
    synchronized void endContext() {
        if (contexts > 0 && --contexts == 0 && sessionChannel != null) {
            sessionChannel.close();
            sessionChannel = null;
        }
    }

    private synchronized RfcChannel channel() throws JCoException {
        if (contexts == 0) {
            return RfcChannel.open(this);
        }
        if (sessionChannel == null) {
            sessionChannel = RfcChannel.open(this);
        }
        return sessionChannel;
    }

    private synchronized void release(RfcChannel channel) {
        if (channel != sessionChannel) {
            channel.close();
        }
    }
}

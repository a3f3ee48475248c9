/*
 * Subclass of dnsjava's SimpleResolver that sets the CD (checking disabled) flag on each outgoing
 * query while flagCD is true, times synchronous sends, and can keep the response header for each
 * question. Both send and sendAsync pass the response to processResponse, which logs when
 * printLogs is set and stores headers only after readDNSMessage(true). getFlagFromAnswer later
 * rebuilds the same key to read one flag from a stored header.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Type;

/**
 * dnsjava SimpleResolver that sets the CD flag on outgoing queries and can
 * record the response headers of each question for later flag checks.
 */

public class SimpleResolver extends org.xbill.DNS.SimpleResolver{

    /**
     * On by default; isFlag, setFlag and unsetFlag act only on Flags.CD and ignore any other flag
     * value.
     */
    private boolean flagCD = Boolean.TRUE;
    /**
     * Keyed by "<type>_<name>", e.g. "1_example.com." for an A query; reads and writes lock the
     * map because sendAsync callbacks may run on other threads.
     */
    private HashMap<String, Header> responseFlagsMap = new HashMap<>();
    private static Logger logger = Logger.getLogger("DNS");
    private boolean printLogs = Boolean.FALSE;
	private Message response = null;
	private boolean isReadDNSMessage = Boolean.FALSE;
	private long lookupTime = 0L;

    public SimpleResolver() throws UnknownHostException {
        super();
    }

    public SimpleResolver(String hostName) throws UnknownHostException {
        super(hostName);
    }

    public SimpleResolver(String hostName, boolean printLogs) throws UnknownHostException {
        this(hostName);
        this.printLogs=printLogs;
    }

    @Override
    public Message send(Message request) throws IOException {
        if (flagCD) {
            request.getHeader().setFlag(Flags.CD);
        }
        try {
        	// Cleared first so that a failed send leaves null, and the finally block then skips
        	// recording instead of reusing the previous response.
        	response = null;
        	long start = System.currentTimeMillis();
            response = super.send(request);
            // Measured in milliseconds and updated only when super.send returns, so a failed send
            // keeps the previous value.
            lookupTime = System.currentTimeMillis()-start;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception on querying DNS : " + e);
            throw e;
        } finally{
            // Runs on success and on failure; processResponse returns at once on a null response.
            processResponse(request, response);
        }
        return response;
    }
    
    @Override
    public CompletionStage<Message> sendAsync(final Message request,Executor executor) {
        return super.sendAsync(request, executor)
                .thenApply(resp -> {
                    // The async path records headers but does not update lookupTime or the
                    // response field.
                    processResponse(request, resp);
                    return resp;
                });
    }

    private void processResponse(Message request, Message resp){
    	if(null==resp) {
    		return;
    	}
    	if(printLogs) {
        	logger.log(Level.INFO, getAddress().getHostString()+ " : Request : "+request.toString());
        	logger.log(Level.INFO, getAddress().getHostString()+ " : Response : "+resp);
        }
		if(isReadDNSMessage){
			synchronized (responseFlagsMap) {
				// The name comes from Name.toString, which ends with a dot for an absolute name;
				// this is why getFlagFromAnswer appends one. A later answer to the same type and
				// name replaces the earlier header.
				responseFlagsMap.put(request.getQuestion().getType()+"_"+request.getQuestion().getName().toString(), resp.getHeader());
			}
		}
    }
	
	public boolean isFlag(int flag) {
        switch (flag) {
            case Flags.CD:
                return flagCD;
            default:
                return false;
        }
    }
	
	public void setFlag(int flag) {
        switch (flag) {
            case Flags.CD:
                flagCD = Boolean.TRUE;
                break;
            default:
                break;
        }
    }
	
	public void unsetFlag(int flag) {
        switch (flag) {
            case Flags.CD:
                flagCD = Boolean.FALSE;
                break;
            default:
                break;
        }
    }
	
	public boolean getFlagFromAnswer(String lookupHost, int recordType, byte flag){
		// Blank hosts and types below Type.A (1), such as 0, give false without a map lookup.
		if(Util.trim(lookupHost).isEmpty() || (recordType < Type.A)){
			return Boolean.FALSE;
		}
		if(!lookupHost.endsWith(".")){
			lookupHost = lookupHost + ".";
		}
		Header header;
		synchronized (responseFlagsMap) {
			header = responseFlagsMap.get(recordType+"_"+lookupHost);
		}
		if(null==header){
			return Boolean.FALSE;
		}
		// Returns false when no header was stored, for example when readDNSMessage(true) was never
		// called.
		return header.getFlag(flag);
	}

	public long getLookupTime() {
		return lookupTime;
	}
	
	public void readDNSMessage(boolean read){
		isReadDNSMessage = read;
	}

}

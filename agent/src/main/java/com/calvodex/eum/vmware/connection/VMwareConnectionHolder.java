/*
 * Keeps one ConnectionPool per credential in a static map and turns pool failures into an error
 * code for the caller. getConnection creates the pool on first use, asks it for a connection and
 * wraps the result in a VMwareConnectionInfo, which carries either the connection or a null
 * connection with an error code or an ignore flag. surrenderConnection and updateInvalidConnection
 * find the pool through the connection's own credential and either hand the connection back or
 * drop it. The map is static and used through the single instance from getInstance, so every
 * caller with an equal credential shares one pool.
 */
package com.calvodex.eum.vmware.connection;

import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.exception.ConnectionCouldNotBeCreatedException;
import com.calvodex.eum.vmware.connection.exception.ConnectionLimitExceededException;
import com.calvodex.eum.vmware.connection.exception.DCThreadConnectionWaitTimeoutException;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;

public class VMwareConnectionHolder {
    /**
     * Keyed by VMWareCredential, so credentials that compare equal share one pool and its
     * connection limit; entries are never removed.
     */
    private static final ConcurrentHashMap<VMWareCredential, ConnectionPool> VMWARE_CONNECTION_POOL = new ConcurrentHashMap<>();
    
    private VMwareConnectionHolder(){
    }
    
    /**
     * The nested holder class is initialized on the first getInstance call, and JVM class
     * initialization makes INSTANCE be built exactly once.
     */
    private static final class InstanceHolder {
        private static final VMwareConnectionHolder INSTANCE = new VMwareConnectionHolder();
    }

    public static VMwareConnectionHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    
    public VMwareConnectionInfo getConnection(final VMWareCredential credential) {
    	ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] : ").append(credential.toString()));
    	
    	// computeIfAbsent builds the pool, including its old-session cleanup, at most once per
    	// credential; concurrent first calls for the same key wait for that construction.
    	VMWARE_CONNECTION_POOL.computeIfAbsent(credential, key -> new ConnectionPool(credential));
        final ConnectionPool connectionPool = VMWARE_CONNECTION_POOL.get(credential);
        VMwareConnection connection = null;
        // Stays 0 when a connection is obtained and also when the request is only ignored.
        int errorCode = 0;
        // Set when the pool was full or the thread was interrupted; it marks a request that got
        // neither a connection nor an error code.
        boolean ignoreDC = false;
        long fetchStartTime = System.currentTimeMillis();
        
        try {
            ThreadLocalLogger.log("[CONNECTION-HOLDER] Requesting connection from the pool");
            connection = connectionPool.getConnection();
        } catch (ConnectionCouldNotBeCreatedException exception) {
        	Throwable throwable = exception.getCause();
        	// Checks whether the exception was thrown by the invalid login throttle of the pool;
        	// both the throttle and an actual InvalidLoginFaultMsg get the invalid login errorCode.
        	final boolean isInvalidLoginThrottleMarker = throwable != null && throwable.getClass() == Exception.class && ConnectionPool.INVALID_LOGIN_THROTTLE_MARKER.equals(throwable.getMessage());
	    		
	    	// The cause picks the code: both the pool's throttle marker and a wrapped
	    	// InvalidLoginFaultMsg give VMWARE_INVALID_LOGIN, while a wrapped
	    	// ClientTransportException gives VMWARE_REMOTE_EXCEPTION.
	    	if (throwable != null) {
	            if (throwable instanceof InvalidLoginFaultMsg || isInvalidLoginThrottleMarker) {
	                errorCode = Constants.VMWARE_INVALID_LOGIN;
	                ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Invalid Login : ").append(Util.getStackTrace(exception)));
	            } else if (throwable instanceof MalformedURLException) {
	            	errorCode = Constants.VMWARE_MALFORMED_URL;
	            	ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] MalformedURLException : ").append(Util.getStackTrace(exception)));
	            } else if (throwable instanceof ClientTransportException || throwable instanceof RuntimeFaultFaultMsg || throwable instanceof InvalidLocaleFaultMsg || throwable instanceof RemoteException) {
	            	errorCode = Constants.VMWARE_REMOTE_EXCEPTION;
	            	ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] ClientTransportException | RuntimeFaultFaultMsg | InvalidLocaleFaultMsg | RemoteException : ").append(Util.getStackTrace(exception)));
	            } else if (throwable instanceof ServerSOAPFaultException || throwable instanceof IllegalStateException) {
	            	errorCode = Constants.VMWARE_EXCEPTION_OCCURED;
	            	ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] ServerSOAPFaultException | IllegalStateException : ").append(Util.getStackTrace(exception)));
	            }  else {
	                errorCode = Constants.VMWARE_EXCEPTION_OCCURED;
	                ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ").append(Util.getStackTrace(exception)));
	            }
	    	} else {
	    		errorCode = Constants.VMWARE_EXCEPTION_OCCURED;
	            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ").append(Util.getStackTrace(exception)));
	    	}
        } catch (DCThreadConnectionWaitTimeoutException exception) {
        	// The pool gave up after waiting five minutes for its creation lock.
        	errorCode = Constants.VMWARE_CONNECTION_ISSUE;
            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] DCThreadConnectionWaitTimeoutException : ").append(Util.getStackTrace(exception)));
		} catch (InterruptedException | ConnectionLimitExceededException exception) {
			ignoreDC = true;
			if (exception instanceof InterruptedException) {
				// Throwing InterruptedException cleared the thread's interrupt status, so it is
				// set again for later blocking calls on this thread.
				Thread.currentThread().interrupt();
			}
			ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] DCIgnored"));
			ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ").append(Util.getStackTrace(exception)));
		} catch (Exception exception) 
		{
			errorCode = Constants.VMWARE_EXCEPTION_OCCURED;
            ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Exception : ").append(Util.getStackTrace(exception)));
		}
    
        
       
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-HOLDER] Time to get connection : ").append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
        // connection is null on every failure path, so callers must check it before using it.
        return new VMwareConnectionInfo(connection, errorCode, ignoreDC);
    }

    /**
     * Null info or a null connection is ignored; the pool is found through the connection's own
     * credential, so that must be the key it was obtained under.
     */
    public void surrenderConnection(final VMwareConnectionInfo connectionInfo) {
    	if (connectionInfo != null && connectionInfo.getConnection() != null) {
    		final ConnectionPool connectionPool = VMWARE_CONNECTION_POOL.get(connectionInfo.getConnection().getCredential());
    		connectionPool.surrenderConnection(connectionInfo.getConnection());
    	}
    }
    
    /**
     * The pool forgets the connection without closing it, so it is never handed out again.
     */
    public void updateInvalidConnection(final VMwareConnectionInfo connectionInfo) { 		// Drops the connection from the pool instead of surrendering it
    	if (connectionInfo != null && connectionInfo.getConnection() != null) {
    		final ConnectionPool connectionPool = VMWARE_CONNECTION_POOL.get(connectionInfo.getConnection().getCredential());
    		connectionPool.updateInvalidConnection(connectionInfo.getConnection());
    	}
    }
}

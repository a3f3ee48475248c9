/*
 * Pools vSphere connections for one credential, keeping idle connections in availableConnections
 * and handed-out ones in dcAllocatedConnections, whose combined size is capped by the configured
 * maximum. getConnection first flushes stale entries, then polls for an idle connection, and
 * creates a new one only while holding creationConnectionLock; whatever it returns is first moved
 * into the allocated queue. Callers later call surrenderConnection to move a connection back or
 * updateInvalidConnection to drop it; a connection that comes back through neither is purged 30
 * minutes after it was handed out. Each failed creation is recorded in lastConnectionState, and an
 * invalid login closes every tracked connection and blocks creation for ten minutes. Constructing
 * the pool first terminates older vCenter sessions opened from the same IP, user and agent.
 */
package com.calvodex.eum.vmware.connection;

import com.calvodex.eum.datacollection.logger.ThreadLocalLogger;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vmware.connection.exception.ConnectionCouldNotBeCreatedException;
import com.calvodex.eum.vmware.connection.exception.ConnectionLimitExceededException;
import com.calvodex.eum.vmware.connection.exception.DCThreadConnectionWaitTimeoutException;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.client.ClientTransportException;
import com.vmware.vim25.ArrayOfUserSession;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionPool {
	private final VMWareCredential credential;
    /**
     * Idle connections ready to hand out, with capacity equal to the configured maximum; fairness
     * true makes threads blocked in poll be served in arrival order.
     */
    private final ArrayBlockingQueue<VMwareConnection> availableConnections = new ArrayBlockingQueue<VMwareConnection>(VMWareConfigUtil.getMaximumvCenterConnectionCount(), true);
    /**
     * Connections currently handed out, each stamped with setLastConnectionGivenTime so
     * flushStaleConnections can purge any not returned within 30 minutes; add throws
     * IllegalStateException once capacity is reached.
     */
    private final ArrayBlockingQueue<VMwareConnection> dcAllocatedConnections = new ArrayBlockingQueue<VMwareConnection>(VMWareConfigUtil.getMaximumvCenterConnectionCount(), true);
    
    /**
     * A pooled connection whose last server access is at least this old (25 minutes = 1,500,000
     * ms) is closed at the next flush.
     */
    private static final long CONNECTION_IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(25);
    /**
     * Maximum connection age measured from login, read from configuration once when the class
     * loads; idle connections older than this are closed, and later demand is met by new logins.
     */
    private static final long CONNECTION_REFRESH_TIMEOUT = TimeUnit.MINUTES.toMillis(VMWareConfigUtil.getConnectionRefreshTimeInMinutes());
    /**
     * After an invalid login, creation stays blocked until more than this (600,000 ms) has passed
     * since the failure was recorded.
     */
    private static final long FAILED_STATE_RETRY_BACKOFF = TimeUnit.MINUTES.toMillis(10);
    /**
     * Message of both the throttle's ConnectionCouldNotBeCreatedException and its plain Exception
     * cause; VMwareConnectionHolder matches it to report an invalid login.
     */
    public static final String INVALID_LOGIN_THROTTLE_MARKER = "Invalid login happened in last connection creation";
    
    /**
     * Serializes creation of new connections; every read and write of lastConnectionState in
     * getConnection happens while it is held.
     */
    private final Lock creationConnectionLock = new ReentrantLock();
	
    /**
     * Outcome of the latest creation attempt and when it was recorded; only INVALID_LOGIN_ISSUE
     * changes later behaviour, and the other values are just stored.
     */
    private final ConnectionState lastConnectionState = new ConnectionState(State.NO_CONNECTION_CREATED);
    
    private enum State {
    	NO_CONNECTION_CREATED,
    	INVALID_LOGIN_ISSUE,
    	INVALID_LOCALE_ISSUE,
    	RUNTIME_FAULT_ISSUE,
    	CLIENT_TRANSPORT_ISSUE,
    	ILLEGAL_STATE_ISSUE,
    	FAILED_WITH_UNKNOWN_ISSUE,
    	SUCCESSFUL
    }
    
    /**
     * Counts the connections in both queues; getConnection compares this with the configured
     * maximum before waiting or creating. Connections dropped through updateInvalidConnection or
     * purged by a flush no longer count.
     */
    public int getCreatedConnections() {
    	return availableConnections.size() + dcAllocatedConnections.size();
    }
    
    /**
     * Pairs a State with the time it was set; every setState refreshes the timestamp that the
     * ten-minute invalid-login backoff measures from.
     */
    private static class ConnectionState {
    	private State state;
    	private long time;
    	
    	public ConnectionState(State state) {
    		this.state = state;
    		this.time = System.currentTimeMillis();
    	}
    	
    	public void setState(State state) {
    		this.state = state;
    		this.time = System.currentTimeMillis();
    	}
    	
    	public State getState() {
    		return this.state;
    	}
    	
    	public long getTime() {
    		return this.time;
    	}
    }
    
    
	/**
	 * Runs the old-session cleanup synchronously, so construction returns only after it finishes;
	 * cleanup failures are logged, not thrown.
	 */
	public ConnectionPool(final VMWareCredential credential) {	    
	    this.credential = credential;
		terminateOldSessions();
	}
	
	/**
	 * Synchronized so that two concurrent getConnection calls do not scan and close at the same
	 * time. Entries are taken out of the queues during both scans and closed afterwards, and one
	 * failed close is logged without stopping the rest.
	 */
	private synchronized void flushStaleConnections() {
		final LinkedList<VMwareConnection> connectionsToBeRemoved = new LinkedList<VMwareConnection>();
		
		for (VMwareConnection connection : availableConnections) {
			// For example, with a configured refresh time of 60 minutes, a connection that logged
			// in 61 minutes ago is closed even if it was used a moment ago.
			if (System.currentTimeMillis() - connection.getLoginTime() >= CONNECTION_REFRESH_TIMEOUT ||  System.currentTimeMillis() - connection.getLastServerAccessTime() >= CONNECTION_IDLE_TIMEOUT) { // if idle connection, then close it
				// remove returns false if another thread polled this connection after the iterator
				// reached it, so a connection just handed out is not put on the close list.
				if (availableConnections.remove(connection)) connectionsToBeRemoved.add(connection);
			} else if (!connection.isActive()) {
				if (availableConnections.remove(connection)) connectionsToBeRemoved.add(connection);
			}
		}
		
		// The iterator's remove takes the purged entry out of the allocated queue; a later
		// surrenderConnection for it is then ignored because the queue no longer contains it.
		Iterator<VMwareConnection> allocatedConnectionsIterator = dcAllocatedConnections.iterator();
		while (allocatedConnectionsIterator.hasNext()) {
			final VMwareConnection connection = allocatedConnectionsIterator.next();
			if (System.currentTimeMillis() - connection.getLastConnectionGivenTime() >= TimeUnit.MINUTES.toMillis(30)) {		// Connections not surrendered by the DC thread within 30 mins are purged
				connectionsToBeRemoved.add(connection);
				ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] DC thread surrender timeout (30 mins) ; purging connection. [ key : ").append(connection.getSession().getKey()).append(" ]"));
				allocatedConnectionsIterator.remove();
			}
		}
		
		if (!connectionsToBeRemoved.isEmpty()) {
			for (VMwareConnection connection : connectionsToBeRemoved) {
				try {
					connection.close();
				} catch (Exception exception) {
					ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Issue in closing connection [ key : ").append(connection.getSession().getKey()).append(" ]"), exception, true);
				}
			}	
			// Stale connection elements are removed from the connection pool, 
			// based on the assumption that GC will remove those connection objects
			availableConnections.removeAll(connectionsToBeRemoved);
		}
        
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Removed stale connections count : ").append(connectionsToBeRemoved.size()));
	}
	
	  /**
	   * Terminates the older vCenter sessions opened from the same IP address, user name and user agent as this credential
	   */
	private void terminateOldSessions(){
		String hostName = credential.getHostname();
	    VMwareConnection vmwareConnection = null;
		StringBuilder log = new StringBuilder();
		if(credential.isVCenterCredential()) {
			if(VMWareConfigUtil.isTerminateVCenterOldSessions()) {
				try {
				ArrayList<String> terminateSessionIds = new ArrayList<>();
				log.append("[CONNECTION-POOL] [VCENTER SESSION CLEAN UP STARTED] HOST:").append(hostName).append(System.lineSeparator());
				// fetch the sessions
				log.append("Trying to fetch all the vcenter sessions").append(System.lineSeparator());
				// This temporary login exists only to list and end sessions; it is never added to
				// either queue and is closed in the finally block.
				vmwareConnection = new VMwareConnection(credential);
				UserSession currentSession = vmwareConnection.getSession();					
				ArrayOfUserSession allUserSessions = vmwareConnection.fetchAllUserSessions();
				log.append("Fetched and listing all tha vcenter sessions").append(System.lineSeparator());
				for (final UserSession userSession : allUserSessions.getUserSession()) {
					boolean teminateSession = false;
					// check if the fetched session is not current session for this credential and the
					// same hostname,user and agent
					if(!userSession.getKey().equals(currentSession.getKey())) {						
						// IP address, user name and user agent must all match; for example, a
						// session from the same IP and user but with another user agent is kept.
						if(userSession.getIpAddress().equals(currentSession.getIpAddress()) && userSession.getUserName().equals(currentSession.getUserName()) && userSession.getUserAgent().equals(currentSession.getUserAgent())) {
							terminateSessionIds.add(userSession.getKey());
							teminateSession= true;
						}	
					}						
					// append the user session details which is selected for termination
					if(teminateSession) {
						// A formatting error for one session, such as a missing login time, is
						// logged and does not stop the scan or the termination.
						try {
							log.append("[ ");
							log.append("IP=").append(userSession.getIpAddress());
							log.append(" [Termination in progress]");
							log.append(" USER_NAME=").append(userSession.getUserName());
							log.append(" USER_AGENT=").append(userSession.getUserAgent());
							log.append(" API_COUNT=").append(String.valueOf(userSession.getCallCount()));
							log.append(" LOGIN_AT=").append(userSession.getLoginTime().toGregorianCalendar().getTime().toString());
							log.append(" LAST_ACTIVE=").append(userSession.getLastActiveTime().toGregorianCalendar().getTime().toString());
							log.append(" KEY=").append(userSession.getKey());
							log.append(" ]").append(System.lineSeparator());
						} catch (Exception exception) {
							log.append("Exception while appending session info in string buffer for log print").append(Util.getStackTrace(exception)).append(System.lineSeparator());
						}
					}
				}
				// terminate the sessions
				if(!terminateSessionIds.isEmpty()) {
					log.append("Terminating ").append(terminateSessionIds.size()).append(" sessions").append(System.lineSeparator());
						try {
							// One terminateSession call on the session manager covers every
							// selected key; a failure is logged with its stack trace and is not
							// retried.
							vmwareConnection.getVimPort().terminateSession(vmwareConnection.getServiceContent().getSessionManager(), terminateSessionIds);
							log.append("Successfully terminated ").append(terminateSessionIds.size()).append(" sessions").append(System.lineSeparator());
						} catch (Exception exception) {
							log.append("Exception while terminating ").append(terminateSessionIds.size()).append(" sessions").append(System.lineSeparator());
							log.append("Trace : ").append(Util.getStackTrace(exception));
						}
				} else {
					log.append("There is no old sessions to terminate").append(System.lineSeparator());
				}
				}catch (Exception exception) {
					log.append("Exception while fetching all user sessions").append(System.lineSeparator());
					log.append("Trace : ").append(Util.getStackTrace(exception)).append(System.lineSeparator());
				}finally {
					// closing the connection created for session fetch
					if(vmwareConnection != null) {
						vmwareConnection.close();
					}	
					log.append("[VCENTER SESSION CLEAN UP ENDED]").append(System.lineSeparator());
					// The text gathered along the way is written as a single log entry whatever
					// the outcome.
					ThreadLocalLogger.log(log);
				}
			} else {
				ThreadLocalLogger.log("vCenter old session terminate process is turned off by the user");
			}
		} else {
			ThreadLocalLogger.log("ESX old sessions are not terminated");
		}    		
	}
	
	
	/**
	 * Throws IllegalStateException when the allocated queue is full; on the creation path that
	 * closes the new connection and ends in ILLEGAL_STATE_ISSUE.
	 */
	private void addToDCAllocatedConnections(final VMwareConnection connection) {
		dcAllocatedConnections.add(connection);
	}
	
    /**
     * Tries three sources in order: a 1.5 s poll of idle connections; if the pool is at its limit,
     * a 10 s wait for a surrendered one; otherwise, under the creation lock, a 2 s poll and then a
     * new login. Every connection returned is moved into the allocated queue and stamped with the
     * hand-out time.
     */
    public VMwareConnection getConnection() throws ConnectionLimitExceededException, ConnectionCouldNotBeCreatedException, DCThreadConnectionWaitTimeoutException, InterruptedException {
    	long fetchStartTime = System.currentTimeMillis();
    	ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Fetching connection from the connection pool, [connection count = ").append(getCreatedConnections()).append("] [available connections = ").append(availableConnections.size()).append("] [used connections = ").append(dcAllocatedConnections.size()).append("]"));
    	
		// Flushing first keeps closed or expired connections from being handed out or counted
		// against the limit below.
		flushStaleConnections();    	
		
        ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Time to flush stale connections : ").append(System.currentTimeMillis() - fetchStartTime).append(" ms"));
        
        VMwareConnection connection = null;
        try {
            // An interruption here is logged and passed on to the caller.
            connection = availableConnections.poll(1500, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException exception) {
            ThreadLocalLogger.log("[CONNECTION-POOL] InterruptedException while connection retrieved through polling from the connection pool ", exception);
            throw exception;
        }
        
        if (connection != null) {
        		addToDCAllocatedConnections(connection);
        		connection.setLastConnectionGivenTime(System.currentTimeMillis());
        		ThreadLocalLogger.log("[CONNECTION-POOL] Got pool connection - 1");
            	return connection;
        }
        
        // At the limit no login is tried: with a maximum of 5 and 5 tracked connections, the
        // caller waits up to 10 seconds for one to be surrendered and otherwise gets
        // ConnectionLimitExceededException.
        if (getCreatedConnections() >= VMWareConfigUtil.getMaximumvCenterConnectionCount()) {
        	try {
        		ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] connection limit exceeded : count ").append(getCreatedConnections()).append(", polling from pool"));
        		final VMwareConnection connectionRetry = availableConnections.poll(10, TimeUnit.SECONDS);
        		if (connectionRetry == null) {
            		throw new ConnectionLimitExceededException("All connections are busy in data collection " + this.credential);
            	} else {
            		ThreadLocalLogger.log("[CONNECTION-POOL] Got pool connection - 2");
            		addToDCAllocatedConnections(connectionRetry);
            		connectionRetry.setLastConnectionGivenTime(System.currentTimeMillis());
            		return connectionRetry;
            	}
        	} catch (InterruptedException e) {
        		// Restores the interrupt flag before turning the interruption into
        		// ConnectionLimitExceededException, which the holder reports as an ignored request
        		// rather than an error.
        		Thread.currentThread().interrupt();
        		throw new ConnectionLimitExceededException("AvailableConnections poll interrupted " + this.credential, e);
        	}
        } else {
        	long threadLockStartTime = System.currentTimeMillis();
        	// tryLock is called outside the try, so the unlock in finally runs only when the lock
        	// was acquired; waiting more than five minutes throws
        	// DCThreadConnectionWaitTimeoutException instead.
        	if (this.creationConnectionLock.tryLock(5, TimeUnit.MINUTES)) {
        		ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] lock wait time : ").append(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - threadLockStartTime)).append(" sec"));
        		try {
        			// An invalid login recorded 4 minutes ago gives 240,000 ms, which is not above
        			// 600,000, so the throttle exception is thrown; after 11 minutes creation
        			// proceeds. Any other state never blocks.
        			if (lastConnectionState.getState() != State.INVALID_LOGIN_ISSUE || (System.currentTimeMillis() - lastConnectionState.getTime() > FAILED_STATE_RETRY_BACKOFF)) {
        				// Other threads may have surrendered connections while this one waited for
        				// the lock, so the idle queue is polled once more before logging in.
        				final VMwareConnection connectionTrial1 = availableConnections.poll(2, TimeUnit.SECONDS);
                		if (connectionTrial1 != null) {
                			ThreadLocalLogger.log("[CONNECTION-POOL] Got pool connection - 3");
                			addToDCAllocatedConnections(connectionTrial1);
                			connectionTrial1.setLastConnectionGivenTime(System.currentTimeMillis());
                    		return connectionTrial1;
                		}

                		// Checked again under the lock because connections created by the previous
                		// lock holder raise the count.
                		if (getCreatedConnections() >= VMWareConfigUtil.getMaximumvCenterConnectionCount()) {
                			throw new ConnectionLimitExceededException("All connections are busy in data collection " + this.credential);
                		}

        				long connectionCreateStartTime = System.currentTimeMillis();
                		// A failed login throws one of the fault types caught below, and each of
                		// them records its own state.
                		final VMwareConnection newConnection = new VMwareConnection(this.credential);
                		ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] no pool connection, created new connection - time : ").append(System.currentTimeMillis() - connectionCreateStartTime).append(" ms"));
                		try {
                			// If the allocated queue rejects the connection, it is closed before
                			// the exception is rethrown so its new session is ended.
                			addToDCAllocatedConnections(newConnection);
                		} catch (IllegalStateException illegalStateException) {
                			newConnection.close();
                			throw illegalStateException;
                		}
                		newConnection.setLastConnectionGivenTime(System.currentTimeMillis());
                		// Success replaces any earlier failure state, so after the backoff one
                		// working login ends the throttle.
                		lastConnectionState.setState(State.SUCCESSFUL);
                		return newConnection;
        			} else {
        				ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Last connection state : ").append(lastConnectionState.state).append(" time : ").append(lastConnectionState.getTime()));
        				throw new ConnectionCouldNotBeCreatedException(INVALID_LOGIN_THROTTLE_MARKER, new Exception(INVALID_LOGIN_THROTTLE_MARKER));		// Invalid login happened before, hence checking the last status
        			}
        		} catch (ConnectionLimitExceededException e){
        			throw e;
        		} catch (ConnectionCouldNotBeCreatedException e){
        			throw e;
        		} catch (InterruptedException e){
        			throw e;
        		} catch (InvalidLoginFaultMsg e){
        			// Records the time the ten-minute backoff starts from; every tracked
        			// connection uses this same credential.
        			lastConnectionState.setState(State.INVALID_LOGIN_ISSUE);
        			closeAllConnectionsForcefully();			// Closes all available & in-use connections
        			throw new ConnectionCouldNotBeCreatedException("Invalid login", e);
        		} catch (InvalidLocaleFaultMsg e){
        			lastConnectionState.setState(State.INVALID_LOCALE_ISSUE);
        			throw new ConnectionCouldNotBeCreatedException ("Invalid locale", e);
        		} catch (RuntimeFaultFaultMsg e){
        			lastConnectionState.setState(State.RUNTIME_FAULT_ISSUE);
        			throw  new ConnectionCouldNotBeCreatedException("Runtime fault", e);
        		} catch (ClientTransportException e){
        			lastConnectionState.setState(State.CLIENT_TRANSPORT_ISSUE);
        			throw new ConnectionCouldNotBeCreatedException("ClientTransportException", e);
        		} catch (IllegalStateException illegalStateException){
        			// Reached when the allocated queue rejected a new connection, which has
        			// already been closed.
        			lastConnectionState.setState(State.ILLEGAL_STATE_ISSUE);
        			throw new ConnectionCouldNotBeCreatedException("IllegalStateException", illegalStateException);
        		} catch (Exception exception){
        			lastConnectionState.setState(State.FAILED_WITH_UNKNOWN_ISSUE);
        			throw new ConnectionCouldNotBeCreatedException("Exception", exception);
        		} finally {
        			creationConnectionLock.unlock();
        		}
    		} else {		// If it exceeds the 5 min try lock timeout
    			throw new DCThreadConnectionWaitTimeoutException("Time limit exceeded in try lock while getting connection : " + this.credential);
    		}
    	}
	}
    
    /**
     * Closes the connections in both queues and removes each one only after its close succeeds;
     * one whose close throws is logged and stays in its queue, so getCreatedConnections still
     * counts it.
     */
    private void closeAllConnectionsForcefully() {
		Iterator<VMwareConnection> allocatedConnectionsIterator = dcAllocatedConnections.iterator();
		while (allocatedConnectionsIterator.hasNext()) {
			final VMwareConnection connection = allocatedConnectionsIterator.next();
			
			try {
				connection.close();
				allocatedConnectionsIterator.remove();
			} catch (Exception exception) {
				ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Issue in closing allocated connection forcefully [ key : ").append(connection.getSession().getKey()).append(" ]"), exception, true);
			}
		}

		Iterator<VMwareConnection> availableConnectionsIterator = availableConnections.iterator();
		while (availableConnectionsIterator.hasNext()) {
			final VMwareConnection connection = availableConnectionsIterator.next();
			
			try {
				connection.close();
				availableConnectionsIterator.remove();
			} catch (Exception exception) {
				ThreadLocalLogger.log(new StringBuilder().append("[CONNECTION-POOL] Issue in closing available connection forcefully [ key : ").append(connection.getSession().getKey()).append(" ]"), exception, true);
			}
		}
	}

	/**
	 * Only connections still tracked as allocated go back to the idle queue; one already purged or
	 * dropped is ignored and is not closed here. It is added to the idle queue before being
	 * removed from the allocated one, so for that moment getCreatedConnections counts it twice.
	 */
	public void surrenderConnection(final VMwareConnection connection) {
        ThreadLocalLogger.log("[CONNECTION-POOL] surrender connection");
    	if (dcAllocatedConnections.contains(connection)) {
    		availableConnections.add(connection);
    		dcAllocatedConnections.remove(connection);
	    }
    }
    
	/**
	 * Removes the connection from the allocated queue without closing it or returning it to the
	 * idle queue, which frees a slot under the limit.
	 */
	public void updateInvalidConnection(VMwareConnection connection) {			// To update invalid connection for DC
		ThreadLocalLogger.log("[CONNECTION-POOL] update invalid connection");
		dcAllocatedConnections.remove(connection);
	}
}

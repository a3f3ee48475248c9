/*
 * Hands out and takes back HPEConnection sessions, keeping one ConnectionPool per credential in a
 * static map. createConnection first purges expired idle sessions, then waits up to seven seconds
 * for an idle one. Failing that, it logs in a new session if the pool's created count is below the
 * limit; otherwise it returns null. Each obtained connection is expected back through
 * surrenderConnection with the same credential, which requeues it while it is still within its
 * login window or else drops it and lowers the created count. Creation and surrender take separate
 * locks, and count changes happen inside a lock on the pool object.
 */
package com.calvodex.eum.hpe.morpheus.connection;

import com.calvodex.eum.hpe.morpheus.exception.HpeInvalidLoginException;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vservers.util.VMWareConfigUtil;
import com.calvodex.eum.vservers.vmware.credential.VMWareCredential;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HPEConnectionHolder {
    /**
     * Keyed by host, username and password joined with underscores, so a changed password maps to
     * a separate pool.
     */
    private static final ConcurrentHashMap<String, ConnectionPool> HPE_CONNECTION = new ConcurrentHashMap<>();
    /**
     * Read once at class load from the same setting that sizes each pool's queue capacity.
     */
    private static final long CONNECTION_LIMIT =VMWareConfigUtil.getNsxConnectionPoolSize();

    /**
     * Creation and surrender use different locks, so a surrender can run while a creation is in
     * progress; connectionsCreated is therefore changed only inside synchronized(pool).
     */
    private static Lock creationConnectionLock   = new ReentrantLock();
    private static Lock surrenderConnectionLock   = new ReentrantLock();

    public static HPEConnection createConnection(VMWareCredential nsxCredentials) throws Exception {
        try {

            creationConnectionLock.lock();
            // For example, host "h", user "u", password "p" gives the key "h_u_p";
            // surrenderConnection builds the same string to find the pool.
            String credentialKey = nsxCredentials.getHostname() + "_" + nsxCredentials.getUsername() + "_" + nsxCredentials.getPassword();
            ConnectionPool nsxConnectionPool = HPE_CONNECTION.get(credentialKey);
            // Runs before the null check; for a credential with no pool yet it does nothing.
            purgeDormantConnections(nsxConnectionPool, nsxCredentials.getHostname());
            HPEConnection nsxConnection = null;
            if (nsxConnectionPool == null) {
                nsxConnectionPool = new ConnectionPool();

                EUMLog.log("DEBUG", "CREATING NEW CONNECTION POOL - Host:"+ nsxCredentials.getHostname()+" - Username:" + nsxCredentials.getUsername());
                try {
                    HPE_CONNECTION.put(credentialKey, nsxConnectionPool);
                }catch (Exception e){
                    EUMLog.log("DEBUG", "CREATING NEW CONNECTION POOL -Exception while creating new connection pool - Host:"+ nsxCredentials.getHostname()+" - Username:" + nsxCredentials.getUsername());
                    e.printStackTrace();
                }
            }
            // Blocks for up to 7 seconds while still holding creationConnectionLock, so other
            // createConnection callers wait behind it; the queue's fairness flag serves waiting
            // pollers in arrival order.
            nsxConnection = nsxConnectionPool.connectionPool.poll(7L, TimeUnit.SECONDS);

            nsxConnectionPool.avalailableConnections = nsxConnectionPool.connectionPool.size();

            if (nsxConnection == null) {
                // With a limit of 5 and 5 connections created, an empty queue after the wait leads
                // to the limit-reached log and a null return.
                if (nsxConnectionPool.connectionsCreated < CONNECTION_LIMIT) {
                    long timeBeforeConnectionCreation = System.currentTimeMillis();
                    // If login throws here, the count is not incremented, because the increment
                    // follows the constructor.
                    nsxConnection = new HPEConnection(nsxCredentials);
                    synchronized (nsxConnectionPool) {
                        nsxConnectionPool.connectionsCreated = nsxConnectionPool.connectionsCreated + 1;
                    }
                    EUMLog.log("DEBUG", "CONNECTION ADDED IN POOL - Host:"+ nsxCredentials.getHostname()+" - Username:" + nsxCredentials.getUsername()+" - connectionpool count="+nsxConnectionPool.connectionsCreated + " --- timeTaken = "+(System.currentTimeMillis() - timeBeforeConnectionCreation)+" ms");

                } else {
                    EUMLog.log("DEBUG", "CONNECTION POOL LIMIT REACHED - Host:"+ nsxCredentials.getHostname()+" - Username:" + nsxCredentials.getUsername()+" - connectionpool count="+nsxConnectionPool.connectionsCreated);
                }
            }
            // Null means no idle connection arrived within the wait and the limit was reached, so
            // callers have to handle a null result.
            if (nsxConnection == null) {
                return null;
            }
            return nsxConnection;
        } catch (HpeInvalidLoginException exception) {
            EUMLog.log("DEBUG", "nsxConnection - INVALID LOGIN - NSX HOSTNAME:" + nsxCredentials.getHostname());
            throw exception;
        } catch (Exception exception) {
            EUMLog.log("DEBUG", "nsxConnection - Exception while creating connection for NSX HOSTNAME:" + nsxCredentials.getHostname() + "\nException : " + exception.getStackTrace());
            throw exception;
        }finally {
            creationConnectionLock.unlock();
        }
    }


    /**
     * Returns a borrowed connection: a still-valid session goes back onto the queue; an expired
     * one is discarded and stops counting toward the limit.
     */
    public static void surrenderConnection(HPEConnection nsxConnection, VMWareCredential nsxCredentials) {
        try {
            surrenderConnectionLock.lock();
            String credentialKey = nsxCredentials.getHostname() + "_" + nsxCredentials.getUsername() + "_" + nsxCredentials.getPassword();
            ConnectionPool nsxConnectionPool = HPE_CONNECTION.get(credentialKey);
            if (nsxConnection.isValid()) {
                // put blocks if the queue is full; the queue's capacity comes from the same
                // setting as CONNECTION_LIMIT.
                nsxConnectionPool.connectionPool.put(nsxConnection);
                nsxConnectionPool.avalailableConnections = nsxConnectionPool.connectionPool.size();
                int poolSize = nsxConnectionPool.connectionPool.size();
            }
            else {
                // The expired connection is not requeued, so lowering the count lets a later
                // createConnection log in a replacement.
                synchronized (nsxConnectionPool) {
                    nsxConnectionPool.connectionsCreated = nsxConnectionPool.connectionsCreated-1;
                }
            }
        } catch (Exception e){
            EUMLog.log("DEBUG", "nsxConnection - Exception while surrendering connection " + "NSX HOSTNAME:" + nsxCredentials.getHostname()+e);
            e.printStackTrace();
        }finally {
            surrenderConnectionLock.unlock();
        }

    }

    /**
     * Scans only idle connections in the queue for expired sessions, collects them first, then
     * removes them, lowering connectionsCreated for each one removed; connections currently handed
     * out are not examined. Errors are logged and swallowed so that creation can continue.
     */
    private static void purgeDormantConnections(ConnectionPool nsxConnectionPool, String host) {
        if (nsxConnectionPool != null) {
            try {
                Iterator nsxConnectionPoolIterator = nsxConnectionPool.connectionPool.iterator();
                ArrayList<HPEConnection> connectionsToRemove = new ArrayList<HPEConnection>();
                while (nsxConnectionPoolIterator.hasNext()) {
                    HPEConnection nsxConnection = (HPEConnection) nsxConnectionPoolIterator.next();
                    if (!nsxConnection.isValid()) {
                        connectionsToRemove.add(nsxConnection);
                    }
                }
                EUMLog.log("DEBUG", "NSXConnection - no of connections to purge = " + connectionsToRemove.size() + " NSX HOSTNAME: " + host);
                if (connectionsToRemove.size() > 0) {
                    for (HPEConnection nsxConnection : connectionsToRemove) {
                        // The count is decremented only when remove reports that the entry was
                        // actually taken out of the queue, keeping connectionsCreated in step with
                        // what was removed.
                        if (nsxConnectionPool.connectionPool.remove(nsxConnection)) {
                            synchronized (nsxConnectionPool) {
                                nsxConnectionPool.connectionsCreated = nsxConnectionPool.connectionsCreated - 1;
                            }
                            EUMLog.log("DEBUG", "NSXConnection - Removed old connection and current connection count=" + nsxConnectionPool.connectionsCreated);
                        }
                    }
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "NSXConnection - NSX HOSTNAME: " + host + "\nExceptions in purge connections method"+e);
                e.printStackTrace();
            }

        }
    }
}

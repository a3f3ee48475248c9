/*
 * Holds the per-credential pool state: a fair, bounded queue of idle connections sized by
 * getNsxConnectionPoolSize(), plus counters that HPEConnectionHolder updates.
 */
package com.calvodex.eum.hpe.morpheus.connection;

import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.util.concurrent.ArrayBlockingQueue;

class ConnectionPool {
    ArrayBlockingQueue<HPEConnection> connectionPool;
    int avalailableConnections;
    int connectionsCreated;
    public ConnectionPool(){
        connectionPool = new ArrayBlockingQueue<>(VMWareConfigUtil.getNsxConnectionPoolSize(),true);
        avalailableConnections=0;
        connectionsCreated=0;
    }
}

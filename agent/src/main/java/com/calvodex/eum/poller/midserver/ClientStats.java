package com.calvodex.eum.poller.midserver;

/**
 * Model class to represent client statistics collected from Nginx logs.
 * This class encapsulates the data structure for storing client-specific metrics
 * including IP address, request count, and bytes transferred.
 */
public class ClientStats {
    /**
     * The IP address of the client.
     */
    private String ip;
    /**
     * The number of requests made by the client.
     * Initialized to 0 and incremented as log entries are processed.
     */
    private long requests = 0;
    /**
     * The total number of bytes transferred for this client.
     * Accumulates the sum of bytes sent and received across all requests.
     */
    private long bytesTransferred = 0;

    /**
     * Gets the IP address of the client.
     *
     * @return The client IP address as a string
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the IP address of the client.
     *
     * @param ip The client IP address to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Gets the number of requests made by the client.
     *
     * @return The total request count
     */
    public long getRequests() {
        return requests;
    }

    /**
     * Sets the number of requests made by the client.
     *
     * @param requests The request count to set
     */
    public void setRequests(long requests) {
        // Overwrites the count. The collector adds one by reading and writing back inside
        // ConcurrentHashMap.compute, which keeps that pair of calls for one IP from interleaving.
        this.requests = requests;
    }

    /**
     * Gets the total number of bytes transferred for this client.
     *
     * @return The total bytes transferred
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Sets the total number of bytes transferred for this client.
     *
     * @param bytesTransferred The bytes transferred value to set
     */
    public void setBytesTransferred(long bytesTransferred) {
        // Holds sent plus received bytes. Each log line's total is added to the previous value in
        // the same way.
        this.bytesTransferred = bytesTransferred;
    }

    /**
     * Returns a string representation of the ClientStats object.
     * Useful for debugging and logging purposes.
     *
     * @return A string representation of the client statistics
     */
    @Override
    public String toString() {
        return "ClientStats {" +
                "ip='" + ip + '\'' +
                ", requests=" + requests +
                ", bytesTransferred=" + bytesTransferred +
                '}';
    }
}

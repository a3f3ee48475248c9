package com.calvodex.eum.port.datacollection;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;

/**
 * A non-blocking UDP channel registered with a selector: sends one datagram and waits for the
 * reply until a timeout. An ICMP port-unreachable answer surfaces as PortUnreachableException
 * from receive, as the channel is connected.
 */
public class UDPClient {

    private static final int MAX_DATAGRAM_SIZE = 65507;

    private final Selector selector;
    private final DatagramChannel channel;
    private final SelectionKey key;

    public UDPClient(Selector selector, DatagramChannel channel) throws IOException {
        this.selector = selector;
        this.channel = channel;
        channel.configureBlocking(false);
        key = channel.register(selector, 0);
    }

    public void bind(SocketAddress local) throws IOException {
        channel.bind(local);
    }

    public void connect(SocketAddress remote) throws IOException {
        channel.connect(remote);
    }

    public void send(byte[] data) throws IOException {
        channel.write(ByteBuffer.wrap(data));
    }

    /**
     * Waits up to timeOut milliseconds for a datagram and returns its bytes.
     */
    public byte[] receive(long timeOut) throws IOException {
        key.interestOps(SelectionKey.OP_READ);
        long endTime = System.currentTimeMillis() + timeOut;
        while (true) {
            long remaining = endTime - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new SocketTimeoutException("No response received within " + timeOut + " ms");
            }
            selector.select(remaining);
            if (selector.selectedKeys().remove(key) && key.isReadable()) {
                ByteBuffer buffer = ByteBuffer.allocate(MAX_DATAGRAM_SIZE);
                channel.read(buffer);
                buffer.flip();
                return Arrays.copyOf(buffer.array(), buffer.limit());
            }
        }
    }

    public void attach(Object attachment) {
        key.attach(attachment);
    }

    public SelectionKey getKey() {
        return key;
    }

    public void shutDown() throws IOException {
        key.cancel();
        channel.close();
    }
}

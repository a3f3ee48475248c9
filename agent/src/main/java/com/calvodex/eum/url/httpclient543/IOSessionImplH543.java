package com.calvodex.eum.url.httpclient543;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.locks.Lock;

import s247.httpv543.org.apache.hc.core5.io.CloseMode;
import s247.httpv543.org.apache.hc.core5.reactor.Command;
import s247.httpv543.org.apache.hc.core5.reactor.IOEventHandler;
import s247.httpv543.org.apache.hc.core5.reactor.IOSession;
import s247.httpv543.org.apache.hc.core5.util.Timeout;

/**
 * An I/O session that hands every call to the session it wraps. Given a context, it marks on it
 * the moment the session is set up (the end of the connect) and its close.
 */
public class IOSessionImplH543 implements IOSession {

    private final IOSession ioSession;
    private final HttpClientContextH543 context;

    public IOSessionImplH543(IOSession ioSession, HttpClientContextH543 context) {
        this.ioSession = ioSession;
        this.context = context;
        if (context != null) {
            long now = System.currentTimeMillis();
            context.setConEndTime(now);
            context.addToEventTimeLine(now, "io.session.established", String.valueOf(ioSession.getRemoteAddress()));
        }
    }

    @Override
    public String getId() {
        return ioSession.getId();
    }

    @Override
    public IOEventHandler getHandler() {
        return ioSession.getHandler();
    }

    @Override
    public void upgrade(IOEventHandler handler) {
        ioSession.upgrade(handler);
    }

    @Override
    public Lock getLock() {
        return ioSession.getLock();
    }

    @Override
    public void enqueue(Command command, Command.Priority priority) {
        ioSession.enqueue(command, priority);
    }

    @Override
    public boolean hasCommands() {
        return ioSession.hasCommands();
    }

    @Override
    public Command poll() {
        return ioSession.poll();
    }

    @Override
    public ByteChannel channel() {
        return ioSession.channel();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return ioSession.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return ioSession.getLocalAddress();
    }

    @Override
    public int getEventMask() {
        return ioSession.getEventMask();
    }

    @Override
    public void setEventMask(int ops) {
        ioSession.setEventMask(ops);
    }

    @Override
    public void setEvent(int op) {
        ioSession.setEvent(op);
    }

    @Override
    public void clearEvent(int op) {
        ioSession.clearEvent(op);
    }

    @Override
    public void close() {
        closed();
        ioSession.close();
    }

    @Override
    public void close(CloseMode closeMode) {
        closed();
        ioSession.close(closeMode);
    }

    private void closed() {
        if (context != null) {
            context.addToEventTimeLine(System.currentTimeMillis(), "io.session.closed", String.valueOf(ioSession.getRemoteAddress()));
        }
    }

    @Override
    public Status getStatus() {
        return ioSession.getStatus();
    }

    @Override
    public Timeout getSocketTimeout() {
        return ioSession.getSocketTimeout();
    }

    @Override
    public void setSocketTimeout(Timeout timeout) {
        ioSession.setSocketTimeout(timeout);
    }

    @Override
    public long getLastReadTime() {
        return ioSession.getLastReadTime();
    }

    @Override
    public long getLastWriteTime() {
        return ioSession.getLastWriteTime();
    }

    @Override
    public long getLastEventTime() {
        return ioSession.getLastEventTime();
    }

    @Override
    public void updateReadTime() {
        ioSession.updateReadTime();
    }

    @Override
    public void updateWriteTime() {
        ioSession.updateWriteTime();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return ioSession.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return ioSession.write(src);
    }

    @Override
    public boolean isOpen() {
        return ioSession.isOpen();
    }

    @Override
    public String toString() {
        return ioSession.toString();
    }
}

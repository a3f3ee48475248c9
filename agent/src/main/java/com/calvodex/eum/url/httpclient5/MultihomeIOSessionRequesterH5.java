package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.SystemDefaultDnsResolver;
import org.apache.hc.core5.concurrent.ComplexFuture;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.net.NamedEndpoint;
import org.apache.hc.core5.reactor.ConnectionInitiator;
import org.apache.hc.core5.reactor.IOSession;
import org.apache.hc.core5.util.Timeout;

/**
 * Variant of MultihomeIOSessionRequester that resolves the host itself, applies the IPv4/IPv6 preferences
 * and the private IP restriction of the context, and records timing events on the context.
 */
final class MultihomeIOSessionRequesterH5 {


    /**
     * Create a I/O session asynchronously  whose socket may be bound to the local address.
     *
     * @param connectionInitiator the ConnectionInitiator linked with the I/O reactor
     * @param remoteEndpoint      the address and and optionally original hostname of the remote service. The hostname
     *                            is ignored unless TLS should be turned on, in which case the hostname will be used to verify the
     *                            cert from the endpoint
     * @param remoteAddress       not used, the addresses are resolved from the remote endpoint
     * @param localAddress        the address that the socket will be bound to locally; may be
     *                            null, in which case an address is selected by the underlying OS.
     * @param connectTimeout      a socket connection timeout
     * @param attachment          an object that will get attached to the IOSession
     * @param sessionCallback     the session callback
     * @param context             per request/connection level context
     * @return the future
     */
    public Future<IOSession> connect(
            final ConnectionInitiator connectionInitiator,
            final NamedEndpoint remoteEndpoint,
            final SocketAddress remoteAddress,
            final SocketAddress localAddress,
            final Timeout connectTimeout,
            final Object attachment,
            final FutureCallback<IOSession> sessionCallback,
            HttpClientContextH5 context) {
        final Logger log = context.getDebugLogger();

        final ComplexFuture<IOSession> future = new ComplexFuture<IOSession>(sessionCallback);

        InetAddress[] tmpremoteAddresses;
        try {
            if ((context != null) && (context.getAttribute("resolvedip-" + remoteEndpoint.getHostName()) != null)) {
                if (context != null && context.isBasicLogsEnabled()) {
                    context.getDebugLogger().log(Level.INFO, " HttpConnection5 : resolve inteface " + (((List<InetAddress>) context.getAttribute("resolvedip-" + remoteEndpoint.getHostName())).toString()));
                }
                List<InetAddress> tmpAddresses = ((List<InetAddress>) (context.getAttribute("resolvedip-" + remoteEndpoint.getHostName())));
                tmpremoteAddresses = (tmpAddresses.toArray(new InetAddress[tmpAddresses.size()]));
            } else {
                final String hostname = remoteEndpoint.getHostName();
                context.addToEventTimeLine(System.currentTimeMillis(), "dns.internal.start", new String[]{hostname});

                tmpremoteAddresses = SystemDefaultDnsResolver.INSTANCE.resolve(hostname);
                context.addToEventTimeLine(System.currentTimeMillis(), tmpremoteAddresses == null ?
                        "dns.internal.failed" : "dns.internal.end", new String[]{hostname, null, Arrays.toString(tmpremoteAddresses)});
            }
            if(context != null) {
                boolean useIPv6 = context.getAttribute("use_ipv6") != null && (boolean) context.getAttribute("use_ipv6");
                boolean useOnlyIPv6 = context.getAttribute("use_only_ipv6") != null && (boolean) context.getAttribute("use_only_ipv6");
                boolean useOnlyIPv4 = context.getAttribute("use_only_ipv4") != null && (boolean) context.getAttribute("use_only_ipv4");
                if (useIPv6) {
                    // Sort addresses : IPv6 - IPv4
                    GenericUtils.sortInetAddressess(tmpremoteAddresses);
                } else if (useOnlyIPv6) {
                    // Keep only IPv6 addresses
                    tmpremoteAddresses = GenericUtils.getOnlyIPv6InetAddressess(tmpremoteAddresses);
                } else if (useOnlyIPv4) {
                    // Keep only IPv4 addresses
                    tmpremoteAddresses = GenericUtils.getOnlyIPv4InetAddressess(tmpremoteAddresses);
                }
                if (tmpremoteAddresses == null || tmpremoteAddresses.length == 0) {
                    throw new UnknownHostException(remoteEndpoint.getHostName());
                }

            }


            if (context.isRestrictPrivateIp() && tmpremoteAddresses.length > 0) {
                LinkedList<InetAddress> nonPrivateIps = new LinkedList<>();
                for (InetAddress inetAddress : tmpremoteAddresses) {
                    if (!(IPChecker.isPrivateIp(inetAddress))) {
                        nonPrivateIps.add(inetAddress);
                    }
                }
                if(nonPrivateIps.isEmpty()) {
                    throw new java.lang.UnsupportedOperationException("Private IP Monitoring restricted : IP=" + Arrays.toString(tmpremoteAddresses));
                }
                tmpremoteAddresses = nonPrivateIps.toArray(new InetAddress[0]);
            }
        } catch (final java.net.UnknownHostException | UnsupportedOperationException ex) {
            future.failed(ex);
            return future;
        }

        final InetAddress[] remoteAddresses = tmpremoteAddresses;
        long startTime = System.currentTimeMillis();
        context.addToEventTimeLine(startTime, "http.req.start", new String[]{remoteEndpoint.getHostName()});
        // keep the first start time of the request
        if (context.getAttribute("reqstarttime") == null) {
            context.setAttribute("reqstarttime", startTime);
        }

        final Runnable runnable = new Runnable() {
            private final AtomicInteger attemptCount = new AtomicInteger(0);

            @Override
            public void run() {
                StringBuilder resolvedIPs = new StringBuilder("[");
                for (int i = 0; i < remoteAddresses.length; i++) {
                    resolvedIPs.append(remoteAddresses[i].getHostAddress());
                    resolvedIPs.append(", ");
                }
                if (resolvedIPs.length() > 2) {
                    resolvedIPs.delete(resolvedIPs.length() - 2, resolvedIPs.length());
                }
                resolvedIPs.append("]");
                log.log(Level.INFO,
                        "HttpConnection5 check resolvedIPs {0} remoteEndpoint {1} localAddress {2} connectTimeout {3}",
                        new Object[]{resolvedIPs.toString(), remoteEndpoint, localAddress, connectTimeout});

                final FutureCallback<IOSession> connectCallback = new FutureCallback<IOSession>() {
                    @Override
                    public void completed(final IOSession ioSession) {
                        future.completed(ioSession);
                        context.addToEventTimeLine(System.currentTimeMillis(), "io.session.established", null);
                    }

                    @Override
                    public void failed(final Exception ex) {
                        for (Throwable t = ex; t != null; t = t.getCause()) {
                            if (t instanceof ConnectException) {
                                if (attemptCount.get() < remoteAddresses.length) {
                                    // try next address
                                    connect();
                                } else {
                                    long duration = System.currentTimeMillis() - ((Long) context
                                            .getAttribute("reqstarttime")).longValue();
                                    context.addToEventTimeLine(System.currentTimeMillis(), "io.session.failed",
                                            new String[]{"failed:" + ex.getMessage()});
                                    log.fine("connectionFailed:" + ex.getMessage() + ", duration=" + duration);
                                    future.failed(ex);
                                }
                                return;
                            }
                        }
                        context.addToEventTimeLine(
                                System.currentTimeMillis(), "io.session.failed", new String[]{"failed:" + ex.getMessage()});
                        log.fine("connectionFailed:" + ex.getMessage());
                        future.failed(ex);
                    }

                    @Override
                    public void cancelled() {
                        context.addToEventTimeLine(System.currentTimeMillis(), "io.session.cancelled", new String[0]);
                        future.cancel();
                    }
                };

                final int i = attemptCount.getAndIncrement();
                final SocketAddress remoteAddress = new InetSocketAddress(remoteAddresses[i], remoteEndpoint.getPort());
                log.log(Level.INFO, "HttpConnection5 check remoteIP {0}", new Object[]{remoteAddress});
                context.addToEventTimeLine(System.currentTimeMillis(), "io.session.connect", new String[]{remoteAddress.toString()});
                final Future<IOSession> connectFuture = connectionInitiator.connect(
                        remoteEndpoint, remoteAddress, localAddress, connectTimeout, attachment, connectCallback);
                future.setDependency(connectFuture);
            }


            void connect() {
                this.run();
            }
        };
        runnable.run();
        return future;
    }

    /**
     * Create a I/O session asynchronously without a given remote address, whose socket may be bound to the local address.
     *
     * @param connectionInitiator the ConnectionInitiator linked with the I/O reactor
     * @param remoteEndpoint      the address and and optionally original hostname of the remote service. The hostname
     *                            is ignored unless TLS should be turned on, in which case the hostname will be used to verify the
     *                            cert from the endpoint
     * @param localAddress        the address that the socket will be bound to locally; may be
     *                            null, in which case an address is selected by the underlying OS.
     * @param connectTimeout      a socket connection timeout
     * @param attachment          an object that will get attached to the IOSession
     * @param sessionCallback     the session callback
     * @param context             per request/connection level context
     * @return the future
     */
    public Future<IOSession> connect(
            final ConnectionInitiator connectionInitiator,
            final NamedEndpoint remoteEndpoint,
            final SocketAddress localAddress,
            final Timeout connectTimeout,
            final Object attachment,
            final FutureCallback<IOSession> sessionCallback,
            HttpClientContextH5 context) {
        return connect(connectionInitiator, remoteEndpoint, null, localAddress, connectTimeout, attachment, sessionCallback, context);
    }

}

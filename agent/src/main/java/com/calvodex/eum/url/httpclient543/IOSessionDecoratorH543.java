/*
 * Wraps I/O sessions in IOSessionImplH543 through one shared instance, which the private
 * constructor keeps the only instance. A null session is rejected with IllegalArgumentException.
 */
package com.calvodex.eum.url.httpclient543;

import s247.httpv543.org.apache.hc.core5.function.Decorator;
import s247.httpv543.org.apache.hc.core5.reactor.IOSession;

public class IOSessionDecoratorH543 implements Decorator<IOSession> {

    public static final IOSessionDecoratorH543 INSTANCE = new IOSessionDecoratorH543();

    private IOSessionDecoratorH543(){}

    @Override
    public IOSession decorate(IOSession ioSession) {
        // The plain decorator contract carries no context, so null is passed on.
        return decorate(ioSession, null);
    }

    public IOSession decorate(final IOSession ioSession, HttpClientContextH543 context){
        if (ioSession == null) {
            throw new IllegalArgumentException("ioSession must not be null");
        }
        return new IOSessionImplH543(ioSession, context);
    }
}

package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.UserTokenHandler;
import org.apache.hc.client5.http.async.AsyncExecCallback;
import org.apache.hc.client5.http.async.AsyncExecChain;
import org.apache.hc.client5.http.async.AsyncExecChainHandler;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.nio.AsyncDataConsumer;
import org.apache.hc.core5.http.nio.AsyncEntityProducer;
import org.apache.hc.core5.http.nio.CapacityChannel;

/**
 * Stands just before the main transport of the exec chain and records, on an HttpClientContextH5,
 * when each request (retries and redirects included) is sent, when the response head arrives
 * (first byte), the bytes of the body as they are read and when the body ends (last byte). The
 * exchange itself is left to the main transport that follows, which applies the same keep-alive
 * strategy and user token handler as given here.
 */
public class HttpAsyncMainClientExecH5 implements AsyncExecChainHandler {

	public HttpAsyncMainClientExecH5(ConnectionKeepAliveStrategy keepAliveStrategy, UserTokenHandler userTokenHandler) {
	}

	@Override
	public void execute(final HttpRequest request, final AsyncEntityProducer entityProducer, final AsyncExecChain.Scope scope,
			final AsyncExecChain chain, final AsyncExecCallback asyncExecCallback) throws HttpException, IOException {
		if (!(scope.clientContext instanceof HttpClientContextH5)) {
			chain.proceed(request, entityProducer, scope, asyncExecCallback);
			return;
		}
		final HttpClientContextH5 context = (HttpClientContextH5) scope.clientContext;
		// Restarts the download counters and stamps the send time for this request.
		context.setHttpRequestSent(true);
		context.addToEventTimeLine(System.currentTimeMillis(), "http.req.sent", request.getMethod(), request.getRequestUri());

		chain.proceed(request, entityProducer, scope, new AsyncExecCallback() {

			@Override
			public AsyncDataConsumer handleResponse(HttpResponse response, EntityDetails entityDetails) throws HttpException, IOException {
				long now = System.currentTimeMillis();
				context.setFbTime(now);
				context.addToEventTimeLine(now, "http.resp.rcvd", String.valueOf(response.getCode()));
				final AsyncDataConsumer consumer = asyncExecCallback.handleResponse(response, entityDetails);
				if (entityDetails == null || consumer == null) {
					context.setLbTime(now);
					return consumer;
				}
				context.setConsumeProcessStarted(true);
				return new AsyncDataConsumer() {

					@Override
					public void updateCapacity(CapacityChannel capacityChannel) throws IOException {
						consumer.updateCapacity(capacityChannel);
					}

					@Override
					public void consume(ByteBuffer src) throws IOException {
						context.countToReadBytes(src.remaining());
						consumer.consume(src);
					}

					@Override
					public void streamEnd(List<? extends Header> trailers) throws HttpException, IOException {
						context.setLbTime(System.currentTimeMillis());
						consumer.streamEnd(trailers);
					}

					@Override
					public void releaseResources() {
						consumer.releaseResources();
					}
				};
			}

			@Override
			public void handleInformationResponse(HttpResponse response) throws HttpException, IOException {
				asyncExecCallback.handleInformationResponse(response);
			}

			@Override
			public void completed() {
				if (context.getLbTime() <= 0) {
					context.setLbTime(System.currentTimeMillis());
				}
				asyncExecCallback.completed();
			}

			@Override
			public void failed(Exception cause) {
				context.addToEventTimeLine(System.currentTimeMillis(), "http.req.fail", String.valueOf(cause));
				asyncExecCallback.failed(cause);
			}
		});
	}
}

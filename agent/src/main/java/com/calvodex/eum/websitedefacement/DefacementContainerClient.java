package com.calvodex.eum.websitedefacement;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * Client of the Playwright browser container: one request is one WebSocket exchange, the JSON
 * spec of a batch goes out as a text message and the JSON report comes back as the reply.
 */
public class DefacementContainerClient {

    public static String sendBatch(String specJson, int timeoutMs) throws Exception {
        int port = PlaywrightContainerManager.ensureRunning();
        URI uri = URI.create("ws://" + PlaywrightContainerManager.getLoopbackHost() + ":" + port + "/");
        CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    reply.complete(text.toString());
                }
                webSocket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                reply.completeExceptionally(new Exception("Playwright container closed the connection: " + statusCode + " " + reason));
                return null;
            }

            @Override
            public void onError(WebSocket webSocket, Throwable error) {
                reply.completeExceptionally(error);
            }
        };
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .connectTimeout(Duration.ofMillis(timeoutMs))
                .buildAsync(uri, listener)
                .get(timeoutMs, TimeUnit.MILLISECONDS);
        try {
            webSocket.sendText(specJson, true);
            return reply.get(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            webSocket.abort();
        }
    }
}

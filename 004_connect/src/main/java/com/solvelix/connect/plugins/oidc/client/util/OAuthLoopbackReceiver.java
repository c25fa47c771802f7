/*
 * Runs a short-lived local HTTP server that waits for one OAuth redirect and hands its outcome to
 * a waiting caller. One of three start variants binds the server, registers the callback handler
 * on a path and schedules a timeout. Each variant returns a Started that holds the receiver and
 * the redirect URI to give to the provider. The handler, the timeout task and a handler failure
 * all complete the same future, which await reads. After completing it, the handler and the
 * timeout task shut down the server, the scheduler and the request executor.
 */
package com.solvelix.connect.plugins.oidc.client.util;

import com.solvelix.connect.client.ui.UIConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class OAuthLoopbackReceiver implements AutoCloseable {
    private final HttpServer server;
    private final String callbackPath;
    /**
     * Completed at most once. Whichever of callback, timeout or handler failure comes first wins,
     * later complete calls are ignored, and await sees exactly one Result.
     */
    private final CompletableFuture<Result> resultFuture = new CompletableFuture<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * error is null only on success, in which case code is set. Otherwise code is null and error
     * holds the provider's error value or one of timeout, missing_code or internal_error.
     */
    public static final class Result {
        public final String code;
        public final String state;
        public final String error;
        public Result(String code, String state, String error) { this.code = code; this.state = state; this.error = error; }
    }

    /**
     * Pairs the receiver with the redirect URI it actually listens on. Closing a Started closes
     * its receiver.
     */
    public static final class Started implements AutoCloseable {
        public final OAuthLoopbackReceiver receiver;
        public final URI redirectUri;
        private Started(OAuthLoopbackReceiver receiver, URI redirectUri) {
            this.receiver = receiver; this.redirectUri = redirectUri;
        }
        @Override public void close() { receiver.close(); }
    }

    private OAuthLoopbackReceiver(HttpServer server, String callbackPath) {
        this.server = server;
        // Adding a leading slash keeps the handler's exact-path check consistent when a caller
        // passes callback instead of /callback.
        this.callbackPath = callbackPath.startsWith("/") ? callbackPath : "/" + callbackPath;
    }

    public static Started start(URI redirectUri, long timeoutSeconds) throws Exception {
        if (redirectUri == null) throw new IllegalArgumentException("redirectUri must not be null.");
        if (!"http".equalsIgnoreCase(redirectUri.getScheme())) {
            throw new IllegalArgumentException("Loopback redirect must use http scheme: " + redirectUri);
        }
        String host = redirectUri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("redirectUri must include host: " + redirectUri);
        }
        int port = redirectUri.getPort();
        if (port <= 0) {
            throw new IllegalArgumentException("redirectUri must include explicit port: " + redirectUri);
        }
        String path = redirectUri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            throw new IllegalArgumentException("redirectUri must include non-empty path (e.g. /callback): " + redirectUri);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        OAuthLoopbackReceiver receiver = new OAuthLoopbackReceiver(server, path);
        // A single worker thread serves requests, so callbacks are handled one at a time.
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.createContext(path, receiver.new CallbackHandler());
        server.start();
        // If no result arrives within timeoutSeconds, the future gets a timeout error and the
        // server is shut down, which releases await.
        receiver.scheduler.schedule(() -> {
            if (!receiver.resultFuture.isDone()) {
                receiver.resultFuture.complete(new Result(null, null, "timeout"));
                receiver.close();
            }
        }, timeoutSeconds, TimeUnit.SECONDS);

        return new Started(receiver, redirectUri);
    }

    public static Started start(String host, String callbackPath, long timeoutSeconds) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        OAuthLoopbackReceiver receiver = new OAuthLoopbackReceiver(server, callbackPath);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.createContext(callbackPath, receiver.new CallbackHandler());
        server.start();
        receiver.scheduler.schedule(() -> {
            if (!receiver.resultFuture.isDone()) {
                receiver.resultFuture.complete(new Result(null, null, "timeout"));
                receiver.close();
            }
        }, timeoutSeconds, TimeUnit.SECONDS);

        int port = server.getAddress().getPort();
        URI redirectUri = new URI("http", null, host, port, callbackPath, null, null);
        return new Started(receiver, redirectUri);
    }

    /**
     * Works like the ephemeral-port variant but binds the given port and repeats it in the
     * redirect URI.
     */
    public static Started start(String host, int port, String callbackPath, long timeoutSeconds) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        OAuthLoopbackReceiver receiver = new OAuthLoopbackReceiver(server, callbackPath);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.createContext(callbackPath, receiver.new CallbackHandler());
        server.start();
        receiver.scheduler.schedule(() -> {
            if (!receiver.resultFuture.isDone()) {
                receiver.resultFuture.complete(new Result(null, null, "timeout"));
                receiver.close();
            }
        }, timeoutSeconds, TimeUnit.SECONDS);

        URI redirectUri = new URI("http", null, host, port, callbackPath, null, null);
        return new Started(receiver, redirectUri);
    }

    /**
     * Blocks the calling thread until the callback, the timeout task or a handler failure
     * completes the future.
     */
    public Result await() throws InterruptedException, ExecutionException {
        return resultFuture.get();
    }

    @Override
    public void close() {
        // Each shutdown step has its own try, so a failure in one still lets the others run.
        // stop(0) closes the listener without waiting for open exchanges.
        try { server.stop(0); } catch (Throwable ignored) {}
        try { scheduler.shutdownNow(); } catch (Throwable ignored) {}
        try {
            if (server.getExecutor() instanceof ExecutorService) {
                ((ExecutorService) server.getExecutor()).shutdownNow();
            }
        } catch (Throwable ignored) {}
    }

    private final class CallbackHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) {
            try {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    sendHtml(exchange, 405, "<h2>Method Not Allowed</h2>");
                    return;
                }
                // HttpServer contexts match by path prefix. This exact comparison rejects requests
                // such as /callback/extra that would otherwise reach the handler.
                if (!callbackPath.equals(exchange.getRequestURI().getPath())) {
                    sendHtml(exchange, 404, "<h2>Not Found</h2>");
                    return;
                }
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String code = params.get("code");
                String state = params.get("state");
                String error = params.get("error");

                // An error parameter takes precedence over any code. For example,
                // ?error=access_denied&state=s gives Result(null, s, access_denied) and a 400
                // page.
                if (error != null && !error.isEmpty()) {
                    resultFuture.complete(new Result(null, state, error));
                    // The provider's error text is escaped here because resultHtml inserts its
                    // message as raw markup.
                    sendHtml(exchange, 400, resultHtml("Login failed: " + html(error), true));
                } else if (code == null || code.isEmpty()) {
                    resultFuture.complete(new Result(null, state, "missing_code"));
                    sendHtml(exchange, 400, resultHtml("Missing authorization code.", true));
                } else {
                    resultFuture.complete(new Result(code, state, null));
                    sendHtml(exchange, 200, resultHtml("You can close this tab.", false));
                }
                // Once a GET to the exact path has been handled, the server shuts down whatever
                // the outcome, so only one callback is accepted.
                close();
            } catch (Exception e) {
                // Sending the 500 page can itself fail if headers were already sent. That failure
                // is ignored so the future is still completed and resources are released.
                try { sendHtml(exchange, 500, "<h2>Internal Error</h2>"); } catch (Exception ignored) {}
                resultFuture.complete(new Result(null, null, "internal_error"));
                close();
            }
        }

        private void sendHtml(HttpExchange exchange, int statusCode, String body) throws Exception {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().put("Content-Type", Collections.singletonList("text/html; charset=utf-8"));
            // The length is the UTF-8 byte count rather than the character count, so multi-byte
            // text is not cut off. Closing the body stream finishes the exchange.
            exchange.sendResponseHeaders(statusCode, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        }

        private String resultHtml(String message, boolean isError) {
            String color = isError ? "#b00020" : "#0b8043";
            // Both images are embedded as data URLs, so the page needs no further requests to this
            // short-lived server. A failed conversion leaves an empty src.
            String favicon = UiImageUtil.toDataUrl(UIConstants.SOLVELIX_FAVICON);
            String logo = UiImageUtil.toDataUrl(UIConstants.MIRTHCORP_LOGO);

            // The placeholders are filled in order: favicon link, message colour, logo source,
            // then message.
            return """
<!doctype html>
<html>
<head>
    <meta charset='utf-8'>
    <title>BridgeLink - SSO Login</title>
    <link rel='icon' type='image/png' href='%s'>
    <style>
        body {
            font-family: Arial, sans-serif;
            margin: 48px;
            text-align: center;
        }
        img.logo {
            width: 160px;
            margin-bottom: 24px;
        }
        .msg {
            color: %s;
            font-size: 18px;
        }
    </style>
</head>
<body>
    <img class='logo' src='%s' alt='BridgeLink Logo'>
    <h2>Sign-in complete</h2>
    <p class='msg'>%s</p>
</body>
</html>
""".formatted(favicon, color, logo, message);
        }

        private String html(String s) {
            // Ampersands are replaced first so that the entities produced by the later
            // replacements are not escaped twice.
            return s == null ? "" :
                    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * Splits the raw query on ampersands and each pair on its first equals sign, then decodes
         * both sides. For example, code=a%2Bb&state=x&flag gives code a+b, state x and flag with
         * an empty value. A repeated key keeps its last value.
         */
        private Map<String, String> parseQuery(String raw) {
            Map<String, String> m = new HashMap<>();
            if (raw == null || raw.isEmpty()) return m;
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                // When there is no equals sign, or it is at index 0, the whole pair becomes the
                // key.
                String k = i > 0 ? kv.substring(0, i) : kv;
                String v = i > 0 ? kv.substring(i + 1) : "";
                m.put(urlDecode(k), urlDecode(v));
            }
            return m;
        }

        /**
         * URLDecoder also turns plus signs into spaces, matching form-style query encoding.
         */
        private String urlDecode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    }
}

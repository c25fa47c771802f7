// Stand-in for the outside services that the License Manager asks: the AWS and Azure instance-metadata
// services and the remote licence server, on one local HTTP port. It answers as a cloud instance with no
// marketplace product and no plan, and the licence server always refuses.
package stubs.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class OutsideServices {

    private final HttpServer server;

    public OutsideServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String token = UUID.randomUUID().toString();
        // AWS IMDSv2: a session token, then the metadata that asks for it.
        server.createContext("/latest/api/token", exchange -> {
            boolean put = "PUT".equals(exchange.getRequestMethod());
            answer(exchange, put ? 200 : 405, put ? token : "");
        });
        server.createContext("/latest/meta-data/product-codes", exchange -> answer(exchange, 404, "")); // no marketplace product
        server.createContext("/latest/dynamic/instance-identity/document", exchange -> {
            boolean tokenOk = token.equals(exchange.getRequestHeaders().getFirst("x-aws-ec2-metadata-token"));
            answer(exchange, tokenOk ? 200 : 401, tokenOk ? "{\"accountId\":\"" + System.getProperty("outside.accountId", "000000000000") + "\"}" : "");
        });
        // Azure IMDS: an instance whose plan is empty.
        server.createContext("/metadata/instance", exchange -> {
            boolean metadata = "true".equals(exchange.getRequestHeaders().getFirst("Metadata"));
            answer(exchange, metadata ? 200 : 400, metadata ? "{\"compute\":{\"plan\":{\"publisher\":\"\",\"product\":\"\",\"name\":\"\"}}}" : "");
        });
        // Remote licence server: always refuses.
        server.createContext("/licenseCheck", exchange -> answer(exchange, 200, "{\"licenseCheck\":\"FAILURE\"}"));
        server.createContext("/checkAll", exchange -> answer(exchange, 200, "{\"plugins\":{}}"));
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in on the port given as the first argument (8480 by default). */
    public static void main(String[] args) throws IOException {
        int port = new OutsideServices(args.length > 0 ? Integer.parseInt(args[0]) : 8480).start();
        System.out.println("Outside services stand-in on http://127.0.0.1:" + port);
    }
}

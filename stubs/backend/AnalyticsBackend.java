// Stand-in for the notification analytics backend, a server that can't be had here: a small HTTP server on
// this machine's loopback that answers each POST with 200, and records and prints the event it got.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AnalyticsBackend implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Serves the loopback address, port and path of {@code url}, the app's analytics setting. */
    public AnalyticsBackend(String url) throws IOException {
        URL address = new URL(url);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                String event = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("[analytics backend] event " + event);
                events.add(event);
                exchange.sendResponseHeaders(200, -1);
            }
        });
        server.start();
    }

    /** The next event received, waiting up to {@code timeoutMs}; null if none came. */
    public String nextEvent(long timeoutMs) throws InterruptedException {
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

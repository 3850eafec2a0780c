/*
 * Stand-in for the forecast web site, which can't be reached from here. A small HTTP server on
 * 127.0.0.1 that serves the files of a folder under the site's paths (folder/wam-wave-wind/f04.gif
 * answers /wam-wave-wind/f04.gif), 404 for a missing one, as application/octet-stream. Requests
 * naming an absolute URL, as sent to a proxy, are answered the same way, so the app keeps its URLs
 * and the JVM's http.proxyHost / http.proxyPort point them here. site/ holds its placeholder maps;
 * point files are written by whoever runs it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ForecastSite implements AutoCloseable {
    private final HttpServer server;

    public ForecastSite(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** Points the JVM's HTTP proxy, and so the app's URLs, at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

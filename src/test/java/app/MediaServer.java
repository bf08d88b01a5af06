/*
 * Serves test media from the classpath under /media over HTTP on a loopback port the system picks.
 * A bytes= Range header gets that slice with a Content-Range header. Each request reads the whole
 * resource into memory before writing the requested bytes. Tests build request URLs with url and
 * stop the server with close.
 */
package app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Serves src/test/resources/media on 127.0.0.1 (a free port), with byte ranges; /dead/ paths never answer. */
public final class MediaServer implements AutoCloseable {
    private final HttpServer server;

    public MediaServer() throws IOException {
        // Port 0 makes the system choose a free port, which url reads back. Backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/dead/")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data;
            try (InputStream in = MediaServer.class.getResourceAsStream("/media" + path)) {
                if (in == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                data = in.readAllBytes();
            }
            int start = 0;
            int end = data.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // The -1 limit keeps a trailing empty part. For a 1000-byte file, bytes=100- gives
                // end 999, Content-Range bytes 100-999/1000 and a 900-byte body.
                String[] bounds = range.substring(6).split("-", -1);
                start = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    // An end past the data is clamped to the last byte.
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, start, end - start + 1);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}

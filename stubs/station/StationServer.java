package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the station's web server (www. and stream.radio-station.example), which can't be
 * reached here. A file server on the loopback address: it serves a folder by URL path, sends
 * Last-Modified from the file's time, answers 304 when If-Modified-Since is not older than the
 * file, and 404 for a missing file. Inside this JVM, https URLs of the station's hosts are routed
 * to it.
 */
public final class StationServer {

    private static final String STATION_DOMAIN = ".radio-station.example";
    private static StationServer instance;

    private final File root;
    private long nextTime = System.currentTimeMillis() / 1000 * 1000;

    private StationServer() throws IOException {
        root = Files.createTempDirectory("station").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        final String host = InetAddress.getLoopbackAddress().getHostAddress();
        final int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith(STATION_DOMAIN)) {
                    throw new UnknownHostException(url.getHost());
                }
                return new URL("http", host, port, "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }

    /** Starts the server once for this JVM. */
    public static synchronized StationServer start() throws IOException {
        if (instance == null) {
            instance = new StationServer();
        }
        return instance;
    }

    /** Serves body at the station URL, as a file newer than any served before. */
    public synchronized void serve(String url, String body) throws IOException {
        File file = file(url);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        nextTime += 1000;
        file.setLastModified(nextTime);
    }

    /** Removes what is served at the station URL, which then answers 404. */
    public void remove(String url) {
        file(url).delete();
    }

    private File file(String url) {
        URI uri = URI.create(url);
        return new File(root, uri.getHost() + uri.getPath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long modified = file.lastModified();
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli() >= modified) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}

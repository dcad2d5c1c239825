package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers the SDK talks to, which can't be had here (the app's own server). It
 * runs on this machine with the JDK's HTTP server and keeps everything in memory: files put under
 * a path are served back from it, and every request is counted.
 */
public final class StandInServer {
    private final HttpServer server;
    /** Files served by path, e.g. the device lists under /devices_list/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** How many requests each path got. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serveFile);
        server.start();
    }

    /** The port from the standin.port setting, which the build also gives the game as its base URL. */
    public static StandInServer fromSettings() throws IOException {
        return new StandInServer(Integer.getInteger("standin.port", 0));
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        byte[] body = files.get(path);
        if (body == null) {
            respond(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, body);
        }
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/* Stand-in for the CoolAD ad service, which can't be had (README, "Stand-ins"). */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the CoolAD ad service, which can't be had: serves what its folder holds on 127.0.0.1.
 * <ul>
 * <li>/ad: the folder's ad.json (gzip when the request accepts it), 204 when there is none;</li>
 * <li>/log?event=..: prints the event and keeps it for {@link #events()};</li>
 * <li>any other path: that file of the folder, with Content-Length, a "Range: bytes=a-b" answered
 * with 206 and that slice; "?pace=N" sends it 1 KB every N milliseconds.</li>
 * </ul>
 * Run alone: java stubs/server/adserver/StubAdServer.java PORT FOLDER
 */
public class StubAdServer {
    private final HttpServer server;
    private final File folder;
    private final List<String> events = new CopyOnWriteArrayList<>();

    public StubAdServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubAdServer server = new StubAdServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub ad server on http://127.0.0.1:" + server.port() + "/ serving " + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The logged events, each as its decoded query, in the order received. */
    public List<String> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/log")) {
                String event = URLDecoder.decode(String.valueOf(query), "UTF-8");
                System.out.println("[stub ad server] " + event);
                events.add(event);
                send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ad")) {
                File ad = new File(folder, "ad.json");
                if (!ad.isFile()) {
                    exchange.sendResponseHeaders(204, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(ad.toPath());
                String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                        gzip.write(body);
                    }
                    body = gzipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, body);
            } else {
                File file = new File(folder, path.substring(1));
                if (!file.isFile()) {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                int from = 0, to = data.length - 1, status = 200;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] bounds = range.substring(6).split("-", -1);
                    from = Integer.parseInt(bounds[0]);
                    if (!bounds[1].isEmpty()) {
                        to = Math.min(to, Integer.parseInt(bounds[1]));
                    }
                    status = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
                exchange.sendResponseHeaders(status, to - from + 1);
                long pace = query != null && query.startsWith("pace=") ? Long.parseLong(query.substring(5)) : 0;
                OutputStream out = exchange.getResponseBody();
                for (int i = from; i <= to; i += 1024) {
                    out.write(data, i, Math.min(1024, to + 1 - i));
                    out.flush();
                    if (pace > 0) {
                        Thread.sleep(pace);
                    }
                }
                out.close();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a stopped download): nothing more to send
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * The tests' own proxy on loopback, which the game's HTTP is pointed at: it answers each path
 * with the bytes a test sets, after the delay set for it, and keeps the last body sent to each.
 * Requests are served side by side, as a real server's are.
 */
final class FakeServer {

    final Map<String, byte[]> answers = new HashMap<>();
    final Map<String, String> types = new HashMap<>();
    final Map<String, Integer> delays = new ConcurrentHashMap<>();
    final Map<String, byte[]> received = new ConcurrentHashMap<>();
    private final HttpServer server;

    FakeServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
            received.put(path, body.toByteArray());
            try {
                Thread.sleep(delays.getOrDefault(path, 0));
            } catch (InterruptedException e) {
            }
            byte[] answer = answers.getOrDefault(path, new byte[0]);
            exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(path, "text/plain"));
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        proxyAt(port);
    }

    /** Points the game's HTTP at a proxy on this machine. */
    static void proxyAt(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}

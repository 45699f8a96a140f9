import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: answers each path with the status, type and body that a test sets, to reach the
 * answers that the stand-in server never gives, and keeps the requests it was sent.
 */
final class CannedServer {
    final HttpServer http;
    final Map<String, Object[]> answers = new HashMap<>();
    /** Each request as "METHOD path?query body". */
    final List<String> requests = new ArrayList<>();

    CannedServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // The handler runs on the server's thread while a test calls last() on its own thread,
            // so both lock this server.
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            }
            // A path that no test has answered gets a 404 with an empty body.
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, "text/plain", new byte[0]});
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            // A body may be text, which is sent as UTF-8, or raw bytes.
            byte[] bytes = answer[2] instanceof String ? ((String) answer[2]).getBytes("UTF-8") : (byte[]) answer[2];
            // For an empty body, length 0 asks for chunked encoding, and closing the stream ends
            // it at once.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void answer(String path, int status, String type, Object body) {
        answers.put(path, new Object[] {status, type, body});
    }

    void answer(String path, String text) {
        answer(path, 200, "text/plain", text);
    }

    /**
     * Null until the first request arrives.
     */
    synchronized String last() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }
}

/**
 * Test helper: the rule tests use the MIDlet's classes directly, their URLs pointed at a canned
 * server.
 */
abstract class CannedRules {
    static CannedServer server;
    static Phone phone;

    @BeforeClass
    public static void host() throws Exception {
        server = new CannedServer();
        // The MIDlet is pointed at this server's port before the subclass's tests run.
        phone = Phone.host(server.port());
    }

    @AfterClass
    public static void stop() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.http.stop(0);
    }
}

// Stand-in for the app builder's ad server (not the real service): answers fun=judgeAdvert for LBADAlertView.
// Start: java stubs/AlertServer.java PORT [TITLE CONTENT]; with no title it answers a non-zero code.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class AlertServer {
    /** Unpaid: 0. Only a test's own call sets another value. */
    public static volatile long expire = 0;
    public static final AtomicInteger requests = new AtomicInteger();

    public static HttpServer start(int port, String title, String content) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean judge = query != null && query.contains("fun=judgeAdvert");
            if (judge) {
                requests.incrementAndGet();
            }
            String body = "{\"code\":" + (title == null ? 1 : 0) + ",\"title\":" + quote(title)
                    + ",\"content\":" + quote(content) + ",\"expire\":" + expire + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(judge ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return text == null ? "\"\"" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "");
        System.out.println("serving fun=judgeAdvert on http://127.0.0.1:" + args[0] + "/");
    }
}

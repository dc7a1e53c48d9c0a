/*
 * Stand-in servers for the outside services the app talks to (none of them is reachable here).
 * One HTTP server on 127.0.0.1; each group of services the app calls registers their paths
 * in a class of its own (see HANDLERS). The app reaches it through its own settings (profile XML,
 * string resources, preferences), which point at http://127.0.0.1:18080.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int PORT = Integer.getInteger("stub.port", 18080);
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** Classes with a static {@code register(StubServer)} method, one per group of services. */
    private static final String[] HANDLERS = {
            "stubs.server.AppServices", "stubs.server.SdkServices", "stubs.server.PortalServices",
            "stubs.server.ConfigServices", "stubs.server.FinderServices", "stubs.server.ReportingServices",
            "stubs.server.EngineServices", "stubs.server.ThemisDnsServer"};

    private static final String OWNER = "stubs.server.owner";
    private static StubServer running;
    private static Runnable stopper;
    private final HttpServer server;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        for (String name : HANDLERS) {
            try {
                Class.forName(name).getMethod("register", StubServer.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        server.start();
    }

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized StubServer start() {
        // Robolectric loads this class once per sandbox: the copy that started last holds the port,
        // so that the services answer from the state of the sandbox the running test sees.
        Object owner = System.getProperties().get(OWNER);
        if (running == null || owner != stopper) {
            if (owner instanceof Runnable) {
                ((Runnable) owner).run();
            }
            try {
                running = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not bind 127.0.0.1:" + PORT, e);
            }
            HttpServer bound = running.server;
            stopper = () -> bound.stop(0);
            System.getProperties().put(OWNER, stopper);
        }
        return running;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}

// Stand-in for the open internet the connection engine checks for (the Am-I-On page of a network without a portal).
package stubs.server;

/**
 * <ul>
 * <li>/engine/amion: Am-I-On of a network with direct internet access. A GET answers 200 with a
 *     page carrying {@link #ONLINE_TEXT} and the user agent it was asked with; other methods get
 *     405.</li>
 * </ul>
 */
public final class EngineServices {

    public static final String ONLINE_TEXT = "EngineOnline";

    private EngineServices() {
    }

    public static void register(StubServer s) {
        s.handle("/engine/amion", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                StubServer.send(exchange, 405, "text/plain", "method not allowed");
                return;
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            StubServer.send(exchange, 200, "text/html", "<html><body>" + ONLINE_TEXT
                    + "<p>" + (agent == null ? "" : agent) + "</p></body></html>");
        });
    }
}

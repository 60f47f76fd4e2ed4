package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SSO library's T ID web host on 127.0.0.1 (DefaultConstants.customHostUrl =
 * url()): serves the pages the SSO screen loads (a page that reports to window.AndroidAppSSO) and
 * POST /sso/logout, which ends a session it issued (login_id with its sso_token): {"error":"0"},
 * else error 4014.
 */
public class SsoHostServer {
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> pages = new ArrayList<>();

    public SsoHostServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (pages) {
                pages.add(exchange.getRequestURI().toString());
            }
            send(exchange, "text/html; charset=utf-8", "<html><body><script>"
                    + "window.tidSDK={closeTask:function(t,r){}};"
                    + "function login(id){AndroidAppSSO.openTask('ssoLogin_login',encodeURIComponent(JSON.stringify({userId:id})));}"
                    + "</script><h1>T ID</h1></body></html>");
        });
        server.createContext("/sso/logout", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String loginId = form.getOrDefault("login_id", "");
            String token = form.getOrDefault("sso_token", "");
            boolean ended = !token.isEmpty() && sessions.remove(loginId, token);
            send(exchange, "application/json", ended ? "{\"error\":\"0\"}"
                    : "{\"error\":\"4014\",\"error_description\":\"unknown session\"}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A session the host issued for the account. */
    public void addSession(String loginId, String ssoToken) {
        sessions.put(loginId, ssoToken);
    }

    public boolean hasSession(String loginId) {
        return sessions.containsKey(loginId);
    }

    public List<String> pages() {
        synchronized (pages) {
            return new ArrayList<>(pages);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

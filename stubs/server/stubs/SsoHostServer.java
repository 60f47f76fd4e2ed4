/*
 * Starts on a free loopback port in the constructor, so url() works at once; the root handler logs
 * each URI it serves, and logout removes a session only when login_id and a non-empty sso_token
 * both match.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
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
            Forms.send(exchange, 200, "text/html; charset=utf-8", "<html><body><script>"
                    + "window.tidSDK={closeTask:function(t,r){}};"
                    + "function login(id){AndroidAppSSO.openTask('ssoLogin_login',encodeURIComponent(JSON.stringify({userId:id})));}"
                    + "</script><h1>T ID</h1></body></html>");
        });
        server.createContext("/sso/logout", exchange -> {
            Map<String, String> form = Forms.form(exchange);
            String loginId = form.getOrDefault("login_id", "");
            String token = form.getOrDefault("sso_token", "");
            boolean ended = !token.isEmpty() && sessions.remove(loginId, token);
            Forms.send(exchange, 200, "application/json", ended ? "{\"error\":\"0\"}"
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
}

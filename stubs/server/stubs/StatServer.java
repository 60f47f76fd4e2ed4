/*
 * Starts on a free loopback port in the constructor; a gzip POST is decoded and parsed before it
 * is counted under the instance lock, so a wrong method, missing gzip encoding or bad JSON gets
 * 400 and is never counted.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the T-ID stat server on 127.0.0.1: takes POST /sdk/api/v10/sdk-error-log (gzip
 * JSON with the error reports under "error_list"), keeps the reports and answers
 * {"success":true}. While it refuses (setAccepting(false)) it keeps nothing and answers false.
 */
public class StatServer {
    private final HttpServer server;
    private final List<JsonObject> reports = new ArrayList<>();
    private volatile boolean accepting = true;
    private int posts;

    public StatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/api/v10/sdk-error-log", exchange -> {
            boolean ok = false;
            if ("POST".equals(exchange.getRequestMethod())
                    && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("content-encoding"))) {
                try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                    JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    synchronized (this) {
                        posts++;
                        if (accepting) {
                            for (JsonElement report : body.getAsJsonArray("error_list")) {
                                reports.add(report.getAsJsonObject());
                            }
                            ok = true;
                        }
                    }
                } catch (RuntimeException | IOException e) {
                    ok = false;
                }
            }
            Forms.send(exchange, ok ? 200 : 400, "application/json", "{\"success\":" + ok + "}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** Posts received, kept or refused. */
    public synchronized int posts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }
}

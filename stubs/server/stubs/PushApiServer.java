package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the push HTTP API on 127.0.0.1. Takes the client's JSON {"data":[{...}]} bodies:
 * addUserAPI registers a device (uuid, tokenVal, rcvNo, mobileType), unReceiveMsgSeq lists the
 * sequence numbers of the messages sent to a receiver that it has not confirmed, updatePushYn
 * confirms one. Messages are sent with send(rcvNo).
 */
public class PushApiServer {
    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    /** per receiver: message seq -> the tool that confirmed it, "" while unconfirmed */
    private final Map<String, Map<Integer, String>> messages = new HashMap<>();
    private int nextSeq = 1;

    public PushApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/addUserAPI.action", exchange -> handle(exchange, data -> {
            if (data.get("uuid").isEmpty() || data.get("tokenVal").isEmpty()) {
                return null;
            }
            users.put(data.get("uuid"), data);
            return "{\"result\":\"OK\",\"uuid\":\"" + data.get("uuid") + "\"}";
        }));
        server.createContext("/api/unReceiveMsgSeq.action", exchange -> handle(exchange, data -> {
            if (!users.containsKey(data.get("uuid"))) {
                return null;
            }
            List<String> open = new ArrayList<>();
            messages.getOrDefault(data.get("rcvNo"), Map.of()).forEach((seq, tool) -> {
                if (tool.isEmpty()) {
                    open.add(String.valueOf(seq));
                }
            });
            return "{\"result\":\"OK\",\"msgSeq\":\"" + String.join(",", open) + "\"}";
        }));
        server.createContext("/api/updatePushYn.action", exchange -> handle(exchange, data -> {
            Map<Integer, String> inbox = messages.get(data.get("rcvNo"));
            Integer seq = data.get("pushSeq").matches("\\d+") ? Integer.valueOf(data.get("pushSeq")) : null;
            if (!users.containsKey(data.get("uuid")) || inbox == null || !inbox.containsKey(seq)) {
                return null;
            }
            inbox.put(seq, data.get("sendTool"));
            return "{\"result\":\"OK\",\"pushSeq\":\"" + seq + "\"}";
        }));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Map<String, String> user(String uuid) {
        return users.get(uuid);
    }

    /** Queues a message for a receiver and gives its sequence number. */
    public synchronized int send(String rcvNo) {
        int seq = nextSeq++;
        messages.computeIfAbsent(rcvNo, k -> new LinkedHashMap<>()).put(seq, "");
        return seq;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Action {
        String answer(Map<String, String> data);
    }

    private void handle(HttpExchange exchange, Action action) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> data = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        Matcher m = PAIR.matcher(body);
        while (m.find()) {
            data.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        String answer;
        synchronized (this) {
            answer = body.startsWith("{\"data\":[{") ? action.answer(data) : null;
        }
        Forms.send(exchange, answer == null ? 400 : 200, "application/json", answer == null ? "{\"result\":\"FAIL\"}" : answer);
    }
}

package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the FIDO UAF relying-party server on 127.0.0.1 (RpClient.setHost(url())). Its app id
 * is url()/fido/facets.
 * - POST /fido/uaf/request {op: Reg|Auth|Dereg, transactionId, userName, fidoType: FINGER|PIN}:
 *   {statusCode, uafRequest}. Reg and Auth carry a fresh challenge and a policy for the fidoType's
 *   user verification (Auth: with the user's key ids of that kind); Dereg lists the user's keys.
 * - POST /fido/uaf/response {transactionId, uafResponse}: checks the header, the fcParams (challenge,
 *   app id, a trusted facet), that the assertion signs SHA-256(fcParams) with the new key (Reg, which
 *   keeps it) or the registered one (Auth); a Dereg's (empty) response drops the keys it listed. Answers {statusCode, location,
 *   transactionId}; 1202 (ACCEPTED) with the consent page as location when consent is required.
 * - GET /fido/facets: the trusted facets. GET /consent: the consent page; GET /consent/agree
 *   redirects to /consent/callback with a fresh code and the done URL as callback.
 */
public class FidoRpServer {
    private static final int REG_ASSERTION = 0x3E01, AUTH_ASSERTION = 0x3E02, KRD = 0x3E03, SIGNED_DATA = 0x3E04,
            SIGNATURE = 0x2E06, SURROGATE = 0x3E08, KEYID = 0x2E09, FINAL_CHALLENGE = 0x2E0A, AAID = 0x2E0B, PUB_KEY = 0x2E0C;

    private final HttpServer server;
    private final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    private final Map<String, List<Registration>> registrations = new ConcurrentHashMap<>();
    private final List<String> trustedFacets = new CopyOnWriteArrayList<>();
    private final List<String> codes = new CopyOnWriteArrayList<>();
    private volatile boolean consentRequired;

    /** A key the server accepted: whose, of which kind, and the public key. */
    private static final class Registration {
        String fidoType;
        String aaid;
        String keyID;
        PublicKey key;
    }

    public FidoRpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fido/uaf/request", exchange -> answer(exchange, request(body(exchange))));
        server.createContext("/fido/uaf/response", exchange -> answer(exchange, response(body(exchange))));
        server.createContext("/fido/facets", exchange -> {
            JsonObject facets = new JsonObject();
            facets.addProperty("major", 1);
            facets.addProperty("minor", 0);
            JsonObject entry = new JsonObject();
            entry.add("version", facets);
            JsonArray ids = new JsonArray();
            trustedFacets.forEach(ids::add);
            entry.add("ids", ids);
            JsonArray list = new JsonArray();
            list.add(entry);
            JsonObject body = new JsonObject();
            body.add("trustedFacets", list);
            Forms.send(exchange, 200, "application/fido.trusted-apps+json", body.toString());
        });
        server.createContext("/consent", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestURI().getPath().endsWith("/agree")) {
                String code = random();
                codes.add(code);
                String done = url() + "/fido/done?" + (query == null ? "" : query);
                exchange.getResponseHeaders().set("Location", url() + "/consent/callback?code=" + code
                        + "&callback=" + URLEncoder.encode(done, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else {
                Forms.send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><a href=\"/consent/agree?" + (query == null ? "" : query) + "\">Agree</a></body></html>");
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String appId() {
        return url() + "/fido/facets";
    }

    public void trustFacet(String facetId) {
        trustedFacets.add(facetId);
    }

    public void requireConsent(boolean required) {
        consentRequired = required;
    }

    /** The codes the consent page issued. */
    public List<String> codes() {
        return new ArrayList<>(codes);
    }

    public int keyCount(String userName) {
        return registrations.getOrDefault(userName, new ArrayList<>()).size();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject request(JsonObject body) {
        String op = body.get("op").getAsString();
        String userName = body.get("userName").getAsString();
        String fidoType = body.has("fidoType") ? body.get("fidoType").getAsString() : "FINGER";
        String transactionId = body.get("transactionId").getAsString();
        List<Registration> keys = new ArrayList<>();
        for (Registration registration : registrations.getOrDefault(userName, new ArrayList<>())) {
            if (op.equals("Dereg") || registration.fidoType.equals(fidoType)) {
                keys.add(registration);
            }
        }
        if (!op.equals("Reg") && keys.isEmpty()) {
            return status(1404);
        }
        JsonObject header = new JsonObject();
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId());
        header.addProperty("serverData", transactionId);
        JsonObject uafRequest = new JsonObject();
        uafRequest.add("header", header);
        if (op.equals("Dereg")) {
            JsonArray authenticators = new JsonArray();
            for (Registration key : keys) {
                JsonObject authenticator = new JsonObject();
                authenticator.addProperty("aaid", key.aaid);
                authenticator.addProperty("keyID", key.keyID);
                authenticators.add(authenticator);
            }
            uafRequest.add("authenticators", authenticators);
        } else {
            String challenge = random();
            uafRequest.addProperty("challenge", challenge);
            body.addProperty("challenge", challenge);
            JsonObject criteria = new JsonObject();
            criteria.addProperty("userVerification", fidoType.equals("PIN") ? 4 : 2);
            if (op.equals("Reg")) {
                uafRequest.addProperty("username", userName);
            } else {
                JsonArray keyIDs = new JsonArray();
                keys.forEach(key -> keyIDs.add(key.keyID));
                criteria.add("keyIDs", keyIDs);
            }
            JsonArray combination = new JsonArray();
            combination.add(criteria);
            JsonArray accepted = new JsonArray();
            accepted.add(combination);
            JsonObject policy = new JsonObject();
            policy.add("accepted", accepted);
            uafRequest.add("policy", policy);
        }
        body.addProperty("fidoType", fidoType);
        pending.put(transactionId, body);
        JsonArray message = new JsonArray();
        message.add(uafRequest);
        JsonObject answer = status(1200);
        answer.addProperty("uafRequest", message.toString());
        return answer;
    }

    private JsonObject response(JsonObject body) {
        String transactionId = body.get("transactionId").getAsString();
        JsonObject request = pending.remove(transactionId);
        if (request == null) {
            return status(1491);
        }
        String op = request.get("op").getAsString();
        String userName = request.get("userName").getAsString();
        if (op.equals("Dereg")) {
            registrations.remove(userName);
            return done(transactionId);
        }
        try {
            JsonObject response = JsonParser.parseString(body.get("uafResponse").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
            JsonObject header = response.getAsJsonObject("header");
            if (!op.equals(header.get("op").getAsString()) || !transactionId.equals(header.get("serverData").getAsString())) {
                return status(1491);
            }
            String fcParams = response.get("fcParams").getAsString();
            JsonObject finalChallenge = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!request.get("challenge").getAsString().equals(finalChallenge.get("challenge").getAsString())
                    || !appId().equals(finalChallenge.get("appID").getAsString())) {
                return status(1491);
            }
            if (!trustedFacets.contains(finalChallenge.get("facetID").getAsString())) {
                return status(1403);
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
            byte[] assertion = Base64.getUrlDecoder().decode(response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString());
            if (op.equals("Reg")) {
                Map<Integer, byte[]> regAssertion = tlv(tlv(assertion).get(REG_ASSERTION));
                Map<Integer, byte[]> krd = tlv(regAssertion.get(KRD));
                Registration registration = new Registration();
                registration.fidoType = request.get("fidoType").getAsString();
                registration.aaid = new String(krd.get(AAID), StandardCharsets.UTF_8);
                registration.keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(krd.get(KEYID));
                registration.key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.get(PUB_KEY)));
                if (!Arrays.equals(hash, krd.get(FINAL_CHALLENGE))
                        || !verifies(registration.key, item(KRD, regAssertion.get(KRD)), tlv(regAssertion.get(SURROGATE)).get(SIGNATURE))) {
                    return status(1496);
                }
                registrations.computeIfAbsent(userName, name -> new CopyOnWriteArrayList<>()).add(registration);
            } else {
                Map<Integer, byte[]> authAssertion = tlv(tlv(assertion).get(AUTH_ASSERTION));
                Map<Integer, byte[]> signedData = tlv(authAssertion.get(SIGNED_DATA));
                String keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(signedData.get(KEYID));
                Registration registration = null;
                for (Registration candidate : registrations.getOrDefault(userName, new ArrayList<>())) {
                    if (candidate.keyID.equals(keyID)) {
                        registration = candidate;
                    }
                }
                if (registration == null) {
                    return status(1481);
                }
                if (!Arrays.equals(hash, signedData.get(FINAL_CHALLENGE))
                        || !verifies(registration.key, item(SIGNED_DATA, authAssertion.get(SIGNED_DATA)), authAssertion.get(SIGNATURE))) {
                    return status(1401);
                }
            }
            if (consentRequired) {
                JsonObject answer = done(transactionId);
                answer.addProperty("statusCode", 1202);
                answer.addProperty("location", url() + "/consent?tran=" + transactionId);
                return answer;
            }
            return done(transactionId);
        } catch (Exception e) {
            return status(1400);
        }
    }

    private JsonObject done(String transactionId) {
        JsonObject answer = status(1200);
        answer.addProperty("location", url() + "/fido/done?tran=" + transactionId);
        answer.addProperty("transactionId", transactionId);
        return answer;
    }

    private static JsonObject status(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", code);
        return answer;
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** One level of UAF TLV (2-byte little-endian tag and length): the first value of each tag. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> items = new HashMap<>();
        for (int at = 0; at + 4 <= data.length; ) {
            int tag = (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
            int length = (data[at + 2] & 0xFF) | (data[at + 3] & 0xFF) << 8;
            items.putIfAbsent(tag, Arrays.copyOfRange(data, at + 4, at + 4 + length));
            at += 4 + length;
        }
        return items;
    }

    private static byte[] item(int tag, byte[] value) {
        byte[] bytes = new byte[value.length + 4];
        bytes[0] = (byte) tag;
        bytes[1] = (byte) (tag >> 8);
        bytes[2] = (byte) value.length;
        bytes[3] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, bytes, 4, value.length);
        return bytes;
    }

    private static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        Forms.send(exchange, 200, "application/json", answer.toString());
    }
}

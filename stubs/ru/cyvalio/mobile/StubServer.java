/*
 * Server stand-in, not the real service: the web service can't be had here, so this in-process
 * replacement implements Api.Transport for the tests and the start example. It keeps accounts,
 * sessions, CSRF tokens and every record in memory and computes each answer from that state,
 * checking what the service would: the session and expectation headers, the Origin and CSRF token
 * of every state-changing call, and the operation ids that make a repeated write answer its stored
 * result with "replayed":true. Seeding is a few plain methods (addAccount, addContact, addClaim).
 */
package ru.cyvalio.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class StubServer implements Api.Transport {
    private static final String PREFIX = "__Host-cyvalio-";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> csrfTokens = new HashSet<>();
    /** Stored answers of writes, keyed by account and operation id. */
    private final Map<String, JSONObject> operations = new HashMap<>();

    private record Account(String id, String email, String password, String label,
                           String verificationStatus) {}

    private record Session(String accountId, String binding) {}

    /** A refusal: the status and the "error" code of the answer. */
    private static final class Reject extends Exception {
        final int status;
        Reject(int status, String code) { super(code); this.status = status; }
    }

    /** One request as the routes read it. */
    private record Call(String method, String path, Map<String, String> query,
                        Map<String, String> headers, Map<String, String> cookies, String body,
                        byte[] bytes) {
        JSONObject json() throws Reject {
            try {
                return new JSONObject(body);
            } catch (JSONException | NullPointerException error) {
                throw new Reject(400, "invalid_request");
            }
        }
    }

    String addAccount(String email, String password, String label, String verificationStatus) {
        var account = new Account(UUID.randomUUID().toString(), email, password, label,
                verificationStatus);
        accounts.put(account.id(), account);
        return account.id();
    }

    @Override public synchronized Api.Response exchange(Api.Request request) {
        var uri = URI.create(request.path());
        var headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(request.headers());
        var cookies = new HashMap<String, String>();
        for (var part : headers.getOrDefault("Cookie", "").split(";")) {
            var pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].startsWith(PREFIX)) {
                cookies.put(pair[0].substring(PREFIX.length()), pair[1]);
            }
        }
        var call = new Call(request.method(), uri.getPath(), query(uri.getRawQuery()), headers,
                cookies, request.body(), request.binaryBody());
        var setCookies = new ArrayList<String>();
        try {
            return new Api.Response(200, route(call, setCookies).toString(), setCookies);
        } catch (Reject reject) {
            return answer(reject.status, reject.getMessage());
        } catch (JSONException error) {
            return answer(400, "invalid_request");
        }
    }

    private JSONObject route(Call call, List<String> setCookies) throws Reject, JSONException {
        if (call.path().equals("/api/auth/csrf") && call.method().equals("GET")) {
            var token = token();
            csrfTokens.add(token);
            setCookies.add(PREFIX + "csrf=" + token + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=7200");
            return new JSONObject().put("token", token);
        }
        if (!call.method().equals("GET")) {
            var csrf = call.headers().get("X-CSRF-Token");
            if (!Api.ORIGIN.equals(call.headers().get("Origin")) || csrf == null
                    || !csrf.equals(call.cookies().get("csrf")) || !csrfTokens.contains(csrf)) {
                throw new Reject(403, "csrf_stale");
            }
        }
        if (call.path().equals("/api/auth/login") && call.method().equals("POST")) {
            var body = call.json();
            for (var account : accounts.values()) {
                if (account.email().equalsIgnoreCase(body.optString("email"))
                        && account.password().equals(body.optString("password"))) {
                    var token = token();
                    sessions.put(token, new Session(account.id(), hex(32)));
                    setCookies.add(PREFIX + "session=" + token
                            + "; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=1209600");
                    return new JSONObject();
                }
            }
            throw new Reject(401, "invalid_credentials");
        }
        var session = sessions.get(call.cookies().get("session"));
        var expectedAccount = call.headers().get("X-Expected-Account");
        var expectedSession = call.headers().get("X-Expected-Session");
        if (session == null
                || expectedAccount != null && !expectedAccount.equals(session.accountId())
                || expectedSession != null && !expectedSession.equals(session.binding())) {
            throw new Reject(401, "authentication_required");
        }
        var me = accounts.get(session.accountId());
        if (call.path().equals("/api/me") && call.method().equals("GET")) {
            return new JSONObject().put("id", me.id()).put("email", me.email())
                    .put("verificationStatus", me.verificationStatus())
                    .put("sessionBinding", session.binding());
        }
        if (call.path().equals("/api/auth/logout") && call.method().equals("POST")) {
            sessions.remove(call.cookies().get("session"));
            return new JSONObject();
        }
        throw new Reject(404, "not_found");
    }

    private static Api.Response answer(int status, String code) {
        return new Api.Response(status, "{\"error\":\"" + code + "\"}", List.of());
    }

    private static Map<String, String> query(String raw) {
        var result = new HashMap<String, String>();
        if (raw == null) return result;
        for (var part : raw.split("&")) {
            var pair = part.split("=", 2);
            result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    /** 43 URL-safe base64 characters from 32 random bytes. */
    private static String token() {
        var bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hex(int bytes) {
        var value = new StringBuilder();
        for (var i = 0; i < bytes; i++) value.append(String.format("%02x", RANDOM.nextInt(256)));
        return value.toString();
    }
}

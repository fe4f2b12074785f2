/*
 * Records each request's method, path and body, then answers from a queue of scripted responses.
 * When the queue is empty it falls back to canned answers, so Api.login completes without a
 * server. The csrf path always skips the queue, so a token fetch never uses up a scripted answer.
 * The login and me paths consume queued answers like any other call, though, so tests script only
 * after signing in.
 */
package ru.cyvalio.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * A transport for rule tests: csrf, login and me answer a well-formed session; any other call
 * answers the next scripted response, or an empty object.
 */
final class ScriptedTransport implements Api.Transport {
    /**
     * 43 characters from the URL-safe base64 alphabet, the same shape as the tokens StubServer
     * issues; tests use it as a valid token.
     */
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";
    static final String ID = "0b7c2a4e-1f3d-4c5b-9a8e-7d6f5e4c3b2a";
    static final String ATTRIBUTES = "; Path=/; Secure; HttpOnly; Max-Age=600";

    final List<String> calls = new ArrayList<>();
    final List<String> bodies = new ArrayList<>();
    final List<Api.Response> script = new ArrayList<>();
    /**
     * Not final, so a test can change the cookie text before signing in.
     */
    String csrfCookie = "__Host-cyvalio-csrf=" + TOKEN + ATTRIBUTES;
    String sessionCookie = "__Host-cyvalio-session=" + TOKEN + ATTRIBUTES;

    /** An Api over a new scripted transport, signed in. */
    static Api signedIn(ScriptedTransport transport) throws Exception {
        Api api = new Api(transport);
        api.login("a@b.c", "secret");
        return api;
    }

    void answer(int status, String body) {
        script.add(new Api.Response(status, body, List.of()));
    }

    @Override public Api.Response exchange(Api.Request request) {
        calls.add(request.method() + " " + request.path());
        bodies.add(request.body());
        if (!script.isEmpty() && !request.path().equals("/api/auth/csrf")) return script.remove(0);
        return switch (request.path()) {
            case "/api/auth/csrf" -> new Api.Response(200, "{\"token\":\"" + TOKEN + "\"}", List.of(csrfCookie));
            case "/api/auth/login" -> new Api.Response(200, "{}", List.of(sessionCookie));
            // The session binding is 64 hex characters, the length of the 32-byte binding
            // StubServer's startSession hex-encodes.
            case "/api/me" -> new Api.Response(200, "{\"id\":\"" + ID + "\",\"email\":\"a@b.c\","
                    + "\"verificationStatus\":\"verified\",\"sessionBinding\":\"" + "ab".repeat(32) + "\"}", List.of());
            default -> new Api.Response(200, "{}", List.of());
        };
    }
}

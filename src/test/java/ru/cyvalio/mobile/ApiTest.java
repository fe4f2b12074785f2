/*
 * Exercises Api over a ScriptedTransport, whose queued answers are what Api reads and whose calls
 * list records each request Api makes. All tests share one transport and one Api built over it, so
 * requests logged by a sign-in stay in server.calls until a test clears them. The tests cover
 * which CSRF and session cookies login accepts, the single retry after a stale CSRF token, losing
 * the session on a 401, and which paths get will send.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static ru.cyvalio.mobile.ScriptedTransport.ATTRIBUTES;
import static ru.cyvalio.mobile.ScriptedTransport.TOKEN;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Api's own rules, over a scripted transport. */
public class ApiTest {
    private final ScriptedTransport server = new ScriptedTransport();
    private final Api api = new Api(server);

    /**
     * The first login must succeed, so that each refusal below also shows that a failed login
     * leaves no session behind.
     */
    @Test public void acceptsOnlyHostOnlySecureHttpOnlyRootCookiesWithALifetime() throws Exception {
        assertNotNull(api.login("a@b.c", "secret"));
        // Each cookie breaks exactly one rule: no Secure, no HttpOnly, a path other than /, a
        // Domain attribute, no Max-Age, a zero Max-Age, a token one character short, or a name
        // without the __Host- prefix.
        String[] refused = {
            "__Host-cyvalio-csrf=" + TOKEN + "; Path=/; HttpOnly; Max-Age=600",
            "__Host-cyvalio-csrf=" + TOKEN + "; Path=/; Secure; Max-Age=600",
            "__Host-cyvalio-csrf=" + TOKEN + "; Path=/api; Secure; HttpOnly; Max-Age=600",
            "__Host-cyvalio-csrf=" + TOKEN + ATTRIBUTES + "; Domain=example.org",
            "__Host-cyvalio-csrf=" + TOKEN + "; Path=/; Secure; HttpOnly",
            "__Host-cyvalio-csrf=" + TOKEN + "; Path=/; Secure; HttpOnly; Max-Age=0",
            "__Host-cyvalio-csrf=" + TOKEN.substring(1) + ATTRIBUTES,
            "cyvalio-csrf=" + TOKEN + ATTRIBUTES,
        };
        for (String cookie : refused) {
            server.csrfCookie = cookie;
            assertEquals(cookie, "invalid CSRF response",
                    assertThrows(Exception.class, () -> api.login("a@b.c", "secret")).getMessage());
            assertNull(api.session());
        }
        // Once the CSRF cookie is valid, a session cookie without HttpOnly is still refused, and
        // the failure message now comes from the identity step.
        server.csrfCookie = "__Host-cyvalio-csrf=" + TOKEN + ATTRIBUTES;
        server.sessionCookie = "__Host-cyvalio-session=" + TOKEN + "; Path=/; Secure; Max-Age=600";
        assertEquals("invalid identity", assertThrows(Exception.class, () -> api.login("a@b.c", "secret")).getMessage());
    }

    @Test public void retriesAStaleCsrfTokenOnceOnly() throws Exception {
        // One queued csrf_stale 403 answers the first login POST; the recorded calls show Api
        // fetching a fresh CSRF token and posting again before reading /api/me.
        server.answer(403, "{\"error\":\"csrf_stale\"}");
        assertNotNull(api.login("a@b.c", "secret"));
        assertEquals(List.of("GET /api/auth/csrf", "POST /api/auth/login", "GET /api/auth/csrf",
                "POST /api/auth/login", "GET /api/me"), server.calls);

        // Two stale answers in a row end in the 403 itself, so a write is retried only once.
        server.answer(403, "{\"error\":\"csrf_stale\"}");
        server.answer(403, "{\"error\":\"csrf_stale\"}");
        assertEquals(403, assertThrows(Api.Failure.class, () -> api.write("POST", "/api/x", new JSONObject())).status);
        // A 403 with any other error code is not retried: only one CSRF fetch and one POST are
        // recorded.
        server.answer(403, "{\"error\":\"forbidden\"}");
        server.calls.clear();
        assertThrows(Api.Failure.class, () -> api.write("POST", "/api/x", new JSONObject()));
        assertEquals(List.of("GET /api/auth/csrf", "POST /api/x"), server.calls);
    }

    @Test public void aServer401ClearsTheSession() throws Exception {
        api.login("a@b.c", "secret");
        server.answer(401, "{\"error\":\"authentication_required\"}");
        assertEquals(401, assertThrows(Api.Failure.class, () -> api.get("/api/me")).status);
        // A 401 from the server drops the session, and the second get then fails with 401 inside
        // Api, as the empty call list shows.
        assertNull(api.session());
        server.calls.clear();
        assertEquals(401, assertThrows(Api.Failure.class, () -> api.get("/api/me")).status);
        assertEquals(List.of(), server.calls);
    }

    @Test public void refusesRoutesOutsideTheApi() throws Exception {
        api.login("a@b.c", "secret");
        server.calls.clear();
        // Absolute URLs, protocol-relative paths, dot segments, paths outside /api/ and fragments
        // are all refused before anything is sent.
        for (String path : new String[] {"https://example.org/api/me", "//example.org/api/me",
                "/api/./me", "/api/../admin", "/account/", "/api/me#top"}) {
            assertEquals(path, "invalid API route", assertThrows(Exception.class, () -> api.get(path)).getMessage());
        }
        assertEquals(List.of(), server.calls);
        // A query string on an /api/ path is still accepted.
        api.get("/api/me?domain=human");
    }
}

package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Api's own rules, over a scripted transport. */
public class ApiTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";
    private static final String ID = "0b7c2a4e-1f3d-4c5b-9a8e-7d6f5e4c3b2a";
    private static final String ATTRIBUTES = "; Path=/; Secure; HttpOnly; Max-Age=600";

    private final List<String> calls = new ArrayList<>();
    private String csrfCookie = "__Host-cyvalio-csrf=" + TOKEN + ATTRIBUTES;
    private String sessionCookie = "__Host-cyvalio-session=" + TOKEN + ATTRIBUTES;
    /** Answers given, in turn, to the calls other than csrf, login and me before the default. */
    private final List<Api.Response> script = new ArrayList<>();

    private final Api api = new Api(request -> {
        calls.add(request.method() + " " + request.path());
        if (!script.isEmpty() && !request.path().equals("/api/auth/csrf")) return script.remove(0);
        return switch (request.path()) {
            case "/api/auth/csrf" -> new Api.Response(200, "{\"token\":\"" + TOKEN + "\"}", List.of(csrfCookie));
            case "/api/auth/login" -> new Api.Response(200, "{}", List.of(sessionCookie));
            case "/api/me" -> new Api.Response(200, "{\"id\":\"" + ID + "\",\"email\":\"a@b.c\","
                    + "\"verificationStatus\":\"verified\",\"sessionBinding\":\"" + "ab".repeat(32) + "\"}", List.of());
            default -> new Api.Response(200, "{}", List.of());
        };
    });

    private static Api.Response failure(int status, String code) {
        return new Api.Response(status, "{\"error\":\"" + code + "\"}", List.of());
    }

    @Test public void acceptsOnlyHostOnlySecureHttpOnlyRootCookiesWithALifetime() throws Exception {
        assertNotNull(api.login("a@b.c", "secret"));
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
            csrfCookie = cookie;
            assertEquals(cookie, "invalid CSRF response",
                    assertThrows(Exception.class, () -> api.login("a@b.c", "secret")).getMessage());
            assertNull(api.session());
        }
        csrfCookie = "__Host-cyvalio-csrf=" + TOKEN + ATTRIBUTES;
        sessionCookie = "__Host-cyvalio-session=" + TOKEN + "; Path=/; Secure; Max-Age=600";
        assertEquals("invalid identity", assertThrows(Exception.class, () -> api.login("a@b.c", "secret")).getMessage());
    }

    @Test public void retriesAStaleCsrfTokenOnceOnly() throws Exception {
        script.add(failure(403, "csrf_stale"));
        assertNotNull(api.login("a@b.c", "secret"));
        assertEquals(List.of("GET /api/auth/csrf", "POST /api/auth/login", "GET /api/auth/csrf",
                "POST /api/auth/login", "GET /api/me"), calls);

        script.add(failure(403, "csrf_stale"));
        script.add(failure(403, "csrf_stale"));
        assertEquals(403, assertThrows(Api.Failure.class, () -> api.write("POST", "/api/x", new org.json.JSONObject())).status);
        script.add(failure(403, "forbidden"));
        calls.clear();
        assertThrows(Api.Failure.class, () -> api.write("POST", "/api/x", new org.json.JSONObject()));
        assertEquals(List.of("GET /api/auth/csrf", "POST /api/x"), calls);
    }

    @Test public void aServer401ClearsTheSession() throws Exception {
        api.login("a@b.c", "secret");
        script.add(failure(401, "authentication_required"));
        assertEquals(401, assertThrows(Api.Failure.class, () -> api.get("/api/me")).status);
        assertNull(api.session());
        calls.clear();
        assertEquals(401, assertThrows(Api.Failure.class, () -> api.get("/api/me")).status);
        assertEquals(List.of(), calls);
    }

    @Test public void refusesRoutesOutsideTheApi() throws Exception {
        api.login("a@b.c", "secret");
        calls.clear();
        for (String path : new String[] {"https://example.org/api/me", "//example.org/api/me",
                "/api/./me", "/api/../admin", "/account/", "/api/me#top"}) {
            assertEquals(path, "invalid API route", assertThrows(Exception.class, () -> api.get(path)).getMessage());
        }
        assertEquals(List.of(), calls);
        api.get("/api/me?domain=human");
    }
}

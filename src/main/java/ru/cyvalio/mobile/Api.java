/*
 * Runs an authenticated JSON API client for a single fixed origin, keeping its own session and
 * CSRF cookies in memory instead of using a system cookie store. Public operations call
 * requireSession and then either request, for reads, or mutate, for writes; mutate first fetches a
 * CSRF token through csrf and retries once on a stale token. request checks the route, builds the
 * cookie and expectation headers, and hands a Request to the Transport, which by default is the
 * https method. Cookies are stored only from the CSRF and login responses, and any 401 wipes all
 * local state.
 */
package ru.cyvalio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static final String ORIGIN = "https://xn--d1acomd1a.xn--p1ai";
    static final String DOMAIN = "human";

    /**
     * Caps the decoded response body at 1 MiB (1,048,576 bytes); https aborts as soon as the
     * accumulated size would exceed it.
     */
    private static final int MAX_RESPONSE_BYTES = 1_048_576;
    private static final String PREFIX = "__Host-cyvalio-";
    /**
     * Accepted cookie values must be exactly 43 characters of the URL-safe base64 alphabet.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    private static final Pattern BINDING = Pattern.compile("[a-f0-9]{64}");
    /**
     * Lowercase hyphenated 8-4-4-4-12 hex form; account ids and workspace resource ids must match
     * it in full.
     */
    private static final Pattern ID = Pattern.compile("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");

    private final Transport transport;
    /**
     * Keyed by the short names "session" and "csrf", without PREFIX; only the synchronized methods
     * touch it.
     */
    private final Map<String, Cookie> cookies = new HashMap<>();
    /**
     * Volatile so that session() can read it without taking the lock that the mutating methods
     * hold.
     */
    private volatile Session session;

    Api() {
        this(Api::https);
    }

    /**
     * A custom Transport replaces the HTTPS exchange entirely, while all header building and
     * cookie rules in request still apply.
     */
    Api(Transport transport) {
        this.transport = transport;
    }

    Session session() {
        return session;
    }

    /**
     * Starts from empty state so that no cookies or expectation headers from an earlier account
     * are sent. Login succeeds only if /api/me returns a well-formed id and binding and the login
     * response left a valid session cookie; on any exception, state is cleared again before
     * rethrowing.
     */
    synchronized Session login(String email, String password) throws Exception {
        clear();
        try {
            mutate("POST", "/api/auth/login",
                    new JSONObject().put("email", email).put("password", password));
            // this.session is still null here, so this call carries only cookies and no X-Expected
            // headers.
            var response = request("GET", "/api/me", null, null);
            var id = response.getString("id");
            var binding = response.getString("sessionBinding");
            if (!ID.matcher(id).matches() || !BINDING.matcher(binding).matches()
                    || validCookie("session") == null) {
                throw new IOException("invalid identity");
            }
            session = new Session(id, response.getString("email"),
                    response.getString("verificationStatus"), binding);
            return session;
        } catch (Exception error) {
            clear();
            throw error;
        }
    }

    synchronized void logout() throws Exception {
        try {
            // The server is notified only when a session exists, and local state is cleared even
            // if that call fails.
            if (session != null) mutate("POST", "/api/auth/logout", new JSONObject());
        } finally {
            clear();
        }
    }

    synchronized JSONObject get(String path) throws Exception {
        requireSession();
        return request("GET", path, null, null);
    }

    synchronized JSONObject write(String method, String path, JSONObject body) throws Exception {
        requireSession();
        return mutate(method, path, body);
    }

    /**
     * Only the "human" domain is accepted. A fresh nonce is generated, only its hash is sent, and
     * the raw nonce is kept in the returned Grant together with the server's grant string.
     */
    synchronized VideoConsultAccess.Grant prepareWebWorkspace(
            String domain,
            VideoConsultAccess.Destination destination,
            String resourceId
    ) throws Exception {
        requireSession();
        if (!DOMAIN.equals(domain)) throw new IOException("invalid direction");
        var nonce = VideoConsultAccess.freshNonce();
        var request = new JSONObject()
                .put("domain", domain)
                .put("section", destination.section)
                .put("nonceHash", VideoConsultAccess.nonceHash(nonce));
        if (resourceId != null) {
            // Lowercasing first lets an uppercase id such as "ABCDEF01-..." pass the
            // lowercase-only ID pattern.
            var normalised = resourceId.toLowerCase(Locale.ROOT);
            if (!ID.matcher(normalised).matches()) throw new IOException("invalid workspace resource");
            // Only COMMUNITIES and GROUPS take a resource id, under different JSON keys; any other
            // destination given an id fails before contacting the server.
            switch (destination) {
                case COMMUNITIES -> request.put("communityId", normalised);
                case GROUPS -> request.put("groupId", normalised);
                default -> throw new IOException("destination has no resource");
            }
        }
        var response = mutate("POST", "/api/auth/native-room/issue", request);
        return new VideoConsultAccess.Grant(response.getString("grant"), nonce, domain,
                destination);
    }

    /**
     * The document is uploaded as raw bytes, not JSON, and the claim version is sent for the
     * server to check.
     */
    synchronized void writeClaimDocument(
            ClaimDocuments.Pick pick,
            ClaimDocuments.Selected selected
    ) throws Exception {
        requireSession();
        // Record equality compares all four Session fields, so a pick made under a session that
        // has since been replaced by a new login is refused with 409.
        if (!session.equals(pick.owner())) throw new Failure(409, "session_changed");
        var response = mutate("PUT", pick.claim().documentsPath(pick.kind()), null,
                new DocumentBody(selected, pick.claim().version())).getJSONObject("file");
        // The server's receipt must echo the same kind slug, name, media type and byte count; any
        // mismatch is reported as an IOException.
        if (!pick.kind().slug.equals(response.getString("kind"))
                || !selected.name().equals(response.getString("name"))
                || !selected.mediaType().equals(response.getString("mediaType"))
                || selected.bytes().length != response.getInt("size")) {
            throw new IOException("invalid document receipt");
        }
    }

    /**
     * Requires both the in-memory session and an unexpired session cookie; if either is missing,
     * all state is dropped before the 401 Failure is thrown.
     */
    private void requireSession() throws Failure {
        if (session == null || validCookie("session") == null) {
            clear();
            throw new Failure(401, "authentication_required");
        }
    }

    private void clear() {
        cookies.clear();
        session = null;
    }

    /**
     * Serialises the JSON body; callers must pass a non-null body, which is why logout sends an
     * empty object.
     */
    private JSONObject mutate(String method, String path, JSONObject body) throws Exception {
        return mutate(method, path, body.toString(), null);
    }

    private JSONObject mutate(
            String method,
            String path,
            String body,
            DocumentBody document
    ) throws Exception {
        try {
            return request(method, path, csrf(), body, document);
        } catch (Failure failure) {
            // Retry once with a fresh token when the server reports a stale CSRF token.
            if (failure.status != 403 || !failure.code.equals("csrf_stale")) throw failure;
            return request(method, path, csrf(), body, document);
        }
    }

    /**
     * Fetching the token also stores the csrf cookie through request, and the returned token must
     * equal that cookie value.
     */
    private String csrf() throws Exception {
        var result = request("GET", "/api/auth/csrf", null, null).getString("token");
        if (!result.equals(validCookie("csrf"))) throw new IOException("invalid CSRF response");
        return result;
    }

    private JSONObject request(String method, String path, String csrf, String body)
            throws Exception {
        return request(method, path, csrf, body, null);
    }

    private JSONObject request(
            String method,
            String path,
            String csrf,
            String body,
            DocumentBody document
    ) throws Exception {
        var uri = URI.create(path);
        // Rejects absolute or authority-bearing URIs, fragments, paths outside /api/, and
        // non-normalised paths; for example "/api/./me" normalises to "/api/me", so it is refused.
        // Query strings are allowed.
        if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null
                || uri.getPath() == null || !uri.getPath().startsWith("/api/")
                || !uri.normalize().equals(uri)) throw new IOException("invalid API route");
        var headers = new LinkedHashMap<String, String>();
        headers.put("Accept", "application/json");
        var sessionCookie = validCookie("session");
        var csrfCookie = validCookie("csrf");
        // With both cookies the header reads "__Host-cyvalio-session=S; __Host-cyvalio-csrf=C"; the
        // separator appears only when the session part is present.
        if (sessionCookie != null || csrfCookie != null) {
            var cookie = (sessionCookie == null ? "" : PREFIX + "session=" + sessionCookie)
                    + (csrfCookie == null ? "" : (sessionCookie == null ? "" : "; ")
                    + PREFIX + "csrf=" + csrfCookie);
            headers.put("Cookie", cookie);
        }
        // The session field decides whether the server is told which account and binding the
        // client expects.
        if (this.session != null) {
            headers.put("X-Expected-Account", this.session.id());
            headers.put("X-Expected-Session", this.session.binding());
        }
        // A CSRF token marks a state-changing call, so only those calls send Origin and a
        // Content-Type, which is JSON unless a document's media type applies.
        if (csrf != null) {
            headers.put("Origin", ORIGIN);
            headers.put("X-CSRF-Token", csrf);
            headers.put("Content-Type", document == null
                    ? "application/json; charset=utf-8" : document.file().mediaType());
        }
        if (document != null) {
            // URLEncoder turns spaces into "+" and a literal plus into "%2B", so the replacement
            // only affects spaces: "a b+.pdf" becomes "a%20b%2B.pdf".
            headers.put("X-File-Name", encode(document.file().name()).replace("+", "%20"));
            headers.put("X-Expected-Claim-Version", Integer.toString(document.claimVersion()));
        }
        var response = transport.exchange(new Request(
                method, path, Collections.unmodifiableMap(headers), body,
                document == null ? null : document.file().bytes()));
        // Any 401 wipes local cookies and session before the Failure is thrown.
        if (response.status() == 401) clear();
        if (response.status() < 200 || response.status() >= 300) {
            var code = "unavailable";
            try {
                // Uses the JSON "error" field as the failure code when present; an empty or
                // non-JSON body keeps "unavailable".
                code = new JSONObject(response.body()).optString("error", code);
            } catch (JSONException ignore) {}
            throw new Failure(response.status(), code);
        }
        // Cookies are taken only from these two exact routes; Set-Cookie on any other response is
        // ignored.
        if (path.equals("/api/auth/csrf")) acceptCookie(response.cookies(), "csrf");
        if (path.equals("/api/auth/login")) acceptCookie(response.cookies(), "session");
        return new JSONObject(response.body());
    }

    private String validCookie(String name) {
        var cookie = cookies.get(name);
        // An entry whose expiry time has been reached counts as absent but stays in the map until
        // clear or acceptCookie replaces it.
        return cookie == null || cookie.expiresAt() <= System.currentTimeMillis()
                ? null : cookie.token();
    }

    private void acceptCookie(List<String> headers, String name) {
        // Removing first means a response without an acceptable cookie leaves none stored, and if
        // several headers qualify, the last one wins.
        cookies.remove(name);
        var prefix = PREFIX + name + "=";
        for (var header : headers) {
            var parts = header.split(";");
            if (!parts[0].startsWith(prefix)) continue;
            var token = parts[0].substring(prefix.length());
            var fields = new HashMap<String, String>();
            // Attribute names are lowercased and valueless flags map to "", so "Secure" and
            // "HttpOnly" are detected by key presence.
            for (var index = 1; index < parts.length; index++) {
                var value = parts[index].trim().split("=", 2);
                fields.put(value[0].toLowerCase(Locale.ROOT), value.length > 1 ? value[1] : "");
            }
            // Only accept host-only, secure, HttpOnly cookies scoped to the root path.
            if (TOKEN.matcher(token).matches() && "/".equals(fields.get("path"))
                    && fields.containsKey("secure") && fields.containsKey("httponly")
                    && !fields.containsKey("domain")) {
                try {
                    // A missing Max-Age makes fields.get return null, and parseLong then throws
                    // NumberFormatException, so the cookie is dropped.
                    var seconds = Long.parseLong(fields.get("max-age"));
                    // Lifetimes are capped at 604800 seconds; a Max-Age of 1209600 gives an expiry
                    // of now plus 604,800,000 ms.
                    if (seconds > 0) cookies.put(name, new Cookie(token,
                            System.currentTimeMillis() + Math.min(seconds, 604800) * 1000));
                } catch (NumberFormatException ignore) {}
            }
        }
    }

    /**
     * UTF-8 is always supported by the platform, so the AssertionError path is not expected to
     * run.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * The path is appended to the fixed ORIGIN, so the host can never come from the request.
     */
    private static Response https(Request request) throws IOException {
        var connection = (HttpsURLConnection) URI.create(ORIGIN + request.path())
                .toURL().openConnection();
        try {
            // Redirects and caches are turned off, so each response comes straight from the origin
            // and its status is handled as returned.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(request.method());
            request.headers().forEach(connection::setRequestProperty);
            var bytes = request.binaryBody();
            // Binary document bytes take precedence; otherwise the string body is sent as UTF-8.
            if (bytes == null && request.body() != null) {
                bytes = request.body().getBytes(StandardCharsets.UTF_8);
            }
            if (bytes != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (var output = connection.getOutputStream()) { output.write(bytes); }
            }
            var status = connection.getResponseCode();
            var cookies = Collections.<String>emptyList();
            // Header names are matched case-insensitively; if more than one key matches, the last
            // one's values are used.
            for (var entry : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) cookies = entry.getValue();
            }
            // A status of 400 or above reads the error stream, which may be null; in that case the
            // body is "" and request reports the code "unavailable".
            var stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) return new Response(status, "", cookies);
            try (stream; var output = new ByteArrayOutputStream()) {
                var buffer = new byte[8192];
                while (true) {
                    var read = stream.read(buffer);
                    if (read == -1) break;
                    // The size check runs before writing, so a response of exactly
                    // MAX_RESPONSE_BYTES is accepted and one byte more fails.
                    if (output.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IOException("response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new Response(status, output.toString("UTF-8"), cookies);
            }
        } finally {
            connection.disconnect();
        }
    }

    interface Transport { Response exchange(Request request) throws Exception; }

    record Session(String id, String email, String verificationStatus, String binding) {}

    record Request(String method, String path, Map<String, String> headers, String body,
                   byte[] binaryBody) {}

    record Response(int status, String body, List<String> cookies) {}

    private record Cookie(String token, long expiresAt) {}

    private record DocumentBody(ClaimDocuments.Selected file, int claimVersion) {}

    /**
     * Carries the HTTP status and the server or client error code; mutate uses the pair
     * 403/"csrf_stale" to decide on its single retry.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}

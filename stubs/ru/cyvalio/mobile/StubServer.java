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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubServer implements Api.Transport {
    private static final String PREFIX = "__Host-cyvalio-";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern UUID_SHAPE =
            Pattern.compile("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    private static final Pattern UNSAFE_NAME = Pattern.compile("[\\p{Cntrl}\\\\/:*?\"<>|]");

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> csrfTokens = new HashSet<>();
    /** Stored answers of writes, keyed by account and operation id. */
    private final Map<String, JSONObject> operations = new HashMap<>();
    /** Accepted contacts in Api.DOMAIN, by account id. */
    private final Map<String, Set<String>> contacts = new HashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    /** Reasons of comment reports: message id to reporter id to reason. */
    private final Map<String, Map<String, String>> reports = new HashMap<>();
    private final Map<String, Entry> entries = new HashMap<>();
    /** Calendar cursors: the token to the query it continues and the last entry it gave. */
    private final Map<String, Listing> listings = new HashMap<>();
    /** Professional claims in Api.DOMAIN, by account id. */
    private final Map<String, Claim> claims = new HashMap<>();
    /** Issued native-room grants that are not consumed yet. */
    private final Map<String, Room> rooms = new HashMap<>();

    private record Account(String id, String email, String password, String label,
                           String verificationStatus) {}

    private record Session(String accountId, String binding) {}

    private static final class Chat {
        final String id = UUID.randomUUID().toString();
        final String domain;
        final String title;
        final Instant createdAt = Instant.now();
        /** Account id to state: active, invited, declined or left. */
        final Map<String, String> members = new LinkedHashMap<>();
        /** Oldest first. */
        final List<Message> messages = new ArrayList<>();

        Chat(String domain, String title) { this.domain = domain; this.title = title; }

        List<String> active() {
            var result = new ArrayList<String>();
            members.forEach((id, state) -> { if (state.equals("active")) result.add(id); });
            return result;
        }
    }

    private record Message(String id, String authorId, String body, Instant createdAt) {}

    private static final class Entry {
        final String id;
        final String accountId;
        final String domain;
        String title, notes, kind, status;
        Instant start, end;
        int version;

        Entry(String id, String accountId, String domain) {
            this.id = id;
            this.accountId = accountId;
            this.domain = domain;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("domain", domain).put("title", title)
                    .put("notes", notes).put("kind", kind).put("status", status)
                    .put("startsAt", start.toString()).put("endsAt", end.toString())
                    .put("version", version);
        }
    }

    private static final class Claim {
        final String id = UUID.randomUUID().toString();
        String status;
        int version = 1;
        /** Kind slug to the stored document's receipt. */
        final Map<String, JSONObject> documents = new LinkedHashMap<>();

        Claim(String status) { this.status = status; }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("domain", Api.DOMAIN).put("version", version)
                    .put("status", status);
        }
    }

    private record Room(String accountId, String nonceHash, Instant expiresAt, String section,
                        String groupId) {}

    private record Listing(String accountId, String domain, Instant from, Instant to, Entry last) {}

    private static final Comparator<Entry> BY_START =
            Comparator.<Entry, Instant>comparing(entry -> entry.start).thenComparing(entry -> entry.id);

    private interface Row<T> { JSONObject of(T item) throws JSONException; }

    private interface Write { JSONObject run() throws Reject, JSONException; }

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

    void addContact(String one, String other) {
        contacts.computeIfAbsent(one, id -> new LinkedHashSet<>()).add(other);
        contacts.computeIfAbsent(other, id -> new LinkedHashSet<>()).add(one);
    }

    /** Gives the account a professional claim in status; answers its id. */
    String addClaim(String accountId, String status) {
        var claim = new Claim(status);
        claims.put(accountId, claim);
        return claim.id;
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
        if (call.path().equals(VideoConsultAccess.CONSUME_PATH) && call.method().equals("POST")) {
            var room = rooms.remove(query(call.body()).get("grant"));
            var nonce = call.cookies().get("native-room");
            if (room == null || room.expiresAt().isBefore(Instant.now()) || nonce == null
                    || !room.nonceHash().equals(sha256(nonce))) {
                throw new Reject(403, "grant_invalid");
            }
            startSession(room.accountId(), setCookies);
            return new JSONObject().put("location", "/account/?domain=" + Api.DOMAIN + "&section="
                    + room.section() + (room.groupId() == null ? "" : "&group=" + room.groupId()));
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
                    startSession(account.id(), setCookies);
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
        if (call.path().equals("/api/auth/native-room/issue") && call.method().equals("POST")) {
            return issueRoom(call.json(), me);
        }
        if (call.path().startsWith("/api/group-chats")) return groups(call, me);
        if (call.path().startsWith("/api/calendar")) return calendar(call, me);
        if (call.path().startsWith("/api/professional-claims")) return claims(call, me);
        if (call.path().equals("/api/contacts") && call.method().equals("GET")) {
            var domain = call.query().get("domain");
            if (!"accepted".equals(call.query().get("view"))) throw new Reject(400, "invalid_view");
            var peers = new ArrayList<>(Api.DOMAIN.equals(domain)
                    ? contacts.getOrDefault(me.id(), Set.of()) : Set.<String>of());
            return page(peers, peer -> peer, call.query().get("cursor"), peer -> new JSONObject()
                    .put("peerId", peer).put("label", accounts.get(peer).label())
                    .put("state", "accepted").put("domain", domain).put("blockedByMe", false));
        }
        throw new Reject(404, "not_found");
    }

    private void startSession(String accountId, List<String> setCookies) {
        var token = token();
        var binding = new byte[32];
        RANDOM.nextBytes(binding);
        sessions.put(token, new Session(accountId, hex(binding)));
        setCookies.add(PREFIX + "session=" + token
                + "; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=1209600");
    }

    /** A fresh one-time grant for a section of the cabinet, bound to the hash of the app's nonce. */
    private JSONObject issueRoom(JSONObject body, Account me) throws Reject, JSONException {
        var section = body.optString("section");
        var group = body.optString("groupId", null);
        var community = body.optString("communityId", null);
        if (!Api.DOMAIN.equals(body.optString("domain")) || !body.optString("nonceHash").matches("[0-9a-f]{64}")
                || !List.of("account", "communities", "verification", "calendar", "group-chats").contains(section)
                || body.length() != 3 + (group == null ? 0 : 1) + (community == null ? 0 : 1)
                || group != null && !section.equals("group-chats")
                || community != null && !section.equals("communities")) {
            throw new Reject(400, "invalid_room");
        }
        var chat = group == null ? null : chats.get(group);
        // The stand-in holds no communities, so a community id is never found.
        if (community != null || group != null
                && (chat == null || !"active".equals(chat.members.get(me.id())))) {
            throw new Reject(404, "not_found");
        }
        var grant = token();
        rooms.put(grant, new Room(me.id(), body.getString("nonceHash"), Instant.now().plusSeconds(60),
                section, group));
        return new JSONObject().put("grant", grant);
    }

    private JSONObject groups(Call call, Account me) throws Reject, JSONException {
        var domain = domain(call);
        var parts = call.path().split("/");
        var get = call.method().equals("GET");
        if (parts.length == 3 && get) {
            var visible = new ArrayList<Chat>();
            for (var chat : chats.values()) {
                var state = chat.members.get(me.id());
                if (chat.domain.equals(domain)
                        && ("active".equals(state) || "invited".equals(state))) visible.add(chat);
            }
            Collections.reverse(visible);
            return page(visible, chat -> chat.id, call.query().get("cursor"),
                    chat -> summary(chat, me.id()));
        }
        if (parts.length == 3 && call.method().equals("POST")) {
            var body = call.json();
            return replay(me, body, () -> {
                var chat = new Chat(domain, text(body.opt("title"), 100, false));
                chat.members.put(me.id(), "active");
                var peers = body.optJSONArray("peerIds");
                if (peers == null || peers.length() > 12) throw new Reject(400, "invalid_peers");
                for (var i = 0; i < peers.length(); i++) {
                    var peer = peers.optString(i);
                    if (!Api.DOMAIN.equals(domain) || chat.members.containsKey(peer)
                            || !contacts.getOrDefault(me.id(), Set.of()).contains(peer)) {
                        throw new Reject(400, "invalid_peers");
                    }
                    chat.members.put(peer, "invited");
                }
                chats.put(chat.id, chat);
                return new JSONObject().put("chat", summary(chat, me.id()));
            });
        }
        var chat = parts.length > 3 ? chats.get(parts[3]) : null;
        if (chat == null || !chat.domain.equals(domain) || !chat.members.containsKey(me.id())) {
            throw new Reject(404, "not_found");
        }
        if (parts.length == 5 && parts[4].equals("membership") && !get) {
            var body = call.json();
            return replay(me, body, () -> {
                var action = body.optString("action");
                var next = switch (action) {
                    case "accept" -> "active";
                    case "decline" -> "declined";
                    case "leave" -> "left";
                    default -> throw new Reject(400, "invalid_action");
                };
                if (!chat.members.get(me.id()).equals(action.equals("leave") ? "active" : "invited")) {
                    throw new Reject(409, "invalid_state");
                }
                chat.members.put(me.id(), next);
                return new JSONObject().put("state", next);
            });
        }
        if (!chat.members.get(me.id()).equals("active")) throw new Reject(404, "not_found");
        if (parts.length == 4 && get) {
            var participants = new JSONArray();
            for (var id : chat.active()) {
                participants.put(new JSONObject().put("id", id).put("label", accounts.get(id).label()));
            }
            return new JSONObject().put("chat", summary(chat, me.id()))
                    .put("participants", participants);
        }
        if (parts.length == 5 && parts[4].equals("messages") && get) {
            var newest = new ArrayList<>(chat.messages);
            Collections.reverse(newest);
            return page(newest, Message::id, call.query().get("cursor"), this::message);
        }
        if (parts.length == 5 && parts[4].equals("messages")) {
            var body = call.json();
            return replay(me, body, () -> {
                var message = new Message(UUID.randomUUID().toString(), me.id(),
                        text(body.opt("body"), 2000, true), Instant.now());
                chat.messages.add(message);
                return new JSONObject().put("message", message(message));
            });
        }
        if (parts.length == 7 && parts[4].equals("messages") && parts[6].equals("reports") && !get) {
            if (chat.messages.stream().noneMatch(message -> message.id().equals(parts[5]))) {
                throw new Reject(404, "not_found");
            }
            var body = call.json();
            return replay(me, body, () -> {
                var reason = text(body.opt("reason"), 1000, true);
                var reporters = reports.computeIfAbsent(parts[5], id -> new HashMap<>());
                if (reporters.containsKey(me.id())) throw new Reject(409, "already_reported");
                reporters.put(me.id(), reason);
                return new JSONObject().put("report", new JSONObject()
                        .put("messageId", parts[5]).put("status", "received"));
            });
        }
        throw new Reject(404, "not_found");
    }

    private JSONObject calendar(Call call, Account me) throws Reject, JSONException {
        var domain = domain(call);
        if (call.path().equals("/api/calendar") && call.method().equals("GET")) {
            var from = instant(call.query().get("from"));
            var to = instant(call.query().get("to"));
            var cursor = call.query().get("cursor");
            var listing = cursor == null ? null : listings.get(cursor);
            if (!to.isAfter(from) || cursor != null && (listing == null
                    || !listing.equals(new Listing(me.id(), domain, from, to, listing.last())))) {
                throw new Reject(400, "invalid_query");
            }
            var found = new ArrayList<Entry>();
            for (var entry : entries.values()) {
                if (entry.accountId.equals(me.id()) && entry.domain.equals(domain)
                        && !entry.status.equals("deleted") && entry.start.isBefore(to)
                        && entry.end.isAfter(from)
                        && (listing == null || BY_START.compare(entry, listing.last()) > 0)) {
                    found.add(entry);
                }
            }
            found.sort(BY_START);
            var items = new JSONArray();
            for (var entry : found.subList(0, Math.min(50, found.size()))) items.put(entry.json());
            Object next = JSONObject.NULL;
            if (found.size() > 50) {
                var token = token() + token().substring(0, 21);
                listings.put(token, new Listing(me.id(), domain, from, to, found.get(49)));
                next = token;
            }
            return new JSONObject().put("items", items).put("nextCursor", next);
        }
        if (!call.path().startsWith("/api/calendar/")) throw new Reject(404, "not_found");
        var id = call.path().substring("/api/calendar/".length());
        var entry = entries.get(id);
        if (entry != null && (!entry.accountId.equals(me.id()) || !entry.domain.equals(domain))) {
            entry = null;
        }
        if (call.method().equals("GET")) {
            if (entry == null) throw new Reject(404, "not_found");
            return new JSONObject().put("entry", entry.json());
        }
        if (!call.method().equals("PUT") || !UUID_SHAPE.matcher(id).matches()) {
            throw new Reject(404, "not_found");
        }
        var existing = entry;
        var body = call.json();
        return replay(me, body, () -> {
            var expected = body.optInt("expectedVersion", -1);
            if (existing == null ? expected != 0 : existing.status.equals("deleted")) {
                throw new Reject(404, "not_found");
            }
            if (existing != null && existing.version != expected) {
                throw new Reject(409, "version_conflict");
            }
            var title = text(body.opt("title"), 200, false);
            var notes = body.optString("notes", null);
            var kind = body.optString("kind");
            var status = body.optString("status");
            var start = instant(body.optString("startsAt"));
            var end = instant(body.optString("endsAt"));
            if (notes == null || notes.getBytes(StandardCharsets.UTF_8).length > 2000
                    || !kind.equals("event") && !kind.equals("task")
                    || !List.of("scheduled", "cancelled", "deleted", "done").contains(status)
                    || status.equals("done") && !kind.equals("task")
                    || status.equals("deleted") && existing == null
                    || !end.isAfter(start) || Duration.between(start, end).compareTo(Duration.ofDays(93)) > 0
                    || start.atOffset(ZoneOffset.UTC).getYear() < 2000
                    || end.atOffset(ZoneOffset.UTC).getYear() > 2099) {
                throw new Reject(400, "invalid_entry");
            }
            var saved = existing != null ? existing : new Entry(id, me.id(), domain);
            saved.title = title;
            saved.notes = notes;
            saved.kind = kind;
            saved.status = status;
            saved.start = start;
            saved.end = end;
            saved.version = expected + 1;
            entries.put(id, saved);
            return new JSONObject().put("entry", saved.json());
        });
    }

    private JSONObject claims(Call call, Account me) throws Reject, JSONException {
        var claim = Api.DOMAIN.equals(call.query().get("domain")) ? claims.get(me.id()) : null;
        var parts = call.path().split("/");
        if (parts.length == 3 && call.method().equals("GET")) {
            return new JSONObject().put("claim", claim == null ? JSONObject.NULL : claim.json());
        }
        if (claim == null || parts.length < 5 || !parts[3].equals(claim.id)
                || !parts[4].equals("documents")) {
            throw new Reject(404, "not_found");
        }
        if (parts.length == 5 && call.method().equals("GET")) {
            return new JSONObject().put("documents", new JSONArray(claim.documents.values()));
        }
        if (parts.length != 6 || !call.method().equals("PUT")
                || !List.of("diploma", "accreditation", "employment").contains(parts[5])) {
            throw new Reject(404, "not_found");
        }
        if (!String.valueOf(claim.version).equals(call.headers().get("X-Expected-Claim-Version"))) {
            throw new Reject(409, "version_conflict");
        }
        if (!claim.status.equals("draft") && !claim.status.equals("needs_changes")) {
            throw new Reject(409, "claim_locked");
        }
        var bytes = call.bytes();
        if (bytes == null || bytes.length > 2 * 1024 * 1024) throw new Reject(413, "file_too_large");
        var head = new String(bytes, 0, Math.min(8, bytes.length), StandardCharsets.ISO_8859_1);
        var type = head.startsWith("%PDF-") ? "application/pdf"
                : head.startsWith("\u00ff\u00d8\u00ff") ? "image/jpeg"
                : head.equals("\u0089PNG\r\n\u001a\n") ? "image/png" : null;
        if (type == null || !type.equals(call.headers().get("Content-Type"))) {
            throw new Reject(415, "unsupported_media_type");
        }
        var name = URLDecoder.decode(call.headers().getOrDefault("X-File-Name", ""),
                StandardCharsets.UTF_8);
        if (name.isBlank() || name.getBytes(StandardCharsets.UTF_8).length > 120
                || UNSAFE_NAME.matcher(name).find()) {
            throw new Reject(400, "invalid_name");
        }
        var file = new JSONObject().put("kind", parts[5]).put("name", name).put("mediaType", type)
                .put("size", bytes.length);
        claim.documents.put(parts[5], file);
        claim.version++;
        return new JSONObject().put("file", file).put("claim", claim.json());
    }

    /** The call's domain query parameter, which must name one of the service's two domains. */
    private static String domain(Call call) throws Reject {
        var domain = call.query().get("domain");
        if (!"human".equals(domain) && !"veterinary".equals(domain)) {
            throw new Reject(400, "invalid_domain");
        }
        return domain;
    }

    private static Instant instant(String value) throws Reject {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException | NullPointerException error) {
            throw new Reject(400, "invalid_time");
        }
    }

    private JSONObject summary(Chat chat, String accountId) throws JSONException {
        return new JSONObject().put("id", chat.id).put("title", chat.title)
                .put("state", chat.members.get(accountId))
                .put("participantCount", chat.active().size())
                .put("createdAt", chat.createdAt.toString());
    }

    private JSONObject message(Message message) throws JSONException {
        return new JSONObject().put("id", message.id()).put("authorId", message.authorId())
                .put("authorLabel", accounts.get(message.authorId()).label())
                .put("body", message.body()).put("createdAt", message.createdAt().toString());
    }

    /** The 50 items after the one whose id is cursor, and the next cursor while more follow. */
    private static <T> JSONObject page(List<T> items, Function<T, String> id,
            String cursor, Row<T> row) throws Reject, JSONException {
        var start = 0;
        if (cursor != null) {
            start = -1;
            for (var i = 0; i < items.size(); i++) if (id.apply(items.get(i)).equals(cursor)) start = i + 1;
            if (start < 0) throw new Reject(400, "invalid_cursor");
        }
        var end = Math.min(items.size(), start + 50);
        var array = new JSONArray();
        for (var i = start; i < end; i++) array.put(row.of(items.get(i)));
        return new JSONObject().put("items", array)
                .put("nextCursor", end < items.size() ? id.apply(items.get(end - 1)) : JSONObject.NULL);
    }

    /**
     * Runs a write once per account and operation id; the same id again answers the stored result
     * with "replayed":true. A refused write is not stored.
     */
    private JSONObject replay(Account me, JSONObject body, Write write)
            throws Reject, JSONException {
        var operation = body.optString("operationId");
        if (!UUID_SHAPE.matcher(operation).matches()) throw new Reject(400, "invalid_operation");
        var stored = operations.get(me.id() + ":" + operation);
        if (stored != null) return new JSONObject(stored.toString()).put("replayed", true);
        var result = write.run().put("replayed", false);
        operations.put(me.id() + ":" + operation, result);
        return result;
    }

    /** User text as the service takes it: not blank, at most max code points, no controls but line breaks and tabs where multiline. */
    private static String text(Object value, int max, boolean multiline) throws Reject {
        if (!(value instanceof String text) || text.isBlank()
                || text.codePointCount(0, text.length()) > max
                || text.codePoints().anyMatch(c -> Character.isISOControl(c)
                        && !(multiline && (c == '\n' || c == '\t')))) {
            throw new Reject(400, "invalid_text");
        }
        return text;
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

    private static String hex(byte[] bytes) {
        var value = new StringBuilder();
        for (var item : bytes) value.append(String.format("%02x", item));
        return value.toString();
    }

    private static String sha256(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}

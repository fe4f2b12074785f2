/*
 * Validates every group-chat API response strictly and turns it into immutable records, throwing
 * an IOException for any shape, count, identifier or text outside the expected rules. Read calls
 * build a query path with path, then hand the JSON to page or the row parsers, which check key
 * counts, lengths, duplicates and cursor continuity. Write calls post a snapshot operation with
 * its operationId and accept the result only when the echo matches that snapshot and carries a
 * replay flag. SessionState holds the mutable drafts and pending operations that callers keep
 * between these calls.
 */
package ru.cyvalio.mobile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stateless adapter for the group-chat API. */
final class GroupChats {
    private static final String BASE = "/api/group-chats";
    /**
     * Matches the hyphenated 8-4-4-4-12 hex shape in either case; identifier lowercases every
     * match, so ids compare case-insensitively in effect.
     */
    private static final Pattern ID =
            Pattern.compile("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    /**
     * invited is true only for the server state "invited"; summary bounds participantCount to
     * 0..13.
     */
    record Summary(String id, String title, boolean invited, int participantCount) {}

    record Person(String id, String label) {}

    record Message(String id, String authorId, String authorLabel, String body, Instant createdAt) {}

    record Detail(Summary chat, List<Person> participants) {}

    /**
     * cursor is null on the last page; otherwise page requires it to equal the id of the last
     * item.
     */
    record Page<T>(List<T> items, String cursor) {}

    enum Membership {
        // The wire verb and resulting state are separate from UI wording.
        ACCEPT("accept", "active", "Принять приглашение"),
        DECLINE("decline", "declined", "Отклонить приглашение"),
        LEAVE("leave", "left", "Выйти из группы");

        /**
         * action is sent as the request verb, state must be echoed back by membership, and title
         * is only the UI label.
         */
        final String action; final String state; final String title;
        Membership(String action, String state, String title) {
            this.action = action; this.state = state; this.title = title;
        }
    }

    /** Snapshot of one compose operation; a draft change cannot alter this send. */
    record TextOperation(String operationId, String text) {}

    /** Immutable membership action. The echoed state is checked; `replayed` only needs to be present. */
    record MembershipOperation(String operationId, Membership action) {}

    /** Immutable creation attempt. */
    record CreateOperation(String operationId, String title, List<String> peerIds) {}

    /** Drafts and pending operations, cleared together with the session. */
    static final class SessionState {
        final Map<String, ThreadDraft> threads = new HashMap<>();
        final Map<String, MembershipOperation> memberships = new HashMap<>();
        final Map<String, CreateDraft> creates = new HashMap<>();
        /**
         * All three maps are emptied in one call, so no draft or pending operation outlives the
         * session.
         */
        void clear() { threads.clear(); memberships.clear(); creates.clear(); }
    }

    static final class CreateDraft {
        String title = ""; final Set<String> contacts = new LinkedHashSet<>();
        /**
         * Holds the snapshot that is sent, kept apart from the editable title and contacts above.
         */
        CreateOperation pending;
    }

    static final class ThreadDraft {
        /**
         * text is the editable draft; pending is a separate TextOperation snapshot.
         */
        String text = ""; TextOperation pending;
    }

    static Page<Summary> list(Api api, String domain, String cursor) throws Exception {
        // Passing the request cursor to page makes a row whose id equals that cursor an error, so
        // a page cannot repeat the item it resumed after.
        return page(api.get(path(domain, "", cursor)), cursor, GroupChats::summary, Summary::id);
    }

    static Detail detail(Api api, String domain, String chatId, String selfId) throws Exception {
        String id = identifier(chatId);
        JSONObject value = api.get(path(domain, "/" + id, null));
        Summary chat = summary(value.getJSONObject("chat"));
        JSONArray source = value.getJSONArray("participants");
        // The response must hold exactly chat and participants, the chat must be the requested one
        // and not an invitation, and the array must hold 1 to 13 entries matching
        // participantCount; a count of 3 with 4 entries is rejected.
        if (value.length() != 2 || !chat.id().equals(id) || chat.invited()
                || source.length() < 1 || source.length() > 13
                || source.length() != chat.participantCount()) throw invalid();
        List<Person> participants = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            // Any invalid participant rejects the whole response.
            Person person = new Person(identifier(item.getString("id")),
                    checkedText(item.getString("label"), 120, false));
            // ids are already lowercased, so two entries differing only in letter case still count
            // as duplicates.
            if (!ids.add(person.id())) throw invalid();
            participants.add(person);
        }
        // The current user must be among the participants.
        if (!ids.contains(identifier(selfId))) throw invalid();
        return new Detail(chat, participants);
    }

    static Page<Message> messages(Api api, String domain, String chatId, String cursor) throws Exception {
        return page(api.get(path(domain, "/" + identifier(chatId) + "/messages", cursor)),
                cursor, GroupChats::message, Message::id);
    }

    static void send(Api api, String domain, String chatId, String authorId, TextOperation operation) throws Exception {
        // The immutable operation carries the one body; the caller must not re-read a UI draft.
        JSONObject value = api.write("POST", path(domain, "/" + identifier(chatId) + "/messages", null),
                new JSONObject().put("body", operation.text()).put("operationId", operation.operationId()));
        Message message = message(value.getJSONObject("message"));
        // The response must be exactly message plus replayed, authored by authorId after
        // lowercasing, with a body equal to the sent text after message has normalized it; the
        // operation text should therefore already be in the canonical form that text produces, or
        // the check fails.
        if (!replayReceipt(value) || !message.authorId().equals(identifier(authorId))
                || !message.body().equals(operation.text())) throw invalid();
    }

    static void membership(Api api, String domain, String chatId, MembershipOperation operation) throws Exception {
        // The state check below uses opt, so a missing state yields null and fails; replayReceipt
        // also limits the reply to exactly state and replayed.
        JSONObject value = api.write("POST", path(domain, "/" + identifier(chatId) + "/membership", null),
                new JSONObject().put("action", operation.action().action).put("operationId", operation.operationId()));
        // The immutable request selects the verb; the server echo must confirm the resulting state.
        if (!replayReceipt(value) || !operation.action().state.equals(value.opt("state"))) throw invalid();
    }

    static Summary create(Api api, String domain, CreateOperation operation) throws Exception {
        // The immutable snapshot decides membership; later picker or typing edits cannot change it.
        JSONObject value = api.write("POST", path(domain, "", null), new JSONObject()
                .put("title", operation.title()).put("peerIds", new JSONArray(operation.peerIds()))
                .put("operationId", operation.operationId()));
        Summary chat = summary(value.getJSONObject("chat"));
        // Beyond the receipt, the new chat must be active rather than invited and keep exactly the
        // requested title.
        if (!replayReceipt(value) || chat.invited()
                || !chat.title().equals(operation.title())) throw invalid();
        return chat;
    }

    static Page<Person> contacts(Api api, String domain, String cursor, String selfId) throws Exception {
        // Only accepted, unblocked contacts of this domain are valid picker entries.
        String path = "/api/contacts?domain=" + domain + "&view=accepted";
        // The cursor goes through identifier, so only a well-formed id can reach the query string.
        if (cursor != null) path += "&cursor=" + identifier(cursor);
        // Each contact row must be accepted, in the same domain and explicitly not blocked; a
        // missing blockedByMe is rejected because only Boolean.FALSE passes.
        return page(api.get(path), cursor, value -> {
            if (!"accepted".equals(value.opt("state")) || !domain.equals(value.opt("domain"))
                    || !Boolean.FALSE.equals(value.opt("blockedByMe"))) throw invalid();
            String peer = identifier(value.getString("peerId"));
            // The current user must not appear among the contacts.
            if (peer.equals(identifier(selfId))) throw invalid();
            return new Person(peer, checkedText(value.getString("label"), 120, false));
        }, Person::id);
    }

    /**
     * Serves user input directly, failing with IllegalArgumentException, and server text through
     * checkedText. Example: "  hi\r\n" becomes "hi"; an empty result, a disallowed control
     * character, or text the UTF-8 encoder cannot encode, such as an unpaired surrogate, is
     * rejected.
     */
    static String text(String value, int maxLength, boolean multiline) {
        // Normalize line endings, then trim leading and trailing whitespace.
        String deterministic = value.replace("\r\n", "\n").replace('\r', '\n');
        // TRIM is a static field declared below; it is initialized with the class before text can
        // run.
        String canonical = TRIM.matcher(deterministic).replaceAll("");
        // The limit counts code points, not UTF-16 units.
        int codePoints = canonical.codePointCount(0, canonical.length());
        // A single emoji counts as one toward maxLength although it takes two chars.
        if (canonical.isEmpty() || codePoints > maxLength
                || (multiline ? MULTILINE_CONTROLS : CONTROLS).matcher(canonical).find()
                || !StandardCharsets.UTF_8.newEncoder()
                        .canEncode(canonical)) throw new IllegalArgumentException("Проверьте текст.");
        return canonical;
    }

    // Separators, whitespace and the byte order mark at either end.
    private static final Pattern TRIM = Pattern.compile(
            "^[\\p{Z}\\s\\uFEFF]+|[\\p{Z}\\s\\uFEFF]+$");
    /**
     * Converts user-input validation into the response error used by all parsers.
     */
    private static String checkedText(String value, int maxLength, boolean multiline) throws IOException {
        try {
            return text(value, maxLength, multiline);
        } catch (IllegalArgumentException invalid) {
            // A successful server envelope with unrepresentable text is protocol-invalid.
            throw invalid();
        }
    }

    // Single-line text rejects every control character.
    private static final Pattern CONTROLS =
            Pattern.compile("\\p{Cc}");
    // Keep tab and line breaks; reject the other C0 and C1 controls.
    private static final Pattern MULTILINE_CONTROLS =
            Pattern.compile("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f-\\x9f]");

    /**
     * Only the two domains pass; anything else is treated as invalid. Example: domain "human",
     * suffix "" and cursor c give /api/group-chats?domain=human&cursor=c.
     */
    static String path(String domain, String suffix, String cursor) throws IOException {
        if (!domain.equals("human") && !domain.equals("veterinary")) throw invalid();
        String value = BASE + suffix + "?domain=" + domain;
        return cursor == null ? value : value + "&cursor=" + identifier(cursor);
    }

    /**
     * Row parses one JSON item and may throw; RowId extracts the id used for duplicate and cursor
     * checks.
     */
    private interface Row<T> { T parse(JSONObject value) throws Exception; }
    private interface RowId<T> { String of(T value); }

    private static Summary summary(JSONObject value) throws Exception {
        String state = value.getString("state");
        int participants = value.getInt("participantCount");
        // Only validated; the creation time is not kept.
        Instant.parse(value.getString("createdAt"));
        // Exactly five keys are allowed, state must be active or invited, and the count must be
        // 0..13, the same ceiling detail applies to participants.
        if (value.length() != 5 || (!state.equals("active") && !state.equals("invited"))
                || participants < 0 || participants > 13) throw invalid();
        return new Summary(identifier(value.getString("id")), checkedText(value.getString("title"), 100, false),
                state.equals("invited"), participants);
    }

    private static Message message(JSONObject value) throws Exception {
        // Exactly five keys; the author label is capped at 120 code points and the multiline body
        // at 2000.
        if (value.length() != 5) throw invalid();
        return new Message(identifier(value.getString("id")), identifier(value.getString("authorId")),
                checkedText(value.getString("authorLabel"), 120, false),
                checkedText(value.getString("body"), 2000, true),
                Instant.parse(value.getString("createdAt")));
    }

    private static <T> Page<T> page(JSONObject value, String request, Row<T> row,
                                    RowId<T> id) throws Exception {
        JSONArray source = value.getJSONArray("items");
        // The envelope must be exactly items and nextCursor, with nextCursor present even when
        // null, and at most 50 rows.
        if (value.length() != 2 || !value.has("nextCursor") || source.length() > 50) throw invalid();
        // A null nextCursor ends paging. Example: items a, b, c with nextCursor c are accepted,
        // while nextCursor b, or a cursor with no items, is rejected.
        String cursor = value.isNull("nextCursor") ? null : identifier(value.getString("nextCursor"));
        List<T> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            T item = row.parse(source.getJSONObject(i));
            String rowId = id.of(item);
            // request is the cursor this page was fetched with, so no row may carry that id, and
            // no id may appear twice.
            if (rowId.equals(request) || !ids.add(rowId)) throw invalid();
            items.add(item);
        }
        // An empty terminal page is complete. Otherwise the next cursor must be the last item.
        if (cursor != null && (items.isEmpty() || !cursor.equals(id.of(items.get(items.size() - 1)))))
            throw invalid();
        return new Page<>(items, cursor);
    }

    private static boolean replayReceipt(JSONObject value) {
        // Either Boolean value passes; the reply must hold exactly two keys, one of which is
        // replayed.
        return value.length() == 2 && value.opt("replayed") instanceof Boolean;
    }

    private static String identifier(String value) throws IOException {
        // The whole string must match; Locale.ROOT keeps the lowercasing independent of the device
        // locale.
        if (!ID.matcher(value).matches()) throw invalid();
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns rather than throws, so callers write throw invalid() and every validation failure
     * shares one message.
     */
    private static IOException invalid() { return new IOException("invalid group chat response"); }
    private GroupChats() {}
}

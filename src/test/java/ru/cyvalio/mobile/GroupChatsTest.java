package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** GroupChats' checks of pages, text and write receipts, over a scripted transport. */
public class GroupChatsTest {
    private static final String A = "00000000-0000-4000-8000-00000000000a";
    private static final String B = "00000000-0000-4000-8000-00000000000b";
    private static final String C = "00000000-0000-4000-8000-00000000000c";
    private static final String MESSAGE = "{\"id\":\"" + A + "\",\"authorId\":\"" + ScriptedTransport.ID
            + "\",\"authorLabel\":\"Анна\",\"body\":\"%s\",\"createdAt\":\"2026-01-01T00:00:00Z\"}";
    private final ScriptedTransport server = new ScriptedTransport();
    private Api api;

    @Before public void signIn() throws Exception {
        api = ScriptedTransport.signedIn(server);
    }

    private static String chat(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"T\",\"state\":\"active\",\"participantCount\":2,"
                + "\"createdAt\":\"2026-01-01T00:00:00Z\"}";
    }

    private static String page(String next, String... rows) {
        return "{\"items\":[" + String.join(",", rows) + "],\"nextCursor\":"
                + (next == null ? "null" : "\"" + next + "\"") + "}";
    }

    private void refused(String reply, ScriptedCall call) {
        server.answer(200, reply);
        assertThrows(reply, IOException.class, call::run);
    }

    private interface ScriptedCall { void run() throws Exception; }

    @Test public void pagesContinueFromTheirCursorWithoutRepeats() throws Exception {
        server.answer(200, page(C, chat(A), chat(B), chat(C)));
        assertEquals(C, GroupChats.list(api, "human", null).cursor());
        server.answer(200, page(null));
        assertTrue(GroupChats.list(api, "human", A).items().isEmpty());
        refused(page(B, chat(A), chat(B), chat(C)), () -> GroupChats.list(api, "human", null));
        refused(page(A), () -> GroupChats.list(api, "human", null));
        refused(page(null, chat(A), chat(A)), () -> GroupChats.list(api, "human", null));
        refused(page(null, chat(A), chat(B)), () -> GroupChats.list(api, "human", A));
        refused("{\"items\":[],\"nextCursor\":null,\"more\":1}", () -> GroupChats.list(api, "human", null));
        refused("{\"items\":[]}", () -> GroupChats.list(api, "human", null));
    }

    @Test public void textIsTrimmedCountedInCodePointsAndFreeOfControls() {
        assertEquals("hi", GroupChats.text(" \u00a0hi\r\n", 10, false));
        assertEquals("a\nb", GroupChats.text("a\r\nb", 10, true));
        assertEquals("😀😀😀", GroupChats.text("😀😀😀", 3, false));
        for (String bad : new String[] {" \u00a0\ufeff", "abcd", "a\nb", "a\u0007", "\ud800x"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> GroupChats.text(bad, 3, false));
        }
        assertThrows(IllegalArgumentException.class, () -> GroupChats.text("a\u0085b", 10, true));
    }

    @Test public void writesAcceptOnlyAnEchoOfTheirOperation() throws Exception {
        GroupChats.TextOperation send = new GroupChats.TextOperation(UUID.randomUUID().toString(), "hello");
        server.answer(200, "{\"message\":" + MESSAGE.formatted("hello") + ",\"replayed\":true}");
        GroupChats.send(api, "human", B, ScriptedTransport.ID, send);
        refused("{\"message\":" + MESSAGE.formatted("hello!") + ",\"replayed\":false}",
                () -> GroupChats.send(api, "human", B, ScriptedTransport.ID, send));
        refused("{\"message\":" + MESSAGE.formatted("hello") + "}",
                () -> GroupChats.send(api, "human", B, ScriptedTransport.ID, send));
        refused("{\"message\":" + MESSAGE.formatted("hello") + ",\"replayed\":false}",
                () -> GroupChats.send(api, "human", B, C, send));

        GroupChats.MembershipOperation leave = new GroupChats.MembershipOperation(
                UUID.randomUUID().toString(), GroupChats.Membership.LEAVE);
        server.answer(200, "{\"state\":\"left\",\"replayed\":false}");
        GroupChats.membership(api, "human", B, leave);
        refused("{\"state\":\"active\",\"replayed\":false}", () -> GroupChats.membership(api, "human", B, leave));

        GroupChats.CreateOperation create = new GroupChats.CreateOperation(UUID.randomUUID().toString(), "T", List.of(B));
        server.answer(200, "{\"chat\":" + chat(A) + ",\"replayed\":false}");
        assertEquals(A, GroupChats.create(api, "human", create).id());
        refused("{\"chat\":" + chat(A).replace("active", "invited") + ",\"replayed\":false}",
                () -> GroupChats.create(api, "human", create));
        refused("{\"chat\":" + chat(A) + ",\"replayed\":false}", () -> GroupChats.create(api, "human",
                new GroupChats.CreateOperation(UUID.randomUUID().toString(), "Другое", List.of(B))));
    }
}

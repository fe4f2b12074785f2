/*
 * Checks CalendarAgenda's rules without Android. It covers readPage's checks of a month page
 * against a Window and the cursor the page was asked with, and save's comparison of the server's
 * echo with the Mutation sent. It also covers fromDraft's limits, resolve's handling of
 * daylight-saving gaps and overlaps, and a Window's UTC bounds and title. Pages are built as JSON
 * text by entry and page, and refused expects an IOException from readPage for the March window
 * with the given request cursor.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** CalendarAgenda's rules for pages, saves, drafts, local times and month windows. */
public class CalendarAgendaTest {
    private static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
    /**
     * March 2026 in Moscow; the window test asserts its bounds.
     */
    private static final CalendarAgenda.Window MARCH = new CalendarAgenda.Window(YearMonth.of(2026, 3), MOSCOW);
    /**
     * Sixty characters long, unlike the five-character cursor that the page test refuses.
     */
    private static final String CURSOR = "c".repeat(60);
    private static final Instant NINE = Instant.parse("2026-03-10T09:00:00Z");

    /**
     * The id ends in the zero-padded number, so equal numbers give duplicate ids; every entry ends
     * at 2026-03-10T10:00Z.
     */
    private static String entry(int id, String status, String startsAt) {
        return "{\"id\":\"00000000-0000-4000-8000-" + String.format("%012d", id) + "\",\"domain\":\"human\","
                + "\"title\":\"T\",\"notes\":\"\",\"kind\":\"event\",\"status\":\"" + status + "\",\"startsAt\":\""
                + startsAt + "\",\"endsAt\":\"2026-03-10T10:00:00Z\",\"version\":1}";
    }

    /**
     * Adds count scheduled entries numbered 0 to count-1, then any extra rows; nextCursor is null
     * when next is null.
     */
    private static JSONObject page(int count, String next, String... extra) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add(entry(i, "scheduled", "2026-03-10T09:00:00Z"));
        rows.addAll(List.of(extra));
        return new JSONObject("{\"items\":[" + String.join(",", rows) + "],\"nextCursor\":"
                + (next == null ? "null" : "\"" + next + "\"") + "}");
    }

    private static void refused(JSONObject page, String cursor) {
        assertThrows(page.toString(), IOException.class, () -> CalendarAgenda.readPage(page, "human", MARCH, cursor));
    }

    @Test public void pagesHoldFiftyLiveEntriesInTheWindowAndANewCursorOnlyWhenFull() throws Exception {
        // A full page of 50 may carry a cursor, and a short page without one may end a listing
        // that was asked with a cursor.
        assertEquals(CURSOR, CalendarAgenda.readPage(page(50, CURSOR), "human", MARCH, null).nextCursor());
        assertEquals(2, CalendarAgenda.readPage(page(2, null), "human", MARCH, CURSOR).items().size());
        // Refused: more than 50 items, a cursor on a page of 49, a cursor equal to the one asked
        // with, a malformed cursor, a missing nextCursor, a repeated id, a deleted entry, and an
        // entry starting at 2026-03-31T21:00Z (midnight of April 1 in Moscow, the window's end)
        // and ending in April.
        refused(page(51, null), null);
        refused(page(49, CURSOR), null);
        refused(page(50, CURSOR), CURSOR);
        refused(page(50, "short"), null);
        refused(new JSONObject("{\"items\":[]}"), null);
        refused(page(1, null, entry(0, "scheduled", "2026-03-10T09:00:00Z")), null);
        refused(page(0, null, entry(1, "deleted", "2026-03-10T09:00:00Z")), null);
        refused(page(0, null, entry(1, "scheduled", "2026-03-31T21:00:00Z").replace("2026-03-10T10", "2026-04-01T10")), null);
    }

    @Test public void saveNeedsAnEchoOfTheMutationAndRereadsAReplay() throws Exception {
        ScriptedTransport server = new ScriptedTransport();
        Api api = ScriptedTransport.signedIn(server);
        String id = "00000000-0000-4000-8000-000000000001";
        // The draft title has spaces around it, yet an echo titled T is accepted, so the
        // comparison uses the trimmed title.
        CalendarAgenda.Mutation mutation = CalendarAgenda.Mutation.fromDraft(id, 0, " T ", "", "event",
                "scheduled", NINE, Instant.parse("2026-03-10T10:00:00Z"));
        String saved = entry(1, "scheduled", "2026-03-10T09:00:00Z");
        server.answer(200, "{\"entry\":" + saved + ",\"replayed\":false}");
        // A version-0 mutation expects the saved entry at version 1; echoes at version 2, or with
        // another title, are refused.
        assertEquals(1, CalendarAgenda.save(api, "human", mutation).version());
        server.answer(200, "{\"entry\":" + saved.replace("\"version\":1", "\"version\":2") + ",\"replayed\":false}");
        assertThrows(IOException.class, () -> CalendarAgenda.save(api, "human", mutation));
        server.answer(200, "{\"entry\":" + saved.replace("\"T\"", "\"U\"") + ",\"replayed\":false}");
        assertThrows(IOException.class, () -> CalendarAgenda.save(api, "human", mutation));
        // When the reply says replayed, save rereads the entry by its detail path and returns that
        // reading, even though its title differs from the draft.
        server.answer(200, "{\"entry\":" + saved + ",\"replayed\":true}");
        server.answer(200, "{\"entry\":" + saved.replace("\"T\"", "\"Later\"") + "}");
        assertEquals("Later", CalendarAgenda.save(api, "human", mutation).title());
        assertEquals("GET " + CalendarAgenda.detailPath("human", id), server.calls.get(server.calls.size() - 1));
    }

    @Test public void draftsAreRefusedOutsideTheRules() {
        Instant ten = NINE.plusSeconds(3600);
        // Each draft breaks one limit: a title of only a space and a no-break space, 201 title
        // characters, a line break in the title, 1001 characters of notes, an end before the
        // start, a span one second over 93 days, a span reaching before 2000, and the largest int
        // as the version.
        List<Runnable> drafts = List.of(
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, " \u00a0", "", "event", "scheduled", NINE, ten),
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, "я".repeat(201), "", "event", "scheduled", NINE, ten),
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, "a\nb", "", "event", "scheduled", NINE, ten),
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, "T", "я".repeat(1001), "event", "scheduled", NINE, ten),
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, "T", "", "event", "scheduled", ten, NINE),
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, "T", "", "event", "scheduled", NINE, NINE.plusSeconds(93 * 86400 + 1)),
                () -> CalendarAgenda.Mutation.fromDraft("i", 0, "T", "", "event", "scheduled",
                        Instant.parse("1999-12-31T23:00:00Z"), Instant.parse("2000-01-01T01:00:00Z")),
                () -> CalendarAgenda.Mutation.fromDraft("i", Integer.MAX_VALUE, "T", "", "event", "scheduled", NINE, ten));
        for (Runnable draft : drafts) assertThrows(IllegalArgumentException.class, draft::run);
        // The limits themselves pass: 200 title characters, 1000 characters of notes and exactly
        // 93 days.
        CalendarAgenda.Mutation.fromDraft("i", 0, "я".repeat(200), "я".repeat(1000), "event", "scheduled",
                NINE, NINE.plusSeconds(93 * 86400));
    }

    @Test public void localTimesInAGapAreRefusedAndAnOverlapKeepsTheKnownInstant() {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // In Berlin the clocks jump from 02:00 to 03:00 on 2026-03-29, so 02:30 that day does not
        // exist and is refused.
        assertThrows(IllegalArgumentException.class,
                () -> CalendarAgenda.resolve(LocalDateTime.of(2026, 3, 29, 2, 30), berlin, null));
        LocalDateTime twice = LocalDateTime.of(2026, 10, 25, 2, 30);
        // On 2026-10-25, 02:30 happens twice, at 00:30Z (UTC+2) and at 01:30Z (UTC+1); with no
        // known instant the earlier one is chosen, and a known instant matching the later one is
        // kept.
        assertEquals(Instant.parse("2026-10-25T00:30:00Z"), CalendarAgenda.resolve(twice, berlin, null));
        Instant later = Instant.parse("2026-10-25T01:30:00Z");
        assertEquals(later, CalendarAgenda.resolve(twice, berlin, later));
    }

    @Test public void windowsRunFromLocalMidnightToLocalMidnight() {
        String path = MARCH.path("human", null);
        // Moscow is UTC+3, so March runs from 2026-02-28T21:00Z to 2026-03-31T21:00Z, with the
        // colons percent-encoded in the query.
        assertTrue(path, path.contains("from=2026-02-28T21%3A00%3A00.000Z&to=2026-03-31T21%3A00%3A00.000Z"));
        assertEquals("Март 2026", MARCH.title());
        // January 2000 starts at 1999-12-31T21:00Z in Moscow and is unsupported, while in UTC it
        // starts at 2000-01-01T00:00Z and is supported.
        assertFalse(new CalendarAgenda.Window(YearMonth.of(2000, 1), MOSCOW).supported());
        assertTrue(new CalendarAgenda.Window(YearMonth.of(2000, 1), ZoneId.of("UTC")).supported());
    }
}

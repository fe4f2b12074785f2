/*
 * Builds and checks the calendar data behind a month view. A Window turns a year-month and a time
 * zone into a half-open range of instants, which the list request path uses. readPage and
 * readDetail turn server JSON into Entry records and reject anything malformed with IOException.
 * Mutation.fromDraft checks user input; save then sends it with PUT, requires the returned entry
 * to echo every field with the version raised by one, and when the response is marked replayed it
 * reads the entry again with a GET.
 */
package ru.cyvalio.mobile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CalendarAgenda {
    private static final Locale RUSSIAN = Locale.forLanguageTag("ru");
    /**
     * appendInstant(3) always prints UTC with exactly three fraction digits and a trailing Z, so
     * window bounds and payload times share one textual form.
     */
    private static final DateTimeFormatter API_TIME =
            new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    /**
     * LLLL is the standalone month name, which gives the nominative form for a header; DAY uses
     * MMMM, the form that follows a day number.
     */
    private static final DateTimeFormatter MONTH =
            DateTimeFormatter.ofPattern("LLLL uuuu", RUSSIAN);
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEEE, d MMMM", RUSSIAN);
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("d MMM, HH:mm", RUSSIAN);
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("HH:mm", RUSSIAN);
    private static final Pattern ID =
            Pattern.compile("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * readPage accepts only cursors of 60 to 100 characters drawn from letters, digits, underscore
     * and hyphen.
     */
    private static final Pattern CURSOR = Pattern.compile("[A-Za-z0-9_-]{60,100}");
    /**
     * Strips only leading and trailing separators, whitespace and byte-order marks; inner spaces
     * are kept.
     */
    private static final Pattern TITLE_TRIM =
            Pattern.compile("^[\\p{Z}\\s\\uFEFF]+|[\\p{Z}\\s\\uFEFF]+$");
    private static final Pattern TITLE_CONTROL = Pattern.compile("\\p{Cc}");
    /**
     * Covers C0 and C1 control characters except tab, newline and carriage return, so notes may
     * span lines while titles, checked with TITLE_CONTROL, may not.
     */
    private static final Pattern NOTES_CONTROL =
            Pattern.compile("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f-\\x9f]");

    /**
     * start is inclusive and end exclusive, both at local midnight in zone.
     */
    record Window(YearMonth month, ZoneId zone) {
        private Instant start() {
            // For a UTC+3 zone this is 21:00 UTC on the last day of the previous month.
            return month.atDay(1).atStartOfDay(zone).toInstant();
        }

        private Instant end() {
            return month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant();
        }

        Window shift(int months) {
            return new Window(month.plusMonths(months), zone);
        }

        String title() {
            return capitalized(month.format(MONTH));
        }

        /**
         * Checked in UTC, so in a zone ahead of UTC a January 2000 window starts in 1999 and is
         * unsupported; these year bounds match the ones supportedRange applies to entries.
         */
        boolean supported() {
            return start().atOffset(ZoneOffset.UTC).getYear() >= 2000
                    && end().atOffset(ZoneOffset.UTC).getYear() <= 2099;
        }

        /**
         * domain goes in as given while the times and cursor are encoded; a null cursor requests
         * the first page.
         */
        String path(String domain, String cursor) {
            String result = "/api/calendar?domain=" + domain + "&from="
                    + Api.encode(API_TIME.format(start())) + "&to="
                    + Api.encode(API_TIME.format(end()));
            return cursor != null ? result + "&cursor=" + Api.encode(cursor) : result;
        }
    }

    record Entry(String id, String title, String notes, String kind, String status,
                 Instant start, Instant end, int version) {
        /**
         * An entry that began before this month but overlaps it is grouped under day 1, so it
         * still shows in the month.
         */
        LocalDate day(Window window) {
            LocalDate local = start.atZone(window.zone()).toLocalDate();
            LocalDate monthStart = window.month().atDay(1);
            return local.isBefore(monthStart) ? monthStart : local;
        }

        String time(ZoneId zone) {
            ZonedDateTime from = start.atZone(zone);
            ZonedDateTime to = end.atZone(zone);
            // When both ends fall on the same local day, only clock times show, as in "09:00 —
            // 10:30"; otherwise both ends carry the day and month.
            DateTimeFormatter pattern = from.toLocalDate().equals(to.toLocalDate())
                    ? CLOCK : DATE_TIME;
            return from.format(pattern) + " — " + to.format(pattern);
        }

        String kindLabel() {
            // Any kind other than "task" is labelled an event; readEntry admits only "event" and
            // "task".
            return kind.equals("task") ? "Задача" : "Событие";
        }

        String statusLabel() {
            return CalendarAgenda.statusLabel(status);
        }
    }

    record Page(List<Entry> items, String nextCursor) {}

    record Mutation(String id, String operationId, int version, String title, String notes,
                    String kind, String status, Instant start, Instant end) {
        static Mutation fromDraft(String id, int version, String rawTitle, String notes,
                                  String kind, String status, Instant start, Instant end) {
            // save requires the stored version to equal version + 1, which cannot be formed at
            // Integer.MAX_VALUE.
            if (version >= Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Эта версия записи больше не редактируется.");
            }
            String cleanTitle = cleanTitle(rawTitle);
            // Length is counted in code points, so a surrogate pair counts once; canEncode fails
            // on a lone surrogate.
            if (cleanTitle.isEmpty() || cleanTitle.codePointCount(
                    0, cleanTitle.length()) > 200
                    || TITLE_CONTROL.matcher(cleanTitle).find()
                    || !StandardCharsets.UTF_8.newEncoder()
                    .canEncode(cleanTitle)) {
                throw new IllegalArgumentException("Введите название до 200 символов.");
            }
            // The limit is in UTF-8 bytes, not characters: 1000 Cyrillic letters at 2 bytes each
            // already reach 2000.
            if (notes.getBytes(StandardCharsets.UTF_8).length > 2_000
                    || NOTES_CONTROL.matcher(notes).find()
                    || !StandardCharsets.UTF_8.newEncoder().canEncode(notes)) {
                throw new IllegalArgumentException(
                        "Сократите заметку до 2000 байт. Русская буква занимает 2 байта.");
            }
            if (!end.isAfter(start)) {
                throw new IllegalArgumentException("Окончание должно быть позже начала.");
            }
            if (!supportedRange(start, end)) {
                throw new IllegalArgumentException(
                        "Выберите даты с 2000 по 2099 год и период до 93 дней.");
            }
            // Each fromDraft call draws a new random operationId, so resending the same Mutation
            // repeats its id while a new draft gets a different one.
            return new Mutation(id, UUID.randomUUID().toString(), version, cleanTitle,
                    notes, kind, status, start, end);
        }

        JSONObject payload() throws JSONException {
            return new JSONObject()
                    .put("operationId", operationId)
                    .put("expectedVersion", version)
                    .put("title", title)
                    .put("notes", notes)
                    .put("kind", kind)
                    .put("status", status)
                    .put("startsAt", API_TIME.format(start))
                    .put("endsAt", API_TIME.format(end));
        }
    }

    static String dayLabel(LocalDate day) { return capitalized(day.format(DAY)); }

    static String statusLabel(String status) {
        // Any other value, including "scheduled", is shown as planned.
        return switch (status) {
            case "done" -> "Выполнено";
            case "cancelled" -> "Отменено";
            case "deleted" -> "Удалено";
            default -> "В плане";
        };
    }

    static String detailPath(String domain, String id) {
        return "/api/calendar/" + id + "?domain=" + domain;
    }

    static Page readPage(JSONObject root, String domain, Window window, String cursor)
            throws JSONException, IOException {
        JSONArray raw = root.getJSONArray("items");
        // The nextCursor key must be present even when its value is null, and a page may hold at
        // most 50 items.
        if (raw.length() > 50 || !root.has("nextCursor")) {
            throw new IOException("invalid calendar page");
        }
        String nextCursor = root.isNull("nextCursor")
                ? null : root.getString("nextCursor");
        // A cursor is accepted only on a full page of 50 and must differ from the one just used,
        // so paging cannot repeat the same request.
        if (nextCursor != null && (!CURSOR.matcher(nextCursor).matches()
                || nextCursor.equals(cursor) || raw.length() != 50)) {
            throw new IOException("invalid calendar cursor");
        }
        List<Entry> entries = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < raw.length(); i++) {
            Entry entry = readEntry(raw.getJSONObject(i), domain);
            // Entries with a duplicate id, a deleted status, or no overlap with the window (start
            // before window end and end after window start) fail the whole page instead of being
            // skipped.
            if (!ids.add(entry.id()) || entry.status().equals("deleted")
                    || !entry.start().isBefore(window.end())
                    || !entry.end().isAfter(window.start())) {
                throw new IOException("invalid calendar entry in page");
            }
            entries.add(entry);
        }
        return new Page(entries, nextCursor);
    }

    static Entry readDetail(JSONObject root, String domain, String expectedId)
            throws JSONException, IOException {
        Entry entry = readEntry(root.getJSONObject("entry"), domain);
        if (!entry.id().equals(expectedId)) {
            throw new IOException("invalid calendar detail");
        }
        return entry;
    }

    /**
     * The title comparison below holds because readEntry trims the returned title the same way
     * fromDraft trimmed the request; notes must come back byte for byte.
     */
    static Entry save(Api api, String domain, Mutation mutation)
            throws Exception {
        String path = detailPath(domain, mutation.id());
        JSONObject response = api.write("PUT", path, mutation.payload());
        Entry saved = readDetail(response, domain, mutation.id());
        // A version other than exactly one higher, such as version + 2, counts as a mismatch.
        if (saved.version() != mutation.version() + 1
                || !saved.title().equals(mutation.title())
                || !saved.notes().equals(mutation.notes())
                || !saved.kind().equals(mutation.kind())
                || !saved.status().equals(mutation.status())
                || !saved.start().equals(mutation.start())
                || !saved.end().equals(mutation.end())) {
            throw new IOException("calendar mutation did not match the request");
        }
        // A replayed response is followed by a fresh GET of the entry.
        return response.getBoolean("replayed")
                ? readDetail(api.get(path), domain, mutation.id()) : saved;
    }

    /**
     * previous is kept while it still reads as the same local time, so a time inside a repeated
     * hour is not moved to the other offset when other fields change.
     */
    static Instant resolve(LocalDateTime value, ZoneId zone, Instant previous) {
        if (previous != null && previous.atZone(zone).toLocalDateTime().equals(value)) {
            return previous;
        }
        List<ZoneOffset> offsets = zone.getRules().getValidOffsets(value);
        // An empty list means the local time falls in a gap, such as the hour skipped when clocks
        // go forward.
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException(
                    "Выберите время, которое существует в часовом поясе устройства.");
        }
        // In an overlap two offsets are valid; the first is the one in force before the
        // transition, which yields the earlier of the two instants.
        return value.toInstant(offsets.get(0));
    }

    private static String cleanTitle(String value) {
        return TITLE_TRIM.matcher(value).replaceAll("");
    }

    /**
     * A span of exactly 93 days passes, since the comparison is inclusive.
     */
    private static boolean supportedRange(Instant start, Instant end) {
        return start.atOffset(ZoneOffset.UTC).getYear() >= 2000
                && end.atOffset(ZoneOffset.UTC).getYear() <= 2099
                && Duration.between(start, end).compareTo(
                Duration.ofDays(93)) <= 0;
    }

    private static Entry readEntry(JSONObject value, String domain)
            throws JSONException, IOException {
        String id = value.getString("id");
        String title = cleanTitle(value.getString("title"));
        String kind = value.getString("kind");
        String status = value.getString("status");
        Instant start = Instant.parse(value.getString("startsAt"));
        Instant end = Instant.parse(value.getString("endsAt"));
        int version = value.getInt("version");
        // Ids must have the hyphenated UUID shape, the entry must belong to the requested domain,
        // and "done" is allowed only for tasks.
        if (!ID.matcher(id).matches()
                || !domain.equals(value.getString("domain"))
                || title.isEmpty()
                || (!kind.equals("event") && !kind.equals("task"))
                || (!status.equals("scheduled") && !status.equals("cancelled")
                && !status.equals("deleted") && (!status.equals("done")
                || !kind.equals("task")))
                || version < 1 || !end.isAfter(start)
                || !supportedRange(start, end)) {
            throw new IOException("invalid calendar entry");
        }
        // Notes are taken as sent, with none of the checks applied to the title.
        return new Entry(id, title, value.getString("notes"), kind, status, start,
                end, version);
    }

    private static String capitalized(String value) {
        // Only the first UTF-16 unit is uppercased; an empty string would throw, but formatted
        // month and day names always have text.
        return value.substring(0, 1).toUpperCase(RUSSIAN) + value.substring(1);
    }

    private CalendarAgenda() {}
}

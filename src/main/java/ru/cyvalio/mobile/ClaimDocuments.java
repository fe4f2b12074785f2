/*
 * Fetches and checks the caller's professional claim for a domain, and turns an uploaded document
 * stream into a Selected whose media type comes from the file's leading bytes and whose file name
 * is cleaned or replaced. read buffers the stream up to MAX_BYTES, picks the type from a content
 * signature, then hands off to selected, which keeps the given name only if it passes every check.
 * Otherwise the name becomes the kind's slug plus the detected extension. Claim builds the
 * document endpoint paths for a claim.
 */
package ru.cyvalio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ClaimDocuments {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; read fails only when a chunk would go past this, so a
     * file of exactly this size is accepted.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * read relies on this order: index 0 is PDF, 1 is JPEG, 2 is PNG.
     */
    static final String[] MEDIA_TYPES = {"application/pdf", "image/jpeg", "image/png"};
    /**
     * Only lowercase hex in 8-4-4-4-12 groups matches, so an uppercase id makes ownClaim throw.
     */
    private static final Pattern ID = Pattern.compile("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    private static final Pattern EDGE_SPACE = Pattern.compile("^[\\p{Zs}\\t-\\r\\x{2028}\\x{2029}\\x{feff}]+|[\\p{Zs}\\t-\\r\\x{2028}\\x{2029}\\x{feff}]+$");
    /**
     * One match anywhere rejects the name: a control, format or surrogate char, a path or wildcard
     * char, or a trailing dot such as "scan.pdf.".
     */
    private static final Pattern UNSAFE_NAME = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Cs}\\\\/:*?\"<>|]|[.]$");
    /**
     * Case-insensitive, either alone or followed by a dot, so "CON", "con.pdf" and "Lpt1.png" all
     * match, but "console.pdf" does not.
     */
    private static final Pattern DOS_NAME = Pattern.compile("(?i)^(con|prn|aux|nul|com[1-9¹²³]|lpt[1-9¹²³])(?:\\.|$)");

    enum Kind {
        DIPLOMA("diploma", "Диплом"),
        ACCREDITATION("accreditation", "Аккредитация"),
        EMPLOYMENT("employment", "Документ о работе");
        final String slug;
        final String label;
        Kind(String slug, String label) { this.slug = slug; this.label = label; }
    }

    record Claim(String id, String domain, int version, String status) {
        /**
         * status must be non-null, because equals is called on it.
         */
        boolean editable() { return status.equals("draft") || status.equals("needs_changes"); }
        /**
         * With kind null this gives "/api/professional-claims/<id>/documents?domain=<domain>", and
         * DIPLOMA inserts "/diploma" before the query; domain is appended as given.
         */
        String documentsPath(Kind kind) {
            return "/api/professional-claims/" + id + "/documents"
                + (kind == null ? "" : "/" + kind.slug) + "?domain=" + domain;
        }
    }

    record Pick(Claim claim, Kind kind, Api.Session owner) {}

    record Selected(String name, String mediaType, byte[] bytes) {}

    private ClaimDocuments() {}

    /**
     * Returns null when the response has no claim object. It throws when the id format, the echoed
     * domain or a positive version fails, and missing fields throw from getString or getInt.
     */
    static Claim ownClaim(Api api, String domain) throws Exception {
        JSONObject claim = api.get("/api/professional-claims?domain=" + domain).optJSONObject("claim");
        if (claim == null) return null;
        String id = claim.getString("id");
        int version = claim.getInt("version");
        if (!ID.matcher(id).matches() || !domain.equals(claim.getString("domain")) || version <= 0) {
            throw new IOException("invalid claim");
        }
        return new Claim(id, domain, version, claim.getString("status"));
    }

    static Selected read(InputStream input, String name, Kind kind) throws IOException {
        if (input == null) throw new IOException("document unavailable");
        var output = new ByteArrayOutputStream();
        var chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1; ) {
            // Comparing the chunk against the remaining room avoids adding up sizes. For example,
            // with 2,097,000 bytes already buffered, a full 8192-byte chunk exceeds the 152 left
            // and fails with 413.
            if (count > MAX_BYTES - output.size()) {
                throw new Api.Failure(413, "file_too_large");
            }
            output.write(chunk, 0, count);
        }
        byte[] bytes = output.toByteArray();
        // Only the content picks the type, never the name; empty or short input matches no
        // signature and ends in 415.
        if (startsWith(bytes, '%', 'P', 'D', 'F', '-')) return selected(name, kind, bytes, MEDIA_TYPES[0], ".pdf");
        if (startsWith(bytes, 0xff, 0xd8, 0xff)) return selected(name, kind, bytes, MEDIA_TYPES[1], ".jpg");
        if (!startsWith(bytes, 0x89, 'P', 'N', 'G', 13, 10, 26, 10)) {
            throw new Api.Failure(415, "unsupported_media_type");
        }
        return selected(name, kind, bytes, MEDIA_TYPES[2], ".png");
    }

    private static Selected selected(String name, Kind kind, byte[] bytes, String mediaType, String extension) {
        // A null name becomes "", which never ends with the extension, so it always falls back to
        // the slug name.
        String value = name == null ? "" : EDGE_SPACE.matcher(Normalizer.normalize(name, Normalizer.Form.NFC)).replaceAll("");
        String lower = value.toLowerCase(Locale.ROOT);
        // The check ignores case, and ".jpeg" is also accepted for JPEG, so "Photo.JPEG" keeps its
        // name while "report.png" holding PDF bytes becomes e.g. "diploma.pdf".
        boolean supported = lower.endsWith(extension)
            || extension.equals(".jpg") && lower.endsWith(".jpeg");
        if (!supported || UNSAFE_NAME.matcher(value).find() || DOS_NAME.matcher(value).find()
                || value.getBytes(StandardCharsets.UTF_8).length > 120) {
            value = kind.slug + extension;
        }
        return new Selected(value, mediaType, bytes);
    }

    private static boolean startsWith(byte[] bytes, int... values) {
        if (bytes.length < values.length) return false;
        for (int i = 0; i < values.length; i += 1) {
            // Bytes are widened unsigned so that table entries like 0xff match the signed byte -1.
            if (Byte.toUnsignedInt(bytes[i]) != values[i]) return false;
        }
        return true;
    }
}

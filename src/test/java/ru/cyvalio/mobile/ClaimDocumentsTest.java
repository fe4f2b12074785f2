/*
 * Checks ClaimDocuments.read, which turns a stream into a Selected file with a media type, bytes
 * and a name. It also checks Api.writeClaimDocument, which uploads that file for a Pick and
 * compares the server's receipt with what was sent. read reports refusals as an Api.Failure
 * carrying an HTTP status, while a receipt that differs surfaces as an IOException.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** ClaimDocuments.read's detection, cap and name rules, and writeClaimDocument's checks. */
public class ClaimDocumentsTest {
    private static final byte[] PDF = "%PDF-1.4".getBytes();
    /**
     * Leading bytes that read maps to image/jpeg and image/png, as the first test asserts.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    /**
     * Every read here is for the diploma kind, so every fallback name starts with diploma.
     */
    private static ClaimDocuments.Selected read(byte[] bytes, String name) throws IOException {
        return ClaimDocuments.read(new ByteArrayInputStream(bytes), name, ClaimDocuments.Kind.DIPLOMA);
    }

    @Test public void theTypeComesFromTheBytesAndTheSizeIsCapped() throws Exception {
        assertEquals("application/pdf", read(PDF, "a.pdf").mediaType());
        assertEquals("image/jpeg", read(JPEG, "a.jpg").mediaType());
        assertEquals("image/png", read(PNG, "a.png").mediaType());
        // The type comes from the content, not the name: GIF bytes named .pdf and an empty stream
        // both give 415. A file of exactly MAX_BYTES is kept whole, while one byte more gives 413.
        assertEquals(415, assertThrows(Api.Failure.class, () -> read("GIF89a".getBytes(), "a.pdf")).status);
        assertEquals(415, assertThrows(Api.Failure.class, () -> read(new byte[0], "a.pdf")).status);
        byte[] full = Arrays.copyOf(PDF, ClaimDocuments.MAX_BYTES);
        assertEquals(ClaimDocuments.MAX_BYTES, read(full, "a.pdf").bytes().length);
        assertEquals(413, assertThrows(Api.Failure.class, () -> read(Arrays.copyOf(PDF, ClaimDocuments.MAX_BYTES + 1), "a.pdf")).status);
    }

    @Test public void unsafeReservedLongOrMismatchedNamesFallBackToTheKind() throws Exception {
        // Names are trimmed, including a no-break space, and keep their case; console is allowed
        // even though it begins with con.
        assertEquals("scan.pdf", read(PDF, " scan.pdf\u00a0").name());
        assertEquals("Photo.JPEG", read(JPEG, "Photo.JPEG").name());
        assertEquals("console.pdf", read(PDF, "console.pdf").name());
        // Path separators, a colon, a bidirectional override, reserved device names in any case, a
        // 63-character name, an extension that disagrees with the bytes, and null all fall back to
        // the kind plus the detected extension.
        for (String name : new String[] {"a/b.pdf", "a:b.pdf", "bad\u202e.pdf", "con.pdf", "LPT1.pdf",
                "я".repeat(59) + ".pdf", "report.png", null}) {
            assertEquals(String.valueOf(name), "diploma.pdf", read(PDF, name).name());
        }
    }

    @Test public void anUploadNeedsItsSessionAndAnEchoOfTheFile() throws Exception {
        ScriptedTransport server = new ScriptedTransport();
        Api api = ScriptedTransport.signedIn(server);
        ClaimDocuments.Claim claim = new ClaimDocuments.Claim("00000000-0000-4000-8000-000000000001", "human", 3, "draft");
        ClaimDocuments.Pick pick = new ClaimDocuments.Pick(claim, ClaimDocuments.Kind.DIPLOMA, api.session());
        ClaimDocuments.Selected file = read(PDF, "a.pdf");
        // The receipt must echo the kind, name, media type and size; 8 is the length of %PDF-1.4,
        // and each wrong receipt changes one of these four.
        String receipt = "{\"file\":{\"kind\":\"diploma\",\"name\":\"a.pdf\",\"mediaType\":\"application/pdf\",\"size\":8}}";
        server.answer(200, receipt);
        api.writeClaimDocument(pick, file);
        for (String wrong : List.of(receipt.replace("diploma", "employment"), receipt.replace("a.pdf", "b.pdf"),
                receipt.replace("application/pdf", "image/png"), receipt.replace(":8", ":9"))) {
            server.answer(200, wrong);
            assertThrows(wrong, IOException.class, () -> api.writeClaimDocument(pick, file));
        }
        server.calls.clear();
        // A Pick holding a session other than the Api's current one fails with session_changed
        // before any request is made.
        assertEquals("session_changed", assertThrows(Api.Failure.class, () -> api.writeClaimDocument(
                new ClaimDocuments.Pick(claim, ClaimDocuments.Kind.DIPLOMA,
                        new Api.Session(ScriptedTransport.ID, "a@b.c", "verified", "cd".repeat(32))), file)).code);
        assertEquals(List.of(), server.calls);
    }
}

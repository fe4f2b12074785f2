/*
 * Uploads claim documents through the specialty check screen under Robolectric. pick answers the
 * system document picker with an in-memory content URI whose name comes from a cursor. The test
 * then checks the screen's message, and through the API the claim's version and its stored
 * documents.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest {
    private final int[] requests = new int[1];

    /** Answers the system picker with a document named name holding content. */
    private static void pick(MainActivity activity, String kind, String name, String content) throws Exception {
        // The kind's button must start an ACTION_OPEN_DOCUMENT picker limited to
        // ClaimDocuments.MEDIA_TYPES.
        Screens.click(activity, kind);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(ClaimDocuments.MEDIA_TYPES, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The URI only has to differ between names; ISO-8859-1 turns each character of the content
        // into one byte.
        Uri uri = Uri.parse("content://documents/" + name.hashCode());
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
        // Every column query returns name, so whatever column the activity asks for yields the
        // picked file's name.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return name; }
            @Override public void close() {}
        });
        // Returning RESULT_OK with the URI hands the pick back to the activity; settle lets the
        // upload finish before the screen is read.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.settle();
    }

    @Test public void uploadsADocumentPerKindAndRefusesOtherTypes() throws Exception {
        StubServer server = Screens.server(requests);
        // The server starts with a draft claim for the signed-in user.
        server.addClaim(Screens.self, "draft");
        MainActivity activity = Screens.signedIn();
        Screens.click(activity, "Проверка специальности");
        assertTrue(Screens.texts(activity).contains("Статус заявки: draft"));
        pick(activity, "Диплом", "Диплом Анны.pdf", "%PDF-1.7\n%test\n");
        assertTrue(Screens.texts(activity).contains("Документ «Диплом Анны.pdf» сохранён: Диплом."));
        ClaimDocuments.Claim claim = ClaimDocuments.ownClaim(MainActivity.api, Api.DOMAIN);
        // After one upload the claim reads version 2, and its first document has the picked kind
        // and name.
        assertEquals(2, claim.version());
        JSONObject stored = MainActivity.api.get(claim.documentsPath(null)).getJSONArray("documents").getJSONObject(0);
        assertEquals("diploma", stored.getString("kind"));
        assertEquals("Диплом Анны.pdf", stored.getString("name"));

        // A plain text file is refused with the type message, and the claim stays at version 2, so
        // nothing was written.
        pick(activity, "Аккредитация", "notes.txt", "plain text");
        assertTrue(Screens.texts(activity).contains("Подходят только PDF, JPEG и PNG."));
        assertEquals(2, ClaimDocuments.ownClaim(MainActivity.api, Api.DOMAIN).version());
    }
}

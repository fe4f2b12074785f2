/*
 * Plain JUnit tests of VideoConsultAccess's static checks. They cover which URLs count as the
 * origin's pages, the consume path, the bare origin or allowed resources; which WebView capture
 * requests map to Android permissions; and what a Grant accepts. The last test runs
 * Api.prepareWebWorkspace over ScriptedTransport, so it can see whether a request was made and
 * what body it carried.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.webkit.PermissionRequest;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;

/** VideoConsultAccess' URL classifiers, permissions and grants, and prepareWebWorkspace's checks. */
public class VideoConsultAccessTest {
    /**
     * Host part of Api.ORIGIN, used to build URLs that differ from a valid page in a single
     * respect.
     */
    private static final String HOST = URI.create(Api.ORIGIN).getHost();
    private static final String TOKEN = ScriptedTransport.TOKEN;

    @Test public void onlyTheOriginsOwnPagesPassTheClassifiers() {
        assertTrue(VideoConsultAccess.isPage(Api.ORIGIN + "/account/?domain=human#top"));
        assertTrue(VideoConsultAccess.isPage("https://" + HOST + ":443/account/"));
        // Each rejected URL changes one thing from a valid page: a path without the trailing
        // slash, http, another port, user info, the host as a prefix of a longer host, another
        // host, an unparsable string, and null. The explicit port 443 above passes because it is
        // https's default.
        for (String url : new String[] {Api.ORIGIN + "/account", "http://" + HOST + "/account/",
                "https://" + HOST + ":8443/account/", "https://user@" + HOST + "/account/",
                "https://" + HOST + ".example.org/account/", "https://example.org/account/", "not a url", null}) {
            assertFalse(url, VideoConsultAccess.isPage(url));
        }
        assertTrue(VideoConsultAccess.isConsume(Api.ORIGIN + VideoConsultAccess.CONSUME_PATH));
        // Any query string disqualifies the consume URL.
        assertFalse(VideoConsultAccess.isConsume(Api.ORIGIN + VideoConsultAccess.CONSUME_PATH + "?grant=x"));
        assertTrue(VideoConsultAccess.isOrigin(Api.ORIGIN + "/"));
        assertFalse(VideoConsultAccess.isOrigin(Api.ORIGIN + "/account/"));
        assertTrue(VideoConsultAccess.isResource(Api.ORIGIN + "/static/app.js"));
        // WebSocket URLs on the origin's host count as resources only under the media path; the
        // next line's other path is refused.
        assertTrue(VideoConsultAccess.isResource("wss://" + HOST + "/media/livekit/rtc"));
        assertFalse(VideoConsultAccess.isResource("wss://" + HOST + "/socket"));
    }

    @Test public void onlyOneOrTwoDistinctCaptureResourcesMapToPermissions() {
        // Video plus audio capture gives camera then record-audio. Null, an empty array, an
        // unmapped resource, one resource twice and a third entry each give null.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                VideoConsultAccess.requiredPermissions(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE}));
        for (String[] resources : new String[][] {null, {}, {PermissionRequest.RESOURCE_MIDI_SYSEX},
                {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE},
                {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE, "x"}}) {
            assertNull(VideoConsultAccess.requiredPermissions(resources));
        }
    }

    @Test public void grantsNeedWellFormedTokensTheHumanDomainAndADestination() {
        VideoConsultAccess.Destination groups = VideoConsultAccess.Destination.GROUPS;
        // A valid grant, which passes by not throwing: two 43-character tokens, the human domain
        // and a destination.
        new VideoConsultAccess.Grant(TOKEN, TOKEN, "human", groups);
        // One character too long.
        assertThrows(IllegalArgumentException.class, () -> new VideoConsultAccess.Grant(TOKEN + "A", TOKEN, "human", groups));
        // '+' lies outside the URL-safe base64 alphabet the tokens use.
        assertThrows(IllegalArgumentException.class, () -> new VideoConsultAccess.Grant(TOKEN, TOKEN.replace('A', '+'), "human", groups));
        assertThrows(IllegalArgumentException.class, () -> new VideoConsultAccess.Grant(TOKEN, TOKEN, "veterinary", groups));
        assertThrows(IllegalArgumentException.class, () -> new VideoConsultAccess.Grant(TOKEN, TOKEN, "human", null));
    }

    @Test public void aWorkspaceNeedsTheHumanDomainAndAResourceOnlyWhereOneBelongs() throws Exception {
        ScriptedTransport server = new ScriptedTransport();
        Api api = ScriptedTransport.signedIn(server);
        // Drops the login calls, so the later check sees only calls made by prepareWebWorkspace.
        server.calls.clear();
        // An uppercase UUID, which the request body must carry lowercased.
        String id = "ABCDEF01-0000-4000-8000-000000000001";
        assertEquals("invalid direction", assertThrows(IOException.class,
                () -> api.prepareWebWorkspace("veterinary", VideoConsultAccess.Destination.ACCOUNT, null)).getMessage());
        assertEquals("invalid workspace resource", assertThrows(IOException.class,
                () -> api.prepareWebWorkspace("human", VideoConsultAccess.Destination.GROUPS, "chat-1")).getMessage());
        assertEquals("destination has no resource", assertThrows(IOException.class,
                () -> api.prepareWebWorkspace("human", VideoConsultAccess.Destination.CALENDAR, id)).getMessage());
        // All three refusals happen before any request is sent.
        assertTrue(server.calls.isEmpty());

        // The transport returns this scripted answer for the next non-csrf call, which is the
        // grant request.
        server.answer(200, "{\"grant\":\"" + TOKEN + "\"}");
        VideoConsultAccess.Grant grant = api.prepareWebWorkspace("human", VideoConsultAccess.Destination.GROUPS, id);
        JSONObject sent = new JSONObject(server.bodies.get(server.bodies.size() - 1));
        assertEquals(id.toLowerCase(), sent.getString("groupId"));
        // The request carries only the hash of the nonce; the grant returned to the caller keeps
        // the nonce itself.
        assertEquals(VideoConsultAccess.nonceHash(grant.nonce()), sent.getString("nonceHash"));
    }
}

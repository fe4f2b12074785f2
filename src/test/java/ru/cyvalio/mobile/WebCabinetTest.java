/*
 * A Robolectric test that opening a chat in the web cabinet goes through a one-time grant. The app
 * posts the grant to the consume path with a binder cookie, and StubServer accepts it once and
 * answers with the chat's location. The cabinet's WebViewClient then lets the origin's own
 * requests through, refusing or overriding others. PostRecorder captures WebView.postUrl so the
 * test can replay the posted form against StubServer itself.
 */
package ru.cyvalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebCabinetTest.PostRecorder.class)
public class WebCabinetTest {
    private final int[] requests = new int[1];

    /** Robolectric's WebView with postUrl recorded. */
    @Implements(WebView.class)
    public static class PostRecorder extends ShadowWebView {
        /**
         * Static so the test can read what the activity's WebView posted; each postUrl call
         * overwrites both fields.
         */
        static String url;
        static byte[] data;

        @Implementation protected void postUrl(String url, byte[] data) {
            PostRecorder.url = url;
            PostRecorder.data = data;
        }
    }

    /**
     * A fixed request where only the URL, the method and the main-frame flag vary, for calling the
     * client's hooks directly.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void opensAChatInTheCabinetThroughAOneTimeGrant() throws Exception {
        StubServer server = Screens.server(requests);
        Api boris = Screens.peer(server, "boris@example.org", "Борис");
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        MainActivity activity = Screens.signedIn();
        // The group-chats entry starts VideoConsultActivity instead of opening a screen in the
        // app.
        Screens.click(activity, "Групповые чаты");
        assertEquals(VideoConsultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The signed-in account creates the chat, so it is active in it; StubServer issues a room
        // grant for a group only to an active member.
        GroupChats.Summary chat = GroupChats.create(MainActivity.api, Api.DOMAIN, new GroupChats.CreateOperation(
                UUID.randomUUID().toString(), "Консилиум", List.of(boris.session().id())));
        Screens.click(activity, "Группы");
        Screens.click(activity, "Консилиум");
        Screens.click(activity, "Открыть в веб-кабинете");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Launching the room with the started intent is what sets the binder cookie and posts the
        // grant form checked below.
        VideoConsultActivity room = Robolectric.buildActivity(VideoConsultActivity.class, intent).setup().get();

        String consume = Api.ORIGIN + VideoConsultAccess.CONSUME_PATH;
        String cookie = CookieManager.getInstance().getCookie(Api.ORIGIN);
        assertTrue(cookie, cookie.startsWith(VideoConsultAccess.BINDER_COOKIE + "="));
        assertEquals(consume, PostRecorder.url);
        String form = new String(PostRecorder.data, StandardCharsets.US_ASCII);
        // Replays the WebView's post by hand with the cookie the activity set. StubServer removes
        // the grant and compares the hash of the cookie's nonce with the hash stored at issue.
        Api.Request post = new Api.Request("POST", VideoConsultAccess.CONSUME_PATH, Map.of("Cookie", cookie), form, null);
        Api.Response accepted = server.exchange(post);
        assertEquals(200, accepted.status());
        // The answer's location names the group-chats section and this chat's id.
        assertTrue(accepted.body(), accepted.body().contains("section=group-chats&group=" + chat.id()));
        // The first use removed the grant, so the same post is refused with 403.
        assertEquals(403, server.exchange(post).status());

        WebView web = (WebView) Screens.views(room).stream().filter(view -> view instanceof WebView).findFirst().get();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Null lets the WebView load the request itself, as for the consume post and the origin's
        // account page.
        assertNull(client.shouldInterceptRequest(web, request(consume, "POST", true)));
        assertNull(client.shouldInterceptRequest(web, request(Api.ORIGIN + "/account/?section=group-chats", "GET", true)));
        // A page on another host gets a 403 response in place of its content.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://example.org/account/", "GET", true)).getStatusCode());
        // Returning true keeps the WebView from navigating to the foreign page.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", "GET", true)));
    }
}

/*
 * Opens a web account page for a video consultation inside a locked-down WebView and hands it a
 * one-time grant carried from the caller. open packs the grant into Intent extras, and onCreate
 * builds the UI, wipes WebView storage and cookies, then openWithGrant sets a short-lived room
 * cookie and POSTs the grant to the consume endpoint. AccountNavigation only lets through pages
 * and resources that VideoConsultAccess accepts, plus that one POST while awaitingGrant is set.
 * CapturePermissions links page camera and microphone requests to Android runtime permissions.
 * Every failure and onStop go through releaseBrowser, which destroys the WebView and clears its
 * data only once.
 */
package ru.cyvalio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public final class VideoConsultActivity extends Activity {
  private static final String DIRECTION = "direction";
  private static final String GRANT = "grant";
  private static final String NONCE = "nonce";
  private static final String DESTINATION = "destination";
  private static final String CHECK_ENCRYPTED_MEDIA =
      "Boolean(window.isSecureContext && window.crypto && window.crypto.subtle &&\n" +
      "  typeof window.Worker === \"function\" && typeof window.RTCPeerConnection === \"function\" &&\n" +
      "  (typeof window.RTCRtpScriptTransform === \"function\" ||\n" +
      "    (typeof window.RTCRtpSender === \"function\" &&\n" +
      "      typeof window.RTCRtpSender.prototype.createEncodedStreams === \"function\")))\n";
  private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
  private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
  private static final int REQUEST_CAPTURE = 201;
  private static boolean webProcessConfigured;
  private WebView browser;
  private CookieManager cookies;
  private TextView status;
  private PermissionRequest capture;
  private boolean visible, closing;
  /**
   * Written on the UI thread and read from shouldInterceptRequest, which WebView calls on a
   * background thread, hence volatile.
   */
  private volatile boolean awaitingGrant;
  private VideoConsultAccess.Destination destination;

  static void open(Activity host, VideoConsultAccess.Grant grant) {
    // The domain is stored under the DIRECTION key, and the destination is passed by its enum name
    // so that onCreate can rebuild it with valueOf.
    host.startActivity(new Intent(host, VideoConsultActivity.class)
        .putExtra(DIRECTION, grant.domain())
        .putExtra(GRANT, grant.grant())
        .putExtra(NONCE, grant.nonce())
        .putExtra(DESTINATION, grant.destination().name()));
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    String domain = getIntent().getStringExtra(DIRECTION);
    String credential = getIntent().getStringExtra(GRANT);
    String nonce = getIntent().getStringExtra(NONCE);
    // Once read, the grant and nonce are removed from the Intent so that later getIntent reads in
    // this instance no longer hold them.
    getIntent().removeExtra(GRANT);
    getIntent().removeExtra(NONCE);
    // FLAG_SECURE keeps the consultation out of screenshots and the recents preview; the
    // keep-screen-on flag is cleared again in releaseBrowser.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
    }
    Ui ui = new Ui(this);
    LinearLayout root = ui.column(); root.setBackgroundColor(ui.canvas());
    // The decor no longer fits system windows on R and later, so the root pads itself; the bottom
    // padding is the larger of the bar and keyboard insets, for example 48 and 300 gives 300, so
    // the keyboard never covers the page.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets system = insets.getInsets(WindowInsets.Type.systemBars() |
            WindowInsets.Type.displayCutout());
        Insets input = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(system.left, system.top, system.right, Math.max(system.bottom, input.bottom));
      }
      return insets;
    });
    LinearLayout header = ui.row(); ui.pad(header, 12, 4, 12, 4);
    TextView title = ui.text("Веб-кабинет", 17, Ui.INK, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
    header.addView(ui.button("Назад", false, Ui.Icon.BACK, null, this::finish));
    ui.add(root, header, 0); ui.rule(root);
    status = ui.text("Открываем кабинет ДокНет…", 14, Ui.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.pad(status, 12, 8, 12, 8); ui.add(root, status, 0);
    setContentView(root); root.requestApplyInsets();
    VideoConsultAccess.Grant grant;
    try {
      String requestedDestination = getIntent().getStringExtra(DESTINATION);
      // An unknown destination name makes valueOf throw IllegalArgumentException, and the catch
      // below shows the expired-entry message.
      destination = requestedDestination == null ? null :
          VideoConsultAccess.Destination.valueOf(requestedDestination);
      grant = new VideoConsultAccess.Grant(credential, nonce, domain, destination);
      title.setText(destination.title);
    } catch (IllegalArgumentException error) {
      // showFailure works before any WebView exists: releaseBrowser sets closing and finds browser
      // and cookies still null.
      showFailure("Время для входа истекло. Вернитесь назад и откройте раздел снова."); return;
    }
    try {
      if (WebView.getCurrentWebViewPackage() == null) {
        showFailure("Встроенный браузер недоступен. Включите или обновите Android System WebView.");
        return;
      }
      // setDataDirectorySuffix may only be set once per process and before the first WebView is
      // created, so this static flag makes sure later activities skip it.
      if (!webProcessConfigured) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
          WebView.setDataDirectorySuffix("video-consultation");
        WebView.setWebContentsDebuggingEnabled(false);
        webProcessConfigured = true;
      }
      // Saved state is disabled so a recreated activity does not restore a page or history that
      // included the grant.
      browser = new WebView(this); browser.setSaveEnabled(false);
      browser.setBackgroundColor(ui.canvas());
      configureBrowser(browser);
      root.addView(browser, new LinearLayout.LayoutParams(MATCH, 0, 1));
      cookies = CookieManager.getInstance();
      // Storage and cookies are wiped before the grant is used; the page loads only inside the
      // removal callback, and only if the activity was not closed while waiting.
      cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(browser, false);
      WebStorage.getInstance().deleteAllData();
      cookies.removeAllCookies(removed -> {
        if (!closing && browser != null && !isFinishing()) openWithGrant(grant);
      });
    } catch (RuntimeException error) {
      showFailure("Встроенный браузер недоступен. Обновите Android System WebView и откройте комнату снова.");
    }
  }

  private void openWithGrant(VideoConsultAccess.Grant grant) {
    // The room cookie must be stored before the grant is posted.
    String cookie = VideoConsultAccess.BINDER_COOKIE + "=" + grant.nonce() +
        "; Path=/; Secure; HttpOnly; SameSite=None; Max-Age=40";
    cookies.setCookie(Api.ORIGIN, cookie, saved -> {
      if (closing || browser == null || isFinishing()) return;
      if (!Boolean.TRUE.equals(saved)) {
        showFailure("Не удалось открыть раздел через общий аккаунт. Откройте его снова.");
        return;
      }
      // Setting awaitingGrant before postUrl is what lets isGrantRequest and onPageStarted accept
      // the consume POST in the main frame.
      awaitingGrant = true;
      // postUrl sends the bytes as a form-encoded body with the single field grant.
      byte[] credential = ("grant=" + grant.grant()).getBytes(StandardCharsets.US_ASCII);
      browser.postUrl(Api.ORIGIN + VideoConsultAccess.CONSUME_PATH, credential);
    });
  }

  private void configureBrowser(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // No cache, no file or content access and no popups, so nothing outside the filters in
    // AccountNavigation can load.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false); settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSafeBrowsingEnabled(true);
    view.setWebViewClient(new AccountNavigation());
    view.setWebChromeClient(new CapturePermissions());
  }

  private boolean canCapture(PermissionRequest request) {
    // Checked both when a page asks and again after the system dialog, because the page or
    // visibility may have changed in between.
    return visible && !closing && browser != null && request.getOrigin() != null &&
        VideoConsultAccess.isOrigin(request.getOrigin().toString()) &&
        VideoConsultAccess.isPage(browser.getUrl());
  }

  private final class CapturePermissions extends WebChromeClient {
    @Override public void onPermissionRequest(PermissionRequest request) {
      String[] requested = request.getResources();
      String[] required = VideoConsultAccess.requiredPermissions(requested);
      // Only one capture request may be pending at a time; a second one is denied while the first
      // waits for the system dialog.
      if (!canCapture(request) || required == null || capture != null) {
        request.deny(); return;
      }
      ArrayList<String> missing = new ArrayList<>(required.length);
      for (String permission : required)
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
          missing.add(permission);
      if (missing.isEmpty()) {
        // All of the requested resources are granted, but only after every runtime permission that
        // they need is held.
        request.grant(requested); return;
      }
      capture = request;
      requestPermissions(missing.toArray(new String[0]), REQUEST_CAPTURE);
    }

    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
      if (capture == request) capture = null;
    }
  }

  /**
   * Results are rechecked with checkSelfPermission rather than read from the array; an empty
   * results array means the dialog was cancelled, so the request is denied.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode != REQUEST_CAPTURE || capture == null) return;
    // The pending request is taken and cleared first, so every path below answers it exactly once.
    PermissionRequest request = capture; capture = null;
    String[] requested = request.getResources();
    String[] required = VideoConsultAccess.requiredPermissions(requested);
    if (!canCapture(request) || required == null || results.length == 0) {
      request.deny(); return;
    }
    for (String permission : required) {
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        request.deny(); return;
      }
    }
    request.grant(requested);
  }

  private final class AccountNavigation extends WebViewClient {
    private boolean isGrantRequest(WebResourceRequest request, String url) {
      return awaitingGrant && "POST".equals(request.getMethod()) && VideoConsultAccess.isConsume(url);
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      // Returning true cancels the navigation: the main frame accepts allowed pages and the
      // pending grant POST, and subframes accept only allowed resources.
      return request.isForMainFrame() ? !VideoConsultAccess.isPage(url) && !isGrantRequest(request, url) :
          !VideoConsultAccess.isResource(url);
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view,
        WebResourceRequest request) {
      String url = request.getUrl().toString();
      boolean allowed = request.isForMainFrame() ? VideoConsultAccess.isPage(url) ||
          isGrantRequest(request, url) : VideoConsultAccess.isResource(url);
      // Returning null lets WebView fetch normally; anything else gets an empty 403 marked
      // no-store, so it is never cached.
      if (allowed) return null;
      return new WebResourceResponse("text/plain", "UTF-8",
          HttpURLConnection.HTTP_FORBIDDEN, "Forbidden",
          Collections.singletonMap("Cache-Control", "no-store"),
          new ByteArrayInputStream(new byte[0]));
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      // Checks the URL as the load starts, which catches redirects that did not pass through
      // shouldOverrideUrlLoading.
      if (view == browser && !VideoConsultAccess.isPage(url) &&
          !(awaitingGrant && VideoConsultAccess.isConsume(url))) {
        view.stopLoading();
        showFailure("Этот адрес недоступен в видеокомнате.");
      }
    }

    @Override public void onPageCommitVisible(WebView view, String url) {
      if (view != browser || !VideoConsultAccess.isPage(url)) return;
      // The first allowed page after the grant ends the grant phase, and clearing history stops
      // Back from returning to the consume POST.
      if (awaitingGrant) { awaitingGrant = false; view.clearHistory(); }
      if (destination != VideoConsultAccess.Destination.COMMUNITIES) {
        status.setVisibility(View.GONE); return;
      }
      // The script evaluates to a JSON boolean, so result is the string true or false; the
      // callback rechecks browser because the WebView may have been released meanwhile.
      view.evaluateJavascript(CHECK_ENCRYPTED_MEDIA, result -> {
        if (view != browser || !VideoConsultAccess.isPage(view.getUrl())) return;
        if ("false".equals(result)) {
          status.setText("Для зашифрованных звонков обновите Android System WebView.");
          status.setVisibility(View.VISIBLE);
        } else {
          status.setVisibility(View.GONE);
        }
      });
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request,
        WebResourceError error) {
      // Only main-frame errors fail the room; a failing subresource leaves the page open.
      if (request.isForMainFrame() && view == browser)
        showFailure("Не удалось открыть кабинет. Проверьте интернет и откройте комнату снова.");
    }

    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse response) {
      if (request.isForMainFrame() && view == browser)
        showFailure(awaitingGrant
            ? "Не удалось открыть раздел через общий аккаунт. Вернитесь назад и попробуйте снова."
            : "Кабинет временно недоступен. Откройте его позже.");
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Certificate errors are always cancelled and never proceed.
      handler.cancel();
      if (view == browser) showFailure("Защищённое соединение не установлено. Откройте комнату позже.");
    }

    @Override public void onSafeBrowsingHit(WebView view, WebResourceRequest request,
        int threat, SafeBrowsingResponse response) {
      // Passing false returns to safety without sending a threat report.
      response.backToSafety(false);
      if (view == browser && request.isForMainFrame())
        showFailure("Браузер остановил загрузку страницы.");
    }

    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (view == browser)
        showFailure("Видеосвязь прервалась. Откройте комнату снова.");
      // Returning true keeps the app process alive; the dead WebView must not be used again, and
      // showFailure destroys it.
      return true;
    }
  }

  @Override protected void onStart() { super.onStart(); visible = true; }
  /**
   * Leaving the screen ends the session for good unless only the configuration is changing.
   */
  @Override protected void onStop() { visible = false; if (!isChangingConfigurations()) { releaseBrowser(); finish(); } super.onStop(); }

  private void showFailure(String message) {
    // The browser is released before the message is shown, so a failed room never keeps running
    // behind it.
    releaseBrowser(); status.setVisibility(View.VISIBLE); status.setText(message);
  }

  private void releaseBrowser() {
    // closing makes the release happen only once, even when failure, onStop and onDestroy all call
    // it.
    if (closing) return;
    closing = true; awaitingGrant = false;
    if (capture != null) { capture.deny(); capture = null; }
    WebView old = browser; browser = null;
    if (old != null) {
      ViewParent parent = old.getParent();
      // The WebView is detached from its parent before destroy, then its web storage is deleted.
      if (parent instanceof ViewGroup group) group.removeView(old);
      old.destroy();
      WebStorage.getInstance().deleteAllData();
    }
    CookieManager manager = cookies; cookies = null;
    // Cookies are removed and flushed so the room cookie does not stay on disk.
    if (manager != null) manager.removeAllCookies(removed -> manager.flush());
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override protected void onDestroy() { releaseBrowser(); super.onDestroy(); }
}

/*
 * Supports a WebView video-consultation handoff restricted to the single HTTPS origin in ORIGIN.
 * It creates random nonces and their SHA-256 hex digests, builds the account destination URL, and
 * classifies URLs as the account page, the consume endpoint, the bare origin or an allowed
 * resource. It also maps WebView media requests to Android runtime permissions and validates Grant
 * values. All members are static; the only shared state is the SecureRandom and the constant
 * patterns.
 */
package ru.cyvalio.mobile;

import android.Manifest;
import android.webkit.PermissionRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class VideoConsultAccess {
  static final String CONSUME_PATH = "/api/auth/native-room/consume";
  static final String BINDER_COOKIE = "__Host-cyvalio-native-room";
  private static final URI ORIGIN = URI.create(Api.ORIGIN);
  private static final String ACCOUNT = "/account/";
  private static final String HEX = "0123456789abcdef";
  /**
   * Exactly 43 URL-safe Base64 characters, the length freshNonce produces: 32 bytes are 256 bits,
   * and 256 / 6 rounds up to 43 unpadded characters.
   */
  private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
  private static final Pattern COMMUNITY_ID =
      Pattern.compile("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
  private static final SecureRandom RANDOM = new SecureRandom();

  private VideoConsultAccess() {}

  static String freshNonce() {
    byte[] value = new byte[32];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  static String nonceHash(String nonce) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.US_ASCII));
      StringBuilder result = new StringBuilder(digest.length * 2);
      for (byte item : digest) {
        // The & 255 drops sign extension, so byte -1 becomes 0xff and yields "ff" rather than a
        // negative index; 32 bytes give 64 lowercase hex characters.
        result.append(HEX.charAt((item & 255) >>> 4)).append(HEX.charAt(item & 15));
      }
      return result.toString();
    } catch (NoSuchAlgorithmException error) {
      // Every Java platform must provide SHA-256, so this is rethrown unchecked instead of making
      // callers handle it.
      throw new IllegalStateException("SHA-256 unavailable", error);
    }
  }

  static String destination(String communityId) {
    String home = ORIGIN + ACCOUNT + "?domain=human&section=communities";
    // Only UUID-shaped ids are appended; anything else, including null, falls back to the
    // communities page. Hex is lowercased, so "ABCDEF01-…" becomes "&community=abcdef01-…".
    return communityId == null || !COMMUNITY_ID.matcher(communityId).matches()
        ? home
        : home + "&community=" + communityId.toLowerCase(Locale.ROOT);
  }

  static boolean isPage(String value) {
    URI uri = parse(value);
    // The path must be exactly "/account/", but unlike the checks below, a query or fragment is
    // allowed.
    return trusted(uri, "https") && ACCOUNT.equals(uri.getRawPath());
  }

  static boolean isConsume(String value) {
    URI uri = parse(value);
    return trusted(uri, "https") && CONSUME_PATH.equals(uri.getRawPath()) && uri.getRawQuery() == null && uri.getRawFragment() == null;
  }

  static boolean isOrigin(String value) {
    URI uri = parse(value);
    return trusted(uri, "https") && (uri.getRawPath().isEmpty() || uri.getRawPath().equals("/")) && uri.getRawQuery() == null && uri.getRawFragment() == null;
  }

  static boolean isResource(String value) {
    URI uri = parse(value);
    // && binds tighter than ||, so any HTTPS URL on the origin passes whatever its path, while wss
    // is accepted only under /media/livekit/.
    return trusted(uri, "https") || trusted(uri, "wss") && uri.getRawPath().startsWith("/media/livekit/");
  }

  // Same host as ORIGIN, no user info, and either no port or the default HTTPS port.
  private static boolean trusted(URI uri, String scheme) {
    // A null uri from parse short-circuits to false, and the host comparison is exact and
    // case-sensitive.
    return uri != null
        && scheme.equals(uri.getScheme())
        && uri.getRawUserInfo() == null
        && ORIGIN.getHost().equals(uri.getHost())
        && (ORIGIN.getHost().equals(uri.getRawAuthority()) || (ORIGIN.getHost() + ":443").equals(uri.getRawAuthority()));
  }

  private static URI parse(String value) {
    try {
      // Null and malformed input both become null, which trusted rejects, so every predicate
      // returns false for them.
      return value == null ? null : new URI(value);
    } catch (URISyntaxException error) {
      return null;
    }
  }

  static String[] requiredPermissions(String[] resources) {
    // A null result means refuse the whole request; only one or two resources are accepted.
    if (resources == null || resources.length == 0 || resources.length > 2) {
      return null;
    }
    String[] result = new String[resources.length];
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < resources.length; index++) {
      String resource = resources[index];
      // seen.add returns false for a repeat, so a duplicated resource rejects the request.
      if (resource == null || !seen.add(resource)) {
        return null;
      }
      switch (resource) {
        // Results line up with the input by index, so [VIDEO_CAPTURE, AUDIO_CAPTURE] maps to
        // [CAMERA, RECORD_AUDIO].
        case PermissionRequest.RESOURCE_AUDIO_CAPTURE -> result[index] = Manifest.permission.RECORD_AUDIO;
        case PermissionRequest.RESOURCE_VIDEO_CAPTURE -> result[index] = Manifest.permission.CAMERA;
        // Any other resource type rejects the request outright instead of being skipped.
        default -> {
          return null;
        }
      }
    }
    return result;
  }

  enum Destination {
    ACCOUNT("account", "\u0412\u0435\u0431-\u043a\u0430\u0431\u0438\u043d\u0435\u0442"),
    COMMUNITIES("communities",
        "\u041e\u0431\u0441\u0443\u0436\u0434\u0435\u043d\u0438\u044f \u0438 \u043a\u043e\u043d\u0441\u0438\u043b\u0438\u0443\u043c\u044b"),
    VERIFICATION("verification",
        "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u043f\u0435\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438"),
    CALENDAR("calendar", "\u041a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044c"),
    GROUPS("group-chats", "\u0413\u0440\u0443\u043f\u043f\u043e\u0432\u044b\u0435 \u0447\u0430\u0442\u044b");

    final String section;
    final String title;

    Destination(String section, String title) {
      this.section = section;
      this.title = title;
    }
  }

  record Grant(String grant, String nonce, String domain, Destination destination) {
    /**
     * The compact constructor runs before the fields are assigned, so no Grant exists with a
     * malformed token or nonce, a domain other than "human", or a null destination.
     */
    Grant {
      if (grant == null || !TOKEN.matcher(grant).matches()
          || nonce == null || !TOKEN.matcher(nonce).matches()
          || !"human".equals(domain) || destination == null) {
        throw new IllegalArgumentException("invalid video handoff");
      }
    }
  }
}

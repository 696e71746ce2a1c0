/*
 * Manages the per-account call ringtone choice, keyed by the SHA-256 hex of the stored credential.
 * uri prefers the saved choice and falls back to the bundled raw sound; ringtone then falls back
 * to the phone's default ringtone. notifications opens Android's settings for the message channel,
 * and info gathers status for the UI. Everything is tied to scope, so removing the credential
 * hides all saved choices.
 */
package tech.tormevex.nexus;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class NativeSounds {
  /**
   * Produces 64 hex characters; any failure, or having no credential, gives an empty string, which
   * callers treat as signed out.
   */
  static String scope(Context context) {
    try {
      var credential = NativeStore.get(context);
      if (credential.isEmpty()) return "";
      var digest = MessageDigest.getInstance("SHA-256").digest(credential.getBytes(StandardCharsets.UTF_8));
      var hex = new StringBuilder();
      for (var b : digest) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception e) { return ""; }
  }

  static Uri uri(Context context) {
    var scope = scope(context);
    var saved = scope.isEmpty() ? "" : context.getSharedPreferences("native-sounds", Context.MODE_PRIVATE).getString(scope, "");
    if (!saved.isEmpty()) {
      var parsed = Uri.parse(saved);
      // Only content and android.resource URIs are honoured; any other saved value falls back to
      // the bundled sound.
      if ("content".equals(parsed.getScheme()) || "android.resource".equals(parsed.getScheme())) return parsed;
    }
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.nexus_ring);
  }

  static Ringtone ringtone(Context context) {
    Ringtone selected = null;
    // Both lookups swallow errors, so the result can still be null; info then reports "Phone
    // default".
    try { selected = RingtoneManager.getRingtone(context, uri(context)); } catch (Exception ignored) {}
    if (selected == null) {
      try { selected = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)); }
      catch (Exception ignored) {}
    }
    return selected;
  }

  static boolean save(Context context, String accountScope, Uri selected) {
    // The choice is saved only for the account that is signed in now, and only with the two URI
    // schemes uri accepts.
    if (accountScope.isEmpty() || !accountScope.equals(scope(context)) || selected == null) return false;
    if (!"content".equals(selected.getScheme()) && !"android.resource".equals(selected.getScheme())) return false;
    context.getSharedPreferences("native-sounds", Context.MODE_PRIVATE).edit().putString(accountScope, selected.toString()).apply();
    return true;
  }

  static void reset(Context context) {
    var scope = scope(context);
    if (!scope.isEmpty()) context.getSharedPreferences("native-sounds", Context.MODE_PRIVATE).edit().remove(scope).apply();
  }

  static void clear(Context context) {
    context.getSharedPreferences("native-sounds", Context.MODE_PRIVATE).edit().clear().apply();
  }

  static void notifications(Activity activity) {
    var manager = activity.getSystemService(NotificationManager.class);
    // Creates the default channel first so it exists before settings open, even though the page
    // targets whichever DM channel channel() returns.
    manager.createNotificationChannel(new NotificationChannel(NativeNotificationSound.DEFAULT, "Nexus messages & activity", NotificationManager.IMPORTANCE_HIGH));
    activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
      .putExtra(Settings.EXTRA_CHANNEL_ID, NativeNotificationSound.channel(activity)));
  }

  /**
   * Exceptions are swallowed, so a failure partway returns whatever fields were already added.
   */
  static JSONObject info(Context context) {
    var response = new JSONObject();
    try {
      var selected = ringtone(context);
      NativeNotificationSound.appendInfo(context, response);
      response
        .put("version", 154)
        .put("paired", !NativeStore.get(context).isEmpty())
        .put("ringtone", selected == null ? "Phone default" : selected.getTitle(context))
        .put("custom", !scope(context).isEmpty() && context.getSharedPreferences("native-sounds", Context.MODE_PRIVATE).contains(scope(context)));
    } catch (Exception ignored) {}
    return response;
  }
}

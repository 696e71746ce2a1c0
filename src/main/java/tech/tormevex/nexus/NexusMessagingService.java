/*
 * Handles Firebase push events. A new token is reported to the server while paired and passed to
 * the visible activity on its UI thread. A valid, unexpired call message starts NexusCallService,
 * falling back to a plain notification if that start is blocked. Other messages become
 * notifications only when paired and the activity is not resumed.
 */
package tech.tormevex.nexus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NexusMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Without a stored credential there is no account to refresh, so the token is only handed to
    // the UI.
    if (!NativeStore.get(this).isEmpty()) {
      var response = NativeApi.post(this, "refresh-token", token);
      NativeDiagnostics.record(this, response != null && response.optBoolean("ok") ? "Background push token refreshed." : "Push token refresh pending; open Nexus to retry.");
    }
    var activity = MainActivity.current.get();
    if (activity != null) activity.runOnUiThread(() -> activity.emitToken(token));
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    var data = message.getData();
    var callId = data.getOrDefault("callId", "");
    // callId must be 36 characters of lowercase hex and hyphens, the UUID layout.
    if (data.getOrDefault("kind", "").equals("call") && callId.matches("[a-f0-9-]{36}")) {
      long expiresAt;
      // An unparseable expiry drops the message; a missing one defaults to 0 and counts as expired
      // below.
      try { expiresAt = Long.parseLong(data.getOrDefault("expiresAt", "0")); } catch (Exception ignored) { return; }
      // expiresAt is compared with the current time in epoch milliseconds.
      if (expiresAt <= System.currentTimeMillis() || NativeStore.get(this).isEmpty()) return;
      NativeDiagnostics.record(this, "Firebase incoming call received.");
      var intent = new Intent(this, NexusCallService.class).setAction("incoming")
        .putExtra("id", callId)
        .putExtra("expiresAt", expiresAt);
      try {
        // Android can refuse to start a foreground service from the background by throwing, hence
        // the fallback.
        startForegroundService(intent);
      } catch (Exception ignored) {
        NativeDiagnostics.record(this, "Android blocked call service start; notification fallback used.");
        NexusCallService.fallback(this, callId);
      }
      return;
    }
    if (!NativeStore.get(this).isEmpty() && !MainActivity.resumed) {
      var manager = getSystemService(NotificationManager.class);
      // Recreated on every message so the fallback channel always exists.
      manager.createNotificationChannel(new NotificationChannel(NativeNotificationSound.DEFAULT, "Nexus messages & activity", NotificationManager.IMPORTANCE_HIGH));
      var dmChannel = NativeNotificationSound.channel(this);
      // The stored custom channel may have been deleted in settings, so the default channel is
      // used then.
      if (manager.getNotificationChannel(dmChannel) == null) dmChannel = NativeNotificationSound.DEFAULT;
      MessageNotifications.show(this, data, dmChannel);
    }
  }
}

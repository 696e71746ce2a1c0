/*
 * Rings for an incoming call. "incoming" goes foreground with the call notification and loops the
 * account's call ringtone until the call expires; "decline" stops. Stopping silences the ringtone
 * and drops the notification. fallback posts the same notification without ringing, for when
 * Android refuses to start this service.
 */
package tech.tormevex.nexus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class NexusCallService extends Service {
  /**
   * One id for the foreground notification, fallback and the cancel in onDestroy, so a fallback
   * notification is replaced and removed along with the ringing one; message ids start at 100 to
   * stay clear of it.
   */
  static final int NOTIFICATION = 1;
  Ringtone ringtone;
  /**
   * Holds the pending expiry stop on the main looper; it is cleared on each new call and in
   * onDestroy.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Any other start, including the notification's "decline" and a null intent, stops the
    // service; START_NOT_STICKY keeps Android from recreating it after a kill.
    if (intent == null || !"incoming".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Going foreground first meets the deadline of a startForegroundService start before any
    // ringtone work.
    startForeground(NOTIFICATION, notification(this, intent.getStringExtra("id")));
    // A second call while ringing stops the old ringtone so two never overlap.
    if (ringtone != null) ringtone.stop();
    ringtone = NativeSounds.ringtone(this);
    // With no ringtone the notification still shows silently and the expiry stop is still set.
    if (ringtone != null) {
      ringtone.setLooping(true);
      ringtone.play();
    }
    // Only the newest call's expiry counts.
    handler.removeCallbacksAndMessages(null);
    // A missing expiresAt gives 0 and a past one a negative delay, both clamped to 0, so the
    // service stops at once; expiresAt one minute ahead stops it after 60 seconds.
    handler.postDelayed(this::stopSelf, Math.max(0, intent.getLongExtra("expiresAt", 0) - System.currentTimeMillis()));
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (ringtone != null) ringtone.stop();
    stopForeground(STOP_FOREGROUND_REMOVE);
    // Cancelling the id also clears a notification posted by fallback, which has no foreground to
    // remove.
    getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  static void fallback(Context context, String callId) {
    context.getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(context, callId));
  }

  static Notification notification(Context context, String callId) {
    // Recreating an existing channel does not change its importance, so calling this on every
    // notification is harmless.
    context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("nexus_calls", "Nexus calls", NotificationManager.IMPORTANCE_HIGH));
    var open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    // Request codes 0, 1 and 2 keep the three PendingIntents distinct; FLAG_UPDATE_CURRENT makes
    // the answer carry the newest call id instead of an earlier one's extras.
    var answer = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).setAction("answer").putExtra("id", callId),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    var decline = PendingIntent.getService(context, 2, new Intent(context, NexusCallService.class).setAction("decline"), PendingIntent.FLAG_IMMUTABLE);
    // The full-screen intent opens MainActivity over a locked screen, and setOngoing keeps the
    // user from swiping the call away.
    return new Notification.Builder(context, "nexus_calls")
      .setSmallIcon(R.drawable.ic_call)
      .setContentTitle(context.getString(R.string.incoming_call))
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setContentIntent(open)
      .setFullScreenIntent(open, true)
      .addAction(new Notification.Action.Builder(null, context.getString(R.string.answer_voice), answer).build())
      .addAction(new Notification.Action.Builder(null, context.getString(R.string.decline_call), decline).build())
      .build();
  }
}

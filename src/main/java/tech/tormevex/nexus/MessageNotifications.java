/*
 * Shows a message push as its own notification on the given channel; tapping it opens Nexus.
 */
package tech.tormevex.nexus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class MessageNotifications {
  /** Ids after the call notification's, one for each message shown. */
  static final AtomicInteger NEXT = new AtomicInteger(100);

  static void show(Context context, Map<String, String> data, String channel) {
    var open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    context.getSystemService(NotificationManager.class).notify(NEXT.getAndIncrement(), new Notification.Builder(context, channel)
      .setSmallIcon(R.drawable.ic_brand)
      .setContentTitle(data.getOrDefault("title", context.getString(R.string.app_name)))
      .setContentText(data.get("body"))
      .setContentIntent(open)
      .setAutoCancel(true)
      .build());
  }
}

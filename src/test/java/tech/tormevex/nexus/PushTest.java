/*
 * Feeds Firebase pushes to NexusMessagingService and checks what follows: token refreshes reaching
 * the test server and the page, call pushes starting NexusCallService, answering and declining
 * from the call notification, and message notifications. Robolectric records started and stopped
 * services instead of running them, so these tests build NexusCallService themselves from the
 * recorded intent. Lines logged under the tag Nexus and the NotificationManager shadow expose the
 * pending and fallback paths.
 */
package tech.tormevex.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTest {
  /**
   * A well-formed UUID call id; the refusal test contrasts it with "not-a-call", which starts
   * nothing.
   */
  static final String CALL = "0f8fad5b-d9cb-469f-a165-70867728950e";
  NexusMessagingService messaging;
  ShadowNotificationManager notifications;

  /** Android refusing to start the call service from the background. */
  public static class BlockedStart extends NexusMessagingService {
    @Override
    public ComponentName startForegroundService(Intent service) {
      throw new IllegalStateException("Not allowed to start service");
    }
  }

  @Before
  public void startMessaging() {
    messaging = Robolectric.buildService(NexusMessagingService.class).create().get();
    notifications = shadowOf(activity.getSystemService(NotificationManager.class));
  }

  /**
   * Arguments alternate key and value, so an odd count reads past the end; push("kind", "call")
   * gives a Bundle with kind mapped to call.
   */
  static RemoteMessage push(String... pairs) {
    var data = new Bundle();
    for (var i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
    return new RemoteMessage(data);
  }

  static RemoteMessage call(String id, String expiresAt) {
    return push("kind", "call", "callId", id, "expiresAt", expiresAt);
  }

  /**
   * expiresAt is epoch milliseconds as a string, here one minute ahead.
   */
  static String inAMinute() {
    return String.valueOf(System.currentTimeMillis() + 60_000);
  }

  boolean logged(String line) {
    return ShadowLog.getLogsForTag("Nexus").stream().anyMatch(log -> log.msg.equals(line));
  }

  void assertCallNotification(Notification shown) {
    assertEquals("nexus_calls", shown.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, shown.category);
    assertEquals(activity.getString(R.string.answer_voice), shown.actions[0].title);
    assertEquals(activity.getString(R.string.decline_call), shown.actions[1].title);
  }

  @Test
  public void newTokenReachesTheServerAndThePage() {
    bridge.pair(CREDENTIAL);
    messaging.onNewToken("token-1");
    // Runs whatever was posted to the main looper before the server, the page script and the log
    // are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("token-1", server.tokens.get(CREDENTIAL));
    assertTrue(lastScript().contains("'nexus-token', {detail: \"token-1\"}"));
    assertTrue(logged("Background push token refreshed."));
  }

  @Test
  public void tokenRefreshWithTheServerAwayIsPending() {
    bridge.pair(CREDENTIAL);
    server.stop();
    messaging.onNewToken("token-2");
    assertTrue(logged("Push token refresh pending; open Nexus to retry."));
  }

  @Test
  public void validCallRingsUntilAnsweredFromItsNotification() {
    bridge.pair(CREDENTIAL);
    activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    messaging.onMessageReceived(call(CALL, inAMinute()));
    var started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals("incoming", started.getAction());
    // Starts the recorded "incoming" intent by hand: create, then onStartCommand with start id 1.
    var ringing = Robolectric.buildService(NexusCallService.class, started).create().startCommand(0, 1).get();
    assertCallNotification(shadowOf(ringing).getLastForegroundNotification());
    assertTrue(ringing.ringtone.isPlaying());

    // The first action is the answer; its saved intent carries action "answer" and the call id,
    // and delivering it through newIntent runs onNewIntent, which emits the id and stops the call
    // service.
    var answer = shadowOf(shadowOf(ringing).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
    screen.newIntent(answer);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(lastScript().contains("'nexus-answer', {detail: \"" + CALL + "\"}"));
    assertEquals(NexusCallService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void answerWhileNexusWasClosedReachesThePageOnceItLoads() {
    // A cold start with the answer intent stops the ringing at once but keeps the id in
    // pendingAnswer; nothing is emitted until onPageFinished.
    var answer = new Intent(activity, MainActivity.class).setAction("answer").putExtra("id", CALL);
    var opened = Robolectric.buildActivity(MainActivity.class, answer).setup().get();
    assertEquals(NexusCallService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(opened.web).getLastEvaluatedJavascript());
    shadowOf(opened.web).getWebViewClient().onPageFinished(opened.web, NativeApi.origin(opened));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(opened.web).getLastEvaluatedJavascript().contains("'nexus-answer', {detail: \"" + CALL + "\"}"));
  }

  @Test
  public void ringingStopsWhenTheCallExpiresOrIsDeclined() {
    bridge.pair(CREDENTIAL);
    var incoming = new Intent(activity, NexusCallService.class).setAction("incoming").putExtra("id", CALL).putExtra("expiresAt", Long.parseLong(inAMinute()));
    var ringing = Robolectric.buildService(NexusCallService.class, incoming).create().startCommand(0, 1).get();
    // 61 seconds passes the 60-second expiry delay posted on the main looper, so the service stops
    // itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertTrue(shadowOf(ringing).isStoppedBySelf());

    // The second action's intent has action "decline", which onStartCommand answers with stopSelf.
    var decline = shadowOf(shadowOf(ringing).getLastForegroundNotification().actions[1].actionIntent).getSavedIntent();
    assertTrue(shadowOf(Robolectric.buildService(NexusCallService.class, decline).create().startCommand(0, 2).get()).isStoppedBySelf());
  }

  @Test
  public void expiredMalformedOrUnpairedCallsStartNothing() {
    // First call arrives before pairing; then, once paired, one already expired, one with a
    // non-numeric expiry and one with a malformed id; none starts the service or posts anything.
    messaging.onMessageReceived(call(CALL, inAMinute()));
    bridge.pair(CREDENTIAL);
    messaging.onMessageReceived(call(CALL, String.valueOf(System.currentTimeMillis() - 1)));
    messaging.onMessageReceived(call(CALL, "soon"));
    messaging.onMessageReceived(call("not-a-call", inAMinute()));
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    assertEquals(0, notifications.size());
  }

  @Test
  public void blockedCallServiceFallsBackToTheCallNotification() {
    bridge.pair(CREDENTIAL);
    Robolectric.buildService(BlockedStart.class).create().get().onMessageReceived(call(CALL, inAMinute()));
    // The fallback posts the call notification under NexusCallService.NOTIFICATION with the same
    // channel and actions.
    assertCallNotification(notifications.getNotification(NexusCallService.NOTIFICATION));
    assertTrue(logged("Android blocked call service start; notification fallback used."));
  }

  @Test
  public void messageIsShownOnTheDmChannelOnlyWhileNexusIsNotInFront() throws Exception {
    bridge.pair(CREDENTIAL);
    importSound(400);
    // Pausing clears MainActivity.resumed, so the next message is shown.
    screen.pause();
    messaging.onMessageReceived(push("title", "Mira", "body", "See you at eight"));
    var shown = notifications.getAllNotifications().get(0);
    assertEquals(info().getString("dmChannel"), shown.getChannelId());
    assertEquals("Mira", shown.extras.getString(Notification.EXTRA_TITLE));

    // With the custom channel deleted, the next message falls back to nexus_messages.
    activity.getSystemService(NotificationManager.class).deleteNotificationChannel(info().getString("dmChannel"));
    messaging.onMessageReceived(push("body", "Are you there?"));
    assertEquals("nexus_messages", notifications.getAllNotifications().get(1).getChannelId());

    screen.resume();
    messaging.onMessageReceived(push("body", "Never mind"));
    // While resumed, a message posts nothing, so the count stays at 2.
    assertEquals(2, notifications.size());
  }
}

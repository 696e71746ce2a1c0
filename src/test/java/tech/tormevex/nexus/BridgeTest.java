/*
 * Drives MainActivity's NexusNative bridge the way the page would, then checks the results through
 * info(), the nexus- events in the last evaluated script, SharedPreferences, the content resolver
 * and the test server. Most tests pair with CREDENTIAL first, because ringtone and sound changes
 * are kept per account scope and sound imports need a paired credential. Sound jobs run on WORK,
 * so every check after one follows settle, either directly or through importSound.
 */
package tech.tormevex.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;

public class BridgeTest extends AppTest {
  /**
   * Goes through the real path: the picker intent that pickRingtone started is captured, and a
   * RESULT_OK answer holding the given URI is fed back for it, which reaches onActivityResult with
   * request code 1.
   */
  void pickRingtone(Uri picked) {
    bridge.pickRingtone();
    var asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.intent.getAction());
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
  }

  @Test
  public void pairThenInfo() throws Exception {
    assertFalse(info().getBoolean("paired"));
    assertTrue(bridge.pair(CREDENTIAL));
    var info = info();
    assertTrue(info.getBoolean("paired"));
    assertEquals("nexus_messages", info.getString("dmChannel"));
    // Before any sound is imported, dmChannel is the default nexus_messages channel.
    assertEquals(154, info.getInt("version"));
  }

  @Test
  public void signOutDropsCredentialRingtoneAndSound() throws Exception {
    bridge.pair(CREDENTIAL);
    pickRingtone(Uri.parse("content://media/internal/audio/media/7"));
    importSound(400);
    bridge.signOut();
    settle();
    var info = info();
    assertFalse(info.getBoolean("paired"));
    assertFalse(info.getBoolean("custom"));
    assertTrue(activity.getSharedPreferences("native-dm-sounds", Context.MODE_PRIVATE).getAll().isEmpty());
    // With one clip imported, signing out deletes exactly one content URI and empties the
    // native-dm-sounds preferences.
    assertEquals(1, shadowOf(activity.getContentResolver()).getDeletedUris().size());
  }

  @Test
  public void pickRingtoneSavesItForTheAccount() throws Exception {
    bridge.pair(CREDENTIAL);
    pickRingtone(Uri.parse("content://media/internal/audio/media/7"));
    // A saved ringtone is reported to the page as detail true.
    assertTrue(lastScript().contains("'nexus-ringtone', {detail: true}"));
    assertTrue(info().getBoolean("custom"));
    assertEquals("content://media/internal/audio/media/7", NativeSounds.uri(activity).toString());
  }

  @Test
  public void ringtoneChosenAfterAnAccountSwitchIsRefused() throws Exception {
    bridge.pair(CREDENTIAL);
    bridge.pickRingtone();
    var asked = shadowOf(activity).getNextStartedActivityForResult();
    // The scope was captured in ringtoneScope when the picker opened; pairing another credential
    // changes the current scope, so the late result is refused and reported as detail false.
    bridge.pair("another-credential");
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
    assertTrue(lastScript().contains("'nexus-ringtone', {detail: false}"));
    assertFalse(info().getBoolean("custom"));
  }

  @Test
  public void resetRingtoneGoesBackToTheBundledSound() throws Exception {
    bridge.pair(CREDENTIAL);
    pickRingtone(Uri.parse("content://media/internal/audio/media/7"));
    bridge.resetRingtone();
    assertFalse(info().getBoolean("custom"));
    // Reset points the ringtone back at the bundled raw resource nexus_ring.
    assertEquals("android.resource://tech.tormevex.nexus/" + R.raw.nexus_ring, NativeSounds.uri(activity).toString());
  }

  @Test
  public void notificationsOpensTheDmChannelSettings() throws Exception {
    bridge.pair(CREDENTIAL);
    importSound(400);
    // Called from the test's main thread, runOnUiThread runs the body at once, so the settings
    // activity has already been started.
    bridge.notifications();
    var opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
    assertEquals(info().getString("dmChannel"), opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertTrue(opened.getStringExtra(Settings.EXTRA_CHANNEL_ID).startsWith("nexus_dm_"));
  }

  @Test
  public void importSoundMakesAChannelWithItsSoundAndSyncsIt() throws Exception {
    bridge.pair(CREDENTIAL);
    importSound(400);
    // An empty detail means the job threw nothing; a failure would carry its message instead.
    assertTrue(lastScript(), lastScript().contains("'nexus-sound', {detail: \"\"}"));
    var info = info();
    var channel = activity.getSystemService(NotificationManager.class).getNotificationChannel(info.getString("dmChannel"));
    assertNotNull(channel);
    assertEquals("content", channel.getSound().getScheme());
    assertTrue(info.getBoolean("dmSynced"));
    assertEquals(OWNER, info.getString("dmOwner"));
    // The server records the channel id it was told for this credential.
    assertEquals(channel.getId(), server.channels.get(CREDENTIAL));
  }

  @Test
  public void resetSoundGoesBackToTheDefaultChannel() throws Exception {
    bridge.pair(CREDENTIAL);
    importSound(400);
    bridge.resetSound(OWNER);
    settle();
    assertTrue(lastScript(), lastScript().contains("'nexus-sound', {detail: \"\"}"));
    var info = info();
    assertEquals("nexus_messages", info.getString("dmChannel"));
    assertEquals("", info.getString("dmVersion"));
    assertEquals("nexus_messages", server.channels.get(CREDENTIAL));
  }

  @Test
  public void pendingSoundSyncIsRetriedOnResume() throws Exception {
    bridge.pair(CREDENTIAL);
    importSound(400);
    // What a sync that did not reach the server leaves behind.
    activity.getSharedPreferences("native-dm-sounds", Context.MODE_PRIVATE).edit().putBoolean(NativeSounds.scope(activity) + ":synced", false).apply();
    server.channels.clear();
    screen.pause().resume();
    settle();
    assertTrue(info().getBoolean("dmSynced"));
    assertEquals(info().getString("dmChannel"), server.channels.get(CREDENTIAL));
  }

  void assertImportRefused(String request, String reason) throws Exception {
    bridge.importSound(request);
    settle();
    assertTrue(lastScript(), lastScript().contains(reason));
  }

  @Test
  public void importRefusals() throws Exception {
    // Refusals in order: no credential yet, an owner that is not 64-hex, an owner the server does
    // not know, a 15,001 ms clip over the 15-second limit, and a stopped server, whose failed post
    // also ends in "Could not verify". After all of them, the default channel is unchanged.
    assertImportRefused(soundRequest(400, OWNER), "Sign in and pair this Android app first.");
    bridge.pair(CREDENTIAL);
    assertImportRefused(soundRequest(400, "not-an-owner"), "Invalid audio selection.");
    assertImportRefused(soundRequest(400, "cd".repeat(32)), "Could not verify this account.");
    assertImportRefused(soundRequest(15_001, OWNER), "Choose playable audio up to 15 seconds.");
    server.stop();
    assertImportRefused(soundRequest(400, OWNER), "Could not verify this account.");
    assertEquals("nexus_messages", info().getString("dmChannel"));
  }

  @Test
  public void importingAClipAgainReusesItsChannel() throws Exception {
    bridge.pair(CREDENTIAL);
    importSound(400);
    var channel = info().getString("dmChannel");
    importSound(600);
    importSound(400);
    assertTrue(lastScript(), lastScript().contains("'nexus-sound', {detail: \"\"}"));
    assertEquals(channel, info().getString("dmChannel"));
    // 400, 600 and 400 ms are two distinct clips, so only two inserts happen and the repeated 400
    // ms clip keeps its channel.
    assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
  }

  @Test
  public void aNinthCustomSoundIsRefused() throws Exception {
    bridge.pair(CREDENTIAL);
    // Eight clips of 100 to 800 ms, all distinct, fill the limit, so a 900 ms ninth is refused.
    for (var clip = 1; clip <= 8; clip++) importSound(100 * clip);
    assertTrue(lastScript(), lastScript().contains("'nexus-sound', {detail: \"\"}"));
    assertImportRefused(soundRequest(900, OWNER), "Eight Android custom sounds are already saved.");
  }
}

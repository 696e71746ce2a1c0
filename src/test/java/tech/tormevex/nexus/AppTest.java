/*
 * Base for the Robolectric tests. Before each test it installs the stubs, starts a test Nexus
 * server on port 8787 that maps CREDENTIAL to OWNER, and builds MainActivity through setup, then
 * takes the NexusNative bridge object so tests can call it directly. Sound jobs run on
 * NativeNotificationSound.WORK and emit their answers through the main looper, so tests call
 * settle before reading lastScript or info. After each test, outstanding work is settled before
 * the server stops.
 */
package tech.tormevex.nexus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tech.tormevex.stubs.NexusServer;
import tech.tormevex.stubs.Stubs;

/** The app started as its user starts it, with the Nexus stand-in knowing one account. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * OWNER is "ab" repeated 32 times, a 64-character hex string that the server knows as
   * CREDENTIAL's account.
   */
  static final String CREDENTIAL = "device-credential-1", OWNER = "ab".repeat(32);
  NexusServer server;
  ActivityController<MainActivity> screen;
  MainActivity activity;
  MainActivity.Bridge bridge;

  @Before
  public void start() throws Exception {
    Stubs.install();
    server = new NexusServer(8787, Map.of(CREDENTIAL, OWNER));
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    activity = screen.get();
    bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("NexusNative");
  }

  @After
  public void stop() throws Exception {
    settle();
    server.stop();
  }

  /** Waits for the work queued on WORK, then runs what it handed to the screen. */
  static void settle() throws Exception {
    // Blocks until a no-op submitted to WORK has run, then idles the main looper so emits that
    // finished jobs posted with runOnUiThread reach the WebView.
    NativeNotificationSound.WORK.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  String lastScript() {
    return shadowOf(activity.web).getLastEvaluatedJavascript();
  }

  JSONObject info() throws Exception {
    return new JSONObject(bridge.info());
  }

  /** An import request for a silent mono WAV clip of the given length. */
  static String soundRequest(int millis, String owner) throws Exception {
    // At 8000 frames per second with one 8-bit channel, a millisecond is 8 one-byte frames, so 400
    // ms gives 3200 zero bytes of silent audio.
    var frames = 8 * millis;
    var wav = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), new AudioFormat(8000, 8, 1, true, false), frames), AudioFileFormat.Type.WAVE, wav);
    // The request carries the WAV as Base64 under "audio", with the owner and a fixed version
    // "v1", as importSound on the bridge expects.
    return new JSONObject().put("audio", Base64.getEncoder().encodeToString(wav.toByteArray())).put("owner", owner).put("version", "v1").toString();
  }

  void importSound(int millis) throws Exception {
    bridge.importSound(soundRequest(millis, OWNER));
    settle();
  }
}

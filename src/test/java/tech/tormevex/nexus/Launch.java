package tech.tormevex.nexus;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.tormevex.stubs.NexusServer;
import tech.tormevex.stubs.Stubs;

/**
 * Starts the app as Android would, in Robolectric, beside the Nexus stand-in with one account
 * (-Dnexus.credential, -Dnexus.owner), and prints what the screen loaded and what the page's
 * bridge reports. Run with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    var server = new NexusServer(8787, Map.of(System.getProperty("nexus.credential", "device-credential-1"), System.getProperty("nexus.owner", "ab".repeat(32))));
    try {
      Stubs.install();
      var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      var bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("NexusNative");
      System.out.println("Screen loaded: " + shadowOf(activity.web).getLastLoadedUrl());
      System.out.println("NexusNative.info(): " + bridge.info());
    } finally {
      server.stop();
    }
  }
}

/*
 * Installs the device stand-ins in the running Robolectric sandbox: the Android Keystore provider
 * (JVM-wide, so the previous sandbox's copy is replaced) and a media info provider, without which
 * Robolectric's MediaPlayer refuses every source and RingtoneManager builds no Ringtone. The
 * media decoder stand-in is a shadow named in robolectric.properties.
 */
package tech.tormevex.stubs;

import java.security.Security;

import org.robolectric.shadows.ShadowMediaPlayer;

public final class Stubs {
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000, 0));
  }
}

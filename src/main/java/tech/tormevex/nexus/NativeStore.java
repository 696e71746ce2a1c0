/*
 * Keeps one credential string encrypted with AES-GCM under an Android Keystore key, stored as
 * base64 IV, a colon, then base64 ciphertext. get returns an empty string on any failure, which
 * the other classes treat as signed out. clear removes the credential together with the sound
 * state tied to it.
 */
package tech.tormevex.nexus;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class NativeStore {
  static synchronized boolean put(Context context, String value) {
    try {
      var keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // The key is generated once, on the first put, and reused after that.
      if (!keyStore.containsAlias("nexus-device")) {
        var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("nexus-device", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
        generator.generateKey();
      }
      var cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("nexus-device", null));
      // No IV is passed in, so the cipher creates a fresh one; it is read back here because
      // decryption needs it.
      var iv = cipher.getIV();
      var encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      context.getSharedPreferences("native-call", Context.MODE_PRIVATE).edit().putString("auth", Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
      return true;
    } catch (Exception ignored) {
      // A failed put leaves the device signed out rather than holding the previous credential.
      clear(context);
      return false;
    }
  }

  static synchronized String get(Context context) {
    try {
      var parts = context.getSharedPreferences("native-call", Context.MODE_PRIVATE).getString("auth", "").split(":");
      // Base64 never contains a colon, so a stored value splits into exactly two parts; an absent
      // value gives one empty part and returns "".
      if (parts.length < 2) return "";
      var keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      var cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128 is the GCM tag length in bits; tampered data or a lost key makes doFinal throw, which
      // returns "".
      cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey("nexus-device", null), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return "";
    }
  }

  static void clear(Context context) {
    // The media cleanup is queued on WORK and runs later; the ringtone choice and the credential
    // are removed right away on this thread.
    NativeNotificationSound.WORK.execute(() -> NativeNotificationSound.clear(context));
    NativeSounds.clear(context);
    context.getSharedPreferences("native-call", Context.MODE_PRIVATE).edit().remove("auth").apply();
  }
}

/*
 * The launcher screen: the Nexus web app in a WebView, loaded from the origin setting. The page
 * reaches the native jobs through the NexusNative bridge, and every answer that comes later goes
 * back to it as a window CustomEvent named "nexus-<name>". An answer from the call notification
 * stops the ringing and hands the call id to the page. Each resume retries a pending sound sync.
 */
package tech.tormevex.nexus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MainActivity extends Activity {
  static WeakReference<MainActivity> current = new WeakReference<>(null);
  static volatile boolean resumed;
  WebView web;
  /** The call id of an answer that arrived before the page finished loading. */
  String pendingAnswer;
  /** The account scope taken when the ringtone picker was opened. */
  String ringtoneScope = "";

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    current = new WeakReference<>(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (pendingAnswer != null) emit("answer", pendingAnswer);
        pendingAnswer = null;
      }
    });
    web.addJavascriptInterface(new Bridge(), "NexusNative");
    web.loadUrl(NativeApi.origin(this));
    setContentView(web);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
    pendingAnswer = answered(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    var id = answered(intent);
    if (id != null) emit("answer", id);
  }

  /** For an answer from the call notification, stops the ringing and returns the call id. */
  String answered(Intent intent) {
    if (!"answer".equals(intent.getAction()) || intent.getStringExtra("id") == null) return null;
    stopService(new Intent(this, NexusCallService.class));
    return intent.getStringExtra("id");
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    NativeNotificationSound.WORK.execute(() -> {
      try { NativeNotificationSound.sync(this, NativeSounds.scope(this)); } catch (Exception ignored) {}
    });
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (current.get() == this) current = new WeakReference<>(null);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != 1) return;
    Uri picked = resultCode == RESULT_OK && data != null ? data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
    emit("ringtone", NativeSounds.save(this, ringtoneScope, picked));
  }

  void emitToken(String token) {
    emit("token", token);
  }

  void emit(String name, Object value) {
    var detail = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    runOnUiThread(() -> web.evaluateJavascript("window.dispatchEvent(new CustomEvent('nexus-" + name + "', {detail: " + detail + "}))", null));
  }

  interface SoundJob { void run() throws Exception; }

  /** Runs a sound change on WORK and emits "sound" with "" or the reason it failed. */
  void sound(SoundJob job) {
    NativeNotificationSound.WORK.execute(() -> {
      var message = "";
      try { job.run(); } catch (Exception e) { message = String.valueOf(e.getMessage()); }
      emit("sound", message);
    });
  }

  /** What the page calls, as window.NexusNative. */
  final class Bridge {
    @JavascriptInterface
    public String info() { return NativeSounds.info(MainActivity.this).toString(); }

    @JavascriptInterface
    public boolean pair(String credential) { return NativeStore.put(MainActivity.this, credential); }

    @JavascriptInterface
    public void signOut() { NativeStore.clear(MainActivity.this); }

    @JavascriptInterface
    public void pickRingtone() {
      runOnUiThread(() -> {
        ringtoneScope = NativeSounds.scope(MainActivity.this);
        startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
          .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
          .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, NativeSounds.uri(MainActivity.this)), 1);
      });
    }

    @JavascriptInterface
    public void resetRingtone() { NativeSounds.reset(MainActivity.this); }

    @JavascriptInterface
    public void notifications() { runOnUiThread(() -> NativeSounds.notifications(MainActivity.this)); }

    @JavascriptInterface
    public void importSound(String requestJson) {
      var scope = NativeSounds.scope(MainActivity.this);
      sound(() -> NativeNotificationSound.install(MainActivity.this, scope, new JSONObject(requestJson)));
    }

    @JavascriptInterface
    public void resetSound(String owner) {
      var scope = NativeSounds.scope(MainActivity.this);
      sound(() -> NativeNotificationSound.reset(MainActivity.this, scope, owner));
    }
  }
}

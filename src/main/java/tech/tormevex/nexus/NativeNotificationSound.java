/*
 * Imports a user-chosen audio clip as a per-account custom notification sound and tells the server
 * which notification channel to use. install checks the request, confirms the owner with the
 * server through NativeApi, and probes the decoded bytes with MediaMetadataRetriever. It then
 * stores the clip in MediaStore behind a new channel whose id comes from a hash, or reuses that
 * channel if it exists; reset points back to DEFAULT instead. All state lives in one
 * SharedPreferences file under keys prefixed with the account scope, and both paths end in sync,
 * which reports the channel and records whether that worked. current is checked again after every
 * network or storage step, so a sign-out or account switch midway stops the change.
 */
package tech.tormevex.nexus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeNotificationSound {
  /**
   * Single worker thread; NativeStore.clear queues clear here so MediaStore deletions run off the
   * caller's thread, one task at a time.
   */
  static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  /**
   * DEFAULT is the channel id used whenever no valid custom channel is stored; NativeSounds and
   * NexusMessagingService create a channel with the same id.
   */
  static final String PREFS = "native-dm-sounds", DEFAULT = "nexus_messages";

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * With no stored credential the scope is empty and this yields ":name", a key that install never
   * writes because current rejects an empty scope.
   */
  static String key(Context context, String name) {
    return NativeSounds.scope(context) + ":" + name;
  }

  static String channel(Context context) {
    var id = prefs(context).getString(key(context, "channel"), DEFAULT);
    // Accepts only the shape install generates, "nexus_dm_" plus 32 lowercase hex digits; a
    // missing or malformed value falls back to DEFAULT.
    return id.matches("nexus_dm_[a-f0-9]{32}") ? id : DEFAULT;
  }

  static boolean current(Context context, String accountScope) {
    // A request made for one account is rejected once the stored credential has changed or been
    // removed, because the scope derived from it no longer matches.
    return !accountScope.isEmpty() && accountScope.equals(NativeSounds.scope(context));
  }

  static void audibleChannel(Context context, String id) throws Exception {
    var manager = context.getSystemService(NotificationManager.class);
    var channel = manager.getNotificationChannel(id);
    // A channel that does not exist passes; an existing one fails if the user lowered it below
    // default importance or removed its sound.
    if (channel != null && (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT || channel.getSound() == null))
      throw new Exception("Android has silenced this notification channel. Open its sound settings first; Nexus will not override it.");
  }

  static synchronized void install(Context context, String accountScope, JSONObject request) throws Exception {
    // MediaStore RELATIVE_PATH and IS_PENDING need API 29, so older releases are refused outright.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      throw new Exception("Direct sound import needs Android 10 or later. Use Android notification sound settings on this phone.");
    if (!current(context, accountScope)) throw new Exception("Sign in and pair this Android app first.");
    var audioBase64 = request.optString("audio");
    var owner = request.optString("owner");
    var version = request.optString("version");
    // The base64 text length is capped before decoding, so an oversized payload is rejected
    // without allocating the decoded bytes.
    if (!owner.matches("[a-f0-9]{64}") || !version.matches("[a-zA-Z0-9-]{1,80}") || audioBase64.length() > 2_796_208 || audioBase64.isEmpty())
      throw new Exception("Invalid audio selection. Choose a sound up to 2 MB.");

    // The server call can take time, so current is checked again afterwards in case the account
    // changed meanwhile.
    var ownerCheck = NativeApi.post(context, "notification-sound-owner", owner);
    if (ownerCheck == null || !ownerCheck.optBoolean("ok") || !current(context, accountScope))
      throw new Exception("Could not verify this account. Reopen Nexus and try again.");

    byte[] data;
    try { data = Base64.decode(audioBase64, Base64.NO_WRAP); } catch (Exception e) { throw new Exception("Could not read this audio file."); }
    // 2_097_152 is 2 × 1024 × 1024 bytes.
    if (data.length == 0 || data.length > 2_097_152) throw new Exception("Choose a sound up to 2 MB.");

    // MediaMetadataRetriever is given a file path here, so the bytes are written to a cache file
    // first; finally always deletes it.
    var temp = File.createTempFile("dm-sound-", ".audio", context.getCacheDir());
    // Stays set only while a MediaStore entry exists that has not been bound to a channel yet.
    Uri inserted = null;
    try {
      try (var output = new FileOutputStream(temp)) { output.write(data); }
      var metadata = new MediaMetadataRetriever();
      String mime;
      try {
        metadata.setDataSource(temp.getAbsolutePath());
        var durationText = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing duration becomes 0 and is then rejected below.
        var duration = durationText == null ? 0L : Long.parseLong(durationText);
        mime = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        var hasAudio = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        // Duration is in milliseconds: 15000 passes, 15001 or 0 fails.
        if (!"yes".equals(hasAudio) || duration <= 0 || duration > 15_000)
          throw new Exception("Choose playable audio up to 15 seconds.");
      } finally { metadata.release(); }

      // Any other MIME type, including a null one, maps to null and is refused.
      var extension = "audio/mpeg".equals(mime) ? "mp3" : "audio/wav".equals(mime) || "audio/x-wav".equals(mime) ? "wav" : "audio/ogg".equals(mime) || "application/ogg".equals(mime) ? "ogg" : "audio/mp4".equals(mime) || "video/mp4".equals(mime) ? "m4a" : null;
      if (extension == null) throw new Exception("Use MP3, WAV, OGG or M4A for Android notification audio.");
      var digest = MessageDigest.getInstance("SHA-256");
      // Hashing the scope before the audio gives the same clip the same channel id for one
      // account, and a different id for another account.
      digest.update(accountScope.getBytes(StandardCharsets.UTF_8));
      digest.update(data);
      var builder = new StringBuilder();
      // b & 0xff turns a negative byte into 0–255 so each byte gives exactly two hex digits.
      for (var b : digest.digest()) builder.append(String.format("%02x", b & 0xff));
      // 32 hex digits is the length channel() accepts.
      var channel = "nexus_dm_" + builder.substring(0, 32);
      var manager = context.getSystemService(NotificationManager.class);
      // Refuses to switch while the channel now in use is silenced.
      audibleChannel(context, channel(context));
      if (!current(context, accountScope)) throw new Exception("Account changed; sound was not applied.");
      // Android keeps a channel's sound fixed once the channel is created, so each distinct clip
      // needs its own id. An id already in use is reused after checking that its content sound can
      // still be opened.
      var existing = manager.getNotificationChannel(channel);
      if (existing != null) {
        audibleChannel(context, channel);
        var existingSound = existing.getSound();
        if (existingSound == null || !"content".equals(existingSound.getScheme())) throw new Exception("Re-select this sound in Android settings.");
        try (var existingInput = context.getContentResolver().openInputStream(existingSound)) {
          if (existingInput == null) throw new Exception("Saved sound unavailable. Use Android sound settings.");
        }
      } else {
        // The count grows by one for each newly created channel and returns to zero only when
        // clear empties the file.
        var count = prefs(context).getInt(accountScope + ":count", 0);
        if (count >= 8) throw new Exception("Eight Android custom sounds are already saved. Choose one in Android sound settings.");

        var values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Hollow-" + builder.substring(0, 16) + "." + extension);
        values.put(MediaStore.MediaColumns.TITLE, "Hollow Nexus message sound");
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + "/HollowNexus");
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
        // The pending flag keeps the half-written item hidden until it is set back to 0 below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        inserted = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (inserted == null) throw new Exception("Android could not save this sound.");
        try (var output = context.getContentResolver().openOutputStream(inserted)) {
          if (output == null) throw new Exception("Android could not write this sound.");
          output.write(data);
        }
        var ready = new ContentValues();
        ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(inserted, ready, null, null);
        // If this fails, inserted is still set, so finally deletes the new media entry.
        if (!current(context, accountScope)) throw new Exception("Account changed; sound was not applied.");

        var notificationChannel = new NotificationChannel(channel, "Hollow custom message sound", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("The custom message sound you selected in Hollow Nexus.");
        notificationChannel.setSound(inserted, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        notificationChannel.enableVibration(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(notificationChannel);
        // The ":uri:" key lets clear find and delete this media entry later.
        prefs(context).edit().putString(accountScope + ":uri:" + channel, inserted.toString()).putInt(accountScope + ":count", count + 1).apply();
        // The channel now owns the entry, so finally must not delete it.
        inserted = null;
      }
      // synced is written as false first, so a skipped or failed sync still leaves the pending
      // marker.
      prefs(context).edit().putString(accountScope + ":channel", channel).putString(accountScope + ":owner", owner).putString(accountScope + ":version", version).putBoolean(accountScope + ":synced", false).apply();
      sync(context, accountScope);
    } finally {
      temp.delete();
      if (inserted != null) try { context.getContentResolver().delete(inserted, null, null); } catch (Exception ignored) {}
    }
  }

  /**
   * Verifies the owner like install and returns to DEFAULT, dropping version; custom channels and
   * their media entries stay in place.
   */
  static synchronized void reset(Context context, String accountScope, String owner) throws Exception {
    if (!current(context, accountScope) || !owner.matches("[a-f0-9]{64}")) throw new Exception("Sign in first.");
    var check = NativeApi.post(context, "notification-sound-owner", owner);
    if (check == null || !check.optBoolean("ok") || !current(context, accountScope)) throw new Exception("Could not verify this account.");
    prefs(context).edit().putString(accountScope + ":channel", DEFAULT).putString(accountScope + ":owner", owner).remove(accountScope + ":version").putBoolean(accountScope + ":synced", false).apply();
    sync(context, accountScope);
  }

  /**
   * Returns quietly when the account is no longer current or no owner was ever saved.
   */
  static synchronized void sync(Context context, String accountScope) throws Exception {
    if (!current(context, accountScope)) return;
    var owner = prefs(context).getString(accountScope + ":owner", "");
    if (owner.isEmpty()) return;
    var result = NativeApi.post(context, "notification-channel", new JSONObject().put("owner", owner).put("channel", channel(context)).toString());
    // If the account changed during the post, the result is not recorded under the old scope.
    if (!current(context, accountScope)) return;
    var ok = result != null && result.optBoolean("ok");
    prefs(context).edit().putBoolean(accountScope + ":synced", ok).apply();
    // The failure is already recorded as synced=false, so callers and appendInfo both see the
    // pending state.
    if (!ok) throw new Exception("Audio saved on Android; push sound sync is pending. Reopen Nexus when connected.");
  }

  static void appendInfo(Context context, JSONObject info) throws Exception {
    var scope = NativeSounds.scope(context);
    info.put("dmImport", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q).put("dmOwner", prefs(context).getString(scope + ":owner", "")).put("dmVersion", prefs(context).getString(scope + ":version", "")).put("dmChannel", channel(context)).put("dmSynced", prefs(context).getBoolean(scope + ":synced", false));
  }

  /**
   * Deletes only stored URIs that point at the media provider, ignoring individual failures, then
   * empties the whole file, counts included. Channels created by install are left in place.
   */
  static synchronized void clear(Context context) {
    for (var pair : prefs(context).getAll().entrySet()) {
      if (pair.getKey().contains(":uri:") && pair.getValue() instanceof String) {
        try {
          var uri = Uri.parse((String) pair.getValue());
          if ("content".equals(uri.getScheme()) && "media".equals(uri.getAuthority())) context.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {}
      }
    }
    prefs(context).edit().clear().apply();
  }
}

/*
 * Stand-in for the device's media decoder behind MediaMetadataRetriever, which Robolectric answers
 * with null for a file it was not told about: a Robolectric shadow (named in
 * robolectric.properties) that reads the file itself with javax.sound.sampled, so a WAV file gives
 * its duration, the MIME type Android's decoder names WAV with, and has-audio; anything else gives
 * nothing.
 */
package tech.tormevex.stubs;

import android.media.MediaMetadataRetriever;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class WavMetadataRetriever {
  AudioFileFormat format;

  @Implementation
  protected void setDataSource(String path) {
    try { format = AudioSystem.getAudioFileFormat(new File(path)); } catch (Exception e) { format = null; }
    if (format != null && format.getType() != AudioFileFormat.Type.WAVE) format = null;
  }

  @Implementation
  protected String extractMetadata(int key) {
    if (format == null) return null;
    switch (key) {
      case MediaMetadataRetriever.METADATA_KEY_DURATION:
        return String.valueOf(Math.round(format.getFrameLength() * 1000.0 / format.getFormat().getFrameRate()));
      case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
        return "audio/x-wav";
      case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
        return "yes";
      default:
        return null;
    }
  }

  @Implementation
  protected void release() {}
}

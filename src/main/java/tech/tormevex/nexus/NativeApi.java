/*
 * Posts to the Nexus server's native API at <origin>/api/native/<path>, where origin is the
 * manifest meta-data tech.tormevex.nexus.ORIGIN, with the stored credential as a bearer token.
 * post returns the JSON answer, or null on any failure; callers treat null as a refusal.
 */
package tech.tormevex.nexus;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativeApi {
  static String origin(Context context) {
    try {
      return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("tech.tormevex.nexus.ORIGIN", "");
    } catch (Exception e) { return ""; }
  }

  static JSONObject post(Context context, String path, String body) {
    try {
      var connection = (HttpURLConnection) new URL(origin(context) + "/api/native/" + path).openConnection();
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(10_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", "Bearer " + NativeStore.get(context));
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      try (var output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
      if (connection.getResponseCode() / 100 != 2) return null;
      try (var input = connection.getInputStream()) { return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
    } catch (Exception e) { return null; }
  }
}

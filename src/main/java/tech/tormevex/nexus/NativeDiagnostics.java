/*
 * Records a diagnostic line in Android's log under the tag Nexus.
 */
package tech.tormevex.nexus;

import android.content.Context;
import android.util.Log;

final class NativeDiagnostics {
  static void record(Context context, String text) {
    Log.i("Nexus", text);
  }
}

/*
 * Writes library events to Android's error log with the exception.
 */
package ms.loop.loopsdk.logging;

import android.util.Log;

public class Logger {
    public static void event(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}

/*
 * Passes SDK debug and error messages to android.util.Log unchanged. SDK classes reach it through
 * ZaptSDKContext.
 */
package tech.galvero.sdk.location;

import android.util.Log;

public class LogManager {

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

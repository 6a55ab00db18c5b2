/*
 * Supplies the two ids that every request carries. The device id is read from system settings on
 * each call. The user id is a random UUID stored in the SDK's private preferences.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The user id is made once and kept in the SDK's preferences, so links and requests carry the
 * same user across starts.
 */
public class ZaptUserInfo {
    private static final String PREFERENCES = "tech.galvero.sdk";
    private static final String USER_ID = "userId";
    private Context context;

    public ZaptUserInfo(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        // Read from system settings on every call, not cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getUserId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString(USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences are updated at once, so
            // the next call in the same process returns this id.
            preferences.edit().putString(USER_ID, userId).apply();
        }
        return userId;
    }
}

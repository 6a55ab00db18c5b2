/*
 * Counts activities that have started but not stopped, using lifecycle callbacks that the
 * constructor registers on the Application. When the count reaches zero, ZaptSDK is switched to
 * background, and every start switches it back. The state is written both to ZaptSDK's field and
 * through its setBackground. Only start and stop events matter; the other callbacks do nothing.
 */
package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Switches the SDK to background mode when the app's last started activity stops, and back when
 * an activity starts again.
 */
public class ZaptBackgroundManager implements Application.ActivityLifecycleCallbacks {
    private Context context;
    /**
     * Activities started before this object was built were never counted. The stop of such an
     * activity takes the count below zero, which onActivityStopped clamps back to 0.
     */
    private int startedActivities = 0;

    public ZaptBackgroundManager(Context context) {
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    private void setBackground(boolean isRunningInBackground) {
        ZaptSDK sdk = ZaptSDK.getInstance(context);
        sdk.isRunningInBackground = isRunningInBackground;
        sdk.setBackground(isRunningInBackground);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Every start, not only the first, reports foreground. Moving from activity A to activity
        // B goes 1 to 2 to 1 as B starts before A stops, so background is never reported in
        // between.
        setBackground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // This also covers a negative count. Starting at 0, a stop gives -1, which is reset to 0
        // and reported as background.
        if (startedActivities <= 0) {
            startedActivities = 0;
            setBackground(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Mutable settings with no validation: negative periods, a zero timeout or a null notification are
 * stored as given. The defaults come from AltBeacon's BeaconManager and Volley's
 * DefaultRetryPolicy, so any field left untouched behaves as those libraries do by default.
 */
package tech.galvero.sdk.location;

import android.app.Notification;

import com.android.volley.DefaultRetryPolicy;

import org.altbeacon.beacon.BeaconManager;

/**
 * Settings read by the SDK. Change them before initialize; scan settings are applied on the first
 * beacon service connection only.
 */
public class ZaptSDKOptions {
    /**
     * Off by default, and no notification is supplied unless setForegroundNotification is called.
     */
    private boolean foregroundServiceEnabled = false;
    private Notification foregroundNotification = null;
    // Android refuses id 0 for a foreground service notification.
    private int foregroundNotificationId = 1;
    private boolean debug = false;
    /**
     * In milliseconds: how long a region must go without detections before AltBeacon reports the
     * exit.
     */
    private long exitPeriod = BeaconManager.DEFAULT_EXIT_PERIOD;
    /**
     * AltBeacon's scan periods are in milliseconds. A cycle is a scan period followed by a
     * between-scan pause, and a pause of 0 means scanning never stops.
     */
    private long foregroundScanPeriod = BeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD;
    private long foregroundBetweenScanPeriod = BeaconManager.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;
    /**
     * Used in place of the foreground values while the app is in the background.
     */
    private long backgroundScanPeriod = BeaconManager.DEFAULT_BACKGROUND_SCAN_PERIOD;
    private long backgroundBetweenScanPeriod = BeaconManager.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;
    /**
     * In milliseconds. Volley's defaults are a 2500 ms timeout and 1 retry, so a request can be
     * sent at most twice.
     */
    private int httpTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private int httpRetries = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    /**
     * When true, ranging results still reach beacon listeners but no ranging request is created.
     * Setting a web view client through ZaptSDK switches this on.
     */
    private boolean disableSyncingForPositioning = false;

    public boolean isForegroundServiceEnabled() {
        return foregroundServiceEnabled;
    }

    public void setForegroundServiceEnabled(boolean foregroundServiceEnabled) {
        this.foregroundServiceEnabled = foregroundServiceEnabled;
    }

    public Notification getForegroundNotification() {
        return foregroundNotification;
    }

    public void setForegroundNotification(Notification foregroundNotification) {
        this.foregroundNotification = foregroundNotification;
    }

    public int getForegroundNotificationId() {
        return foregroundNotificationId;
    }

    public void setForegroundNotificationId(int foregroundNotificationId) {
        this.foregroundNotificationId = foregroundNotificationId;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public long getExitPeriod() {
        return exitPeriod;
    }

    public void setExitPeriod(long exitPeriod) {
        this.exitPeriod = exitPeriod;
    }

    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public int getHttpRetries() {
        return httpRetries;
    }

    public void setHttpRetries(int httpRetries) {
        this.httpRetries = httpRetries;
    }

    public boolean isDisableSyncingForPositioning() {
        return disableSyncingForPositioning;
    }

    public void setDisableSyncingForPositioning(boolean disableSyncingForPositioning) {
        this.disableSyncingForPositioning = disableSyncingForPositioning;
    }
}

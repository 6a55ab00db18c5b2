/*
 * Fixed SDK-wide values: the tracking cache switch, and a sample expiration equal to AltBeacon's
 * running-average RSSI filter default.
 */
package tech.galvero.sdk.location;

import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public class Constants {
    public static final boolean USE_TRACKING_CACHE = true;
    public static final long SAMPLE_EXPIRATION_MILLI = RunningAverageRssiFilter.DEFAULT_SAMPLE_EXPIRATION_MILLISECONDS;
}

/*
 * The callback type the range notifier calls for every ranging result, empty ones included, before
 * any backend request.
 */
package tech.galvero.sdk.location.beacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Receives each ranging result of the SDK's region. Register it with ZaptSDK.addBeaconListener.
 */
public interface BeaconListener {
    void onBeaconsRanged(Collection<Beacon> beacons, Region region);
}

/*
 * Receives AltBeacon's region monitoring callbacks. Entries and state changes are only logged. An
 * exit builds the shared request fields with BeaconSyncRangeNotifier.contextJson, adds the
 * region's unique id, and hands that to the HTTP service as an exit request. The log manager and
 * HTTP service are fetched through ZaptSDK on each callback instead of being held.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per application. Sends the exit request when the region is left.
 */
public class BeaconSyncMonitoringNotifier implements MonitorNotifier {
    private static final String TAG = "tech.galvero.sdk.BeaconSyncMonitoringNotifier";
    /**
     * Created on the first getInstance call. The context from that first call is kept, and
     * contexts passed to later calls are ignored.
     */
    private static BeaconSyncMonitoringNotifier instance;
    private Context context;

    protected BeaconSyncMonitoringNotifier(Context context) {
        this.context = context;
    }

    public static BeaconSyncMonitoringNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconSyncMonitoringNotifier(context);
        }
        return instance;
    }

    private ZaptSDKContext sdkContext() {
        return ZaptSDK.getInstance(context).getSdkContext();
    }

    @Override
    public void didEnterRegion(Region region) {
        sdkContext().getLogManager().d(TAG, "Entered region " + region);
    }

    @Override
    public void didExitRegion(Region region) {
        sdkContext().getLogManager().d(TAG, "Exited region " + region);
        try {
            JSONObject jsonObject = BeaconSyncRangeNotifier.contextJson(context);
            jsonObject.put("region", region.getUniqueId());
            sdkContext().getHttpService().createExitRegionRequest(jsonObject);
        } catch (JSONException e) {
            sdkContext().getLogManager().e(TAG, "Error when sending ExitRegionRequest", e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // The state is AltBeacon's int, MonitorNotifier.INSIDE (1) or OUTSIDE (0).
        sdkContext().getLogManager().d(TAG, "State " + state + " for region " + region);
    }
}

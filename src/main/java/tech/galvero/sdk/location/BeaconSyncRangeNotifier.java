/*
 * Receives AltBeacon's ranging callbacks. Each result goes first to every listener registered with
 * ZaptSDK, and is then posted to the HTTP service as one JSON array. contextJson and toJson are
 * shared with the monitoring notifier and the web view listener, so backend requests and page
 * events carry objects of the same shape.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

/**
 * One per application. Hands each ranging result to the SDK's beacon listeners and, unless syncing
 * for positioning is off, sends it to the backend.
 */
public class BeaconSyncRangeNotifier implements RangeNotifier {
    private static final String TAG = "tech.galvero.sdk.BeaconSyncRangeNotifier";
    /**
     * Created on the first getInstance call, and it keeps only that first caller's context.
     */
    private static BeaconSyncRangeNotifier instance;
    private Context context;

    protected BeaconSyncRangeNotifier(Context context) {
        this.context = context;
    }

    public static BeaconSyncRangeNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconSyncRangeNotifier(context);
        }
        return instance;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        ZaptSDK sdk = ZaptSDK.getInstance(context);
        // Listeners run before the sync check, so they receive every result, including empty ones
        // and those that are not synced.
        for (BeaconListener beaconListener : sdk.getBeaconListeners()) {
            beaconListener.onBeaconsRanged(beacons, region);
        }
        ZaptSDKContext sdkContext = sdk.getSdkContext();
        // An empty result never produces a request. Once syncing is turned off, listeners still
        // hear each ranging, but no further request is created.
        if (sdkContext.getOptions().isDisableSyncingForPositioning() || beacons.isEmpty()) {
            return;
        }
        try {
            sdkContext.getHttpService().createRangingRequest(toJson(context, beacons));
        } catch (JSONException e) {
            sdkContext.getLogManager().e(TAG, "Error when sending rangingRequest", e);
        }
    }

    /**
     * The fields that every request carries: context, timestamp, deviceId, userId and visitable.
     */
    static JSONObject contextJson(Context context) throws JSONException {
        ZaptSDK sdk = ZaptSDK.getInstance(context);
        ZaptUserInfo userInfo = sdk.getSdkContext().getUserInfo();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("context", "sdk");
        // Milliseconds since the epoch, read on each call. Each beacon object in toJson therefore
        // gets its own timestamp, and these can differ slightly across one array.
        jsonObject.put("timestamp", new Date().getTime());
        jsonObject.put("deviceId", userInfo.getDeviceId());
        // getUserId creates and stores the id the first time it is used.
        jsonObject.put("userId", userInfo.getUserId());
        jsonObject.put("visitable", sdk.getVisitableId());
        return jsonObject;
    }

    /**
     * One object per beacon, as the ranging request and the web page receive it.
     */
    static JSONArray toJson(Context context, Collection<Beacon> beacons) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Beacon beacon : beacons) {
            // Each beacon gets a fresh copy of the context fields, so every array element stands
            // on its own. Two beacons give two objects, each with deviceId, userId and visitable.
            JSONObject jsonObject = contextJson(context);
            jsonObject.put("uuid", beacon.getId1().toString());
            // Major and minor are sent as numbers. A beacon built with id2 "1" and id3 "10" gives
            // major 1 and minor 10.
            jsonObject.put("major", beacon.getId2().toInt());
            jsonObject.put("minor", beacon.getId3().toInt());
            jsonObject.put("rssi", beacon.getRssi());
            // JSONObject.put rejects NaN or infinite doubles with a JSONException, which ends up
            // in the caller's catch.
            jsonObject.put("distance", beacon.getDistance());
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }
}

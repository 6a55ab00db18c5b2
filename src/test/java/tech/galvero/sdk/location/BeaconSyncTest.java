/*
 * Robolectric tests of the beacon pipeline. After a reset and initialize("place-1"), each test
 * takes the ranged region and the notifiers the SDK registered with BeaconManager and calls them
 * directly with two beacons. The HTTP requests the SDK queued are then picked out by URL suffix.
 * The tests cover backend sync, turning sync off, the exit request, and delivery to a web view.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The test plays the Bluetooth radio: it hands beacons to the notifiers that the SDK registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSyncTest {
    /**
     * The beacons' id1. It is compared against the "uuid" field in the request body.
     */
    private static final String UUID = "0428c59e-25b7-4e9d-b3cd-d126a46e6e9d";
    private Activity activity;
    private ZaptSDK sdk;
    private BeaconManager beaconManager;
    private Region region;
    private List<Beacon> beacons;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.enableBluetoothLe(activity);
        sdk = ZaptSDK.getInstance(activity);
        sdk.initialize("place-1");
        beaconManager = BeaconManager.getInstanceForApplication(activity);
        region = beaconManager.getRangedRegions().iterator().next();
        // Minors 10 and 11 and signals -60 and -70 keep the two beacons distinct in the request
        // body.
        beacons = Arrays.asList(
                new Beacon.Builder().setId1(UUID).setId2("1").setId3("10").setRssi(-60).build(),
                new Beacon.Builder().setId1(UUID).setId2("1").setId3("11").setRssi(-70).build());
    }

    private void range() {
        // Only the first ranging notifier is called. This assumes the one the SDK registered comes
        // first.
        beaconManager.getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(beacons, region);
    }

    /**
     * Requests are matched by the end of their URL, so any host passes.
     */
    private List<Request<?>> requestsTo(String suffix) throws Exception {
        List<Request<?>> found = new ArrayList<>();
        for (Request<?> request : SdkTestSupport.queuedRequests(activity)) {
            if (request.getUrl().endsWith(suffix)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void rangedBeaconsReachListenersAndTheBackend() throws Exception {
        final List<Beacon> heard = new ArrayList<>();
        sdk.addBeaconListener((ranged, rangedRegion) -> heard.addAll(ranged));
        range();

        assertEquals(beacons, heard);
        List<Request<?>> requests = requestsTo("/publish?format=array");
        assertEquals(1, requests.size());
        // The body is decoded as UTF-8 and parsed as an array with one object per beacon.
        JSONArray body = new JSONArray(new String(requests.get(0).getBody(), "UTF-8"));
        assertEquals(2, body.length());
        JSONObject first = body.getJSONObject(0);
        assertEquals(UUID, first.getString("uuid"));
        assertEquals(1, first.getInt("major"));
        assertEquals(10, first.getInt("minor"));
        assertEquals(-60, first.getInt("rssi"));
        assertTrue(first.has("distance"));
        assertEquals("place-1", first.getString("visitable"));
        // The array keeps the order in which the beacons were ranged.
        assertEquals(11, body.getJSONObject(1).getInt("minor"));

        // With sync turned off, a second ranging leaves the request count at 1, while the
        // listener's list grows from 2 to 4.
        sdk.getSdkContext().getOptions().setDisableSyncingForPositioning(true);
        range();
        assertEquals(1, requestsTo("/publish?format=array").size());
        assertEquals(4, heard.size());
    }

    @Test
    public void leavingTheRegionSendsTheExitRequest() throws Exception {
        // Called directly, as AltBeacon would call it when the region is left.
        beaconManager.getMonitoringNotifiers().iterator().next().didExitRegion(region);

        List<Request<?>> requests = requestsTo("/visitExit");
        assertEquals(1, requests.size());
        JSONObject body = new JSONObject(new String(requests.get(0).getBody(), "UTF-8"));
        // The exit body combines the region's unique id with the shared context fields.
        assertEquals(region.getUniqueId(), body.getString("region"));
        assertEquals("place-1", body.getString("visitable"));
        assertEquals("sdk", body.getString("context"));
    }

    @Test
    public void aWebViewReceivesRangedBeaconsInsteadOfTheBackend() throws Exception {
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // Setting a web view client also turns off backend sync, as the next line checks.
        sdk.setWebViewClient(webView);
        assertTrue(sdk.getSdkContext().getOptions().isDisableSyncingForPositioning());

        range();
        // The script is posted to the main looper, so the looper must run before the last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The event's detail is the same JSON array the backend would otherwise receive.
        assertTrue(script.startsWith("var event = new CustomEvent('beaconsAndroidRanged',{detail:["));
        assertTrue(script.contains("\"minor\":10") && script.contains("\"minor\":11"));
        assertTrue(requestsTo("/publish?format=array").isEmpty());

        // After all listeners are removed, setting the web view again registers a listener.
        // Setting null leaves none.
        sdk.removeBeaconListeners();
        sdk.setWebViewClient(webView);
        assertTrue(sdk.getBeaconListeners().iterator().hasNext());
        sdk.setWebViewClient(null);
        assertFalse(sdk.getBeaconListeners().iterator().hasNext());
    }
}

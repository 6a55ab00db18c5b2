/*
 * Drives the public SDK object against a Robolectric activity. It covers initialization (beacon
 * monitoring, ranging and the init request), permission requests with their rationale cases,
 * Bluetooth dialogs, map links, beacon listeners, background mode and stop. setUp clears the
 * singletons, turns on BLE and fixes ANDROID_ID to "device-1" before getInstance, so the SDK sees
 * both when it is built. Outgoing requests are read from the Volley queue with
 * SdkTestSupport.queuedRequests instead of being sent.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.Request;

import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.galvero.sdk.location.beacon.BeaconListener;

@RunWith(RobolectricTestRunner.class)
public class ZaptSDKTest {
    /**
     * Kept so tests can move the activity through pause, stop and start.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private ZaptSDK sdk;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        SdkTestSupport.enableBluetoothLe(activity);
        // Must be set before getInstance; the init body later expects this exact deviceId.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        sdk = ZaptSDK.getInstance(activity);
    }

    private BeaconManager beaconManager() {
        return BeaconManager.getInstanceForApplication(activity);
    }

    /**
     * Matches by unique id only, ignoring the region's identifiers.
     */
    private static boolean hasRegion(java.util.Collection<Region> regions) {
        for (Region region : regions) {
            if (region.getUniqueId().equals("tech.galvero.sdk.location.DefaultBeaconRegion")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initializeStartsBeaconsAndSendsInitRequest() throws Exception {
        sdk.initialize("place-1");

        assertTrue(sdk.isInitialized());
        assertTrue(beaconManager().isAnyConsumerBound());
        assertTrue(hasRegion(beaconManager().getMonitoredRegions()));
        assertTrue(hasRegion(beaconManager().getRangedRegions()));
        // The same notifier singletons the SDK registers must be the ones returned by getInstance
        // here.
        assertTrue(beaconManager().getRangingNotifiers().contains(BeaconSyncRangeNotifier.getInstance(activity)));
        assertTrue(beaconManager().getMonitoringNotifiers().contains(BeaconSyncMonitoringNotifier.getInstance(activity)));

        List<Request<?>> requests = SdkTestSupport.queuedRequests(activity);
        // initialize is expected to queue exactly one request, the init call.
        assertEquals(1, requests.size());
        Request<?> request = requests.get(0);
        assertTrue(request.getUrl().endsWith("/initializeSDK"));
        assertEquals(Request.Method.POST, request.getMethod());
        // The body is a JSON array holding one init object.
        JSONArray body = new JSONArray(new String(request.getBody(), "UTF-8"));
        assertEquals(1, body.length());
        JSONObject init = body.getJSONObject(0);
        assertEquals("sdk", init.getString("context"));
        assertEquals("device-1", init.getString("deviceId"));
        assertEquals(sdk.getSdkContext().getUserInfo().getUserId(), init.getString("userId"));
        assertEquals("place-1", init.getString("visitable"));
        // Only checked as positive, since it comes from the clock.
        assertTrue(init.getLong("timestamp") > 0);
    }

    @Test
    public void initializeRequestingPermissionsAsksThenInitializes() throws Exception {
        // A null activity throws IllegalStateException, and the lines after it check that this
        // leaves the SDK uninitialized with nothing queued.
        try {
            sdk.initializeRequestingPermissions("place-1", null);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(sdk.isInitialized());
        assertTrue(SdkTestSupport.queuedRequests(activity).isEmpty());

        sdk.initializeRequestingPermissions("place-1", activity);
        // Request code 1 is used for the foreground permissions; background location uses 2, as
        // checked further down.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(sdk.isInitialized());
    }

    @Test
    public void requestPermissionsAsksForLocationAndScanUnlessRationaleIsDue() {
        assertTrue(sdk.requestPermissions(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Order matters here: fine location first, then BLUETOOTH_SCAN.
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN),
                java.util.Arrays.asList(request.requestedPermissions));

        Activity located = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants are set on the shared application, so `located` already has location, yet it
        // still gets a code 1 request because BLUETOOTH_SCAN is not granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(sdk.requestPermissions(located));
        assertEquals(1, shadowOf(located).getLastRequestedPermission().requestCode);

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // With a rationale due for BLUETOOTH_SCAN, the call returns false and asks for nothing.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        assertFalse(sdk.requestPermissions(other));
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionsBackgroundAsksAfterTheDialogIsDismissed() {
        Activity unlocated = Robolectric.buildActivity(Activity.class).setup().get();
        // Without location, the background call first asks for fine location alone, even with a
        // null dialog builder.
        sdk.requestPermissionsBackground(unlocated, null, null);
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                java.util.Arrays.asList(shadowOf(unlocated).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location granted and a rationale due for background location, the builder's dialog
        // is shown and the request waits for it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);

        sdk.requestPermissionsBackground(activity, new AlertDialog.Builder(activity).setMessage("why"), null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Dismissing the dialog and idling the main looper lets the dismiss handling run, which
        // then sends the code 2 request for ACCESS_BACKGROUND_LOCATION.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void verifyBluetoothShowsADialogByAdapterState() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk.verifyBluetooth("title", "message");
        // An enabled adapter shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        sdk.verifyBluetooth("Off", "Turn it on");
        assertEquals("Off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        sdk.verifyBluetooth("Off", "Turn it on");
        // Without BLE, a fixed title replaces the caller's, whatever arguments are passed.
        assertEquals("Bluetooth não está disponível", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void mapLinksNeedAPlaceAndCarryTheUser() {
        // Before initialize there is no place, so both link getters throw IllegalStateException.
        try {
            sdk.getMapLink();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            sdk.getInterestLink("i-1");
            fail();
        } catch (IllegalStateException expected) {
        }

        sdk.initialize("place-1");
        String userId = sdk.getSdkContext().getUserInfo().getUserId();
        String link = sdk.getMapLink();
        // The link ends with placeId then userId, in that order.
        assertTrue(link.endsWith("placeId=place-1&userId=" + userId));
        assertEquals(link, sdk.getMapLink(null));
        // A null map adds nothing, and each map entry is appended as &key=value after userId.
        assertEquals(link + "&floor=2", sdk.getMapLink(Collections.singletonMap("floor", "2")));
        assertEquals(link + "&interestIdId=i-1", sdk.getInterestLink("i-1"));
    }

    @Test
    public void beaconListenersIgnoreNullAndDuplicates() {
        BeaconListener listener = (beacons, region) -> { };
        sdk.addBeaconListener(null);
        sdk.addBeaconListener(listener);
        sdk.addBeaconListener(listener);
        // null is ignored and a repeated listener is kept once. Equality with a singleton Set
        // holds only if getBeaconListeners returns a Set.
        assertEquals(Collections.singleton(listener), sdk.getBeaconListeners());

        sdk.removeBeaconListeners();
        assertTrue(sdk.getBeaconListeners().isEmpty());
    }

    @Test
    public void backgroundFollowsTheAppAndSetBackground() {
        sdk.initialize("place-1");
        // Power saver is on, so the assertions below expect activity lifecycle changes to switch
        // the beacon manager's background mode.
        sdk.enablePowerSaver();

        // pause then stop puts the app in the background; start brings it back.
        controller.pause().stop();
        assertTrue(sdk.isRunningInBackground);
        assertTrue(beaconManager().getBackgroundMode());

        controller.start();
        assertFalse(sdk.isRunningInBackground);
        assertFalse(beaconManager().getBackgroundMode());

        // setBackground forces background mode while the activity stays in the foreground.
        sdk.setBackground(true);
        assertTrue(beaconManager().getBackgroundMode());
    }

    @Test
    public void stopEndsMonitoringAndRanging() {
        sdk.initialize("place-1");
        // Idling lets the beacon consumer's start, posted to the main looper, run and set the
        // running flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BeaconConsumer.running);

        // stop is expected to drop the default region from both sets, clear running and reset the
        // initialized state.
        sdk.stop();
        assertFalse(hasRegion(beaconManager().getMonitoredRegions()));
        assertFalse(hasRegion(beaconManager().getRangedRegions()));
        assertFalse(BeaconConsumer.running);
        assertFalse(sdk.isInitialized());
    }
}

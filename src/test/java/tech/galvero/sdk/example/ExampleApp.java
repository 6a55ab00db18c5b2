/*
 * One end-to-end run that prints its results instead of asserting them. It sets up an activity
 * holding a ZaptWebView, initializes the SDK, and delivers two ranged beacons to every notifier
 * the SDK registered with BeaconManager. It then drives React Native's view manager and module on
 * the same application. It relies on initialize having registered a ranged region and notifiers,
 * because it reads both back from BeaconManager.
 */
package tech.galvero.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.reactlibrary.RNCZaptWebViewManager;
import com.reactlibrary.ReactNativeZaptSdkModule;
import com.reactlibrary.ReactNativeZaptSdkPackage;

import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.galvero.sdk.location.ZaptSDK;
import tech.galvero.sdk.webapp.ZaptWebView;

/**
 * The example app, run with: mvn -B test -Dtest=ExampleApp. It does an app's part, and plays the
 * Bluetooth radio and React Native's runtime, which don't exist on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        // The app: an activity holding a ZaptWebView, and the SDK started for a place.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth LE is declared before the SDK starts, the same order the beacon tests use.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ZaptWebView webView = new ZaptWebView(activity);
        activity.setContentView(webView);
        ZaptSDK sdk = ZaptSDK.getInstance(activity);
        sdk.initialize("example-place");
        // Printed straight after initialize, so the link already carries the place id.
        System.out.println("Map link: " + sdk.getMapLink());

        // The radio: two beacons ranged in the SDK's region.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(activity);
        // The first ranged region is the one the SDK registered. The beacons reuse its UUID so
        // that they belong to it.
        Region region = beaconManager.getRangedRegions().iterator().next();
        String uuid = region.getId1().toString();
        // Two beacons share major 1 and differ in minor (1 and 2) and signal strength (-58 and
        // -74), so they can be told apart in the printed script.
        List<Beacon> beacons = Arrays.asList(
                new Beacon.Builder().setId1(uuid).setId2("1").setId3("1").setRssi(-58).build(),
                new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(-74).build());
        // Every ranging notifier is called, as the radio would do, not only the first.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, region);
        }
        // The page script is posted to the main looper. Without running the looper, no script
        // would have been evaluated by the time it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Page received: " + shadowOf(webView).getLastEvaluatedJavascript());

        // React Native: the package's view manager and module, called as its runtime would.
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        ReactNativeZaptSdkPackage reactPackage = new ReactNativeZaptSdkPackage();
        RNCZaptWebViewManager manager = (RNCZaptWebViewManager) reactPackage.createViewManagers(reactContext).get(0);
        // createView runs the manager's full creation path, with a themed context that holds the
        // activity.
        WebView view = (WebView) manager.createView(1, new ThemedReactContext(reactContext, activity), null, null, null);
        manager.setSource(view, JavaOnlyMap.of("uri", "https://example.org/map"));
        System.out.println("React Native view loaded: " + shadowOf(view).getLastLoadedUrl());
        ReactNativeZaptSdkModule module = (ReactNativeZaptSdkModule) reactPackage.createNativeModules(reactContext).get(0);
        // The SDK was initialized earlier in this run, so this returns a link instead of throwing.
        System.out.println("React Native getInterestLink: " + module.getInterestLink("stand-42"));
    }
}

/*
 * Shared helpers for the SDK tests. reset nulls static singleton fields through reflection,
 * enableBluetoothLe turns on a shadow system feature, and queuedRequests reads the private Volley
 * queue. All of them name private fields by string, so renaming a field breaks the tests at run
 * time with NoSuchFieldException, not at compile time.
 */
package tech.galvero.sdk.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;

/**
 * Robolectric keeps the static singletons between tests, so each test starts from reset().
 */
public class SdkTestSupport {

    public static void reset() throws Exception {
        set(ZaptSDK.class, "INSTANCE", null);
        set(ZaptSDKContext.class, "instance", null);
        set(HTTPService.class, "instance", null);
        set(BeaconSyncRangeNotifier.class, "instance", null);
        set(BeaconSyncMonitoringNotifier.class, "instance", null);
        set(BeaconManager.class, "sInstance", null);
        // A static flag as well; tests such as stopEndsMonitoringAndRanging assert it flips from
        // false.
        BeaconConsumer.running = false;
    }

    public static void enableBluetoothLe(Context context) {
        // Tests that start beacon scanning turn this feature on before getting the SDK.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The requests in the SDK's Volley queue that have not finished yet. */
    public static List<Request<?>> queuedRequests(Context context) throws Exception {
        Field field = HTTPService.class.getDeclaredField("queue");
        field.setAccessible(true);
        final List<Request<?>> requests = new ArrayList<>();
        ((RequestQueue) field.get(HTTPService.getInstance(context))).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                requests.add(request);
                return false;
            }
        });
        return requests;
    }

    /**
     * Works only on static fields, since the receiver passed to set is null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

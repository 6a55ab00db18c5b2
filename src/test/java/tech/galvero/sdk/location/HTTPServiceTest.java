/*
 * Checks that the SDK's HTTP service builds Volley POST requests with the right URL, exact JSON
 * body and the timeout taken from the SDK options, and that a failed send is logged. setUp clears
 * the static singletons first, then sets the timeout before fetching the service. This way every
 * request built in a test must carry the 1234 ms value. The failure test uses no network and
 * instead pumps the main looper until the error log appears.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HTTPServiceTest {
    private HTTPService httpService;

    @Before
    public void setUp() throws Exception {
        // Without this, getInstance would hand back the context from an earlier test, with that
        // test's options.
        SdkTestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        ZaptSDKContext sdkContext = ZaptSDKContext.getInstance(context);
        // A distinct value, so assertPost can tell the timeout came from these options.
        sdkContext.getOptions().setHttpTimeout(1234);
        httpService = sdkContext.getHttpService();
    }

    /**
     * The body is decoded as UTF-8 and compared as a whole string, so spacing and key order must
     * match the serialized JSON exactly.
     */
    private static void assertPost(JsonRequest request, String url, String body) throws Exception {
        assertEquals(url, request.getUrl());
        assertEquals(Request.Method.POST, request.getMethod());
        assertEquals(body, new String(request.getBody(), "UTF-8"));
        assertEquals(1234, request.getRetryPolicy().getCurrentTimeout());
    }

    @Test
    public void requestsArePostedToTheirUrls() throws Exception {
        JSONArray array = new JSONArray().put(new JSONObject().put("a", 1));
        JSONObject object = new JSONObject().put("b", 2);

        assertPost(httpService.createInitializeSDKRequest(array), "https://bigdata.sdk-vendor.example/initializeSDK", "[{\"a\":1}]");
        // The ranging factory picks the query by argument type: an array gives format=array and an
        // object gives format=jsonobj.
        assertPost(httpService.createRangingRequest(array), "https://backend.sdk-vendor.example/publish?format=array", "[{\"a\":1}]");
        assertPost(httpService.createRangingRequest(object), "https://backend.sdk-vendor.example/publish?format=jsonobj", "{\"b\":2}");
        assertPost(httpService.createExitRegionRequest(object), "https://bigdata.sdk-vendor.example/visitExit", "{\"b\":2}");
    }

    @Test
    public void aFailedSendIsLogged() throws Exception {
        // The test never enqueues the request itself, so it expects the factory call alone to send
        // it.
        httpService.createExitRegionRequest(new JSONObject());
        // No network here: wait for Volley to deliver the failure on the main looper.
        long deadline = System.currentTimeMillis() + 20000;
        // The loop waits for at least two entries under this tag, because the error is expected
        // second. Each pass idles the main looper, where Volley delivers the failure, and gives up
        // after 20 s.
        while (ShadowLog.getLogsForTag("tech.galvero.sdk.HTTPService").size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the deadline passed with fewer than two entries, get(1) throws and the test fails
        // here.
        assertEquals("Error when sending HTTP request https://bigdata.sdk-vendor.example/visitExit",
                ShadowLog.getLogsForTag("tech.galvero.sdk.HTTPService").get(1).msg);
    }
}

/*
 * Sends the SDK's JSON POST requests through one Volley queue. Each of the four create methods
 * picks a fixed endpoint and hands the body to createRequest. createRequest builds an array or
 * object request, attaches logging listeners and a retry policy, and enqueues it at once. The
 * instance is a lazily made singleton. The options and log manager are static and must be set
 * through setOptions and setLogManager before any request is created.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPService {
    /**
     * Created on the first getInstance call; the context from that first call backs the queue for
     * the life of the process.
     */
    private static HTTPService instance;
    private static LogManager logManager;
    private static ZaptSDKOptions options;
    private Context context;
    private RequestQueue queue;

    /**
     * Volley.newRequestQueue starts the queue's worker threads right away.
     */
    protected HTTPService(Context context){
        this.context = context;
        this.queue = Volley.newRequestQueue(context);
    }

    public JsonRequest createInitializeSDKRequest(JSONArray codes) {
        logManager.d("tech.galvero.sdk.HTTPService","Sending initializeSDKRequest");
        return this.createRequest("https://bigdata.sdk-vendor.example/initializeSDK", codes, null);
    }

    /**
     * The overloads choose the endpoint format by body type: object bodies go to format=jsonobj
     * and arrays to format=array.
     */
    public JsonRequest createRangingRequest(JSONObject proximities) {
        logManager.d("tech.galvero.sdk.HTTPService","Sending rangingRequest ");
        return this.createRequest("https://backend.sdk-vendor.example/publish?format=jsonobj", null, proximities);
    }

    public JsonRequest createRangingRequest(JSONArray proximities) {
        logManager.d("tech.galvero.sdk.HTTPService","Sending rangingRequest ");
        return this.createRequest("https://backend.sdk-vendor.example/publish?format=array", proximities, null);
    }

    public JsonRequest createExitRegionRequest(JSONObject exit) {
        logManager.d("tech.galvero.sdk.HTTPService","Sending ExitRegionRequest ");
        return this.createRequest("https://bigdata.sdk-vendor.example/visitExit", null, exit);
    }

    /**
     * Expects one body. A non-null array wins; otherwise the object is sent, and a null object
     * gives a POST with no body.
     */
    private JsonRequest createRequest(final String url, JSONArray array, JSONObject jsonObject) {
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Logs only when there is no response or the status is outside 200 to 399. For
                // example, a 204 reply that Volley fails to parse as JSON arrives here with status
                // 204 and is dropped silently.
                if (error.networkResponse == null || error.networkResponse.statusCode < 200 || error.networkResponse.statusCode>=400){
                    logManager.e("tech.galvero.sdk.HTTPService", "Error when sending HTTP request " + url, error);
                    logManager.e("tech.galvero.sdk.HTTPService", "Error message: " + error.toString());
                    error.printStackTrace(System.err);
                }
            }
        };

        JsonRequest request;
        if(array != null) {
            request = new JsonArrayRequest(Request.Method.POST, url,
                    array,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            logManager.d("tech.galvero.sdk.HTTPService", "Success sending request: " + url);
                        }
                    }, errorListener);
        }
        else{
            request = new JsonObjectRequest(Request.Method.POST, url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            logManager.d("tech.galvero.sdk.HTTPService", "Success sending request: " + url);
                        }
                    }, errorListener);
        }
        // The timeout in ms and the retry count come from options. With the default multiplier of
        // 1, Volley doubles the timeout on each retry, so 2500 ms gives attempts of 2500, 5000 and
        // then 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(options.getHttpTimeout(),
                options.getHttpRetries(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Enqueued here, so callers must not add the returned request again; it is returned so it
        // can be cancelled.
        queue.add(request);
        return request;
    }

    public static HTTPService getInstance(Context context) {
        if(instance == null){
            instance =  new HTTPService(context);
        }
        return instance;
    }

    protected static void setOptions(ZaptSDKOptions options){
        HTTPService.options = options;
    }

    protected static void setLogManager(LogManager logManager){
        HTTPService.logManager = logManager;
    }
}

/*
 * Turns each ranging result into JSON with BeaconSyncRangeNotifier.toJson and runs a script in the
 * held WebView that dispatches it. The JSON and script are built on the calling thread, and only
 * the evaluation is posted to the view.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.webkit.WebView;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONException;

import tech.galvero.sdk.location.beacon.BeaconListener;

/**
 * Hands each ranging result to the page as a window CustomEvent named beaconsAndroidRanged.
 */
public class WebViewBeaconListener implements BeaconListener {
    private static final String TAG = "tech.galvero.sdk.WebViewBeaconListener";
    private Context context;
    /**
     * onBeaconsRanged dereferences this without checking, so it must hold a view whenever ranging
     * results arrive.
     */
    private WebView webView;

    public WebViewBeaconListener(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onBeaconsRanged(Collection<Beacon> beacons, Region region) {
        try {
            final String script = "var event = new CustomEvent('beaconsAndroidRanged',{detail:" + BeaconSyncRangeNotifier.toJson(context, beacons) + "});window.dispatchEvent(event);";
            // Copying the field into a local fixes which view the posted script runs in, even if
            // setWebView swaps the field before the post runs.
            final WebView view = webView;
            // Ranging results arrive off the UI thread, and WebView calls must run on it.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // A null callback means the script's result is discarded.
                    view.evaluateJavascript(script, null);
                }
            });
        } catch (JSONException e) {
            // The exception is caught here, so the range notifier's loop goes on to the other
            // listeners and the backend sync.
            ZaptSDKContext.getInstance(context).getLogManager().e(TAG, "Error when sending beacons to the web view", e);
        }
    }
}

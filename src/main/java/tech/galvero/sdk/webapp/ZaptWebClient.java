/*
 * Runs the view's injected script when a page finishes loading, and skips it if an error was
 * reported after that page started.
 */
package tech.galvero.sdk.webapp;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZaptWebClient extends WebViewClient {

    /**
     * Reset on each page start and set by any reported load error.
     */
    Boolean mLastLoadFailed = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mLastLoadFailed = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!mLastLoadFailed) {
            ((ZaptWebView) view).callInjectedJS();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        mLastLoadFailed = true;
    }
}

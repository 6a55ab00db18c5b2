/*
 * Sets up a WebView for the SDK's web app. It installs the client that runs injected script after
 * clean loads, exposes a ZaptTTS object to page script as AndroidTTS, and enables JavaScript, DOM
 * storage, and file and content access. It also registers itself with the ZaptSDK singleton.
 * Script text, both injected code and speech events, goes through evaluateJavaScriptWithFallback.
 */
package tech.galvero.sdk.webapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tech.galvero.sdk.location.ZaptSDK;

public class ZaptWebView extends WebView {
    String injectedJS;
    private ZaptTTS ttsAndroid;

    public ZaptWebView(Context context) {
        super(context);
        init(context);
    }

    public ZaptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZaptWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ZaptWebClient webViewClient = new ZaptWebClient();

        setWebViewClient(webViewClient);
        setWebChromeClient(new WebChromeClient());

        {
            // The TTS object takes this view so it can dispatch its events back into the page;
            // page script calls speak and stop through window.AndroidTTS.
            ttsAndroid = new ZaptTTS(context, this);
            addJavascriptInterface(ttsAndroid, "AndroidTTS");
        }

        {
            WebSettings webSettings = this.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowContentAccess(true);
        }

        // Registering makes the SDK attach a beacon listener to this view and turn off positioning
        // sync; each new view replaces the previous one in that listener.
        ZaptSDK.getInstance(context).setWebViewClient(this);

        // Enable Web Content Debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Debugging is turned on only when the app's manifest marks it as debuggable.
            if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Shuts the speech engine down with the view.
     */
    @Override
    public void destroy() {
        ttsAndroid.shutdown();
        super.destroy();
    }

    public void setInjectedJS(String js) {
        this.injectedJS = js;
    }

    /**
     * The script's result is discarded. Before KitKat it runs through a javascript: URL, which
     * needs the script URL-encoded, with spaces as %20 since a javascript: URL doesn't decode "+".
     */
    public void evaluateJavaScriptWithFallback(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            try {
                loadUrl("javascript:" + URLEncoder.encode(script, "UTF-8").replace("+", "%20"));
            } catch(UnsupportedEncodingException e) {
                throw new RuntimeException(e); // "UTF-8" does not exist?
            }
        }
    }

    public void callInjectedJS() {
        boolean enabled = this.getSettings().getJavaScriptEnabled();
        // Runs only when JavaScript is enabled and the script is not empty. The code is wrapped in
        // a function that is called at once, so "foo()" becomes "(function() {\nfoo();\n})();" and
        // its var declarations stay out of the page's global scope.
        if (enabled && this.injectedJS != null && !TextUtils.isEmpty(this.injectedJS)) {
            String js = "(function() {\n" + this.injectedJS + ";\n})();";
            this.evaluateJavaScriptWithFallback(js);
        }
    }
}

/*
 * Exposes the SDK's WebView to React Native as the RNCZaptWebView component. createViewInstance
 * builds each view with file-URL cross access off, mixed content blocked and layout filling the
 * parent. The React props then adjust mixed content, load the source and hand over a script to
 * inject. The source prop chooses inline HTML, a POST, or a GET with headers, and falls back to
 * about:blank. A single command, injectJavaScript, forwards a script string from JavaScript to the
 * view.
 */
package com.reactlibrary;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tech.galvero.sdk.webapp.ZaptWebView;

public class RNCZaptWebViewManager extends SimpleViewManager<WebView> {

    /**
     * getName returns this to register the manager, so it must match the component name the
     * JavaScript side requires.
     */
    public static final String REACT_CLASS = "RNCZaptWebView";
    private static final String TAG = "RNCZaptWebViewManager";
    ReactApplicationContext mCallerContext;

    /**
     * Encoding for inline HTML and POST bodies.
     */
    protected static final String HTML_ENCODING = "UTF-8";

    /**
     * MIME type for inline HTML.
     */
    protected static final String HTML_MIME_TYPE = "text/html";

    /**
     * HTTP POST request method.
     */
    protected static final String HTTP_METHOD_POST = "POST";

    /**
     * Blank URL
     */
    protected static final String BLANK_URL = "about:blank";

    public RNCZaptWebViewManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    @NonNull
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @NonNull
    protected WebView createViewInstance(@NonNull ThemedReactContext reactContext) {
        WebView view = new ZaptWebView(reactContext);
        WebSettings settings = view.getSettings();
        // Stops pages loaded from file URLs from reading other file URLs or content from any
        // origin; these setters exist from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Mixed content starts as never allowed; the mixedContentMode prop can loosen it later.
        // API 19 and 20 get hardware layers without that setting, and older devices fall back to
        // software rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @ReactProp(name = "mixedContentMode")
    public void setMixedContentMode(WebView view, @Nullable String mixedContentMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null value (the prop removed) and "never" both restore the mode set at creation.
            // Any other unknown string leaves the current mode unchanged, and below API 21 the
            // prop is ignored.
            if (mixedContentMode == null || "never".equals(mixedContentMode)) {
                view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            } else if ("always".equals(mixedContentMode)) {
                view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            } else if ("compatibility".equals(mixedContentMode)) {
                view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
    }

    /**
     * html takes priority over uri when both keys exist. A null map, or one with neither key, ends
     * at the about:blank load at the bottom.
     */
    @ReactProp(name = "source")
    public void setSource(WebView view, @Nullable ReadableMap source) {
        if (source != null) {
            if (source.hasKey("html")) {
                String html = source.getString("html");
                String baseUrl = "";
                if (source.hasKey("baseUrl")) {
                    baseUrl = source.getString("baseUrl");
                }
                // The HTML is passed as data with its charset named, so non-ASCII markup decodes
                // as UTF-8, and relative links resolve against baseUrl.
                view.loadDataWithBaseURL(baseUrl, html, HTML_MIME_TYPE, HTML_ENCODING, null);
                return;
            } else if (source.hasKey("uri")) {
                String url = source.getString("uri");
                String previousUrl = view.getUrl();
                // Skips the reload when the view already shows this exact URL, so a re-render with
                // an unchanged uri keeps page state. The check runs before the method test, so a
                // POST to the current URL is skipped as well.
                if (previousUrl != null && previousUrl.equals(url)) {
                    return;
                }


                // Check if the user wants to receive a POST method.
                if (source.hasKey("method")) {
                    String method = source.getString("method");
                    // The comparison ignores case, so "post" also posts. Any other method falls
                    // through to the GET path below, and the body is then ignored.
                    if (method.equalsIgnoreCase(HTTP_METHOD_POST)) {
                        byte[] postData = null;
                        if (source.hasKey("body")) {
                            String body = source.getString("body");
                            try {
                                // The fallback below uses the platform default charset and is
                                // reached only if UTF-8 were reported as unsupported.
                                postData = body.getBytes(HTML_ENCODING);
                            } catch (UnsupportedEncodingException e) {
                                postData = body.getBytes();
                            }
                        }
                        // A POST with no body key is still sent, with a zero-length payload.
                        if (postData == null) {
                            postData = new byte[0];
                        }
                        view.postUrl(url, postData);
                        return;
                    }
                }

                // Find HTTP headers
                HashMap<String, String> headers = new HashMap<String, String>();
                if (source.hasKey("headers")) {
                    ReadableMap map = source.getMap("headers");
                    ReadableMapKeySetIterator iter = map.keySetIterator();
                    while (iter.hasNextKey()) {
                        String key = iter.nextKey();
                        // Header names match without regard to case; Locale.ENGLISH keeps
                        // lowercasing stable on locales such as Turkish, where "I" would not lower
                        // to "i". A User-Agent entry changes the view's settings instead of being
                        // sent as a header, so it also applies to later loads.
                        switch (key.toLowerCase(Locale.ENGLISH)) {
                            case "user-agent":
                                if (view.getSettings() != null) {
                                    view.getSettings().setUserAgentString(map.getString(key));
                                }
                                break;
                            default:
                                headers.put(key, map.getString(key));
                        }
                    }
                }
                view.loadUrl(url, headers);
                return;
            }
        }
        view.loadUrl(BLANK_URL);
    }

    /**
     * Passes the script, or null when the prop is cleared, to the view. The cast holds because
     * createViewInstance only ever creates ZaptWebView.
     */
    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(WebView view, @Nullable String injectedJavaScript) {
        ((ZaptWebView) view).setInjectedJS(injectedJavaScript);
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // The command name maps to id 1, and receiveCommand gets it back as the string "1".
        return MapBuilder.<String, Integer>builder()
            .put("injectJavaScript", 1)
            .build();
    }

    @Override
    public void receiveCommand(@NonNull WebView root, String commandId, @Nullable ReadableArray args) {
        ZaptWebView zaptWebView = (ZaptWebView) root;
        // Index 0 of args holds the script text sent from JavaScript.
        if (commandId.equals("1")) {
            zaptWebView.evaluateJavaScriptWithFallback(args.getString(0));
        }
        // Runs after the handling above, so the base class also sees every command, including the
        // ones handled here.
        super.receiveCommand(root, commandId, args);
    }
}

/*
 * Robolectric tests of the React Native bridge. The package must yield one module and one view
 * manager with fixed names. Props and commands on the view manager must show up on the WebView, as
 * Robolectric's shadow records. The module must throw before initialize and build links after it.
 * Each test starts from reset SDK singletons and a fresh ReactApplicationContext.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import tech.galvero.sdk.location.SdkTestSupport;
import tech.galvero.sdk.webapp.ZaptWebView;

/**
 * React Native's engine doesn't run on the JVM: the test calls the package, the view manager's
 * props and commands, and the module's methods as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeZaptSdkTest {
    private ReactApplicationContext reactContext;
    private ReactNativeZaptSdkPackage reactPackage = new ReactNativeZaptSdkPackage();

    @Before
    public void setUp() throws Exception {
        // The SDK's singletons outlive a test. Resetting them first leaves the SDK uninitialized,
        // which moduleCallsIntoTheSdk depends on.
        SdkTestSupport.reset();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void packageCreatesTheModuleAndTheViewManager() {
        List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
        assertEquals(1, modules.size());
        assertEquals("ReactNativeZaptSdk", modules.get(0).getName());
        List<ViewManager> managers = reactPackage.createViewManagers(reactContext);
        assertEquals(1, managers.size());
        assertEquals("RNCZaptWebView", managers.get(0).getName());
    }

    @Test
    public void viewManagerAppliesPropsAndCommands() {
        RNCZaptWebViewManager manager = (RNCZaptWebViewManager) reactPackage.createViewManagers(reactContext).get(0);
        WebView view = manager.createViewInstance(new ThemedReactContext(reactContext, reactContext));
        assertTrue(view instanceof ZaptWebView);
        // A newly created view must already refuse file access from file URLs.
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        ShadowWebView shadow = shadowOf(view);

        manager.setSource(view, JavaOnlyMap.of("uri", "https://a.example/",
                "headers", JavaOnlyMap.of("User-Agent", "agent", "X-Token", "t")));
        assertEquals("https://a.example/", shadow.getLastLoadedUrl());
        // User-Agent is taken out of the headers and set in WebView settings instead, so only
        // X-Token is sent as an extra header.
        assertEquals(Collections.singletonMap("X-Token", "t"), shadow.getLastAdditionalHttpHeaders());
        assertEquals("agent", view.getSettings().getUserAgentString());

        manager.setSource(view, JavaOnlyMap.of("html", "<p>hi</p>", "baseUrl", "https://b.example/"));
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals("https://b.example/", shadow.getLastLoadDataWithBaseURL().baseUrl);

        manager.setSource(view, JavaOnlyMap.of("uri", "https://c.example/", "method", "POST", "body", "a=1"));
        // A POST goes through postUrl, which Robolectric's WebView doesn't record, not loadUrl.
        assertEquals("https://a.example/", shadow.getLastLoadedUrl());

        // A null source loads about:blank.
        manager.setSource(view, null);
        assertEquals("about:blank", shadow.getLastLoadedUrl());

        // Never-allow is the default before any prop is set. Each string maps to one WebSettings
        // constant, and setting "never" after "compatibility" shows the mode can be turned back.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        manager.setMixedContentMode(view, "compatibility");
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
        manager.setMixedContentMode(view, "never");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        manager.setMixedContentMode(view, "always");
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, view.getSettings().getMixedContentMode());

        // The injected script gets a trailing semicolon and is wrapped in a function that runs at
        // once, as the expected string shows.
        manager.setInjectedJavaScript(view, "window.y = 2");
        ((ZaptWebView) view).callInjectedJS();
        assertEquals("(function() {\nwindow.y = 2;\n})();", shadow.getLastEvaluatedJavascript());

        assertEquals(Integer.valueOf(1), manager.getCommandsMap().get("injectJavaScript"));
        // The command id is given as the string "1", and its first argument is evaluated as is,
        // without the wrapping used for injected JavaScript.
        manager.receiveCommand(view, "1", JavaOnlyArray.of("window.z = 3"));
        assertEquals("window.z = 3", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void moduleCallsIntoTheSdk() {
        ReactNativeZaptSdkModule module = (ReactNativeZaptSdkModule) reactPackage.createNativeModules(reactContext).get(0);
        // Before initialize, both synchronous methods must throw IllegalStateException. This
        // context also has no current activity for requestPermissions.
        try {
            module.getMapLink(null);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            module.requestPermissions();
            fail();
        } catch (IllegalStateException expected) {
        }

        module.initialize("place-1");
        String link = module.getMapLink(null);
        // After initialize, the link carries placeId=place-1 followed by the user id.
        assertTrue(link.contains("placeId=place-1&userId="));
        // Extra parameters are appended after the base link: {"floor": "2"} gives the link plus
        // "&floor=2".
        assertEquals(link + "&floor=2", module.getMapLink(JavaOnlyMap.of("floor", "2")));
        // The interest link is the map link with "&interestIdId=" and the id appended.
        assertEquals(link + "&interestIdId=i-1", module.getInterestLink("i-1"));
    }
}

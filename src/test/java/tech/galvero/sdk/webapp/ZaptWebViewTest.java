/*
 * Tests the SDK's WebView: its settings, JavaScript injection after a page load without errors,
 * and the "AndroidTTS" speech bridge with its start and finish events. A custom TextToSpeech
 * shadow gives the engine a default voice. setUp attaches the view to an activity so that work
 * posted through View.post runs. The speech test drives engine initialization by hand and steps
 * the main looper to see each event in order.
 */
package tech.galvero.sdk.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import tech.galvero.sdk.location.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZaptWebViewTest.EngineTextToSpeech.class)
public class ZaptWebViewTest {
    /**
     * EN_US doubles as the shadow's default voice; PT_BR is the one the pt-BR locale should
     * select.
     */
    private static final Voice EN_US = new Voice("en-US", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
    private static final Voice PT_BR = new Voice("pt-BR", new Locale("pt", "BR"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);

    /** Plays the speech engine's part: a real engine has a default voice. */
    @Implements(TextToSpeech.class)
    public static class EngineTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected Voice getDefaultVoice() {
            return EN_US;
        }
    }

    private ZaptWebView webView;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new ZaptWebView(activity);
        // View.post runs once the view is attached to a window.
        activity.setContentView(webView);
    }

    @Test
    public void injectedJavaScriptRunsAfterAGoodLoadOnly() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        ShadowWebView shadow = shadowOf(webView);
        // Set before any page events, so each onPageFinished can decide whether to run it.
        webView.setInjectedJS("window.x = 1");
        ZaptWebClient client = (ZaptWebClient) shadow.getWebViewClient();

        client.onPageStarted(webView, "https://a.example/", null);
        // Every method on this proxy returns false, so the client may call only boolean getters
        // such as isForMainFrame on it. Even so, the error blocks injection on finish.
        client.onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false), null);
        client.onPageFinished(webView, "https://a.example/");
        assertNull(shadow.getLastEvaluatedJavascript());

        // A new onPageStarted clears the earlier error, so this clean load injects.
        client.onPageStarted(webView, "https://a.example/", null);
        client.onPageFinished(webView, "https://a.example/");
        // The script is wrapped in an immediately invoked function, with a semicolon added after
        // it.
        assertEquals("(function() {\nwindow.x = 1;\n})();", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void speechBridgeSpeaksAndReportsProgress() throws Exception {
        ZaptTTS tts = (ZaptTTS) shadowOf(webView).getJavascriptInterface("AndroidTTS");
        // Before the engine reports init, speak returns -1.
        assertEquals(-1, tts.speak("{\"text\":\"Olá\"}"));

        ShadowTextToSpeech.addVoice(EN_US);
        ShadowTextToSpeech.addVoice(PT_BR);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init success is delivered by hand; the idle runs whatever the bridge posts in response.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        assertEquals(-1, tts.speak(null));
        // null input gives -1, while JSON without text gives ERROR_INVALID_REQUEST.
        assertEquals(TextToSpeech.ERROR_INVALID_REQUEST, tts.speak("{}"));

        // The locale "pt-BR" selects PT_BR, and QUEUE_FLUSH means new speech replaces queued
        // speech.
        assertEquals(TextToSpeech.SUCCESS, tts.speak("{\"text\":\"Olá\",\"locale\":\"pt-BR\",\"utteranceID\":\"u1\"}"));
        assertEquals("Olá", engine.getLastSpokenText());
        assertEquals(PT_BR, engine.getCurrentVoice());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        // Progress callbacks reach the page through the main looper; two tasks are enough for the
        // start event, and idle then delivers the finish event.
        looper.runOneTask();
        looper.runOneTask();
        assertEquals("var event = new CustomEvent('ttsAndroidStart',{detail:\"u1\"});window.dispatchEvent(event);",
                shadowOf(webView).getLastEvaluatedJavascript());
        looper.idle();
        assertEquals("var event = new CustomEvent('ttsAndroidFinish',{detail:\"u1\"});window.dispatchEvent(event);",
                shadowOf(webView).getLastEvaluatedJavascript());

        // stop reaches the engine, and destroying the view shuts the engine down.
        tts.stop();
        assertTrue(engine.isStopped());
        webView.destroy();
        assertTrue(engine.isShutdown());
    }
}

/*
 * Lets page JavaScript in a ZaptWebView drive Android text-to-speech and get events back for each
 * utterance. The constructor starts the engine, and its init callback runs the Bluetooth setup
 * again, installs the progress listener and only then sets ready, which speak checks before
 * speaking. speak parses a JSON options string, applies the rate, the locale and a matching voice,
 * then either queues the utterance or flushes the queue first. The progress listener turns each
 * engine callback into a window CustomEvent posted back to the view, while the Bluetooth part
 * keeps a headset proxy and the paired devices so it can stop voice recognition on a headset.
 */
package tech.galvero.sdk.webapp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaptTTS {
    public static final String ERR_NOT_INITIALIZED = "ERR_NOT_INITIALIZED";
    public static final String ERR_ERROR_INITIALIZING = "ERR_ERROR_INITIALIZING";
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    public static final String TAG = "TTS";
    private final TextToSpeech tts;
    private final ZaptWebView webView;
    /**
     * False until the engine's init callback reports SUCCESS; speak returns ERROR while it is
     * false.
     */
    private Boolean ready = false;
    private BluetoothHeadset btHeadset;
    private Set<BluetoothDevice> pairedDevices;
    private final Context context;

    public ZaptTTS(Context context, ZaptWebView webView) {
        this.webView = webView;
        this.context = context;
        // Runs again in onInit; by then the headset proxy requested here may have connected, which
        // lets stopBTVoiceRecognition act.
        setupBluetooth(context);
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @SuppressLint("ObsoleteSdkInt")
            @Override
            public void onInit(int status) {
                setupBluetooth(ZaptTTS.this.context);

                setUtteranceProgress();

                // Set last, after the listener is installed, so speak does not queue text before
                // the listener exists.
                ready = status == TextToSpeech.SUCCESS;
            }
        });
    }

    @SuppressLint("ObsoleteSdkInt")
    @JavascriptInterface
    public int speak(String options) throws JSONException {
        // A null string is rejected here; a string that is not JSON makes the JSONObject
        // constructor throw JSONException to the caller.
        if (options == null) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return TextToSpeech.ERROR;
        }

        JSONObject props = new JSONObject(options);

        if (props.isNull("text")) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return TextToSpeech.ERROR_INVALID_REQUEST;
        }

        String text = props.getString("text");
        // Absent or null options get defaults: locale "pt-BR", rate 1, cancel true and a random
        // utteranceID; nextInt() % 9999999 lies in -9999998..9999998, so the id may start with
        // "-".
        String locale = props.isNull("locale") ? "pt-BR" : props.getString("locale");
        double rate = props.isNull("rate") ? 1 : props.getDouble("rate");
        boolean cancel = props.isNull("cancel") || props.getBoolean("cancel");
        String utteranceID = props.isNull("utteranceID") ? Integer.toString(new Random().nextInt() % 9999999) : props.getString("utteranceID");

        if (tts == null) {
            Log.e(TAG, ERR_ERROR_INITIALIZING);
            return TextToSpeech.ERROR;
        }

        if (!ready) {
            Log.e(TAG, ERR_NOT_INITIALIZED);
            return TextToSpeech.ERROR;
        }

        tts.setSpeechRate((float) rate);

        // The locale must hold a language and a country joined by '-' or '_': "en_US" becomes
        // "en-US" and splits into "en" and "US".
        locale = locale.replace('_', '-');
        String[] localeParts = locale.split("-");
        Locale l = new Locale(localeParts[0], localeParts[1]);
        tts.setLanguage(l);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the default voice is kept when both its language and its
            // country match; otherwise the installed voices are searched.
            Voice voice = tts.getDefaultVoice();

            if (voice == null || !isVoiceLocaleCompatible(voice, locale)) {
                Set<Voice> voices = tts.getVoices();
                voice = null;
                Voice anyLikelyVoice = null;
                Voice anyLikelyCountryVoice = null;
                Voice anyLikelyLanguageVoice = null;

                // An exact match ends the search; otherwise the loop keeps the last voice whose
                // country contains the wanted country, the last whose language contains the wanted
                // language, and the first voice seen. For "pt-BR" over en-US, pt-PT and es-BR,
                // en-US is the first voice seen, pt-PT is the language match and es-BR is the
                // country match.
                for (Voice v : voices) {
                    if (isVoiceLocaleCompatible(v, locale)) {
                        voice = v;
                        anyLikelyVoice = null;
                        anyLikelyCountryVoice = null;
                        anyLikelyLanguageVoice = null;
                        break;
                    } else {
                        if (v.getLocale().getCountry().toLowerCase().contains(localeParts[1].toLowerCase()))
                            anyLikelyCountryVoice = v;
                        if (v.getLocale().getLanguage().toLowerCase().contains(localeParts[0].toLowerCase()))
                            anyLikelyLanguageVoice = v;
                        if (anyLikelyVoice == null)
                            anyLikelyVoice = v;
                    }
                }

                // Fallbacks are tried in order: the country match, then the language match, then
                // the first voice, so es-BR wins in the example above; with no voices installed,
                // no voice is set.
                if (voice == null && voices.size() > 0) {
                    if (anyLikelyCountryVoice != null) voice = anyLikelyCountryVoice;
                    else if (anyLikelyLanguageVoice != null) voice = anyLikelyLanguageVoice;
                    else voice = anyLikelyVoice;
                }
            }

            if (voice != null) tts.setVoice(voice);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // cancel true flushes queued speech with QUEUE_FLUSH, false appends with QUEUE_ADD;
            // the engine's SUCCESS or ERROR code is returned to the caller.
            return tts.speak(text, cancel ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, utteranceID);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            // Before Lollipop the utterance id travels in the params map, so the progress listener
            // still receives it.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
            return tts.speak(text, cancel ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        }
    }

    @JavascriptInterface
    public void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * Not exposed to JavaScript; ZaptWebView.destroy calls it.
     */
    public void shutdown() {
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * Maps each engine callback to one event name, and every event carries only the utterance id,
     * not the range or the interrupted flag.
     */
    private void setUtteranceProgress() {
        if (tts != null) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    sendEvent("ttsAndroidStart", utteranceId);
                }

                @SuppressLint("ObsoleteSdkInt")
                @Override
                public void onDone(String utteranceId) {
                    sendEvent("ttsAndroidFinish", utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    sendEvent("ttsAndroidError", utteranceId);
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    sendEvent("ttsAndroidCancel", utteranceId);
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    sendEvent("ttsAndroidProgress", utteranceId);
                }
            });
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setupBluetooth(Context context) {
        try {
            stopBTVoiceRecognition();
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = btAdapter.getBondedDevices();
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };
            btAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void stopBTVoiceRecognition() {
        try {
            if (btHeadset == null || pairedDevices == null)
                return;

            for (BluetoothDevice device : pairedDevices) {
                if (device != null) {
                    if (btHeadset.stopVoiceRecognition(device)) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares language and country case-insensitively after trimming; "pt_BR" matches a voice
     * whose Locale is ("pt","BR"), while a voice with no country never matches.
     */
    private boolean isVoiceLocaleCompatible(Voice voice, String locale) {
        String[] localeParts = locale.toLowerCase().replace('_', '-').split("-");

        return Objects.equals(voice.getLocale().getLanguage().toLowerCase().trim(), localeParts[0].trim()) &&
                voice.getLocale().getCountry().toLowerCase().trim().equals(localeParts[1].trim());
    }

    private void sendEvent(String event, String id) {
        // JSONObject.quote turns the id into a quoted, escaped string literal, so the id 42 gives
        // detail:"42"; the event name goes inside single quotes unchanged.
        final String script = "var event = new CustomEvent('" + event + "',{detail:" + JSONObject.quote(id) + "});window.dispatchEvent(event);";
        // Posting moves the evaluation onto the view's UI thread, where WebView calls must run,
        // since engine callbacks can arrive on another thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavaScriptWithFallback(script);
            }
        });
    }
}

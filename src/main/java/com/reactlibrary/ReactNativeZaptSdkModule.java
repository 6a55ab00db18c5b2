/*
 * Exposes ZaptSDK to React Native's bridge under the name "ReactNativeZaptSdk". Each bridge method
 * fetches the SDK from the application context and forwards its arguments, so the module keeps no
 * state of its own. The void methods return nothing to JavaScript. The three blocking methods hand
 * their value straight back on the calling thread.
 */
package com.reactlibrary;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

import tech.galvero.sdk.location.ZaptSDK;

/**
 * Lets the app's JavaScript call ZaptSDK. The SDK's IllegalStateException (no activity, not
 * initialized) reaches JavaScript as the error of the synchronous methods.
 */
public class ReactNativeZaptSdkModule extends ReactContextBaseJavaModule {

    public ReactNativeZaptSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @NonNull
    public String getName() {
        return "ReactNativeZaptSdk";
    }

    /**
     * The SDK is looked up on every call instead of being cached, so all methods act on whatever
     * instance ZaptSDK.getInstance returns for the application context.
     */
    private ZaptSDK sdk() {
        return ZaptSDK.getInstance(getReactApplicationContext());
    }

    @ReactMethod
    public void initialize(String visitableId) {
        sdk().initialize(visitableId);
    }

    @ReactMethod
    public void initializeRequestingPermissions(String visitableId) {
        // The activity is read at call time, and React Native's getCurrentActivity can be null
        // when no activity is attached.
        sdk().initializeRequestingPermissions(visitableId, getCurrentActivity());
    }

    /**
     * Blocking, so the boolean reaches JavaScript as a plain return value instead of through a
     * callback or promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean requestPermissions() {
        return sdk().requestPermissions(getCurrentActivity());
    }

    @ReactMethod
    public void stop() {
        sdk().stop();
    }

    @ReactMethod
    public void setBackground(boolean isRunningInBackground) {
        sdk().setBackground(isRunningInBackground);
    }

    @ReactMethod
    public void enablePowerSaver() {
        sdk().enablePowerSaver();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getMapLink(ReadableMap params) {
        // A null map, from JavaScript passing nothing, falls back to the link without extra
        // parameters.
        if (params == null) {
            return sdk().getMapLink();
        }
        Map<String, String> queryParams = new HashMap<>();
        // Every value becomes text with String.valueOf. A JavaScript number 2 arrives from
        // toHashMap as a Double and becomes "2.0", and a null value becomes "null".
        for (Map.Entry<String, Object> entry : params.toHashMap().entrySet()) {
            queryParams.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return sdk().getMapLink(queryParams);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getInterestLink(String interestId) {
        return sdk().getInterestLink(interestId);
    }
}

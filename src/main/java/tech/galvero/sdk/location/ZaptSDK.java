/*
 * Holds one shared SDK object that takes its log manager, user info and HTTP service from the
 * shared ZaptSDKContext. initialize stores the visitable id, creates the beacon consumer and
 * background manager, sets the initialized flag and builds a one-record init request; stop undoes
 * the monitoring part. The map-link methods read the stored visitable id and throw until one is
 * set. Permission and Bluetooth calls pass straight to a PermissionManager built in the
 * constructor, and beacon listeners live in one set that both callers and setWebViewClient change.
 */
package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDK {

    /**
     * Filled only by getInstance and never reset, so every caller shares this object.
     */
    private static ZaptSDK INSTANCE;
    private static final String TAG = "tech.galvero.sdk.ZaptSDK";

    private HTTPService httpService;
    private LogManager logManager;
    private Context context;
    private Boolean initialized = false;
    private ZaptUserInfo userInfo;
    private BeaconConsumer monitoringConsumer;
    private PermissionManager permissionManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private ZaptSDKContext sdkContext;
    private String visitableId;
    private ZaptBackgroundManager zaptBackgroundManager;
    private Set<BeaconListener> beaconListeners;
    private WebViewBeaconListener webViewBeaconListener;

    protected ZaptSDK(Context context){
        this.context = context;
        sdkContext = ZaptSDKContext.getInstance(context);
        logManager = sdkContext.getLogManager();
        userInfo = sdkContext.getUserInfo();
        httpService = sdkContext.getHttpService();
        beaconListeners = new HashSet<>();
        permissionManager = new PermissionManager(context);
    }

    /**
     * Only the context passed on the first call is used; later calls return the same object and
     * ignore their argument.
     */
    public static ZaptSDK getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new ZaptSDK(context);
        }
        return INSTANCE;
    }

    /**
     *
     * @param visitableId Id of your visitable place.
     */
    public void initialize(String visitableId){
        // setVisitableId must run before createInitRequest, which copies visitableId into the
        // record's "visitable" field; a null id still sets initialized to true, but the map-link
        // methods will then throw.
        logManager.d(ZaptSDK.class.getName(), "Initializing Zapt SDK");
        setVisitableId(visitableId);
        monitoringConsumer = new BeaconConsumer(context);
        initialized = true;
        zaptBackgroundManager = new ZaptBackgroundManager(context);
        createInitRequest();
    }

    /**
     * Builds a one-element JSON array holding the source "sdk", the current time in epoch
     * milliseconds, the device id, the user id and the visitable id, and hands it to the HTTP
     * service; a JSONException is logged and nothing is handed on.
     */
    private void createInitRequest(){
        JSONObject jsonObject;
        try {
            JSONArray jsonArray = new JSONArray();
            jsonObject = new JSONObject();
            jsonObject.put("context", "sdk");
            jsonObject.put("timestamp", new Date().getTime());
            jsonObject.put("deviceId", this.userInfo.getDeviceId());
            jsonObject.put("userId", this.userInfo.getUserId());
            jsonObject.put("visitable", visitableId);
            jsonArray.put(jsonObject);
            httpService.createInitializeSDKRequest(jsonArray);
        } catch (JSONException e) {
            logManager.e(TAG, "Error when sending createInitRequest", e);
            e.printStackTrace();
        }
    }

    /**
     *
     * @param visitableId Id of your visitable place.
     */
    public void initializeRequestingPermissions(String visitableId, Activity activity){
        // Permissions are requested first; a null activity throws there, so initialize does not
        // run in that case.
        requestPermissions(activity);
        initialize(visitableId);
    }

    public void stop(){
        // Only a consumer made by initialize is stopped; the running flag is static on
        // BeaconConsumer, so clearing it affects every instance. initialized drops to false even
        // if initialize never ran.
        if(monitoringConsumer != null){
            monitoringConsumer.stopMonitoring();
            BeaconConsumer.running = false;
        }
        initialized = false;
    }

    public String getMapLink(){
        // A null visitable id means neither initialize nor setVisitableId has supplied one; both
        // ids are concatenated as given.
        if(getVisitableId() == null){
            throw new IllegalStateException("Method initialize must me called before");
        }
        return "https://app.maps.example/#/map?placeId=" + getVisitableId() + "&userId=" + userInfo.getUserId();
    }

    public String getInterestLink(String interestId){
        // Adds the interest id to getMapLink's result, so the same IllegalStateException applies.
        return getMapLink() + "&interestIdId=" + interestId;
    }

    public boolean requestPermissions(final Activity activity) {
        if (activity != null) {
            return permissionManager.requestPermissions(activity);
        }
        throw new IllegalStateException("Activity must not be null");
    }

    public void requestPermissionsBackground(Activity activity, AlertDialog.Builder dialogRequestBackground,
                                                    AlertDialog.Builder dialogSettingsBackground){
        if (activity != null) {
            permissionManager.requestPermissionsBackground(activity, dialogRequestBackground, dialogSettingsBackground);
        } else {
            throw new IllegalStateException("Activity must not be null");
        }
    }

    public void verifyBluetooth(String requestBluetoothTitle, String requestBluetoothMessage) {
        permissionManager.verifyBluetooth(requestBluetoothTitle, requestBluetoothMessage);
    }

    public String getVisitableId() {
        return visitableId;
    }

    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }

    /**
     * Appends each entry as &key=value, in the map's iteration order, after the fixed placeId and
     * userId parts; for example {"lang":"en"} adds "&lang=en", and a null map gives the same link
     * as getMapLink().
     */
    public String getMapLink(Map<String, String> queryParams) {
        if (getVisitableId() == null) {
            throw new IllegalStateException("Method initialize must me called before");
        }

        String mapLink = "https://app.maps.example/#/map?placeId=" + getVisitableId() + "&userId=" + userInfo.getUserId();

        if (queryParams != null) {
            Iterator<String> iterator = queryParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = queryParams.get(key);
                mapLink += "&" + key + "=" + value;
            }
        }
        return mapLink;
    }

    public Boolean isInitialized() {
        return initialized;
    }

    public ZaptSDKContext getSdkContext() {
        return sdkContext;
    }

    public void setSdkContext(ZaptSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * Null is ignored, and because the set is a HashSet, an equal listener added twice is kept
     * once.
     */
    public void addBeaconListener(BeaconListener beaconListener) {
        if (beaconListener != null) {
            beaconListeners.add(beaconListener);
        }
    }
    public void removeBeaconListeners() {
        if (beaconListeners.size() > 0) {
            beaconListeners.clear();
        }
    }

    /**
     * Returns the set itself, so changes made through it alter the registered listeners.
     */
    public Set<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    protected Boolean isRunningInBackground;

    public void setWebViewClient(WebView webView) {
        // A non-null view turns on disableSyncingForPositioning and keeps one
        // WebViewBeaconListener pointed at the latest view; adding it again has no effect if it is
        // already in the set. A null view removes and drops the listener but leaves the option on.
        if (webView != null) {
            sdkContext.getOptions().setDisableSyncingForPositioning(true);
            if (webViewBeaconListener == null) {
                webViewBeaconListener = new WebViewBeaconListener(context, webView);
                beaconListeners.add(webViewBeaconListener);
            } else {
                webViewBeaconListener.setWebView(webView);
                beaconListeners.add(webViewBeaconListener);
            }
        } else {
            beaconListeners.remove(webViewBeaconListener);
            webViewBeaconListener = null;
        }
    }

    public void setBackground(boolean isRunningInBackground) {
        try {
            // Applies the flag through BeaconManager for the application context; any exception is
            // logged and not rethrown.
            BeaconManager.getInstanceForApplication(context.getApplicationContext()).setBackgroundMode(isRunningInBackground);
        } catch (Exception error) {
            logManager.e(TAG, "Could not setBackground", error);
        }
    }

    public void enablePowerSaver() {
        // Each call creates a new BackgroundPowerSaver and keeps only the latest one in the field.
        this.backgroundPowerSaver = new BackgroundPowerSaver(this.context);
    }
}

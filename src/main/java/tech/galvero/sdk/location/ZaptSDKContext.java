/*
 * Builds the options, log manager, user info and HTTP service on the first getInstance call and
 * returns the same holder afterwards. All four are created with that first caller's context. Later
 * calls only read them.
 */
package tech.galvero.sdk.location;

import android.content.Context;

/**
 * Process-wide holder of the SDK's options, log manager, user info and HTTP service.
 */
public class ZaptSDKContext {
    private static ZaptSDKContext instance;
    private ZaptSDKOptions options;
    private LogManager logManager;
    private ZaptUserInfo userInfo;
    private HTTPService httpService;

    protected ZaptSDKContext(Context context) {
        // getOptions returns this same object, so callers change settings by changing it in place.
        options = new ZaptSDKOptions();
        logManager = new LogManager();
        userInfo = new ZaptUserInfo(context);
        // HTTPService reads both before any request is created.
        HTTPService.setOptions(options);
        HTTPService.setLogManager(logManager);
        httpService = HTTPService.getInstance(context);
    }

    public static ZaptSDKContext getInstance(Context context) {
        if (instance == null) {
            instance = new ZaptSDKContext(context);
        }
        return instance;
    }

    public ZaptSDKOptions getOptions() {
        return options;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ZaptUserInfo getUserInfo() {
        return userInfo;
    }

    public HTTPService getHttpService() {
        return httpService;
    }
}

/*
 * Connects the app to the AltBeacon scanning service for one fixed iBeacon region. The constructor
 * reads the options and log manager from the SDK context, adds an iBeacon parser, optionally
 * enables foreground-service scanning, attaches the shared monitor and range notifiers, and then
 * binds. Binding leads to onBeaconServiceConnect, which applies the scan settings on the first
 * connection in the process and starts monitoring and ranging. stopMonitoring stops both, unbinds
 * and turns foreground scanning off. The static running flag is shared by all instances.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public class BeaconConsumer implements org.altbeacon.beacon.BeaconConsumer {
    private BeaconManager beaconManager;
    private Region region;
    private Context context;
    private ZaptSDKOptions options;
    private LogManager logManager;
    /**
     * Static, so the library-wide scan settings are applied once per process. stopMonitoring does
     * not reset it, so a later instance's connection only restarts monitoring.
     */
    protected static Boolean running = false;

    public BeaconConsumer(Context context){
        this.context = context;
        this.options = ZaptSDKContext.getInstance(context).getOptions();
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
        // Matches beacons whose first identifier equals this UUID; the null second and third
        // identifiers match any value.
        this.region = new Region("tech.galvero.sdk.location.DefaultBeaconRegion", Identifier.parse("0428c59e-25b7-4e9d-b3cd-d126a46e6e9d"), null, null);
        // The library keeps one manager per application, so each construction appends another
        // parser to that shared manager's list.
        beaconManager = BeaconManager.getInstanceForApplication(this.context.getApplicationContext());
        // iBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Runs before bind because the library accepts this change only while no consumer is
        // bound. The null check skips it when a notification is already set.
        if (options.isForegroundServiceEnabled() && beaconManager.getForegroundServiceNotification() == null) {
            beaconManager.enableForegroundServiceScanning(options.getForegroundNotification(), options.getForegroundNotificationId());
        }

        BeaconSyncMonitoringNotifier monitoringNotifier = BeaconSyncMonitoringNotifier.getInstance(getApplicationContext());
        BeaconSyncRangeNotifier rangeNotifier = BeaconSyncRangeNotifier.getInstance(getApplicationContext());

        logManager.d("tech.galvero.sdk", "set monitoring notifier");
        beaconManager.addMonitorNotifier(monitoringNotifier);
        beaconManager.addRangeNotifier(rangeNotifier);
        // Binding is asynchronous: onBeaconServiceConnect runs once the service connects, so
        // monitoring never starts inside the constructor.
        beaconManager.bind(this);

        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initialized BeaconConsumer");
    }

    @Override
    public void onBeaconServiceConnect() {
        logManager.d("tech.galvero.sdk", "BEACON CONSUMER CONNECTED");
        if(!running) {
            running = true;
            // These setters change library-wide state, which is why they run only for the first
            // connection.
            BeaconManager.setDebug(options.getDebug());

            BeaconManager.setRegionExitPeriod(options.getExitPeriod());
            beaconManager.setForegroundScanPeriod(options.getForegroundScanPeriod());
            beaconManager.setForegroundBetweenScanPeriod(options.getForegroundBetweenScanPeriod());
            beaconManager.setBackgroundScanPeriod(options.getBackgroundScanPeriod());
            beaconManager.setBackgroundBetweenScanPeriod(options.getBackgroundBetweenScanPeriod());

            BeaconManager.setUseTrackingCache(Constants.USE_TRACKING_CACHE);
            // Tracked beacons expire 5000 ms after they were last seen.
            beaconManager.setMaxTrackingAge(5000);
            // Ranged RSSI is averaged over the samples from the last SAMPLE_EXPIRATION_MILLI
            // milliseconds, and both filter classes get the same window.
            BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);
            RangedBeacon.setSampleExpirationMilliseconds(Constants.SAMPLE_EXPIRATION_MILLI);

            this.startMonitoring();
            logManager.d("tech.galvero.sdk.ZaptSDK", "Initialized successfully Zapt SDK");
        }
        else{
            // Later connections, such as one after a rebind, skip the settings and only restart
            // monitoring.
            this.startMonitoring();
        }
    }

    /**
     * Binding goes through the application context, so the service connection is not tied to a
     * shorter-lived context passed to the constructor.
     */
    @Override
    public Context getApplicationContext() {
        return this.context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        this.getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return this.context.getApplicationContext().bindService(intent, serviceConnection, i);
    }


    /**
     * Monitoring reports region enter and exit, and ranging reports distance estimates. A
     * RemoteException is logged and neither call is retried.
     */
    protected void startMonitoring() {
        logManager.d("tech.galvero.sdk", "starting monitoring region");
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
            beaconManager.startRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "started monitoring beacons in region " + region);
        } catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error monitoring region", e);
        }
    }

    /**
     * Order matters: the regions are stopped while still bound, then the consumer unbinds, then
     * foreground scanning is disabled, which the library allows only once unbound. An
     * IllegalStateException from that last step is logged on its own.
     */
    public void stopMonitoring(){
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
            beaconManager.stopRangingBeaconsInRegion(region);
            logManager.d("tech.galvero.sdk", "stopped monitoring and ranging beacons in region "+ region);

            beaconManager.unbind(this);
            if (options.isForegroundServiceEnabled()) {
                try {
                    beaconManager.disableForegroundServiceScanning();
                }
                catch(IllegalStateException e){
                    logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
                }
            }
        } catch (RemoteException e) {
            logManager.e("tech.galvero.sdk", "Error stopping monitoring region", e);
        }
    }
}

/*
 * Asks for the location and Bluetooth permissions that beacon scanning needs, and warns when
 * Bluetooth is off or missing. requestPermissions asks for fine location, plus Bluetooth scan from
 * Android 12, unless the system says a rationale should be shown first.
 * requestPermissionsBackground first secures fine location, then on Android 10 and later asks for
 * background location, using dialogs supplied by the caller to explain. verifyBluetooth shows its
 * alert through the stored context. Results arrive in the activity's permission callback under the
 * two request codes defined here.
 */
package tech.galvero.sdk.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import org.altbeacon.beacon.BeaconManager;

public class PermissionManager {
    /**
     * These request codes let the activity's onRequestPermissionsResult tell which request it is
     * answering. The fine-location code also covers Bluetooth scan or background location when
     * they are asked for together.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    private Context context;

    public PermissionManager(Context context){
        this.context = context;
    }

    /**
     * Returns false only when a rationale should be shown first, leaving the explanation to the
     * caller. It returns true when a request was sent or the permissions are already granted; the
     * user's answer arrives later, not in the return value.
     */
    protected boolean requestPermissions(final Activity activity) {
        // ANDROID 12 PERMISSIONS
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                // Only the Bluetooth scan rationale is checked here, so a pending location
                // rationale on its own still leads to a request.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                    return false;
                } else {
                    // Both permissions are asked for together even if one is already granted; the
                    // system prompts only for the missing one.
                    activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.BLUETOOTH_SCAN},
                            PERMISSION_REQUEST_FINE_LOCATION);
                }
            }
        }
        // MARSHMALLOW PERMISSIONS
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return false;
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_FINE_LOCATION);
                }
            }
        } else {
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                return false;
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_FINE_LOCATION);
            }
        }
        return true;
    }


    /**
     * fallbackDialog may be null and is then skipped. alertDialog is used without a null check, so
     * it must be non-null whenever background location needs a rationale. Nothing happens below
     * Android 6 or when every needed permission is already granted.
     */
    protected void requestPermissionsBackground(final Activity activity, AlertDialog.Builder alertDialog, AlertDialog.Builder fallbackDialog){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // request fine location permission first
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Fine location needs a rationale, so no request is made here. The dialog only
                    // informs, and its empty dismiss listener replaces any listener the caller
                    // set.
                    if(fallbackDialog != null) {
                        fallbackDialog.setPositiveButton(android.R.string.ok, null);
                        fallbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }

                        });
                        fallbackDialog.show();
                    }
                } else {
                    // From Android 11 the system ignores fine and background asked together, so
                    // only fine location is asked for; before that both are asked together
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        activity.requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_FINE_LOCATION);
                    } else {
                        activity.requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                PERMISSION_REQUEST_FINE_LOCATION);
                    }
                }
            } else {
                // fine location permission is already granted
                // request background location permission if necessary
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Background location exists as a separate permission only from Android 10,
                    // which the enclosing check ensures.
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The request fires when the explanation dialog closes, however it is
                        // dismissed, so the user always sees the explanation first.
                        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            alertDialog.setPositiveButton(android.R.string.ok, null);
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_BACKGROUND_LOCATION);
                                }
                            });
                            alertDialog.show();
                        } else {
                            // No rationale flag, which is also the case before background location
                            // was ever asked for, means no request is made; only the fallback
                            // dialog is shown.
                            if(fallbackDialog != null) {
                                fallbackDialog.setPositiveButton(android.R.string.ok, null);
                                fallbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                fallbackDialog.show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The stored context must be able to show a dialog, such as an Activity. A null title or
     * message falls back to the built-in Portuguese texts.
     */
    protected void verifyBluetooth(String title, String message) {
        try {
            // checkAvailability returns false when Bluetooth is off. On devices without Bluetooth
            // LE it throws instead, and the catch below turns that into a fixed "not available"
            // dialog.
            if (BeaconManager.getInstanceForApplication(context).checkAvailability()==false) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title == null ? "Bluetooth não está ativado" : title);
                builder.setMessage(message == null ? "Habilite o bluetooth para ter a melhor experiência" : message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }
        catch (RuntimeException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Bluetooth não está disponível");
            builder.setMessage("Sem bluetooth não é possível habilitar a localização indoor.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }
}

/*
 * Cordova plugin for the driver app's native side: permission checks and requests by name, saved
 * background and bubble toggles, lock-screen wake flags for new-booking intents, back-button
 * handling, and two JavaScript interfaces added to the WebView. An intent carrying
 * DriverService.EXTRA_NEW_BOOKING makes the activity show over the lock screen and turn the screen
 * on. onPause clears those flags, flushes cookies, marks the app hidden to DriverService, and
 * starts DriverService only when the background toggle is on and a location permission is held.
 * Runtime permission requests share one pending-callback slot, which onRequestPermissionsResult
 * empties and answers.
 */
package gr.prisatra.driver.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.core.app.NotificationManagerCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DriverNative extends CordovaPlugin {
    /**
     * Package-private, so other classes in this package can read the same preferences file and
     * keys.
     */
    static final String PREFS = "driver_native";
    static final String KEY_BUBBLE = "bubble_enabled";
    static final String KEY_BACKGROUND = "background_enabled";

    private OnBackPressedCallback backCallback;
    private CallAudioBridge callAudio;

    /**
     * Codes tag this plugin's permission requests; all four get the same handling when the result
     * comes back.
     */
    private static final int REQ_LOCATION = 9101;
    private static final int REQ_NOTIFICATIONS = 9102;
    private static final int REQ_BACKGROUND = 9103;
    private static final int REQ_MICROPHONE = 9104;

    /**
     * One slot for the single outstanding runtime request and the name to re-check when its result
     * arrives; null means nothing is pending.
     */
    private CallbackContext pendingCallback;
    private String pendingName;

    @Override
    protected void pluginInitialize() {
        final Activity activity = cordova.getActivity();
        // Handles the launch intent, so a cold start from a new-booking intent also shows over the
        // lock screen; later intents arrive through onNewIntent.
        applyAlertFlags(activity.getIntent());
        callAudio = new CallAudioBridge(activity.getApplicationContext());

        // addJavascriptInterface runs on the UI thread; page script sees the objects as
        // FleetNative and FleetDriver.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = webView.getView();
                    if (view instanceof WebView) {
                        ((WebView) view).addJavascriptInterface(callAudio, "FleetNative");
                        ((WebView) view).addJavascriptInterface(new DriverBridge(), "FleetDriver");
                    }
                } catch (Exception ignored) {}
            }
        });

        // Without a dispatcher owner no callback is added and back presses keep their default
        // handling.
        if (!(activity instanceof OnBackPressedDispatcherOwner)) return;
        final OnBackPressedDispatcherOwner owner = (OnBackPressedDispatcherOwner) activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is enabled, so it takes every back press: it steps back in web
                // history when it can, otherwise it moves the task to the back rather than
                // finishing the activity.
                backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (webView.backHistory()) return;
                        activity.moveTaskToBack(true);
                    }
                };
                owner.getOnBackPressedDispatcher().addCallback(owner, backCallback);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        applyAlertFlags(intent);
    }

    private void applyAlertFlags(Intent intent) {
        // Only intents flagged as a new booking touch the window; other intents leave the current
        // flags as they are.
        if (intent == null || !intent.getBooleanExtra(DriverService.EXTRA_NEW_BOOKING, false)) return;
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // API 27 and later use the activity methods; older versions use the matching
                // window flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setShowWhenLocked(true);
                    activity.setTurnScreenOn(true);
                } else {
                    activity.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    );
                }
            }
        });
    }

    /**
     * Reverses applyAlertFlags, so the activity stops showing over the lock screen and waking the
     * screen until another new-booking intent arrives.
     */
    private void clearAlertFlags() {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setShowWhenLocked(false);
                    activity.setTurnScreenOn(false);
                } else {
                    activity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    );
                }
            }
        });
    }

    @Override
    public void onPause(boolean multitasking) {
        Context context = cordova.getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        clearAlertFlags();

        // Writes in-memory cookies to storage before the app leaves the foreground; any failure is
        // ignored.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        DriverService.setAppVisible(false);

        // Example: the toggle saved true by setBackground plus only coarse location still reaches
        // start; the toggle off, or neither location permission held, returns without starting.
        if (!prefs.getBoolean(KEY_BACKGROUND, false)) return;
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION) && !has(Manifest.permission.ACCESS_COARSE_LOCATION)) return;

        // The page URL is handed over through a static field before start; if reading it fails,
        // the field keeps its previous value.
        try { DriverService.currentUrl = webView.getUrl(); } catch (Exception ignored) {}
        DriverService.start(context);
    }

    @Override
    public void onResume(boolean multitasking) {
        // Only visibility is reported here; the service is neither started nor stopped on resume.
        DriverService.setAppVisible(true);
    }

    @Override
    public void onDestroy() {
        // Restores the audio mode if a call route was left active.
        if (callAudio != null) callAudio.stop();
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        // An unknown action returns false, which Cordova treats as an unhandled action.
        switch (action) {
            case "check":
                // The result is sent as 1 or 0 rather than a boolean.
                callbackContext.success(check(args.getString(0)) ? 1 : 0);
                return true;
            case "request":
                request(args.getString(0), callbackContext);
                return true;
            case "setBackground":
                // apply writes in the background; onPause reads this toggle on the next pause.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_BACKGROUND, args.getBoolean(0)).apply();
                callbackContext.success();
                return true;
            case "setBubble":
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_BUBBLE, args.getBoolean(0)).apply();
                callbackContext.success();
                return true;
            case "openAppSettings":
                openAppSettings();
                callbackContext.success();
                return true;
            default:
                return false;
        }
    }

    private boolean has(String permission) {
        return cordova.hasPermission(permission);
    }

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(cordova.getActivity());
    }

    /**
     * Unknown names report false. "location" counts fine location only, while onPause accepts fine
     * or coarse.
     */
    private boolean check(String name) {
        switch (name) {
            case "location":
                return has(Manifest.permission.ACCESS_FINE_LOCATION);
            case "notifications":
                return NotificationManagerCompat.from(cordova.getActivity()).areNotificationsEnabled();
            case "background_location":
                // Below Android 10 there is no separate background-location permission, so it
                // counts as granted.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    has(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            case "overlay":
                return canDrawOverlays();
            case "microphone":
                return has(Manifest.permission.RECORD_AUDIO);
            case "full_screen":
                // Below Android 14 full-screen intents need no separate grant, so they count as
                // allowed; a null manager also counts as allowed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
                NotificationManager nm = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                return nm == null || nm.canUseFullScreenIntent();
            case "battery":
                PowerManager pm = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
                // A null PowerManager is treated as already exempt.
                return pm == null || pm.isIgnoringBatteryOptimizations(cordova.getActivity().getPackageName());
            default:
                return false;
        }
    }

    /**
     * Runtime requests reply through onRequestPermissionsResult. The settings-screen cases reply
     * success at once, before the user acts, so their reply says nothing about the grant. Android
     * shows one permission dialog at a time, so a runtime request made while another is outstanding
     * is answered at once from a fresh check.
     */
    private void request(String name, CallbackContext callbackContext) {
        switch (name) {
            case "location":
                if (pendingCallback != null) { callbackContext.success(check(name) ? 1 : 0); return; }
                // The slot is filled before the request so the result can be routed back to this
                // callback.
                pendingCallback = callbackContext;
                pendingName = name;
                // Fine and coarse are asked together; if the user grants approximate only, the
                // later check of "location" replies 0.
                cordova.requestPermissions(this, REQ_LOCATION, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                });
                return;
            case "notifications":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (pendingCallback != null) { callbackContext.success(check(name) ? 1 : 0); return; }
                    pendingCallback = callbackContext;
                    pendingName = name;
                    cordova.requestPermissions(this, REQ_NOTIFICATIONS, new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                    });
                } else {
                    // Below Android 13 there is no runtime notification permission, so the app's
                    // notification settings open only when notifications are off.
                    if (!check(name)) openNotificationSettings();
                    callbackContext.success();
                }
                return;
            case "background_location":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    callbackContext.success();
                    return;
                }
                // Background location is asked only after fine location is held; "location_first"
                // tells the page to request "location" before this.
                if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    callbackContext.error("location_first");
                    return;
                }
                if (pendingCallback != null) { callbackContext.success(check(name) ? 1 : 0); return; }
                pendingCallback = callbackContext;
                pendingName = name;
                cordova.requestPermissions(this, REQ_BACKGROUND, new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                });
                return;
            case "overlay":
                if (!canDrawOverlays()) {
                    // The package URI opens the overlay screen for this app; if no activity
                    // handles it, the general app details screen opens.
                    Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
                    try {
                        cordova.getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri));
                    } catch (Exception e) {
                        openAppSettings();
                    }
                }
                callbackContext.success();
                return;
            case "microphone":
                if (pendingCallback != null) { callbackContext.success(check(name) ? 1 : 0); return; }
                pendingCallback = callbackContext;
                pendingName = name;
                cordova.requestPermissions(this, REQ_MICROPHONE, new String[]{
                    Manifest.permission.RECORD_AUDIO
                });
                return;
            case "full_screen":
                if (!check(name)) {
                    Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
                    try {
                        cordova.getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri));
                    } catch (Exception e) {
                        openAppSettings();
                    }
                }
                callbackContext.success();
                return;
            case "battery":
                if (!check(name)) {
                    Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
                    try {
                        // Same pattern: the exemption screen opens only when not already exempt,
                        // with app details as fallback.
                        cordova.getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri));
                    } catch (Exception e) {
                        openAppSettings();
                    }
                }
                callbackContext.success();
                return;
            default:
                // Names that check would answer false for are rejected here with an error.
                callbackContext.error("unknown_permission");
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results arriving with no pending callback are dropped.
        if (pendingCallback == null) return;
        if (requestCode == REQ_LOCATION || requestCode == REQ_NOTIFICATIONS || requestCode == REQ_BACKGROUND || requestCode == REQ_MICROPHONE) {
            // The slot is emptied before replying so a new request can use it, and the reply comes
            // from a fresh check rather than grantResults.
            CallbackContext callback = pendingCallback;
            String name = pendingName;
            pendingCallback = null;
            pendingName = null;
            callback.success(check(name) ? 1 : 0);
        }
    }

    /**
     * Failures are swallowed, so nothing opens and no error reaches the caller.
     */
    private void openAppSettings() {
        try {
            Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
            cordova.getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        } catch (Exception ignored) {}
    }

    private void openNotificationSettings() {
        try {
            // If the notification settings screen cannot be opened, the app details screen is
            // tried instead.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getActivity().getPackageName());
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            openAppSettings();
        }
    }
}

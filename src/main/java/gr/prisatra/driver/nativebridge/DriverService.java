/*
 * Keeps a foreground service alive that holds a partial wake lock, polls a booking endpoint on a
 * single-thread scheduler, and receives location fixes on the main looper. Poll results are parsed
 * on the scheduler thread and posted through mainHandler to onBookings, which runs on the main
 * thread. There it drives the looping alarm, records already-alerted offers in shared preferences,
 * updates the badge and raises the alert notification. Location fixes pass through handle(), which
 * filters and throttles them before post() hands them to a separate single-thread network
 * executor. Other classes reach the running service only through the static instance pointer and
 * the static currentUrl and appVisible fields. When the app is in the background, an optional
 * overlay bubble shows the outstanding count and reopens the app on tap.
 */
package gr.prisatra.driver.nativebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native background driver service.
 *
 * This foreground service keeps the Android process alive and runs two
 * independent jobs:
 *
 * - GPS relay: while the app is in the background, posts the position at most
 *   every 10 seconds to the session endpoint and, when a trip token is known,
 *   to the token GPS endpoint.
 * - Booking watcher: polls driver_poll.php every 8 seconds and plays a looping
 *   alarm (the bundled `new_booking` raw sound when present) while bookings
 *   are outstanding.
 */
public class DriverService extends Service implements LocationListener {

    // =========================================================================
    // Shared service state
    // =========================================================================

    /** Most recent page URL. Its trip token is forwarded with GPS posts. */
    static volatile String currentUrl = null;

    /** Foreground state for relay and bubble suppression. Defaults visible. */
    static volatile boolean appVisible = true;

    private static final String TAG = "DriverService";

    /**
     * The poll and session endpoints are built from this base, and their cookies are read from the
     * WebView cookie store for each exact endpoint URL.
     */
    private static final String BASE_URL = "https://fleet.example/transfers/";
    private static final String POLL_ENDPOINT = BASE_URL + "driver_poll.php";
    private static final String TOKEN_ENDPOINT = BASE_URL + "update_driver_location.php";
    private static final String SESSION_ENDPOINT = BASE_URL + "history.php";

    private static final String CHANNEL_ID = "driver_background";
    private static final String ALERT_CHANNEL_ID = "driver_alert";

    /**
     * The alert notification has its own id so it can be posted and cancelled without touching the
     * ongoing foreground notification.
     */
    private static final int NOTIFICATION_ID = 4712;
    private static final int ALERT_NOTIFICATION_ID = 4713;

    /**
     * This is a fixed delay between the end of one poll and the start of the next. A slow request,
     * up to 10 s connect plus 10 s read, stretches the cycle instead of overlapping it.
     */
    private static final long POLL_EVERY_SECONDS = 8L;
    /**
     * This is the minimum interval requested from each location provider. The provider may still
     * deliver more often, so the throttle in handle() is what bounds posting.
     */
    private static final long GPS_INTERVAL_MS = 5000L;
    /**
     * Fixes arriving sooner than this after the last accepted one are dropped in handle().
     */
    private static final long POST_EVERY_MS = 10000L;
    /**
     * This caps one playback only. Once the timeout stops the alarm, player is null, so the next
     * poll that still reports bookings starts a new one, roughly 8 s later.
     */
    private static final long ALARM_MAX_MS = 60000L;
    /**
     * This is the cap on the comma-joined offer keys kept in preferences, so the stored string
     * cannot grow without bound.
     */
    private static final int MAX_ALERTED_KEYS = 60;

    private static final String SOUND_RESOURCE = "new_booking";

    /**
     * This boolean extra is added to launch intents when the app is opened for a booking alert
     * rather than from the ongoing notification or the bubble.
     */
    static final String EXTRA_NEW_BOOKING = "new_booking";

    /**
     * These keys live in the preference file named by DriverNative.PREFS. They keep alert
     * deduplication across service restarts.
     */
    private static final String PREF_LAST_ALERT = "last_alert_id";
    private static final String PREF_LAST_START = "last_start_alert_id";
    private static final String PREF_ALERTED_KEYS = "alerted_offer_keys";

    /**
     * Alarm control, notifications, overlay views and stopSelf all run through this main-thread
     * handler, whatever thread asked for them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * GPS posts run here, separate from the poll scheduler, so a slow post never delays a booking
     * poll.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Set while a post job is queued or running, so at most one post job exists at a time.
     */
    private final AtomicBoolean posting = new AtomicBoolean(false);

    private LocationManager locationManager;
    private ScheduledExecutorService scheduler;
    private PowerManager.WakeLock wakeLock;
    /**
     * This is volatile because isAlarmActive reads it from outside the main thread. Non-null means
     * a player has been created and not yet released, including while it is still preparing.
     */
    private volatile MediaPlayer player;

    /**
     * Both timestamps are touched only from location callbacks on the main looper and from
     * startUpdates on the main thread.
     */
    private long lastPostAt = 0L;
    private long lastGpsFixAt = 0L;
    /**
     * This counts consecutive polls without a usable session. Only a 200 response resets it.
     */
    private int unauthorizedCount = 0;
    /**
     * Holds the last count from a poll so a bubble attached later can show it straight away.
     */
    private int badgeCount = 0;

    /**
     * A single shared instance lets stopAlarm cancel a pending timeout with removeCallbacks before
     * it fires.
     */
    private final Runnable stopAlarmRunnable = new Runnable() {
        @Override public void run() { stopAlarm(); }
    };

    // =========================================================================
    // Public lifecycle controls
    // =========================================================================

    static void start(Context context) {
        // On API 26+ a service started this way must call startForeground promptly, which onCreate
        // does. Any exception from a disallowed start is logged and otherwise ignored.
        try {
            Intent intent = new Intent(context, DriverService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception exception) {
            Log.w(TAG, "start failed: " + exception.getMessage());
        }
    }

    /**
     * Teardown happens in onDestroy; failures to stop are ignored.
     */
    static void stop(Context context) {
        try {
            context.stopService(new Intent(context, DriverService.class));
        } catch (Exception ignored) {
        }
    }

    /** Runs one booking poll right away on the watcher thread. */
    static void pollNow() {
        // The instance is read once into a local so that onDestroy nulling it mid-call cannot
        // cause a null dereference. The scheduler has a single thread, so this extra poll runs in
        // turn with the scheduled ones and never concurrently. A rejection after shutdownNow lands
        // in the empty catch.
        final DriverService service = instance;
        if (service == null || service.scheduler == null) return;
        try {
            service.scheduler.execute(new Runnable() {
                @Override public void run() {
                    try { service.poll(); } catch (Exception exception) {
                        Log.w(TAG, "pollNow failed: " + exception.getMessage());
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * This returns true from playAlarm assigning the player until stopAlarm releases it, even
     * before audio actually starts.
     */
    static boolean isAlarmActive() {
        DriverService service = instance;
        return service != null && service.player != null;
    }

    /**
     * App foreground/background transition. Foreground stops relay and bubble.
     * The booking watcher keeps running in both cases.
     */
    static void setAppVisible(boolean visible) {
        // The flag is written before posting, so handle() and onBookings see the new value at
        // once. The bubble and notification changes are deferred to the main thread, where overlay
        // views must be touched.
        appVisible = visible;
        final DriverService service = instance;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override public void run() { service.applyVisibility(); }
            });
        }
    }

    // Running instance, or null when the service is stopped.
    private static volatile DriverService instance = null;

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first so static controls work during startup. Channels must
        // exist before startAsForeground posts on CHANNEL_ID.
        instance = this;
        createChannels();
        startAsForeground();
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without fine or coarse location the service stops itself, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (!hasLocationPermission()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start() calls each arrive here. startUpdates re-registers after removing old
        // listeners and startPolling ignores repeats, so calling start again does not duplicate
        // work.
        startUpdates();
        startPolling();
        applyVisibility();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The instance is cleared first so static calls stop targeting a dying service.
        // shutdownNow interrupts an in-flight poll. Clearing the handler drops queued onBookings
        // and visibility tasks before the alarm and views are released. network.shutdown lets an
        // already queued post finish.
        instance = null;
        try {
            if (locationManager != null) locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        if (scheduler != null) scheduler.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        stopAlarm();
        cancelAlertNotification();
        removeBubble();
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        network.shutdown();
        super.onDestroy();
    }

    /**
     * Coming to the foreground clears the alert notification and the bubble. Going to the
     * background only adds the bubble if the preference and overlay permission allow it.
     */
    private void applyVisibility() {
        if (appVisible) {
            cancelAlertNotification();
            removeBubble();
        } else {
            showBubbleIfAllowed();
        }
    }

    // =========================================================================
    // Channels / notifications
    // =========================================================================

    private void createChannels() {
        // Channels exist only on API 26+. Creating a channel with an existing id again does not
        // reset user-changed settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Low importance keeps the ongoing service notification silent and out of the way.
        NotificationChannel background = new NotificationChannel(
                CHANNEL_ID,
                "Εφαρμογή στο παρασκήνιο",
                NotificationManager.IMPORTANCE_LOW);
        background.setShowBadge(false);
        manager.createNotificationChannel(background);

        NotificationChannel alert = new NotificationChannel(
                ALERT_CHANNEL_ID,
                "Νέες κρατήσεις",
                NotificationManager.IMPORTANCE_HIGH);
        alert.setSound(null, null); // MediaPlayer owns playback and honors volume override.
        // Vibration stays on the channel even though sound is cleared.
        alert.enableVibration(true);
        alert.setShowBadge(true);
        alert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(alert);
    }

    private Intent launchIntent(boolean newBooking) {
        // This falls back to an empty intent when the package has no launcher activity. The flags
        // bring an existing task to the front instead of stacking a new activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (newBooking) intent.putExtra(EXTRA_NEW_BOOKING, true);
        return intent;
    }

    /**
     * Distinct request codes (1 for the ongoing notification, 2 for alerts) keep
     * FLAG_UPDATE_CURRENT from overwriting one PendingIntent's extras with the other's.
     * FLAG_IMMUTABLE is required on API 31+.
     */
    private PendingIntent openAppPendingIntent(int requestCode, boolean newBooking) {
        return PendingIntent.getActivity(
                this,
                requestCode,
                launchIntent(newBooking),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startAsForeground() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        Notification notification = builder
                .setContentTitle("Rideway Driver")
                .setContentText("Η εφαρμογή είναι ενεργή")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(openAppPendingIntent(1, false))
                .setOngoing(true)
                .build();

        try {
            // On API 29+ the location foreground-service type is declared so location access
            // continues in the background. If startForeground fails, the service stops itself
            // instead of running unpromoted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception exception) {
            Log.w(TAG, "startForeground failed: " + exception.getMessage());
            stopSelf();
        }
    }

    /**
     * The lock is not reference-counted, so the single release in onDestroy frees it. The timeout
     * is 8 * 60 * 60 * 1000 = 28,800,000 ms, after which the system drops it even if the service
     * keeps running.
     */
    private void acquireWakeLock() {
        try {
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            if (manager == null) return;
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rideway:driver");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(8 * 60 * 60 * 1000L);
        } catch (Exception exception) {
            Log.w(TAG, "wakeLock failed: " + exception.getMessage());
        }
    }

    // =========================================================================
    // Booking watcher
    // =========================================================================

    private void startPolling() {
        // The guard keeps repeated onStartCommand calls from creating more schedulers. The first
        // poll runs after 1 s.
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                try { poll(); } catch (Exception exception) {
                    Log.w(TAG, "poll failed: " + exception.getMessage());
                }
            }
        }, 1L, POLL_EVERY_SECONDS, TimeUnit.SECONDS);
    }

    private void poll() throws Exception {
        // A missing or empty cookie counts as one unauthenticated poll, so no request is sent.
        String cookie = CookieManager.getInstance().getCookie(POLL_ENDPOINT);
        if (cookie == null || cookie.isEmpty()) {
            notLoggedIn();
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(POLL_ENDPOINT).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // With redirects off, a redirect to a login page returns a 3xx. That falls into the
            // status != 200 branch, which changes neither the unauthorized count nor the alert
            // state.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            if (status == 401) {
                notLoggedIn();
                return;
            }
            if (status != 200) return;

            // Only a 200 response resets the count, so three consecutive 401 responses or missing
            // cookies are needed to stop the service.
            unauthorizedCount = 0;
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int read;
            while ((read = stream.read(data)) != -1) buffer.write(data, 0, read);
            stream.close();
            // Missing numeric fields default to 0, and a count of 0 clears the alarm and alert in
            // onBookings.
            JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            final int count = json.optInt("count", 0);
            final long latestId = json.optLong("latest_id", 0L);
            final int pending = json.optInt("pending", 0);
            // startId is non-zero only when start_due is exactly 1. For example, start_due 1 with
            // start_id 42 gives 42, while start_due 0 gives 0 whatever start_id holds.
            final long startId = json.optInt("start_due", 0) == 1 ? json.optLong("start_id", 0L) : 0L;
            JSONArray keysArray = json.optJSONArray("offer_keys");
            List<String> keys = null;
            // keys stays null when offer_keys is absent, which makes onBookings fall back to
            // comparing latest_id. An empty array yields an empty list, which takes the key path
            // and finds nothing new. Blank entries are skipped.
            if (keysArray != null) {
                keys = new ArrayList<>();
                for (int i = 0; i < keysArray.length(); i++) {
                    String key = keysArray.optString(i, "");
                    if (!key.isEmpty()) keys.add(key);
                }
            }
            final List<String> finalKeys = keys;

            // Results go to the main thread because onBookings touches the player, preferences,
            // notifications and the badge view.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    onBookings(count, pending, latestId, finalKeys, startId);
                }
            });
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void notLoggedIn() {
        // This runs on the scheduler thread. At the third consecutive failure stopSelf is posted
        // to the main thread, and later failures post it again until the service is gone.
        unauthorizedCount++;
        if (unauthorizedCount >= 3) {
            mainHandler.post(new Runnable() { @Override public void run() { stopSelf(); } });
        }
    }

    private void onBookings(int count, int pending, long latestId, List<String> offerKeys, long startId) {
        // The badge is updated on every poll, including when the count drops to 0, which hides it.
        badgeCount = count;
        updateBadge();

        // No outstanding bookings stops the alarm and withdraws the alert, but leaves the stored
        // alert history intact.
        if (count <= 0) {
            stopAlarm();
            cancelAlertNotification();
            return;
        }

        // Keep the looping alarm going while bookings are outstanding.
        if (player == null) playAlarm();

        SharedPreferences prefs = getSharedPreferences(DriverNative.PREFS, MODE_PRIVATE);
        boolean hasNewOffer = false;

        if (offerKeys != null) {
            // A LinkedHashSet keeps insertion order, so new keys land at the end and trimming from
            // the front drops the oldest.
            Set<String> known = new LinkedHashSet<>();
            String raw = prefs.getString(PREF_ALERTED_KEYS, "");
            if (!raw.isEmpty()) {
                known.addAll(Arrays.asList(raw.split(",")));
            }
            for (String key : offerKeys) {
                if (!known.contains(key)) {
                    known.add(key);
                    hasNewOffer = true;
                }
            }
            if (hasNewOffer) {
                // Keep only the 60 most recently inserted keys.
                List<String> kept = new ArrayList<>(known);
                // For example, 58 stored keys plus 5 new ones give 63. The first 3 are dropped and
                // the 60 most recent are saved.
                if (kept.size() > MAX_ALERTED_KEYS) {
                    kept = kept.subList(kept.size() - MAX_ALERTED_KEYS, kept.size());
                }
                prefs.edit().putString(PREF_ALERTED_KEYS, TextUtils.join(",", kept)).apply();
            }
        } else {
            // Without offer keys, alert when the latest booking id rises.
            long lastAlertedId = prefs.getLong(PREF_LAST_ALERT, 0L);
            // For example, with 120 stored, a latest_id of 121 alerts and stores 121. A later 119
            // neither alerts nor lowers the stored value.
            hasNewOffer = latestId > lastAlertedId;
            if (hasNewOffer) prefs.edit().putLong(PREF_LAST_ALERT, latestId).apply();
        }

        boolean hasNewStart = false;
        // A start alert fires once per distinct start_id, so any different id alerts again, even a
        // lower one.
        if (startId > 0 && prefs.getLong(PREF_LAST_START, 0L) != startId) {
            prefs.edit().putLong(PREF_LAST_START, startId).apply();
            hasNewStart = true;
        }

        if (hasNewOffer || hasNewStart) {
            // Alerts surface only while the app is hidden; when visible, only the alarm and badge
            // react. An offer passes pending raised to at least 1, so pending 0 still shows "1". A
            // start-only event passes 0, which selects the start reminder text.
            if (!appVisible) {
                showAlertNotification(hasNewOffer ? Math.max(1, pending) : 0);
                openApp(true);
            }
        }
    }

    /**
     * A count above 0 selects the booking title and text, with a singular form at 1. A count of 0
     * selects the start reminder. setNumber never goes below 1. The full-screen intent lets the
     * alert open over the lock screen where the system permits it.
     */
    private void showAlertNotification(int count) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        PendingIntent pending = openAppPendingIntent(2, true);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, ALERT_CHANNEL_ID)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);

        builder.setContentTitle(count > 0 ? "Νέα κράτηση" : "Ώρα να ξεκινήσεις")
                .setContentText(count > 0
                        ? (count == 1 ? "Έχεις 1 νέα κράτηση" : "Έχεις " + count + " νέες κρατήσεις")
                        : "Άνοιξε την κράτηση για να προλάβεις τον πελάτη")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setNumber(Math.max(count, 1))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pending)
                .setFullScreenIntent(pending, true)
                .setAutoCancel(true);

        try {
            manager.notify(ALERT_NOTIFICATION_ID, builder.build());
        } catch (Exception exception) {
            Log.w(TAG, "alert notification failed: " + exception.getMessage());
        }
    }

    private void cancelAlertNotification() {
        // Cancelling an id that is not showing is harmless, so this is called freely on every
        // visibility or count change.
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(ALERT_NOTIFICATION_ID);
        } catch (Exception ignored) {
        }
    }

    private Uri soundUri() {
        // getIdentifier returns 0 when the raw resource is absent. The URI then falls back to the
        // default alarm, then the default ringtone. It can still be null, which makes
        // setDataSource throw into playAlarm's catch.
        int resource = getResources().getIdentifier(SOUND_RESOURCE, "raw", getPackageName());
        if (resource != 0) {
            return Uri.parse("android.resource://" + getPackageName() + "/" + resource);
        }
        Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (fallback == null) fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        return fallback;
    }

    private void playAlarm() {
        // Any earlier player and its pending timeout are released first, so only one MediaPlayer
        // exists at a time.
        stopAlarm();

        // Raise the alarm stream to its maximum volume.
        try {
            // The alarm stream volume is forced to its maximum on every start. This is why the
            // notification channel carries no sound of its own.
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio != null) {
                int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                audio.setStreamVolume(AudioManager.STREAM_ALARM, maximum, 0);
            }
        } catch (Exception exception) {
            Log.w(TAG, "volume failed: " + exception.getMessage());
        }

        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(this, soundUri());
            mediaPlayer.setLooping(true);
            // prepareAsync returns before the player is ready, so playback starts only in this
            // callback.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) { mp.start(); }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error as handled after the player has been released.
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopAlarm();
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
            // The player is stored before preparation finishes, so a poll arriving meanwhile sees
            // it as non-null and does not start a second one.
            player = mediaPlayer;
            mainHandler.postDelayed(stopAlarmRunnable, ALARM_MAX_MS);
        } catch (Exception exception) {
            Log.w(TAG, "alarm failed: " + exception.getMessage());
            if (mediaPlayer != null) mediaPlayer.release();
            player = null;
        }
    }

    private void stopAlarm() {
        // This is idempotent: it cancels the timeout and releases the player only if one exists,
        // and stop errors from an unprepared player are ignored.
        mainHandler.removeCallbacks(stopAlarmRunnable);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    // =========================================================================
    // GPS relay
    // =========================================================================

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough; the result decides whether onStartCommand
        // keeps running.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startUpdates() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager == null) {
                stopSelf();
                return;
            }
            // Old registrations are removed first, so a repeated onStartCommand does not register
            // this listener twice.
            locationManager.removeUpdates(this);
            // Only providers enabled at this moment are registered; one enabled later is not
            // picked up. A minimum distance of 0 makes updates time-based only.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, GPS_INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, GPS_INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
            Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A GPS fix less than 60 s old is fed through handle() at once, subject to the same
            // visibility and throttle checks.
            if (lastGps != null && System.currentTimeMillis() - lastGps.getTime() < 60000L) handle(lastGps);
        } catch (Exception exception) {
            Log.w(TAG, "startUpdates failed: " + exception.getMessage());
        }
    }

    /**
     * Callbacks arrive on the main looper, as requested in startUpdates.
     */
    @Override public void onLocationChanged(Location location) { handle(location); }
    /**
     * Provider changes are ignored; registrations are not revisited.
     */
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void handle(Location location) {
        long now = System.currentTimeMillis();
        // The GPS timestamp is recorded even while the app is visible, so network fixes stay
        // suppressed right after it goes to the background. Because lastGpsFixAt starts at 0,
        // network fixes are used until the first GPS fix arrives. For example, with GPS at t=0, a
        // network fix at 20 s is dropped and one at 35 s is used.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsFixAt = now;
        } else if (now - lastGpsFixAt < 30000L) {
            // Ignore network fixes while GPS has reported within the last 30 seconds.
            return;
        }
        // Relay only while the app is in the background.
        if (appVisible) return;
        // For example, after a post at t=0, fixes at 5 s and 9 s are dropped and one at 10 s goes
        // out.
        if (now - lastPostAt < POST_EVERY_MS) return;
        // The timestamp advances even if post() then skips because a previous post is still in
        // flight, so that fix is simply lost.
        lastPostAt = now;
        post(location.getLatitude(), location.getLongitude());
    }

    private void post(final double latitude, final double longitude) {
        // A fix arriving while a post is pending is discarded rather than queued.
        if (!posting.compareAndSet(false, true)) return;
        network.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Locale.US forces a dot decimal separator with 8 places, for example 37.97
                    // becomes "37.97000000".
                    String formattedLatitude = String.format(Locale.US, "%.8f", latitude);
                    String formattedLongitude = String.format(Locale.US, "%.8f", longitude);

                    // The session post is sent only when a cookie exists; the token post needs no
                    // cookie. send() never throws, so a failure in one post does not stop the
                    // other.
                    String cookie = CookieManager.getInstance().getCookie(SESSION_ENDPOINT);
                    if (cookie != null && !cookie.isEmpty()) {
                        send(SESSION_ENDPOINT,
                                "action=update_driver_location"
                                        + "&lat=" + formattedLatitude
                                        + "&lng=" + formattedLongitude,
                                cookie);
                    }
                    // currentUrl is read when the job runs, not when the fix arrived.
                    String token = tokenFromUrl(currentUrl);
                    if (token != null) {
                        send(TOKEN_ENDPOINT,
                                "token=" + URLEncoder.encode(token, "UTF-8")
                                        + "&lat=" + formattedLatitude
                                        + "&lng=" + formattedLongitude,
                                null);
                    }
                } catch (Exception exception) {
                    Log.w(TAG, "post failed: " + exception.getMessage());
                } finally {
                    // The flag is cleared even after an exception, so one failed post does not
                    // block all later ones.
                    posting.set(false);
                }
            }
        });
    }

    /**
     * The path must end with trip.php and the token parameter must be non-blank. For example,
     * "trip.php?token=%20abc%20" decodes to " abc " and yields "abc", while a blank token or
     * another page yields null.
     */
    private static String tokenFromUrl(String url) {
        if (url == null) return null;
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null || !path.endsWith("trip.php")) return null;
            String token = uri.getQueryParameter("token");
            if (token == null || token.trim().isEmpty()) return null;
            return token.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The body is sent as a form-encoded POST with redirects off. Only the status code is read,
     * and codes of 300 and above are logged. All errors are logged and swallowed, so callers never
     * see a failure.
     */
    private void send(String endpoint, String body, String cookie) {
        HttpURLConnection connection = null;
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            OutputStream output = connection.getOutputStream();
            output.write(bytes);
            output.close();
            int status = connection.getResponseCode();
            if (status >= 300) {
                Log.w(TAG, endpoint + " answered " + status);
            }
        } catch (Exception exception) {
            Log.w(TAG, "send failed: " + exception.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // =========================================================================
    // Optional overlay: app icon bubble with a red numeric badge
    // =========================================================================

    private static final int BUBBLE_SIZE_DP = 60;
    /**
     * Both sizes are in dp and converted with dp() when the bubble is built.
     */
    private static final int BADGE_SIZE_DP = 24;
    /**
     * bubble is non-null exactly while the overlay is attached. bubbleParams holds the live window
     * position that the touch handler mutates.
     */
    private WindowManager windowManager;
    private FrameLayout bubble;
    private TextView badgeView;
    private WindowManager.LayoutParams bubbleParams;
    private int bubbleSize;

    /**
     * The bubble is off unless the preference has been set to true.
     */
    private boolean bubbleEnabled() {
        return getSharedPreferences(DriverNative.PREFS, MODE_PRIVATE).getBoolean(DriverNative.KEY_BUBBLE, false);
    }

    /**
     * Without overlay permission the bubble is silently skipped.
     */
    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * This truncates toward zero; for example 60 dp at density 2.75 gives 165 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void showBubbleIfAllowed() {
        // The app must be hidden, no bubble may already exist, the preference must be on, and the
        // overlay permission must be granted. On failure the fields are reset, so a later
        // background transition tries again.
        if (appVisible || bubble != null || !bubbleEnabled() || !canDrawOverlays()) return;
        try {
            addBubble();
        } catch (Exception exception) {
            Log.w(TAG, "bubble failed: " + exception.getMessage());
            bubble = null;
            badgeView = null;
        }
    }

    private void addBubble() throws Exception {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int iconSize = dp(BUBBLE_SIZE_DP);
        int badgeSize = dp(BADGE_SIZE_DP);
        // Extra room lets the top-end badge overlap the icon's corner.
        bubbleSize = iconSize + dp(10);

        FrameLayout root = new FrameLayout(this);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(Color.WHITE);
        iconBackground.setStroke(dp(2), Color.parseColor("#0000FF"));
        icon.setBackground(iconBackground);
        icon.setElevation(dp(6));
        root.addView(icon,
                new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.START | Gravity.BOTTOM));

        TextView badge = new TextView(this);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setShape(GradientDrawable.OVAL);
        badgeBackground.setColor(Color.parseColor("#E53935"));
        badgeBackground.setStroke(dp(2), Color.WHITE);
        badge.setBackground(badgeBackground);
        badge.setElevation(dp(8));
        // The badge starts hidden; updateBadge after attaching decides visibility from badgeCount.
        badge.setVisibility(View.GONE);
        root.addView(badge,
                new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.END | Gravity.TOP));

        // TYPE_APPLICATION_OVERLAY is required on API 26+, with TYPE_PHONE before that.
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
        bubbleParams = new WindowManager.LayoutParams(
                bubbleSize,
                bubbleSize,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        // The bubble starts flush with the right edge, 200 dp from the top.
        bubbleParams.x = getResources().getDisplayMetrics().widthPixels - bubbleSize;
        bubbleParams.y = dp(200);

        // Each gesture's start position is captured on ACTION_DOWN. The window follows the raw
        // finger offset. ACTION_UP treats the gesture as a drag if it ever left a 6 dp box,
        // otherwise as a tap.
        root.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;
            private boolean moved;

            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = bubbleParams.x;
                        startY = bubbleParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - touchX;
                        float deltaY = event.getRawY() - touchY;
                        // Once set, moved stays true for the rest of the gesture even if the
                        // finger returns, so the release snaps instead of opening the app.
                        if (Math.abs(deltaX) > dp(6) || Math.abs(deltaY) > dp(6)) moved = true;
                        bubbleParams.x = startX + (int) deltaX;
                        bubbleParams.y = startY + (int) deltaY;
                        updateBubble();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moved) snapToEdge(); else openApp(false);
                        return true;
                    default:
                        return false;
                }
            }
        });
        windowManager.addView(root, bubbleParams);
        bubble = root;
        badgeView = badge;
        // The current count is applied at once, since polls may have run before the bubble
        // existed.
        updateBadge();
    }

    private void updateBadge() {
        if (badgeView == null) return;
        // Counts above 99 show "99+"; for example 120 displays "99+". A count of 0 or less hides
        // the badge.
        if (badgeCount > 0) {
            badgeView.setText(badgeCount > 99 ? "99+" : String.valueOf(badgeCount));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    private void snapToEdge() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The bubble's centre is compared with the screen centre. For example, with width 1080 and
        // bubbleSize 140, x=400 gives 470 < 540 and snaps to 0, while x=500 gives 570 and snaps to
        // 940.
        bubbleParams.x = bubbleParams.x + bubbleSize / 2 < screenWidth / 2 ? 0 : screenWidth - bubbleSize;
        updateBubble();
    }

    private void updateBubble() {
        // Layout updates are skipped once the bubble has been removed, and failures from a
        // detached view are ignored.
        try { if (bubble != null) windowManager.updateViewLayout(bubble, bubbleParams); } catch (Exception ignored) {}
    }

    private void removeBubble() {
        // The fields are cleared even if removeView fails, so showBubbleIfAllowed can attach a
        // fresh bubble later.
        if (bubble != null && windowManager != null) {
            try { windowManager.removeView(bubble); } catch (Exception ignored) {}
        }
        bubble = null;
        badgeView = null;
    }

    /**
     * launchIntent already carries FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
     * service requires. Failures are only logged.
     */
    private void openApp(boolean newBooking) {
        try {
            startActivity(launchIntent(newBooking));
        } catch (Exception exception) {
            Log.w(TAG, "openApp failed: " + exception.getMessage());
        }
    }
}

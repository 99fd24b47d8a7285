package gr.prisatra.driver.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import gr.prisatra.driver.LaunchedApp;
import gr.prisatra.driver.MainActivity;
import gr.prisatra.driver.R;
import gr.prisatra.driver.stubs.FleetServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** DriverService created and started as Android does it, against the fleet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {
    private static final String BASE_URL = "https://fleet.example/transfers/";

    private final Application context = RuntimeEnvironment.getApplication();
    private FleetServer fleet;
    private ServiceController<DriverService> controller;
    private DriverService service;
    /** The bundled alarm sound, as the service's player is given it. */
    private DataSource sound;

    @Before
    public void setUp() throws Exception {
        fleet = FleetServer.start();
        // The cookie is set for the base URL before the service starts, so its requests carry a
        // session.
        CookieManager.getInstance().setCookie(BASE_URL, fleet.login());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS enabled, the service can register for fixes from it.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric's media player plays only sources that it is told of.
        sound = DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_booking));
        // The media info gives the sound a duration of 600000 ms and no preparation delay, so it
        // keeps playing through the 60 s idle in the alarm test.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        DriverService.setAppVisible(true);
        DriverService.currentUrl = null;
        fleet.stop();
    }

    private void start() {
        // startCommand(0, 1) delivers the intent with no flags and start id 1, after onCreate.
        controller = Robolectric.buildService(DriverService.class, new Intent(context, DriverService.class))
            .create().startCommand(0, 1);
        service = controller.get();
    }

    private void hide() {
        DriverService.setAppVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FleetDriver's pollNow; waits for that poll on the watcher thread, then runs what it posted. */
    private void poll() throws Exception {
        DriverService.pollNow();
        drain("scheduler");
    }

    /** Waits for the work queued so far on one of the service's threads. */
    private void drain(String executor) throws Exception {
        ExecutorService threads = ReflectionHelpers.getField(service, executor);
        // An empty task is submitted and awaited for up to 10 seconds; on a single-thread executor
        // its completion means all work queued before it has run, and the idle then runs what that
        // work posted back.
        threads.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification alert() {
        // Reads the notification posted under id 4713, or null when none is showing.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4713);
    }

    /** A fix, past the 5 s that the service asks the location manager to leave between them. */
    private void fix(String provider, double latitude, double longitude) {
        // Advancing 6 s first keeps each fix past that minimum interval, so the location manager
        // passes it on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Booking watcher

    @Test
    public void newOfferWhileHiddenAlertsAndLaunchesTheApp() throws Exception {
        fleet.assign(7);
        fleet.offer(8);
        start();
        hide();
        // Order matters: the service is hidden before the poll, since a visible app gets the alarm
        // but no alert and no launch.
        poll();

        assertTrue(DriverService.isAlarmActive());
        Notification alert = alert();
        assertNotNull(alert);
        // number is 1 although assigned booking 7 is also outstanding, whereas the badge in the
        // bubble test counts both.
        assertEquals(1, alert.number);
        Intent launched = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The launch carries new_booking, which the activity turns into the lock-screen flags.
        assertTrue(launched.getBooleanExtra("new_booking", false));

        // The same offer alerts once.
        shadowOf(context).clearNextStartedActivities();
        poll();
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void whileVisibleTheAlarmPlaysButNothingIsPosted() throws Exception {
        fleet.offer(3);
        start();
        poll();

        assertTrue(DriverService.isAlarmActive());
        assertNull(alert());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void dueStartAlertsOncePerStartId() throws Exception {
        // The accepted booking's start is 1 s in the past, so it is already due.
        fleet.accept(11, System.currentTimeMillis() - 1000);
        start();
        hide();
        poll();
        assertEquals("Ώρα να ξεκινήσεις", alert().extras.getString(Notification.EXTRA_TITLE));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the alert and polling again shows that it is not posted a second time for the
        // same booking.
        manager.cancel(4713);
        poll();
        assertNull(alert());

        fleet.close(11);
        // A different due booking counts as a new start id and alerts again.
        fleet.accept(12, System.currentTimeMillis() - 1000);
        poll();
        assertNotNull(alert());
    }

    @Test
    public void nothingOutstandingStopsTheAlarmAndCancelsTheAlert() throws Exception {
        fleet.offer(4);
        start();
        hide();
        poll();
        assertNotNull(alert());

        fleet.close(4);
        poll();
        // With the offer closed nothing is outstanding, so the alarm stops and the notification
        // goes away.
        assertFalse(DriverService.isAlarmActive());
        assertNull(alert());
    }

    @Test
    public void threePollsWithoutASessionStopTheService() throws Exception {
        CookieManager.getInstance().setCookie(BASE_URL, "PHPSESSID=expired");
        start();
        poll();
        poll();
        // The watcher's own polls count too.
        assertEquals(fleet.polls() >= 3, shadowOf(service).isStoppedBySelf());
        poll();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // GPS relay

    @Test
    public void fixWhileHiddenIsPostedWithTheSessionAndTheTripTokenAtMostEveryTenSeconds() throws Exception {
        // The URL is a trip page carrying a token, which is what triggers the second post below.
        DriverService.currentUrl = BASE_URL + "trip.php?token=T-42";
        start();
        hide();
        fix(LocationManager.GPS_PROVIDER, 37.9838, 23.7275);
        drain("network");

        List<Map<String, String>> positions = fleet.positions();
        // One fix gives two posts: the history with the session, and the driver location with the
        // trip token.
        assertEquals(2, positions.size());
        assertEquals("history.php", positions.get(0).get("endpoint"));
        assertNotNull(positions.get(0).get("session"));
        // Coordinates are sent with eight decimals, so 37.9838 becomes 37.98380000.
        assertEquals("37.98380000", positions.get(0).get("lat"));
        assertEquals("23.72750000", positions.get(0).get("lng"));
        assertEquals("update_driver_location.php", positions.get(1).get("endpoint"));
        assertEquals("T-42", positions.get(1).get("token"));

        // This fix comes 6 s after the first, inside the 10 s spacing, so nothing new is posted.
        fix(LocationManager.GPS_PROVIDER, 37.99, 23.73);
        drain("network");
        assertEquals(2, fleet.positions().size());
    }

    @Test
    public void noRelayWhileVisibleNorOfNetworkFixesBesideGpsNorOfATokenOffATripPage() throws Exception {
        // The token is on index.php, not a trip page, so no driver-location post is expected.
        DriverService.currentUrl = BASE_URL + "index.php?token=T-42";
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        // Still visible, so even a GPS fix posts nothing.
        fix(LocationManager.GPS_PROVIDER, 37.9838, 23.7275);
        drain("network");
        assertTrue(fleet.positions().isEmpty());

        hide();
        // Hidden now, but a network fix is ignored.
        fix(LocationManager.NETWORK_PROVIDER, 37.98, 23.72);
        drain("network");
        assertTrue(fleet.positions().isEmpty());

        fix(LocationManager.GPS_PROVIDER, 37.99, 23.73);
        drain("network");
        // The GPS fix goes to history only, since the page is not a trip page.
        assertEquals(1, fleet.positions().size());
        assertEquals("history.php", fleet.positions().get(0).get("endpoint"));
    }

    // Alarm

    @Test
    public void alarmPlaysAndStopsAtTheCap() throws Exception {
        fleet.assign(5);
        start();
        poll();

        // The player is read from the service's private field.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.isPlaying());
        // After 60 s of main-looper time, the alarm has stopped on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(DriverService.isAlarmActive());

        // A sound that cannot be set releases the player that was made for it.
        List<ShadowMediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> made.add(shadow));
        ShadowMediaPlayer.addException(sound, new IOException("no sound"));
        poll();
        // Exactly one player is made for the failing sound, and it ends in the END state, which a
        // player reaches once released.
        assertEquals(1, made.size());
        assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
    }

    // Bubble

    private View showBubble() throws Exception {
        // The bubble needs the preference, the overlay permission and an app icon before the
        // service starts; hiding the app then shows it.
        context.getSharedPreferences(DriverNative.PREFS, Context.MODE_PRIVATE).edit().putBoolean(DriverNative.KEY_BUBBLE, true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new ColorDrawable(Color.BLUE));
        start();
        hide();
        return bubbleOf(service);
    }

    /** The service's overlay window, or null. */
    static View bubbleOf(DriverService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // The bubble is found as the window added with the application-overlay type.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void hiddenBubbleShowsTheBadgeCountAndATapOpensTheApp() throws Exception {
        fleet.assign(1);
        fleet.offer(2);
        View bubble = showBubble();
        assertNotNull(bubble);
        // Child 1 of the bubble is its badge, which stays gone until a poll reports bookings.
        TextView badge = (TextView) ((ViewGroup) bubble).getChildAt(1);
        assertEquals(View.GONE, badge.getVisibility());

        poll();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows 2, counting both the assigned and the offered booking.
        assertEquals("2", badge.getText().toString());

        shadowOf(context).clearNextStartedActivities();
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up at the same point count as a tap, which opens the app without
        // new_booking.
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        Intent launched = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertFalse(launched.getBooleanExtra("new_booking", false));
    }

    @Test
    public void draggedBubbleSnapsToTheNearerEdge() throws Exception {
        View bubble = showBubble();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int startY = params.y;
        // The bubble starts against the right edge, with x equal to the screen width minus its own
        // width.
        assertEquals(width - params.width, params.x);

        touch(bubble, MotionEvent.ACTION_DOWN, 400, 400);
        // Moving left by 70% of the width takes it past the middle of the screen, and 20 pixels
        // down.
        touch(bubble, MotionEvent.ACTION_MOVE, 400 - width * 0.7f, 420);
        touch(bubble, MotionEvent.ACTION_UP, 400 - width * 0.7f, 420);
        // On release it snaps to the left edge at x 0 and keeps the vertical move of 20.
        assertEquals(0, params.x);
        assertEquals(startY + 20, params.y);
        // A drag is not a tap, so nothing is launched.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    // FleetDriver from page script

    @Test
    public void fleetDriverPollsAtOnceAndReportsTheAlarm() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        DriverBridge fleetDriver = (DriverBridge) app.javascriptInterface("FleetDriver");
        fleet.offer(9);
        start();
        // Before any poll, FleetDriver reports no alarm.
        assertFalse(fleetDriver.alarmActive());

        // The watcher's own first poll comes a second after the start.
        int polls = fleet.polls();
        fleetDriver.pollNow();
        // drain waits for the scheduler's queued work, so the poll that pollNow queued has
        // finished before the count and the alarm are read.
        drain("scheduler");
        assertTrue(fleet.polls() > polls);
        assertTrue(fleetDriver.alarmActive());
    }
}

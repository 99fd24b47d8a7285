/*
 * Launches the app through LaunchedApp and drives the DriverNative plugin with exec calls shaped
 * like page script's. Replies are checked against permission, settings and power state set through
 * Robolectric's shadows. Runtime permission requests are followed into the activity's permission
 * result, so the late reply can be read with laterReply. Further tests cover the pause and resume
 * hooks that start DriverService, the lock-screen flags a new-booking intent sets, back handling
 * and FleetNative's call-audio routing. DriverService keeps visibility and the current URL in
 * static fields, so every test resets them afterwards.
 */
package gr.prisatra.driver.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import gr.prisatra.driver.LaunchedApp;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** DriverNative and FleetNative in the started app, called as page script calls them. */
@RunWith(RobolectricTestRunner.class)
public class DriverNativeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that build the service themselves, so that tearDown can destroy it.
     */
    private ServiceController<DriverService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // appVisible and currentUrl are static on DriverService, so without this reset one test's
        // pause or URL would carry into the next.
        DriverService.setAppVisible(true);
        DriverService.currentUrl = null;
    }

    private void grant(String... permissions) {
        shadowOf(context).grantPermissions(permissions);
    }

    /** The settings screen that the last call opened, as "action data", or null. */
    private String openedScreen() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each screen is seen
        // once, and null comes back when nothing new was started.
        Intent intent = shadowOf(context).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    // check

    @Test
    public void checkAnswersEachPermissionFromTheRealState() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        for (String name : new String[]{"location", "background_location", "microphone", "overlay", "battery"}) {
            assertEquals(name, "success n0", app.exec("check", name));
        }
        // A coarse-only grant reads as no location.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("success n0", app.exec("check", "location"));

        // Each permission is made true the way Android grants it: runtime grants, the overlay
        // setting and the battery-optimization exemption.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        for (String name : new String[]{"location", "background_location", "microphone", "overlay", "battery"}) {
            assertEquals(name, "success n1", app.exec("check", name));
        }

        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals("success n1", app.exec("check", "notifications"));
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("success n0", app.exec("check", "notifications"));

        // The expected answer follows the platform's own canUseFullScreenIntent under the SDK the
        // test runs on, rather than a fixed value.
        boolean fullScreen = context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
        assertEquals(fullScreen ? "success n1" : "success n0", app.exec("check", "full_screen"));
        // check answers an unsupported name with 0, while request answers the same name with an
        // error.
        assertEquals("success n0", app.exec("check", "camera"));
    }

    // request

    @Test
    public void runtimeRequestRepliesWithAFreshCheckWhenAndroidAnswers() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        // null means no reply came at once; the plugin waits for Android's permission result
        // before it answers callback 1.
        assertNull(app.exec("request", "location"));

        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // Location asks for fine and coarse together, in that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            Arrays.asList(asked.requestedPermissions));
        // A second request before the first's result is answered at once; the first still waits.
        assertEquals("success n0", app.exec("request", "microphone"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Coarse is denied in the result, yet the reply is 1 because the plugin checks the current
        // grants again, and fine is now granted.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Call 1 is the location request; the microphone request was call 2.
        assertEquals("success n1", app.laterReply(1));

        // A result with nothing pending is dropped.
        app.plugin("DriverNative").onRequestPermissionsResult(9101, asked.requestedPermissions, new int[]{0, 0});
        assertNull(app.laterReply(1));
    }

    @Test
    public void requestRulesThatReplyAtOnce() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        // Background location asked for before foreground location is refused without showing
        // Android's permission dialog.
        assertEquals("error slocation_first", app.exec("request", "background_location"));
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
        assertEquals("error sunknown_permission", app.exec("request", "camera"));

        assertEquals("success sOK", app.exec("request", "overlay"));
        // With the overlay permission missing, the settings screen for it opens at this app's
        // package URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:gr.prisatra.driver", openedScreen());
        assertEquals("success sOK", app.exec("request", "battery"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:gr.prisatra.driver", openedScreen());

        // Granted, no screen opens.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertEquals("success sOK", app.exec("request", "overlay"));
        assertEquals("success sOK", app.exec("request", "battery"));
        // Neither call put a screen on the queue, since both permissions already hold.
        assertNull(openedScreen());

        assertEquals("success sOK", app.exec("request", "full_screen"));
        boolean fullScreen = context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
        // Whether a screen opens depends on the platform's own answer, as in the check test.
        assertEquals(fullScreen ? null : Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT + " package:gr.prisatra.driver", openedScreen());
    }

    // prefs and settings

    @Test
    public void pauseStartsDriverServiceOnlyWithTheBackgroundPrefAndLocation() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the background preference, pausing only marks the app hidden; no service starts
        // even though fine location is granted.
        app.controller.pause();
        assertFalse(DriverService.appVisible);
        assertNull(shadowOf(context).getNextStartedService());
        app.controller.resume();
        assertTrue(DriverService.appVisible);

        assertEquals("success sOK", app.exec("setBackground", true));
        // The preference alone is not enough: with location denied, the pause starts nothing.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.controller.pause();
        assertNull(shadowOf(context).getNextStartedService());
        app.controller.resume();

        // Coarse location is enough to start the service, even though check("location") reads a
        // coarse-only grant as 0.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.controller.pause();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(DriverService.class.getName(), started.getComponent().getClassName());
        // The pause also records the page's URL for the service.
        assertEquals("https://fleet.example/transfers/", DriverService.currentUrl);
    }

    @Test
    public void bubblePrefSetFromThePageShowsTheServiceBubble() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), new ColorDrawable(Color.BLUE));
        assertEquals("success sOK", app.exec("setBackground", true));
        assertEquals("success sOK", app.exec("setBubble", true));
        app.controller.pause();

        // The service is built from the exact intent the pause started, then the main looper is
        // idled so that work the service posted there, such as showing the bubble, runs.
        service = Robolectric.buildService(DriverService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(DriverServiceTest.bubbleOf(service.get()));
    }

    @Test
    public void openAppSettingsOpensTheAppDetailsScreen() throws Exception {
        LaunchedApp app = LaunchedApp.launch();
        assertEquals("success sOK", app.exec("openAppSettings", 0));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:gr.prisatra.driver", openedScreen());
    }

    // lock-screen alert

    @Test
    public void newBookingIntentShowsOverTheLockScreenUntilPaused() {
        // The new_booking extra on the launch intent turns on show-when-locked and turn-screen-on.
        LaunchedApp app = LaunchedApp.launch(LaunchedApp.launcherIntent().putExtra("new_booking", true));
        assertTrue(shadowOf(app.activity).getShowWhenLocked());
        assertTrue(shadowOf(app.activity).getTurnScreenOn());
        app.controller.pause();
        assertFalse(shadowOf(app.activity).getShowWhenLocked());
        assertFalse(shadowOf(app.activity).getTurnScreenOn());

        // A new intent without the extra leaves the flags off; one with it sets them again without
        // a relaunch.
        app.controller.resume().newIntent(LaunchedApp.launcherIntent());
        assertFalse(shadowOf(app.activity).getShowWhenLocked());
        app.controller.newIntent(LaunchedApp.launcherIntent().putExtra("new_booking", true));
        assertTrue(shadowOf(app.activity).getShowWhenLocked());
        assertTrue(shadowOf(app.activity).getTurnScreenOn());
    }

    // back

    @Test
    public void backWalksHistoryThenMovesTheTaskToTheBackground() {
        LaunchedApp app = LaunchedApp.launch();
        shadowOf(app.webView).setCanGoBack(true);
        // Back goes through the dispatcher as a system back would; while the WebView can go back,
        // it steps back through its history and the task stays in front.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());

        shadowOf(app.webView).setCanGoBack(false);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        // With no history left, the task moves to the background and the activity is not finished.
        assertFalse(app.activity.isFinishing());
    }

    // FleetNative

    @Test
    public void fleetNativeRoutesCallAudioAndRestoresTheModeCapturedAtTheFirstStart() {
        LaunchedApp app = LaunchedApp.launch();
        CallAudioBridge fleetNative = (CallAudioBridge) app.javascriptInterface("FleetNative");
        AudioManager audio = context.getSystemService(AudioManager.class);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Speaker, earpiece and wired headset are all offered, so the steps below can see which
        // one routing picks.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece, headset));
        // Ringtone mode is set before the first start so the test can tell whether stop restores
        // the captured mode rather than a default.
        audio.setMode(AudioManager.MODE_RINGTONE);

        fleetNative.setSpeaker(true);
        // A speaker choice made before start sets no device.
        assertNull(audio.getCommunicationDevice());

        fleetNative.start(false);
        assertTrue(fleetNative.isActive());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Without the speaker, a wired headset wins over the earpiece.
        assertEquals(headset, audio.getCommunicationDevice());
        fleetNative.setSpeaker(true);
        assertEquals(speaker, audio.getCommunicationDevice());
        fleetNative.start(false);
        assertEquals(headset, audio.getCommunicationDevice());

        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
        fleetNative.setSpeaker(false);
        // With the headset gone, non-speaker routing falls back to the earpiece.
        assertEquals(earpiece, audio.getCommunicationDevice());

        fleetNative.stop();
        assertFalse(fleetNative.isActive());
        // stop restores the mode seen at the first start, ringtone here, rather than the
        // in-communication mode the later start saw, and it clears the device.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void destroyStopsCallAudio() {
        LaunchedApp app = LaunchedApp.launch();
        CallAudioBridge fleetNative = (CallAudioBridge) app.javascriptInterface("FleetNative");
        fleetNative.start(true);
        // Destroying the activity ends call audio even though stop was never called from the page.
        app.controller.pause().stop().destroy();
        assertFalse(fleetNative.isActive());
        // No mode was set before this start, so the restored mode is the default normal mode.
        assertEquals(AudioManager.MODE_NORMAL, context.getSystemService(AudioManager.class).getMode());
    }
}

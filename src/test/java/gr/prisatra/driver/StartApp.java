package gr.prisatra.driver;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import gr.prisatra.driver.stubs.FleetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its Android host (the README's start command): the fleet
 * stand-in up, the driver's session cookie set as after the page's login, and MainActivity
 * launched as a tap on the launcher icon does. Prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        FleetServer fleet = FleetServer.start();
        try {
            // The cookie goes in before the launch, so it is already present when the page first
            // loads.
            CookieManager.getInstance().setCookie(LaunchedApp.ORIGIN, fleet.login());
            LaunchedApp app = LaunchedApp.launch();
            System.out.println("WebView loaded: " + shadowOf(app.webView).getLastLoadedUrl());
            System.out.println("DriverNative loaded: " + name(app.plugin("DriverNative")));
            System.out.println("FleetNative: " + name(app.javascriptInterface("FleetNative")));
            System.out.println("FleetDriver: " + name(app.javascriptInterface("FleetDriver")));
        } finally {
            fleet.stop();
        }
    }

    private static String name(Object object) {
        // Prints "none" for a missing plugin or interface instead of failing on null.
        return object == null ? "none" : object.getClass().getName();
    }
}

/*
 * Launches the app as from its launcher icon and checks three things: the page from the
 * configuration is loaded, Cordova holds the DriverNative plugin, and the WebView carries the
 * FleetNative and FleetDriver JavaScript interfaces backed by their expected classes.
 */
package gr.prisatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import gr.prisatra.driver.nativebridge.CallAudioBridge;
import gr.prisatra.driver.nativebridge.DriverBridge;
import gr.prisatra.driver.nativebridge.DriverNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchLoadsThePageWithDriverNativeAndBothInterfaces() {
        LaunchedApp app = LaunchedApp.launch();

        assertEquals("https://fleet.example/transfers/", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.plugin("DriverNative") instanceof DriverNative);
        assertTrue(app.javascriptInterface("FleetNative") instanceof CallAudioBridge);
        assertTrue(app.javascriptInterface("FleetDriver") instanceof DriverBridge);
    }
}

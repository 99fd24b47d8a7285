/*
 * Exposes two script-callable methods forwarding to DriverService's static pollNow and
 * isAlarmActive.
 */
package gr.prisatra.driver.nativebridge;

import android.webkit.JavascriptInterface;

public class DriverBridge {
    @JavascriptInterface
    public void pollNow() {
        DriverService.pollNow();
    }

    @JavascriptInterface
    public boolean alarmActive() {
        return DriverService.isAlarmActive();
    }
}

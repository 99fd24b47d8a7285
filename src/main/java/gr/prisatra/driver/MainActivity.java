/*
 * Brings up Cordova's activity and loads the page it was configured to start on as soon as the
 * activity is created.
 */
package gr.prisatra.driver;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova's host for the page, which loads config.xml's content src.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cordova's onCreate reads the configuration that sets launchUrl, so it must run before
        // loadUrl.
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

package gr.prisatra.driver.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView provider's ServiceWorkerController, which Robolectric lacks:
 * Cordova's SystemWebViewClient registers itself as the service-worker client when it is built.
 * There are no service workers here, so the client is not called. Registered for every Robolectric
 * run in src/test/resources/robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Gives null settings and ignores the client, unlike Android's controller, which returns the
     * service workers' settings object and keeps the client it is given.
     */
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}

/*
 * Launches MainActivity under Robolectric from a given intent, then plays the page script's side
 * of Cordova's bridge against it. The constructor finds the activity's WebView, asks Cordova's
 * prompt handler for the bridge secret as cordova.js does at start, and keeps it; every later exec
 * and message poll must pass that secret. exec numbers its callback ids from a counter so that a
 * later reply can be matched to the call that made it. reply parses Cordova's message batch to
 * pick out the one for that id.
 */
package gr.prisatra.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as a tap on its launcher icon starts it, and the page script's side of Cordova's
 * bridge: the bridge secret that cordova.js asks for with prompt(), and cordova.exec.
 */
public final class LaunchedApp {
    /**
     * Tests expect this to be the page the activity loads; it also serves as the origin for the
     * gap_init prompt and for session cookies.
     */
    public static final String ORIGIN = "https://fleet.example/transfers/";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final int secret;
    /**
     * Counts exec calls; the n-th call's callback id is DriverNative followed by n, starting at 1.
     */
    private int callbacks;

    private LaunchedApp(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so Cordova has
        // built its WebView and plugins before the search below.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView());
        JsPromptResult result = new JsPromptResult(ignored -> { });
        // The gap_init prompt is answered with the bridge secret as text in the result, which is
        // why the callback handed in does nothing.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, ORIGIN, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    public static LaunchedApp launch() {
        return new LaunchedApp(launcherIntent());
    }

    public static LaunchedApp launch(Intent intent) {
        return new LaunchedApp(intent);
    }

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public Object javascriptInterface(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    public CordovaPlugin plugin(String service) {
        return ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** cordova.exec(ok, fail, "DriverNative", action, [arg]): the reply that comes back at once. */
    public String exec(String action, Object arg) throws Exception {
        String callbackId = "DriverNative" + ++callbacks;
        String messages = api().exec(secret, "DriverNative", action, callbackId, new JSONArray().put(arg).toString());
        return reply(messages, callbackId);
    }

    /** A reply to the last exec call that arrives later, as page script polls for it. */
    public String laterReply() throws Exception {
        return laterReply(callbacks);
    }

    /** A reply to the n-th exec call that arrives later. */
    public String laterReply(int call) throws Exception {
        return reply(api().retrieveJsMessages(secret, false), "DriverNative" + call);
    }

    private ExposedJsApi api() {
        return (ExposedJsApi) javascriptInterface("_cordovaNative");
    }

    /**
     * Cordova's encoding: each message is its length, a space, then "S" (or "F" for an error),
     * keep-callback and status, the callback id and the encoded value ("n1", "sOK", ...). Answers
     * "success n1" or "error slocation_first", or null when no message is for the callback.
     */
    private static String reply(String messages, String callbackId) {
        int at = 0;
        // A '*' at the start of a message ends the scan, as do the end of the text and a null
        // batch.
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            // The length counts the characters after the space: for "20 S01 DriverNative1 n1",
            // space is 2 and end is 3 + 20 = 23, and the split gives S01, DriverNative1 and n1, so
            // the answer is "success n1".
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String[] parts = messages.substring(space + 1, end).split(" ", 3);
            if (parts.length == 3 && parts[1].equals(callbackId)) {
                return (parts[0].charAt(0) == 'S' ? "success " : "error ") + parts[2];
            }
            at = end;
        }
        return null;
    }

    private static WebView find(View view) {
        // Depth-first: the first WebView met in child order wins, and the result is null when the
        // tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

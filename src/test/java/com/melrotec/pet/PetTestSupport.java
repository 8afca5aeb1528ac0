package com.melrotec.pet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the phone does and watches what its WebViews are asked to run. */
final class PetTestSupport {
    private PetTestSupport() {}

    static MainActivity openApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.Host host(MainActivity activity) {
        return (MainActivity.Host) shadowOf(activity.webView).getJavascriptInterface("Host");
    }

    /** Presses Start on the settings page and creates the service from the intent it sent. */
    static PetService startPet(MainActivity activity) {
        host(activity).start();
        Intent sent = shadowOf(activity).getNextStartedService();
        PetService pet = Robolectric.buildService(PetService.class, sent).create().get();
        idle();
        return pet;
    }

    static PetService.Bridge pet(PetService service) {
        return (PetService.Bridge) shadowOf(service.webView).getJavascriptInterface("Pet");
    }

    static PetService.ConfBridge conf(PetService service) {
        return (PetService.ConfBridge) shadowOf(service.webView).getJavascriptInterface("PetConf");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> scripts(WebView view) {
        return ((ScriptLog) Shadow.extract(view)).scripts;
    }

    /** Runs the main looper until the view has been asked to run a script holding part. */
    static String awaitScript(WebView view, String part) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            for (String s : scripts(view)) if (s.contains(part)) return s;
            Thread.sleep(20);
        }
        fail("no script with " + part + " in " + scripts(view));
        return null;
    }

    /** The string a hook script hands the page, unquoted. */
    static String argument(String script) throws org.json.JSONException {
        return new org.json.JSONArray("[" + script.substring(script.indexOf('(', script.indexOf("&&")) + 1, script.lastIndexOf(')')) + "]").getString(0);
    }

    /** Keeps every script a WebView evaluates, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The loudness the microphone would report. */
    @Implements(MediaRecorder.class)
    public static class LoudMic extends ShadowMediaRecorder {
        static volatile int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }
}

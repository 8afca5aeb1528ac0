/*
 * Runs on the UI thread. It hands the update-check JSON to the page by calling window.__onUpdate
 * with it as a quoted string, and only when the page defines that function.
 */
package com.melrotec.pet;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Post the update-check JSON back to the WebView on the UI thread. Captures the checker.
 */
public final class UpdateReplyTask implements Runnable {
    public final UpdateCheckTask owner;
    public final String json;
    public UpdateReplyTask(UpdateCheckTask o, String j) { owner = o; json = j; }
    @Override public void run() {
        WebView wv = owner.host.activity.webView;
        // A null WebView means the result is dropped without notice.
        if (wv != null) wv.evaluateJavascript(
                "window.__onUpdate && window.__onUpdate(" + JSONObject.quote(json) + ")", null);
    }
}

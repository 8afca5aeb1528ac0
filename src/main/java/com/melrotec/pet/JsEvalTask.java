/*
 * Runs a prepared script in the service's WebView and ignores any exception thrown while
 * evaluating it.
 */
package com.melrotec.pet;

/** Evaluate the reply callback in the WebView. Captures the ChatRequestTask. */
public final class JsEvalTask implements Runnable {
    public final ChatRequestTask owner;
    public final String js;
    public JsEvalTask(ChatRequestTask o, String j) { owner = o; js = j; }
    @Override public void run() {
        try { owner.bridge.service.webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }
}

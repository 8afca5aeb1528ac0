/*
 * A Runnable whose mode selects its job. Modes 0-2 run JavaScript in the service's WebView: a raw
 * script, a toast, or a config object. Any other mode uploads a recorded audio File to the talk
 * endpoint and reads its server-sent events, forwarding recognised text, reply deltas and
 * completion to page callbacks through the service's evaluateScript. If talk fails for any reason
 * other than a missing key, the same file goes to the speech-recognition endpoint, and its text or
 * an ERR: message goes to __petOnVoice. A missing key calls __petNeedKey instead. The upload mode
 * makes blocking network calls, so it must run off the main thread.
 */
package unnamed;

import android.util.Base64;

import com.melrotec.pet.MainActivity;
import com.melrotec.pet.PetService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class VoiceTask implements Runnable {
    public final int mode;
    public final PetService service;
    /**
     * Holds a JavaScript source String for modes 0-2 and a recorded audio File for any other mode.
     */
    public final Object payload;

    public VoiceTask(PetService service, Object payload, int mode) {
        this.mode = mode;
        this.service = service;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String script = (String) this.payload;
                try {
                    service.webView.evaluateJavascript(script, null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 1: {
                try {
                    // payload must already be a JavaScript literal, such as a quoted string,
                    // because it is inserted without escaping.
                    service.webView.evaluateJavascript("window.__petToast && window.__petToast(" + ((String) this.payload) + ")", null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 2: {
                try {
                    // payload is spliced in as an object literal, for example a JSON string. The
                    // guard skips pages that lack __applyConfig.
                    service.webView.evaluateJavascript("window.__applyConfig && window.__applyConfig(" + ((String) this.payload) + ")", null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            default: {
                File file = (File) this.payload;
                PetService petService = this.service;
                HttpURLConnection conn = null;
                // Why the streaming talk request did not answer; null when it did
                String failure = null;
                try {
                    // A null prefs object or an empty stored apiKey skips the network entirely and
                    // ends in the key prompt.
                    String k = MainActivity.prefs == null ? "" : MainActivity.prefs.getString("apiKey", "");
                    if (k != null && !k.isEmpty()) {
                        byte[] audioData = PetService.readFileBytes(file);
                        // The base URL comes from the pet.api system property, with a built-in
                        // default.
                        conn = (HttpURLConnection) new URL(System.getProperty("pet.api", "https://pet-api.example") + "/api/talk").openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(12000);
                        conn.setReadTimeout(60000);
                        conn.setDoOutput(true);
                        // Fixed-length streaming sends the known audio size as Content-Length
                        // instead of buffering or chunking the body.
                        conn.setFixedLengthStreamingMode(audioData.length);
                        conn.setRequestProperty("Content-Type", "audio/m4a");
                        conn.setRequestProperty("x-ds-key", k);
                        String persona = MainActivity.prefs == null ? "" : MainActivity.prefs.getString("persona", "");
                        // An empty stored persona falls back to the built-in Chinese persona
                        // prompt.
                        if (persona.isEmpty()) {
                            persona = "你是「大肥鱼」，一个住在用户手机上的桌宠少女。性格软萌、有点呆、很爱吃白米饭、喜欢深海和大鱼。说话口语化、简短（1-3 句，40 字以内），可以用颜文字和「～」。不要像客服，不要长篇大论，不要用列表和标题。用户说中文就回中文。";
                        }
                        // NO_WRAP keeps the encoded persona on one header line.
                        conn.setRequestProperty("x-persona", Base64.encodeToString(persona.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                        conn.setRequestProperty("Accept", "text/event-stream");
                        OutputStream os = conn.getOutputStream();
                        os.write(audioData);
                        os.close();
                        // Codes of 400 and above skip the stream and become an "HTTP n" failure,
                        // which triggers the fallback.
                        int responseCode = conn.getResponseCode();
                        if (responseCode < 400) {
                            BufferedReader sse = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                            String line;
                            boolean gotText = false;
                            String error = null;
                            // Each event arrives as a line of the form data: {json}. Blank and
                            // other lines are skipped. For example, data: {"d":"hi"} forwards hi
                            // as a delta.
                            while ((line = sse.readLine()) != null) {
                                if (line.startsWith("data:")) {
                                    String body = line.substring(5).trim();
                                    if (!body.isEmpty()) {
                                        // A malformed event body throws JSONException. The outer
                                        // catch turns that into a failure named after the
                                        // exception class, which leads to the fallback.
                                        JSONObject evt = new JSONObject(body);
                                        if (evt.has("text")) {
                                            petService.evaluateScript("window.__petOnVoiceText && window.__petOnVoiceText(" + JSONObject.quote(evt.optString("text")) + ")");
                                            // Only a text event counts as an answer. A stream with
                                            // deltas or done but no text still ends as the "empty"
                                            // failure.
                                            gotText = true;
                                        } else if (evt.has("d")) {
                                            petService.evaluateScript("window.__petOnDelta && window.__petOnDelta(" + JSONObject.quote(evt.optString("d")) + ")");
                                        } else if (evt.has("error")) {
                                            error = evt.optString("error");
                                            // An error event stops reading, and any later events
                                            // are ignored.
                                            break;
                                        } else if (evt.has("done")) {
                                            petService.evaluateScript("window.__petOnTalkDone && window.__petOnTalkDone()");
                                        }
                                    }
                                }
                            }
                            sse.close();
                            if (error != null) {
                                // A server-side NO_KEY is handled like a missing local key. Any
                                // other error is shown to the page, and failure stays null, so no
                                // fallback runs.
                                if ("NO_KEY".equals(error)) {
                                    failure = "NO_KEY";
                                } else {
                                    petService.evaluateScript("window.__petOnVoice && window.__petOnVoice(" + JSONObject.quote("ERR:" + error) + ")");
                                }
                            } else if (!gotText) {
                                failure = "empty";
                            }
                        } else {
                            failure = "HTTP " + responseCode;
                        }
                    } else {
                        failure = "NO_KEY";
                    }
                } catch (Exception e) {
                    // Any exception, including timeouts and JSON errors, becomes a failure named
                    // by its simple class name, for example SocketTimeoutException.
                    failure = e.getClass().getSimpleName();
                } finally {
                    // Disconnecting here on every path releases the talk connection before the
                    // fallback opens a new one.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        // The fallback below reads the file again, so it is kept for that.
                        if (file.exists() && (failure == null || "NO_KEY".equals(failure))) {
                            file.delete();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // A null failure means the stream has already delivered the outcome to the page.
                if (failure != null) {
                    String script;
                    if (!"NO_KEY".equals(failure)) {
                        // Fall back to plain speech recognition, retrying upload failures once
                        String reply;
                        // At most two ASR uploads are made. Only an upload exception, which yields
                        // the ERR: upload-failure reply, retries; an HTTP error or empty text ends
                        // the loop at once. After two failed uploads the reply becomes a
                        // network-problem message.
                        int attempt = 0;
                        while (true) {
                            if (attempt < 2) {
                                HttpURLConnection asr = null;
                                try {
                                    byte[] audioData = PetService.readFileBytes(file);
                                    asr = (HttpURLConnection) new URL(System.getProperty("pet.api", "https://pet-api.example") + "/api/asr").openConnection();
                                    asr.setRequestMethod("POST");
                                    asr.setConnectTimeout(15000);
                                    asr.setReadTimeout(60000);
                                    asr.setDoOutput(true);
                                    asr.setFixedLengthStreamingMode(audioData.length);
                                    asr.setRequestProperty("Content-Type", "audio/m4a");
                                    asr.setRequestProperty("Connection", "close");
                                    OutputStream os = asr.getOutputStream();
                                    os.write(audioData);
                                    os.close();
                                    int rc = asr.getResponseCode();
                                    // For status 400 and above the body is read from the error
                                    // stream, so the server's JSON error text can still be parsed.
                                    BufferedReader br = new BufferedReader(new InputStreamReader(rc >= 400 ? asr.getErrorStream() : asr.getInputStream(), StandardCharsets.UTF_8));
                                    StringBuilder sb = new StringBuilder();
                                    while (true) {
                                        String line = br.readLine();
                                        if (line == null) {
                                            break;
                                        } else {
                                            sb.append(line);
                                        }
                                    }
                                    br.close();
                                    // Lines are joined without separators, which is enough for one
                                    // JSON object. A non-JSON body throws and is treated as an
                                    // upload failure, so it is retried.
                                    JSONObject result = new JSONObject(sb.toString());
                                    // An HTTP error shows the server's error text or a default
                                    // message. Success with empty text becomes a please-repeat
                                    // message.
                                    if (rc >= 400) {
                                        reply = "ERR:" + result.optString("error", "识别失败");
                                    } else {
                                        reply = result.optString("text", "");
                                        if (reply.isEmpty()) {
                                            reply = "ERR:没听清…再说一次？";
                                        }
                                    }
                                } catch (Exception e) {
                                    reply = "ERR:上传失败 " + e.getClass().getSimpleName();
                                } finally {
                                    if (asr != null) asr.disconnect();
                                }
                                // Example: the first upload throws IOException, attempt becomes 1
                                // and the upload repeats. A second throw makes attempt 2, so the
                                // next pass sets the network message and breaks.
                                if (reply == null || reply.startsWith("ERR:上传失败")) {
                                    attempt++;
                                    continue;
                                }
                            } else {
                                reply = "ERR:网络不太好，再说一次？";
                            }
                            break;
                        }
                        // The fallback owns the file from here and deletes it after its last
                        // attempt, whatever the outcome.
                        file.delete();
                        script = "window.__petOnVoice && window.__petOnVoice(" + JSONObject.quote(reply) + ")";
                    } else {
                        script = "window.__petNeedKey && window.__petNeedKey()";
                    }
                    // The reply goes through the service's evaluateScript, the same route the
                    // stream events use.
                    petService.evaluateScript(script);
                }
                return;
            }
        }
    }
}

/*
 * Runs on a background thread. It reads the API key and an optional persona from
 * MainActivity.prefs, posts a system prompt plus the user's message to the DeepSeek chat
 * completions endpoint, and reduces the answer to a small JSON object. That object holds either
 * reply, the trimmed text of the first choice, or error, a readable message. The result is always
 * delivered by posting a JsEvalTask to the WebView, which calls window.__petOnReply. Each run
 * therefore produces exactly one callback.
 */
package com.melrotec.pet;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DeepSeek chat call run on a background thread, then the reply is posted back into the
 * WebView. Captures the Bridge and the user message.
 */
public final class ChatRequestTask implements Runnable {
    public final PetService.Bridge bridge;
    public final String message;
    public ChatRequestTask(PetService.Bridge b, String m) { bridge = b; message = m; }

    @Override public void run() {
        PetService s = bridge.service;
        String result;
        SharedPreferences pref = MainActivity.prefs;
        // A null prefs counts as an empty key, so no request is made and the page receives the
        // NO_KEY error instead.
        String key = pref == null ? "" : pref.getString("apiKey", "");
        if (key.isEmpty()) {
            result = "{\"error\":\"NO_KEY\"}";
        } else {
            java.net.HttpURLConnection c = null;
            try {
                c = (java.net.HttpURLConnection)
                        new java.net.URL(System.getProperty("pet.deepseek", "https://api.deepseek.com") + "/chat/completions").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(15000);
                // Connecting gives up after 15 s and reading after 60 s. Either timeout throws,
                // and the exception lands in the catch below.
                c.setReadTimeout(60000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("Authorization", "Bearer " + key);

                JSONObject sysMsg = new JSONObject();
                sysMsg.put("role", "system");
                String persona = pref == null ? "" : pref.getString("persona", "");
                // The persona the user typed replaces the default system prompt as a whole.
                sysMsg.put("content", persona.isEmpty()
                        ? "你是「大肥鱼」，一个住在用户手机上的桌宠少女。性格软萌、有点呆、很爱吃白米饭、喜欢深海和大鱼。说话口语化、简短（1-3 句，40 字以内），可以用颜文字和「～」。不要像客服，不要长篇大论，不要用列表和标题。用户说中文就回中文。"
                        : persona);

                JSONObject userMsg = new JSONObject();
                userMsg.put("role", "user");
                userMsg.put("content", message);

                JSONArray msgs = new JSONArray().put(sysMsg).put(userMsg);
                JSONObject body = new JSONObject();
                body.put("model", "deepseek-chat");
                body.put("messages", msgs);
                body.put("max_tokens", 400);
                body.put("temperature", 1.15);

                java.io.OutputStream os = c.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // getResponseCode sends the request. For codes of 400 and up the body is read from
                // the error stream, because getInputStream throws for those codes. An error with an
                // empty body has no error stream; its code alone picks the message below.
                int code = c.getResponseCode();
                java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) in = new java.io.ByteArrayInputStream(new byte[0]);
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                        in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                if (code >= 400) {
                    JSONObject er = new JSONObject();
                    // A 401 gets a message about the API key; any other code, for example 429,
                    // gets the generic text with the number appended.
                    er.put("error", code == 401 ? "API Key 不对或已失效" : ("DeepSeek 返回 " + code));
                    result = er.toString();
                } else {
                    JSONObject resp = new JSONObject(sb.toString());
                    // A missing choices, message or content field throws here and is reported
                    // through the catch with the exception's class name.
                    String reply = resp.getJSONArray("choices").getJSONObject(0)
                            .getJSONObject("message").getString("content");
                    JSONObject ok = new JSONObject();
                    ok.put("reply", reply.trim());
                    result = ok.toString();
                }
            } catch (Exception e) {
                JSONObject er = new JSONObject();
                try {
                    er.put("error", "连不上 DeepSeek：" + e.getClass().getSimpleName());
                } catch (Exception ex) {}
                result = er.toString();
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // quote turns the result into a JavaScript string literal, so the page receives a string,
        // not an object.
        final String js = "window.__petOnReply(" + JSONObject.quote(result) + ");";
        s.webView.post(new JsEvalTask(this, js));
    }
}

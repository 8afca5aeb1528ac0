/*
 * Runs off the UI thread. It downloads a version descriptor from url, compares its versionCode
 * with the installed one and builds a small result object, which UpdateReplyTask then delivers on
 * the UI thread. The result always has ok. On success it also carries newer, versionName, url and
 * notes; on any failure it carries only error, holding the exception's simple class name.
 */
package com.melrotec.pet;

import org.json.JSONObject;

/**
 * Fetch version.json off-thread and post the result back to the WebView. Captures the Host + URL.
 */
public final class UpdateCheckTask implements Runnable {
    public final MainActivity.Host host;
    public final String url;
    public UpdateCheckTask(MainActivity.Host h, String u) { host = h; url = u; }

    @Override public void run() {
        JSONObject r = new JSONObject();
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "no-cache");
            java.io.BufferedReader in = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) sb.append(line);
            in.close();
            JSONObject v = new JSONObject(sb.toString());
            int remote = v.optInt("versionCode", 0);
            int current = host.versionCode();
            r.put("ok", true);
            // A missing versionCode reads as 0, so newer stays false against any positive
            // installed code; for example, remote 12 against current 11 gives true.
            r.put("newer", remote > current);
            r.put("versionName", v.optString("versionName", ""));
            r.put("url", v.optString("url", ""));
            r.put("notes", v.optString("notes", ""));
        } catch (Exception e) {
            try { r.put("ok", false); r.put("error", e.getClass().getSimpleName()); }
            catch (Exception ignored) {}
        } finally {
            // Closes the reader's stream too, when a read failed before in.close().
            if (conn != null) conn.disconnect();
        }
        final String json = r.toString();
        host.activity.runOnUiThread(new UpdateReplyTask(this, json));
    }
}

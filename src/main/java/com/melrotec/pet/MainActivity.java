/*
 * Runs the settings page in a full-screen WebView loaded from the app's assets, and gives its
 * JavaScript a Host object for the shared preferences (API key, persona, config JSON), permission
 * and service status as JSON strings, permission requests and starting or stopping PetService.
 * prefs is a static field filled in onCreate, and PetService reads it directly, so saved values
 * reach the pet only once this activity has been created in the same process. A tab name passed in
 * the intent's "open" extra is stored in pendingOpen until the page takes it once. On resume, on a
 * new intent and after every permission result, the activity calls the page's window.__refresh so
 * the page can re-read state through Host.
 */
package com.melrotec.pet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.NotificationHelper;
import unnamed.VoiceTask;

/**
 * 设置界面（运行在 assets/www/home.html，走 WebView）。
 * 桌宠本体是 PetService 里的第二个 WebView。
 */
public class MainActivity extends Activity {

    /** 从 intent 的 "open" 参数取到、等设置页取走的栏目 */
    public String pendingOpen = null;

    /**
     * Static so PetService and its bridges share the same "pet" preferences; it stays null until
     * onCreate has run in this process, which is why those readers check it for null.
     */
    public static SharedPreferences prefs;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before any content is set, otherwise Android throws,
        // so this stays ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        // 状态栏/导航栏改成深色
        getWindow().setStatusBarColor(0xFF122A52);
        getWindow().setNavigationBarColor(0xFF0A1730);

        // Assigned before the WebView and Host exist because Host methods use prefs without a null
        // check.
        prefs = getSharedPreferences("pet", MODE_PRIVATE);

        webView = new WebView(this);
        webView.setBackgroundColor(0xFF0A1730); // 与导航栏同色
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // 允许 file:// 页面访问 assets/www 里的其他文件
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setTextZoom(100); // 固定 100% 字号缩放

        webView.setWebViewClient(new WebViewClient());
        // Host methods are invoked on a WebView background thread, not the main thread, so the
        // methods that touch UI or request permissions wrap their work in runOnUiThread.
        webView.addJavascriptInterface(new Host(), "Host");
        setContentView(webView);

        webView.loadUrl("file:///android_asset/www/home.html");

        // 一次性申请通知和麦克风权限。悬浮窗只能手动到系统设置打开。

        ArrayList<String> need = new ArrayList<String>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that no grant is
        // needed and permissions() reports notifications as allowed.
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
        need.add(Manifest.permission.RECORD_AUDIO);

        if (!need.isEmpty()) {
            // Request code 1 marks this startup batch, askMic uses 2 and askNotif 3;
            // onRequestPermissionsResult treats all codes the same and just refreshes the page.
            requestPermissions(need.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Nulling the field after destroy makes the null checks in the later callbacks skip the
        // dead view.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the following onResume see this intent, and because the "open" extra is
        // removed here, onResume finds nothing and leaves pendingOpen as set here.
        try { setIntent(intent); if (intent != null && intent.getStringExtra("open") != null) { pendingOpen = intent.getStringExtra("open"); intent.removeExtra("open"); } } catch (Throwable e) {}
        // The guard skips the call when the page has not defined __refresh, for example while it
        // is still loading.
        if (webView != null) webView.evaluateJavascript("window.__refresh && window.__refresh()", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (webView != null) webView.evaluateJavascript("window.__refresh && window.__refresh()", null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Handles the intent the activity was first started with, which never passes through
        // onNewIntent; removing the extra stops a later resume from reopening the same tab.
        try { Intent i = getIntent(); if (i != null && i.getStringExtra("open") != null) { pendingOpen = i.getStringExtra("open"); i.removeExtra("open"); } } catch (Throwable e) {}
        if (webView != null) webView.evaluateJavascript("window.__refresh && window.__refresh()", null);
    }

    /** 供设置页（assets/www/home.html）调用的接口 */
    public class Host {
        public final MainActivity activity = MainActivity.this;

        @JavascriptInterface
        public String apiKey() {
            return prefs.getString("apiKey", "");
        }

        @JavascriptInterface
        public void setApiKey(String key) {
            // Keys are trimmed and null becomes an empty string, so readers of "apiKey" only ever
            // get a string.
            prefs.edit().putString("apiKey", key == null ? "" : key.trim()).apply();
        }

        /** 默认人设 */
        private static final String DEFAULT_PERSONA =
                "你是「大肥鱼」，一个住在用户手机上的桌宠少女。"
                        + "性格软萌、有点呆、很爱吃白米饭、喜欢深海和大鱼。"
                        + "说话口语化、简短（1-3 句，40 字以内），可以用颜文字和「～」。"
                        + "不要像客服，不要长篇大论，不要用列表和标题。用户说中文就回中文。";

        @JavascriptInterface
        public String defaultPersona() {
            return DEFAULT_PERSONA;
        }

        @JavascriptInterface
        public String persona() {
            // The built-in persona is returned only while no value was ever saved; after
            // setPersona stores an empty string, that empty string is returned instead.
            return prefs.getString("persona", DEFAULT_PERSONA);
        }

        @JavascriptInterface
        public void setPersona(String p) {
            prefs.edit().putString("persona", p == null ? "" : p).apply();
        }

        /** 默认设置（与 PetService 保持一致） */
        private static final String DEFAULT_CONFIG =
                "{\"scale\":100,\"alpha\":100,\"sound\":true,\"autoTalk\":true,\"autoSleep\":true,\"blinkRate\":1,\"rememberPos\":true,\"bounce\":1}";

        @JavascriptInterface
        public String config() {
            // The same default JSON literal appears in PetService's ConfBridge.config, so both
            // have to change together.
            return prefs.getString("cfg", DEFAULT_CONFIG);
        }

        /** 保存设置，并通知正在运行的桌宠 */
        @JavascriptInterface
        public void saveConfig(String json) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so the pet's ConfBridge.config sees the new value immediately.
            prefs.edit().putString("cfg", json).apply();
            // When the pet is not running only the stored value changes, and the pet picks it up
            // through ConfBridge.config at its next start.
            PetService svc = PetService.instance;
            if (svc != null && svc.webView != null) {
                // quote turns the JSON text into an escaped, double-quoted string literal; the
                // pet's WebView is only touched through post, which runs the task on that view's
                // thread.
                String q = JSONObject.quote(json);
                svc.webView.post(new VoiceTask(svc, q, 2));
            }
        }

        /** 返回一个 JSON 字符串，告诉 JS 各项权限/状态 */
        @JavascriptInterface
        public String permissions() {
            JSONObject o = new JSONObject();
            try {
                int sdk = Build.VERSION.SDK_INT;
                boolean overlay = android.provider.Settings.canDrawOverlays(MainActivity.this);
                boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                // Below API 33 notifications need no runtime grant, so they count as allowed.
                boolean notif = Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                o.put("overlay", overlay);
                o.put("mic", mic);
                o.put("notif", notif);
                o.put("sdk", sdk);
            } catch (Exception ignored) {}
            return o.toString();
        }

        /** 用浏览器打开链接 */
        @JavascriptInterface
        public void openUrl(final String url) {
            // Any failure, such as no app able to handle the URI, ends in a toast; NEW_TASK lets
            // the browser open in its own task.
            try {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            } catch (Exception e) { toast("打不开浏览器"); }
        }

        @JavascriptInterface
        public void toast(final String msg) {
            // Toasts have to be created on the main thread, and this method is called from the
            // bridge thread.
            runOnUiThread(new Runnable() { public void run() {
                android.widget.Toast.makeText(MainActivity.this, msg, android.widget.Toast.LENGTH_SHORT).show();
            }});
        }

        @JavascriptInterface
        public void askOverlay() {
            runOnUiThread(new OverlayPermissionTask(this));
        }

        /** 申请通知权限（Android 13+） */
        @JavascriptInterface
        public void askNotif() {
            runOnUiThread(new Runnable() { public void run() {
                if (Build.VERSION.SDK_INT >= 33) {
                    // Below API 33 this does nothing, since there is no notification permission to
                    // request.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
                }
            }});
        }

        @JavascriptInterface
        public void askMic() {
            runOnUiThread(new Runnable() { public void run() {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }});
        }

        /** 当前版本名和 versionCode */
        @JavascriptInterface
        public String versionName() {
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "0"; }
        }
        @JavascriptInterface
        public int versionCode() {
            try {
                // getLongVersionCode exists from API 28; the cast to int keeps only its low 32
                // bits, while older versions use the deprecated int field.
                if (Build.VERSION.SDK_INT >= 28) return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) { return 0; }
        }

        /** 在后台线程检查更新 */
        @JavascriptInterface
        public void checkUpdate(final String url) {
            // Runs on a new thread so the calling bridge thread returns at once.
            new Thread(new UpdateCheckTask(this, url)).start();
        }


        @JavascriptInterface
        public void start() {
            Intent i = new Intent(MainActivity.this, PetService.class);
            // From API 26 a service started this way has to call startForeground shortly after
            // starting; PetService.onCreate does that through startForegroundNotice.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundService(MainActivity.this, i);
            } else {
                startService(i);
            }
        }

        /** 把指令转给正在运行的桌宠：展开聊天或开始聆听 */
        @JavascriptInterface public void openChat() { PetService.dispatchToPet("chat"); }
        @JavascriptInterface public void startListen() { PetService.dispatchToPet("listen"); }
        /** 取一次待打开的栏目，取过即清空 */
        @JavascriptInterface public String takeOpenRequest() { String r = pendingOpen == null ? "" : pendingOpen; pendingOpen = null; return r; }

        @JavascriptInterface
        public void stop() {
            // Stopping runs PetService.onDestroy, which clears running and instance and removes
            // the overlay window.
            stopService(new Intent(MainActivity.this, PetService.class));
        }

        @JavascriptInterface
        public String status() {
            JSONObject o = new JSONObject();
            try {
                o.put("overlay", android.provider.Settings.canDrawOverlays(MainActivity.this));
                // running is the static flag PetService sets in onCreate and clears in onDestroy,
                // so it reflects only the service in this process.
                o.put("running", PetService.running);
            } catch (Exception ignored) {}
            return o.toString();
        }
    }
}

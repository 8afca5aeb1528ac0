/*
 * Runs as a foreground service that keeps a transparent overlay window holding a WebView with the
 * pet page, and exposes two JavaScript bridges to that page: Pet for movement, window sizing,
 * chat, recording, scale, wandering and charging state, and PetConf for the saved position, the
 * config JSON and opening the settings activity. Bridge methods arrive on a WebView background
 * thread and pass their work to handler or webView.post, so window and view changes happen on the
 * main thread. The static instance and running fields let MainActivity reach the live service;
 * onCreate sets them and onDestroy clears them. Saved position and config come from
 * MainActivity.prefs, which is null if that activity never ran in this process.
 */
package com.melrotec.pet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.CommandTask;
import unnamed.ForegroundHelper;
import unnamed.NotificationHelper;
import unnamed.PetTicker;
import unnamed.PetWebViewClient;
import unnamed.VoiceTask;
import unnamed.WindowResizeTask;

/** 前台服务。持有一个透明悬浮 WebView，渲染桌宠。 */
public class PetService extends Service {

    /**
     * True from onCreate until onDestroy, including the short span after a failed setup while
     * stopSelf is pending.
     */
    public static boolean running = false;

    /**
     * Non-null only between onCreate and onDestroy; static callers read it into a local before
     * use.
     */
    public static PetService instance = null;

    /** 把一条指令派发给正在运行的桌宠（如 "chat" / "listen"），没运行或没 webView 则静默忽略 */
    public static void dispatchToPet(final String cmd) {
        PetService svc = instance;
        // Commands sent before the service exists, or after it is destroyed, are dropped without
        // error.
        if (svc == null || svc.webView == null) return;
        // Wrapping in double quotes forms a JavaScript string literal; the shown callers pass only
        // the fixed words "chat" and "listen".
        final String q = "\"" + cmd + "\"";
        // Posting moves the work onto the WebView's thread, since this is called from the settings
        // page's bridge thread.
        svc.webView.post(new CommandTask(svc, q));
    }
    public WindowManager windowManager;
    public WebView webView;            // 透明窗口：渲染桌宠
    public android.media.MediaRecorder recorder; // 按住说话录音
    public File audioFile;
    public long recordStartTime = 0L;  // 录音开始时间
    /**
     * Set at the very start of stopRecording, before the recorder is stopped or released.
     */
    public volatile boolean recordStopped = false;
    public boolean speechDetected = false; // 本次录音里听到过说话
    public long silenceStart = 0L;     // 说话后静音开始的时间，0 = 没在计时

    public int screenWidth, screenHeight; // 屏幕尺寸

    public long lastActionTime = 0L;
    public boolean expanded = false;
    public int foldedX, foldedY;       // 展开聊天前的窗口位置

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            // showPet adds the view that setupWebView creates, so this order must stay; any
            // failure, including a missing overlay permission when the window is added, lands in
            // the catch below.
            startForegroundNotice();
            setupWebView();
            showPet();
        } catch (Throwable t) {
            android.widget.Toast.makeText(this, "桌宠启动失败：" + t.getClass().getSimpleName(), android.widget.Toast.LENGTH_LONG).show();
            // stopSelf leads to onDestroy, which clears the static fields; there the layoutParams
            // check skips removeView when showPet never got far enough to build them.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent can
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        instance = null;
        // A recording or the wander loop may still be going: stopRecording releases the
        // microphone and drops recordTimer, and the wander loop's timer is dropped here.
        stopRecording();
        handler.removeCallbacks(loopTimer);
        // layoutParams is non-null only after showPet has built it, which is the point where the view was
        // added to the window manager.
        if (webView != null && layoutParams != null) {
            try { windowManager.removeView(webView); } catch (Exception ignored) {}
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ---------- 前台通知 ----------
    public final void startForegroundNotice() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification must name an existing channel, so the channel is
            // registered before the notification is built.
            android.app.NotificationChannel ch = NotificationHelper.createChannel();
            NotificationHelper.hideBadge(ch); // 不要角标
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(this, MainActivity.class);   // 通知点击 -> 回到设置页
        // From API 31 a PendingIntent must declare its mutability; FLAG_IMMUTABLE does that.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = NotificationHelper.createBuilder(this)
                    .setContentTitle("大肥鱼在陪着你")
                    .setContentText("点我回到设置页");
        } else {
            b = new Notification.Builder(this).setContentTitle("大肥鱼在陪着你");
        }
        // A notification without a small icon cannot be posted; setOngoing keeps this one from
        // being swiped away while the service runs.
        Notification n = b.setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // Android 10+ 交给 ForegroundHelper 启动前台服务，失败时退回普通 startForeground
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundHelper.startForeground(this, n);
            } else {
                // 1001 is the notification id used both here and in the fallback below.
                startForeground(1001, n);
            }
        } catch (Throwable t) { startForeground(1001, n); }
    }

    // ---------- 第二个 WebView：透明窗，渲染大肥鱼 ----------
    public final void setupWebView() {
        webView = new WebView(this);
        // The transparent background together with the TRANSLUCENT pixel format in showPet lets
        // only what the page draws show over other apps.
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT); // 透明
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // Lets the page play sounds without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new PetWebViewClient(this));
        // Both bridges are registered before loadUrl so the page's scripts find window.Pet and
        // window.PetConf as soon as they run.
        webView.addJavascriptInterface(new Bridge(), "Pet");
        webView.addJavascriptInterface(new ConfBridge(), "PetConf");
        webView.loadUrl("file:///android_asset/www/pet.html");
    }

    /** 把一条提示文字发给大肥鱼去显示 */
    public final void sendToWeb(String text) {
        if (webView == null) return;
        String q = org.json.JSONObject.quote(text);   // JSON 字符串字面量，安全转义引号/换行等
        // Posting hands the call to the WebView's thread, because senders such as
        // finishRecording's callers may be on other threads.
        webView.post(new VoiceTask(this, q, 1));
    }

    // =======================================================================
    // 第二个 WebView：透明窗口，承载大肥鱼的漫游 + 拖动
    // =======================================================================

    public WindowManager.LayoutParams layoutParams;
    /**
     * Bound to the main looper, so every task posted here runs on the main thread, where the
     * overlay window was added and must be changed.
     */
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final PetTicker recordTimer = new PetTicker(this, 0);   // 停止录音时撤销
    public final PetTicker loopTimer = new PetTicker(this, 1);
    /** 悬浮窗尺寸（像素），定位时用 */
    public int petWidth, petHeight;
    public int extraHeight = 0, extraWidth = 0;

    public final void showPet() {
        // 窗口尺寸：屏幕像素 = dp * 密度
        int d = Math.round(getResources().getDisplayMetrics().density);
        // Example: density 2.75 rounds to 3, giving a 360 by 495 pixel window; because of the
        // rounding the size is not an exact dp conversion on fractional densities.
        petWidth = 120 * d; petHeight = 165 * d;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // 透明悬浮窗。FLAG_NOT_FOCUSABLE=不抢键盘焦点；LAYOUT_NO_LIMITS=允许越出屏幕边缘
        layoutParams = new WindowManager.LayoutParams(
                petWidth,
                petHeight,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.graphics.PixelFormat.TRANSLUCENT);
        // With TOP|START, x and y are offsets from the screen's top-left corner, the same frame
        // clampX, clampY and the saved position use.
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        SharedPreferences pp = MainActivity.prefs;       // 设置页的 prefs
        // -1 means nothing saved or no prefs; any negative saved value, such as an x left of the
        // screen edge, also picks the default below.
        int sx = pp == null ? -1 : pp.getInt("posX", -1);
        int sy = pp == null ? -1 : pp.getInt("posY", -1);
        // Default example: screenWidth=1080 and petWidth=360 give x=712. The default y puts the window's top
        // edge at half the screen height.
        layoutParams.x = (sx < 0) ? (getResources().getDisplayMetrics().widthPixels - petWidth - 8) : sx;   // 默认靠右、垂直居中
        layoutParams.y = (sy < 0) ? (getResources().getDisplayMetrics().heightPixels / 2) : sy;

        // Throws when the overlay permission is missing; onCreate catches that and stops the
        // service.
        windowManager.addView(webView, layoutParams);
    }

    // ==== moveBy：多次调用先累加，由 handler 合并成一次 apply ====
    public boolean paused = false;
    /**
     * Drag deltas added up since the last applied move.
     */
    public int pendingDx = 0, pendingDy = 0;
    /**
     * True while a PositionApplyTask is queued; moveBy posts a new task only while it is false.
     */
    public boolean moveScheduled = false;

    /** 窗口 x 夹住：左右最多越出屏幕 1/3 个窗口宽 */
    public final int clampX(int x) {
        int hide = petWidth / 3;    // 许可越出容差
        // Example with screenWidth=1080 and petWidth=360: x ranges from -120 to 840, so at most 120 px (one
        // third of the width) can leave either side.
        return Math.max(-hide, Math.min(screenWidth - petWidth * 2 / 3, x));
    }
    public final int clampY(int y) {
        // Example: screenHeight=2400 and petHeight=495 give y from 0 to 2153, so the window never
        // rises above the top edge but may hang 247 px below the bottom.
        return Math.max(0, Math.min(screenHeight - petHeight / 2, y));   // 底部最多越出半个窗口高
    }

    // ==== moveTo 的目标位置 ====
    public int targetX = Integer.MIN_VALUE, targetY = Integer.MIN_VALUE;

    public boolean wandering = false;
    public float scale = 1.0f;            // 当前缩放倍率

    /** 漫游目标点 */
    public float wanderX = 0, wanderY = 0;

    public final void pickWanderTarget() {
        int maxX = Math.max(0, screenWidth - petWidth);
        int maxY = Math.max(0, screenHeight - petHeight);
        // Example: screenWidth=1080 and petWidth=360 give maxX=720 and wanderX in [20, 700);
        // Math.max(1, ...) keeps the range positive when the screen is barely wider than the
        // window, leaving x just above 20.
        wanderX = (float)(Math.random() * Math.max(1, maxX - 40) + 20);   // 离边留 20
        // Example: screenHeight=2400 and petHeight=495 give maxY=1905 and wanderY in [60, 1845),
        // keeping 60 px clear of the top.
        wanderY = (float)(Math.random() * Math.max(1, maxY - 120) + 60);
    }

    /** 交给透明窗 WebView 执行一段 JS */
    public final void evaluateScript(String js) {
        if (webView == null) return;
        webView.post(new VoiceTask(this, js, 0));
    }

    /** 停止并释放录音器 */
    public final void stopRecording() {
        // Set before the recorder is touched, so the flag is already true while the stop and
        // release below run.
        recordStopped = true;
        handler.removeCallbacks(recordTimer);
        try {
            android.media.MediaRecorder r = recorder;
            // MediaRecorder.stop throws when called in the wrong state or when no data was
            // captured; the separate try blocks let release run even then.
            if (r != null) r.stop();
        } catch (Throwable t) {}
        try {
            android.media.MediaRecorder r = recorder;
            if (r != null) r.release();
        } catch (Throwable t) {}
        // Clearing the field makes later calls to finishRecording return early.
        recorder = null;
    }

    /** 结束一次录音：太短或几乎没声音时提示，否则在后台线程处理录音文件 */
    public static void finishRecording(PetService service) {
        // Returns at once when no recording is active, so repeated stop requests are harmless.
        if (service.recorder == null || service.audioFile == null) return;
        // Measured before stopRecording, so the duration covers only the recording itself.
        long duration = System.currentTimeMillis() - service.recordStartTime;
        service.stopRecording();
        String msg;
        // Example: a 300 ms press gives the too-short message; a 1500 ms press with a 1200-byte
        // file gives the no-sound message showing 1200B.
        if (duration < 500L) {
            msg = "太短啦，按住多说一会儿";
        } else {
            long length = service.audioFile.length();
            if (length >= 2000L) {
                File file = service.audioFile;
                // Files of 2000 bytes or more are handed to a new thread, so the calling thread
                // returns at once, and no message is sent here.
                new Thread(new VoiceTask(service, file, 3)).start();
                return;
            }
            msg = "麦克风好像没收到声音（" + length + "B）";
        }
        service.sendToWeb(msg);
    }

    // ----------------------------------------------------------------------
    // 第二个 WebView 与 pet.html 之间的桥
    // ----------------------------------------------------------------------

    public class Bridge {
        public final PetService service = PetService.this;

        /** 后端服务器地址 */
        @JavascriptInterface
        public String server() { return "https://pet-server.example"; }
        @JavascriptInterface
        public boolean hasKey() {
            // Missing prefs count the same as an empty key.
            return !(MainActivity.prefs != null ? MainActivity.prefs.getString("apiKey", "") : "").isEmpty();
        }

        /** 在后台线程发起聊天请求 */
        @JavascriptInterface
        public void chatAsync(String text) {
            new Thread(new ChatRequestTask(this, text)).start();
        }

        /** 移动窗口到指定位置 */
        @JavascriptInterface
        public void moveTo(int x, int y) {
            // The target is kept in fields rather than passed, and the posted task runs on the
            // main thread, where the window is moved.
            targetX = x; targetY = y;
            handler.post(new LayoutApplyTask(this));
        }

        /** 拖动：JS 侧推来 deltaX/deltaY，多次累加只走一次 apply */
        @JavascriptInterface
        public void moveBy(int dx, int dy) {
            // While paused, deltas are dropped, not saved for later.
            if (paused) return;
            pendingDx += dx;
            pendingDy += dy;
            // Example: calls of (+5,0), (+3,2) and (-1,0) before the task runs leave pendingDx=7
            // and pendingDy=2 with only one task posted.
            if (moveScheduled) return;
            moveScheduled = true;
            handler.post(new PositionApplyTask(this));
        }

        @JavascriptInterface public void bubbleWidth(int px) {
            // Both sizes go through WindowResizeTask on the main thread and differ only in its
            // last argument.
            handler.post(new WindowResizeTask(PetService.this, px, 1));
        }
        @JavascriptInterface public void bubbleSpace(int px) {
            handler.post(new WindowResizeTask(PetService.this, px, 0));
        }
        /** 查询是否在充电（充电中或已充满） */
        @JavascriptInterface public boolean isCharging() {
            try {
                // Registering a null receiver for this sticky broadcast returns the last battery
                // intent without registering anything, so nothing needs unregistering.
                android.content.Intent b = registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
                if (b == null) return false;
                int st = b.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging as well.
                return st == android.os.BatteryManager.BATTERY_STATUS_CHARGING || st == android.os.BatteryManager.BATTERY_STATUS_FULL;
            } catch (Throwable e) { return false; }
        }

        /** 进入/退出对话模式 */
        @JavascriptInterface
        public void setChatMode(final boolean on) {
            // Posted to the WebView rather than handler, but both run on the main thread.
            webView.post(new ExpandToggleTask(this, on));
        }


        @JavascriptInterface
        public void toast(final String msg) {
            webView.post(new BridgeToastTask(this, msg));
        }

        /** 设置显示比例 */
        @JavascriptInterface
        public void setScale(float v) {
            handler.post(new ResizeTask(this, v));
        }

        /** 保存当前窗口位置 */
        @JavascriptInterface
        public void savePos() {
            handler.post(new SavePositionTask(this));
        }

        /** 漫游开关 */
        @JavascriptInterface public void wander(final boolean on, final float scale) {
            handler.post(new WanderToggleTask(this, on, scale));
        }

        // ===== 按住说话录音 =====

        @JavascriptInterface public void recStart() {
            // Start, stop and cancel all go through the same handler, so they run on the main
            // thread in the order the page called them.
            handler.post(new StartRecordingTask(this));
        }
        /** 停止录音 */
        @JavascriptInterface public void recStop() {
            handler.post(new FinishRecordingTask(this));
        }
        /** 取消录音 */
        @JavascriptInterface public void recCancel() {
            handler.post(new CancelRecordingTask(this));
        }
    }

    /** pet.html 读写配置和窗口位置、打开设置页用的桥 */
    public class ConfBridge {
        /** 打开设置页 */
        @JavascriptInterface public void openApp() {
            openVia(null);
        }
        /** 打开设置页，并让设置页跳到指定栏目 */
        @JavascriptInterface public void openSettings(String tab) {
            openVia(tab);
        }
        /** 把 MainActivity 顶到前台；tab 不为空时作为 "open" 参数带上 */
        private void openVia(String tab) {
            Intent i = new Intent(PetService.this, MainActivity.class);
            // NEW_TASK is required to start an activity from a service; the "open" extra is read
            // by MainActivity in onNewIntent or onResume.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (tab != null) i.putExtra("open", tab);
            // A failed launch is ignored and the pet keeps running.
            try { startActivity(i); } catch (Throwable t) {}
        }
        /** 取上次保存的窗口位置，没保存过时返回 -1 */
        @JavascriptInterface public int posX() { return MainActivity.prefs != null ? MainActivity.prefs.getInt("posX", -1) : -1; }
        /**
         * Both return -1 when no position was saved or prefs is null, which showPet also treats as
         * the default position.
         */
        @JavascriptInterface public int posY() { return MainActivity.prefs != null ? MainActivity.prefs.getInt("posY", -1) : -1; }

        /** 存窗口位置 */
        @JavascriptInterface public void savePos(int x, int y) {
            if (MainActivity.prefs == null) return;
            // Both coordinates go into one edit, so they are written together.
            MainActivity.prefs.edit().putInt("posX", x).putInt("posY", y).apply();
        }

        /** 当前保存的设置，没有时返回默认值 */
        @JavascriptInterface public String config() {
            // Same default literal as MainActivity.Host's DEFAULT_CONFIG; both have to change
            // together.
            return MainActivity.prefs != null ? MainActivity.prefs.getString("cfg", "{\"scale\":100,\"alpha\":100,\"sound\":true,\"autoTalk\":true,\"autoSleep\":true,\"blinkRate\":1,\"rememberPos\":true,\"bounce\":1}")
                    : "{\"scale\":100,\"alpha\":100,\"sound\":true,\"autoTalk\":true,\"autoSleep\":true,\"blinkRate\":1,\"rememberPos\":true,\"bounce\":1}";
        }
    }

    /** 把文件整个读进 byte[] */
    public static byte[] readFileBytes(File file) throws IOException {
        // The whole file is held in memory, so the result is as large as the file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[8192];
        while (true) {
            int read = in.read(buf);
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) break;
            out.write(buf, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

}

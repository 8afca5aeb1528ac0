package com.melrotec.pet;

import static com.melrotec.pet.PetTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Chat, voice, update check and warm-up, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PetTestSupport.ScriptLog.class, PetTestSupport.LoudMic.class})
public class NetworkJobsTest {
    HttpServer server;
    String base;
    MainActivity activity;
    PetService service;
    PetService.Bridge pet;

    @Before public void start() throws Exception {
        server = stubs.PetStandIn.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("pet.api", base);
        System.setProperty("pet.deepseek", base);
        activity = openApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host(activity).setApiKey("sk-test");
        service = startPet(activity);
        pet = pet(service);
        LoudMic.amplitude = 0;
    }

    @After public void stop() {
        server.stop(0);
    }

    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    JSONObject reply(String text) throws Exception {
        scripts(service.webView).clear();
        pet.chatAsync(text);
        return new JSONObject(argument(awaitScript(service.webView, "window.__petOnReply(")));
    }

    @Test public void chatAnswersInThePersona() throws Exception {
        host(activity).setPersona("你是「小鲨」");
        assertEquals("小鲨听到你说：你好", reply("你好").getString("reply"));
    }

    @Test public void chatErrors() throws Exception {
        host(activity).setApiKey("");
        assertEquals("NO_KEY", reply("你好").getString("error"));
        host(activity).setApiKey("bad-key");
        assertEquals("API Key 不对或已失效", reply("你好").getString("error"));
        host(activity).setApiKey("sk-test");
        System.setProperty("pet.deepseek", "http://127.0.0.1:" + closedPort());
        assertEquals("连不上 DeepSeek：ConnectException", reply("你好").getString("error"));
    }

    /** Lets ms pass on the clock, then runs the mic poll's ticks. */
    static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Starts a recording, lets the microphone fill the file, and lets it run for ms. */
    File record(int bytes, long ms) throws Exception {
        pet.recStart();
        idle();
        Files.write(service.audioFile.toPath(), new byte[bytes]);
        pass(ms);
        return service.audioFile;
    }

    @Test public void voiceTalksThroughTheServer() throws Exception {
        record(2400, 600);
        pet.recStop();
        WebView view = service.webView;
        awaitScript(view, "__petOnTalkDone()");
        assertEquals("（一段 2400 字节的录音）", argument(awaitScript(view, "__petOnVoiceText(")));
        StringBuilder said = new StringBuilder();
        for (String s : scripts(view)) if (s.contains("__petOnDelta(")) said.append(argument(s));
        assertEquals("大肥鱼听到你说：（一段 2400 字节的录音）", said.toString());
    }

    @Test public void tooShortOrTooQuietRecordingsAreNotSent() throws Exception {
        record(2400, 0);
        pet.recStop();
        awaitScript(service.webView, "太短啦，按住多说一会儿");
        record(100, 600);
        pet.recStop();
        awaitScript(service.webView, "麦克风好像没收到声音（100B）");
    }

    @Test public void failedTalkFallsBackToRecognition() throws Exception {
        server.removeContext("/api/talk");
        File file = record(3000, 600);
        pet.recStop();
        assertEquals("（一段 3000 字节的录音）", argument(awaitScript(service.webView, "__petOnVoice(")));
        assertFalse(file.exists());
    }

    @Test public void voiceWithoutKeyAsksForOne() throws Exception {
        host(activity).setApiKey("");
        record(3000, 600);
        pet.recStop();
        awaitScript(service.webView, "window.__petNeedKey && window.__petNeedKey()");
    }

    @Test public void cancelStopsAndDeletesTheRecording() throws Exception {
        File file = record(3000, 0);
        pet.recCancel();
        idle();
        assertNull(service.recorder);
        assertFalse(file.exists());
    }

    @Test public void micPollFinishesAfterQuietFollowsSpeech() throws Exception {
        LoudMic.amplitude = 6000;
        record(3000, 700);
        LoudMic.amplitude = 0;
        pass(0);
        assertNotNull(service.recorder);
        pass(800);
        assertNull(service.recorder);
        awaitScript(service.webView, "__petOnTalkDone()");
        record(3000, 0);
        pass(800);
        assertNotNull("a new recording waits for speech again", service.recorder);
    }

    @Test public void stoppingThePetReleasesTheMicAndItsTimers() throws Exception {
        pet.wander(true, 1f);
        record(3000, 0);
        MediaRecorder mic = service.recorder;
        service.onDestroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
        assertFalse(service.handler.hasCallbacks(service.recordTimer));
        assertFalse(service.handler.hasCallbacks(service.loopTimer));
    }

    JSONObject update(String url) throws Exception {
        scripts(activity.webView).clear();
        host(activity).checkUpdate(url);
        return new JSONObject(argument(awaitScript(activity.webView, "window.__onUpdate(")));
    }

    @Test public void updateCheckComparesVersionCodes() throws Exception {
        JSONObject newer = update(base + "/version.json");
        assertTrue(newer.getBoolean("ok"));
        assertTrue(newer.getBoolean("newer"));
        assertEquals("1.1", newer.getString("versionName"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.melrotec.pet").setLongVersionCode(5);
        assertFalse(update(base + "/version.json").getBoolean("newer"));
        JSONObject failed = update("http://127.0.0.1:" + closedPort() + "/version.json");
        assertFalse(failed.getBoolean("ok"));
        assertEquals("ConnectException", failed.getString("error"));
    }

    @Test public void pageLoadWarmsTheServerTwice() throws Exception {
        AtomicInteger warmed = new AtomicInteger();
        server.removeContext("/api/warm");
        server.createContext("/api/warm", ex -> { warmed.incrementAndGet(); ex.sendResponseHeaders(200, -1); ex.close(); });
        WebView view = service.webView;
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/www/pet.html");
        for (int i = 0; i < 100 && warmed.get() < 2; i++) Thread.sleep(50);
        assertEquals(2, warmed.get());
    }
}

package com.melrotec.pet;

import static com.melrotec.pet.PetTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The settings page's jobs, called through Host as home.html calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PetTestSupport.ScriptLog.class)
public class HostTest {

    @Test public void keyAndPersonaAreSavedAndReadBack() {
        MainActivity.Host host = host(openApp());
        host.setApiKey("  sk-abc \n");
        assertEquals("sk-abc", host.apiKey());
        assertEquals(host.defaultPersona(), host.persona());
        host.setPersona("你是一条小鱼");
        assertEquals("你是一条小鱼", host.persona());
    }

    @Test public void savedConfigReachesTheRunningPet() throws Exception {
        MainActivity activity = openApp();
        PetService pet = startPet(activity);
        String json = "{\"scale\":150,\"sound\":false}";
        host(activity).saveConfig(json);
        assertEquals(json, host(activity).config());
        assertEquals(json, conf(pet).config());
        idle();
        assertTrue(scripts(pet.webView).contains("window.__applyConfig && window.__applyConfig(" + JSONObject.quote(json) + ")"));
    }

    @Test public void permissionsReportTheMicAfterTheGrant() throws Exception {
        MainActivity activity = openApp();
        assertFalse(new JSONObject(host(activity).permissions()).getBoolean("mic"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(new JSONObject(host(activity).permissions()).getBoolean("mic"));
    }

    @Test public void askOverlayOpensTheSettingsOnlyWithoutThePermission() {
        MainActivity activity = openApp();
        shadowOf(activity).clearNextStartedActivities();
        host(activity).askOverlay();
        idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, sent.getAction());
        assertEquals(Uri.parse("package:com.melrotec.pet"), sent.getData());

        ShadowSettings.setCanDrawOverlays(true);
        host(activity).askOverlay();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("悬浮窗权限已经有啦", ShadowToast.getTextOfLatestToast());
    }

    @Test public void startStatusAndStop() throws Exception {
        MainActivity activity = openApp();
        startPet(activity);
        assertTrue(new JSONObject(host(activity).status()).getBoolean("running"));
        host(activity).stop();
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(PetService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test public void chatAndListenAreHandedToThePet() {
        MainActivity activity = openApp();
        PetService pet = startPet(activity);
        host(activity).openChat();
        host(activity).startListen();
        idle();
        assertTrue(scripts(pet.webView).contains("window.__petCommand && window.__petCommand(\"chat\")"));
        assertTrue(scripts(pet.webView).contains("window.__petCommand && window.__petCommand(\"listen\")"));
    }

    @Test public void anOpenRequestIsHandedOnce() {
        MainActivity activity = openApp();
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("open", "key"));
        assertEquals("key", host(activity).takeOpenRequest());
        assertEquals("", host(activity).takeOpenRequest());
        assertTrue(scripts(activity.webView).contains("window.__refresh && window.__refresh()"));
    }

    @Test public void openUrlViewsTheAddress() {
        MainActivity activity = openApp();
        host(activity).openUrl("https://pet-server.example/pet.apk");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("https://pet-server.example/pet.apk"), sent.getData());
    }
}

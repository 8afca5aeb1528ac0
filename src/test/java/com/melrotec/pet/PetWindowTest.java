package com.melrotec.pet;

import static com.melrotec.pet.PetTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The pet window's jobs, called through Pet and PetConf as pet.html calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PetTestSupport.ScriptLog.class)
public class PetWindowTest {
    MainActivity activity;
    PetService service;
    PetService.Bridge pet;
    WindowManager.LayoutParams lp;

    @Before public void start() {
        activity = openApp();
        service = startPet(activity);
        pet = pet(service);
        lp = service.layoutParams;
    }

    void place(int x, int y) {
        pet.moveTo(x, y);
        idle();
    }

    @Test public void dragMovesOnceByTheSumWithinTheScreen() {
        place(100, 100);
        pet.moveBy(10, 5);
        pet.moveBy(20, 5);
        assertEquals(100, lp.x);
        idle();
        assertEquals(130, lp.x);
        assertEquals(110, lp.y);
        pet.moveBy(5000, 5000);
        idle();
        assertEquals(service.screenWidth - lp.width * 2 / 3, lp.x);
        assertEquals(service.screenHeight - lp.height / 2, lp.y);
        pet.moveBy(-5000, -5000);
        idle();
        assertEquals(-lp.width / 3, lp.x);
        assertEquals(0, lp.y);
    }

    @Test public void moveToClamps() {
        place(-500, 9999);
        assertEquals(-service.petWidth / 3, lp.x);
        assertEquals(service.screenHeight - service.petHeight / 2, lp.y);
    }

    @Test public void savedPlaceIsWhereTheNextStartOpens() {
        place(50, 60);
        pet.savePos();
        idle();
        assertEquals(50, conf(service).posX());
        assertEquals(60, conf(service).posY());
        PetService next = startPet(activity);
        assertEquals(50, next.layoutParams.x);
        assertEquals(60, next.layoutParams.y);
    }

    @Test public void scaleResizesButNotWhileChatting() {
        pet.setScale(1.5f);
        idle();
        assertEquals(180, lp.width);
        assertEquals(248, lp.height);
        pet.setChatMode(true);
        idle();
        pet.setScale(0.5f);
        idle();
        assertEquals(service.screenWidth, lp.width);
        pet.setChatMode(false);
        idle();
        assertEquals(60, lp.width);
        assertEquals(83, lp.height);
    }

    @Test public void bubbleRoomGrowsUpAsFarAsYAllowsAndWidensAroundTheCentre() {
        place(100, 50);
        pet.bubbleSpace(120);
        idle();
        assertEquals(service.petHeight + 50, lp.height);
        assertEquals(0, lp.y);
        pet.bubbleWidth(300);
        idle();
        assertEquals(service.petWidth + 240, lp.width);
        assertEquals(-20, lp.x);
        pet.bubbleWidth(0);
        idle();
        assertEquals(service.petWidth, lp.width);
        assertEquals(100, lp.x);
    }

    @Test public void chatModeFillsTheScreenAndTakesFocus() {
        place(5000, 5000);
        pet.setChatMode(true);
        idle();
        assertEquals(service.screenWidth, lp.width);
        assertEquals(service.screenHeight, lp.height);
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        pet.setChatMode(false);
        idle();
        assertEquals(service.petWidth, lp.width);
        assertEquals(service.screenWidth - service.petWidth, lp.x);
        assertEquals(service.screenHeight - service.petHeight, lp.y);
        assertNotEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test public void wanderWalksUntilTurnedOff() throws Exception {
        int x = lp.x, y = lp.y;
        pet.wander(true, 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(lp.x != x || lp.y != y);
        assertTrue(scripts(service.webView).stream().anyMatch(s -> s.startsWith("window.__onWalk && window.__onWalk(")));
        pet.wander(false, 0f);
        idle();
        x = lp.x;
        y = lp.y;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(x, lp.x);
        assertEquals(y, lp.y);
        assertTrue(new JSONObject(host(activity).status()).getBoolean("running"));
    }

    @Test public void toastShowsTheMessage() {
        pet.toast("先输入点什么呀");
        idle();
        assertEquals("先输入点什么呀", ShadowToast.getTextOfLatestToast());
    }

    @Test public void chargingFollowsTheBattery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        service.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue(pet.isCharging());
        service.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(pet.isCharging());
    }

    @Test public void openSettingsBringsUpTheSettingsAtTheSection() {
        conf(service).openSettings("key");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("key", sent.getStringExtra("open"));
    }

    @Test public void configIsTheDefaultUntilSaved() throws Exception {
        assertEquals(100, new JSONObject(conf(service).config()).getInt("scale"));
        assertEquals(host(activity).config(), conf(service).config());
    }
}

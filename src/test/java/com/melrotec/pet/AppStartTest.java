package com.melrotec.pet;

import static com.melrotec.pet.PetTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PetTestSupport.ScriptLog.class)
public class AppStartTest {

    @Test public void startsAsTheLauncherDoes() {
        MainActivity activity = openApp();
        assertEquals("file:///android_asset/www/home.html", shadowOf(activity.webView).getLastLoadedUrl());
        PetService pet = startPet(activity);
        assertTrue(PetService.running);
        assertNotNull(shadowOf(pet).getLastForegroundNotification());
        assertEquals("file:///android_asset/www/pet.html", shadowOf(pet.webView).getLastLoadedUrl());
        WindowManager.LayoutParams lp = pet.layoutParams;
        assertSame(lp, pet.webView.getLayoutParams());
        assertEquals(pet.screenWidth - lp.width - 8, lp.x);
        assertEquals(pet.screenHeight / 2, lp.y);
    }

    @Test public void opensAtTheSavedPlace() {
        MainActivity activity = openApp();
        MainActivity.prefs.edit().putInt("posX", 30).putInt("posY", 40).apply();
        PetService pet = startPet(activity);
        assertEquals(30, pet.layoutParams.x);
        assertEquals(40, pet.layoutParams.y);
    }
}

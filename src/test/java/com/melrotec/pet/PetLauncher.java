package com.melrotec.pet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as the phone does: the launcher opens MainActivity, the page's
 * Start button calls Host.start(), and the service it sends for shows the pet. Run it with
 * `mvn -q test -Dtest=PetLauncher`; it serves the network jobs from stubs/PetStandIn unless
 * -Dpet.api and -Dpet.deepseek already point at one.
 */
@RunWith(RobolectricTestRunner.class)
public class PetLauncher {
    @Test public void launch() throws Exception {
        if (System.getProperty("pet.api") == null) {
            String base = "http://127.0.0.1:" + stubs.PetStandIn.start(0).getAddress().getPort();
            System.setProperty("pet.api", base);
            System.setProperty("pet.deepseek", base);
        }
        System.out.println("stand-in: " + System.getProperty("pet.api"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("MainActivity loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        MainActivity.Host host = PetTestSupport.host(activity);
        PetService pet = PetTestSupport.startPet(activity);
        System.out.println("PetService loaded " + shadowOf(pet.webView).getLastLoadedUrl());
        System.out.println("status " + host.status());
        System.out.println("pet window x=" + pet.layoutParams.x + " y=" + pet.layoutParams.y
                + " width=" + pet.layoutParams.width + " height=" + pet.layoutParams.height);
    }
}

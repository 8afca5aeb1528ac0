/*
 * Writes the window's current x and y to MainActivity.prefs as posX and posY. It skips the write
 * when prefs or layoutParams is null.
 */
package com.melrotec.pet;

import android.content.SharedPreferences;

/** Persist the pet's window position. Captures the Bridge that holds the service. */
public final class SavePositionTask implements Runnable {
    public final PetService.Bridge bridge;
    public SavePositionTask(PetService.Bridge b) { bridge = b; }

    @Override public void run() {
        SharedPreferences pref = MainActivity.prefs;
        if (pref == null || bridge.service.layoutParams == null) return;
        // apply writes to disk asynchronously, so this call returns at once.
        pref.edit()
                .putInt("posX", bridge.service.layoutParams.x)
                .putInt("posY", bridge.service.layoutParams.y)
                .apply();
    }
}

/*
 * Starts or stops the service's repeating loopTimer on its handler, using wandering as the guard.
 */
package com.melrotec.pet;

/** Start or stop the wander loop. */
public final class WanderToggleTask implements Runnable {
    public final PetService.Bridge bridge;
    public final boolean on;
    public final float scale;
    public WanderToggleTask(PetService.Bridge b, boolean on, float sc) {
        bridge = b; this.on = on; scale = sc;
    }

    @Override public void run() {
        PetService s = bridge.service;
        if (on) {
            // Returning when already running avoids queuing a second copy of loopTimer.
            if (s.wandering) return;
            // A scale of zero or less falls back to 1.
            s.scale = scale <= 0 ? 1.0f : scale;
            s.wandering = true;
            s.pickWanderTarget();
            s.handler.postDelayed(s.loopTimer, 60);
        } else {
            s.wandering = false;
            s.handler.removeCallbacks(s.loopTimer);
        }
    }
}

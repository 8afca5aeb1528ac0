/*
 * Moves the overlay to the absolute position held in targetX and targetY, clamped by clampX and
 * clampY.
 */
package com.melrotec.pet;

/** Move the window to the pending target position. */
public final class LayoutApplyTask implements Runnable {
    public final PetService.Bridge bridge;
    public LayoutApplyTask(PetService.Bridge b) { bridge = b; }

    @Override public void run() {
        PetService s = bridge.service;
        if (s.webView == null || s.layoutParams == null || s.webView.getParent() == null) return;
        int tx = s.targetX;
        int ty = s.targetY;
        // Integer.MIN_VALUE in targetX marks that no target is pending. The window check comes
        // first, so a target set while the window is detached stays pending.
        s.targetX = Integer.MIN_VALUE;
        s.layoutParams.x = s.clampX(tx);
        s.layoutParams.y = s.clampY(ty);
        try {
            s.windowManager.updateViewLayout(s.webView, s.layoutParams);
        } catch (Exception ignored) {}
    }
}

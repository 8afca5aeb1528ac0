/*
 * Applies the drag movement gathered in the service's pendingDx and pendingDy to the window's x
 * and y, clamped by clampX and clampY.
 */
package com.melrotec.pet;

/** Apply the pending drag offset to the window position. */
public final class PositionApplyTask implements Runnable {
    public final PetService.Bridge bridge;
    public PositionApplyTask(PetService.Bridge b) { bridge = b; }

    @Override public void run() {
        PetService s = bridge.service;
        int mdx = s.pendingDx;
        int mdy = s.pendingDy;
        // The deltas and moveScheduled are cleared before the window check. Movement gathered
        // while the window is detached is dropped rather than replayed later.
        s.pendingDx = 0;
        s.pendingDy = 0;
        s.moveScheduled = false;
        if (s.webView == null || s.layoutParams == null || s.webView.getParent() == null) return;
        s.layoutParams.x = s.clampX(s.layoutParams.x + mdx);
        s.layoutParams.y = s.clampY(s.layoutParams.y + mdy);
        try { s.windowManager.updateViewLayout(s.webView, s.layoutParams); } catch (Exception ignored) {}
    }
}

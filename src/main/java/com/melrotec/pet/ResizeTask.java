/*
 * Recomputes petWidth and petHeight from a scale factor. When the small window is showing, it also
 * resizes the window and re-clamps its position to the new size.
 */
package com.melrotec.pet;

/** Apply a new pet scale to the window size. */
public final class ResizeTask implements Runnable {
    public final PetService.Bridge bridge;
    public final float scale;
    public ResizeTask(PetService.Bridge b, float sc) { bridge = b; scale = sc; }

    @Override public void run() {
        PetService s = bridge.service;
        int md = Math.round(s.getResources().getDisplayMetrics().density);
        // Sizes are based on the rounded density.
        s.petWidth = Math.max(60 * md / 10, Math.round(md * 120 * scale));
        s.petHeight = Math.max(80 * md / 10, Math.round(md * 165 * scale));
        // The sizes are stored even while paused or detached, so they take effect when
        // ExpandToggleTask later folds the window.
        if (s.paused || s.layoutParams == null || s.webView == null
                || s.webView.getParent() == null) return;
        s.layoutParams.width = s.petWidth;
        s.layoutParams.height = s.petHeight;
        s.layoutParams.x = s.clampX(s.layoutParams.x);
        s.layoutParams.y = s.clampY(s.layoutParams.y);
        try { s.windowManager.updateViewLayout(s.webView, s.layoutParams); } catch (Exception ignored) {}
    }
}

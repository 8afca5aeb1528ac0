/*
 * Switches the overlay between a full-screen window and the small pet window. It sets paused so
 * that ResizeTask leaves the window alone while it is expanded. Expanding covers the screen from
 * 0,0, makes the window focusable and asks for the soft keyboard. Folding restores petWidth and
 * petHeight, puts the window back where it was, kept on screen, and makes it non-focusable again.
 */
package com.melrotec.pet;

import android.view.WindowManager;

import unnamed.PetTicker;

/**
 * Toggle the fullscreen expanded window.
 */
public final class ExpandToggleTask implements Runnable {
    public final PetService.Bridge bridge;
    public final boolean expanded;
    public ExpandToggleTask(PetService.Bridge b, boolean e) { bridge = b; expanded = e; }

    @Override public void run() {
        PetService s = bridge.service;
        if (s.layoutParams == null) return;
        s.paused = expanded;
        if (expanded) {
            s.foldedX = s.layoutParams.x;
            s.foldedY = s.layoutParams.y;
            s.layoutParams.width = s.screenWidth;
            s.layoutParams.height = s.screenHeight;
            s.layoutParams.x = 0;
            s.layoutParams.y = 0;
            // Focusable while expanded so the keyboard can show; not focusable while folded.
            s.layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            s.layoutParams.softInputMode =
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        } else {
            s.layoutParams.width = s.petWidth;
            s.layoutParams.height = s.petHeight;
            // Returns to where the window was before expanding, kept fully on screen; for example,
            // screen width 1080, pet width 360 and x 900 give x 720.
            s.layoutParams.x = Math.max(0, Math.min(s.foldedX, s.screenWidth - s.petWidth));
            s.layoutParams.y = Math.max(0, Math.min(s.foldedY, s.screenHeight - s.petHeight));
            s.layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        try { s.windowManager.updateViewLayout(s.webView, s.layoutParams); } catch (Exception ignored) {}
        // PetTicker is posted only when expanding, 220 ms after the layout update.
        if (expanded && s.webView != null) s.webView.postDelayed(new PetTicker(s, 2), 220);
    }
}

/*
 * Adjusts the pet window's extra size. Mode 0 grows the height upward by raising extraHeight; any
 * other mode sets extraWidth so the window resizes about its centre. Both do nothing when the
 * WebView is detached or the service is paused, and both finish by applying layoutParams through
 * the WindowManager.
 */
package unnamed;

import android.view.View;
import android.view.WindowManager;

import com.melrotec.pet.PetService;

public final class WindowResizeTask implements Runnable {
    public final int mode;
    public final PetService service;
    public final int value;

    public WindowResizeTask(PetService service, int value, int mode) {
        this.mode = mode;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // getParent() != null means the WebView is still attached, so updateViewLayout has
                // a window to change.
                if (service.layoutParams != null && service.webView != null && service.webView.getParent() != null && !service.paused) {
                    // Negative requests count as 0. A request smaller than the current extra
                    // height gives a negative delta, which is ignored, so height only grows here.
                    int want = Math.max(0, this.value);
                    int delta = want - service.extraHeight;
                    if (delta == 0) {
                        return;
                    }
                    // Grow upwards only as far as the window can move up
                    if (delta > 0) {
                        // Example: with y=50 and a request 80 above the current extra height,
                        // delta becomes 50. Height grows by 50 and y drops to 0; once y is 0,
                        // further growth does nothing.
                        delta = Math.min(delta, Math.max(0, service.layoutParams.y));
                    }
                    if (delta > 0) {
                        service.extraHeight += delta;
                        service.layoutParams.height = service.petHeight + service.extraHeight;
                        service.layoutParams.y = Math.max(0, service.layoutParams.y - delta);
                        try {
                            service.windowManager.updateViewLayout(service.webView, service.layoutParams);
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                if (service.layoutParams != null && service.webView != null && service.webView.getParent() != null && !service.paused) {
                    // Width is clamped to 0..240 and, unlike height, can shrink.
                    int value = Math.max(0, Math.min(240, this.value));
                    int delta = value - service.extraWidth;
                    if (delta == 0) {
                        return;
                    }
                    service.extraWidth = value;
                    service.layoutParams.width = service.petWidth + service.extraWidth;
                    // Shifting x by half the change keeps the window centred; widening by 40 moves
                    // x left by 20. Integer division rounds odd changes toward zero, and clampX is
                    // applied last.
                    service.layoutParams.x = service.clampX(service.layoutParams.x - (delta / 2));
                    try {
                        service.windowManager.updateViewLayout(service.webView, service.layoutParams);
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
        }
    }
}

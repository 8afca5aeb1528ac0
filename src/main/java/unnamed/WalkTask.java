/*
 * Passes the walking direction's x ratio, in the range -1..1, to the page's window.__onWalk. The
 * float is concatenated in Java's decimal form.
 */
package unnamed;

import com.melrotec.pet.PetService;

public final class WalkTask implements Runnable {
    public final PetTicker outer;
    public final float ratio;

    public WalkTask(PetTicker outer, float ratio) {
        this.outer = outer;
        this.ratio = ratio;
    }

    @Override
    public final void run() {
        // The cast expects a mode-1 PetTicker whose target is the service.
        try {
            ((PetService) outer.target).webView.evaluateJavascript("window.__onWalk && window.__onWalk(" + ratio + ")", null);
        } catch (Exception ignored) {
        }
    }
}

/*
 * One Runnable whose mode picks a job on a PetService. Mode 0 polls the recorder's amplitude every
 * 70 ms and ends recording after speech followed by silence. Mode 1 steps the pet window toward
 * its wander target every 55 ms. Mode 2 focuses the WebView and asks for the soft keyboard. Any
 * other mode finishes the recording. Modes 0 and 1 reschedule themselves on the service handler
 * until the service's flags stop them, and they read and write the service's fields directly.
 */
package unnamed;

import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.melrotec.pet.PetService;

public final class PetTicker implements Runnable {
    public final int mode;
    /**
     * For modes 0-2 this is the PetService. For the default mode it is the mode-0 ticker, whose
     * own target is the service.
     */
    public final Object target;

    public PetTicker(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PetService petService = (PetService) this.target;
                // Polling stops when there is no recorder or recording has already stopped.
                // Because recordStopped is set before the finish is posted, a late tick cannot
                // trigger a second finish.
                if (petService.recorder == null || petService.recordStopped) {
                    return;
                }
                int amplitude = 0;
                // getMaxAmplitude reports the peak since its previous call. If the recorder
                // throws, the tick is read as silence (0).
                try {
                    amplitude = petService.recorder.getMaxAmplitude();
                } catch (Throwable ignored) {
                }
                long now = System.currentTimeMillis();
                // Above 2200 counts as speech and clears the silence timer; silenceStart 0 means no
                // silence is being timed.
                if (amplitude > 2200) {
                    petService.speechDetected = true;
                    petService.silenceStart = 0L;
                } else if (petService.speechDetected && petService.silenceStart == 0) {
                    petService.silenceStart = now;
                }
                // Stop once speech has been followed by enough silence
                if (petService.speechDetected && petService.silenceStart > 0 && now - petService.silenceStart > 700 && now - petService.recordStartTime > 600) {
                    // Example: the last loud tick is at t=1000, so silenceStart is 1000. The tick
                    // at about 1750 sees 750 > 700 and stops, provided recording began more than
                    // 600 ms earlier.
                    petService.recordStopped = true;
                    // The finish is posted as a separate mode-3 ticker that wraps this one, so it
                    // runs as its own handler message.
                    petService.handler.post(new PetTicker(this, 3));
                    return;
                } else {
                    petService.handler.postDelayed(this, 70L);
                    return;
                }
            }
            case 1: {
                PetService petService = (PetService) this.target;
                // This loop does not reschedule once wandering is off or the service is paused, so
                // wandering only resumes if a ticker is posted again.
                if (!petService.wandering || petService.paused) {
                    return;
                }
                WindowManager.LayoutParams layoutParams = petService.layoutParams;
                if (layoutParams == null || petService.webView == null) {
                    return;
                }
                float dx = petService.wanderX - layoutParams.x;
                float dy = petService.wanderY - layoutParams.y;
                float dist = (float) Math.hypot(dx, dy);
                // Within 6 px the target counts as reached and a new one is picked. The ticker
                // still reschedules below.
                if (dist < 6.0f) {
                    petService.pickWanderTarget();
                } else {
                    // The step grows with scale, is at least 2 px, and never overshoots. For
                    // example, scale 1.5 gives 3.9 px, but with only 3 px left the step becomes 3.
                    float step = Math.max(2.0f, petService.scale * 2.6f);
                    if (step > dist) {
                        step = dist;
                    }
                    float nx = layoutParams.x + ((dx / dist) * step);
                    float ny = layoutParams.y + ((dy / dist) * step);
                    // Positions are rounded and then passed through the service's clampX/clampY
                    // before the window is moved.
                    layoutParams.x = petService.clampX(Math.round(nx));
                    layoutParams.y = petService.clampY(Math.round(ny));
                    try {
                        petService.windowManager.updateViewLayout(petService.webView, layoutParams);
                    } catch (Exception ignored) {
                    }
                    // The x part of the unit direction, in the range -1..1, is sent to the page
                    // via the WebView's post. For example, dx=-30 and dy=40 give dist 50 and a
                    // ratio of -0.6.
                    float faceX = dx / dist;
                    petService.webView.post(new WalkTask(this, faceX));
                }
                petService.handler.postDelayed(this, 55L);
                return;
            }
            case 2: {
                PetService petService = (PetService) this.target;
                try {
                    // showSoftInput acts on the WebView, so focus is requested first. Any failure
                    // is ignored.
                    petService.webView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) petService.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(petService.webView, InputMethodManager.SHOW_IMPLICIT);
                        return;
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
            default:
                // target is the mode-0 ticker here, so it takes two unwraps to reach the service.
                PetService.finishRecording((PetService) ((PetTicker) this.target).target);
                return;
        }
    }
}

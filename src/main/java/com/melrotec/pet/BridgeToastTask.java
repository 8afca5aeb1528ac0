/*
 * Shows a message from pet.html as a short Android toast from the service.
 */
package com.melrotec.pet;

import android.widget.Toast;

/** Show the page's message as a short toast. Captures the Bridge. */
public final class BridgeToastTask implements Runnable {
    public final PetService.Bridge bridge;
    public final String message;
    public BridgeToastTask(PetService.Bridge b, String m) { bridge = b; message = m; }
    @Override public void run() {
        Toast.makeText(bridge.service, message, Toast.LENGTH_SHORT).show();
    }
}

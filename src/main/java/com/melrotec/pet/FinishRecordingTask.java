/*
 * Lets the static finishRecording, which takes the service, be posted as a Runnable from the
 * Bridge.
 */
package com.melrotec.pet;

/** Runs PetService.finishRecording for the Bridge's service. */
public final class FinishRecordingTask implements Runnable {
    public final PetService.Bridge bridge;
    public FinishRecordingTask(PetService.Bridge b) { bridge = b; }
    @Override public void run() { PetService.finishRecording(bridge.service); }
}

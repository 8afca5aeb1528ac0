/*
 * Cancels an active recording. With no recorder it does nothing; otherwise it stops through
 * stopRecording and deletes the audio file, ignoring any error.
 */
package com.melrotec.pet;

import java.io.File;

/** Stop the mic recording and discard the audio file. Captures the Bridge. */
public final class CancelRecordingTask implements Runnable {
    public final PetService.Bridge bridge;
    public CancelRecordingTask(PetService.Bridge b) { bridge = b; }
    @Override public void run() {
        PetService s = bridge.service;
        if (s.recorder == null) return;
        s.stopRecording();
        try {
            File f = s.audioFile;
            if (f != null && f.exists()) f.delete();
        }
        catch (Throwable ignored) {}
    }
}

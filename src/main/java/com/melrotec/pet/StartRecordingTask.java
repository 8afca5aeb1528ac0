/*
 * Records the microphone into asr.m4a in the service's cache directory as 16 kHz AAC in an MPEG-4
 * container. Without the audio permission, it messages the page and opens MainActivity instead of
 * recording. Any earlier recorder is passed to stopRecording first. On success the service's
 * recording fields are reset and recordTimer is scheduled. If setup fails, the recorder is
 * stopped again and the page gets an error message.
 */
package com.melrotec.pet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;

import unnamed.RecorderFactory;

/** Start a mic recording. Captures the Bridge. */
public final class StartRecordingTask implements Runnable {
    public final PetService.Bridge bridge;
    public StartRecordingTask(PetService.Bridge b) { bridge = b; }

    @Override public void run() {
        PetService s = bridge.service;
        if (s.checkSelfPermission(
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            s.sendToWeb("先给我录音权限呀");
            Intent i = new Intent(s, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { s.startActivity(i); } catch (Exception ignored) {}
            return;
        }
        s.stopRecording();
        try {
            // From API 31 the recorder comes from RecorderFactory; older versions use the
            // no-argument constructor.
            s.recorder = Build.VERSION.SDK_INT >= 31 ? RecorderFactory.createRecorder(s) : new MediaRecorder();
            s.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            s.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            s.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            s.recorder.setAudioSamplingRate(16000);
            s.recorder.setAudioEncodingBitRate(32000);
            s.audioFile = new File(s.getCacheDir(), "asr.m4a");
            if (s.audioFile.exists()) s.audioFile.delete();
            s.recorder.setOutputFile(s.audioFile.getAbsolutePath());
            s.recorder.prepare();
            s.recorder.start();
            s.recordStartTime = System.currentTimeMillis();
            s.recordStopped = false;
            s.speechDetected = false;
            s.silenceStart = 0;
            // Removing the task before posting it leaves only one pending recordTimer, which
            // first runs 120 ms later.
            s.handler.removeCallbacks(s.recordTimer);
            s.handler.postDelayed(s.recordTimer, 120);
        } catch (Throwable e) {
            s.stopRecording();
            s.sendToWeb("录不上音…检查一下麦克风");
        }
    }
}

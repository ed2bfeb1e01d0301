package com.jalvotec.consumer.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Short feedback sounds for scan and device events, played with the system tone generator on the
 * notification stream. Nothing plays when the user has turned sounds off (Prefs AllowSound).
 */
public class SoundUtils {

    private static final int VOLUME = 80;
    private static final int DURATION_MS = 400;

    private static SoundUtils instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SoundUtils() {
    }

    public static synchronized SoundUtils getInstance() {
        if (instance == null) {
            instance = new SoundUtils();
        }
        return instance;
    }

    public void playErrorSound(Context context) {
        play(context, ToneGenerator.TONE_PROP_NACK);
    }

    public void playResultReadySound(Context context) {
        play(context, ToneGenerator.TONE_PROP_ACK);
    }

    public void playCalibrationNeededSound(Context context) {
        play(context, ToneGenerator.TONE_PROP_PROMPT);
    }

    public void playCalibrationSuccessSound(Context context) {
        play(context, ToneGenerator.TONE_PROP_BEEP2);
    }

    public void playDevicePairedSound(Context context) {
        play(context, ToneGenerator.TONE_PROP_BEEP);
    }

    /**
     * Each sound gets its own generator, released once the tone is over.
     */
    private void play(Context context, int tone) {
        if (!new Prefs(context).isAllowSound()) {
            return;
        }
        final ToneGenerator generator;
        try {
            generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME);
        } catch (RuntimeException e) {
            // the audio system refused a generator; stay silent
            return;
        }
        generator.startTone(tone, DURATION_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                generator.release();
            }
        }, DURATION_MS + 100);
    }
}

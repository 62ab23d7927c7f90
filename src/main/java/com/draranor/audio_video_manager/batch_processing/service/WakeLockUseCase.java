package com.draranor.audio_video_manager.batch_processing.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while FFmpeg works with the screen off. The lock is not reference
 * counted, so repeated acquires need one release and a release without an acquire does nothing.
 */
public class WakeLockUseCase {
    private static final String TAG = "audio_video_manager:processing";
    private PowerManager.WakeLock mWakeLock;

    public WakeLockUseCase(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.setReferenceCounted(false);
        }
    }

    public void acquireWakeLock() {
        try {
            if (mWakeLock != null && !mWakeLock.isHeld())
                mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseWakeLock() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.draranor.audio_video_manager.module;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The preview player of the modules: Android's MediaPlayer behind the two calls the screens make
 * on it, seekTo(long) and getDuration(). Both work before the file is prepared: a seek is kept
 * until then and the duration is 0.
 */
public class PreviewPlayer {

    interface Listener {
        void onPrepared();

        void onCompletion();

        void onError();
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private long duration;
    private long pendingSeek = -1;

    /**
     * Opens the file and prepares it in the background, paused. Throws when the file cannot be
     * opened at all.
     */
    PreviewPlayer(String path, final Listener listener) throws IOException {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                duration = Math.max(0, mp.getDuration());
                if (pendingSeek >= 0) {
                    seekTo(pendingSeek);
                }
                listener.onPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                listener.onError();
                return true;
            }
        });
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            pendingSeek = -1;
            mediaPlayer.seekTo((int) Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs));
        } else {
            pendingSeek = positionMs;
        }
    }

    /**
     * In milliseconds, 0 until the file is prepared.
     */
    public long getDuration() {
        return duration;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    boolean hasVideo() {
        return prepared && mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0;
    }

    int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    void setDisplay(SurfaceHolder holder) {
        try {
            mediaPlayer.setDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}

/*
 * Preview player of the single-file screens (audio converter and the video tools). The views live
 * in layout/preview_player, included in each screen's cutterUi, which multi-file screens hide
 * without ever calling initializePlayer; every member therefore works while player is null.
 * The file comes from the "path" extra, copied into the path fields the subclasses read. While it
 * plays, the position is polled and handed to onPlayerProgressChanged in milliseconds.
 */
package com.draranor.audio_video_manager.module;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class MusicPlayerModule extends AlertDialogModule {

    private static final int PROGRESS_INTERVAL_MS = 200;

    /**
     * Null until initializePlayer runs, and in multi-file mode.
     */
    protected PreviewPlayer player;
    /**
     * All four hold the "path" extra; VideoCutterActivity replaces currentFilePath with its
     * processed file.
     */
    protected String mediaPath;
    protected String selectedFilePath;
    protected String currentFilePath;
    protected String filePath;

    private ImageButton playPauseBtn;
    private SeekBar seekBar;
    private TextView currentTimeTxt, totalTimeTxt, playerErrorMsg;
    private View playerControls;
    private SurfaceView playerSurface;
    /**
     * Set by setFileDuration when the player cannot tell the duration.
     */
    private volatile long fileDuration;
    /**
     * The prepared player's duration; getFileDuration runs on background threads too, so it
     * never asks the player itself.
     */
    private volatile long playerDuration;
    private boolean trackingSeekBar;

    private final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) {
                return;
            }
            onPlayerProgressChanged(player.getCurrentPosition());
            // The hook may have paused the player.
            if (player != null && player.isPlaying()) {
                getMainHandler().postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        mediaPath = path;
        selectedFilePath = path;
        currentFilePath = path;
        filePath = path;
        if (duration == null) {
            duration = 0L;
        }
    }

    /**
     * Finds the player views under cutterUi, wires them and opens currentFilePath paused.
     */
    protected void initializePlayer() {
        playPauseBtn = findViewById(R.id.play_pause_btn);
        seekBar = findViewById(R.id.player_seek_bar);
        currentTimeTxt = findViewById(R.id.current_time_txt);
        totalTimeTxt = findViewById(R.id.total_time_txt);
        playerErrorMsg = findViewById(R.id.player_error_msg);
        playerControls = findViewById(R.id.player_controls);
        playerSurface = findViewById(R.id.player_surface);

        if (playPauseBtn != null) {
            playPauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player == null || !player.isPrepared()) {
                        return;
                    }
                    if (player.isPlaying()) {
                        pausePlayer();
                    } else {
                        player.start();
                        showPlayingIcon(true);
                        getMainHandler().removeCallbacks(progressPoller);
                        getMainHandler().postDelayed(progressPoller, PROGRESS_INTERVAL_MS);
                    }
                }
            });
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        setText(currentTimeTxt, formatPlayerTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    trackingSeekBar = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    trackingSeekBar = false;
                    if (player != null) {
                        player.seekTo(bar.getProgress());
                    }
                }
            });
        }
        if (playerSurface != null) {
            playerSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (player != null) {
                        player.setDisplay(holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (player != null) {
                        player.setDisplay(null);
                    }
                }
            });
        }
        resetPlayer(currentFilePath);
    }

    /**
     * Drops the current source and opens path paused, with the seek bar and labels reset.
     */
    protected void resetPlayer(String path) {
        releasePlayer();
        playerDuration = 0;
        setVisibility(playerErrorMsg, View.GONE);
        setVisibility(playerControls, View.VISIBLE);
        setVisibility(playerSurface, View.GONE);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setText(currentTimeTxt, formatPlayerTime(0));
        setText(totalTimeTxt, formatPlayerTime(getFileDuration()));
        try {
            player = new PreviewPlayer(path, new PreviewPlayer.Listener() {
                @Override
                public void onPrepared() {
                    onPlayerPrepared();
                }

                @Override
                public void onCompletion() {
                    onPlayFinished();
                }

                @Override
                public void onError() {
                    onFailToPlayFile();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
            onFailToPlayFile();
        }
    }

    /**
     * Safe with no player, and from inside onPlayerProgressChanged and onPlayFinished.
     */
    protected void pausePlayer() {
        getMainHandler().removeCallbacks(progressPoller);
        if (player != null) {
            player.pause();
        }
        showPlayingIcon(false);
    }

    /**
     * Milliseconds: the duration given to setFileDuration, else the player's, else the
     * "duration" extra (int or long), else 0.
     */
    protected long getFileDuration() {
        if (fileDuration > 0) {
            return fileDuration;
        }
        if (playerDuration > 0) {
            return playerDuration;
        }
        Bundle extras = getIntent().getExtras();
        Object extra = extras != null ? extras.get("duration") : null;
        if (extra instanceof Number) {
            return ((Number) extra).longValue();
        }
        return 0;
    }

    /**
     * For files the player cannot open: the duration shown and used by getFileDuration.
     */
    protected void setFileDuration(long durationMs) {
        fileDuration = durationMs;
        if (seekBar != null) {
            seekBar.setMax((int) durationMs);
        }
        setText(totalTimeTxt, formatPlayerTime(durationMs));
    }

    /**
     * Called about every 200 ms while playing, with the position in milliseconds.
     */
    public void onPlayerProgressChanged(int positionMs) {
        if (seekBar != null && !trackingSeekBar) {
            seekBar.setProgress(positionMs);
        }
        setText(currentTimeTxt, formatPlayerTime(positionMs));
    }

    /**
     * Called once each time playback reaches the end of the file.
     */
    public void onPlayFinished() {
        getMainHandler().removeCallbacks(progressPoller);
        showPlayingIcon(false);
        if (seekBar != null) {
            seekBar.setProgress(seekBar.getMax());
        }
    }

    /**
     * The file cannot be opened or played: the player is dropped and the error area replaces it.
     */
    public void onFailToPlayFile() {
        getMainHandler().removeCallbacks(progressPoller);
        releasePlayer();
        setVisibility(playerSurface, View.GONE);
        setVisibility(playerControls, View.GONE);
        showPlayerErrorMessage(getString(R.string.error_playing_file));
    }

    protected void showPlayerErrorMessage(String message) {
        setText(playerErrorMsg, message);
        setVisibility(playerErrorMsg, View.VISIBLE);
    }

    protected void setPlayerErrorClickListener(View.OnClickListener listener) {
        if (playerErrorMsg != null) {
            playerErrorMsg.setOnClickListener(listener);
        }
    }

    /**
     * A running conversion stops the preview.
     */
    protected void setConversionRunning(boolean running) {
        if (running) {
            pausePlayer();
        }
    }

    /**
     * A running merge stops the preview.
     */
    protected void setMergeMode(boolean merge) {
        if (merge) {
            pausePlayer();
        }
    }

    protected void processFile(String mediaType) {
        showBatchFileNamePicker(mediaType);
    }

    protected void onBatchAdded() {
        refreshBatchFab();
    }

    protected void refreshBatchState() {
        refreshBatchFab();
    }

    protected void addToBatch(BatchProcess batchProcess) {
        addBatchProcess(batchProcess);
    }

    protected void showAd(boolean showNow) {
        enableNativeAd(showNow);
    }

    @Override
    public void onProcessingStart() {
        super.onProcessingStart();
        pausePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getMainHandler().removeCallbacks(progressPoller);
        releasePlayer();
    }

    private void onPlayerPrepared() {
        playerDuration = player.getDuration();
        long total = getFileDuration();
        if (seekBar != null) {
            seekBar.setMax((int) total);
        }
        setText(totalTimeTxt, formatPlayerTime(total));
        if (playerSurface != null && player.hasVideo()) {
            // Fits the video into a third of the screen height, keeping its aspect ratio.
            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            int maxHeight = getResources().getDisplayMetrics().heightPixels / 3;
            int width = maxWidth;
            int height = width * player.getVideoHeight() / player.getVideoWidth();
            if (height > maxHeight) {
                height = maxHeight;
                width = height * player.getVideoWidth() / player.getVideoHeight();
            }
            ViewGroup.LayoutParams params = playerSurface.getLayoutParams();
            params.width = width;
            params.height = height;
            playerSurface.setLayoutParams(params);
            playerSurface.setVisibility(View.VISIBLE);
            if (playerSurface.getHolder().getSurface().isValid()) {
                player.setDisplay(playerSurface.getHolder());
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showPlayingIcon(boolean playing) {
        if (playPauseBtn != null) {
            playPauseBtn.setImageResource(playing ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
        }
    }

    /**
     * E.g. 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    private static String formatPlayerTime(long ms) {
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}

/*
 * Waveform editor of the audio cutter. initModule finds the views of layout/waveform_editor and
 * starts the first load: ffmpeg decodes selectedAudioPath to mono 16-bit PCM in MetaData.TEMP_DIR,
 * and every 10 ms of samples becomes one level, so a waveform position is a hundredth of a
 * second. The markers move by drag on the waveform and through the time picker behind the two
 * time labels; the play button plays the selection. A file ffmpeg cannot decode switches to the
 * fallback mode (waveformUnavailable), where the positions are milliseconds and the activity
 * supplies the duration and an info text.
 */
package com.draranor.audio_video_manager.module;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.processorFactory.CommandProcessor;
import com.draranor.audio_video_manager.utilities.MetaData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class AudioCutterModule extends AlertDialogModule {

    static final int LEVELS_PER_SECOND = 100;
    private static final int SAMPLE_RATE = 8000;
    private static final int PLAYBACK_INTERVAL_MS = 50;

    /**
     * The file being edited. The activity replaces it after trims, undo and save, then reloads.
     */
    protected String selectedAudioPath;
    protected WaveformView mWaveformView;
    /**
     * 0 <= mStartPos <= mEndPos <= mMaxPos: waveform positions, or milliseconds while
     * waveformUnavailable.
     */
    protected int mStartPos, mEndPos, mMaxPos;
    protected boolean waveformUnavailable;

    private View loadingView;
    private TextView fileInfoTxt, startTimeTxt, endTimeTxt;
    private ImageButton playBtn;
    private PreviewPlayer previewPlayer;
    private boolean playing;
    /**
     * Where the last tap put the cursor; play starts there when it lies inside the selection.
     */
    private int cursorPos = -1;
    /**
     * Counts the loads, so that the result of a superseded one is dropped.
     */
    private int waveformLoadId;

    private final Runnable playbackPoller = new Runnable() {
        @Override
        public void run() {
            if (previewPlayer == null || !previewPlayer.isPlaying()) {
                return;
            }
            int positionMs = previewPlayer.getCurrentPosition();
            if (positionMs >= posToMs(mEndPos)) {
                pausePlayer();
                return;
            }
            if (mWaveformView != null && !waveformUnavailable) {
                mWaveformView.setPlayback(msToPos(positionMs));
            }
            getUiHandler().postDelayed(this, PLAYBACK_INTERVAL_MS);
        }
    };

    /**
     * Called once after setContentView with selectedAudioPath set.
     */
    protected void initModule() {
        mWaveformView = findViewById(R.id.waveform);
        loadingView = findViewById(R.id.waveform_loading);
        fileInfoTxt = findViewById(R.id.file_info_txt);
        startTimeTxt = findViewById(R.id.start_time_txt);
        endTimeTxt = findViewById(R.id.end_time_txt);
        playBtn = findViewById(R.id.play_btn);

        if (mWaveformView != null) {
            mWaveformView.setListener(new WaveformView.Listener() {
                @Override
                public void onMarkerMoved(boolean isStart, int pos) {
                    moveMarker(isStart, pos);
                }

                @Override
                public void onCursorMoved(int pos) {
                    cursorPos = pos;
                    mWaveformView.setPlayback(pos);
                    if (playing) {
                        pausePlayer();
                        startPlayback();
                    }
                }
            });
        }
        if (startTimeTxt != null) {
            startTimeTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTimePicker(true);
                }
            });
        }
        if (endTimeTxt != null) {
            endTimeTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTimePicker(false);
                }
            });
        }
        if (playBtn != null) {
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playing) {
                        pausePlayer();
                    } else {
                        startPlayback();
                    }
                }
            });
        }
        loadWaveViewFromFile();
    }

    /**
     * The activity hands over its root view here, after initModule; the editor found its own
     * views in initModule and needs nothing from it.
     */
    protected void setView(View root) {
    }

    /**
     * Decodes selectedAudioPath through the ffmpeg executor and reads the levels off the UI
     * thread. On success the waveform shows the whole file selected; on failure the fallback
     * mode starts through convertToSupportedFormat.
     */
    protected void loadWaveViewFromFile() {
        final int loadId = ++waveformLoadId;
        pausePlayer();
        cursorPos = -1;
        if (mWaveformView != null) {
            mWaveformView.setLevels(null);
            mWaveformView.setPlayback(-1);
            mWaveformView.setVisibility(View.VISIBLE);
        }
        setVisibility(loadingView, View.VISIBLE);
        setVisibility(fileInfoTxt, View.GONE);

        final String path = selectedAudioPath;
        if (path == null) {
            onWaveformLoaded(loadId, null);
            return;
        }
        final File pcmFile = new File(MetaData.TEMP_DIR + "waveform_" + loadId + ".pcm");
        pcmFile.getParentFile().mkdirs();
        String[] command = {"-y", "-hide_banner", "-i", path, "-vn", "-ac", "1",
                "-ar", String.valueOf(SAMPLE_RATE), "-f", "s16le", "-acodec", "pcm_s16le",
                pcmFile.getAbsolutePath()};
        try {
            CommandProcessor.getInstance(this).getFFmpeg().execute(command,
                    new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onSuccess(String message) {
                            super.onSuccess(message);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int[] levels = null;
                                    try {
                                        levels = readLevels(pcmFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    pcmFile.delete();
                                    final int[] result = levels;
                                    getUiHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onWaveformLoaded(loadId, result);
                                        }
                                    });
                                }
                            }).start();
                        }

                        @Override
                        public void onFailure(String message) {
                            super.onFailure(message);
                            pcmFile.delete();
                            onWaveformLoaded(loadId, null);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onWaveformLoaded(loadId, null);
        }
    }

    /**
     * Switches to the fallback mode: no waveform, the info text instead, and positions in
     * milliseconds once setFileDuration arrives. It starts no ffmpeg job.
     */
    public void convertToSupportedFormat() {
        waveformUnavailable = true;
        setVisibility(loadingView, View.GONE);
        setVisibility(mWaveformView, View.GONE);
        setVisibility(fileInfoTxt, View.VISIBLE);
        if (mWaveformView != null) {
            mWaveformView.setLevels(null);
        }
        mStartPos = 0;
        mEndPos = 0;
        mMaxPos = 0;
        openPlayer(selectedAudioPath);
        updateTimeLabels();
    }

    /**
     * Fallback mode only: the file's duration, which selects the whole file.
     */
    protected void setFileDuration(long durationMs) {
        if (!waveformUnavailable) {
            return;
        }
        mMaxPos = (int) durationMs;
        mStartPos = 0;
        mEndPos = mMaxPos;
        updateTimeLabels();
    }

    protected void setFileInfoText(String text) {
        if (fileInfoTxt != null) {
            fileInfoTxt.setText(text);
        }
    }

    /**
     * A waveform position (or a span of them) in seconds with two decimals and a dot, e.g. 1275
     * gives "12.75".
     */
    protected String formatTime(int pos) {
        return String.format(Locale.US, "%.2f", pos / (double) LEVELS_PER_SECOND);
    }

    protected Handler getUiHandler() {
        return getMainHandler();
    }

    protected void pausePlayer() {
        getUiHandler().removeCallbacks(playbackPoller);
        if (previewPlayer != null) {
            previewPlayer.pause();
        }
        setPlayingState(false);
    }

    protected void setPlayingState(boolean playing) {
        this.playing = playing;
        if (playBtn != null) {
            playBtn.setImageResource(playing ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
        }
    }

    /**
     * The time picker's accepted time, in milliseconds, moves the start or end marker.
     */
    @Override
    public void updateSelectedTime(long time, boolean isStart) {
        moveMarker(isStart, msToPos(time));
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        waveformLoadId++;
        getUiHandler().removeCallbacks(playbackPoller);
        releasePlayer();
    }

    /**
     * One level per 10 ms: the highest absolute sample of that stretch of mono 16-bit
     * little-endian PCM.
     */
    static int[] readLevels(File pcmFile) throws IOException {
        int samplesPerLevel = SAMPLE_RATE / LEVELS_PER_SECOND;
        long samples = pcmFile.length() / 2;
        int[] levels = new int[(int) ((samples + samplesPerLevel - 1) / samplesPerLevel)];
        InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
        try {
            byte[] buffer = new byte[8192];
            long index = 0;
            int lowByte = -1;
            int read;
            while ((read = in.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    if (lowByte < 0) {
                        lowByte = buffer[i] & 0xFF;
                        continue;
                    }
                    int sample = Math.abs((short) ((buffer[i] << 8) | lowByte));
                    lowByte = -1;
                    int level = (int) (index++ / samplesPerLevel);
                    if (level < levels.length && sample > levels[level]) {
                        levels[level] = sample;
                    }
                }
            }
        } finally {
            in.close();
        }
        return levels;
    }

    private void onWaveformLoaded(int loadId, int[] levels) {
        if (loadId != waveformLoadId || isFinishing()) {
            return;
        }
        if (levels == null || levels.length == 0) {
            convertToSupportedFormat();
            return;
        }
        waveformUnavailable = false;
        setVisibility(loadingView, View.GONE);
        setVisibility(fileInfoTxt, View.GONE);
        if (mWaveformView != null) {
            mWaveformView.setVisibility(View.VISIBLE);
            mWaveformView.setLevels(levels);
        }
        mMaxPos = levels.length;
        mStartPos = 0;
        mEndPos = mMaxPos;
        openPlayer(selectedAudioPath);
        updateSelection();
    }

    /**
     * Clamps the marker between 0 and the other marker, or the other marker and mMaxPos.
     */
    private void moveMarker(boolean isStart, int pos) {
        if (isStart) {
            mStartPos = Math.max(0, Math.min(pos, mEndPos));
        } else {
            mEndPos = Math.max(mStartPos, Math.min(pos, mMaxPos));
        }
        updateSelection();
    }

    private void updateSelection() {
        if (mWaveformView != null) {
            mWaveformView.setSelection(mStartPos, mEndPos);
        }
        updateTimeLabels();
    }

    private void updateTimeLabels() {
        if (startTimeTxt != null) {
            startTimeTxt.setText(formatLabel(posToMs(mStartPos)));
        }
        if (endTimeTxt != null) {
            endTimeTxt.setText(formatLabel(posToMs(mEndPos)));
        }
    }

    private void openTimePicker(boolean isStart) {
        if (!waveformUnavailable && (mWaveformView == null || !mWaveformView.isInitialized())) {
            return;
        }
        pausePlayer();
        showTimePickerDialog(this, posToMs(mStartPos), posToMs(mEndPos), posToMs(mMaxPos), isStart);
    }

    /**
     * Plays from the cursor when it lies inside the selection, otherwise from the start marker;
     * the poller stops at the end marker.
     */
    private void startPlayback() {
        if (previewPlayer == null) {
            showToast(getString(R.string.error_playing_file));
            return;
        }
        if (!previewPlayer.isPrepared() || mEndPos <= mStartPos) {
            return;
        }
        int from = cursorPos >= mStartPos && cursorPos < mEndPos ? cursorPos : mStartPos;
        previewPlayer.seekTo(posToMs(from));
        previewPlayer.start();
        setPlayingState(true);
        getUiHandler().removeCallbacks(playbackPoller);
        getUiHandler().postDelayed(playbackPoller, PLAYBACK_INTERVAL_MS);
    }

    private void openPlayer(String path) {
        releasePlayer();
        if (path == null) {
            return;
        }
        try {
            previewPlayer = new PreviewPlayer(path, new PreviewPlayer.Listener() {
                @Override
                public void onPrepared() {
                }

                @Override
                public void onCompletion() {
                    pausePlayer();
                }

                @Override
                public void onError() {
                    pausePlayer();
                    releasePlayer();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    private long posToMs(int pos) {
        return waveformUnavailable ? pos : pos * 1000L / LEVELS_PER_SECOND;
    }

    private int msToPos(long ms) {
        return (int) (waveformUnavailable ? ms : Math.round(ms * LEVELS_PER_SECOND / 1000.0));
    }

    /**
     * E.g. 3723045 ms gives "01:02:03.045".
     */
    private static String formatLabel(long ms) {
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60,
                ms % 1000);
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}

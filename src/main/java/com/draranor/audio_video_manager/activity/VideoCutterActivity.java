/*
 * Cuts or trims a video: the user picks a range with a slider in whole seconds or a time picker,
 * and the preview player seeks to the range and stops at its end. A strip of thumbnails is built
 * off the UI thread. Cut mode keeps the range in one processor run. Trim mode removes the range:
 * the processor reports onFileSaved twice, and then the two temp pieces are merged into
 * savingFilePath. currentProcess decides how progress is scaled, what each onFileSaved does and
 * whether the progress dialog may close. Fast mode goes straight to picking a file name, while the
 * normal path asks for speed and bitrate in a controller dialog that returns through
 * onOptionSelected.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.waynell.videorangeslider.RangeSlider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VideoCutterActivity extends VideoSharedMethod implements
        VideoControllerDialog.Listener {


    /**
     * Both are in milliseconds; the slider reports seconds, which are multiplied by 1000.
     */
    private int startTime, endTime;
    /**
     * total holds the progress points earned by finished trim passes, 33 each; maxProgress keeps
     * the shown progress from moving backwards.
     */
    private float total, maxProgress;
    /**
     * trimVideo and isFastModeEnabled mirror the two switches; showedOnes makes the seek message
     * appear once per conversion.
     */
    private boolean trimVideo, showedOnes, isFastModeEnabled;

    private TextView sStartView, sEndView;
    private Switch videoTrimmerSwitch, fastCutSwitch;
    private RangeSlider videoRangeSelector;
    private LinearLayout thumbnailsContainer;
    private ImageButton cutVideoBtn, saveVideoBtn;
    private ProcessingState.State currentProcess;
    private RangeSlider.OnRangeChangeListener listener;
    /**
     * audioBitrate and conversionSpeed come from onOptionSelected and go to the processor;
     * savingFilePath is where the merged trim result ends up.
     */
    private String audioBitrate, conversionSpeed, savingFilePath;
    /**
     * success_counter counts finished trim passes; merging starts when it reaches 2.
     */
    private int success_counter, counter;


    @Override
    public String getOutputFormat() {
        // Returns the extension with its dot, e.g. "/v/clip.mkv" gives ".mkv"; with no dot,
        // lastIndexOf returns -1, substring throws, and ".mp4" is returned.
        try {
            return currentFilePath.substring(currentFilePath.lastIndexOf('.'), currentFilePath.length());
        } catch (Exception e) {
            return ".mp4";
        }
    }

    // This method initializes the Activity screen
    private void initView() {

        findViewById(R.id.time_picker).setVisibility(View.VISIBLE);
        findViewById(R.id.range_selector).setVisibility(View.VISIBLE);

        // Initialize views
        sStartView = findViewById(R.id.start_time);
        sEndView = findViewById(R.id.end_time);
        // Clicks go to onClick, which always pauses the player and resets the counters first.
        sStartView.setOnClickListener(this);
        sEndView.setOnClickListener(this);

        videoRangeSelector = findViewById(R.id.range_slider);
        thumbnailsContainer = findViewById(R.id.thumbnailsContainer);

        cutVideoBtn = findViewById(R.id.cut_video_btn);
        saveVideoBtn = findViewById(R.id.save_btn);

        cutVideoBtn.setOnClickListener(this);
        saveVideoBtn.setOnClickListener(this);

        videoTrimmerSwitch = findViewById(R.id.video_trimmer_switch);
        videoTrimmerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read by onConvertVideo and startConversion to choose between trim and cut.
                trimVideo = isChecked;
            }
        });

        fastCutSwitch = findViewById(R.id.fast_cut_switch);
        fastCutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFastModeEnabled = isChecked;
                // The warning appears only when the switch is turned on and the stored status
                // allows it.
                if (isFastModeEnabled && Utilities.getVideoFastModeDialogShowStatus(VideoCutterActivity.this)) {
                    Utilities.showVideoFastCutWarningDialog(VideoCutterActivity.this);
                }
            }
        });

        // Update the timing
        videoRangeSelector.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider rangeSlider, int start, int end) {
                // Compared before the fields are overwritten below: if the start thumb moved, the
                // player seeks to the new start, otherwise to the new end, so the moved cut point
                // is previewed.
                if (player != null)
                    if (startTime != start * 1000) {
                        player.seekTo(start * 1000);
                    } else if (endTime != end * 1000) {
                        player.seekTo(end * 1000);
                    }
                // Slider values are whole seconds, e.g. 12 becomes 12000 ms.
                startTime = start * 1000;
                endTime = end * 1000;
                sStartView.setText(getTimeStamp(startTime));
                sEndView.setText(getTimeStamp(endTime));
            }

            @Override
            public void onStartTrackingTouch(RangeSlider rangeSlider) {
            }

            @Override
            public void onStopTrackingTouch(RangeSlider rangeSlider) {
                // When dragging ends, playback returns to the start of the selected range.
                seekPlayerTo(startTime);
            }
        });
    }

    private void loadThumbnails() {
        // Frames are read on a background thread; onPostExecute fills the strip on the UI thread.
        new LoaderTask(this)
                .execute(currentFilePath);
    }

    /**
     * Extracts evenly spaced frames keyed 1..count, enough of them to span the screen width at
     * 50dp each.
     */
    private class LoaderTask extends AsyncTask<String, Void, LongSparseArray<Bitmap>> {
        private Context context;

        LoaderTask(Context context) {
            this.context = context;
        }

        @Override
        protected LongSparseArray<Bitmap> doInBackground(String... params) {

            LongSparseArray<Bitmap> thumbnailList = new LongSparseArray<>();
            String filePath = params[0];

            // size of one thumbnail in pixels
            float stepSize = Utilities.dpToPx(50);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // determine how many thumbnails to extract from the video
            int count = (int) Math.ceil(displayMetrics.widthPixels / stepSize);

            long duration;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, Uri.parse(filePath));
                // The metadata duration is in milliseconds; multiplying by 1000 gives
                // microseconds, the unit getFrameAtTime takes.
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            } catch (Exception e) {
                e.printStackTrace();
                // getFileDuration is in milliseconds too
                duration = getFileDuration() * 1000L;
            }

            // E.g. 60,000,000 µs / 8 = 7,500,000 µs, so frames are read at 7.5 s, 15 s, … up to
            // the end.
            long extractionInterval = duration / count;
            for (int i = 1; i <= count; i++) {
                try {
                    // A frame that throws is skipped and its key is left out.
                    Bitmap bitmap = getNextFrame(retriever, i * extractionInterval, (int) stepSize, duration);
                    thumbnailList.put(i, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return thumbnailList;
        }


        @Override
        protected void onPostExecute(LongSparseArray<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            populateThumbnailsContainer(bitmaps);
        }
    }


    private void populateThumbnailsContainer(LongSparseArray<Bitmap> thumbnailList) {
        // The container height is read before the views are removed and is used as both sides of
        // each square thumbnail.
        int padding = thumbnailsContainer.getHeight();
        try {
            thumbnailsContainer.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (thumbnailList != null)
            for (int i = 0; i < thumbnailList.size(); i++) {
                // by position, so a key left out by a failed frame leaves no gap
                Bitmap bitmap = thumbnailList.valueAt(i);
                ImageView thumbImageView = new ImageView(this);
                int thumbnailViewHeight = padding;
                int thumbnailViewWidth = thumbnailViewHeight; // assuming it's a square
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailViewWidth, thumbnailViewHeight);
                thumbImageView.setLayoutParams(layoutParams);
                thumbImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbImageView.setImageBitmap(bitmap);
                thumbnailsContainer.addView(thumbImageView);
            }

    }

    /**
     * Makes up to 10 tries, moving 1000 µs later each time and stopping at maxTime; returns a
     * width×width scaled copy of the first frame found, or null.
     */
    private Bitmap getNextFrame(MediaMetadataRetriever retriever, long timeMicroSecond, int width, long maxTime) {

        int counter = 0;
        Bitmap bitmap;

        do {
            // OPTION_CLOSEST_SYNC returns the sync frame nearest the requested time.
            bitmap = retriever.getFrameAtTime(timeMicroSecond, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap != null) {
                return Bitmap.createScaledBitmap(bitmap, width, width, false);
            }
            timeMicroSecond += 1000;
            counter++;
        } while (counter < 10 && timeMicroSecond < maxTime && bitmap == null);
        return bitmap;
    }


    //This method resets all the counter and variables
    private void resetCounters() {
        // Runs on every click and after a failure, so progress and state always start from zero.
        success_counter = 0;
        total = 0;
        maxProgress = 0;
        currentProcess = ProcessingState.State.IDEAL;
        duration = getExtractedDuration();
    }


    //This method resets the media player with the output file and display the trimmed video
    private void resetPlayerAndUI() {
        // The processed output becomes the current source, so further cuts apply to the result and
        // it counts as a temp file when saving.
        currentFilePath = outputFile;
        resetPlayer(currentFilePath);

        getFileInformation();
        loadThumbnails();

    }

    private void getFileInformation() {
        // On failure setDuration still runs, so the slider and time labels get set.
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                setDuration();
            }
        });
        fileFormatExtractor.process(new ProcessingInfo(currentFilePath, getFileDuration()));
    }


    // This method merge the splitted video files into a single file
    private void mergeFiles() {

        // Merges the two fixed temp pieces from getTrimmedFileList into the final path chosen in
        // startConversion.
        processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.FILE_MERGER);
        outputFile = savingFilePath;

        processor.process(new ProcessingInfo(getTrimmedFileList(), outputFile));

    }

    @Override
    public void updateProgress(int progress) {

        switch (currentProcess) {
            case TRIMMING_FILE:
            case MERGING_FILES:
                // Each pass counts for 33 points, e.g. the second trim pass at 50% gives 16.5 + 33
                // = 49.5, shown as 49; maxProgress keeps it from dropping.
                float update = (float) progress / 100 * 33;
                update += total;
                maxProgress = Math.max(maxProgress, (int) update);
                progress = (int) maxProgress;

                break;
        }

        super.updateProgress(progress);

    }

    // This method saves the trimmed video to user storage
    private void onSaveVideo() {
        // Only a file in the temp folder, i.e. a processed result, can be saved; the original
        // source only shows a toast.
        if (!currentFilePath.contains(MetaData.TEMP_DIR.toString())) {
            showToast(getResources().getString(R.string.no_file_to_save));
            return;
        }
        try {
            // Strips the extension, e.g. "clip.mp4" becomes "clip"; a name with no dot throws and
            // the whole name is used instead.
            String fileName = selectedFileName.substring(0, selectedFileName.lastIndexOf('.'));

            String fileFormat = getOutputFormat();

            pickFileName(fileName, fileFormat, ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        } catch (Exception e) {
            pickFileName(selectedFileName, getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Temporary output is removed when leaving the screen.
        FileHandler.deleteTemporaryFile();
    }

    // This method updates the start or end time and the range selector
    @Override
    public void updateSelectedTime(long updateTime, boolean isStartTime) {
        if (isStartTime) {
            // A value outside int range makes parseInt throw.
            startTime = Integer.parseInt(String.valueOf(updateTime));
        } else {
            endTime = Integer.parseInt(String.valueOf(updateTime));
        }
        // The slider takes seconds, e.g. 65500 ms becomes 65.
        videoRangeSelector.setRangeIndex(startTime / 1000, endTime / 1000);

        seekPlayerTo(startTime);
    }


    // Handles clicks on the time views and the cut and save buttons
    @Override
    public void onClick(View v) {
        // Pausing and resetting happen for every click, including clicks on the time labels.
        pausePlayer();
        resetCounters();
        switch (v.getId()) {

            case R.id.cut_video_btn:
                // Trim removes the selected range; cut keeps only the range.
                if (trimVideo)
                    currentProcess = ProcessingState.State.TRIMMING_FILE;
                else
                    currentProcess = ProcessingState.State.CUTTING_FILE;
                onConvertVideo();
                break;

            case R.id.start_time:
                showTimePickerDialog(this, startTime, endTime, duration, true);
                break;

            case R.id.end_time:
                showTimePickerDialog(this, startTime, endTime, duration, false);
                break;
            case R.id.save_btn:
                currentProcess = ProcessingState.State.SAVING_FILE;
                onSaveVideo();
                break;

            default:
                break;
        }
    }


    // sets the max time for seekBar, along with the max time on the text views
    @Override
    public void setDuration() {
        duration = getExtractedDuration();
        try {
            // Ticks are whole seconds; if this throws, the player pauses and a too-short-file
            // error is shown.
            videoRangeSelector.setTickCount((int) getExtractedDuration() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            pausePlayer();
            showErrorDialog(getResources().getString(R.string.file_duration_is_too_low));
        }
        // A new duration resets the selection to the whole file.
        startTime = 0;
        endTime = (int) getExtractedDuration();


        sStartView.setText(getTimeStamp(startTime));
        sEndView.setText(getTimeStamp(endTime));

    }

    @Override
    public void onPlayFinished() {
        super.onPlayFinished();
        pausePlayer();
        // Playback loops back to the range start instead of resting at the end.
        seekPlayerTo(startTime);
    }

    @Override
    public void onPlayerProgressChanged(int progress) {
        super.onPlayerProgressChanged(progress);
        // endTime of 0 means no range has been set yet, so playback is not stopped.
        if (endTime != 0)
            if (progress >= endTime) {
                pausePlayer();
                seekPlayerTo(startTime);
            }
    }

    private void seekPlayerTo(long time) {
        if (player != null)
            player.seekTo(time);
    }

    private String getTimeStamp(long duration) {
        // E.g. 3725000 ms gives 01:02:05: hours first, then the minutes and seconds left over.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cutter);

        super.setUpView();
        initView();

        // Thumbnails load in the background while the extractor reads file details.
        loadThumbnails();
        getFileInformation();
    }


    @Override
    public void onConvertVideo() {
        // Selecting the whole file leaves nothing to cut.
        if (startTime == 0 && endTime == getExtractedDuration()) {
            showToast(getResources().getString(R.string.invalid_start_end_msg));
        } else if (!trimVideo && ((endTime - startTime) < TimeUnit.SECONDS.toMillis(1))) {
            showToast(getResources().getString(R.string.low_cut_duration_msg));
        } else if (trimVideo && (startTime < TimeUnit.SECONDS.toMillis(1) || (getExtractedDuration() - endTime) < TimeUnit.SECONDS.toMillis(1))) {
            showToast(getResources().getString(R.string.low_duration_msg));
        } else {
            // Cleared so onProcessingStart shows the seek message again for this conversion.
            showedOnes = false;
            if (isFastModeEnabled) {
                // Fast mode skips the controller dialog and proposes "video_cutter" as the name.
                String fileName = ProcessorsFactory.ProcessorType.VIDEO_CUTTER.name().toLowerCase();
                try {
                    pickFileName(fileName, getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                } catch (Exception e) {
                    pickFileName(fileName, getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                }
            } else {
                selectedOutputFormat = getOutputFormat();
                selectedOutputFormat = selectedOutputFormat.replace(".", "");
                // Fast seek is turned off for these containers and passed to the controller
                // dialog.
                final boolean supportFastSeek = !selectedOutputFormat.equalsIgnoreCase("flv")
                        && !selectedOutputFormat.equalsIgnoreCase("mpeg")
                        && !selectedOutputFormat.equalsIgnoreCase("vob")
                        && !selectedOutputFormat.equalsIgnoreCase("mts")
                        && !selectedOutputFormat.equalsIgnoreCase("wmv");


                // The dialog's choices come back through onOptionSelected, which calls
                // startConversion.
                showVideoController(selectedFileName,
                        "." + selectedOutputFormat,
                        ProcessorsFactory.ProcessorType.VIDEO_CUTTER,
                        fileFormatExtractor.getAudioBitRate(),
                        supportFastSeek);
            }
        }
    }

    // This method starts the cutting process of the video file
    private void startConversion(String selectedFileName) {

        String outputPrefix;
        if (currentFilePath == null) {
            showToast(getString(R.string.please_select_file));
            return;
        }

        isSubscribedUser();


        // Cut and save write straight to the final path; trim writes temp files and keeps the
        // final path in savingFilePath for the later merge.
        if (currentProcess == ProcessingState.State.SAVING_FILE || currentProcess == ProcessingState.State.CUTTING_FILE) {
            outputFile = getOutputFilePath(selectedFileName, false);
        } else {
            if (currentProcess == ProcessingState.State.TRIMMING_FILE) {
                outputPrefix = "video_trimmer_";
                savingFilePath = getOutputFilePath(selectedFileName, false);
            } else {
                outputPrefix = selectedFileName;
            }

            outputFile = getOutputFilePath(outputPrefix, true);
        }


        getProcessingFactory();
        processor = getProcessor();
        // These locals shadow the fields, e.g. a start of 10000 and an end of 25000 give a
        // duration of "15000".
        String startTime = String.valueOf(this.startTime);
        String duration = String.valueOf(endTime - this.startTime);
        String endTime = String.valueOf(this.endTime);

        try {
            // this.duration is set to the expected output length: the whole file for a save, the
            // range for a cut, and the rest of the file for a trim, e.g. 60000 − 15000 = 45000.
            if (currentProcess == ProcessingState.State.SAVING_FILE) {
                this.duration = getExtractedDuration();
            } else {
                if (currentProcess == ProcessingState.State.CUTTING_FILE) {
                    super.setMergeMode(false);
                    this.duration = Long.parseLong(String.valueOf(this.endTime - this.startTime));
                } else {
                    this.duration = Long.parseLong(String.valueOf(this.endTime - this.startTime));
                    this.duration = getExtractedDuration() - this.duration;
                }
            }

            if (trimVideo) {
                // In trim mode the dialog is opened here, because the showProgressDialog override
                // below suppresses it.
                super.showProgressDialog();
            }
            String infoMsg = fileFormatExtractor.getInfoMsg();
            String originalAudioBitrate = String.valueOf(fileFormatExtractor.getAudioBitRate());
            processor.process(new ProcessingInfo(
                    currentFilePath,
                    outputFile,
                    startTime,
                    duration,
                    endTime,
                    getExtractedDuration(),
                    currentProcess,
                    infoMsg,
                    isFastModeEnabled,
                    originalAudioBitrate,
                    audioBitrate,
                    conversionSpeed
            ));
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
            if (!isFinishing()) {
                showErrorDialog(getResources().getString(R.string.error_opening_file));
            }
        }
    }

    private void deletePreviousFile() {
        if (currentFilePath.contains(MetaData.TEMP_DIR.toString())) {
            FileHandler.deleteFile(currentFilePath);
        }
    }

    private String getOutputFilePath(String fileName, boolean isTemporary) {
        return FileHandler.getSavedFilePath(isTemporary ? ProcessorsFactory.ProcessorType.TEMP
                : ProcessorsFactory.ProcessorType.VIDEO_CUTTER, fileName, getOutputFormat());
    }

    /**
     * The fixed names of the two trim pieces; the same list is used to merge and to delete them.
     */
    private ArrayList<String> getTrimmedFileList() {
        ArrayList<String> trimmedFiles = new ArrayList<>();

        String outputPrefix;
        outputPrefix = "video_trimmer_1";
        trimmedFiles.add(getOutputFilePath(outputPrefix, true));

        outputPrefix = "video_trimmer_2";
        trimmedFiles.add(getOutputFilePath(outputPrefix, true));

        return trimmedFiles;
    }

    private ProcessorsFactory.ProcessorType getProcessorType() {
        return ProcessorsFactory.ProcessorType.VIDEO_CUTTER;
    }

    private Processor getProcessor() {
        // The factory is created once, sharing the activity's response handler.
        if (processorsFactory == null) {
            processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        }
        return processorsFactory.getProcessor(getProcessorType());
    }

    /**
     * Prefers the duration read by the extractor, falling back to the base class value.
     */
    private long getExtractedDuration() {
        if (fileFormatExtractor != null)
            return fileFormatExtractor.getFileDuration();
        else
            return getFileDuration();
    }


    @Override
    public void onFileSaved() {
        switch (currentProcess) {
            // Cut and save finish in a single pass, then any leftover trim pieces are deleted and
            // the duration is reset to the full file.
            case CUTTING_FILE:
            case SAVING_FILE:
                super.onFileSaved();
                currentProcess = ProcessingState.State.IDEAL;
                Utilities.deleteFiles(getTrimmedFileList());
                this.duration = getExtractedDuration();
                break;
            case TRIMMING_FILE:
                // Each trim piece adds 33 points; after the second piece the merge runs, and its
                // progress is added on top of 66.
                total += 33;
                success_counter++;
                if (success_counter == 2) {
                    currentProcess = ProcessingState.State.MERGING_FILES;
                    super.setMergeMode(true);
                    mergeFiles();

                }
                break;
            case MERGING_FILES:
                super.onFileSaved();
                currentProcess = ProcessingState.State.IDEAL;
                // After the merge, the temp pieces are deleted and the state goes back to idle.
                Utilities.deleteFiles(getTrimmedFileList());
                this.duration = getExtractedDuration();
                break;
        }
    }

    @Override
    public void dismissProgressDialog(boolean success) {
        // A successful step of an unfinished trim or merge keeps the dialog open; it closes only
        // once the state is IDEAL or on failure.
        if (success && currentProcess != ProcessingState.State.IDEAL)
            return;
        super.dismissProgressDialog(success);
    }

    // While trimming, the progress dialog is shown when the conversion starts
    @Override
    public void showProgressDialog() {
        // Trim mode opens the dialog in startConversion instead.
        if (!trimVideo)
            super.showProgressDialog();
    }

    @Override
    public void onProSpeedSelection() {
        super.onProSpeedSelection();
    }

    @Override
    public void onMaxTimeDefaultSpeedUsed() {
        super.onMaxTimeDefaultSpeedUsed();
    }

    @Override
    public void onFailToPlayFile() {
        super.onFailToPlayFile();
        super.showPlayerErrorMessage(getString(R.string.vc_player_error_msg));
        if (fileFormatExtractor != null)
            setFileDuration(Integer.parseInt(String.valueOf(fileFormatExtractor.getFileDuration())));

        super.setPlayerErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry plays the current file through playOutputFile.
                outputFile = currentFilePath;
                playOutputFile();
            }
        });
    }

    @Override
    public void onProcessFailed() {
        super.onProcessFailed();
        // Clears the trim counters and the state so the next attempt starts fresh.
        resetCounters();
    }

    @Override
    public void onOptionSelected(String conversionSpeed, String audioBitrate, String fileName, boolean useSameName, boolean isPositive) {
        this.audioBitrate = audioBitrate;
        this.conversionSpeed = conversionSpeed;
        // useSameName keeps the selected file's name instead of the typed one; the result is then
        // made unique with the chosen format.
        String outputFileName = useSameName ? selectedFileName : fileName;
        outputFileName = getNextAvailableFileName(outputFileName, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        startConversion(outputFileName);
    }

    @Override
    public void startProcessing(String fileName) {
        startConversion(fileName);
    }

    @Override
    public void onProcessingStart() {
        super.onProcessingStart();
        // Shown once per conversion, because onConvertVideo clears showedOnes.
        if (!showedOnes) {
            showedOnes = true;
            showVideoSeekMessage();
        }
    }
}

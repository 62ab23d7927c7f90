/*
 * Converts one or more selected videos to another container format and can optionally compress
 * them to a chosen output height. With a single file, a FileFormatExtractor probes the source, and
 * its onFailure callback reads the resolution and fills the resolution spinner; with several
 * files, a list is shown and the spinner offers "Original" plus the preset heights. The
 * VideoControllerDialog reports the user's choices to onOptionSelected, which either converts at
 * once through a processor from ProcessorsFactory or queues one BatchProcess per file. Spinner,
 * switch and dialog callbacks fill the shared fields that startConversion and addFileToBatch later
 * copy into ProcessingInfo. Progress and completion come back through the MProcessListener
 * callbacks.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;

public class VideoConverterActivity extends VideoSharedMethod implements VideoControllerDialog.Listener, MProcessor.MProcessListener {

    private SwitchCompat mSwitch;
    private ConstraintLayout resolutionController;
    private Spinner resolutionSelector;
    /**
     * Read from the extractor when a conversion starts and passed to the processor as a string.
     */
    private int originalAudioBitrate;
    /**
     * Option type from the dialog, passed as the last ProcessingInfo argument.
     */
    private String conversionSpeed;
    private String audioBitrate;
    /**
     * Target height without its trailing "P" (for example "720"), or "Original"; null until the
     * spinner reports a selection.
     */
    private String selectedOutputResolution;
    /**
     * Source height as a string, or "Original" when several files are selected.
     */
    private String originalResolution;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_converter);
        super.setUpView();
        initView();

    }

    /**
     * common setting
     */
    private void initView() {
        encodingType = EncodingType.CONVERT;
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (selectedOutputResolution == null) {
                        // Unchecking re-enters this listener with false, which also resets
                        // encodingType to CONVERT.
                        mSwitch.setChecked(false);
                        showToast(getResources().getString(R.string.resolution_low_msg));
                    } else {
                        encodingType = EncodingType.COMPRESS;
                    }
                } else {
                    encodingType = EncodingType.CONVERT;
                }
            }
        });

        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);
        updateHint(getString(R.string.convert_to));
        updateBtnHint(getString(R.string.convert));

        setupFormatSelector(getVideoToVideoFormats());
        resolutionController = findViewById(R.id.resolution_controller);
        resolutionSelector = findViewById(R.id.resolution_selector);
        resolutionController.setVisibility(View.VISIBLE);

        // Several files skip probing and use the generic resolution list; a single file is probed
        // first.
        if (getSelectedFiles().size() > 1) {
            getDataFromIntent();
        } else
            getFileInformation();
    }

    private void getFileInformation() {
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                showVideoHeightAndWidth();
            }
        });
        // The spinner is filled from the onFailure handler above, so it stays empty until the
        // extractor calls that handler.
        fileFormatExtractor.process(new ProcessingInfo(selectedFilePath, getFileDuration()));
    }


    private void showVideoHeightAndWidth() {
        fileFormatExtractor.getFileDuration();
        String[] resolution = fileFormatExtractor.getVideoResolution();
        // Index 0 holds the width and index 1 the height; Integer.valueOf throws if either is not
        // numeric.
        int videoWidth = Integer.valueOf(resolution[0]);
        int videoHeight = Integer.valueOf(resolution[1]);

        ArrayList<String> outputResolution = getAvailableResolutionOption(videoHeight);
        setupResolutionSelector(outputResolution);
        // Stored without "P" so it matches the format of selectedOutputResolution.
        originalResolution = String.valueOf(videoHeight);
    }

    /**
     * Walks the presets from highest to lowest and keeps each one not above videoHeight; the first
     * time a kept preset is below the real height, that height is inserted ahead of it. Example:
     * 700 gives [700P, 640P, 480P, 360P, 320P, 240P], 720 gives [720P, 640P, ... 240P], and 200
     * matches no preset, so only the check after the loop adds "200P". A height of 1900 never adds
     * itself, which leaves just the presets.
     */
    public ArrayList<String> getAvailableResolutionOption(int videoHeight) {

        int[] resolutions = {240, 320, 360, 480, 640, 720, 960, 1080};
        ArrayList<String> availableResolution = new ArrayList<String>();
        if (getSelectedFiles().size() > 1)
            availableResolution.add("Original");
        // True once the real height is in the list or equals a preset, so it is added at most
        // once.
        boolean contain = false;
        for (int i = resolutions.length - 1; i >= 0; i--) {
            if (resolutions[i] <= videoHeight) {
                if (resolutions[i] != videoHeight) {
                    if (!contain && videoHeight != 1900) {
                        availableResolution.add(String.valueOf(videoHeight) + "P");
                        contain = true;
                    }
                } else {
                    contain = true;
                }
                availableResolution.add(resolutions[i] + "P");
            }
        }
        if (!contain && videoHeight != 1900) {
            availableResolution.add(String.valueOf(videoHeight) + "P");
        }
        return availableResolution;
    }


    public void setupResolutionSelector(final ArrayList<String> resolutions) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, resolutions);
        resolutionSelector.setAdapter(adapter);
        resolutionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cuts the text at the last 'P', so "480P" becomes "480"; "Original" is kept
                // whole.
                selectedOutputResolution = resolutions.get(position);
                if (!selectedOutputResolution.equalsIgnoreCase("Original")) {
                    selectedOutputResolution = selectedOutputResolution.substring(0,
                            selectedOutputResolution.lastIndexOf('P'));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected it falls back to the last entry, which is the lowest
                // height.
                selectedOutputResolution = resolutions.get(resolutions.size() - 1);
                if (!selectedOutputResolution.equalsIgnoreCase("Original")) {
                    selectedOutputResolution = selectedOutputResolution.substring(0,
                            selectedOutputResolution.lastIndexOf('P'));
                }
            }
        });
        // Allows 50dp per entry, capped at 200dp; eight entries give min(400dp, 200dp) = 200dp,
        // and the negated value is passed as the offset.
        int popupHeight = Math.min(Utilities.dpToPx(resolutions.size() * 50), Utilities.dpToPx(200));
        super.customizeSpinnerPopup(resolutionSelector, null, popupHeight, popupHeight * -1);
    }

    @Override
    public void showAdOnDialog() {

    }

    @Override
    public void onMaxTimeDefaultSpeedUsed() {
        super.onMaxTimeDefaultSpeedUsed();
    }

    @Override
    public void onProSpeedSelection() {
        super.onProSpeedSelection();
    }

    @Override
    public void onConvertVideo() {
        // The default speed is allowed only for plain conversion to a format outside flv, mpeg,
        // vob, mts, mpg and wmv; compression always disables it. selectedOutputFormat must already
        // be set.
        boolean canDefaultSpeed =
                encodingType == EncodingType.CONVERT && !selectedOutputFormat.equalsIgnoreCase("flv") &&
                        !selectedOutputFormat.equalsIgnoreCase("mpeg") && !selectedOutputFormat.equalsIgnoreCase("vob")
                        && !selectedOutputFormat.equalsIgnoreCase("mts") && !selectedOutputFormat.equalsIgnoreCase("mpg")
                        && !selectedOutputFormat.equalsIgnoreCase("wmv");
        // The multi-file path never creates an extractor, so the audio bitrate defaults to 320
        // there.
        showVideoController(selectedFileName, "." + selectedOutputFormat,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, fileFormatExtractor != null ? fileFormatExtractor.getAudioBitRate() : 320, canDefaultSpeed);
    }

    @Override
    public void startProcessing(String outputFileName) {
        startConversion(outputFileName);
    }

    private void startConversion(String outputFileName) {

        super.setConversionRunning(false);
        if (selectedFilePath != null) {
            isSubscribedUser();
            File source = new File(selectedFilePath);
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, outputFileName,
                    "." + selectedOutputFormat);
            getProcessingFactory();
            processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
            // Relies on fileFormatExtractor, which only the single-file path creates; this line
            // sits outside the try block.
            originalAudioBitrate = fileFormatExtractor.getAudioBitRate();

            // Catching NoClassDefFoundError and UnsatisfiedLinkError as well turns native library
            // failures into a retry dialog rather than a crash, and no dialog is shown once the
            // activity is finishing.
            try {
                processor.process(new ProcessingInfo(source.getAbsolutePath(), outputFile,
                        String.valueOf(originalAudioBitrate) /**
                 *
                 *                                     original audio bitrate
                 */, audioBitrate,
                        null, originalResolution, selectedOutputResolution,
                         encodingType, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, duration,
                        fileFormatExtractor.getInfoMsg(), conversionSpeed));
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                if (!isFinishing())
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
            }

        } else {
            showToast(getString(R.string.please_select_file));
        }

    }

    @Override
    public void onOptionSelected(String optionType, String bitrate, String fileName, boolean useSameName, boolean startNow) {
        audioBitrate = bitrate;
        conversionSpeed = optionType;
        // Converts at once only when "start now" was pressed and the selected files plus the
        // queued batch total at most one. Example: one file with an empty batch gives 1 and starts
        // now; one file with two queued gives 3 and is batched. useSameName picks the selected
        // file name or the typed fileName as the base name.
        if (startNow && getSelectedFiles().size() + BatchProcessor.getInstance().getBatchSize() <= 1) {
            String outputFileName = getNextAvailableFileName(useSameName ? selectedFileName : fileName,
                    "." + selectedOutputFormat,
                    ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
            startConversion(outputFileName);
        } else
            addFilesToBatch(optionType, bitrate, fileName, useSameName, startNow);
    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void updateMWorkProgress(int progress) {
        super.updateProgress(progress);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingState) {
        this.processingStatus = processingState;
    }


    @Override
    public void onMProcessFinished() {
        // Passes true here, whereas dismissMProgressDialog passes false, and then reports the
        // saved file.
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    private void addFilesToBatch(String optionType, String bitrate, String fileName,
                                 boolean useSameName, boolean startNow) {

        // Each file gets its own configuration; every call overwrites outputFile, so after the
        // loop it holds the last file's output name.
        for (MediaFile file : getSelectedFiles()) {
            addFileToBatch(file, optionType, bitrate,
                    fileName, useSameName, startNow);


        }
        refreshBatchState();
        // The batch state is always refreshed, but only "start now" moves the user to the batch
        // list.
        if (startNow) {
            takeUserToBatchList(true);
        }

    }

    /**
     * Builds the output name from a string resource, using the converter directory, a free name
     * from the file's own name or the typed fileName, and the chosen format. Unlike
     * startConversion, it passes null for the original audio bitrate and the info message.
     */
    private void addFileToBatch(MediaFile file, String optionType, String bitrate,
                                String fileName, boolean useSameName, boolean startNow) {
        /**
         * task for each file in selected fileName
         */
        String outName = getString(R.string.batch_output_file_name,
                MetaData.VIDEO_CONVERTER_DIR, getNextAvailableFileName(
                        useSameName ? file.getFileName(): fileName,
                        "." + selectedOutputFormat,
                        ProcessorsFactory.ProcessorType.VIDEO_CONVERTER),
                selectedOutputFormat);

        outputFile = outName;
        ProcessingInfo pInfo = new ProcessingInfo(file.getFilePath(),
                outName, null,
                bitrate, null,
                originalResolution, selectedOutputResolution, encodingType,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, duration, null, conversionSpeed);
        BatchProcess.Builder builder = new BatchProcess.Builder();
        builder.addMedia(file);
        builder.setConfiguration(pInfo)
                .setProcessType(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
        // If building fails, the trace is printed and only this file is skipped; the loop in
        // addFilesToBatch continues.
        try {
            addToBatch(builder.build(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private long getFileSize(String path) {
        File file = new File(path);
        // File.length returns 0 for a path that does not exist.
        return file.length();
    }

    @Override
    public void publishResult() {
        // Savings are reported only for compression and only when the output is smaller; a 50 MB
        // source and a 30 MB result report the 20 MB difference, formatted by
        // Utilities.getFileSize.
        if (encodingType == EncodingType.COMPRESS) {

            long originalSize = getFileSize(selectedFilePath);
            long newSize = getFileSize(outputFile);
            if (newSize < originalSize) {
                super.publishCompressionResult(Utilities.getFileSize(originalSize - newSize));
            }

        }
    }

    private void getDataFromIntent() {
        if (getSelectedFiles().size() > 1) {
            hideCutterUi();
            initRecyclerView();
            getSupportActionBar().setTitle(getString(R.string.video_converter));
            // Both heights are "Original", and passing 1900 yields [Original, 1080P, 960P, ...
            // 240P] with no entry for a real height.
            selectedOutputResolution = "Original";
            originalResolution = "Original";
            setupResolutionSelector(getAvailableResolutionOption(1900));
        }
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }
}

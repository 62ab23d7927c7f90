/*
 * Converts one or more selected videos into audio files. On start it builds the output format
 * list; for a single file it also probes the file for audio and its source format, and for several
 * files it shows a file list instead. The compress switch flips the hidden mode radio group
 * between simple and advanced. The radio-group listener turns that choice into an encoding type
 * plus a bitrate (CBR) or quality (VBR) spinner, whose pick is kept in selectedBitrate or
 * selectedQuality. On convert, a lone file with an empty batch is processed at once, and
 * everything else is queued as batch jobs; processor callbacks drive the progress dialog.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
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

public class VideoToAudioActivity extends VideoSharedMethod implements MProcessor.MProcessListener {
    private Spinner qualityOrBitRateSelector;
    private RadioGroup conversionTypeRadioGroup;
    private RadioGroup encodingTypeRadioGroup;
    private ConstraintLayout encodingControllerView;
    private SwitchCompat mSwitch;
    /**
     * Both are passed unchanged into every ProcessingInfo, and both are null while simple
     * conversion is active.
     */
    private String selectedQuality;
    private String selectedBitrate;
    /**
     * Only the extraction callback sets this, so it stays false for multi-file selections;
     * onConvertVideo skips the check in that case.
     */
    private boolean containAudio;
    /**
     * Default bitrate row, as an index into the descending list the spinner shows, not into
     * bitrateArray.
     */
    private int selectedBitPos;

    /**
     * Checks if the input file contains any audio stream or not
     */
    private void checkIfItContainsAudio() {
        containAudio = fileFormatExtractor.hasAudio();
    }

    /**
     * Sets up the multi file view when more than one file is selected
     */
    private void getDataFromIntent() {
        if (getSelectedFiles().size() > 1) {
            hideCutterUi();
            initRecyclerView();
            getSupportActionBar().setTitle(getString(R.string.video_to_audio));
        }
    }

    /**
     * Extracts the information of the selected video file
     */
    private void getFileInformation() {
        // Extraction results are read only inside the handler's onFailure callback, which records
        // whether audio exists and makes the detected container format the default output format.
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                checkIfItContainsAudio();
                updateFormatSelector(fileFormatExtractor.getFileFormat());
            }
        });
        fileFormatExtractor.process(new ProcessingInfo(filePath, getFileDuration()));
    }

    /**
     * resets and hides the advance video to audio conversion option
     */
    private void hideAndResetEncoderController() {
        // Cleared so that later conversions in simple mode carry no bitrate or quality.
        selectedBitrate = null;
        selectedQuality = null;
        hideEncodingController();
        resetEncodingController();
    }

    /**
     * hides the advance video to audio conversion option
     */
    private void hideEncodingController() {
        encodingControllerView.setVisibility(View.GONE);
    }

    /**
     * Inits all the ui resources and performs necessary operation
     */
    private void initView() {
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        int popupHeight = Utilities.dpToPx(200);
        customizeSpinnerPopup(qualityOrBitRateSelector, null,
                popupHeight, -1 * popupHeight);
        conversionTypeRadioGroup = findViewById(R.id.mode_selector);
        encodingTypeRadioGroup = findViewById(R.id.encoding_type);
        encodingControllerView = findViewById(R.id.encoding_controller);
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        // The group listener is registered in onCreate, so these programmatic checks reach
        // onCheckedChanged, which then sets the encoding type and spinner.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    conversionTypeRadioGroup.check(R.id.advance_conversion);
                    // Advanced mode passes no default format. Turning the switch off restores the
                    // probed format, or null when no extractor exists, as with several selected
                    // files.
                    updateFormatSelector(null);
                } else {
                    conversionTypeRadioGroup.check(R.id.simple_conversion);
                    updateFormatSelector(
                            null!=fileFormatExtractor?fileFormatExtractor.getFileFormat():null
                    );
                }
            }
        });
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);
        encodingType = EncodingType.SIMPLE;
        // The mode group stays hidden; the switch is its only control.
        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        setupFormatSelector(getVideoToAudioFormats());
        if (getSelectedFiles().size() > 1) {
            getDataFromIntent();
        } else {
            getFileInformation();
        }
    }

    /**
     * Resets encoding controller to default value
     */
    private void resetEncodingController() {
        encodingTypeRadioGroup.check(R.id.radio_cbr);
    }

    /**
     * Sets up bitrate selector spinner
     */
    private void setupBitrateSelector() {
        ArrayList<String> bitrates = new ArrayList<>();
        // Values are compared directly with the extractor's reported audio bit rate.
        int[] bitrateArray = new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192,
                224, 256, 320};
        selectedBitPos = 0;
        // Finds the highest index whose bitrate does not exceed the source's. The loop stops at
        // the first larger value, and the index stays 0 when there is no extractor or the source
        // is below 32.
        if (fileFormatExtractor != null) {
            for (int i = 0; i < bitrateArray.length; i++) {
                if (bitrateArray[i] <= fileFormatExtractor.getAudioBitRate()) {
                    selectedBitPos = i;
                } else {
                    break;
                }
            }
        }
        // Halves that index and mirrors it into the descending list. For a source at 130, index 7
        // (128) becomes 3, and 12 - 3 = 9, which is the row showing 64. With index 0 the result is
        // 12, the row showing 32.
        selectedBitPos = bitrateArray.length - 1 - selectedBitPos / 2;

        // The list is shown from 320 down to 32, which is why the default position is mirrored
        // above.
        for (int i = bitrateArray.length - 1; i >= 0; i--) {
            bitrates.add(String.valueOf(bitrateArray[i]));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.single_textview_saveoption, bitrates);
        qualityOrBitRateSelector.setAdapter(adapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Bitrates are kept as strings exactly as displayed, for example "128".
                selectedBitrate = bitrates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                qualityOrBitRateSelector.setSelection(selectedBitPos);
            }
        });
        // Setting the selection triggers onItemSelected, which fills selectedBitrate with the
        // default.
        qualityOrBitRateSelector.setSelection(selectedBitPos);
    }

    /**
     * Sets up quality selector spinner
     */
    private void setupQualitySelector() {
        ArrayList<String> qualities = new ArrayList<>();
        // Builds ten levels, 0 to 9; only 0, 5 and 9 carry a second line reading HIGH, MEDIUM or
        // LOW.
        for (int i = 0; i < 10; i++) {
            String s;
            switch (i) {
                case 0:
                    s = String.valueOf(i) + "\nHIGH";
                    break;
                case 5:
                    s = String.valueOf(i) + "\nMEDIUM";
                    break;
                case 9:
                    s = String.valueOf(i) + "\nLOW";
                    break;
                default:
                    s = String.valueOf(i);
            }
            qualities.add(s);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.single_textview_saveoption, qualities);
        qualityOrBitRateSelector.setAdapter(adapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Labels are added in index order, so the position equals the numeric level, for
                // example position 5 gives "5".
                selectedQuality = String.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedQuality = String.valueOf(0);
            }
        });
    }

    /**
     * Shows advance video to audio conversion options using encoding type selection
     */
    private void showEncodingController() {
        encodingControllerView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the video to audio conversion process
     *
     * @param outputFileName Output file name
     */
    private void startConversion(String outputFileName) {
        // Without a source path only a toast is shown and nothing is processed.
        if (filePath != null) {
            isSubscribedUser();
            File file = new File(filePath);
            // The output path is built from the given name plus "." and the chosen format, for
            // example "song" and mp3 give a name ending in "song.mp3".
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                    outputFileName, "." + selectedOutputFormat);
            getProcessingFactory();
            // A single conversion always uses the multi-threaded processor, configured with the
            // current bitrate, quality and encoding type.
            processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
            try {
                processor.process(new ProcessingInfo(file.getAbsolutePath(), outputFile, selectedBitrate,
                        selectedQuality, encodingType, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                        duration));

            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                // No dialog is shown once the activity is finishing.
                if (!isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            }

        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    private void updateFormatSelector(String fileFormat) {
        // The default must be set before the selector is rebuilt so the rebuilt list can use it.
        setDefaultFormat(fileFormat);
        setupFormatSelector(getVideoToAudioFormats());
    }

    /**
     * updates quality or bitrate text hint
     *
     * @param hint hint to be updated
     */
    private void updateQualityOrBitrateTextHint(String hint) {
        TextView qualityOrbitrateHint = findViewById(R.id.qualityOrbitrateHint);
        qualityOrbitrateHint.setText(hint);
    }

    @Override
    protected void addToBatch(String outputFileName, boolean useOriginalName) {
        // Adds one batch job per selected file and notifies the screen once at the end.
        for (MediaFile mediaFile : getSelectedFiles()) {
            String fileName = outputFileName;
            if (useOriginalName) {
                // With the original name kept each file keeps its own name; otherwise all files
                // share the given name.
                fileName = mediaFile.getFileName();
            }
            // Name collisions are resolved per file, so shared names come out distinct.
            fileName = getNextAvailableFileName(fileName, "." + selectedOutputFormat,
                    ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            // The output path comes from a formatted string resource with the video-to-audio
            // directory, the name and the format; each job uses its own file's duration.
            ProcessingInfo processingInfo = new ProcessingInfo(mediaFile.getFilePath(),
                    getString(R.string.batch_output_file_name, MetaData.VIDEO_TO_AUDIO_DIR, fileName,
                            selectedOutputFormat), selectedBitrate, selectedQuality,
                    encodingType, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                    mediaFile.getDurationInMillis());

            BatchProcess.Builder builder = new BatchProcess.Builder();
            builder.addMedia(mediaFile);
            builder.setConfiguration(processingInfo)
                    .setProcessType(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            try {
                BatchProcess batchProcess = builder.build(this);
                addBatchProcess(batchProcess);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onBatchAdded();
    }

    @Override
    protected void addToBatchAndShowList(String outputFileName, boolean useOriginalName) {
        // Converts directly only when nothing is queued and at most one file is selected;
        // otherwise it queues the selection and opens the batch list.
        if (BatchProcessor.getInstance().getBatchSize() <= 0 && getSelectedFiles().size() <= 1) {
            if (useOriginalName) {
                outputFileName = selectedFileName;
            }
            outputFileName = getNextAvailableFileName(outputFileName, "." + selectedOutputFormat,
                    ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            startProcessing(outputFileName);
        } else {
            addToBatch(outputFileName, useOriginalName);
            takeUserToBatchList(true);
        }
    }

    @Override
    public void dismissMProgressDialog() {
        // Passes false here, while onMProcessFinished passes true before reporting the saved file.
        dismissProgressDialog(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        String text;
        switch (i) {
            // Falls through on purpose: switching to advanced shows the controller and then
            // applies the CBR defaults below.
            case R.id.advance_conversion:
                showEncodingController();
            case R.id.radio_cbr:
                encodingType = EncodingType.CBR;
                setupBitrateSelector();
                text = getString(R.string.bitrate);
                updateQualityOrBitrateTextHint(text);
                break;

            case R.id.radio_vbr:
                encodingType = EncodingType.VBR;
                setupQualitySelector();
                text = getString(R.string.quality);
                updateQualityOrBitrateTextHint(text);
                break;

            case R.id.simple_conversion:
                // Resetting re-checks radio_cbr, and if that changes the selection the listener
                // sets CBR. Assigning SIMPLE afterwards keeps SIMPLE as the final value.
                hideAndResetEncoderController();
                encodingType = EncodingType.SIMPLE;
                break;
        }
    }

    @Override
    public void onConvertVideo() {
        // The audio check applies only to single files, since several selected files are never
        // probed.
        if (containAudio || getSelectedFiles().size() > 1) {
            processFile(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO.name().toLowerCase());
        } else {
            showToast(getResources().getString(R.string.no_audio_error));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_to_audio);
        super.setUpView();
        initView();
        // Both radio groups share this activity's onCheckedChanged, which dispatches on the
        // checked id.
        conversionTypeRadioGroup.setOnCheckedChangeListener(this);
        encodingTypeRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onMProcessFinished() {
        dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    public void showAdOnDialog() {
        showAd(true);
    }

    @Override
    public void showMProgressDialog() {
        showProgressDialog();
    }

    @Override
    public void startProcessing(String outputFileName) {
        startConversion(outputFileName);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        // Stores the latest status reported by the processor in the shared field.
        this.processingStatus = processingStatus;
    }

    @Override
    public void updateMWorkProgress(int progress) {
        updateProgress(progress);
    }

}

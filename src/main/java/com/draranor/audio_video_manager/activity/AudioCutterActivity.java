/*
 * Cuts or trims the opened audio file, keeps a history of edits that can be undone, and saves the
 * result. Ads are shown to users who are not subscribed. A button tap stores the kind of work in
 * currentProcess, and later callbacks branch on that value. Trimming writes up to two temporary
 * parts that lie outside the selection and then merges them into a new temporary file, which
 * becomes the working file. Cutting writes the selection straight to a saved file. Completion goes
 * through onMProcessFinished into onFileSaved, which moves the path, the undo stack and the screen
 * forward according to currentProcess.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.AudioCutterModule;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class AudioCutterActivity extends AudioCutterModule implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, MProcessor.MProcessListener {

    private static final String TAG = "AUDIO_CUTTER_ACTIVITY";
    private ImageButton cutAudioBtn, trimAudioBtn, saveAudioBtn, undoBtn;
    private Toolbar toolbar;
    private Switch cutAndTrimController;

    /**
     * Base name for temporary merge outputs; fileNumber is appended, so successive merges give
     * output_0, output_1 and so on, and older files in the undo stack are not overwritten.
     */
    private String outputFileName = "output";
    private String selectedAudioName;
    private Processor processor;
    /**
     * total adds 33 for each finished part and feeds updateProgress; successCounter counts
     * finished parts until it equals cuttedFileList.size(); fileNumber goes up after each merge.
     */
    private int total, successCounter, fileNumber;
    /**
     * Temporary part paths for the current trim, in the order they are later merged.
     */
    private ArrayList<String> cuttedFileList;

    /**
     * canUndo starts false and becomes true only after a merge, so at most one undo step is
     * allowed per edit.
     */
    private boolean trimAudio, canUndo, updateCounterOnDestroy = false;
    private String outputFileLoc;

    private static ConstraintLayout rootLayout;
    private FileFormatExtractor fileFormatExtractor;
    ProcessorsFactory processorsFactory;
    /**
     * Selects the branch taken by onFileSaved, startProcessing, showProgressDialog, updateProgress
     * and dismissProgressDialog; a null value is treated as IDEAL when dismissing.
     */
    private ProcessingState.State currentProcess;
    /**
     * Highest combined progress reported so far, so the bar never moves backwards while parts and
     * the merge report their own 0 to 100.
     */
    private int maxProgress;
    /**
     * Undo history whose bottom entry is the file the session started from or was last saved to;
     * each merge pushes the path it replaces.
     */
    private Stack<String> trimmedFiles;
    private boolean makingSupportConversion;
    private KPBannerController mKpBannerController;
    private KPInterstitialController mKPInterstitialController;

    /**
     * Resets the history to the current file alone, so onSaveAudio sees no pending edit until the
     * next merge.
     */
    private void clearStack() {
        if (trimmedFiles != null) {
            trimmedFiles.clear();
            trimmedFiles.add(selectedAudioPath);
        }

    }

    /**
     * Keeps what lies outside the selection: part_1 runs from 0.01 to startTime and part_2 runs
     * from endTime to the file end. A start of "0.01" or an end equal to the file end skips that
     * part. For example, with start "2", end "5" and a 10 s file, both parts are made; with start
     * "0.01", only part_2 is made.
     */
    private void cutPortionsFrom(String selectedAudioPath, String startTime, String endTime) {

        boolean hasProcess = false;
        if (!startTime.equals("0.01")) {

            cuttedFileList.add(MetaData.TEMP_DIR + "part_1" + getOutputFormat());
            processor.process(new ProcessingInfo(selectedAudioPath,
                    MetaData.TEMP_DIR + "part_1" + getOutputFormat(), "0.01", startTime));
            hasProcess = true;
        }
        String fileEnd;
        // The file end must use the same format as endTime from startAudioTrimming, because the
        // two are compared as strings.
        if (!waveformUnavailable) {
            fileEnd = formatTime(mMaxPos);
        } else {
            fileEnd = String.valueOf(mMaxPos / 1000);
        }
        if (!endTime.equals(fileEnd)) {
            cuttedFileList.add(MetaData.TEMP_DIR + "part_2" + getOutputFormat());
            processor.process(new ProcessingInfo(selectedAudioPath,
                    MetaData.TEMP_DIR + "part_2" + getOutputFormat(), endTime, fileEnd));
            hasProcess = true;
        }
        // If no part was queued, no dialog opens and onTrimmingSuccess is never reached.
        if(hasProcess){
            super.showProgressDialog();
        }
    }

    /**
     * The flag is cleared at once, so a second tap cannot undo again; the icon changes 100 ms
     * later on a new main-thread Handler.
     */
    private void disableUndoBtn() {
        canUndo = false;
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        undoBtn.setImageResource(R.drawable.custom_at_undo_disabled_drawable);
                    }
                },
                100);
    }

    /**
     * Called only after a merge, so undo becomes available only when there is a previous file to
     * return to.
     */
    private void enableUndoBtn() {
        undoBtn.setImageResource(R.drawable.custom_at_undo_drawable);
        canUndo = true;
    }

    /**
     * A new extractor replaces any earlier one. On failure, updateInfo is still run with whatever
     * the extractor holds, so the info line is refreshed.
     */
    private void getFileInformation(String filePath) {
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                updateInfo();
            }
        });
        // The extractor's data is read later through updateInfo.
        fileFormatExtractor.process(new ProcessingInfo(filePath, 0L));
    }

    /**
     * The banner is requested after BANNER_AD_CALL_DELAY. It is a regular banner when a network is
     * present, ads are not disabled and no cross-promo can be shown; in every other case the
     * cross-promo banner is loaded.
     */
    private void initAdLoader() {
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen already destroyed gets no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                if (KPUtils.isNetworkPresent(AudioCutterActivity.this) &&
                        !isAdDisabled() &&
                        !KPCrossUtils.canShowCrossPromo(AudioCutterActivity.this)) {
                    showKPBannerAd();
                } else {
                    showKPCrossPromoAd();
                }
            }
        }, MetaData.BANNER_AD_CALL_DELAY);

        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getInstance is called only for its effect; the returned instance is dropped here
                // and is fetched again in showFullScreenAd.
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioCutterActivity.this);
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);

    }

    private void initializeView() {
        cutAudioBtn = findViewById(R.id.cut_audio_btn);
        trimAudioBtn = findViewById(R.id.trim_audio_btn);
        saveAudioBtn = findViewById(R.id.save_btn);
        undoBtn = findViewById(R.id.undo_btn);
        cutAndTrimController = findViewById(R.id.audio_trimmer_switch);
        // Also reached from the start methods when processorsFactory is null, which rebinds the
        // views and resets the undo history to the current file.
        processorsFactory = new ProcessorsFactory(this,
                executeBinaryResponseHandler);
        trimmedFiles = new Stack<>();
        clearStack();
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    /**
     * Runs once per finished part while currentProcess is TRIMMING_FILE. When the last part is
     * done, the processor is swapped for a merger that joins the parts in list order into
     * outputFile. A single part is still passed through the merger.
     */
    private void onTrimmingSuccess() {
        successCounter++;
        total = total + 33;
        if (successCounter == cuttedFileList.size()){
            currentProcess = ProcessingState.State.MERGING_FILES;
            processor = new FileMerger(this, executeBinaryResponseHandler);
            processor.process(new ProcessingInfo(cuttedFileList, outputFile));
        }
    }

    /**
     * Makes the top of the stack the working file again and deletes the file being left, so the
     * edit cannot be redone. The peek and pop give the entry pushed by the last merge.
     */
    private void onUndoTrim() {
        super.pausePlayer();
        if (trimmedFiles == null) {
            trimmedFiles = new Stack<>();
            trimmedFiles.add(selectedAudioPath);
        }
        if (canUndo && !trimmedFiles.empty()) {
            String previousFile = selectedAudioPath;
            selectedAudioPath = trimmedFiles.peek();
            outputFile = selectedAudioPath;
            trimmedFiles.pop();
            FileHandler.deleteFile(previousFile);
            resetWaveForm();
        }
        // Runs even when nothing was undone, so a tap with an empty stack or canUndo false still
        // leaves undo disabled.
        disableUndoBtn();
    }

    private void resetFlags() {
        total = 0;
        maxProgress = 0;
        successCounter = 0;
    }

    /**
     * The old path must be pushed before selectedAudioPath is replaced, otherwise undo would have
     * nothing to return to.
     */
    private void resetGui() {
        trimmedFiles.push(selectedAudioPath);
        selectedAudioPath = outputFile;
        resetWaveForm();
        extractFileFormat(selectedAudioPath);
    }

    private void resetWaveForm() {
        loadWaveViewFromFile();
    }

    /**
     * Moves the temporary working file to the saved location by renaming it. On success,
     * onFileSaved runs at once with currentProcess still SAVING_FILE. A false return from renameTo
     * only shows a toast and leaves outputFile unchanged.
     */
    private void saveAudio(String outputName) {
        outputFileLoc = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                outputName, getOutputFormat());
        try {
            File from = new File(outputFile);
            File to = new File(outputFileLoc);
            if (from.renameTo(to)) {
                outputFile = outputFileLoc;
                onFileSaved();
            } else
                showToast(getString(R.string.error_saving_file));
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (!isFinishing())
                showErrorDialog(getString(R.string.try_again_msg_on_fail) + e.getMessage());
        }
    }


    private void showFullScreenAd() {
        FullScreenAd.getInstance(this).showFullScreenAd(this);
    }

    /**
     * Any exception while building or requesting the banner is printed and ignored, so the screen
     * keeps working without a banner.
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController =
                    new KPBannerController.Builder(this)
                            .setAdmobBannerId(Utilities.getBannerId(this, true))
                            .setFanBannerId(Utilities.getBannerId(this, false))
                            .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                            .setAdPriorityPolicy(Utilities.getAdPriority(this))
                            .setBannerHolder(findViewById(R.id.ad_holder))
                            .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    /**
     * Time strings are made from the selection. With no waveform, positions are treated as
     * milliseconds and use integer division, so 2500 becomes "2". A start of "0.00" or "0" becomes
     * "0.01", which cutPortionsFrom reads as "no leading part".
     */
    private void startAudioTrimming(String newName) {
        if (selectedAudioPath != null) {
            File file = new File(selectedAudioPath);
            String startTime;
            String endTime;

            if (!waveformUnavailable) {
                startTime = formatTime(mStartPos);
                endTime = formatTime(mEndPos);
            } else {
                startTime = String.valueOf(mStartPos / 1000);
                endTime = String.valueOf(mEndPos / 1000);
            }

            if (startTime.equals("0.00") || startTime.equals("0")) {
                startTime = "0.01";
            }

            try {
                if (processorsFactory == null) {
                    initializeView();
                }
                this.processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                // Each trim targets a fresh temporary file named by fileNumber; the parts are
                // written first and merged into this path.
                this.outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.TEMP,
                        outputFileName + "_" + fileNumber, getOutputFormat());
                // The counters must be zeroed before parts are queued, because onTrimmingSuccess
                // and updateProgress read them as the parts complete.
                resetFlags();

                cuttedFileList = new ArrayList<>();
                cutPortionsFrom(file.getAbsolutePath(), startTime, endTime);
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                if (!isFinishing())
                    showErrorDialog(getString(R.string.try_again_msg_on_fail) + e.getMessage());
            }

        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    /**
     * Writes only the selected range to a saved file named by the user. Without a waveform,
     * positions become seconds with two decimals, so 5500 gives "5.50". Any failure from process
     * shows the error dialog without the message text.
     */
    private void startTrimming(String outputName) {
        makingSupportConversion = false;
        if (selectedAudioPath != null) {
            File file = new File(selectedAudioPath);
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                    outputName, getOutputFormat());
            String startTime;
            String endTime;
            if (!waveformUnavailable) {
                startTime = formatTime(mStartPos);
                endTime = formatTime(mEndPos);
            } else {
                double startSeconds = mStartPos / 1000d;
                double endSeconds = mEndPos / 1000d;
                startTime = String.format(Locale.US, "%.02f", startSeconds);
                endTime = String.format(Locale.US, "%.02f", endSeconds);
            }

            if (processorsFactory == null) {
                initializeView();
            }
            this.processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            try {
                processor.process(new ProcessingInfo(file.getAbsolutePath(), outputFile, startTime, endTime));
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                if (!isFinishing())
                    showErrorDialog(getResources().getString(R.string.try_again_msg_on_fail));
            }

        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    /**
     * Without a waveform, the history is advanced here and file info is reloaded instead of
     * redrawing.
     */
    private void updateFileInfo() {
        trimmedFiles.push(selectedAudioPath);
        updateFilePath();
        getFileInformation(selectedAudioPath);
    }

    private void updateFilePath() {
        selectedAudioPath = outputFile;
    }

    /**
     * Returns early if no extraction was started. The duration shown is getFileDuration() / 1000,
     * so 125000 is shown as 125 followed by the seconds label.
     */
    private void updateInfo() {
        if (fileFormatExtractor == null) return;
        String fileFormatName = fileFormatExtractor.getFileFormat();
        int bitrate = fileFormatExtractor.getAudioBitRate();
        long duration = fileFormatExtractor.getFileDuration() / 1000;
        String time = getResources().getString(R.string.time_seconds);
        super.setFileDuration(fileFormatExtractor.getFileDuration());
        super.setFileInfoText(fileFormatName + ", " + bitrate + " kbps, " +
                duration +
                " " + time);
    }


    /**
     * Stops the running processor, removes its partial output and marks the status idle.
     */
    @Override
    public void cancelConversion() {
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    /**
     * After the superclass conversion, file info is fetched if none was extracted yet, otherwise
     * the existing data is shown again.
     */
    @Override
    public void convertToSupportedFormat() {
        super.convertToSupportedFormat();
        if (fileFormatExtractor == null) {
            getFileInformation(selectedAudioPath);
        } else updateInfo();
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    /**
     * A manual dismissal is ignored while a process is running, that is while currentProcess is
     * not IDEAL; other dismissals go through.
     */
    @Override
    public void dismissProgressDialog(boolean isManual) {
        if(currentProcess == null)currentProcess = ProcessingState.State.IDEAL;
        if (isManual && currentProcess != ProcessingState.State.IDEAL) return;
        super.dismissProgressDialog(isManual);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The switch picks trim mode (remove the selection) or cut mode (keep it) and shows the
     * matching controls. onCutAudio reads trimAudio to choose the path.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        trimAudio = isChecked;
        if (isChecked) {
            findViewById(R.id.audioCutterController).setVisibility(View.GONE);
            findViewById(R.id.audioTrimmerController).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.audioCutterController).setVisibility(View.VISIBLE);
            findViewById(R.id.audioTrimmerController).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both cut_audio_btn and trim_audio_btn go to onCutAudio. The state set here decides later
        // behaviour, and undo sets no state.
        switch (v.getId()) {
            case R.id.cut_audio_btn:
                currentProcess = ProcessingState.State.CUTTING_FILE;
                onCutAudio();
                break;
            case R.id.trim_audio_btn:
                currentProcess = ProcessingState.State.TRIMMING_FILE;
                onCutAudio();
                break;
            case R.id.save_btn:
                currentProcess = ProcessingState.State.SAVING_FILE;
                onSaveAudio();
                break;
            case R.id.undo_btn:
                onUndoTrim();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cutter);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The path and name come from the launching intent; the name is the fallback title and the
        // base for saved file names.
        selectedAudioPath = getIntent().getStringExtra("path");
        selectedAudioName = getIntent().getStringExtra("name");
        duration = 0L;
        extractFileFormat(selectedAudioPath);
        initModule();
        try {
            // If the path is null, substring throws and the title falls back to the intent name.
            getSupportActionBar().setTitle(
                    selectedAudioPath.substring(selectedAudioPath.lastIndexOf('/') + 1, selectedAudioPath.length())
            );
        } catch (Exception e) {
            getSupportActionBar().setTitle(selectedAudioName);
        }
        super.setView(findViewById(R.id.root));

        initializeView();
        cutAudioBtn.setOnClickListener(this);
        trimAudioBtn.setOnClickListener(this);
        saveAudioBtn.setOnClickListener(this);
        undoBtn.setOnClickListener(this);

        cutAndTrimController.setOnCheckedChangeListener(this);

        if(!isSubscribedUser()) {
            initAdLoader();
        }
    }

    /**
     * Runs only when the waveform is ready or the screen works without one. Trim mode needs a
     * non-empty selection that is not the whole file; cut mode needs an end after the start. The
     * duration set for the result is the kept length. In trim mode without a waveform, start 2000,
     * end 5000 and max 10000 give 2000 + 5000 = 7000. In cut mode, 5000 − 2000 gives 3000.
     */
    public void onCutAudio() {
        super.pausePlayer();
        super.setPlayingState(false);
        if (waveformUnavailable || (mWaveformView != null && mWaveformView.isInitialized())) {
            if (!trimAudio || ((mEndPos - mStartPos > 0) && !(mStartPos == 0 && mEndPos == mMaxPos))) {
                if (!trimAudio && mEndPos - mStartPos <= 0) {
                    showToast(getResources().getString(R.string.check_start_and_end_time));
                    return;
                } else {
                    if (trimAudio) {
                        try {
                            if (!waveformUnavailable) {
                                duration = (long) Double.parseDouble(
                                        formatTime(mStartPos + (mMaxPos - mEndPos)))*1000;
                            } else {
                                // Without a waveform the sum is used as it is; parsing it back
                                // from a string only turns it into a long.
                                duration = (long) Double.parseDouble(String.valueOf(mStartPos + (mMaxPos - mEndPos)));
                            }
                        } catch (NumberFormatException e) {
                            return;
                        }
                        setDuration();
                        startAudioTrimming(null);
                    } else {
                        if (!waveformUnavailable) {
                            duration = (long) Double.parseDouble(
                                    formatTime(mEndPos - mStartPos))*1000;
                        } else {
                            duration = (long) Double.parseDouble(String.valueOf(mEndPos - mStartPos));
                        }
                        setDuration();
                        try {
                            // Strips the extension for the suggested name. A name without a dot
                            // makes lastIndexOf return -1, substring throws, and the full name is
                            // offered instead.
                            String outName = selectedAudioName.substring(0, selectedAudioName.lastIndexOf('.'));
                            pickFileName(outName, getOutputFormat(),
                                    ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                        } catch (Exception e) {
                            pickFileName(selectedAudioName, getOutputFormat(),
                                    ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                        }
                    }
                }
            } else {
                showToast(getResources().getString(R.string.make_select_to_trim));
            }
        } else {
            showToast(getResources().getString(R.string.wait_till_the_file_loaded));
        }
    }

    /**
     * Bumps the shared counter only if a file was saved or cut in this session, but always writes
     * the current value. Temporary files, including the undo history files, are deleted on
     * destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }

        int currentCounter = MetaData.CURRENT_COUNTER;
        if(updateCounterOnDestroy){
            MetaData.CURRENT_COUNTER = ++currentCounter;
        }
        Utilities.updateCounter(this, currentCounter);


        FileHandler.deleteTemporaryFile();
    }

    @Override
    public void onFileSaved() {
        switch (currentProcess) {
            case TRIMMING_FILE:
                onTrimmingSuccess();
                return;
            case SAVING_FILE:
                // After a save, the saved file becomes the working file and its name becomes the
                // title.
                updateFilePath();
                getSupportActionBar().setTitle(
                        outputFile.substring(outputFile.lastIndexOf('/') + 1)
                );
            case CUTTING_FILE:
                super.addMediaEntry(outputFile);
                showToast(getString(R.string.file_saved));
                updateCounterOnDestroy = true;
                clearStack();
                checkAndShowRateUsDialog();
                disableUndoBtn();
                break;
            case MERGING_FILES:
                fileNumber++;
                enableUndoBtn();
                if(!waveformUnavailable) resetGui();
                else updateFileInfo();
                break;
            case MAKING_SUPPORT_CONVERSION:
                resetGui();
                clearStack();
                return;
            default:
                return;
        }
        currentProcess = ProcessingState.State.IDEAL;
    }

    @Override
    public void onMProcessFailed(boolean processCanceledByUser, String message) {
        onProcessFailed();
        super.handleProcessFailure(processCanceledByUser,message);
    }

    /**
     * The processor's dismissal is passed on as manual, so it is ignored while a process is still
     * marked as running.
     */
    @Override
    public void onMProcessFinished() {
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }

    /**
     * makingSupportConversion is cleared only in startTrimming, so the format error dialog appears
     * only if some other code set the flag.
     */
    @Override
    public void onProcessFailed() {
        FileHandler.deleteFile(outputFile);
        if (makingSupportConversion) {
            if (!isFinishing())
                showErrorDialog(getResources().getString(R.string.file_format_issue));
        }
    }

    /**
     * Checked on each resume, so ads turned off on another screen are removed here too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }

        removeBannerOnAdDisable();
    }

    /**
     * A stack size above one means at least one merge since the last clear. The working file must
     * also still exist on disk before a name is asked for.
     */
    public void onSaveAudio() {
        if (!(trimmedFiles.size() > 1)) {
            showToast(getString(R.string.trim_or_cut_first));
        } else if (selectedAudioPath != null && new File(selectedAudioPath).exists()) {
            try {
                String outName = selectedAudioName.substring(0,
                        selectedAudioName.lastIndexOf('.'));
                pickFileName(outName, getOutputFormat(),
                        ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            } catch (Exception e) {
                pickFileName(selectedAudioName, getOutputFormat(),
                        ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            }
        } else {
            showToast(getString(R.string.trim_or_cut_first));
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * For a non-subscriber with ads disabled, the banner is destroyed, the holder is emptied and
     * cross-promo is shown instead. Any exception here is ignored.
     */
    public void removeBannerOnAdDisable() {
        try {
            if (!isSubscribedUser()) {
                if (isAdDisabled()) {
                    if (mKpBannerController != null) {
                        mKpBannerController.onBannerDestroy();
                    }
                    ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
                    showKPCrossPromoAd();
                }
            }
        }catch (Exception ignored){}

    }

    @Override
    public void setDuration() {
        super.duration = duration;
    }

    @Override
    public void showAdOnDialog() {

    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    /**
     * During trimming, saving and merging this override shows nothing. The trim dialog is opened
     * by cutPortionsFrom through the superclass instead.
     */
    @Override
    public void showProgressDialog() {
        switch (currentProcess){
            case TRIMMING_FILE:
            case SAVING_FILE:
            case MERGING_FILES:
                break;
            default:
                super.showProgressDialog();
                break;
        }
    }

    @Override
    public void showToast(String message) {
        // getView can return null for text toasts on newer Android versions, so the text is
        // centred only when the view exists.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);

        TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * Called with the chosen name. Only CUTTING_FILE and SAVING_FILE start work; any other state
     * does nothing.
     */
    @Override
    public void startProcessing(String newName) {
        switch (currentProcess) {
            case CUTTING_FILE:
                startTrimming(newName);
                break;
            case SAVING_FILE:
                saveAudio(newName);
                break;
        }
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        this.processingStatus = processingStatus;
    }

    @Override
    public void updateMWorkProgress(int newProgress) {
        super.updateProgress(newProgress);
    }

    /**
     * During trimming and merging, each stage adds up to 33 on top of total and the result is kept
     * from going down. For example, with one part done (total 33) and the second at 50 %, the
     * value is 33 + 16.5, shown as 49. The merge after two parts tops out at 66 + 33 = 99.
     */
    @Override
    public void updateProgress(int newProgress) {
        switch (currentProcess){
            case TRIMMING_FILE:
            case MERGING_FILES:
                float progress = total + newProgress / 100f * 33f;
                maxProgress = Math.max(maxProgress, (int)progress);
                newProgress = maxProgress;
                break;
        }
        super.updateProgress(newProgress);
    }
}

/*
 * Runs the screen shared by media-processing activities: it shows the FFmpeg progress dialog, the
 * file-name and time prompts, errors, ads and the rate-us prompt around one run.
 * initResponseHandler, called from onCreate, builds the callback object that subclasses hand to
 * the executor. Its start callback shows the progress dialog and takes a wake lock. Progress
 * values are scaled against the duration field to 0–100, and success or failure goes through
 * onProcessFinished or handleProcessFailure. Every change to the progress dialog passes through
 * updateProgressDialog, which posts onto mHandler, so the handler and the dialog fragment must
 * exist first. Subclasses supply startProcessing, cancelConversion, showToast, onFileSaved and
 * setDuration.
 */
package com.draranor.audio_video_manager.module;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.ProgressUpdateTask;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.BaseActivity;
import com.draranor.audio_video_manager.activity.OutputsActivity;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;
import com.draranor.audio_video_manager.batch_processing.service.WakeLockUseCase;
import com.draranor.audio_video_manager.batch_processing.usecase.FileNamePickerUseCase;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;
import com.draranor.audio_video_manager.customDialog.ProgressDialog;
import com.draranor.audio_video_manager.customDialog.ProgressInfo;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.CustomRangeInputFilter;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base for the processing activities. It implements the progress dialog's listener, so
 * the dialog's buttons and lifecycle (cancel, close after success or failure, share, play, show
 * output) call back into this class.
 */
public abstract class AlertDialogModule extends BaseActivity
    implements ProgressDialog.ProgressDialogListener {

    /**
     * Created in onCreate by initResponseHandler and null before that. Its callbacks drive the
     * progress dialog and processingStatus for each run.
     */
    public ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    /**
     * Denominator for calculateAndUpdateProgress and the fallback result of getDuration. Both
     * unbox it, so it must be set before either runs.
     */
    public Long duration;
    /**
     * Path of the current result. Playing, sharing and the success message all read it, and a path
     * inside MetaData.TEMP_DIR suppresses the message.
     */
    public String outputFile;
    /**
     * PROCESSING from the start callback or the first progress update until finish, success or
     * failure sets it back to IDEAL. onResume re-shows the dialog while it is PROCESSING.
     */
    public ProcessingStatus processingStatus = ProcessingStatus.IDEAL;
    private boolean isNetworkConnected;
    /**
     * Set by onCancelBtnPressed before cancelConversion, so a failure callback that follows skips
     * the result dialog and the error message. onFailure resets it.
     */
    private boolean processCanceledByUser;
    /**
     * Progress dialog fragment, created lazily in showSavingProgressDialog. While it is null,
     * updateProgressDialog drops every update.
     */
    private ProgressDialog progressDialog;
    /**
     * Target for all progress-dialog updates. onCreate replaces it, and showProgressDialog
     * replaces it again at each run start.
     */
    private Handler mHandler;
    private AlertDialog.Builder builder;
    /**
     * Only the most recently built dialog (error, file name or time picker) is tracked here.
     * dismissProgressDialog() and onDestroy act on that one.
     */
    private AlertDialog alertDialog;
    /**
     * When true, getOutputFormat reports an "aac" input as ".m4a". disableAacToM4aUpdate turns
     * this off.
     */
    private boolean updateAAC_With_M4A = true;
    /**
     * Replaced on every addMediaEntry call. Its callbacks use the connection of their own call.
     */
    private MediaScannerConnection scanner;
    private WakeLockUseCase mWakeLockUseCase;
    /**
     * Marks a preliminary conversion into a supported format. When it succeeds, the dialog is
     * force-closed with no result screen and the activity goes back. Cleared on success, on cancel
     * or on dialog close.
     */
    private boolean convertingToSupportedFormat;
    private boolean showRateUsOnDialogClose;
    /**
     * Both are set by extractFileFormat and read by getOutputFormat, so that call must come first.
     */
    private FileFormatExtractor fileFormatExtractor;
    private String selectedAudioPath;
    /**
     * Gate for attaching the native ad to the progress dialog. It survives recreation through the
     * instance-state key "can_show_native_ad" and is cleared whenever a successful dialog closes.
     */
    private boolean canShowNativeAd;
    /**
     * Set by a finished run that shows a result. The next successful dialog close consumes it to
     * show one full-screen ad.
     */
    private boolean canRequestForIntAd;
    /**
     * Scans requested and scans completed. Both return to zero once they match.
     */
    private int mediaEntryCounter, mediaEntrySuccessCounter;

    protected void addBatchProcess(BatchProcess batchProcess) {
        BatchProcessor.getInstance().addNewBatch(batchProcess);
    }

    /**
     * Opens the shared file-name picker with the media type lowercased. Cancel does nothing,
     * add-to-batch only queues the file, and start-conversion queues it and then opens the batch
     * list.
     */
    protected void showBatchFileNamePicker(String mediaType) {
        showFileNamePickerDialog(
            mediaType.toLowerCase(),
            new FileNamePickerUseCase.Listener() {
                @Override
                public void onCancelBtnClicked() {

                }

                @Override
                public void onAddToBatchBtnClicked(String selectedFile, boolean updateOutputFormat) {
                    addToBatch(selectedFile, updateOutputFormat);
                }

                @Override
                public void onStartConversionClicked(String selectedFile, boolean updateOutputFormat) {
                    addToBatchAndShowList(selectedFile, updateOutputFormat);
                }
            }
        );
    }

    /**
     * Does nothing here. Subclasses that support batches override it to build and queue the
     * process.
     */
    protected void addToBatch(String inputPath, boolean updateOutputFormat) {

    }

    /**
     * Queues through addToBatch first, so the batch list that opens already contains the new
     * entry.
     */
    protected void addToBatchAndShowList(String inputPath, boolean updateOutputFormat) {
        addToBatch(inputPath, updateOutputFormat);
        takeUserToBatchList(true);
    }

    /**
     * Always arms the native-ad gate. showAd only decides whether to try attaching the ad right
     * away or to wait for onDialogCreated.
     */
    protected void enableNativeAd(boolean showAd) {
        this.canShowNativeAd = true;
        if (showAd) showNativeAd();
    }

    /**
     * Reads the shared BatchProcessor singleton. The context argument is not used.
     */
    protected boolean hasBatchProcesses(Context context) {
        return !BatchProcessor.getInstance().getAllProcess().isEmpty();
    }

    public void addMediaEntry(final String path) {
        try {
            new File(path);
            // Counted before connecting. With two calls before either scan completes, the counter
            // is 2, and both counters reset only when the second completion brings the success
            // count to 2. Each call scans and disconnects through its own connection.
            mediaEntryCounter++;
            final MediaScannerConnection[] connection = new MediaScannerConnection[1];
            scanner = connection[0] = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    connection[0].scanFile(path, "audio/*");
                }

                @Override
                public void onScanCompleted(String scannedPath, Uri uri) {
                    mediaEntrySuccessCounter++;
                    connection[0].disconnect();
                    // every requested scan has completed
                    if (mediaEntryCounter == mediaEntrySuccessCounter) {
                        // Resetting both counters lets the next group of entries count from zero
                        // again.
                        mediaEntryCounter = mediaEntrySuccessCounter = 0;
                    }
                }
            });
            scanner.connect();

            Intent scanIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(path)));
            } else {
                scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path));
            }
            sendBroadcast(scanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void acquireWakeLock() {
        getWakeLockUseCase().acquireWakeLock();
    }

    private void releaseWakeLock() {
        getWakeLockUseCase().releaseWakeLock();
    }

    /**
     * Creates the wake-lock helper on first use and keeps it, so acquire and release always act on
     * the same instance.
     */
    private WakeLockUseCase getWakeLockUseCase() {
        if (mWakeLockUseCase == null) {
            mWakeLockUseCase = new WakeLockUseCase(this);
        }
        return mWakeLockUseCase;
    }

    /**
     * Builds a non-cancelable error dialog. Both buttons call onBackPressed, so dismissing the
     * error always leaves the screen. The dialog is stored in alertDialog.
     */
    private void buildAndShowErrorDialog(String message) {
        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(getResources().getString(R.string.app_title))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onBackPressed();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onBackPressed();
                    }
                });
        alertDialog = builder.create();
        // The show call is skipped while finishing, and any failure to show is swallowed.
        try {
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception ignore) {

        }

        // The message view exists only after show(). If showing was skipped, the lookup returns
        // null and centering is skipped.
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Only arms the prompt, which appears when a successful dialog closes. canShowRateUsDialog
     * also records the current counter as a side effect.
     */
    public void checkAndShowRateUsDialog() {
        if (canShowRateUsDialog()) {
            showRateUsOnDialogClose = true;
        }
    }

    /**
     * Customizes a {@link Spinner Spinner's} drop down popup by setting its height,
     * anchor view and vertical offset.
     * This code uses reflection to modify {@link Spinner#mPopup}.
     *
     * @param spinner        The {@link Spinner Spinner} to modify.
     * @param anchor         The view that the dropdown list will be anchored on.
     * @param popupHeight    The height of the popup, or 0 to leave it unchanged.
     * @param verticalOffset The vertical offset of the popup.
     */
    public void customizeSpinnerPopup(Spinner spinner, View anchor, int popupHeight, int verticalOffset) {
        try {
            // Get private mPopup member variable and try cast to ListPopupWindow
            Field popup = Spinner.class.getDeclaredField("mPopup");

            // The field is private to Spinner, so without setAccessible the get below would throw
            // IllegalAccessException. That exception is among the ones ignored.
            popup.setAccessible(true);

            // Set popupWindow height
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            if (popupHeight != 0) {
                popupWindow.setHeight(popupHeight);
            }
            // Set popupWindow anchor
            if (anchor != null) {
                popupWindow.setAnchorView(anchor);
            }

            // Set popupWindow vertical offset
            popupWindow.setVerticalOffset(verticalOffset);

        }
        // Errors are ignored.
        catch (NoClassDefFoundError | NullPointerException | ClassCastException | NoSuchFieldException |
                IllegalAccessException e) {
        }
    }

    /*
     * This method will remove dialogs
     * */
    public void dismissProgressDialog() {
        // Dismisses the tracked AlertDialog (the last one built here), not the progress dialog
        // fragment. Exceptions from dismissing are printed.
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismissProgressDialog(boolean isSuccessful) {
        // The success message is the output path only when the run succeeded and the output is
        // outside the temp directory. A failure, or a temp output, passes null.
        String message = !isOutputInTempDir() && isSuccessful ? outputFile : null;
        onProcessFinished(isSuccessful, message);
    }

    public abstract void cancelConversion();

    /**
     * Records the input path and runs a FileFormatExtractor on it with a zero duration.
     * getOutputFormat depends on this call.
     */
    public void extractFileFormat(String selectedAudioPath) {
        this.selectedAudioPath = selectedAudioPath;
        fileFormatExtractor = new FileFormatExtractor(this, null);
        ProcessingInfo extractorInfo = new ProcessingInfo(this.selectedAudioPath, 0L);
        fileFormatExtractor.process(extractorInfo);
    }

    //calculate duration

    public long getDuration(String text) {
        // Parses "H:M:S.ms" text into milliseconds. For "01:02:03.45": 1·3600000 + 2·60000 +
        // 3·1000 + 450 = 3723450. The part after the dot is a fraction of a second.
        String[] parts = text.split(":");
        // Text with fewer than three colon-separated parts returns the current duration field
        // instead.
        if (parts.length < 3) return duration;
        long hour = Integer.valueOf(parts[0]);
        long min = Integer.valueOf(parts[1]);
        String[] secondParts = parts[2].split("\\.");
        long sec = Integer.parseInt(secondParts[0]);
        long milliSec = Math.round(Double.parseDouble("0." + secondParts[1]) * 1000);
        return hour * 3600000 + min * 60000 + sec * 1000 + milliSec;
    }

    /**
     * This method suggests a processed file name and return it
     * when the name entered by the user is already exist in the system
     *
     * @param fileName
     * @param extension
     * @param processorType
     * @return
     */
    public String getNextAvailableFileName(String fileName,
                                           String extension,
                                           ProcessorsFactory.ProcessorType processorType) {
        // The starting counter depends on the processor type. TEMP and the unlisted types start
        // from the stored counter. AUDIO_CUTTER replaces the given name with FileHandler's cutter
        // name and starts at 0, and VIDEO_CUTTER starts at 0.
        long currentCounterValue;
        if (processorType == ProcessorsFactory.ProcessorType.TEMP) {
            currentCounterValue = Utilities.getFileNameCounter();
        } else {
            if (processorType == ProcessorsFactory.ProcessorType.AUDIO_CUTTER) {
                fileName = FileHandler.getFileName(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                currentCounterValue = 0;
            } else {
                if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
                    currentCounterValue = 0;
                } else {
                    currentCounterValue = Utilities.getFileNameCounter();
                }
            }
        }


        // The counter is incremented before each candidate is built. With a stored counter of 4
        // and name "song", it tries song_5; if that file exists it tries song_6. It returns
        // "song_6" and stores 6 as the new counter.
        while (true) {

            String path = FileHandler.getSavedFilePath(processorType, fileName + "_" + ++currentCounterValue, extension);

            File file = new File(path);

            if (file.exists()) {

                continue;
            }

            break;
        }
        //check for duplicate name if multiple operations performed on same audio/video

        Utilities.updateFileNameCounter(currentCounterValue);
        return fileName + "_" + currentCounterValue;
    }

    /**
     * Uses the extracted format with a leading dot, mapping "aac" to "m4a" unless that mapping was
     * disabled. With no extracted format it keeps the input's own extension, so "/x/a.mp3" gives
     * ".mp3".
     */
    public String getOutputFormat() {
        String outputFormat = fileFormatExtractor.getFileFormat();

        if (updateAAC_With_M4A && outputFormat != null && outputFormat.equals("aac")) {
            outputFormat = "m4a";
        }

        if (outputFormat == null) {
            // no output format has been found,
            // so output has the same format as input, none when the input has no extension
            int dotIndex = selectedAudioPath.lastIndexOf('.');
            outputFormat = dotIndex < 0 ? "" : selectedAudioPath.substring(dotIndex, selectedAudioPath.length());
        } else {
            outputFormat = "." + outputFormat;
        }

        return outputFormat;
    }


    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Must be called before getOutputFormat to take effect.
     */
    protected void disableAacToM4aUpdate() {
        this.updateAAC_With_M4A = false;
    }

    /**
     * Does nothing for a user cancel. Otherwise it records the failure text with IssueTracker and
     * picks a message from the lowercased text: low space, corrupted file or a generic failure.
     * The message goes into the progress dialog if it is showing, or into a toast.
     */
    public void handleProcessFailure(boolean processCanceledByUser, String stackTrace) {
        if (!processCanceledByUser) {
            IssueTracker.getInstance().addException(stackTrace);

            if (stackTrace.toLowerCase().contains(Constants.FFMPEG_LOW_SPACE_MSG)) {
                if (isShowingProgressDialog()) {
                    String failedMsg = getString(R.string.processing_failed) + "\n"
                        + getResources().getString(R.string.low_memory_error);
                    updateProgressDialogMessage(failedMsg);
                } else {
                    String failedMsg = getString(R.string.processing_failed) + "\n"
                        + getResources().getString(R.string.low_memory_error);
                    showToast(failedMsg);
                }
            } else if (stackTrace.toLowerCase().contains(Constants.FFMPEG_CORRUPTED_FILE_MSG)) {
                if (isShowingProgressDialog()) {
                    String failedMsg = getString(R.string.processing_failed) + "\n"
                        + getResources().getString(R.string.corrupted_file_error);
                    updateProgressDialogMessage(failedMsg);
                } else {
                    String failedMsg = getString(R.string.processing_failed) + "\n"
                        + getResources().getString(R.string.corrupted_file_error);
                    showToast(failedMsg);
                }
            } else {
                if (isShowingProgressDialog()) {
                    String failedMsg = getResources().getString(R.string.processing_failed);
                    updateProgressDialogMessage(failedMsg);
                } else {
                    String failedMsg = getResources().getString(R.string.processing_failed);
                    showToast(failedMsg);
                }
            }

        }
    }


    /**
     * Lazily creates the handler that ads and progress updates are posted to.
     */
    protected Handler getMainHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    public boolean isAdDisabled() {
        return KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
    }

    /**
     * A null outputFile counts as not being in the temp directory.
     */
    boolean isOutputInTempDir() {
        return outputFile != null ? outputFile.contains(MetaData.TEMP_DIR) : false;
    }

    @Override
    public void onBackPressed() {
        // The pending bug report is cleared after navigating back, so each report covers only one
        // screen visit.
        super.onBackPressed();
        IssueTracker.getInstance().clearReport();
    }

    @Override
    public void onCancelBtnPressed() {
        if (!isFinishing()) {
            // The flag is set before cancelConversion, so any failure callback that the cancel
            // triggers sees it.
            processCanceledByUser = true;
            cancelConversion();

            // Cancelling a supported-format conversion also leaves the screen, because there is
            // nothing to continue with.
            if (convertingToSupportedFormat) {
                convertingToSupportedFormat = false;
                onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The response handler is built first, so subclasses can use it once onCreate returns. The
        // network state is read only here and later used for the rate-us prompt.
        super.onCreate(savedInstanceState);
        initResponseHandler();
        setCounter();
        if (!isSubscribedUser()) {
            initNativeAd();
        }
        isNetworkConnected = KPCrossUtils.isNetworkPresent(this);
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag matches the one used in showSavingProgressDialog. A progress dialog restored
            // from an earlier instance is dismissed, and a new one is created when needed.
            ProgressDialog progressDialog = (ProgressDialog) fragmentManager.findFragmentByTag("progressDialog");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {

        }
        mHandler = new Handler();
        initBugReport();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the tracked dialog so its window isn't left attached to a destroyed activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }


    @Override
    public void onDialogCloseAfterFail() {
        // A failed run's report is dropped once its dialog closes.
        IssueTracker.getInstance().clearReport();
    }

    @Override
    public void onDialogCloseAfterSuccess() {
        // At most one follow-up happens per close, in priority order: leave the screen after a
        // supported-format conversion, then the armed rate-us prompt, then one full-screen ad for
        // non-subscribers. The native-ad gate is cleared in every case.
        if (convertingToSupportedFormat) {
            convertingToSupportedFormat = false;
            onBackPressed();
        } else if (showRateUsOnDialogClose) {
            showRateUsDialog();
            showRateUsOnDialogClose = false;
        } else if (canRequestForIntAd && !isSubscribedUser()) {
            canRequestForIntAd = false;
            showFullScreenAd();
        }
        canShowNativeAd = false;
    }

    @Override
    public void onDialogCreated() {
        // Non-subscribers try the native ad, which still checks its own gates. For subscribers the
        // ad holder is hidden and the title shown instead.
        if (!isSubscribedUser()) {
            showNativeAd();
        } else if (progressDialog != null) {
            updateProgressDialog(
                ProgressUpdateTask.HIDE_AD_HOLDER,
                null
            );
        }
        if (convertingToSupportedFormat) {
            updateProgressDialogMessage(getResources().getString(R.string.support_converson_note));
        }
    }

    @Override
    public void onFileBugReport() {
        IssueTracker.getInstance().publishReport(this);
    }

    public abstract void onFileSaved();

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onProcessFailed() {
    }

    public void onProcessFinished(boolean isSuccessful, String message) {
        // A successful supported-format conversion closes the dialog and releases the wake lock.
        // It skips the result screen, the ad and the recent-conversion record. Any other outcome
        // shows the result, arms the full-screen ad and, on success, records the processor type.
        if (convertingToSupportedFormat && isSuccessful) {
            convertingToSupportedFormat = false;
            updateProgressDialog(ProgressUpdateTask.FORCE_COLSE_DIALOG, null);
        } else {
            updateProgressDialog(
                ProgressUpdateTask.ON_PROCESS_FINISHED,
                new ProgressInfo(message, isSuccessful)
            );
            canRequestForIntAd = true;

            if (isSuccessful) {
                updateRecentConversion();
            }
        }
    }

    public void onProcessingStart() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the flag saved under the same key in onSaveInstanceState.
        this.canShowNativeAd = savedInstanceState.getBoolean("can_show_native_ad");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The directories are created on a background thread, and failures are ignored.
        checkAndCreatesDirs();

        // A run still in progress gets its dialog back on return. showSavingProgressDialog returns
        // early if the dialog is already showing.
        if (processingStatus == ProcessingStatus.PROCESSING) {
            if (mHandler == null) mHandler = new Handler();
            showSavingProgressDialog();
        }

        removeNativeAdOnAdDisable();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onRestoreInstanceState can restore the native-ad gate.
        outState.putBoolean("can_show_native_ad", canShowNativeAd);
    }

    @Override
    public void onShareOutputFile() {
        if (outputFile != null) {
            // The share type comes from the "requested_for" extra: the audio processor types share
            // as audio and everything else as video.
            boolean isAudio = getMimeTypeFromProcessorType().equals("audio");
            Utilities.shareFile(this, outputFile, isAudio);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows a name prompt prefilled with the name plus the current counter, so "clip" with counter
     * 7 becomes "clip_7". OK passes the text to startProcessing without any validation, and Cancel
     * just closes the dialog.
     */
    public void pickFileName(String fileName) {
        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setView(getLayoutInflater().inflate(R.layout.file_name_seter, null))
                .setTitle(getResources().getString(R.string.save_as))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText _editText = alertDialog.findViewById(R.id.editText);
                                String outputFileNamePrefix = _editText.getText().toString();
                                alertDialog.dismiss();
                                startProcessing(outputFileNamePrefix);
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                );

        alertDialog = builder.create();
        // Opens the soft keyboard with the dialog so the name can be edited right away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();


        // The dialog's views exist only after show(), which is why the lookup comes after it.
        EditText editText = alertDialog.findViewById(R.id.editText);
        fileName = fileName + "_" + MetaData.CURRENT_COUNTER;

        editText.setText(fileName);
    }

    /**
     * Asks user for an output file name
     */
    public void pickFileName(final String originalFileName, final String extension,
                             final ProcessorsFactory.ProcessorType requestFor) {
        // Hides the original-file-name option in the shared layout. Overwriting is handled by the
        // overwrite checkbox below.
        View view = getLayoutInflater().inflate(R.layout.file_name_seter, null);

        view.findViewById(R.id.original_file_name_check).setVisibility(View.GONE);

        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setView(view)
                .setTitle(getResources().getString(R.string.save_as))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        null
                )
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                );

        alertDialog = builder.create();
        try {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The positive button was given no listener, and its click handler is installed after
        // showing. This way an invalid name only sets an error on the field instead of closing the
        // dialog the way a standard dialog button would.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        EditText _editText = ((AlertDialog) dialog).findViewById(R.id.editText);
                        CheckBox overwriteCheckBox = ((AlertDialog) dialog).findViewById(R.id.overwriteCheckbox);

                        String fileName = _editText.getText().toString();

                        // The candidate path is built before validation. Only the existence check
                        // below uses it.
                        String path = FileHandler.getSavedFilePath(requestFor,
                                fileName, extension);

                        if (fileName == null || fileName.length() == 0) {
                            _editText.setError(getResources().getString(R.string.file_name_empty));
                        } else if (fileName.contains("/") || fileName.contains("\\") ||
                                fileName.contains("?") || fileName.contains("*") || fileName.contains("\"") ||
                                fileName.contains(":")) {
                            _editText.setError(getResources().getString(R.string.invalid_file_name));
                        } else if (new File(path).exists() &&
                                overwriteCheckBox != null &&
                                !overwriteCheckBox.isChecked()) {
                            _editText.setError(getResources().getString(R.string.file_name_exist_msg));

                            if (overwriteCheckBox != null) {
                                overwriteCheckBox.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The dialog is dismissed before processing starts. startProcessing
                            // receives the bare name, not the full path.
                            dialog.dismiss();

                            startProcessing(fileName);
                        }
                    }
                });
            }
        });


        if (!isFinishing()) {
            alertDialog.show();
        }
        // If the dialog was not shown because the activity is finishing, the lookup yields null
        // and no suggestion is set.
        EditText editText = alertDialog.findViewById(R.id.editText);
        // Computing the suggestion also stores the new file-name counter.
        String suggestedName = getNextAvailableFileName(originalFileName, extension, requestFor);

        if (editText != null) {
            editText.setText(suggestedName);
        }
    }

    @Override
    public void playOutputFile() {
        playTheFile(outputFile);
    }

    public void publishCompressionResult(String result) {
        updateProgressDialog(
            ProgressUpdateTask.PUBLISH_COMPRESSION_RESULT,
            new ProgressInfo(result)
        );
    }

    /**
     * Removes the ad only for free users whose ads have been disabled and whose progress dialog is
     * visible. Any failure is ignored.
     */
    public void removeNativeAdOnAdDisable() {
        try {
            if (!isSubscribedUser()) {
                if (isAdDisabled() && progressDialog != null && progressDialog.isVisible()) {
                    progressDialog.removeAd();
                }
            }
        } catch (Exception ignore) {

        }
    }

    public void setConvertingToSupportedFormat() {
        this.convertingToSupportedFormat = true;
    }

    public abstract void setDuration();

    /**
     * Errors during a run appear inside the visible progress dialog. Otherwise a standalone dialog
     * is shown, and either of its buttons leaves the screen.
     */
    public void showErrorDialog(String message) {
        if (isShowingProgressDialog()) {
            updateProgressDialog(
                ProgressUpdateTask.SHOW_ERROR_MESSAGE,
                new ProgressInfo(null, message)
            );
        } else {
            buildAndShowErrorDialog(message);
        }
    }

    @Override
    public void showOutput() {
        // Opens the outputs screen on the tab for the processor type passed as "requested_for" in
        // this activity's intent.
        ProcessorsFactory.ProcessorType requestedProcessorFor =
                (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");
        startActivity(new Intent(this, OutputsActivity.class)
                .putExtra("FOCUSED_TAB", requestedProcessorFor));
    }

    /**
     * Called from the start callback. It builds a fresh handler for updates and shows the dialog
     * unless the activity is finishing. The wake lock is acquired in either case, and it is
     * released when ON_PROCESS_FINISHED or FORCE_COLSE_DIALOG is handled.
     */
    public void showProgressDialog() {
        try {
            if (!isFinishing()) {
                mHandler = new Handler();
                showSavingProgressDialog();
            }

            acquireWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized and returns early while the dialog is showing, so repeated calls from onResume
     * or the start callback add only one dialog. The fragment is rebuilt only when it is missing
     * or has no dialog. The back stack is emptied before showing.
     */
    public synchronized void showSavingProgressDialog() {
        if (isShowingProgressDialog()) return;
        if (progressDialog == null || progressDialog.getDialog() == null) {
            progressDialog = new ProgressDialog();
            progressDialog.setListener(AlertDialogModule.this);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();

        clearBackStack(fragmentManager);
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.show(fragmentManager,
                "progressDialog");
        }
    }

    public abstract void showToast(String toastMessage);

    public void showTimePickerDialog(Context context, long startTime, long endTime, long durationInMilli, boolean startTimeTrack) {

        // The fields start from whichever bound is being edited: the start time when
        // startTimeTrack is set, otherwise the end time.
        long initTime = startTimeTrack ? startTime : endTime;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //Creating dialog box

        View rootView = LayoutInflater.from(context).inflate(R.layout.timer_picker_layout, null, false);

        TextView tvTitle = rootView.findViewById(R.id.title_txt_view);
        final EditText etHour = rootView.findViewById(R.id.hh_edit_txt);
        final EditText etMin = rootView.findViewById(R.id.mm_edit_txt);
        final EditText etSec = rootView.findViewById(R.id.ss_edit_txt);
        final EditText etMilSec = rootView.findViewById(R.id.msec_edit_txt);


        // The hints below are formatted with Locale.US, so the prefilled digits are ASCII and
        // match the text locale set here.
        etHour.setTextLocale(Locale.US);
        etMin.setTextLocale(Locale.US);
        etSec.setTextLocale(Locale.US);
        etMilSec.setTextLocale(Locale.US);

        final Button btnPos = rootView.findViewById(R.id.pos_btn);
        Button btnNeg = rootView.findViewById(R.id.neg_btn);


        btnPos.setSelected(true);

        // Splits the initial milliseconds into parts. For 3723045 ms this gives 1 h, 2 min, 3 s
        // and 45 ms, which become both the hints and the fallbacks for empty fields.
        long hour = TimeUnit.MILLISECONDS.toHours(initTime);
        long min = TimeUnit.MILLISECONDS.toMinutes(initTime) - TimeUnit.HOURS.toMinutes(hour);
        long sec = TimeUnit.MILLISECONDS.toSeconds(initTime) - (TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(min));
        long milsec = TimeUnit.MILLISECONDS.toMillis(initTime) - (TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(min) + TimeUnit.SECONDS.toMillis(sec));

        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get values
                long localHour = getNumberFromEditText(etHour, hour);
                long localMin = getNumberFromEditText(etMin, min);
                long localSec = getNumberFromEditText(etSec, sec);
                long localMilSec = getNumberFromEditText(etMilSec, milsec);

                //calculate time in mils
                long time = TimeUnit.HOURS.toMillis(localHour) + TimeUnit.MINUTES.toMillis(localMin) + TimeUnit.SECONDS.toMillis(localSec) + localMilSec;
                int errorMsgId = R.string.updated_time_greated_then_file_duration;
                // A time beyond the file duration is rejected first and keeps the dialog open.
                if (time > durationInMilli) {
                    Toast.makeText(AlertDialogModule.this, AlertDialogModule.this.getString(errorMsgId), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A start after the end or an end before the start is rejected. A time equal to
                // the other bound is accepted.
                if (startTimeTrack && time > endTime) {
                    errorMsgId = R.string.start_larger_then_end;
                } else if (!startTimeTrack && time < startTime) {
                    errorMsgId = R.string.end_smaller_then_start;
                } else {
                    // An accepted time goes to updateSelectedTime, and then the tracked dialog is
                    // dismissed.
                    updateSelectedTime(time, startTimeTrack);

                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    return;
                }

                Toast.makeText(AlertDialogModule.this, AlertDialogModule.this.getString(errorMsgId), Toast.LENGTH_SHORT).show();
            }
        });
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
            }
        });



        tvTitle.setText(getString((startTimeTrack) ? R.string.select_start_time : R.string.select_end_time));

        //setting filter for input

        etHour.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 23.0), new InputFilter.LengthFilter(2)});
        etMin.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 59.0), new InputFilter.LengthFilter(2)});
        etSec.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 59.0), new InputFilter.LengthFilter(2)});
        etMilSec.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 999.0), new InputFilter.LengthFilter(3)});

        etHour.setHint(String.format(Locale.US, "%02d", hour));
        etMin.setHint(String.format(Locale.US, "%02d", min));
        etSec.setHint(String.format(Locale.US, "%02d", sec));
        etMilSec.setHint(String.format(Locale.US, "%03d", milsec));


        builder.setView(rootView);
        // The local builder uses the caller's context without the app dialog theme. The result is
        // stored in alertDialog so that the button handlers can close it.
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void showVideoSeekMessage() {
        if (progressDialog != null) {
            updateProgressDialog(ProgressUpdateTask.SHOW_VIDEO_SEEK_MESSAGE,null);
        }
    }

    public abstract void startProcessing(String fileName);

    /**
     * Any progress update marks the run as PROCESSING. It is forwarded only once the progress
     * dialog exists.
     */
    public void updateProgress(int progress) {
        processingStatus = ProcessingStatus.PROCESSING;

        if (progressDialog != null) {
            updateProgress(progress, true);
        }
    }

    /**
     * Wraps the percentage in an UPDATE_PROGRESS task, which the handler applies.
     */
    public void updateProgress(int progress, boolean animate) {

        updateProgressDialog(
            ProgressUpdateTask.UPDATE_PROGRESS,
            new ProgressInfo(progress)
        );
    }

    public void updateProgressDialogMessage(String message) {
        // The two-string ProgressInfo takes the title first and the message second, so a message
        // update passes a null title.
        updateProgressDialog(
            ProgressUpdateTask.UPDATE_MESSAGE,
            new ProgressInfo(null, message)
        );
    }

    public void updateProgressDialogTitle(String title) {
        updateProgressDialog(
            ProgressUpdateTask.UPDATE_TITLE,
            new ProgressInfo(title, null)
        );
    }

    /**
     * Does nothing here. The time picker calls it with an accepted time and whether it is the
     * start time.
     */
    public void updateSelectedTime(long time, boolean isStart) {

    }

    /**
     * Runs on the thread of each progress callback, in arrival order. The final update is posted
     * through mHandler. A non-integer progress string throws NumberFormatException from
     * Integer.parseInt.
     */
    private void calculateAndUpdateProgress(String progress) {
        int progressInt = Integer.parseInt(progress);
        Log.d("APP_FFMPEG", "calculateAndUpdateProgress: " + progressInt + " " + duration);

        // The percentage is rounded and clamped to 0–100. Progress 1500 with duration 6000 gives
        // 25, and progress beyond the duration still gives 100.
        int updatedProgressValue = Math.max(0,
            Math.min(100, Math.round((float) (progressInt / ((double) duration) * 100))));
        updateProgress(updatedProgressValue);
    }

    private boolean canShowRateUsDialog() {
        // The prompt needs a network connection as read in onCreate, at least three counter steps
        // since the last recorded value, and no earlier rating. With counter 10 and stored 7 it
        // passes and stores 10, so the next prompt needs counter 13.
        if (isNetworkConnected &&
            MetaData.CURRENT_COUNTER - SharedPref.getRateUsCounter(this) >= 3 &&
            !SharedPref.getRateUsStatus(this)) {
            updateRateUsCounter();
            return true;
        }
        return false;
    }

    private void checkAndCreatesDirs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.makeAllDirs();
                } catch (Exception ignore) {

                }
            }
        }).start();
    }

    private void clearBackStack(FragmentManager fragmentManager) {
        // Each pop runs at once, so the count drops inside the loop.
        while (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * The cutter, trimmer, merger, converter and video-to-audio types count as audio, and
     * everything else as video. The "requested_for" extra must be present, because a null enum in
     * a switch throws NullPointerException.
     */
    private String getMimeTypeFromProcessorType() {
        ProcessorsFactory.ProcessorType requestedProcessorFor =
                (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");

        switch (requestedProcessorFor) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_MERGER:
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return "audio";
            default:
                return "video";
        }
    }

    /**
     * Returns the fallback when the field is empty. For example, an empty seconds field with
     * fallback 3 gives 3, and "07" gives 7.
     */
    private long getNumberFromEditText(EditText editText, long value) {
        String strVal = editText.getText().toString();

        if (strVal.length() > 0) {
            value = Long.parseLong(strVal);
        }

        return value;
    }

    /**
     * Passes the "path" and "file_uri" extras to the bug report. A missing extras bundle is
     * ignored.
     */
    private void initBugReport() {
        try {
            IssueTracker.getInstance().setInputFilePath(getIntent().getExtras().getString("path"));
            IssueTracker.getInstance().setInputFileUri(getIntent().getExtras().getString("file_uri"));
        } catch (Exception ignored) {

        }
    }

    /**
     * The load is posted to the main handler with both ad IDs from Utilities, and failures are
     * only printed.
     */
    private void initNativeAd() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ABNativeAdController.getInstance(AlertDialogModule.this).loadProcessingNativeAd(
                        AlertDialogModule.this,
                        Utilities.getNativeAdId(AlertDialogModule.this, false),
                        Utilities.getNativeAdId(AlertDialogModule.this, true)
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void initResponseHandler() {
        executeBinaryResponseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);

                // A user cancel skips the result dialog, so the wake lock that the result would
                // release is released here. The flag is reset only after handleProcessFailure has
                // read it.
                if (!processCanceledByUser) {
                    dismissProgressDialog(false);
                } else {
                    releaseWakeLock();
                }
                processingStatus = ProcessingStatus.IDEAL;
                onProcessFailed();
                handleProcessFailure(processCanceledByUser, s);
                processCanceledByUser = false;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                processingStatus = ProcessingStatus.IDEAL;
            }

            @Override
            public void onProgress(final String progress) {
                super.onProgress(progress);

                // Parsed on the callback's own thread, so updates keep their order and none can
                // arrive after the success callback; the result reaches the dialog through mHandler.
                calculateAndUpdateProgress(progress);
            }

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown, and the subclass hook called, before the status becomes
                // PROCESSING.
                showProgressDialog();
                onProcessingStart();
                processingStatus = ProcessingStatus.PROCESSING;
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                processingStatus = ProcessingStatus.IDEAL;
                // onFileSaved runs before dismissProgressDialog(true) reads outputFile to build
                // the success message.
                onFileSaved();
                dismissProgressDialog(true);
            }
        };
    }

    private boolean isShowingProgressDialog() {
        // True only when the fragment exists and its dialog is currently showing.
        return progressDialog != null  && progressDialog.getDialog() != null
            && progressDialog.getDialog().isShowing();
    }

    private boolean isSubscribedUser() {
        // Reads the process-wide User.type, so every activity sees the same subscription state.
        return User.type == User.Type.SUBSCRIBED;
    }

    /**
     * Opens the file in another app through a provider URI with read permission granted. A null
     * path does nothing, and a failure to get the URI shows a toast.
     */
    private void playTheFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri;
        try {
            fileUri = Utilities.getUriFromProvider(this, file);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.error_playing_file));
            return;
        }

        try {

            // The path's own MIME type is tried first. If that is missing, or if starting the
            // viewer fails, the generic "audio/*" or "video/*" type from the processor type is
            // used. Only when the retry also fails is an error toast shown.
            String dataType = Utilities.getMimeType(path);
            if (dataType == null) {
                dataType = getMimeTypeFromProcessorType() + "/*";
            }
            viewIntent.setDataAndType(fileUri, dataType);
            startActivity(viewIntent);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                viewIntent.setDataAndType(fileUri, getMimeTypeFromProcessorType() + "/*");
                startActivity(viewIntent);
            } catch (Exception exc) {
                Toast.makeText(this, getResources().getString(R.string.error_opening_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setCounter() {
        // Loads the stored counter into MetaData.CURRENT_COUNTER, which is used by name prefills
        // and the rate-us check.
        MetaData.CURRENT_COUNTER = Utilities.getCounter(this);
    }

    private void showFullScreenAd() {
        // Skipped when ads are disabled. Otherwise showing is posted onto the main handler with
        // the application context.
        if (!isAdDisabled()) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    FullScreenAd.getInstance(AlertDialogModule.this)
                        .showFullScreenAd(getApplicationContext());
                }
            });

        }
    }

    private void showNativeAd() {
        // Attaches only for FREE users whose ads are not disabled, and only while the gate is
        // armed. If attaching to the dialog's holder fails, it starts a new ad load instead of
        // retrying the attach.
        if (canShowNativeAd && User.type == User.Type.FREE && !isAdDisabled()) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ABNativeAdController.getInstance(AlertDialogModule.this)
                            .setProcessingNativeAd(
                                AlertDialogModule.this,
                                (LinearLayout) progressDialog.getNativeAdHolder()
                            );
                    } catch (Exception e) {
                        e.printStackTrace();
                        initNativeAd();
                    }
                }
            });

        }
    }

    private void showRateUsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(getResources().getString(R.string.app_title))
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.rate_us_note))
                .setPositiveButton(getResources().getString(R.string.rate_us_5),
                        new DialogInterface.OnClickListener() {
                            // Rating records the status so the prompt never returns, then opens
                            // the store. "Not now" stores the current counter, which postpones the
                            // prompt by three more steps.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPref.updateRateUsStatus(AlertDialogModule.this);

                                Utilities.takeUserToTheStore(AlertDialogModule.this);
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.not_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                updateRateUsCounter();
                            }
                        }
                );
        AlertDialog rateUsDialog = builder.create();

        if (!isFinishing()) {
            rateUsDialog.show();
        }

        // The message view is looked up after show() so that it can be centered.
        TextView message = rateUsDialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }

    private void updateProgressDialog(final ProgressUpdateTask task, final ProgressInfo info) {
        // Updates are dropped while there is no dialog or task. mHandler must already exist, since
        // onCreate sets it. Tasks that read nothing from info may pass null.
        if (progressDialog == null || task == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (task) {
                        case ON_PROCESS_FINISHED:
                            progressDialog.onProcessFinished(
                                info.isSuccessful(),
                                info.getMessage()
                            );
                            // The wake lock taken at run start is released once the result is
                            // shown, or in FORCE_COLSE_DIALOG when the dialog is force-closed.
                            releaseWakeLock();
                            break;
                        case UPDATE_TITLE:
                            progressDialog.setTitle(info.getTitle());
                            break;
                        case UPDATE_MESSAGE:
                            progressDialog.setMessage(info.getMessage());
                            break;
                        case UPDATE_PROGRESS:
                            progressDialog.updateProgress(info.getProgress());
                            break;
                        case SHOW_ERROR_MESSAGE:
                            progressDialog.onError(info.getMessage());
                            break;
                        case PUBLISH_COMPRESSION_RESULT:
                            progressDialog.onPublishCompressionResult(
                                info.getCompressionResult()
                            );
                            break;
                        case HIDE_AD_HOLDER:
                            progressDialog.setNativeAdHolderVisibility(View.GONE);
                            progressDialog.setTitleVisibility(View.VISIBLE);
                            break;
                        case FORCE_COLSE_DIALOG:
                            progressDialog.closeDialog();
                            releaseWakeLock();
                            break;
                        case SHOW_VIDEO_SEEK_MESSAGE:
                            progressDialog.showVideoSeekMessage();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateRateUsCounter() {
        // Records the current counter as the rate-us baseline.
        SharedPref.updateRateUsCounter(this, MetaData.CURRENT_COUNTER);
    }

    private void updateRecentConversion() {
        // Records the "requested_for" processor type as the most recent conversion. It returns
        // without recording when that extra is missing.
        ProcessorsFactory.ProcessorType type =
                (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");

        if (type == null) {
            return;
        }

        SharedPref.updateRecentProcessorType(this, type);
    }
}

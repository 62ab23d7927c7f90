/*
 * Runs a multi-step FFmpeg job for one input file as a state machine held in the static fields
 * ProcessingState.currentState and nextState. process() resets both, builds one response handler
 * that every step shares, and starts a worker thread that polls every 100 ms; when nextState
 * differs from currentState and is not IDEAL, executeNextTask runs that step's Processor. Each
 * success callback calls updateNextTask to choose the following state, so steps run one at a time
 * until FINISHING_PROCESS or a failure sets nextState to IDEAL. Progress, failure and completion
 * go to the Context, which must implement MProcessListener.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.multithreading.Constants;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates the step processors; it delegates every FFmpeg run to a child Processor and only
 * holds the sequencing, progress mapping and cancel and failure bookkeeping.
 */
public class MProcessor implements Processor {
    /**
     * Temp file written by the audio-extraction step; it is deleted when CONVERTING_FILES starts.
     */
    private String extractedAudioPath;
    private FileFormatExtractor fileFormatExtractor;
    /**
     * Type used to choose the branch after info extraction; after audio extraction it becomes
     * AUDIO_CONVERTER, while mProcessorType keeps the type passed to process().
     */
    private ProcessorsFactory.ProcessorType currentProcessorType;

    /*******************************
     *          PROGRESS
     *******************************/
    private double progressImpact;
    /**
     * In milliseconds, the same unit as inputFileDuration, which it is copied from.
     */
    private long processingFileDuration;

    private int progressOffset;
    /**
     * Highest overall percent reported so far from "time=" lines, so that bar never moves
     * backwards within a run.
     */
    private int donePercent;

    /**
     * Counts successful chunk conversions; merging starts only when it equals
     * Constants.numberOfThreads.
     */
    private int successCounter = 0;

    /**
     * Volatile because the worker thread and updateProgress read it while cancelConversion clears
     * it from another thread.
     */
    private volatile boolean running;

    /********************************
     *          Viewer
     ********************************/
    private Handler mHandler;
    private MProcessListener listener;
    private Context context;
    private ExecuteBinaryResponseHandler responseHandler;
    private boolean processCanceledByUser;
    /**
     * Set once a failure has been reported, so a second failure callback does not notify the
     * listener again.
     */
    private boolean handledProcessFailure;

    /**
     * Input length in milliseconds; fileDuration holds the same length in whole seconds.
     */
    private long inputFileDuration;
    private ProcessorsFactory.ProcessorType mProcessorType;
    private long fileDuration;
    /**
     * Length of one split chunk in milliseconds, used as the progress base while chunks are
     * converted.
     */
    private long splittedFileDuration;
    private ProcessingInfo mProcessingInfo;
    private int totalDoneParcent;
    private Processor processor;

    public MProcessor(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.context = context;
    }
    /**
     * Builds one temp path per thread, for example TEMP_DIR + "output002" + ".mp3" for i = 2;
     * splitter output and converter input must agree on these names, and the count follows the
     * current Constants.numberOfThreads.
     */
    private ArrayList<String> getFileList(String name, String outputFormat) {
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < Constants.numberOfThreads; i++) {
            String outputPath = MetaData.TEMP_DIR + name + String.format("%03d", i) + outputFormat;
            files.add(outputPath);
        }
        return files;
    }

    /**
     * Turns an FFmpeg progress line into an overall percent: the elapsed time over
     * processingFileDuration gives the step fraction, which is scaled by progressImpact and
     * shifted by progressOffset.
     */
    private void calculateAndUpdateProgress(String s) {
        if (s.toLowerCase().contains("time=")) {

            try {
                String key = "time=";
                // The time value runs from just after the first "time=" up to the first space
                // after the last "time=".
                int startingIndex = s.indexOf(key) + key.length();
                int endingIndex = s.indexOf(' ', s.lastIndexOf(key) + 1);

                String time = s.substring(startingIndex, endingIndex);
                long duration = Utilities.getDuration(time);

                // Example: with the parsed time equal to half of processingFileDuration,
                // stepPercent is 50, and with offset 5 and impact 90 the overall percent is 5 + 45
                // = 50.
                double stepPercent = Math.min(((double) duration / processingFileDuration), 100) * 100;
                int percent = progressOffset + (int) ((stepPercent / 100) * (progressImpact));

                // Clamped to be non-decreasing and at most 100 before reporting.
                donePercent = Math.max(donePercent, percent);
                donePercent = Math.min(100, donePercent);

                updateProgress(donePercent);

                memoryUsage();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Lines without "time=" must be a plain integer of processed time; anything else
            // throws NumberFormatException here, outside the try.
            int processedTime = Integer.parseInt(s);
            double percent = Math.min((double) processedTime / processingFileDuration, 100) * 100;
            // This branch clamps to 0–100 but does not feed donePercent, so it can report a value
            // lower than an earlier one.
            int progressPercent = Math.max(0, Math.min(100, progressOffset + (int) ((percent / 100) * (progressImpact))));
            updateProgress(progressPercent);

            memoryUsage();
        }
    }

    /**
     * Asks the listener for an ad only when the step about to run is merging or direct conversion.
     */
    private void checkAndShowAdOnProgress(ProcessingState.State state) {
        switch (state) {
            case MERGING_FILES:
            case DIRECT_CONVERSION:
                if (listener != null) {
                    listener.showAdOnDialog();
                }
                break;
        }
    }

    /**
     * Starts one conversion per split chunk, pairing splitted NNN with output NNN by index; each
     * chunk's success comes back through updateNextTask, which counts them.
     */
    private void convertToDesiredFormat() {
        processor = getConverter();

        ArrayList<String> files = getSplittedFileList();
        ArrayList<String> outputFiles = getOutputFileList();

        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            String outputFile = outputFiles.get(i);

            processor.process(new ProcessingInfo(file, outputFile,
                    mProcessingInfo.getBitrate(),
                    mProcessingInfo.getQuality(),
                    mProcessingInfo.getVideoScale(),
                    mProcessingInfo.getEncodingType()));
        }
    }

    private void copyAudioFromVideo() {
        processor = new AudioExtractorFromVideo(context, responseHandler);
        processor.process(new ProcessingInfo(mProcessingInfo.getInputFilePath(), mProcessingInfo.getOutputFilePath()));
    }

    /**
     * Runs on the worker thread; it first marks nextState as current so the poll loop does not
     * start the same step twice, then sets the progress slice and launches the step.
     */
    private void executeNextTask() {
        ProcessingState.currentState = ProcessingState.nextState;
        switch (ProcessingState.nextState) {
            case EXTRACTING_INFO:
                // Info extraction only gets a 1% slice starting at 0.
                updateProgressOffset(0, 1, inputFileDuration);
                extractInformation();
                break;
            case EXTRACTING_AUDIO_FROM_VIDEO:
                extractAudioFromVideo();
                break;
            case COPYING_AUDIO_FROM_VIDEO:
                // A stream copy is the whole job, so it takes the full 0–100 range.
                updateProgressOffset(0, 100, inputFileDuration);
                copyAudioFromVideo();
                break;
            case SPLITTING_FILE:
                updateProgressOffset(0, 5, inputFileDuration);
                // getSplittedFileDuration also sets Constants.numberOfThreads, which the later
                // chunk lists and success count rely on.
                splitAudio(mProcessingInfo.getInputFilePath(), MetaData.TEMP_DIR, getSplittedFileDuration((int) fileDuration));
                break;
            case CONVERTING_FILES:
                Utilities.deleteFile(extractedAudioPath);
                // Chunks get the 5–95 range and are measured against one chunk's length, not the
                // whole file.
                updateProgressOffset(5, 90, splittedFileDuration);
                convertToDesiredFormat();
                break;
            case MERGING_FILES:
                updateProgressOffset(95, 5, inputFileDuration);
                // Split inputs are no longer needed once all chunks are converted.
                Utilities.deleteFiles(getSplittedFileList());
                margeFiles();
                break;
            case FINISHING_PROCESS:
                Utilities.deleteFiles(getOutputFileList());
                Utilities.deleteFile(Constants.tempFilePath);
                onProcessComplete();
                // Finishing runs no FFmpeg command, so no success callback arrives; the state is
                // advanced here directly, which leads to IDEAL and ends the worker loop.
                updateNextTask();
                break;
            case DIRECT_CONVERSION:
                Log.d("MAHFUJ_FFMPEG", "--------------< DIRECT_CONVERSION >--------------");
                updateProgressOffset(5, 95, inputFileDuration);
                makeDirectConversion();
                break;
        }
    }

    /**
     * Writes the audio track to TEMP_DIR + "extracted" + input extension; updateNextTask rebuilds
     * the same path, so both must use getInputFormat at the same point.
     */
    private void extractAudioFromVideo() {
        processor = new AudioExtractorFromVideo(context, responseHandler);
        processor.process(new ProcessingInfo(mProcessingInfo.getInputFilePath(), MetaData.TEMP_DIR + "extracted" + getInputFormat()));
    }

    private void extractInformation() {
        this.extractFileFormat(mProcessingInfo.getInputFilePath());
    }

    /**
     * Uses the original mProcessorType; anything other than VIDEO_CONVERTER gets an
     * AudioConverter.
     */
    private Processor getConverter() {
        switch (mProcessorType) {
            case VIDEO_CONVERTER:
                return new VideoConverter(context, responseHandler);
            case AUDIO_CONVERTER:
            default:
                return new AudioConverter(context, responseHandler);
        }
    }

    private ArrayList<String> getOutputFileList() {
        return getFileList("output", getOutputFormat());
    }

    /**
     * Picks the thread count and chunk length. Below or at Constants.splitingThreshold seconds one
     * chunk covers the whole file; above it, for instance 600 s with 4 threads, each chunk is 151
     * s (150 + 1), stored as 151000 ms. The extra second keeps integer division from dropping the
     * tail.
     */
    private int getSplittedFileDuration(int fileDurationInSeconds) {
        if (fileDurationInSeconds <= Constants.splitingThreshold) {
            Constants.numberOfThreads = Constants.minNumberOfThreads;
            splittedFileDuration = inputFileDuration;
        } else {
            Constants.numberOfThreads = Constants.maxNumberOfThreads;
            splittedFileDuration = TimeUnit.SECONDS.toMillis(((fileDurationInSeconds / Constants.numberOfThreads) + 1));
            fileDurationInSeconds = fileDurationInSeconds / Constants.numberOfThreads;
        }
        return fileDurationInSeconds + 1;
    }

    private ArrayList<String> getSplittedFileList() {
        return getFileList("splitted", getInputFormat());
    }

    /**
     * Runs on the main thread via sendTaskToMainThread; the cancel flag is passed on, then reset
     * for the next failure.
     */
    private void handleProcessFailure(String message) {
        listener.dismissMProgressDialog();
        listener.onMProcessFailed(processCanceledByUser, message);
        processCanceledByUser = false;
    }

    /**
     * Converts the whole input in one FFmpeg run using the processor the factory returns for the
     * requested type.
     */
    private void makeDirectConversion() {
        Log.d("MAHFUJ_FFMPEG", "--------------<< make direct conversion called >>--------------");
        ProcessorsFactory processorsFactory = new ProcessorsFactory(context, responseHandler);
        processor = processorsFactory.getProcessor(mProcessingInfo.getProcessorType());
        processor.process(new ProcessingInfo(mProcessingInfo.getInputFilePath(), mProcessingInfo.getOutputFilePath(),
                mProcessingInfo.getBitrate(), mProcessingInfo.getQuality(),
                mProcessingInfo.getVideoScale(), mProcessingInfo.getEncodingType()));
    }

    private void margeFiles() {
        ArrayList<String> files = getOutputFileList();

        processor = new FileMerger(context, responseHandler);
        processor.process(new ProcessingInfo(files, mProcessingInfo.getOutputFilePath()));

    }

    private void memoryUsage() {
        final Runtime runtime = Runtime.getRuntime();
        long mUsedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long mMaxMemory = runtime.maxMemory() / 1048576L;
    }

    /**
     * Returns true, so after info extraction the non-video-to-audio path goes to
     * DIRECT_CONVERSION.
     */
    private boolean needDirectConversion() {
        return true;
    }

    private void onProcessComplete() {
        sendTaskToMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onMProcessFinished();
            }
        });
    }

    /**
     * Synchronized with the handledProcessFailure check so concurrent failure callbacks report
     * only once.
     */
    private synchronized void onProcessFailed(final String message) {

        if (handledProcessFailure) return; // only execute if process failed was not handled.
        try {
            // A failure arriving while running is already false means cancelConversion ran first,
            // so it is reported as a user cancel.
            if (!running) processCanceledByUser = true;
            // Stops the worker loop and the active child processor before the failure is reported.
            cancelConversion();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        updateCurrentProcessingState(ProcessingStatus.IDEAL);
        if (!handledProcessFailure) {
            handledProcessFailure = true;
            sendTaskToMainThread(new Runnable() {
                @Override
                public void run() {
                    handleProcessFailure(message);
                }
            });
        }
        // Temporary files are cleared on every handled failure, whether or not the user cancelled.
        FileHandler.deleteTemporaryFile();
    }

    /**
     * Must be called after listener, mHandler and the response handler are set up, since the first
     * step uses them.
     */
    private void process() {
        listener.showMProgressDialog();
        updateCurrentProcessingState(ProcessingStatus.PROCESSING);


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        // A step starts only on a state change; while a step runs, currentState
                        // equals nextState and the loop just sleeps.
                        if (ProcessingState.currentState != ProcessingState.nextState
                                && ProcessingState.nextState != ProcessingState.State.IDEAL) {
                            executeNextTask();
                        } else {
                            if (ProcessingState.nextState == ProcessingState.State.IDEAL) {
                                return;
                            }
                        }
                        sleep(100);
                    }

                } catch (Exception | OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * mHandler was created in process(), so posts run on the thread that called process().
     */
    private void sendTaskToMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * One handler instance is passed to every step processor, so its callbacks always refer to
     * whatever ProcessingState.currentState is at that moment.
     */
    private void setupResponseHandler() {
        responseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                if (ProcessingState.currentState != ProcessingState.State.EXTRACTING_INFO) {
                    // Setting nextState to IDEAL first makes the worker loop exit on its next
                    // poll.
                    ProcessingState.nextState = ProcessingState.State.IDEAL;
                    onProcessFailed(s);
                } else {
                    // a failure while extracting info is not fatal: take the extracted duration and go on
                    updateFileDuration();
                    updateNextTask();
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onProgress(String line) {
                super.onProgress(line);
                calculateAndUpdateProgress(line);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String message) {
                super.onSuccess(message);
                // Every step that ends in success moves the state machine forward from here.
                updateNextTask();

            }
        };
    }

    private void showToast(final String message) {
        Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
    }

    private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void updateCurrentProcessingState(ProcessingStatus status) {
        if (listener != null) {
            listener.updateMProcessingState(status);
        }
    }

    /**
     * Takes the duration from the format extractor and refreshes all three duration fields,
     * milliseconds and seconds.
     */
    private void updateFileDuration() {
        inputFileDuration = fileFormatExtractor.getFileDuration();
        fileDuration = TimeUnit.MILLISECONDS.toSeconds(inputFileDuration);
        processingFileDuration = inputFileDuration;
    }


    /**
     * Computes the next state from currentState; the worker loop picks it up. Steps that should
     * not advance yet return early without changing nextState.
     */
    private void updateNextTask() {
        ProcessingState.State nextState = null;
        switch (ProcessingState.currentState) {
            case EXTRACTING_INFO:
                switch (currentProcessorType) {
                    case VIDEO_TO_AUDIO:
                        String fileFormat = fileFormatExtractor.getFileFormat();
                        String outputFormat = mProcessingInfo.getOutputFormat();
                        // Copying is chosen when the audio stream already matches the requested
                        // format, or when AAC goes into an m4a output; otherwise the audio is
                        // extracted and then converted.
                        if ((fileFormat != null && fileFormat.equalsIgnoreCase(outputFormat))
                                || (fileFormat != null && fileFormat.equalsIgnoreCase("aac") && outputFormat.equalsIgnoreCase("m4a"))) {
                            nextState = ProcessingState.State.COPYING_AUDIO_FROM_VIDEO;
                        } else {
                            nextState = ProcessingState.State.EXTRACTING_AUDIO_FROM_VIDEO;
                        }
                        break;
                    default:
                        if (needDirectConversion()) {
                            nextState = ProcessingState.State.DIRECT_CONVERSION;
                        } else {
                            nextState = ProcessingState.State.SPLITTING_FILE;
                        }
                        break;
                }
                ProcessingState.nextState = nextState;
                checkAndShowAdOnProgress(ProcessingState.nextState);
                return;
            case EXTRACTING_AUDIO_FROM_VIDEO:
                // The extracted file goes through info extraction again as plain audio, and this
                // time the default branch chooses direct conversion.
                currentProcessorType = ProcessorsFactory.ProcessorType.AUDIO_CONVERTER;
                extractedAudioPath = MetaData.TEMP_DIR + "extracted" + getInputFormat();
                mProcessingInfo.setInputFilePath(extractedAudioPath);
                nextState = ProcessingState.State.EXTRACTING_INFO;
                break;
            case SPLITTING_FILE:
                nextState = ProcessingState.State.CONVERTING_FILES;
                break;
            case CONVERTING_FILES:
                successCounter++;
                // Each chunk sends its own success; only the last one moves on to merging.
                if (successCounter == Constants.numberOfThreads) {
                    nextState = ProcessingState.State.MERGING_FILES;
                } else {
                    checkAndShowAdOnProgress(ProcessingState.nextState);
                    return;
                }
                break;
            case MERGING_FILES:
            case DIRECT_CONVERSION:
            case COPYING_AUDIO_FROM_VIDEO:
                nextState = ProcessingState.State.FINISHING_PROCESS;
                break;
            case FINISHING_PROCESS:
                ProcessingState.nextState = ProcessingState.State.IDEAL;
                updateCurrentProcessingState(ProcessingStatus.IDEAL);
                checkAndShowAdOnProgress(ProcessingState.nextState);
                return;
            case CUT_AND_CONVERT_VIDEO:
                successCounter++;
                if (successCounter == Constants.numberOfThreads) {
                    nextState = ProcessingState.State.MERGING_FILES;
                } else {
                    checkAndShowAdOnProgress(ProcessingState.nextState);
                    return;
                }
                break;
            default:
                checkAndShowAdOnProgress(ProcessingState.nextState);
                return;
        }
        ProcessingState.nextState = nextState;
        checkAndShowAdOnProgress(ProcessingState.nextState);
    }

    /**
     * Values stay in effect until the next step sets its own slice.
     */
    private void updateProgressOffset(int progressOffset, double progressImpact, long processingFileDuration) {
        this.progressOffset = progressOffset;
        this.progressImpact = progressImpact;
        this.processingFileDuration = processingFileDuration;
    }

    /**
     * Clearing running ends the worker loop within about one poll interval and also makes any
     * later updateProgress call cancel again.
     */
    @Override
    public void cancelConversion() {
        running = false;
        if (processor != null) {
            processor.cancelConversion();
        }
        updateCurrentProcessingState(ProcessingStatus.IDEAL);
    }

    /**
     * Creates a new extractor each time; getInputFormat and updateFileDuration read its results
     * afterwards.
     */
    public void extractFileFormat(String filePath) {
        fileFormatExtractor = new FileFormatExtractor(context, responseHandler);
        fileFormatExtractor.process(new ProcessingInfo(filePath, mProcessingInfo.getDuration()));
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {

        return new String[0];
    }

    /**
     * Returns an extension with a leading dot. For VIDEO_CONVERTER, or when the extractor found no
     * format, it comes from the input path's last '.'; a path with no '.' throws there.
     */
    public String getInputFormat() {
        String fileFormat = null;
        String inputFilePath = mProcessingInfo.getInputFilePath();
        if (mProcessorType != ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            fileFormat = fileFormatExtractor.getFileFormat();
        }
        if (fileFormat != null && fileFormat.equals("aac")) {
            fileFormat = "aac";
        }
        if (fileFormat == null) {
            fileFormat = inputFilePath.substring(inputFilePath.lastIndexOf('.'), inputFilePath.length());
        } else {
            fileFormat = "." + fileFormat;
        }
        return fileFormat;
    }

    /**
     * For example "/x/song.mp3" gives ".mp3".
     */
    public String getOutputFormat() {
        String outputFilePath = mProcessingInfo.getOutputFilePath();
        return outputFilePath.substring(outputFilePath.lastIndexOf('.'), outputFilePath.length());
    }

    /**
     * Entry point; it resets the per-run fields and states and must be called on a thread with a
     * Looper, because new Handler() binds to the calling thread.
     */
    @Override
    public void process(ProcessingInfo processingInfo) {
        mProcessingInfo = processingInfo;
        currentProcessorType = processingInfo.getProcessorType();
        mProcessorType = currentProcessorType;
        fileDuration = TimeUnit.MILLISECONDS.toSeconds(processingInfo.getDuration());
        inputFileDuration = processingInfo.getDuration();

        // Throws ClassCastException unless the Context implements MProcessListener.
        listener = (MProcessListener) context;
        mHandler = new Handler();
        running = true;

        donePercent = 0;

        // currentState IDEAL with nextState EXTRACTING_INFO gives the poll loop the difference it
        // needs to start the first step.
        ProcessingState.nextState = ProcessingState.State.EXTRACTING_INFO;
        ProcessingState.currentState = ProcessingState.State.IDEAL;

        setupResponseHandler();

        process();
    }

    /**
     * The processor type is passed so the splitter can apply type-specific options.
     */
    public void splitAudio(String inputPath, String outputFolder, int splitDuration) {
        processor = new FileSplitter(context, responseHandler);
        processor.process(new ProcessingInfo(inputPath, outputFolder, getInputFormat(), splitDuration, mProcessorType));
    }

    /**
     * Used as a cancellation check too: once running is false, any late progress cancels the
     * current processor again.
     */
    public void updateProgress(int percent) {
        if (running) {
            listener.updateMWorkProgress(percent);
        } else {
            if (processor != null) {
                processor.cancelConversion();
            }
        }
    }

    /**
     * Callbacks for the UI; failure and finish arrive via the main-thread handler, while progress,
     * state and ad requests are called from whichever thread delivers them.
     */
    public interface MProcessListener {
        void dismissMProgressDialog();

        void onMProcessFailed(boolean processCanceledByUser, String message);

        void onMProcessFinished();

        /*******************************
         *      ProgressDialog
         *******************************/
        void showMProgressDialog();

        void showAdOnDialog();

        void updateMProcessingState(ProcessingStatus state);

        void updateMWorkProgress(int progress);
    }
}

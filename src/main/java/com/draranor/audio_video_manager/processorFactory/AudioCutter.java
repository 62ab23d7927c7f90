package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * Keeps the range from the start time to the end time of an audio file, both absolute positions
 * in seconds such as "12.75". The stream is copied, so the output keeps the input's codec and the
 * pieces of a trim can be joined by FileMerger.
 */
public class AudioCutter extends SharedMethods implements Processor {

    public AudioCutter(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String cmd = "-y -hide_banner -i INPUT_FILE_PATH -ss START_TIME -to END_TIME " +
                "-vn -acodec copy OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "START_TIME", processingInfo.getStartTime());
        replaceSubsting(command, "END_TIME", processingInfo.getEndTime());
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("AUDIO_CUTTER_COMMAND", command);
        return command;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        getWritePermission(context);
        if (isValidFile(processingInfo.getInputFilePath())) {
            executeCommand(generateProcessingCommand(processingInfo));
        }
    }
}

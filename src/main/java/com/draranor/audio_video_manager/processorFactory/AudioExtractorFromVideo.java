/*
 * Builds a stream-copy ffmpeg command for one video and runs it through the SharedMethods helpers:
 * process checks the input, then generateProcessingCommand turns the template into an argument
 * array.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * Copies a video's default audio stream unchanged into the output file. A video without audio
 * fails with ffmpeg's "does not contain any stream".
 */
public class AudioExtractorFromVideo extends SharedMethods implements Processor {

    public AudioExtractorFromVideo(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        // -vn, -sn and -dn drop the video, subtitle and data streams, and -y overwrites an
        // existing output, so only the audio is copied.
        String cmd = "-y -hide_banner -i INPUT_FILE_PATH -vn -sn -dn -acodec copy OUTPUT_FILE_PATH";
        // The template is split before the paths go in, so a path with spaces stays one argument.
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("AUDIO_EXTRACTION_COMMAND", command);
        return command;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        getWritePermission(context);
        // When the input is not valid, nothing is run here.
        if (isValidFile(processingInfo.getInputFilePath())) {
            executeCommand(generateProcessingCommand(processingInfo));
        }
    }
}

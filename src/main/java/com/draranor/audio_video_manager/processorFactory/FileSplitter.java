/*
 * Builds and runs an ffmpeg command that cuts one input into consecutive pieces of the split
 * duration without re-encoding. Placeholders in a fixed template are replaced token by token. The
 * command runs only when the input passes isValidFile.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * Splits a file by stream copy into pieces of the split duration (seconds), written as
 * <output folder>splitted000<input format>, splitted001..., the names MProcessor expects.
 */
public class FileSplitter extends SharedMethods implements Processor {

    public FileSplitter(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        // With -c copy the streams are not re-encoded, so the segment muxer can only cut near
        // keyframes and pieces may run slightly longer than the split duration. -reset_timestamps
        // 1 makes each piece's timestamps start near zero.
        String cmd = "-y -hide_banner -i INPUT_FILE_PATH -f segment -segment_time SPLIT_DURATION " +
                "-reset_timestamps 1 -c copy OUTPUT_FILE_PATH";
        // The template is split before the paths are inserted, so an input or output path that
        // contains spaces still stays one argument.
        String[] command = cmd.split(" ");
        replaceSubsting(command, "SPLIT_DURATION", String.valueOf(processingInfo.getSplitDuration()));
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        // The output path is used as a folder prefix, and the input format must carry its dot. For
        // example "/x/.temp/" and ".mp3" give "/x/.temp/splitted%03d.mp3", which the muxer numbers
        // splitted000.mp3, splitted001.mp3 and so on.
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath()
                + "splitted%03d" + processingInfo.getInputFormat());
        visualizeCommandInLog("FILE_SPLITTER_COMMAND", command);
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

package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.multithreading.Constants;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Joins files into one. Pieces the app cut from one source (same format) are joined by stream
 * copy through a concat list; arbitrary audio files are decoded, joined and encoded to the output
 * path's format.
 */
public class FileMerger extends SharedMethods implements Processor {

    public FileMerger(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /**
     * Writes the inputs to the concat list at Constants.tempFilePath and copies their streams.
     */
    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        try (FileWriter writer = new FileWriter(Constants.tempFilePath)) {
            for (String path : processingInfo.getInputFilePaths()) {
                writer.write("file '" + path.replace("'", "'\\''") + "'\n");
            }
        } catch (IOException e) {
            // ffmpeg then reports the missing list as a failure
            e.printStackTrace();
        }
        String cmd = "-y -hide_banner -f concat -safe 0 -i INPUT_FILE_PATH -c copy OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", Constants.tempFilePath);
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("FILE_MERGER_COMMAND", command);
        return command;
    }

    /**
     * Audio files of any format: "[0:a:0][1:a:0]...concat=n=N:v=0:a=1[a]", encoded by the output
     * extension.
     */
    private String[] generateMergeCommand(ArrayList<String> paths, String outputPath) {
        String cmd = "-y -hide_banner";
        String filter = "";
        for (int index = 0; index < paths.size(); index++) {
            cmd += " -i INPUT_FILE_PATH";
            filter += "[" + index + ":a:0]";
        }
        filter += "concat=n=" + paths.size() + ":v=0:a=1[a]";
        String ext = outputPath.substring(outputPath.lastIndexOf('.') + 1, outputPath.length());
        cmd += " -filter_complex " + filter + " -map [a] "
                + AudioConverter.getAudioCodec(getAudioFormat(ext)) + "OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        for (String path : paths) {
            replaceSubsting(command, "INPUT_FILE_PATH", path);
        }
        replaceSubsting(command, "OUTPUT_FILE_PATH", outputPath);
        visualizeCommandInLog("AUDIO_MERGER_COMMAND", command);
        return command;
    }

    private boolean areValidFiles(ArrayList<String> paths) {
        for (String path : paths) {
            if (!isValidFile(path)) return false;
        }
        return true;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        getWritePermission(context);
        if (areValidFiles(processingInfo.getInputFilePaths())) {
            executeCommand(generateProcessingCommand(processingInfo));
        }
    }

    public void process(ArrayList<String> paths, String outputPath, ProcessorsFactory.ProcessorType processorType) {
        getWritePermission(context);
        if (areValidFiles(paths)) {
            executeCommand(generateMergeCommand(paths, outputPath));
        }
    }
}

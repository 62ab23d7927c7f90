package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes a media file with "ffmpeg -i" and reads duration, bitrate, audio codec and resolution
 * from its console output. ffmpeg exits with an error when no output is given, so the result
 * always arrives through the handler's onFailure, with the getters already filled. The handler
 * may be null.
 */
public class FileFormatExtractor extends SharedMethods implements Processor {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)");
    private static final Pattern BITRATE = Pattern.compile("(\\d+) kb/s");
    private static final Pattern FILE_BITRATE = Pattern.compile("bitrate: (\\d+) kb/s");
    private static final Pattern RESOLUTION = Pattern.compile(", (\\d+)x(\\d+)");

    private ExecuteBinaryResponseHandler responseHandler;
    private long defaultDuration;
    private String infoMsg = "";

    public FileFormatExtractor(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, null);
        this.responseHandler = responseHandler;
        updateResponseListener(new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                onResult(message);
            }

            @Override
            public void onFailure(String message) {
                onResult(message);
            }
        });
    }

    private void onResult(String message) {
        infoMsg = message;
        if (responseHandler != null) {
            responseHandler.onFailure(message);
        }
    }

    /**
     * The first stream line of the kind, e.g. "Audio:", or "" when there is none.
     */
    private String getStreamLine(String kind) {
        for (String line : infoMsg.split("\n")) {
            if (line.trim().startsWith("Stream #") && line.contains(kind)) return line;
        }
        return "";
    }

    /**
     * In milliseconds; the duration given to process() while unknown.
     */
    public long getFileDuration() {
        Matcher matcher = DURATION.matcher(infoMsg);
        if (!matcher.find()) return defaultDuration;
        return Long.parseLong(matcher.group(1)) * 3600000 + Long.parseLong(matcher.group(2)) * 60000
                + Long.parseLong(matcher.group(3)) * 1000
                + Math.round(Double.parseDouble("0." + matcher.group(4)) * 1000);
    }

    /**
     * In kbps: the audio stream's, else the whole file's, else 0.
     */
    public int getAudioBitRate() {
        Matcher matcher = BITRATE.matcher(getStreamLine("Audio:"));
        if (!matcher.find()) {
            matcher = FILE_BITRATE.matcher(infoMsg);
            if (!matcher.find()) return 0;
        }
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * The audio codec as a file extension without the dot (vorbis and opus give "ogg", pcm gives
     * "wav"), or null for another codec or no audio.
     */
    public String getFileFormat() {
        String line = getStreamLine("Audio:");
        if (line.isEmpty()) return null;
        String codec = line.substring(line.indexOf("Audio:") + 6).trim().split("[ ,]")[0];
        switch (codec) {
            case "mp3":
            case "aac":
            case "ac3":
            case "flac":
                return codec;
            case "vorbis":
            case "opus":
                return "ogg";
            case "amr_nb":
            case "amr_wb":
                return "amr";
            default:
                return codec.startsWith("pcm_") ? "wav" : null;
        }
    }

    public String getInfoMsg() {
        return infoMsg;
    }

    /**
     * {width, height} of the first video stream, {"0", "0"} without one.
     */
    public String[] getVideoResolution() {
        Matcher matcher = RESOLUTION.matcher(getStreamLine("Video:"));
        if (!matcher.find()) return new String[]{"0", "0"};
        return new String[]{matcher.group(1), matcher.group(2)};
    }

    public boolean hasAudio() {
        return !getStreamLine("Audio:").isEmpty();
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String cmd = "-hide_banner -i INPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        visualizeCommandInLog("FILE_INFO_COMMAND", command);
        return command;
    }

    /**
     * Runs even for a missing file, so the caller always gets its onFailure.
     */
    @Override
    public void process(ProcessingInfo processingInfo) {
        defaultDuration = processingInfo.getDuration();
        executeCommand(generateProcessingCommand(processingInfo));
    }
}

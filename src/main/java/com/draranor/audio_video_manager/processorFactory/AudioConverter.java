package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * Converts an audio file (or the audio of a video) to the format of the output path's extension,
 * with default settings (SIMPLE), a constant bitrate (CBR) or a quality from 0 = high to 9 = low
 * (VBR).
 */
public class AudioConverter extends SharedMethods implements Processor {

    // VBR bitrates in kbps for encoders without a quality scale, indexed by quality 0-9
    private static final int[] VBR_BITRATES = {320, 256, 224, 192, 160, 128, 112, 96, 80, 64};

    public AudioConverter(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    /**
     * The encoder option for an output format, ending with a space. WAV and FLAC give an empty
     * string, leaving the encoder to ffmpeg.
     */
    static String getAudioCodec(FileFormat format) {
        switch (format) {
            case MP3:
                return "-acodec libmp3lame ";
            case AAC:
            case M4A:
            case MP4:
                return "-c:a aac ";
            case AC3:
                return "-acodec ac3 ";
            case OGG:
                return "-acodec libvorbis ";
            default:
                return "";
        }
    }

    /**
     * CBR gives "-b:a <bitrate>k". VBR uses the LAME scale for mp3 as it is, the vorbis scale
     * reversed for ogg, and a bitrate picked from the quality for the other encoders. Lossless
     * formats take no rate.
     */
    private String getRate(ProcessingInfo processingInfo, FileFormat format) {
        if (format == FileFormat.WAV || format == FileFormat.FLAC) return "";
        switch (processingInfo.getEncodingType()) {
            case CBR:
                return "-b:a " + processingInfo.getBitrate() + "k ";
            case VBR:
                int quality = Integer.parseInt(processingInfo.getQuality());
                if (format == FileFormat.MP3) return "-q:a " + quality + " ";
                if (format == FileFormat.OGG) return "-q:a " + (10 - quality) + " ";
                return "-b:a " + VBR_BITRATES[quality] + "k ";
            default:
                return "";
        }
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String ext = processingInfo.getOutputFilePath().substring(processingInfo.getOutputFilePath().
                lastIndexOf('.') + 1, processingInfo.getOutputFilePath().length());
        FileFormat format = getAudioFormat(ext);
        String cmd = "-y -hide_banner -i INPUT_FILE_PATH -vn " + getAudioCodec(format)
                + getRate(processingInfo, format) + "OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("AUDIO_CONVERSION_COMMAND", command);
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

/*
 * Builds ffmpeg argument arrays that convert a video to another container or compress it to a
 * target height, then runs them through the inherited executor. generateProcessingCommand picks
 * convertVideo or compressVideo by encoding type. Each of those fills a template string with
 * placeholder words, splits it on spaces, then swaps the placeholders for real paths and sizes.
 * Formats come from file-name extensions, and the probe text from getFileInfoMsg decides the audio
 * handling. process builds the command first and executes it only when the input file passes
 * isValidFile.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.VideoConversionHelper;

public class VideoConverter extends SharedMethods implements Processor {

    public VideoConverter(Context context, ExecuteBinaryResponseHandler responseHandler){
        super(context, responseHandler);
    }

    /**
     * Returns an audio encoder option only when the first Audio line of the probe text mentions
     * amr, chosen by output container; an mp4 target, for example, gives "-acodec aac ". Otherwise
     * it returns the empty string, so no audio option is added. Each result ends with a space
     * because compressVideo appends the next token straight after it.
     */
    private String getAudioCodec(ProcessingInfo processingInfo) {
        String audioCodecString = "";
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole path
        // is used.
        String ext = processingInfo.getOutputFilePath().substring(processingInfo.getOutputFilePath().
                lastIndexOf('.') + 1, processingInfo.getOutputFilePath().length());
        String msg = processingInfo.getFileInfoMsg();
        boolean isAmrCodec = false;
        FileFormat fileFormat = getVideoFormat(ext);
        String audioDescription = "";
        try {
            // Takes the text from just past the first "Audio:" to the end of that line. A null
            // message, or a missing marker or line end, can throw here, which leaves the
            // description empty and returns no codec.
            audioDescription = msg.substring(msg.indexOf("Audio:") + 6, msg.indexOf('\n',
                    msg.indexOf("Audio:")));
        } catch (Exception e) {
            //audio stream information not found
        }
        if (audioDescription.toLowerCase().contains("amr")) {// check for amr audio codec present
            isAmrCodec = true;
        } else {
            return audioCodecString;
        }

        if (fileFormat == null) {// check for file format correct
            return audioCodecString;
        }

        if (isAmrCodec) {// set audiocodec if format is supported
            // Containers without a case, such as WMV, fall through and get no audio option.
            switch (fileFormat) {
                case GP3:
                case AVI:
                case MOV:
                case MKV:
                case MP4:
                case M4V:
                case FLV:
                    audioCodecString = "-acodec aac ";
                    break;

                case WEBM:
                    audioCodecString = "-acodec libvorbis ";
                    break;
                case MTS:
                case VOB:
                    audioCodecString = "-acodec ac3 ";
                    break;

                case MPG:
                case MPEG:
                    audioCodecString = "-acodec mp3 ";
                    break;
            }
        }

        return audioCodecString;
    }

    /**
     * Maps the output container to fixed format options. It returns a single space when the input
     * format is unknown or matches the output. Each string starts and ends with a space so it can
     * sit between two tokens of the command string.
     */
    private String getCodec(FileFormat inputFormat, FileFormat outputFormat) {
        String codec = " ";
        if(inputFormat == null ) return codec;
        if(inputFormat == outputFormat ) return codec;

        // VOB to WEBM is handled before the switch and returns only an audio channel-layout
        // filter.
        if (inputFormat == FileFormat.VOB && outputFormat == FileFormat.WEBM)
            return " -af aformat=channel_layouts=\"7.1|5.1|stereo\" ";

        // Output formats without a case, like MP4, keep the single-space default.
        switch (outputFormat) {
            case MPEG:
            case MPG:
                codec = " -f dvd ";
                break;
            case FLV:
                codec = " -f flv -ar 44100 ";
                break;
            case WMV:
                codec = " -vcodec wmv2 ";
                break;
            case MTS:
                codec = " -vcodec libx264 -r 30000/1001 -b:v 21M -acodec ac3 ";
                break;
            case GP3:
                codec = " -vcodec h263 -acodec aac -ar 8000 -b:a 12.20k -ac 1 -s 176x144 ";
                break;
        }
        return codec;
    }

    /**
     * Gathers input and output formats, rotation, preset, bitrates and scales, and leaves the
     * choice of options to VideoConversionHelper.getCodecs. convertVideo concatenates the result
     * directly between the input and output placeholders, so the result needs its own leading and
     * trailing spaces.
     */
    private String getCodec(ProcessingInfo processingInfo) {
        String inputext = processingInfo.getInputFilePath().substring(processingInfo.getInputFilePath().
                lastIndexOf('.') + 1, processingInfo.getInputFilePath().length());
        String ext = processingInfo.getOutputFilePath().substring(processingInfo.getOutputFilePath().
                lastIndexOf('.') + 1, processingInfo.getOutputFilePath().length());
        String msg = processingInfo.getFileInfoMsg();
        FileFormat inputFileFormat = getVideoFormat(inputext);
        FileFormat outputFormat = getVideoFormat(ext);
        int rotation = getVideoRotation(processingInfo.getInputFilePath());
        String targetBitrate = processingInfo.getBitrate();
        return VideoConversionHelper.getCodecs(inputFileFormat,
                outputFormat, msg, rotation, processingInfo.getConversionPreset(),
                processingInfo.getOriginalAudioBitrate(), targetBitrate,
                processingInfo.getOriginalScale(), processingInfo.getVideoScale());
    }

    /**
     * Reads the rotation in degrees from metadata. Any failure, including a missing value that
     * Integer.parseInt rejects, is logged and 0 is returned.
     */
    private int getVideoRotation(String videoPath) {
        int rotation = 0;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(context, Uri.parse(videoPath));
            String value = metaRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Release sits in its own try, so a failure there is only logged and does not discard the
        // rotation already read.
        try {
            metaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    public String[] compressVideo(ProcessingInfo processingInfo){
        String cmd= "-y -hide_banner -i INPUT_FILE_PATH";
        // The output container decides the branch.
        String outputExtension = processingInfo.getOutputFilePath().
                substring(
                        processingInfo.getOutputFilePath().lastIndexOf('.') + 1,
                processingInfo.getOutputFilePath().length()
                );
        String originalAudioBitrate = processingInfo.getOriginalAudioBitrate();
        String newAudioBitrate = processingInfo.getBitrate();
        // True only when both bitrates are known and differ ignoring case; "128" to "64", for
        // example, adds "-b:a 64k". Equal or missing values add no audio bitrate option.
        boolean isNewAudioBitrateDiff = newAudioBitrate != null && originalAudioBitrate != null
                && !originalAudioBitrate.equalsIgnoreCase(newAudioBitrate);
        FileFormat fileFormat = getVideoFormat(outputExtension);
        // 3GP output forces its container, H.264 video and AAC audio, and sets stereo whenever the
        // audio bitrate changes. Other containers let ffmpeg infer the container from the
        // extension and swap the audio codec only for amr sources.
        if (fileFormat == FileFormat.GP3) {
            cmd += " -f 3gp -vcodec libx264 -acodec aac ";
            if (isNewAudioBitrateDiff) cmd += "-b:a " + newAudioBitrate + "k -ac 2 ";
            cmd += "-vf scale=WIDTH:HEIGHT OUTPUT_FILE_PATH";
        } else {
            cmd += " -vcodec libx264 -vf scale=WIDTH:HEIGHT ";
            cmd += getAudioCodec(processingInfo);
            if (isNewAudioBitrateDiff) cmd += "-b:a " + newAudioBitrate + "k ";
            cmd += "OUTPUT_FILE_PATH";
        }
        // Splitting before the placeholders are replaced keeps paths that contain spaces as single
        // arguments.
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "WIDTH", "-2"); //will manage the width accordingly
                                                //to keep the aspect ratio same
        replaceSubsting(command, "HEIGHT", processingInfo.getVideoScale());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_COMPRESSIOIN_COMMAND", command);
        return command;
    }

    public String[] convertVideo(ProcessingInfo processingInfo) {
        String cmd = "-y -hide_banner -i INPUT_FILE_PATH";
        cmd += getCodec(processingInfo) + "OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CONVERSION_COMMAND", command);
     return command;
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String[] command;
        // Encoding types other than CONVERT and COMPRESS yield an empty array, built without any
        // file check.
        switch (processingInfo.getEncodingType()){
            case CONVERT:
                 command = convertVideo(processingInfo);
                 break;
            case COMPRESS:
                command = compressVideo(processingInfo);
                break;
            default:
                command = new String[0];
                break;
        }
        return command;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        // The command is built before the file check and runs only when isValidFile accepts the
        // input path. Nothing is reported otherwise.
        String [] command  =generateProcessingCommand(processingInfo);
        getWritePermission(context); //TODO confirm the data is valid or not
        boolean isValid=isValidFile(processingInfo.getInputFilePath());
        if (isValid) executeCommand(command);
    }
}

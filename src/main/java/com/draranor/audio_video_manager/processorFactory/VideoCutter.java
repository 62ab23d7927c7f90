/*
 * Builds and runs ffmpeg commands that either keep one time range of a video or remove a range
 * from it. process reads the state on ProcessingInfo. CUTTING_FILE keeps a single range,
 * TRIMMING_FILE writes the parts before and after the range as two files, and any other state
 * copies the whole file. generateProcessingCommand picks stream copy when fast mode is on and
 * re-encoding otherwise, filling a space-split template with placeholders. process rewrites the
 * times, and may rewrite the preset, fast flag and output path, on the shared ProcessingInfo
 * before each build, and the builders read those values.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.VideoConversionHelper;

import java.util.Locale;

public class VideoCutter extends SharedMethods implements Processor {


    public VideoCutter(Context context, ExecuteBinaryResponseHandler responseHandler){
        super(context, responseHandler);
    }

    /**
     * Ten seconds in milliseconds; ranges this short or shorter are re-encoded instead of
     * stream-copied.
     */
    private long getMinFastCutDuration(){
        return 10 * 1000;

    }

    /**
     * Copies both streams of the whole input unchanged, with no seeking or length limit. process
     * uses it for states other than cutting and trimming.
     */
    public String[] generateCopyCommand(ProcessingInfo processingInfo){
        String cmd= "-y -hide_banner " +
                "-i INPUT_FILE_PATH -c:v copy " +
                "-c:a copy OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", command);
        return command;
    }

    // cuts by stream copy, without re-encoding
    private String[] getFastProcessingCommand(ProcessingInfo processingInfo) {
        // Here -ss follows -i, so the seek applies on the output side. -t takes a length, not an
        // end point, so END_TIME must already hold the segment duration.
        String cmd= "-y -hide_banner " +
                "-i INPUT_FILE_PATH -ss START_TIME " +
                "-t END_TIME -c:v copy -c:a copy OUTPUT_FILE_PATH";
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        replaceSubsting(command, "START_TIME", processingInfo.getStartTime());
        replaceSubsting(command, "END_TIME", processingInfo.getEndTime());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", command);
        return command;
    }

    private String[] getReEncodingCommand(ProcessingInfo processingInfo) {
        String inputext = processingInfo.getInputFilePath().substring(processingInfo.getInputFilePath().
                lastIndexOf('.') + 1, processingInfo.getInputFilePath().length());
        String ext = processingInfo.getOutputFilePath().substring(processingInfo.getOutputFilePath().
                lastIndexOf('.') + 1, processingInfo.getOutputFilePath().length());
        String msg = processingInfo.getFileInfoMsg();
        FileFormat inputFileFormat = getVideoFormat(inputext);
        FileFormat outputFormat = getVideoFormat(ext);

        boolean isTurboType = false;
        // A constant rotation of 90 is passed to the helper; the file's own metadata is not read
        // here.
        int rotation = 90;
        // A turbo or ultrafast preset marks a turbo cut. Any non-null preset is then replaced by
        // ultrafast before it reaches the helper, and a null preset stays null.
        if (processingInfo.getConversionPreset() != null) {
            if (processingInfo.getConversionPreset().equalsIgnoreCase("turbo") ||
                    processingInfo.getConversionPreset().equalsIgnoreCase("ultrafast")) {
                isTurboType = true;
            }
            processingInfo.setConversionPreset("ultrafast");
        }

        String targetBitrate = processingInfo.getBitrate();

        // Null scales pass no resizing values to the helper. trim strips outer spaces because the
        // format below already puts one on each side, which avoids empty elements after the split.
        String mainCodecsSection = VideoConversionHelper.getCodecs(inputFileFormat,
                outputFormat, msg, rotation, processingInfo.getConversionPreset(),
                processingInfo.getOriginalAudioBitrate(), targetBitrate,
                null, null).trim();

        // Turbo places -ss before -i so ffmpeg seeks in the input, giving "-ss START_TIME -i
        // INPUT_FILE_PATH". Otherwise -ss follows -i, as in "-i INPUT_FILE_PATH -ss START_TIME".
        String cmd=String.format(Locale.US,
                "-y -hide_banner%s" +
                        "-i INPUT_FILE_PATH%s" +
                        "-t END_TIME %s OUTPUT_FILE_PATH",
                isTurboType ? " -ss START_TIME " : " ",
                isTurboType ? " " : " -ss START_TIME ",
                mainCodecsSection
        );
        String[] command = cmd.split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        replaceSubsting(command, "START_TIME", processingInfo.getStartTime());
        replaceSubsting(command, "END_TIME", processingInfo.getEndTime());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", command);
        return command;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String[] command;
        if(processingInfo.isFastMode()){
            command = getFastProcessingCommand(processingInfo);
        } else {
            command = getReEncodingCommand(processingInfo);
        }
        return command;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        String[] command;
        getWritePermission(context);
        boolean isValid=isValidFile(processingInfo.getInputFilePath());
        if (isValid){
            // Start, end and cut duration must be millisecond counts here, or parseLong throws.
            // Start and end are then overwritten on ProcessingInfo with formatted strings.
            long startTime = Long.parseLong(processingInfo.getStartTime());
            long endTime = Long.parseLong(processingInfo.getEndTime());
            long cutDuration = Long.parseLong(processingInfo.getCutDuration());
            String startTimeString = Utils.getTimeFormatStringFromMiliseconds(startTime);
            String endTimeString = Utils.getTimeFormatStringFromMiliseconds(endTime);
            String cutDurationString = Utils.getTimeFormatStringFromMiliseconds(cutDuration);
            if(processingInfo.getProcessingState() == ProcessingState.State.CUTTING_FILE){
                // means need to cut the file to make the start
                // at beginning and end time at endTime - startTime

                if(cutDuration <= getMinFastCutDuration()){
                    // A cut of 8000 ms, for example, is at most 10000, so stream copy is dropped
                    // and the turbo preset gives input seeking with re-encoding.
                    processingInfo.setFastMode(false);
                    processingInfo.setConversionPreset("turbo");
                }
                // -t receives the cut length, so the output runs for cutDuration from the start
                // time.
                processingInfo.setStartTime(startTimeString);
                processingInfo.setEndTime(cutDurationString);
                command = generateProcessingCommand(processingInfo);
            } else {
                if(processingInfo.getProcessingState() == ProcessingState.State.TRIMMING_FILE){
                    // at this stage we want to cut the portion between start and end time
                    // and save the remaining portions for merging
                    if(startTime <= getMinFastCutDuration() ||
                            (processingInfo.getDuration() - endTime) <= getMinFastCutDuration()){
                        // If either kept part, the head of startTime or the tail of duration minus
                        // endTime, is 10 s or shorter, both parts are re-encoded. With duration
                        // 60000, start 5000 and end 30000, both parts re-encode because 5000 <=
                        // 10000.
                        processingInfo.setFastMode(false);
                        processingInfo.setConversionPreset("turbo");
                    }
                    String outputPathWithoutExtension = processingInfo.getOutputFilePath().substring(0,
                            processingInfo.getOutputFilePath().lastIndexOf('.'));
                    String extension = processingInfo.getOutputFilePath().substring
                            (processingInfo.getOutputFilePath().lastIndexOf('.'),
                                    processingInfo.getOutputFilePath().length());


                    //first part of trimming
                    processingInfo.setStartTime(Utils.getTimeFormatStringFromMiliseconds(0));
                    // The first part spans 0 to startTime, since its length equals the start time.
                    processingInfo.setEndTime(startTimeString);
                    // The parts go to the output name with 1 or 2 inserted before the extension,
                    // so clip.mp4 gives clip1.mp4 and clip2.mp4.
                    processingInfo.setOutputFilePath(outputPathWithoutExtension + "1" + extension);
                    command = generateProcessingCommand(processingInfo);
                    // The first part is started here, before the shared ProcessingInfo changes for
                    // the second part, which runs through the executeCommand call at the end.
                    executeCommand(command);

                    //second part of trimming
                    processingInfo.setStartTime(endTimeString);
                    // Because -t takes a length, passing the full duration lets the second part
                    // run from endTime to the end of the input.
                    processingInfo.setEndTime(Utils.getTimeFormatStringFromMiliseconds(processingInfo.getDuration()));
                    processingInfo.setOutputFilePath(outputPathWithoutExtension + "2" + extension);
                    command = generateProcessingCommand(processingInfo);
                } else{
                    command = generateCopyCommand(processingInfo);
                }
            }
            executeCommand(command);
        }
    }
}

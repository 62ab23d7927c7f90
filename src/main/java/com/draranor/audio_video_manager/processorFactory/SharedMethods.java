/*
 * Gives processors shared helpers around one FFmpeg instance taken from CommandProcessor: running
 * and cancelling commands with a stored response handler that can be swapped, mapping format names
 * to FileFormat values, choosing audio codec arguments, editing command arrays and sending a
 * joined command string to IssueTracker. Exceptions from execution, cancel and permission requests
 * are caught and printed rather than thrown.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.app.Activity;
import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;

import java.io.File;

public class SharedMethods  {
    public String TAG = "COMMON_METHODS";
    public Context context;
    private ExecuteBinaryResponseHandler executeBinaryResponseHandler;

    public SharedMethods(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.context = context;
        this.executeBinaryResponseHandler = executeBinaryResponseHandler;
    }
    /**
     * Cancels the task currently running on the shared FFmpeg instance, not only one started by
     * this object.
     */
    public void cancelConversion(){
        try {
            CommandProcessor.getInstance(context).getFFmpeg().cancelTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results go to whichever handler was set last through the constructor or
     * updateResponseListener.
     */
    public void executeCommand(String[] command) {
        try {
            CommandProcessor.getInstance(context).getFFmpeg().execute(command, executeBinaryResponseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive; unmatched names give UNKNOWN, while a null name throws.
     */
    public FileFormat getAudioFormat(String format) {
        if(format.equalsIgnoreCase("wav")) {
            return FileFormat.WAV;
        }
        else if(format.equalsIgnoreCase("mp3")) {
            return FileFormat.MP3;
        }
        else if(format.equalsIgnoreCase("ogg")) {
            return FileFormat.OGG;
        }
        else if(format.equalsIgnoreCase("ac3")) {
            return FileFormat.AC3;
        }
        else if(format.equalsIgnoreCase("aac")) {
            return FileFormat.AAC;
        }
        else if(format.equalsIgnoreCase("m4a")) {
            return FileFormat.M4A;
        }
        else if(format.equalsIgnoreCase("amr")) {
            return FileFormat.AMR;
        }
        else if(format.equalsIgnoreCase("pcm")) {
            return FileFormat.PCM;
        }
        else if(format.equalsIgnoreCase("flac")) {
            return FileFormat.FLAC;
        }
        else if(format.equalsIgnoreCase("mp4")) {
            return FileFormat.MP4;
        }
        return FileFormat.UNKNOWN;
    }

    /**
     * Unlike getAudioFormat, unmatched names give null; "MTS", "M2TS" and "TS" all map to MTS, and
     * "3GP" maps to GP3.
     */
    public FileFormat getVideoFormat(String format) {

        if(format.equalsIgnoreCase("3GP")) {
            return FileFormat.GP3;
        }
        else if(format.equalsIgnoreCase("AVI")) {
            return FileFormat.AVI;
        }
        else if(format.equalsIgnoreCase("FLV")) {
            return FileFormat.FLV;
        }
        else if(format.equalsIgnoreCase("WEBM")) {
            return FileFormat.WEBM;
        }
        else if(format.equalsIgnoreCase("MP4")) {
            return FileFormat.MP4;
        }
        else if(format.equalsIgnoreCase("MPG")) {
            return FileFormat.MPG;
        }
        else if(format.equalsIgnoreCase("MOV")) {
            return FileFormat.MOV;
        }
        else if(format.equalsIgnoreCase("MTS")) {
            return FileFormat.MTS;
        }
        else if(format.equalsIgnoreCase("M2TS")) {
            return FileFormat.MTS;
        }
        else if(format.equalsIgnoreCase("TS")) {
            return FileFormat.MTS;
        }
        else if(format.equalsIgnoreCase("MKV")) {
            return FileFormat.MKV;
        }
        else if(format.equalsIgnoreCase("M4V")) {
            return FileFormat.M4V;
        }
        else if(format.equalsIgnoreCase("MPEG")) {
            return FileFormat.MPEG;
        }
        else if(format.equalsIgnoreCase("WMV")) {
            return FileFormat.WMV;
        }
        else if(format.equalsIgnoreCase("VOB")) {
            return  FileFormat.VOB;
        }
        return null;
    }
    /**
     * A context that is not an Activity fails the cast, and the exception is caught, so nothing
     * happens.
     */
    public void getWritePermission(Context context){
        try{
            Utils.getWritePermission((Activity) context, context);
        }catch (Exception e){
        }
    }
    /**
     * Returns codec arguments with a trailing space, ready to concatenate; WAV and FLAC give an
     * empty string, so FFmpeg picks the default for the output container, and any unlisted format,
     * including UNKNOWN, gets only sample rate and bitrate.
     */
    public String getaCodec( String outputFormat) {
        String codec = "";
        FileFormat format = getAudioFormat(outputFormat);
        switch (format) {
            case MP3:
                codec = "-acodec libmp3lame -ar 48000 -ab 16k ";
                break;
            case AAC:
            case M4A:
                codec = "-c:a aac ";
                break;
            case WAV:
                codec = "";
                break;
            case FLAC:
                codec = "";
                break;
            case AC3:
                codec = "-acodec ac3 ";
                break;
            case OGG:
                codec = "-acodec libvorbis ";
                break;

            default:
                codec = "-ar 48000 -ab 16k ";
        }
        return codec;
    }
    public boolean isValidFile(String path) {
        return path != null && new File(path).exists();
    }


    /**
     * Scans elements in order and changes only the first one that equals or contains from, so a
     * partial match in an earlier element wins over an exact match later. Example: ["-i",
     * "in.mp3", "out.mp3"] with "mp3" to "wav" changes only "in.mp3". The array is changed in
     * place and returned.
     */
    public String[] replaceSubsting(String[] command, String from, String to) {
        for (int index = 0; index < command.length; index++) {
            //replace whole word match first, otherwise the first partial match
            if (command[index].equals(from)) {
                command[index] = to;
                break;
            } else if (command[index].contains(from)) {
                // String.replace changes every occurrence inside this one element.
                command[index] = command[index].replace(from, to);
                break;
            }
        }
        return command;
    }
    public void updateResponseListener(ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.executeBinaryResponseHandler = executeBinaryResponseHandler;
    }
    /**
     * Joins the elements with a space after each one and hands the string to IssueTracker on a new
     * thread, so the caller is not blocked.
     */
    public void visualizeCommandInLog(final String TAG, final String [] commands) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String analyticsString = "";
                for (int index = 0; index < commands.length; index++) {
                    analyticsString += commands[index]+" ";
                }
                IssueTracker.getInstance().executingCommand(analyticsString);
            }
        });
        thread.start();
    }

}

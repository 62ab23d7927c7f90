package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;

/**
 * Gives a new processor for each request, reporting to the handler the factory was made with.
 */
public class ProcessorsFactory {
    private Context context;
    private ExecuteBinaryResponseHandler responseHandler;

    public ProcessorsFactory(Context context, ExecuteBinaryResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;
    }

    /**
     * VIDEO_TO_AUDIO and VIDEO_CONVERTER give direct converters, because MProcessor asks for the
     * run's own type when it converts. TEMP is only an output folder and gives null.
     */
    public Processor getProcessor(ProcessorType processorType) {
        switch (processorType) {
            case MULTI_THREADED_PROCESSOR:
                return new MProcessor(context, responseHandler);
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return new AudioConverter(context, responseHandler);
            case VIDEO_CONVERTER:
                return new VideoConverter(context, responseHandler);
            case VIDEO_CUTTER:
                return new VideoCutter(context, responseHandler);
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
                return new AudioCutter(context, responseHandler);
            case FILE_MERGER:
            case AUDIO_MERGER:
                return new FileMerger(context, responseHandler);
            default:
                return null;
        }
    }

    /**
     * Stored by name (Intent extras, batch JSON, preferences) and used lowercased as a file-name
     * prefix, so the names must stay.
     */
    public enum ProcessorType {
        AUDIO_CONVERTER, AUDIO_CUTTER, AUDIO_TRIMMER, AUDIO_MERGER, VIDEO_CONVERTER, VIDEO_CUTTER,
        VIDEO_TO_AUDIO, MULTI_THREADED_PROCESSOR, FILE_MERGER, TEMP
    }
}

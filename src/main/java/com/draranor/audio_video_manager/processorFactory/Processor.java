package com.draranor.audio_video_manager.processorFactory;

import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * A processing job: builds its ffmpeg command from a ProcessingInfo and runs it, reporting through
 * the response handler it was created with.
 */
public interface Processor {
    void process(ProcessingInfo processingInfo);

    void cancelConversion();

    String[] generateProcessingCommand(ProcessingInfo processingInfo);
}

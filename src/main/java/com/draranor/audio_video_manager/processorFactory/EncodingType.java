package com.draranor.audio_video_manager.processorFactory;

/**
 * How a file is encoded. Stored by name in the batch queue's JSON, so the names must stay.
 * SIMPLE: audio with default settings; CBR: constant bitrate (kbps); VBR: quality 0-9;
 * CONVERT: video container conversion; COMPRESS: video re-encoded to a smaller height.
 */
public enum EncodingType {
    SIMPLE, CBR, VBR, CONVERT, COMPRESS
}

package com.draranor.audio_video_manager._enum;

/**
 * Audio and video container formats. GP3 stands for "3gp"; MTS covers "mts", "m2ts" and "ts".
 */
public enum FileFormat {
    WAV, MP3, OGG, AC3, AAC, M4A, AMR, PCM, FLAC, UNKNOWN,
    MP4,
    GP3, AVI, FLV, WEBM, MPG, MOV, MTS, MKV, M4V, MPEG, WMV, VOB
}

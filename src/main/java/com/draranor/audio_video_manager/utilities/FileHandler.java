package com.draranor.audio_video_manager.utilities;

import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import java.io.File;
import java.util.Locale;

/**
 * Output paths per processor type and file clean-up.
 */
public class FileHandler {

    /**
     * The output folder of the type, then the name, then the extension (which carries its dot),
     * e.g. AUDIO_MERGER, "song_2", ".mp3" gives AUDIO_MERGER_DIR + "song_2.mp3". This is the path
     * that the batch_output_file_name string gives for the same folder, name and format.
     */
    public static String getSavedFilePath(ProcessorsFactory.ProcessorType type, String name, String extension) {
        return getDir(type) + name + extension;
    }

    private static String getDir(ProcessorsFactory.ProcessorType type) {
        switch (type) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
                return MetaData.AUDIO_CUTTER_DIR;
            case AUDIO_CONVERTER:
                return MetaData.AUDIO_CONVERTER_DIR;
            case AUDIO_MERGER:
                return MetaData.AUDIO_MERGER_DIR;
            case VIDEO_TO_AUDIO:
                return MetaData.VIDEO_TO_AUDIO_DIR;
            case VIDEO_CONVERTER:
                return MetaData.VIDEO_CONVERTER_DIR;
            case VIDEO_CUTTER:
                return MetaData.VIDEO_CUTTER_DIR;
            default:
                return MetaData.TEMP_DIR;
        }
    }

    /**
     * The default base name of the type's outputs, e.g. "audio_cutter".
     */
    public static String getFileName(ProcessorsFactory.ProcessorType type) {
        return type.name().toLowerCase(Locale.US);
    }

    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Empties MetaData.TEMP_DIR, where every tool leaves its intermediate files.
     */
    public static void deleteTemporaryFile() {
        File[] files = new File(MetaData.TEMP_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}

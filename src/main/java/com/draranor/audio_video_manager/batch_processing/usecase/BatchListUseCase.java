package com.draranor.audio_video_manager.batch_processing.usecase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draranor.audio_video_manager.utilities.MetaData;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the batch queue's JSON in one file of the app's storage folder. Reads, writes and the
 * trailing delete run in call order on one background thread shared by every instance, so the
 * last saved state wins; each call gets exactly one listener call, on the main thread.
 */
public class BatchListUseCase {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fixed without a Context: the app folder that holds TEMP_DIR and the output folders. The dot
     * keeps the media scanner away from it.
     */
    static File getJsonFile() {
        return new File(new File(MetaData.TEMP_DIR).getParentFile(), ".batch_list.json");
    }

    private static String readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    public void deleteJsonFile() {
        try {
            getJsonFile().delete();
        } catch (Exception ignored) {
        }
        // Writes still queued would bring the file back, so it is deleted again after them.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                getJsonFile().delete();
            }
        });
    }

    /**
     * A missing, empty or unparsable file, or one that is not a JSON object, counts as failed:
     * the caller reads the text straight into the processor.
     */
    public void fetchBatchListAndNotify(Context context, final BatchListUseCaseInterface.JSONFetchListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String json;
                try {
                    json = readFile(getJsonFile());
                    if (!JsonParser.parseString(json).isJsonObject()) json = null;
                } catch (Exception e) {
                    json = null;
                }
                final String result = json;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null)
                            listener.onJsonFetchFailed();
                        else
                            listener.onJsonFetchedSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * The text is written to a side file and renamed over the old one, so a kill mid-write leaves
     * the previous state instead of a cut-off one.
     */
    public void writeJsonAndNotify(Context context, final String json, final BatchListUseCaseInterface.JSONWriteListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean written;
                try {
                    File file = getJsonFile();
                    file.getParentFile().mkdirs();
                    File tempFile = new File(file.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tempFile)) {
                        out.write(json.getBytes("UTF-8"));
                    }
                    written = tempFile.renameTo(file);
                } catch (Exception e) {
                    written = false;
                }
                final boolean success = written;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success)
                            listener.onJsonWriteSuccess();
                        else
                            listener.onJsonWriteFailed();
                    }
                });
            }
        });
    }
}

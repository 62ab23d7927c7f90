package com.draranor.audio_video_manager.batch_processing.usecase;

/**
 * Home of the listeners of BatchListUseCase; each call gets exactly one of its two methods, on
 * the main thread.
 */
public interface BatchListUseCaseInterface {

    interface JSONFetchListener {
        void onJsonFetchFailed();

        void onJsonFetchedSuccess(String json);
    }

    interface JSONWriteListener {
        void onJsonWriteFailed();

        void onJsonWriteSuccess();
    }
}

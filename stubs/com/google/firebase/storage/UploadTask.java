// Stand-in for com.google.firebase.storage.UploadTask (Firebase Cloud Storage): copies the file
// into the local storage folder on its own thread; the work is a real gms Task it hands on to.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Only the listener methods and continueWithTask hand on to the inner task; others, such as
 * addOnCompleteListener and continueWith, keep the gms Task defaults, which throw
 * UnsupportedOperationException, and there is no pause, resume or cancel as on the SDK's
 * UploadTask.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> task;

    UploadTask(final File target, final Uri source) {
        final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    target.getParentFile().mkdirs();
                    try (InputStream in = open(source); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    completion.setResult(new TaskSnapshot());
                } catch (Exception e) {
                    target.delete();
                    completion.setException(e);
                }
            }
        });
        thread.setName("UPLOAD_TASK");
        thread.start();
        task = completion.getTask();
    }

    private static InputStream open(Uri source) throws IOException {
        if (source.getScheme() == null || "file".equals(source.getScheme())) {
            return new FileInputStream(source.getPath());
        }
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            throw new IOException("Cannot read " + source + " without an application context");
        }
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot read " + source);
        }
        return in;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }

    /**
     * Carries nothing, unlike the SDK's snapshot with byte counts and metadata.
     */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}

// Stand-in for com.google.firebase.storage.StorageReference (Firebase Cloud Storage): a path under
// the local storage folder; the download URL of a stored file is its file: URL.
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final List<String> path;

    StorageReference(List<String> path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new StorageReference(childPath);
    }

    public String getPath() {
        return "/" + TextUtils.join("/", path);
    }

    public StorageReference getParent() {
        if (path.isEmpty()) {
            return null;
        }
        return new StorageReference(new ArrayList<>(path.subList(0, path.size() - 1)));
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(getFile(), uri);
    }

    public Task<Uri> getDownloadUrl() {
        File file = getFile();
        if (!file.isFile()) {
            // Fails with FileNotFoundException, where the SDK fails with a StorageException for an
            // object not found.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + getPath()));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File getFile() {
        return new File(new File(FirebaseApp.getLocalDir(), "storage"), TextUtils.join("/", path));
    }
}

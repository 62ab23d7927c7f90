/*
 * Asks for the storage permissions the screens need to list media and write the output folders,
 * and answers through permissionGrunted or permissionNotGrunted. When they are already held the
 * answer comes synchronously, from inside checkPermission.
 */
package com.draranor.audio_video_manager.module;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.draranor.audio_video_manager.activity.BaseActivity;

public abstract class PermissionModule extends BaseActivity {

    private static final int STORAGE_PERMISSION_REQUEST_CODE = 101;
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    protected void checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasStoragePermissions()) {
            permissionGrunted();
        } else {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result means the request was interrupted, which counts as a refusal.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionGrunted();
        } else {
            permissionNotGrunted();
        }
    }

    public abstract void permissionGrunted();

    public abstract void permissionNotGrunted();

    private boolean hasStoragePermissions() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

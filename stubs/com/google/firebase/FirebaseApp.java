// Stand-in for com.google.firebase.FirebaseApp (Firebase SDK). The Firebase stand-ins keep all
// their data in one local folder: the one named by the System property "firebase.local.dir", or
// else the folder "firebase" under java.io.tmpdir (on Android that is the app's cache folder).
// That folder is the single, always present default app.
package com.google.firebase;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    public static final String LOCAL_DIR_PROPERTY = "firebase.local.dir";
    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();
    private static Context applicationContext;

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        applicationContext = context.getApplicationContext();
        return Collections.singletonList(DEFAULT_APP);
    }

    /**
     * Stand-in only: the folder the local services read and write.
     */
    public static File getLocalDir() {
        String dir = System.getProperty(LOCAL_DIR_PROPERTY);
        File folder = (dir != null) ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase");
        folder.mkdirs();
        return folder;
    }

    /**
     * Stand-in only: the application context last seen by getApps, or null; storage uses it to
     * read content: URIs.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}

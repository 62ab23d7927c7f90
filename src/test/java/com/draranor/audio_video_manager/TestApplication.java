package com.draranor.audio_video_manager;

import android.app.Application;

import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application the tests run in: as on a device without Play services, the advertising-id
 * service that Facebook Audience Network looks up cannot be bound; and the manifest's providers
 * (Picasso's) start with the app, as on Android, where Robolectric would start them on demand.
 * Robolectric gives each test its own external storage, while the output folders and the file
 * provider's paths keep the one they first see: both are fixed here, by the same test.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        getContentResolver().acquireContentProviderClient(getPackageName() + ".com.squareup.picasso").close();
        Utilities.getUriFromProvider(this, new File(MetaData.TEMP_DIR));
    }
}

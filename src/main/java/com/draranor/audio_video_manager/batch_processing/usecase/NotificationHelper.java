/*
 * Manages the progress notification (id 111) and the final result notification (id 222) for batch
 * work, sharing one NotificationCompat.Builder across calls. buildForegroundNotification must run
 * first, because it creates that builder. Later updates reuse the builder to change the title,
 * text or progress. Once removeProgressNotification runs, progress updates stop, while
 * publishResult still cancels 111 and posts the result through the same builder.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;

public class NotificationHelper {
    private String TAG = "NOTIFICATION_HELPER";
    private Context context;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;
    /**
     * firstTime makes the builder get set up only once; removedNotification latches true and is
     * never reset.
     */
    private boolean firstTime = true;
    private boolean removedNotification = false;

    private Context getContext() {
        return context;
    }

    public NotificationHelper(Context context) {
        this.context = context;
    }
    /**
     * On API 26 and above the builder is tied to a channel, which is created first if it does not
     * exist yet.
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Looked up lazily and cached for later calls.
     */
    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
    /**
     * Creates the channel only when the id is not registered yet, so the importance passed here
     * applies only when the channel is first created.
     */
    @TargetApi(26)
    private void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.channel_description);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nChannel.setDescription(description);
                nm.createNotificationChannel(nChannel);
            }
        }
    }
    /**
     * The first call creates the builder on the low-importance progress channel, with a tap action
     * that opens BatchListActivity in a new, cleared task. Later calls reuse that builder, set
     * only the title and clear the text, so message is ignored after the first call.
     */
    public Notification buildForegroundNotification(String title, String message) {
        if(firstTime) {
            builder = getNotificationBuilder(getContext(),
                    getContext().getString(R.string.notification_channel_progress),
                    NotificationManager.IMPORTANCE_LOW);

            Intent notificationIntent = new Intent(getContext(), BatchListActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent intent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

            builder.setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_avm_notification_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            firstTime = false;
        } else{
            builder.setContentTitle(title);
            builder.setContentText("");
        }


        return builder.build();
    }

    /**
     * Replaces the progress notification: it cancels 111, then posts 222 from the same builder
     * with default priority, not ongoing, so it can be swiped away, and auto-cancel on tap.
     * setProgress(0, 0, false) removes the progress bar.
     */
    public void publishResult(String title, String message) {
        getNotificationManager().cancel(111);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setProgress(0, 0, false);
        getNotificationManager().notify(222, builder.build());
    }

    public void removeProgressNotification() {
        removedNotification = true;
        getNotificationManager().cancel(111);
    }

    public void updateNotification(String title, String message) {
        // Skipped after removeProgressNotification so that a late update does not bring the
        // cancelled notification back.
        if(removedNotification) return;
        getNotificationManager().notify(111,
                buildForegroundNotification(title, message));
    }

    public void updateNotificationTitle(String title) {
        if(removedNotification) return;
        builder.setContentTitle(title);
        getNotificationManager().notify(111, builder.build());
    }


    public void updateProgress(int progress) {
        if(removedNotification) return;
        // progress is measured against Constants.MAX_PROGRESS, and the bar is determinate.
        builder.setProgress(Constants.MAX_PROGRESS, progress, false);
        getNotificationManager().notify(111, builder.build());
    }

}

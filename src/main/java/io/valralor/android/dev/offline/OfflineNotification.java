/*
 * Shows one notification per issue download, with ID 10000 plus the numeric catalog ID; tapping it
 * opens ActMain in a new task. The constructor posts the notification at once. updateNotification
 * replaces the title and text and posts again under the same ID, which replaces the shown
 * notification. cancel removes it.
 */
package io.valralor.android.dev.offline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import io.valralor.android.dev.ActMain;

import rs.telenor.kontakt.R;

public class OfflineNotification {
    private static final String TAG = "OfflineNotification";

    private Context context;
    /**
     * For example, catalog ID "42" gives 10042. A non-numeric ID throws NumberFormatException, and
     * the cast to int keeps only the low 32 bits of the parsed value.
     */
    private int notificationID;
    private String catalogID;
    private String title;
    private String text;
    private Intent intent;

    public OfflineNotification(Context context, String title, String text, String catalogID) {
        this.context = context;

        this.title = title;
        this.text = text;
        this.catalogID = catalogID;

        //notification ID derived from catalog ID
        notificationID = 10000 + (int) Long.parseLong(this.catalogID);

        intent = new Intent();
        intent.setClass(this.context, ActMain.class);
        intent.putExtra("timestamp", (int) System.currentTimeMillis());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        postNotification(false);

    }

    /**
     * Both title and text are replaced on every update; passing "" clears the text line.
     */
    public void updateNotification(String title, String text, boolean error) {
        this.title = title;
        this.text = text;

        postNotification(error);
    }

    public void cancel() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationID);
    }

    private void postNotification(boolean error) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With request code 0, intents that differ only in extras share one PendingIntent, and
        // FLAG_UPDATE_CURRENT overwrites its extras with the latest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_cloud_download_24dp_light)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setLights(Color.WHITE, 100, 900) //int ledARGB, int ledOnMS, int ledOffMS
                        .setContentIntent(pendingIntent);

        // The error flag only swaps the small icon; title and text come from the caller.
        if (error){
            mBuilder.setSmallIcon(R.drawable.ic_error_24dp_light);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_cloud_download_24dp_light);
        }

        // Posting under the same ID replaces the issue's previous notification instead of adding
        // another one.
        mNotificationManager.notify(notificationID, mBuilder.build());

    }

}

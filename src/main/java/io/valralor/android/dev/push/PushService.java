package io.valralor.android.dev.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;

import java.util.Map;

import rs.telenor.kontakt.R;

/**
 * Receives Firebase push messages and posts them as notifications that open ActMain. An "issue"
 * message carries its udid to ActMain, which then opens that issue.
 */
public class PushService extends FirebaseMessagingService {
    private static final String TAG = "PushService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String title = data.get("title");
        if (TextUtils.isEmpty(title)) {
            title = App.getAppName();
        }
        String text = data.get("message");
        if (text == null) {
            text = "";
        }

        // A request code and notification id per message, so the extras of one message do not
        // replace those of another.
        int requestCode = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // ActMain parses udid as an integer, so only an issue message with a numeric udid carries it
        String notificationType = data.get("notificationType");
        String udid = data.get("udid");
        if ("issue".equals(notificationType) && !TextUtils.isEmpty(udid) && TextUtils.isDigitsOnly(udid)) {
            intent.putExtra("notificationType", notificationType);
            intent.putExtra("udid", udid);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        GCM gcm = new GCM(this);
        if (gcm.checkEnabled() == 1) {
            gcm.registerToken(token);
        }
    }
}

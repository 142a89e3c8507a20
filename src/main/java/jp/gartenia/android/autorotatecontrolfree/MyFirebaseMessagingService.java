/*
 * Turns incoming cloud messages into a local notification and receives registration token
 * refreshes. onMessageReceived logs every message and builds a notification only when the message
 * carries a notification payload. showNotification then posts it on channel "my_channel_id_03",
 * and tapping it opens MainActivity.
 */
package jp.gartenia.android.autorotatecontrolfree;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public NotificationCompat.Builder notificationBuilder;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("MyFirebaseMsgService", "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + message.getNotification().getBody());
            showNotification(message.getNotification().getTitle(), message.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");
        sendRegistrationToServer(token);
    }

    public final void sendRegistrationToServer(String token) {
    }

    public final void showNotification(String title, String body) {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The builder gets the channel id before the channel exists, because the channel only has
        // to exist by the time notify runs below.
        notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_03");
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_id_03";
            String channelName = "message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel again with an existing id keeps the importance the user last set
            // for it.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 6521 means a new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(6521,  notificationBuilder.build());
    }

}

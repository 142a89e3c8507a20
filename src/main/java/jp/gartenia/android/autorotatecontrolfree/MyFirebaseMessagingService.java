package jp.gartenia.android.autorotatecontrolfree;

import a0.h_2;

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
import com.google.firebase.messaging.f_2;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public h_2.e_2 notificationBuilder;

    @Override
    public void o(f_2 message) {
        Log.d("MyFirebaseMsgService", "From: " + message.g());

        // Check if message contains a data payload.
        if (message.e().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + message.e());

            if (message.j() != null) {
                showNotification(message.j().c(), message.j().a());
            }
        }

        // Check if message contains a notification payload.
        if (message.j() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + message.j().a());
        }
    }

    @Override
    public void q(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");
        sendRegistrationToServer(token);
    }

    public final void sendRegistrationToServer(String token) {
    }

    public final void showNotification(String title, String body) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder = new h_2.e_2(this, "my_channel_id_03");
        notificationBuilder.u(R.drawable.small_button_icon);
        notificationBuilder.j(title);
        notificationBuilder.i(body);
        notificationBuilder.e(true);
        notificationBuilder.v(defaultSoundUri);
        notificationBuilder.h(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_id_03";
            String channelName = "message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(6521,  notificationBuilder.a());
    }

}

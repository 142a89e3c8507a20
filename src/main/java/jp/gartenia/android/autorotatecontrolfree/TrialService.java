/*
 * A foreground service for the end of the trial. onStartCommand sets "dousatyuu" to false in the
 * "app" preferences, which keeps StartupReceiver and UpdateBroadcastReceiver from restarting
 * DetectService. It then posts an ongoing notification with high importance and stops
 * DetectService and NotifiService. Tapping the notification starts TrialService2.
 */
package jp.gartenia.android.autorotatecontrolfree;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

public class TrialService extends Service {
    public NotificationCompat.Builder notificationBuilder;
    public SharedPreferences prefs = null;
    /**
     * This channel id differs from the one in PermissionAutobackService, so both notifications can
     * exist with their own settings.
     */
    public String channelId = "my_channel_id_0200";
    public Intent trialIntent;
    public NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void startTrialForeground() {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up the channel importance controls how the notification is shown.
            // Below that, the builder's PRIORITY_MAX does the same job.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            CharSequence name = getString(R.string.te240);
            String description = getString(R.string.te240);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }

        try {
            notificationBuilder = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setWhen(0);
        // Ongoing keeps the user from swiping the notification away. Auto-cancel removes it when
        // it is tapped.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(getString(R.string.te240));
        notificationBuilder.setContentText(getString(R.string.te230));
        trialIntent = new Intent(getApplicationContext(), TrialService2.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent and replaces
        // it with this new one.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                0,
                trialIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        startForeground(200, notificationBuilder.build());

        try{
            // The other services are stopped only after this one is in the foreground. Each stop
            // has its own try, so a failure in one does not skip the other.
            stopService(new Intent(getApplicationContext(), DetectService.class));
        }catch (Exception e){
            e.getStackTrace();
        }

        try{
            stopService(new Intent(getApplicationContext(), NotifiService.class));
        }catch (Exception e){
            e.getStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is written before the notification is set up, so the boot and update receivers
        // see false even if a later step throws.
        editor.putBoolean("dousatyuu", false);
        editor.apply();

        startTrialForeground();
        // With START_STICKY the system recreates the service after it is killed. onStartCommand
        // then runs again, rewriting the flag and reposting the notification.
        return START_STICKY;
    }
}

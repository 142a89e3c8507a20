/*
 * Shows an ongoing foreground notification with a custom layout that reports whether auto-rotate
 * is on for the current foreground app and offers a button to flip it. Every start rebuilds the
 * whole notification from the "app" preferences. The stored priority picks the channel and the
 * priority level. The current package's stored boolean picks the texts, colors and small icon, and
 * that app's icon is drawn into the layout. The button starts NotifiSwitchService with the
 * opposite value, which starts this service again to redraw; a change of night mode also triggers
 * a rebuild.
 */
package jp.gartenia.android.autorotatecontrolfree;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

public class NotifiService extends Service {

    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public PendingIntent togglePendingIntent;
    public Intent settingsIntent;
    public RemoteViews remoteViews;
    public Intent toggleIntent;
    /**
     * These hold the night-mode bits of the current configuration and of the last build.
     * lastUiMode starts at 0, the undefined value, so the first configuration change with a
     * defined mode, such as 0x20 for night, triggers a rebuild.
     */
    public int uiMode = 0;
    public int lastUiMode = 0;
    public SharedPreferences prefs = null;
    public String highChannelId = "my_channel_id_02";
    public String lowChannelId = "my_channel_id_01";

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. Drawables without an
     * intrinsic size report -1, which makes createBitmap throw; the caller's try then leaves the
     * icon unset.
     */
    public final Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public void buildNotification() {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Priority 1 uses the channel named by highChannelId with IMPORTANCE_MIN. Every other
            // value, including the default 5, uses lowChannelId with IMPORTANCE_LOW. On Android
            // 8.0 and later, this channel importance decides how the notification is shown, not
            // the setPriority call below.
            if (prefs.getInt("priority", 5) != 1) {
                NotificationChannel channel =
                        new NotificationChannel(
                                lowChannelId,
                                "Auto-rotate Control",
                                NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Auto-rotate Control");
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            if (prefs.getInt("priority", 5) == 1) {
                NotificationChannel channel =
                        new NotificationChannel(
                                highChannelId,
                                "Auto-rotate Control",
                                NotificationManager.IMPORTANCE_MIN);
                channel.setDescription("Auto-rotate Control");
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        if (prefs.getInt("priority", 5) !=1) {
            notificationBuilder = new NotificationCompat.Builder(this, lowChannelId);
        }
        if (prefs.getInt("priority", 5) == 1) {
            notificationBuilder = new NotificationCompat.Builder(this, highChannelId);
        }
        // Maps the stored priority setting (1..5) to notification priority -2..2
        if (prefs.getInt("priority", 5) == 1) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        } else if (prefs.getInt("priority", 5) == 2) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else if (prefs.getInt("priority", 5) == 3) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        } else if (prefs.getInt("priority", 5) == 4) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else if (prefs.getInt("priority", 5) == 5) {
           notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        notificationBuilder.setWhen(0);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        // The key is the package name saved by DetectService's poll. The extra is the inverse of
        // that package's stored state, so tapping the button turns on what is off and turns off
        // what is on.
        if (prefs.getBoolean(prefs.getString("current_package_name", "test"), false)) {
            toggleIntent =
                    new Intent(getApplicationContext(), NotifiSwitchService.class);
            toggleIntent.putExtra("enabled", false);
        } else {
            toggleIntent =
                    new Intent(getApplicationContext(), NotifiSwitchService.class);
            toggleIntent.putExtra("enabled", true);
        }
            // FLAG_CANCEL_CURRENT with request code 1 replaces the earlier pending intent, so the
            // button does not keep an older "enabled" value.
            togglePendingIntent =
                    PendingIntent.getService(
                            getApplicationContext(),
                            1,
                            toggleIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

        settingsIntent =
                new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent backSettingsPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        4,
                        settingsIntent,
                        0);
            remoteViews =
                    new RemoteViews(
                            getPackageName(),
                            R.layout.notification_layout2);
        remoteViews.setOnClickPendingIntent(R.id.button1, togglePendingIntent);

        remoteViews.setOnClickPendingIntent(R.id.view3, backSettingsPendingIntent);
        // This reads the same key as the toggle above, so the label, color, status text and small
        // icon match the toggle built in this call.
        if (prefs.getBoolean(prefs.getString("current_package_name", "test"), false)) {
            remoteViews.setTextViewText(R.id.button_text1, getString(R.string.notifi2));
            remoteViews.setTextColor(R.id.text0, Color.parseColor("#3790d8"));
            remoteViews.setTextViewText(R.id.text0, getString(R.string.te0013));
            notificationBuilder.setSmallIcon(R.drawable.status_icon2);
        } else {
            remoteViews.setTextViewText(R.id.button_text1, getString(R.string.notifi1));
            remoteViews.setTextColor(R.id.text0, Color.parseColor("#9d9d9d"));            remoteViews.setTextViewText(R.id.text0, getString(R.string.te0014));
            notificationBuilder.setSmallIcon(R.drawable.status_icon3);
        }
        try {
            // Looks up the current package's icon. If that package is not installed, as with the
            // fallback "test", the exception is caught and no icon is set.
            final Drawable drawable = getPackageManager().getApplicationIcon(prefs.getString("current_package_name", "test"));
            remoteViews.setImageViewBitmap(R.id.current_app_icon, drawableToBitmap(drawable));
        } catch (Exception e) {
            e.getStackTrace();
        }
        notificationBuilder.setContent(remoteViews);
        // Id 111 is the id that onDestroy cancels. Calling startForeground again with the same id
        // replaces the notification already shown.
        startForeground(111, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        try {
            // Only the night-mode bits are compared, so other configuration changes such as
            // rotation do not rebuild. If prefs has not been loaded yet, the rebuild's exception
            // is caught here.
            uiMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (uiMode != lastUiMode) {
                lastUiMode = uiMode;
                buildNotification();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // prefs must be loaded before buildNotification, which reads it throughout.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        buildNotification();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // Removes notification 111, which buildNotification posted.
            notificationManager.cancel(111);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}

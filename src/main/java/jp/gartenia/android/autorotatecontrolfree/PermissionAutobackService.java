/*
 * A started service that, after the user is sent off to grant a system permission, checks every
 * 700 ms until that permission is granted and then brings MainActivity back to the front.
 * onStartCommand reads the boolean extras "system", "overlay" and "usage" and starts one poller
 * for the first one that is set. Every poller replaces the shared pollTimer and handler, so only
 * the most recently started poller keeps checking. On API 26 and up the service first makes itself
 * foreground through createForegroundNotification. The usage poller can also write flags to the
 * "app" preferences when "save" is set, and it stops the service itself.
 */
package jp.gartenia.android.autorotatecontrolfree;

import androidx.core.app.NotificationCompat;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

public class PermissionAutobackService extends Service {
    public NotificationCompat.Builder notificationBuilder;
    public Intent settingsIntent;
    public NotificationManager notificationManager;
    public SharedPreferences prefs = null;
    /**
     * The same id is passed to the NotificationChannel and to the builder, and on API 26 and up
     * they must match for the notification to be posted.
     */
    public String channelId = "my_channel_id_0111111";
    /**
     * overlayCheck, saveCheck and systemCheck, together with usageCheck further down, are copied
     * from the start intent's extras in onStartCommand. The three check flags choose the poller,
     * and saveCheck decides whether the usage poller writes preferences.
     */
    public boolean overlayCheck = false;
    public boolean saveCheck = false;
    public boolean systemCheck = false;
    /**
     * Static, so the value is shared by every instance in the process. checkOverlay overwrites it
     * on each call.
     */
    public static boolean overlayAllowed=true;
    /**
     * Each poller sets this to false once its permission is granted.
     */
    public static boolean pollingDone=false;
    /**
     * Created in whichever poller ran last. Because that code is reached from onStartCommand on
     * the main thread, the handler posts to the main looper.
     */
    public Handler handler;
    /**
     * One timer serves all three pollers. Each poller cancels the old timer before creating a new
     * one, so only one timer keeps scheduling checks.
     */
    public java.util.Timer pollTimer;


    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    }

    public boolean checkOverlay() {
    // Below API 23 there is no runtime check to make, so the overlay counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            overlayAllowed = false;
        } else {
            overlayAllowed = true;
        }
        return overlayAllowed;
    }

    public final boolean canWriteSettings() {
        // As with overlays, below API 23 there is no runtime check, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            if (notificationBuilder == null) {
                createForegroundNotification();
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        // Cancelling the timer ends the polling after the service is destroyed. Without it, the
        // timer thread would keep posting checks.
        try{
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }


    public void startOverlayPolling(){
        try {
            handler = new Handler();
            // Cancelling the previous timer keeps a switch between pollers from leaving two timers
            // running.
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new java.util.Timer();
            // The first check runs at once (delay 0) and then every 700 ms. The Timer thread only
            // posts to handler, so the permission check and the activity launch run on the main
            // thread. For example, a permission granted 1.5 s after start fails the checks at 0,
            // 700 and 1400 ms and is seen at 2100 ms.
            pollTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            if(checkOverlay()){
                                pollingDone = false;
                                // A check that was already posted can still run after the timer is
                                // cancelled. The null check stops it from touching a timer that is
                                // gone.
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started
                                // from a non-activity context such as a Service.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                         } catch (Exception e) {
                         e.getStackTrace();
                         }
                        }
                    });
                }
            }, 0, 700);
        }catch (Exception e){
            e.getStackTrace();
        }
    }


    /**
     * Works the same way as startOverlayPolling but waits for canWriteSettings. Like the overlay
     * poller, it leaves the service running after it succeeds.
     */
    public void startSystemPolling(){
        try {
            handler = new Handler();
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new java.util.Timer();
            pollTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            if(canWriteSettings()){
                                pollingDone = false;
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                         } catch (Exception e) {
                         e.getStackTrace();
                         }
                        }
                    });
                }
            }, 0, 700);
        }catch (Exception e){
            e.getStackTrace();
        }
    }


    public boolean usageCheck = false;
    /**
     * Asks AppOpsManager about this app's own uid and package. Only MODE_ALLOWED counts, so
     * MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all give false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Polls hasUsageStatsPermission. This is the only poller that can write preferences and that
     * stops the service once the permission is granted.
     */
    public void startUsagePolling(){
        try {
            handler = new Handler();
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new java.util.Timer();
            pollTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            if(hasUsageStatsPermission()){
                                pollingDone = false;
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                if (saveCheck) {
                                    // The preferences are fetched again here before writing.
                                    // apply() updates the in-memory values at once and writes to
                                    // disk in the background.
                                    prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("app_betsu", true);
                                    editor.putBoolean("syokai_permission_ok_zumi", true);
                                    editor.apply();
                                }
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                // The service stops once MainActivity has been launched. pollTimer
                                // is already null at this point, so onDestroy has no timer left to
                                // cancel.
                                stopSelf();

                            }
                         } catch (Exception e) {
                         e.getStackTrace();
                         }
                        }
                    });
                }
            }, 0, 700);
        }catch (Exception e){
            e.getStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * On API 26 and up this registers a channel with minimum importance, then builds the
     * notification and starts foreground with id 111111. The title, the text and the tap action
     * that opens NotifiSettingActivity100 are only added on API 26 and up.
     */
    public void createForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            CharSequence name = getString(R.string.ff2);
            String description = getString(R.string.ff3);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // setVibrationPattern turns vibration on for a non-empty pattern. Because this call
            // comes after it, the channel ends up with vibration off.
            channel.enableVibration(false);
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }

        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(getString(R.string.ff4));
            notificationBuilder.setContentText(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0,
                    settingsIntent,
                    0);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // After startForegroundService on API 26 and up, the service must call startForeground
        // promptly, and this call does that.
        startForeground(111111, notificationBuilder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        // Foreground comes first so the startForegroundService deadline is met before any polling
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        }
        overlayCheck = intent.getBooleanExtra("overlay", false);
        saveCheck = intent.getBooleanExtra("save", false);
        systemCheck = intent.getBooleanExtra("system", false);
        usageCheck = intent.getBooleanExtra("usage", false);

        // The order of these checks sets the priority: system, then overlay, then usage. If none
        // of the extras is true, no poller starts and the service does nothing more until it is
        // stopped.
        if (systemCheck) {
            startSystemPolling();
        }else if(overlayCheck){
            startOverlayPolling();
        }else if(usageCheck){
            startUsagePolling();
        }

        // With START_NOT_STICKY, the system does not recreate the service after the process is
        // killed, so polling does not resume on its own.
        return START_NOT_STICKY;
    }
}

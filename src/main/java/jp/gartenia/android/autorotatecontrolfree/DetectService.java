/*
 * Keeps the auto-rotate setting in step with whichever app is in the foreground, storing one
 * on/off value per package name. A Timer ticks every 700 ms and posts each check onto the
 * handler's thread. Each check compares the foreground package with the last one seen and applies
 * that package's stored value. A ContentObserver writes any change of the system rotation setting
 * back under the current package. Both read the "app" preferences, which onStartCommand must load
 * before it registers the observer and starts polling. Screen on/off broadcasts reach the timer
 * through the ScreenStateListener callbacks, and NotifiService is restarted after changes so it
 * redraws its notification.
 */
package jp.gartenia.android.autorotatecontrolfree;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import screen.ScreenReceiver;
import screen.ScreenStateListener;

public class DetectService extends Service implements ScreenStateListener {
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public Intent settingsIntent;
    public Timer timer;
    public Handler handler;
    public ScreenReceiver screenReceiver;
    public static Context appContext;
    public SharedPreferences prefs = null;
    /**
     * NotifiSettingActivity100 passes this same id when it opens channel settings, so changing it
     * here means changing it there too.
     */
    public String channelId = "my_channel_id_0111111";
    /**
     * Both fields start as "test", so the first poll that sees a real package name counts as a
     * change and applies that package's setting.
     */
    public String currentPackage = "test";
    public String lastPackage = "test";

    // Stores the system auto-rotate state for the current foreground app whenever it changes
    public ContentObserver rotationObserver =
            new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // A value of 0 means rotation is locked, and any other value is stored as
                    // true. The key is the package name last written by the poll, so a change made
                    // from the system UI is remembered for the app in front at that moment. Before
                    // any poll has run, the key falls back to "test".
                    final int state =
                            android.provider.Settings.System.getInt(
                                    getContentResolver(),
                                    android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
                    SharedPreferences.Editor editor;
                    if (state == 0) {
                        editor = getPrefs(DetectService.this).edit();
                        editor.putBoolean(getPrefs(DetectService.this).getString("current_package_name", "test"), false);
                    } else {
                        editor = getPrefs(DetectService.this).edit();
                        editor.putBoolean(getPrefs(DetectService.this).getString("current_package_name", "test"), true);
                    }
                    editor.apply();
                    // The "notification" preference defaults to true, so the notification is
                    // refreshed unless the user has turned it off.
                    if (getPrefs(DetectService.this).getBoolean("notification", true)) {
                        startService(
                                new Intent(
                                        DetectService.this.getApplicationContext(),
                                        NotifiService.class));
                    }
                }
            };

    /**
     * This is a ScreenStateListener callback. The null check keeps a second call from starting a
     * second Timer while one is already running.
     */
    @Override
    public void startTimer() {
        try {
            if (timer == null) {
                startPolling();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Cancels the Timer and sets it to null, so a later startTimer or onStartCommand sees null and
     * can start polling again.
     */
    @Override
    public void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer=null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returns the field as it is, and the field stays null until onStartCommand loads it. The
     * observer and the poll must therefore only run after that.
     */
    public static SharedPreferences getPrefs(DetectService service) {
        return service.prefs;
    }

    // Every 700 ms, checks the foreground app and applies its saved auto-rotate setting
    public void startPolling()
	{
	try {
	    // The Handler binds to the looper of the calling thread, which is the main thread when
	    // called from onStartCommand. The TimerTask runs on the Timer's own thread and posts
	    // through this Handler, so the check and the preference writes run on the caller's thread.
	    handler = new Handler();
		timer = new Timer();
		// Delay 0 and period 700 mean the first check runs at once, then every 700 ms until the
		// Timer is cancelled.
		timer.schedule(new TimerTask(){
			public void run() {
			handler.post(new Runnable(){
		    public void run() {
			try {
                currentPackage = Utils.getForegroundPackage(appContext, lastPackage);
                if (!currentPackage.equals(lastPackage)) {
                    // This branch runs when the app is not purchased and more than the trial
                    // period has passed since "reviewtime2"; the period is in milliseconds, parsed
                    // from a string resource. A missing timestamp reads as 0, so the elapsed value
                    // is the full epoch time in milliseconds, which exceeds any int period.
                    // lastPackage is not advanced on this path, so the branch repeats on each tick
                    // while the foreground app differs.
                    if (!Utils.isPurchased() && System.currentTimeMillis() - prefs.getLong("reviewtime2", 0) > Integer.parseInt(getString(R.string.trial_period))) {
                        final SharedPreferences.Editor editor = getPrefs(DetectService.this).edit();
                        editor.putBoolean("trial_timeout_message_hyoujizumi", true);
                        editor.apply();
                        startService(new Intent(DetectService.this.getApplicationContext(), TrialService.class));
                    } else {
                        // Advancing lastPackage here means each app switch is acted on once. The
                        // stored package name is the key that the rotation observer, NotifiService
                        // and NotifiSwitchService read from.
                        lastPackage = currentPackage;
                        final SharedPreferences.Editor editor = getPrefs(DetectService.this).edit();
                        editor.putString("current_package_name", currentPackage);
                        editor.apply();
                        // An app with no stored value reads as false, so auto-rotate is turned off
                        // for apps that were never configured.
                        if (getPrefs(DetectService.this).getBoolean(currentPackage, false)) {
                            Utils.enableAutoRotate(appContext);
                        } else {
                            Utils.disableAutoRotate(appContext);
                        }
                        // This return leaves only the current posted Runnable; the Timer keeps
                        // ticking.
                        if (!getPrefs(DetectService.this).getBoolean("notification", true)) {
                            return;
                        }
                        startService(new Intent(DetectService.this.getApplicationContext(), NotifiService.class));
                    }
                }
		    } catch (Exception e) {
			e.getStackTrace();
		    }
		         }
			}
                        );
			}}, 0, 700);
	    }catch (Exception e) {
		e.getStackTrace();
	    }
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out the LocalBinder instance, which declares no methods of its own.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    // onRebindは特に必要ない
    @Override
    public void onRebind(Intent intent) {}

    public class LocalBinder extends Binder {
    }

    // 上記のBinderクラスのインスタンス。onBind()として返す。
    public final IBinder binder = new LocalBinder();

    /**
     * Posts the foreground notification under id 111111, which differs from NotifiService's id
     * 111, so the two notifications do not replace each other.
     */
    public void startForegroundNotification() {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later the channel must exist before a notification can be posted to
        // it. Creating it again with the same id on later calls is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            channelId,
                            getString(R.string.ff2),
                            NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(
                    getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[] {0, 1000, 500, 1000});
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
        notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        // The title, the text and the tap action are only set on Android 8.0 and later, which is
        // also the only case where onStartCommand calls this method. Tapping opens
        // NotifiSettingActivity100, which jumps to this channel's system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(getString(R.string.ff4));
            notificationBuilder.setContentText(getString(R.string.ff5));
            settingsIntent =
                    new Intent(
                            getApplicationContext(),
                            NotifiSettingActivity100.class);
            PendingIntent backSettingsPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            0,
                            settingsIntent,
                            0);
            notificationBuilder.setContentIntent(backSettingsPendingIntent);
        }
        startForeground(111111, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loaded first on every start, because getPrefs, the observer and the poll all read this
        // field.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        try {
            // The null check keeps repeated start commands from registering the receiver again.
            // The receiver is given this service as its listener.
            if(screenReceiver == null)
			{
			screenReceiver = new ScreenReceiver(this);
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			}
			} catch (Exception e) {
			e.getStackTrace();
			}
		appContext = getApplicationContext();
		// Below Android 8.0 the service runs without a foreground notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }	
			try {
		    // A second start command must not add the observer twice.
		    getContentResolver().unregisterContentObserver(rotationObserver);
		    getContentResolver().registerContentObserver(
                android.provider.Settings.System.getUriFor(
                        android.provider.Settings.System.ACCELEROMETER_ROTATION),
                true,
                rotationObserver);
			} catch (Exception e) {
			e.getStackTrace();
			}
			// Starts polling only when no Timer exists, so repeated starts do not stack timers.
			if(timer == null) {
			    startPolling();
            }
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onStartCommand and the setup above again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cleanup step sits in its own try, so one failing step does not skip the rest. For
        // example, unregisterReceiver throws when the receiver was never registered.
        try {
            getContentResolver().unregisterContentObserver(rotationObserver);
        } catch (Exception e) {
            e.getStackTrace();
        }
		try {
            if (notificationBuilder == null) {
                startForegroundNotification();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }
		try {
		    // Uses the same cancel-and-null steps as stopTimer, so the Timer thread stops together
		    // with the service.
		    if (timer != null) {
		        timer.cancel();
		        timer=null;
            }
		} catch (Exception e) {
		    e.getStackTrace();
        }
    }
}

/*
 * Handles the notification's toggle button. It saves the requested auto-rotate state under the
 * current foreground package, applies it, asks NotifiService to redraw, then stops itself.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class NotifiSwitchService extends Service {
    public boolean enabled = false;
    public static Context appContext;
    public SharedPreferences prefs = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Collapses the open notification shade.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            e.getStackTrace();
        }
        appContext = getApplicationContext();

        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        // A missing extra reads as false, so a start without it turns auto-rotate off for the
        // current package.
        enabled = intent.getBooleanExtra("enabled", false);
        if (enabled) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Written under the package name that DetectService's poll stores in
            // "current_package_name". The next time this app comes to the front, the poll applies
            // this choice again.
            editor.putBoolean(prefs.getString("current_package_name", "test"), true);
            editor.apply();
            Utils.enableAutoRotate(appContext);
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefs.getString("current_package_name", "test"), false);
            editor.apply();
            Utils.disableAutoRotate(appContext);
        }
        try {
            // Restarting NotifiService rebuilds its notification, so the button label and icons
            // show the new state.
            startService(new Intent(getApplicationContext(), NotifiService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try{
            stopSelf();}
        catch (Exception e) {
            e.getStackTrace();
        }
        // With START_NOT_STICKY, this one-shot service is not recreated after it stops.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

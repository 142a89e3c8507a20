/*
 * Runs the same restart logic as StartupReceiver, but only for ACTION_MY_PACKAGE_REPLACED. It
 * starts DetectService, and NotifiService if allowed, when "dousatyuu" is true or missing in the
 * "app" preferences. On API 26 and up it uses startForegroundService.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    public SharedPreferences prefs = null;
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling equals on the constant also handles an intent with a null action. Any other
        // action is ignored.
        if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())){
            try{
            this.context = context;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (prefs.getBoolean("dousatyuu", true)) {
                int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                }else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                }
                // NotifiService is started only while "dousatyuu" is on, and only when
                // "notification" is true or missing.
                if(prefs.getBoolean("notification", true)) {
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    }
}
